package ru.nortarex.david.cgs;

import app.war.LanguageSelectScreen;
import app.war.SplashScreen;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 1 and 2: the launcher starts the game, which shows the studio splash; a tap goes on to the first-run language choice. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSplashThenLanguageChoiceOnFirstRun() {
        GameHost host = GameHost.start();
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof SplashScreen);
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof LanguageSelectScreen);
    }
}
