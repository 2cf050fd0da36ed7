package app.war;

import app.colorpicker.TextInputDialog;
import app.ui.CountrySelectPanel;
import app.widget.LabeledButton;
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

/** Job 38: the rename button of the game menu opens the text dialog; confirming a new name renames the player's country. */
@RunWith(RobolectricTestRunner.class)
public class RenameCountryTest {
    private static final String SCENARIO = "scenarios/1936/";

    @Test
    public void renameButtonOpensDialogAndConfirmSetsName() {
        GameHost host = GameHost.start();
        GameScreen screen = started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        host.frames(2);

        tap(host, menu.renameButton);
        host.frames(2);
        TextInputDialog dialog = menu.textInputDialog;
        assertTrue("rename dialog open", dialog.isActive());
        assertSame(dialog, host.activity.getInput().getInputProcessor());
        String prefill = dialog.text;
        assertFalse(prefill.isEmpty());

        host.key(com.badlogic.gdx.Input.Keys.Z);
        host.key(com.badlogic.gdx.Input.Keys.ENTER);
        host.frames(2);
        assertFalse(dialog.isActive());
        String renamed = player.customName;
        assertNotNull("customName set", renamed);
        assertTrue(prefill + " -> " + renamed, renamed.equalsIgnoreCase(prefill + "z"));
        assertEquals(renamed, menu.countryLabel.label);
        WarManager world = gm.world;
        assertNotNull("player's template", world.getTemplate(world.selected));
        assertEquals(renamed, world.getTemplate(world.selected).cachedName);
    }

    private static void tap(GameHost host, LabeledButton button) {
        host.tap(button.posX + button.width / 2, button.posY + button.height / 2);
    }

    /** A game started as the player does it: the scenario loaded, the country in the middle chosen, Play. */
    private static GameScreen started(GameHost host) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        ModeManager.getInstance().setMode(ModeManager.GameMode.POLITICAL);
        game.showScreen(new LoadingScreen(game, SCENARIO, null));
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
        GameScreen screen = (GameScreen) host.screen();
        CountrySelectPanel setup = screen.mapView;
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        tap(host, setup.playButton);
        host.frames(2);
        assertNotNull(GameManager.getInstance().playerCountry);
        return screen;
    }
}
