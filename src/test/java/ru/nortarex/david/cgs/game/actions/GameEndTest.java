package ru.nortarex.david.cgs.game.actions;

import app.ui.GameEndDialog;
import app.war.InGameTest;
import app.war.GameScreen;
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
    @Test
    public void losingAllTerritoryShowsTheDefeatDialog() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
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
