package app.war;

import app.ui.CourseDialog;
import app.ui.EventDialog;
import app.ui.GovernmentScreen;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.actions.GovernmentAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * In a started 1936 game: the player's revolution changes the government and, with the
 * country worn out by war, unrest raises a rebellion: the rebels split off and fight a civil war.
 * When they win, the rebel demands prompt asks the player: accepting installs their government
 * and ends the war; refusing lets them overthrow the player's regime.
 */
@RunWith(RobolectricTestRunner.class)
public class RebellionTest {

    /** Accepting the rebels' demands installs the form they ask for; the rebel land returns and the rebel state goes. */
    @Test
    public void revolutionLeadsToCivilWarAndAcceptedDemandsChangeTheGovernment() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        WarManager.War war = rebelsWin(host, screen);
        EventDialog dialog = screen.blastEffect;
        assertEquals("gov", dialog.role);
        GovernmentForm demanded = GovernmentForm.valueOf(dialog.targetName);
        assertNotSame(demanded, player.currentForm);
        String rebels = war.from.key;
        int land = war.to.pixels;

        press(host, dialog, 1);
        assertFalse(dialog.active);
        assertSame(demanded, player.currentForm);
        assertSame(player, gm.playerCountry);
        assertFalse("civil war over", gm.world.wars.contains(war));
        assertFalse("rebel state gone", gm.countries.containsKey(rebels));
        assertTrue("rebel land returned " + land + " -> " + war.to.pixels, war.to.pixels > land);
    }

    /** Refusing the demands lets the winning rebels take the player's land and name: the regime is overthrown. */
    @Test
    public void refusedDemandsLetTheRebelsOverthrowTheRegime() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        String name = gm.playerCountry.getName();
        WarManager.War war = rebelsWin(host, screen);
        EventDialog dialog = screen.blastEffect;
        CellInfo rebels = war.from, regime = war.to;

        press(host, dialog, 2);
        assertFalse(dialog.active);
        assertFalse("civil war over", gm.world.wars.contains(war));
        assertEquals("the rebels rule under the country's name", name, rebels.key);
        assertEquals(0, regime.pixels);
        assertTrue(rebels.pixels > 0);
        host.run(1f);
        assertTrue("the player is defeated", screen.confirmPanel.visible);
        assertFalse(screen.confirmPanel.victory);
    }

    /** Taps a button of the event dialog; a tap that a loaded machine lost is given again. */
    private static void press(GameHost host, EventDialog dialog, int button) {
        int type = dialog.eventType;
        for (int i = 0; i < 3 && dialog.active && dialog.eventType == type; i++) {
            if (button == 1) host.tap(dialog.button1X + dialog.button1Width / 2, dialog.button1Y + dialog.button1Height / 2);
            else host.tap(dialog.button2X + dialog.button2Width / 2, dialog.button2Y + dialog.button2Height / 2);
            host.frames(2);
        }
    }

    /**
     * The player turns to another course by revolution on the government screen (its government
     * changes at once); a war-weary country (exhaustion past the unrest line) then rebels on the
     * next tick, and the game runs until the rebels have won and their demands are put to the
     * player.
     */
    private static WarManager.War rebelsWin(GameHost host, GameScreen screen) {
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        GovernmentForm course = player.currentForm == GovernmentForm.TECHNOCRACY
                ? GovernmentForm.OLIGARCHY : GovernmentForm.TECHNOCRACY;
        screen.performAction(new GovernmentAction(0, player.getName(), GovernmentAction.ActionType.SET_COURSE, course.name()));
        host.frames(3);
        // diplomacy (key 2), the player's own country, internal politics: the government screen
        host.key(9);
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        for (int i = 0; i < 2000 && screen.cameraController.flying; i++) host.frame(); // the camera flies to the country
        host.frames(2);
        InGameTest.tap(host, screen.dialogPanel.scrollUpWidget);
        host.run(0.5f);
        GovernmentScreen government = screen.pausePanel;
        assertTrue(government.visible);
        // the revolution button lies below the fold: scroll down, tap it and confirm
        int x = government.posX + government.width / 2;
        host.drag(x, government.posY + government.height - 120, x, government.posY + 60, 6);
        host.run(0.5f);
        InGameTest.tap(host, government.revolutionButton);
        host.run(0.5f);
        CourseDialog confirm = government.dialog;
        assertTrue(confirm.active && confirm.type == CourseDialog.DialogType.REVOLUTION);
        host.tap(confirm.confirmX + confirm.btnW / 2, confirm.confirmY + confirm.btnH / 2);
        host.frames(3);
        assertFalse(confirm.active);
        assertSame("revolution installs the course", course, player.currentForm);
        assertTrue(gm.world.wars.isEmpty());
        InGameTest.tap(host, government.backButton); // the shared screen is closed again
        host.run(0.5f);
        assertFalse(government.visible);

        player.warExhaustion = 1f;
        gm.gameSpeed = 8;
        WarManager.War civilWar = null;
        for (int i = 0; i < 40 && civilWar == null; i++) {
            host.run(0.25f);
            for (WarManager.War w : gm.world.wars) if (w.selected) civilWar = w;
        }
        assertNotNull("rebellion", civilWar);
        assertEquals("rebels attack", civilWar.selectedIndex, civilWar.from.id);
        assertEquals(player.getName(), civilWar.to.key);
        assertTrue("rebel state " + civilWar.from.key, gm.countries.containsKey(civilWar.from.key));

        // The country stays war-weary (its exhaustion falls as days pass), so the rebels' demands
        // come while the regime still holds most of its land, on a slow machine too; the warning
        // is answered at once.
        EventDialog dialog = screen.blastEffect;
        long end = System.nanoTime() + 120_000_000_000L;
        while (System.nanoTime() < end && !(dialog.active && dialog.eventType == 2)) {
            player.warExhaustion = 1f;
            host.frame();
            if (dialog.active && dialog.eventType == 1 && dialog.elapsed > 0.2f) press(host, dialog, 1); // the warning that the war is being lost
        }
        assertTrue("rebel demands shown", dialog.active && dialog.eventType == 2);
        host.run(0.2f);
        return civilWar;
    }
}
