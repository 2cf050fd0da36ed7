package app.war;

import app.ui.CrisisDialog;
import app.ui.EpochDialog;
import app.ui.EventDialog;
import game.country.AiTimers;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;

import host.GameHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.actions.AllyAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In a started 1936 game: the war prompt of an attacked ally, the epoch choice and the
 * stagnation crisis, each opened by the game state and answered by a tap on its button.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /** An AI attack on the player's ally opens the event dialog; "Join the war" puts the player at war with the attacker. */
    @Test
    public void attackOnAnAllyAsksAndJoiningDeclaresWar() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country[] allyAndAttacker = allyAttacked(host, screen);
        int me = id(gm.world, gm.playerCountry.getName()), them = id(gm.world, allyAndAttacker[1].getName());
        EventDialog dialog = screen.blastEffect;
        assertFalse(gm.world.isAtWar(me, them));
        host.tap(dialog.button1X + dialog.button1Width / 2, dialog.button1Y + dialog.button1Height / 2);
        host.frames(2);
        assertFalse("dialog closed", dialog.active);
        assertTrue("player joined the war", gm.world.isAtWar(me, them));
    }

    /** "Ignore" leaves the war to the ally, ends the alliance and costs 500 diplomacy points. */
    @Test
    public void ignoringTheAttackedAllyEndsTheAlliance() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country[] allyAndAttacker = allyAttacked(host, screen);
        player.diplomacyPoints = 2000;
        EventDialog dialog = screen.blastEffect;
        host.tap(dialog.button2X + dialog.button2Width / 2, dialog.button2Y + dialog.button2Height / 2);
        host.frames(2);
        assertFalse("dialog closed", dialog.active);
        assertFalse(gm.world.isAtWar(id(gm.world, player.getName()), id(gm.world, allyAndAttacker[1].getName())));
        assertEquals(null, allyAndAttacker[0].getAllyOfCountryName());
        assertFalse(allyAndAttacker[0].isAlly());
        assertEquals(1500L, player.diplomacyPoints);
    }

    /** The player allies with a country, another AI country attacks it, and the prompt opens. */
    private static Country[] allyAttacked(GameHost host, GameScreen screen) {
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country ally = null, attacker = null;
        for (Map.Entry<String, Country> e : gm.countries.entrySet()) {
            Country c = e.getValue();
            if (c == player || id(gm.world, c.getName()) == -1 || c.isAlly() || c.isPuppet()) continue;
            if (ally == null) ally = c; else if (attacker == null) attacker = c;
        }
        ally.modifyAiRelation(player.getName(), 100);
        screen.performAction(new AllyAction(0, ally.getName()));
        host.frames(3);
        assertEquals(player.getName(), ally.getAllyOfCountryName());

        EventDialog dialog = screen.blastEffect;
        assertFalse(dialog.active);
        gm.world.declareWar(id(gm.world, attacker.getName()), id(gm.world, ally.getName()), "test");
        host.frames(2);
        assertTrue("event dialog shown", dialog.active);
        assertEquals(0, dialog.eventType);
        assertEquals(null, gm.world.pendingTask);
        host.run(0.3f);
        return new Country[] {ally, attacker};
    }

    /**
     * Epoch points past the threshold open the epoch dialog and its button starts the epoch (the
     * diplomacy epoch raises the speed multiplier); 240 s idle opens the stagnation crisis and its
     * button turns the penalty on (clicks earn no gold).
     */
    @Test
    public void epochAndCrisisDialogsApplyTheirChoice() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        EpochState.instance = null;
        EpochState epochs = EpochState.getInstance();
        EpochDialog epochDialog = screen.bottomBar2;
        epochs.addPoints(3, epochs.getThreshold(3) + 50f);
        host.frames(2);
        assertTrue("epoch pending", epochs.pending);
        assertTrue("epoch dialog shown", epochDialog.visible);
        assertEquals(1f, epochs.getSpeedMultiplier(), 0f);
        host.run(0.3f);
        host.tap(epochDialog.buttonX + epochDialog.buttonWidth / 2, epochDialog.buttonY + epochDialog.buttonHeight / 2);
        host.frames(2);
        assertFalse(epochDialog.visible);
        assertTrue(epochs.active);
        assertEquals(3, epochs.activeEpoch);
        assertTrue("bonus " + epochs.getSpeedMultiplier(), epochs.getSpeedMultiplier() > 1f);

        Country player = GameManager.getInstance().playerCountry;
        AiTimers timers = AiTimers.getInstance();
        CrisisDialog crisis = screen.flashEffect;
        assertTrue(player.getClickGoldPower() > 0);
        timers.idleSeconds = 239.9f;
        host.run(0.3f);
        assertTrue("stagnation crisis shown", crisis.visible);
        assertTrue(crisis.stagnation);
        host.tap(crisis.buttonX + crisis.buttonWidth / 2, crisis.buttonY + crisis.buttonHeight / 2);
        host.frames(2);
        assertFalse(crisis.visible);
        assertTrue(timers.alertActive);
        assertEquals(0L, player.getClickGoldPower());
    }

    private static int id(WarManager world, String key) {
        for (CountryTemplate t : world.countries.values()) if (key.equals(t.key)) return t.id;
        return -1;
    }
}
