package game.country;

import app.ui.EventPanel;
import app.war.InGameTest;
import app.war.GameScreen;
import app.widget.Widget;

import host.GameHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.menus.EpidemicInfoPanel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An outbreak started by GameManager.updateEpidemics in the player's country kills part of
 * its population; the epidemic badge opens the outbreak centre, whose measures raise the cure progress.
 */
@RunWith(RobolectricTestRunner.class)
public class EpidemicTest {

    @Test
    public void outbreakInPlayersCountryKillsAndTreatmentRaisesCure() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);

        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        assertNotNull(player);
        assertTrue("core size " + player.coreTerritorySize, player.coreTerritorySize > 150);
        // Only the player's country may start an outbreak now (the others are cooling down), and
        // the generator is set to a state whose next draw falls under the one-day start chance.
        for (Map.Entry<String, Country> e : gm.getCountries().entrySet()) {
            Country c = (Country) e.getValue();
            if (c != player) c.epidemicCooldownTicksLeft = 1_000_000;
        }
        float chance = 1 * 5.5e-5f * gm.epidemicSeverityScale;
        long seed = 1;
        while (new HapticRandom(seed).nextFloat() >= chance) seed++;
        gm.random.state = seed;
        long population = player.getTotalPopulation();

        gm.updateEpidemics(1);
        assertTrue("outbreak started", player.hasEpidemic);
        assertTrue("player is told", player.epidemicStartPending);
        assertTrue("population " + population + " -> " + player.getTotalPopulation(),
                player.getTotalPopulation() < population);

        // The player is told by the outbreak panel, closed with its button.
        host.frames(2);
        assertTrue("outbreak panel shown", screen.blastEffect2.active);
        host.run(0.3f);
        host.tap(screen.blastEffect2.buttonX + screen.blastEffect2.buttonWidth / 2,
                screen.blastEffect2.buttonY + screen.blastEffect2.buttonHeight / 2);
        host.frames(2);
        assertTrue("outbreak panel closed", !screen.blastEffect2.active);

        // The badge in the menu bar opens the outbreak centre; its first measure raises the cure.
        EpidemicInfoPanel badge = null;
        for (Widget w : screen.menuScreen.children) if (w instanceof EpidemicInfoPanel) badge = (EpidemicInfoPanel) w;
        assertNotNull(badge);
        assertTrue("badge size " + badge.width + "x" + badge.height, badge.width > 0 && badge.height > 0);
        host.tap(badge.posX + badge.width / 2, badge.posY + badge.height / 2);
        host.frames(2);
        EventPanel centre = GameScreen.defaultSkin;
        assertTrue("outbreak centre shown", centre.visible);
        float cure = player.getCureProgress();
        host.tap(centre.buttonX + centre.buttonWidth / 2, centre.buttonY[0] + centre.buttonHeight / 2);
        assertTrue("cure " + cure + " -> " + player.getCureProgress(), player.getCureProgress() > cure);
    }
}
