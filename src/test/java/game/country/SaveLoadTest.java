/*
 * Drives a started game through its menus to save it and load it again, and checks that the pause
 * menu and its settings panel slide onto the screen. The first test goes from the scenario list to
 * a country pick, then through the pause menu to the save screen. It waits until the local saves
 * folder holds one save directory and reads it back with SaveManager.loadSave. It then picks that
 * row and presses Play until a new GameScreen replaces the first one. find looks through
 * Ui.menuStack for a visible menu of a type, and tapCenter taps the middle of a widget.
 */
package game.country;

import app.ui.CountrySelectPanel;
import app.ui.PauseMenuScreen;
import app.ui.SaveLoadScreen;
import app.ui.ShowResearchScreen;
import app.ui.UiWidget;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.InGameTest;
import app.war.ScenarioSelectScreen;
import app.war.Ui;
import app.widget.LabeledButton;
import app.widget.Widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** In a started game, pause → Save/Load → new save → OK writes saves/<name>/ under Local storage; picking it and Play loads the game again. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    @Test
    public void saveFromPauseMenuThenLoadIt() {
        Ui.menuStack = null; // static state of an earlier test class in the same sandbox
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.openPanel();
        host.frames(3);
        ScenarioSelectScreen select = (ScenarioSelectScreen) host.screen();
        host.tap(select.playButtonX + select.cardWidth / 2, select.playButtonY + select.cardHeight / 2);
        // Polls up to 200 steps of 0.05 s for the country picker, because loading the scenario
        // takes several frames.
        for (int i = 0; i < 200 && find(CountrySelectPanel.class) == null; i++) host.run(0.05f);
        CountrySelectPanel countries = find(CountrySelectPanel.class);
        assertNotNull(countries);
        host.tap(640, 300); // a country on the map
        host.frames(2);
        assertNotNull(countries.selectedCountry);
        tapCenter(host, countries.playButton);
        host.frames(3);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);

        GameScreen play = (GameScreen) host.screen();
        assertTrue(!play.autoSelectCountry);
        host.key(4); // back: pause menu
        PauseMenuScreen pause = find(PauseMenuScreen.class);
        assertNotNull(pause);
        for (Object c : pause.children) {
            // Only the button whose action is a ShowResearchScreen is tapped; the assertion below
            // expects it to show the Save/Load screen.
            if (c instanceof LabeledButton && ((LabeledButton) c).action instanceof ShowResearchScreen) tapCenter(host, (Widget) c);
        }
        SaveLoadScreen saves = find(SaveLoadScreen.class);
        assertNotNull(saves);
        tapCenter(host, saves.newSaveButton);
        host.key(66); // Enter: keep the proposed name
        host.frames(3);
        FileHandle root = Gdx.files.local("saves");
        // Keeps stepping, up to 100 times, while a save is still being written or the folder is
        // still empty; the next assertion then requires exactly one directory.
        for (int i = 0; i < 100 && (SaveManager.isSaveInProgress() || root.list().length == 0); i++) host.run(0.05f);

        FileHandle[] dirs = root.list();
        assertEquals(1, dirs.length);
        String name = dirs[0].name();
        assertTrue(name.startsWith("save_"));
        assertTrue(dirs[0].child("data.json").exists());
        assertTrue(dirs[0].child("map.png").exists());
        SaveState loaded = SaveManager.loadSave(name);
        assertNotNull(loaded);
        assertEquals(name, loaded.saveName);
        String player = GameManager.getInstance().playerCountry.getName();
        assertEquals(player, loaded.playerCountryName);

        // load: pick the new row in the list, then Play; the loading screen brings the game back
        saves = find(SaveLoadScreen.class);
        int row = -1;
        // The list fills in over later frames, so the loop retries; a slot of kind 1 is taken as
        // the new save, and the last such slot wins.
        for (int n = 0; n < 100 && row < 0; n++) {
            host.run(0.05f);
            for (int i = 0; i < saves.slots.size(); i++) if (((SaveLoadScreen.SaveSlot) saves.slots.get(i)).kind == 1) row = i;
        }
        assertTrue(row >= 0);
        host.tap(saves.listX + saves.listWidth / 2, saves.slotY(row) + 5);
        assertNotNull(saves.selectedSave);
        tapCenter(host, saves.playButton);
        host.frames(2);
        // Waits for a GameScreen that is not the first one, so the reloaded game can be told apart
        // from the screen that was already showing.
        for (int i = 0; i < 200 && !(host.screen() instanceof GameScreen && host.screen() != play); i++) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen && host.screen() != play);
        assertEquals(player, GameManager.getInstance().playerCountry.getName());
        // the loaded game runs as the player left it: setup closed, the menu bar up, Back pauses, days pass
        GameScreen resumed = (GameScreen) host.screen();
        assertFalse(resumed.autoSelectCountry);
        assertFalse(resumed.mapView.visible);
        assertTrue(resumed.menuScreen.visible);
        int days = GameManager.getInstance().gameDays;
        // A high speed lets 1.5 s of frames advance gameDays, which shows that the loaded game is
        // not frozen.
        GameManager.getInstance().gameSpeed = 8;
        host.run(1.5f);
        assertTrue("days " + days + " -> " + GameManager.getInstance().gameDays, GameManager.getInstance().gameDays > days);
        host.key(4);
        assertTrue(resumed.pauseMenu.visible);
    }

    /** Back opens the pause menu, which slides onto the screen; its Options slides the settings panel in. */
    @Test
    public void pauseMenuAndItsOptionsSlideOntoTheScreen() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(4);
        host.run(0.6f);
        PauseMenuScreen pause = screen.pauseMenu;
        assertTrue(pause.visible);
        // After 0.6 s the slide must have ended with the menu's top inside the screen height.
        assertTrue("pause menu at y " + pause.posY, pause.posY >= 0 && pause.posY < GameHost.HEIGHT);
        for (Object c : pause.children) {
            // Options is found by its text from the language bundle, so the match uses the same
            // string the game shows.
            if (c instanceof LabeledButton && LanguageManager.getString("pause_options").equals(((LabeledButton) c).label)) tapCenter(host, (Widget) c);
        }
        host.run(0.6f);
        assertFalse(pause.visible);
        assertTrue(screen.chatPanel.visible);
        assertTrue("settings at y " + screen.chatPanel.posY, screen.chatPanel.posY >= 0 && screen.chatPanel.posY < GameHost.HEIGHT);
    }

    private static <T> T find(Class<T> type) {
        // Returning null before any menu exists lets the polling loops call find straight after
        // start.
        if (Ui.menuStack == null) return null;
        for (Object o : Ui.menuStack.menus) {
            if (type.isInstance(o) && ((UiWidget) o).visible) return type.cast(o);
        }
        return null;
    }

    private static void tapCenter(GameHost host, Widget w) {
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }
}
