package ru.nortarex.david.cgs.game.actions;

import app.ui.GameEndDialog;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.LoadingScreen;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 34: losing the last territory (here to an accepted annexation) shows the defeat dialog. */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest {
    private static final String SCENARIO = "scenarios/1936/";

    @Test
    public void losingAllTerritoryShowsTheDefeatDialog() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        game.showScreen(new LoadingScreen(game, SCENARIO, null));
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
        GameScreen screen = (GameScreen) host.screen();
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        LabeledButton play = screen.mapView.playButton;
        host.tap(play.posX + play.width / 2, play.posY + play.height / 2);
        host.frames(2);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        assertNotNull(player);
        GameEndDialog dialog = screen.confirmPanel;
        assertFalse("no end dialog while the player holds land", dialog.visible);

        // a neighbour's accepted ultimatum annexes the whole player country
        String other = "Germany".equals(player.getName()) ? "France" : "Germany";
        gm.countries.get(other).diplomacyPoints = 1000;
        UltimatumAction annex = new UltimatumAction(0, player.getName(), true, false, false, false, 100, true);
        annex.sourceCountryName = other;
        screen.performAction(annex);
        host.run(1f);
        assertTrue("defeat dialog shown", dialog.visible);
        assertFalse("defeat, not victory", dialog.victory);

    }
}
