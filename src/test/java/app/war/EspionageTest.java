package app.war;

import app.ui.DiplomacyPanel;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Espionage and intelligence, switched on in another country's diplomacy panel, advance
 * while the player holds that country on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class EspionageTest {

    private GameHost host;
    private GameScreen screen;
    private DiplomacyPanel panel;
    private Country player, target;
    /** A point of the target on the map, beside the diplomacy panel. */
    private int[] at;

    /** A started game, another country viewed in diplomacy mode and its Espionage (or Intelligence) switched on, with points in hand. */
    private void spyOn(boolean intelligence) {
        host = GameHost.start();
        screen = InGameTest.started(host);
        player = GameManager.getInstance().playerCountry;
        player.diplomacyPoints = 1_000_000L;
        target = AlliancesTest.view(host, screen, null);
        panel = screen.dialogPanel;
        InGameTest.tap(host, intelligence ? panel.intelButton : panel.espionageButton);
        assertTrue("operation on", intelligence ? screen.intelActive : screen.sabotageActive);
        at = AlliancesTest.pointOf(screen, screen.mapData.findCountryId(target.getName()));
    }

    /** Without points the hold does nothing; with them it spends points and raises progress, and at 100 sabotage takes one building level. */
    @Test
    public void holdingTheSpiedCountrySabotagesIt() {
        spyOn(false);
        player.diplomacyPoints = 0L;
        host.hold(at[0], at[1], 1f);
        assertEquals("no points, no progress", 0, panel.intelProgress);

        player.diplomacyPoints = 1_000_000L;
        host.hold(at[0], at[1], 1f);
        assertTrue("progress " + panel.intelProgress, panel.intelProgress > 0 && panel.intelProgress < 100);
        assertTrue("points spent", player.diplomacyPoints < 1_000_000L);

        Map<String, Integer> before = levels(target);
        panel.intelProgress = 95; // most of the operation done
        host.hold(at[0], at[1], 1.2f);
        assertEquals(100, panel.intelProgress);
        Map<String, Integer> after = levels(target);
        int lost = 0;
        for (String level : before.keySet()) lost += Math.max(0, before.get(level) - after.get(level));
        assertEquals("building levels lost", 1, lost);
        assertTrue("told what was hit: " + screen.pendingName, screen.pendingName.startsWith("Sabotage: "));
    }

    /** Intelligence at 100 raises the player's espionage level on the target, which the intel panel reads. */
    @Test
    public void holdingTheSpiedCountryGathersIntelligence() {
        spyOn(true);
        float level = target.getEspionageLevelFrom(player.getName());
        panel.intelProgress = 95;
        host.hold(at[0], at[1], 1.2f);
        assertEquals(100, panel.intelProgress);
        assertTrue("espionage level " + level + " -> " + target.getEspionageLevelFrom(player.getName()),
                target.getEspionageLevelFrom(player.getName()) > level);
    }

    /** The country's building levels (the int fields named ...Level). */
    private static Map<String, Integer> levels(Country c) {
        Map<String, Integer> levels = new HashMap<>();
        try {
            for (Field f : Country.class.getFields()) {
                if (f.getType() == int.class && f.getName().endsWith("Level")) levels.put(f.getName(), f.getInt(c));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return levels;
    }
}
