package ru.nortarex.david.cgs.game.actions;

import app.ui.UltimatumDialog;
import app.war.CountryTemplate;
import app.war.InGameTest;
import app.war.GameScreen;
import app.war.WarManager;
import game.country.Country;
import game.country.Formable;
import game.country.FormableManager;
import game.country.GameManager;
import game.country.GovernmentForm;

import host.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.InputAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * In a started 1936 game: ultimatums, government reform and forming a nation,
 * each sent the way the game's panels send them (their buttons, or GameScreen.performAction as the
 * panels call it), then run on the next tick.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliticsTest {
    /**
     * The player's ultimatum dialog scores the demand; a target that likes the player
     * accepts and becomes a puppet, one that hates the player refuses and war follows.
     */
    @Test
    public void ultimatumIsAcceptedOrRefusedByScoreAndTheResultApplies() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        ArrayList<String> others = new ArrayList<>(Arrays.asList("Poland", "Italy", "Spain", "France", "Germany"));
        others.remove(player.getName());
        WarManager wm = gm.world;
        UltimatumDialog dialog = screen.ultimatumDialog;

        Country friend = gm.countries.get(others.get(0));
        friend.getAiRelations().put(player.getName(), 100000);
        player.diplomacyPoints = 1000;
        demandPuppet(host, dialog, wm, friend.getName());
        assertTrue("score " + dialog.getAcceptanceScore(), dialog.getAcceptanceScore() >= 0);
        dialog.sendButton.act();
        host.frames(3);
        assertTrue(friend.getName() + " became a puppet", friend.isPuppet());
        assertEquals(player.getName(), friend.getPuppetMasterName());
        assertTrue("diplomacy points spent", player.diplomacyPoints < 1000);

        Country foe = gm.countries.get(others.get(1));
        foe.getAiRelations().put(player.getName(), -100000);
        player.diplomacyPoints = 1000;
        int me = colorKey(wm, player.getName()), them = colorKey(wm, foe.getName());
        assertFalse(wm.isActiveAt(me, them));
        demandPuppet(host, dialog, wm, foe.getName());
        assertTrue("score " + dialog.getAcceptanceScore(), dialog.getAcceptanceScore() < 0);
        dialog.sendButton.act();
        host.frames(3);
        assertTrue("refusal means war", wm.isActiveAt(me, them));
        assertFalse("no puppet on refusal", foe.isPuppet());
    }

    /** Points the ultimatum dialog at a country and presses its puppet toggle, as the diplomacy panel and a tap do. */
    private static void demandPuppet(GameHost host, UltimatumDialog dialog, WarManager wm, String target) {
        dialog.targetProvince = wm.countries.get(colorKey(wm, target));
        dialog.annexed = false;
        dialog.puppetMode = false;
        dialog.leaveAlliance = false;
        dialog.goldDemand = false;
        dialog.demandedTerritories.clear();
        dialog.setOpen(true);
        dialog.puppetButton.act();
        assertTrue(dialog.puppetMode);
    }

    /** The player sets a course, and a reform with enough support switches the form to it. */
    @Test
    public void reformChangesTheGovernmentToTheChosenCourse() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        GovernmentForm target = player.currentForm == GovernmentForm.TECHNOCRACY
                ? GovernmentForm.OLIGARCHY : GovernmentForm.TECHNOCRACY;

        send(host, screen, new GovernmentAction(0, player.getName(), GovernmentAction.ActionType.SET_COURSE, target.name()));
        assertSame(target, player.targetCourse);
        assertTrue(player.currentForm != target);

        player.setSupportForm(target, 100f);
        player.diplomacyPoints = 1000;
        player.gold = Math.max(player.gold, player.getTotalPopulation() + 1000);
        send(host, screen, new GovernmentAction(0, player.getName(), GovernmentAction.ActionType.REFORM));
        assertSame(target, player.currentForm);
    }

    /** France finds the scenario's formable in formables.json and forming it renames and re-tags the country. */
    @Test
    public void formingANationFromTheScenarioFormables() {
        GameHost host = GameHost.start();
        FormableManager.instance = null;
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country france = gm.countries.get("France");
        ArrayList<Formable> options = FormableManager.getInstance().findByClaimant(france.getTag());
        assertEquals(1, options.size());
        Formable f = options.get(0);
        assertEquals("WEU", f.tag);

        FormNationAction form = new FormNationAction(0, "France", f.tag, f.nameEN, f.nameRU, f.colorHex);
        form.sourceCountryName = "France";
        send(host, screen, form);
        assertSame(france, gm.countries.get(f.nameEN));
        assertEquals("WEU", france.getTag());
        assertEquals(-1, colorKey(gm.world, "France"));
        assertTrue(colorKey(gm.world, f.nameEN) != -1);
    }

    private static void send(GameHost host, GameScreen screen, InputAction action) {
        screen.performAction(action);
        host.frames(3);
    }

    private static int colorKey(WarManager wm, String name) {
        for (Map.Entry<Integer, CountryTemplate> e : wm.countries.entrySet()) {
            if (name.equals(e.getValue().key)) return e.getKey();
        }
        return -1;
    }
}
