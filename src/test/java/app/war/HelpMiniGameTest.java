package app.war;

import android.content.Context;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Beyond opening the help screen: the silhouette mini-game beside the credits (a tapped
 * shape starts a wave, hit shapes clear it, a shape that lands costs a life) and the social rating
 * that taps on the studio logo earn and keep.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpMiniGameTest {
    private final MenuScreensTest menus = new MenuScreensTest();
    private GameHost host;

    @Before
    public void freshSingletons() {
        menus.freshSingletons();
    }

    /** The help screen as the player opens it: main menu, Help. */
    private HelpScreen openHelp() {
        MainMenuScreen menu = menus.toMainMenu();
        host = menus.host;
        menus.tapMenuButton(menu, 5);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) host.screen();
        assertFalse("silhouettes loaded", help.silhouettes.isEmpty());
        host.run(0.2f);
        return help;
    }

    /** A living shape whose middle is on the screen, or null. */
    private static HelpScreen.Silhouette shapeOnScreen(HelpScreen help) {
        for (Object o : new ArrayList<Object>(help.floaters)) {
            HelpScreen.Silhouette s = (HelpScreen.Silhouette) o;
            if (!s.dead && s.x > 10 && s.x < GameHost.WIDTH - 10 && s.y > 10 && s.y < GameHost.HEIGHT - 10) return s;
        }
        return null;
    }

    private HelpScreen startWave() {
        HelpScreen help = openHelp();
        HelpScreen.Silhouette first = shapeOnScreen(help);
        assertNotNull("a floating shape in view", first);
        host.tap((int) first.x, (int) first.y);
        assertTrue(first.dead);
        assertTrue(help.inWave);
        assertTrue(help.bannerShown);
        assertEquals(1, help.waveNumber);
        assertEquals(5, help.livesLeft);
        return help;
    }

    @Test
    public void hittingEveryShapeOfAWaveClearsItAndStartsTheNext() {
        HelpScreen help = startWave();
        long end = System.nanoTime() + 30_000_000_000L;
        while (help.waveNumber == 1 && help.inWave && System.nanoTime() < end) {
            host.run(0.03f);
            HelpScreen.Silhouette s = shapeOnScreen(help);
            if (s != null && !help.bannerShown) host.tap((int) s.x, (int) s.y);
        }
        assertEquals(2, help.waveNumber);
        assertEquals(16, help.spawnQuota);
        assertEquals(0, help.waveProgress);
        assertTrue(help.inWave);
        assertTrue("wave banner", help.bannerShown);
        assertEquals(5, help.livesLeft);
    }

    @Test
    public void shapesThatReachTheBottomCostLivesUntilTheWaveIsLost() {
        HelpScreen help = startWave();
        long end = System.nanoTime() + 30_000_000_000L;
        while (help.livesLeft == 5 && System.nanoTime() < end) host.frame();
        // one life a landed shape (two may land in the same frame on a slow machine)
        assertTrue("lives " + help.livesLeft, help.livesLeft == 4 || help.livesLeft == 3);
        assertTrue(help.inWave);
        assertEquals(1, help.waveNumber);

        // The other shapes land too: the fifth loss ends the wave, and the shapes float again.
        while (help.inWave && System.nanoTime() < end) host.run(0.1f);
        assertFalse(help.inWave);
        assertEquals(1, help.waveNumber);
        assertEquals(5, help.livesLeft);
        host.frames(2);
        assertNotNull("floating shapes back", shapeOnScreen(help));
    }

    @Test
    public void aWaveWithALandedShapeEndsWhenItsLastShapeIsTappedOrLands() {
        // A wave whose last shape was tapped (or landed) after a miss hung: nothing fell and it never ended.
        HelpScreen help = startWave();
        playOut(help, false);
        assertFalse("wave ended by its last tap", help.inWave);
        host.frames(2);
        HelpScreen.Silhouette first = shapeOnScreen(help);
        host.tap((int) first.x, (int) first.y);
        assertTrue(help.inWave);
        playOut(help, true);
        assertFalse("wave ended by its last landing", help.inWave);
        assertEquals(1, help.waveNumber);
    }

    /**
     * Plays a wave for up to 30 s. Without lastLands the oldest shape is let land (with one more kept until it has)
     * and the rest are tapped, so a tap comes last; with lastLands every shape is tapped but the last one.
     */
    private void playOut(HelpScreen help, boolean lastLands) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (help.inWave && System.nanoTime() < end) {
            host.run(0.03f);
            List<HelpScreen.Silhouette> alive = new ArrayList<HelpScreen.Silhouette>();
            for (Object o : help.floaters) if (!((HelpScreen.Silhouette) o).dead) alive.add((HelpScreen.Silhouette) o);
            int pick = !lastLands && help.livesLeft == 5 ? 1 : 0; // spares the oldest until one has landed
            int keep = pick + (help.spawnCount == help.spawnQuota && (lastLands || pick == 1) ? 1 : 0);
            if (help.bannerShown || alive.size() <= keep) continue;
            HelpScreen.Silhouette s = alive.get(pick);
            if (s.y > 10) host.tap((int) s.x, (int) s.y);
        }
    }

    @Test
    public void tapsOnTheStudioLogoRaiseTheSocialRatingWhichIsKept() {
        HelpScreen help = openHelp();
        assertEquals(0, help.socialRating);
        int x = help.panelX + help.panelWidth / 2;
        int y = (help.panelY + ScreenMetrics.dp(54) + help.creditsTop) / 2;
        for (int i = 0; i < 3; i++) {
            help.floaters.clear(); // a floating shape under the finger would take the tap (it starts a wave)
            host.tap(x, y);
        }
        assertEquals(3, help.ratingGain);
        assertEquals(0, help.socialRating); // counted when the five seconds are up
        long end = System.nanoTime() + 10_000_000_000L;
        while (help.ratingGainTimer != 0f && System.nanoTime() < end) host.run(0.1f);
        assertEquals(3, help.socialRating);
        assertTrue(help.socialVisible);
        assertEquals(3, RuntimeEnvironment.getApplication()
                .getSharedPreferences("cgs_social_rating", Context.MODE_PRIVATE).getInt("rating", 0));

        // Back to the menu and in again: the rating is read back.
        menus.tapWidget(help.root.children.get(0));
        host.frames(2);
        MainMenuScreen menu = (MainMenuScreen) host.screen();
        menus.closeGratitude(menu);
        menus.tapMenuButton(menu, 5);
        host.frames(2);
        assertEquals(3, ((HelpScreen) host.screen()).socialRating);
    }
}
