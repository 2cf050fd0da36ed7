package app.war;

import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In a started game the AI brain thread runs the computer countries' turns. */
@RunWith(RobolectricTestRunner.class)
public class AiCountriesTest {
    private static final int MARK = 99; // above anything the AI chooses (at most 75)

    /** After some days the AI has set its own science funding for computer countries, never the player's. */
    @Test
    public void aiCountriesSetTheirOwnBudgetAsDaysPass() {
        GameHost host = GameHost.start();
        InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        List<Country> ai = new ArrayList<>();
        for (Country c : gm.getCountries().values()) {
            c.targetScienceFunding = MARK;
            if (c != player && c.getTerritorySize() > 0) ai.add(c);
        }
        assertFalse("computer countries", ai.isEmpty());
        int days = gm.gameDays;

        host.run(3f);
        assertTrue("days " + days + " -> " + gm.gameDays, gm.gameDays > days);
        int changed = 0;
        for (Country c : ai) {
            if (c.targetScienceFunding != MARK) {
                changed++;
                assertTrue(c.getName() + " " + c.targetScienceFunding,
                        c.targetScienceFunding >= 5 && c.targetScienceFunding <= 75);
            }
        }
        assertTrue("AI turns taken: " + changed + " of " + ai.size(), changed > 0);
        assertEquals("player's budget left alone", MARK, player.targetScienceFunding);
    }
}
