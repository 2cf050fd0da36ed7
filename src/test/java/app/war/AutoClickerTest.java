package app.war;

import app.colorpicker.AutoClickerDialog;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.nortarex.david.cgs.game.actions.BuyAutoclickerAction;
import ru.nortarex.david.cgs.menus.MenuScreen;
import ru.nortarex.david.cgs.platform.AdPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The gold clicker orb opens the auto-clicker window; its
 * Activate button starts the gold auto-clicker, whose clicks then bring income with no tap; Close
 * closes the window. The game's ad service is the no-op one, so Activate grants at once and no ad
 * is asked of the platform.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoClickerTest {

    /** A platform whose ads never close: an activation that waited for an ad would never come. */
    static final class HeldAds implements AdPlatform {
        int interstitials;

        @Override
        public void showInterstitial(Runnable onClosed) {
            interstitials++;
        }

        @Override
        public void showPrivacyOptionsForm(Runnable onDismissed) {
        }
    }

    @Test
    public void goldOrbOpensWindowWhoseActivateStartsTheAutoClickerWithoutAnAd() throws Exception {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameContext game = (GameContext) host.activity.getApplicationListener();
        HeldAds ads = new HeldAds();
        Field platform = GameContext.class.getField("platform");
        platform.setAccessible(true);
        platform.set(game, ads);
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        Country player = GameManager.getInstance().playerCountry;
        AutoClickerDialog dialog = menu.autoClickerDialog;
        host.frames(2);

        InGameTest.tap(host, menu.clickerButtons[0]);
        assertTrue("window open", dialog.active);
        assertEquals(0, dialog.selectedIndex);
        host.run(0.3f); // the window fades in over 0.2 s and lays its buttons out
        assertTrue(dialog.adButtonWidth > 0);
        assertEquals(0L, player.autoclickerActiveEnd);

        long before = System.currentTimeMillis();
        host.tap(dialog.adButtonX + dialog.adButtonWidth / 2, dialog.adButtonY + dialog.adButtonHeight / 2);
        host.frames(2);
        assertEquals("no ad asked for", 0, ads.interstitials);
        assertTrue("running", player.autoclickerActiveEnd >= before + BuyAutoclickerAction.ECO_DURATION_MS);
        assertTrue("cooldown", player.autoclickerCooldownEnd >= before + BuyAutoclickerAction.COOLDOWN_MS);
        assertTrue("window stays open", dialog.active);

        long gold = player.gold;
        ShadowLog.reset();
        host.run(0.5f);
        assertTrue("auto clicks applied", clicks() > 0);
        assertTrue("gold " + gold + " -> " + player.gold, player.gold > gold);

        host.tap(dialog.closeButtonX + dialog.closeButtonWidth / 2, dialog.closeButtonY + dialog.closeButtonHeight / 2);
        assertFalse("window closed", dialog.active);
    }

    @Test
    public void pausedClickerResumesWithItsHeldTimeAfterItsOldEndHasPassed() throws Exception {
        // A player who paused the gold clicker for longer than it had left could never resume it.
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        Country player = GameManager.getInstance().playerCountry;
        AutoClickerDialog dialog = menu.autoClickerDialog;
        host.frames(2);
        InGameTest.tap(host, menu.clickerButtons[0]);
        host.run(0.3f);
        host.tap(dialog.adButtonX + dialog.adButtonWidth / 2, dialog.adButtonY + dialog.adButtonHeight / 2);
        host.tap(dialog.closeButtonX + dialog.closeButtonWidth / 2, dialog.closeButtonY + dialog.closeButtonHeight / 2);
        host.frames(2);

        InGameTest.tap(host, menu.clickerButtons[0]);
        host.run(0.5f); // the pause button slides in
        InGameTest.tap(host, menu.pauseButtons[0]);
        assertTrue("paused", player.isAutoclickerPaused);
        player.autoclickerActiveEnd = System.currentTimeMillis() - 1000; // time passes while paused

        InGameTest.tap(host, menu.clickerButtons[0]);
        assertFalse("orb opens the pause button, not the window", dialog.active);
        host.run(0.5f);
        InGameTest.tap(host, menu.pauseButtons[0]);
        assertFalse("resumed", player.isAutoclickerPaused);
        assertTrue("held time kept", player.autoclickerActiveEnd > System.currentTimeMillis());
    }

    private static int clicks() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("ManualClick(cheat=false)")) n++;
        }
        return n;
    }
}
