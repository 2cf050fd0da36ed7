package ru.nortarex.david.cgs.game.actions;

import app.colorpicker.ConfirmDialog;
import app.ui.GameEndDialog;
import app.war.InGameTest;
import app.war.GameScreen;
import app.war.MainMenuScreen;
import app.war.ModeManager;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;

import com.badlogic.gdx.Gdx;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Losing the last territory shows the defeat dialog, holding the map shows the victory
 * dialog, and the dialog's buttons (continue, choose a new country, observe, main menu) do what
 * the game screen's callbacks say.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest {
    private static final String[] COUNTRIES = {"Spain", "France", "Germany", "Italy", "Poland"};

    /**
     * Losing all land (here to an accepted annexation) shows the defeat dialog; "Choose new
     * country" goes back to the country choice, where another country can be taken and played.
     */
    @Test
    public void losingAllTerritoryShowsTheDefeatDialogAndANewCountryCanBeChosen() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameEndDialog dialog = screen.confirmPanel;
        assertFalse("no end dialog while the player holds land", dialog.visible);
        annexed(host, screen);
        assertTrue("defeat dialog shown", dialog.visible);
        assertFalse("defeat, not victory", dialog.victory);

        String annexer = annexer();
        tap(host, dialog, 1);
        assertFalse(dialog.visible);
        assertTrue("country choice shown", screen.mapView.visible);
        assertTrue(screen.autoSelectCountry);
        assertTrue(ModeManager.getInstance().paused);
        assertFalse("game panels hidden", screen.menuScreen.visible);

        // the land in the middle now belongs to the annexing neighbour, and the player plays on with it
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        LabeledButton play = screen.mapView.playButton;
        host.tap(play.posX + play.width / 2, play.posY + play.height / 2);
        host.frames(2);
        assertEquals(annexer, GameManager.getInstance().playerCountry.getName());
        assertFalse(screen.mapView.visible);
        assertFalse(ModeManager.getInstance().paused);
    }

    /** A beaten player who taps "Observe world" watches the AI play on with no country of his own. */
    @Test
    public void observeAfterDefeatLetsTheAiPlayOn() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        GameEndDialog dialog = screen.confirmPanel;
        annexed(host, screen);
        assertTrue(dialog.visible);

        tap(host, dialog, 2);
        assertFalse(dialog.visible);
        assertTrue(screen.observerMode);
        assertEquals(-1, screen.playerCountryId);
        assertTrue(gm.aiOnlyMode);
        assertFalse(ModeManager.getInstance().paused);
        int days = gm.gameDays;
        host.run(1f);
        assertTrue("the world goes on", gm.gameDays > days);
        assertFalse("no end dialog for an observer", dialog.visible);
    }

    /**
     * Holding 92% or more of the map (here every other country annexed by accepted ultimatums)
     * shows the victory dialog; "Continue" closes it for good and play goes on.
     */
    @Test
    public void holdingTheMapShowsVictoryAndContinueResumes() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        GameEndDialog dialog = screen.confirmPanel;
        Country player = gm.playerCountry;
        player.diplomacyPoints = 10_000;
        for (String other : COUNTRIES) {
            if (other.equals(player.getName())) continue;
            assertFalse("no victory yet", dialog.visible);
            screen.performAction(new UltimatumAction(0, other, true, false, false, false, 100, true));
            host.frames(3);
        }
        host.run(1f);
        assertTrue("victory dialog shown", dialog.visible);
        assertTrue(dialog.victory);

        tap(host, dialog, 0);
        assertFalse(dialog.visible);
        assertFalse(ModeManager.getInstance().paused);
        int days = gm.gameDays;
        host.run(1f);
        assertTrue("the game goes on", gm.gameDays > days);
        assertFalse("victory is shown once", dialog.visible);
    }

    /** "Main menu" on the end dialog leaves the game for the main menu. */
    @Test
    public void mainMenuOnTheEndDialogLeavesTheGame() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        annexed(host, screen);
        assertTrue(screen.confirmPanel.visible);
        GameManager.getInstance().gameSpeed = 0; // no AI's war announcement covers the dialog meanwhile

        tap(host, screen.confirmPanel, 3);
        for (int i = 0; i < 100 && !(host.screen() instanceof MainMenuScreen); i++) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
    }

    /** A neighbour's accepted ultimatum annexes the whole player country. */
    private static void annexed(GameHost host, GameScreen screen) {
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        assertNotNull(player);
        String other = annexer();
        gm.countries.get(other).diplomacyPoints = 1000;
        UltimatumAction annex = new UltimatumAction(0, player.getName(), true, false, false, false, 100, true);
        annex.sourceCountryName = other;
        screen.performAction(annex);
        host.run(1f);
        // a country with no people left also warns of a manpower shortage; the player closes it first
        if (Gdx.input.getInputProcessor() instanceof ConfirmDialog) {
            ConfirmDialog notice = (ConfirmDialog) Gdx.input.getInputProcessor();
            host.tap(notice.okX + notice.okW / 2, notice.okY + notice.okH / 2);
            host.frames(2);
        }
        assertSame(screen.inputHandler, Gdx.input.getInputProcessor());
    }

    private static String annexer() {
        return "Germany".equals(GameManager.getInstance().playerCountry.getName()) ? "France" : "Germany";
    }

    /** Taps button i of the end dialog (0 continue, 1 new country, 2 observe, 3 main menu) once it has slid in. */
    private static void tap(GameHost host, GameEndDialog dialog, int i) {
        for (int n = 0; n < 100 && dialog.sliding; n++) host.run(0.05f);
        LabeledButton button = (LabeledButton) dialog.children.get(i);
        host.tap(button.posX + button.width / 2, button.posY + button.height / 2);
        host.frames(2);
    }
}
