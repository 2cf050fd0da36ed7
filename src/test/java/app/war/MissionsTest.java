package app.war;

import app.colorpicker.ConfirmDialog;
import app.ui.MissionEventDialog;
import app.ui.MissionResultDialog;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.RewardGenerator;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In a started 1936 game: the mission offer opens when its interval runs out, the
 * diplomacy card is picked and confirmed, and reaching its goal shows the result and starts the
 * reward epoch.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionsTest {

    @Test
    public void pickedMissionIsTrackedAndItsGoalGivesTheReward() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        EpochState.instance = null;
        // the diplomacy goal counts the countries the player is not hostile to: start hostile to all
        for (Country c : gm.countries.values()) {
            if (c != player) player.getAiRelations().put(c.getName(), -100);
        }
        RewardGenerator missions = RewardGenerator.getInstance();
        MissionEventDialog offer = screen.resourcePanel;
        assertFalse(offer.visible);
        missions.interval = 1;
        runUntil(host, () -> offer.visible);
        assertTrue("offer pending", missions.pending);

        host.run(0.3f);
        host.tap(offer.dipCardX + offer.cardWidth / 2, offer.dipCardY + offer.cardHeight / 2);
        ConfirmDialog confirm = offer.popup;
        host.run(0.3f);
        assertTrue("confirmation asked", confirm.active);
        host.tap(confirm.okX + confirm.okW / 2, confirm.okY + confirm.okH / 2);
        host.frames(2);
        assertFalse(offer.visible);
        assertFalse(missions.pending);
        assertEquals(RewardGenerator.TYPE_DIPLOMACY, missions.rewardType);
        assertEquals(missions.values[2], missions.bonus, 0f);
        assertTrue(missions.getRewardValue(player) < missions.bonus);

        // the goal is reached once the player is at peace with everyone again
        for (Country c : gm.countries.values()) {
            if (c != player) player.getAiRelations().put(c.getName(), 50);
        }
        MissionResultDialog result = screen.cursorTrail;
        runUntil(host, () -> result.active);
        assertTrue("won", result.won);
        assertEquals(-1, missions.rewardType);
        EpochState epochs = EpochState.getInstance();
        assertTrue(epochs.active);
        assertEquals(3, epochs.activeEpoch);
        assertEquals(2.5f, epochs.getSpeedMultiplier(), 0f);

        host.run(0.3f);
        host.tap(result.btnX + result.btnW / 2, result.btnY + result.btnH / 2);
        host.frames(2);
        assertFalse(result.active);
    }

    /** A mission not reached in its time fails: the result says so, no epoch starts, the next offer waits 180 days. */
    @Test
    public void missionOutOfTimeShowsTheFailure() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        EpochState.instance = null;
        RewardGenerator missions = RewardGenerator.getInstance();
        missions.rewardType = RewardGenerator.TYPE_DIPLOMACY;
        missions.bonus = 1000f;
        missions.fixedIncome = 1;
        MissionResultDialog result = screen.cursorTrail;
        runUntil(host, () -> result.active);
        assertFalse("failed", result.won);
        assertEquals(-1, missions.rewardType);
        assertTrue("next offer in " + missions.interval, missions.interval > 150 && missions.interval <= 180);
        assertFalse(EpochState.getInstance().active);
        assertFalse(screen.resourcePanel.visible);
    }

    /** A mission whose goal is reached on its last day is won: the next offer waits 300 days, not the failure's 180. */
    @Test
    public void missionReachedOnItsLastDayIsWon() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        EpochState.instance = null;
        RewardGenerator missions = RewardGenerator.getInstance();
        missions.rewardType = RewardGenerator.TYPE_DIPLOMACY;
        missions.bonus = 0f; // already reached
        missions.fixedIncome = 1;
        MissionResultDialog result = screen.cursorTrail;
        runUntil(host, () -> result.active);
        assertTrue("won", result.won);
        assertEquals(-1, missions.rewardType);
        assertTrue("next offer in " + missions.interval, missions.interval > 180 && missions.interval <= 300);
        assertTrue(EpochState.getInstance().active);
    }

    private static void runUntil(GameHost host, java.util.function.BooleanSupplier done) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) host.run(0.1f);
        assertTrue(done.getAsBoolean());
    }
}
