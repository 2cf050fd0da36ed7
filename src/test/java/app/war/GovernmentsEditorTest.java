/*
 * Drives the app through a simulated host: it clones the selected scenario under a new id, opens
 * the governments editor on the clone, appends a letter to the first form's icon name and saves.
 * It then reads the written config file back. Each tap or key is followed by frames, so the screen
 * updates before the test reads its fields.
 */
package app.war;

import app.core.ScenarioHost;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;

import game.country.GovernmentForm;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** On a cloned scenario, the editors' Regimes button opens the governments editor; a form's icon edited and Save writes governments_config.json. */
@RunWith(RobolectricTestRunner.class)
public class GovernmentsEditorTest {

    @Test
    public void editFormAndSaveWritesConfig() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.proceed();
        host.frames(2);
        game.startNewGame();
        host.frames(2);
        EditorSelectScreen list = (EditorSelectScreen) host.screen();
        // The clone id is the selected id plus a suffix, so "1936" would give "1936_gov".
        String newId = list.selectedEntry.id + "_gov";
        host.tap(list.cloneX + list.cloneWidth / 2, list.cloneY + list.cloneHeight / 2);
        // The id is set on the dialog directly rather than typed, and ENTER confirms it.
        list.dialog.text = newId;
        host.key(Input.Keys.ENTER); // id dialog
        host.frames(2);
        host.key(Input.Keys.ENTER); // name dialog: keep the suggested name
        host.frames(3);
        FileHandle dir = ScenarioHost.resolveScenario("scenarios/" + newId + "/");
        assertTrue(dir.child("scenario.txt").exists());
        FileHandle config = dir.child("governments_config.json");
        // Removing any leftover config means the later exists() check proves that this run's Save
        // wrote it.
        if (config.exists()) config.delete();

        host.tap(list.regimesX + list.regimesWidth / 2, list.regimesY + list.regimesHeight / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GovernmentsEditorScreen);
        GovernmentsEditorScreen editor = (GovernmentsEditorScreen) host.screen();
        assertFalse(editor.governments.isEmpty());

        // open the first form, then press its icon button (slot 8) and append a letter to the icon name
        int rowY = editor.getRowY(0, editor.listY) - (int) editor.scrollOffset;
        // The tap goes a quarter of the way across the first row, with the scroll offset already
        // taken off its y.
        host.tap(editor.listX + editor.listWidth / 4, rowY + editor.rowHeight / 2);
        assertTrue(editor.selectedIndex == 0);
        int[] at = null;
        // Scans the list area on a 3-pixel grid for a point that hits button 8, and stops at the
        // first one found.
        for (int y = editor.listY; y < editor.listY + editor.listHeight && at == null; y += 3) {
            for (int x = editor.listX; x < editor.listX + editor.listWidth; x += 3) {
                if (GovernmentsEditorScreen.hitTestButton(editor, x, y) == 8) { at = new int[] {x, y}; break; }
            }
        }
        assertNotNull("icon button of the open form", at);
        host.tap(at[0], at[1]);
        host.frames(2);
        assertTrue("icon dialog open", editor.backgroundLayer.isActive());
        GovernmentForm form = editor.governments.get(0);
        // The dialog starts with the current icon name, and Q then ENTER should leave it plus "q",
        // compared ignoring case.
        String before = editor.backgroundLayer.text;
        host.key(Input.Keys.Q);
        host.key(Input.Keys.ENTER);
        host.frames(2);
        assertNotNull(form.iconName);
        assertTrue(before + " -> " + form.iconName, form.iconName.equalsIgnoreCase(before + "q"));

        host.tap(editor.saveButtonX + editor.saveButtonWidth / 2, editor.saveButtonY + editor.saveButtonHeight / 2);
        host.frames(2);
        assertTrue("governments_config.json written", config.exists());
        String json = config.readString("UTF-8");
        // The saved JSON must hold both the edited icon name and the form's name.
        assertTrue(json, json.contains(form.iconName));
        assertTrue(json, json.contains(form.name()));
    }
}
