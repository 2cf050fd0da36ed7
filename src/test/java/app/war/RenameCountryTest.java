/*
 * Drives a started game through the menu's rename flow and checks that the typed name reaches the
 * player Country's customName, the menu's country label and the cached name of the player's
 * template in the world.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rename button of the game menu opens the text dialog; confirming a new name renames the player's country. */
@RunWith(RobolectricTestRunner.class)
public class RenameCountryTest {

    @Test
    public void renameButtonOpensDialogAndConfirmSetsName() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        host.frames(2);

        InGameTest.tap(host, menu.renameButton);
        host.frames(2);
        TextInputDialog dialog = menu.textInputDialog;
        assertTrue("rename dialog open", dialog.isActive());
        // The dialog must hold the libGDX input processor, or the keys sent below would not reach
        // it.
        assertSame(dialog, host.activity.getInput().getInputProcessor());
        String prefill = dialog.text;
        assertFalse(prefill.isEmpty());

        // Z is added to the prefilled text and Enter confirms, so the expected name is the prefill
        // plus "z".
        host.key(com.badlogic.gdx.Input.Keys.Z);
        host.key(com.badlogic.gdx.Input.Keys.ENTER);
        host.frames(2);
        assertFalse(dialog.isActive());
        String renamed = player.customName;
        assertNotNull("customName set", renamed);
        // Case is ignored because the typed key may arrive upper or lower case.
        assertTrue(prefill + " -> " + renamed, renamed.equalsIgnoreCase(prefill + "z"));
        assertEquals(renamed, menu.countryLabel.label);
        WarManager world = gm.world;
        // world.selected picks the player's template, whose cachedName must follow the rename too.
        assertNotNull("player's template", world.getTemplate(world.selected));
        assertEquals(renamed, world.getTemplate(world.selected).cachedName);
    }
}
