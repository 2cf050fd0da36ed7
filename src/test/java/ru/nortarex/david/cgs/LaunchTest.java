package ru.nortarex.david.cgs;

import app.war.LanguageSelectScreen;
import app.war.SplashScreen;

import game.country.GameSettings;
import game.country.LanguageManager;

import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The launcher starts the game, which shows the studio splash; a tap goes on to the first-run language choice. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void freshSettings() {
        // Robolectric keeps statics between test classes, while preferences start empty: a first run.
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    @Test
    public void launchShowsSplashThenLanguageChoiceOnFirstRun() {
        GameHost host = GameHost.start();
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof SplashScreen);
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof LanguageSelectScreen);
    }

    /** A splash left alone shows the logo for its 2.5 seconds, then hands over to the next screen. */
    @Test
    public void splashLeftAloneHandsOverAfterItsTime() {
        GameHost host = GameHost.start();
        SplashScreen splash = (SplashScreen) host.screen();
        host.run(1f);
        assertSame(splash, host.screen());
        long end = System.nanoTime() + 10_000_000_000L;
        while (host.screen() == splash && System.nanoTime() < end) host.run(0.05f);
        assertTrue("handed over after " + splash.elapsed + " s", splash.elapsed >= 2.5f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof LanguageSelectScreen);
    }
}
