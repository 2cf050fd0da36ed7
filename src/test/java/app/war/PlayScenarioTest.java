package app.war;

import app.ui.CountrySelectPanel;
import com.badlogic.gdx.Screen;
import game.country.GameManager;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10, 11, 12 and 14: pick the built-in scenario, load it into a map, choose a country and start, let days pass. */
@RunWith(RobolectricTestRunner.class)
public class PlayScenarioTest {

    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.openPanel();
        host.frames(3);
        ScenarioSelectScreen select = (ScenarioSelectScreen) host.screen();
        System.out.println("scenarios " + select.scenarios.size() + " " + ((ScenarioData) select.scenarios.get(0)).folder);
        host.tap(select.playButtonX + select.cardWidth / 2, select.playButtonY + select.cardHeight / 2);
        System.out.println("screen " + host.screen());
        long t = System.nanoTime();
        for (int i = 0; i < 2000 && !(host.screen() instanceof GameScreen); i++) host.run(0.05f);
        System.out.println("screen " + host.screen() + " " + (System.nanoTime() - t) / 1e9);
    }
}
