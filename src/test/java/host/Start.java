package host;

import com.badlogic.gdx.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): runs the game from AndroidLauncher under Robolectric for a few seconds
 * of its clock and prints each screen it shows, with the game's log. Not a test: surefire runs it
 * only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        float seconds = Float.parseFloat(System.getProperty("seconds", "6"));
        GameHost host = GameHost.start();
        Screen shown = null;
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            host.run(0.1f);
            Screen now = host.screen();
            if (now != shown) {
                shown = now;
                System.out.println("[start] screen: " + (now == null ? "none" : now.getClass().getName()));
            }
        }
        System.out.println("[start] ran " + seconds + " s; last screen: " + (shown == null ? "none" : shown.getClass().getName()));
    }
}
