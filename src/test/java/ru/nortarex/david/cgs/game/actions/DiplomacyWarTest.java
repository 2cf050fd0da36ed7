package ru.nortarex.david.cgs.game.actions;

import app.war.CountryTemplate;
import app.war.InGameTest;
import app.war.GameScreen;
import app.war.WarManager;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The diplomacy, war, peace and alliance actions the panels send through
 * GameScreen.performAction, run by the simulation in a started game.
 */
@RunWith(RobolectricTestRunner.class)
public class DiplomacyWarTest {
    /** Sending gold to another country moves the gold from the player to it. */
    @Test
    public void sendGoldMovesGoldToTheOtherCountry() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = other(gm, player);
        player.gold = 10_000_000L;
        long targetBefore = target.gold;

        screen.performAction(new SendGoldAction(0, target.getName(), 5_000_000L, 1, 1));
        host.frames(3);
        assertTrue("player gold " + player.gold, player.gold < 6_000_000L);
        assertTrue("target gold " + targetBefore + " -> " + target.gold, target.gold - targetBefore > 4_000_000L);
    }

    /** A message of the open diplomacy panel is shown for two seconds, then goes. */
    @Test
    public void diplomacyPanelMessageGoesAfterTwoSeconds() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(9); // 2: diplomacy
        app.ui.DiplomacyPanel panel = screen.dialogPanel;
        assertTrue("panel open", panel.visible);
        panel.showMessage("sent", com.badlogic.gdx.graphics.Color.GREEN);
        host.run(1f);
        assertTrue("still shown", "sent".equals(panel.messageText));
        host.run(1.3f);
        assertTrue("gone: " + panel.messageText, panel.messageText == null);
    }

    /** Declaring war starts a war in the WarManager; accepted peace ends it. */
    @Test
    public void declareWarThenAcceptedPeaceEndsIt() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = other(gm, player);
        int me = idOf(gm.world, player.getName());
        int them = idOf(gm.world, target.getName());
        player.diplomacyPoints = 1_000_000L;

        screen.performAction(new DeclareWarAction(0, me, them));
        host.frames(3);
        assertTrue("war declared", gm.world.isAtWar(me, them));

        // What the peace conference's proposal sends once the terms are accepted
        WarManager.War war = null;
        for (WarManager.War w : gm.world.wars) if (w.from.id == me && w.to.id == them) war = w;
        assertNotNull(war);
        screen.performAction(new PeaceAction(0, war.from.id, war.to.id, true, 0));
        host.frames(3);
        assertFalse("war ended", gm.world.isAtWar(me, them));
    }

    /** The alliance action joins the player and a friendly country in one alliance. */
    @Test
    public void allyActionMakesTwoCountriesAllies() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = other(gm, player);
        target.modifyAiRelation(player.getName(), 100);
        assertFalse(player.isInSameAlliance(target.getName(), gm.countries));

        screen.performAction(new AllyAction(0, target.getName()));
        host.frames(3);
        assertTrue("allied", player.isInSameAlliance(target.getName(), gm.countries));
        assertTrue(target.isInSameAlliance(player.getName(), gm.countries));
    }

    private static Country other(GameManager gm, Country player) {
        for (Map.Entry<String, Country> e : gm.countries.entrySet()) {
            Country c = e.getValue();
            if (c != player && !c.isAlly() && !c.isPuppet() && !player.isInSameAlliance(c.getName(), gm.countries)
                    && idOf(gm.world, c.getName()) != -1) return c;
        }
        throw new AssertionError("no other country");
    }

    private static int idOf(WarManager world, String key) {
        for (CountryTemplate t : world.countries.values()) if (key.equals(t.key)) return t.id;
        return -1;
    }
}
