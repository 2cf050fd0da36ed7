/*
 * Drives two editors through scripted taps and Android key codes: each test first calls
 * cloneScenario to reach a copied scenario, then opens its editor, makes one change and reads the
 * saved file back from disk. The map test reads the political layer before painting, so it can
 * pick a country whose colour really differs there. The upgrades test types into a cost field
 * through key presses and compares the saved config with its backup. tapButton finds map-editor
 * buttons by id instead of by fixed coordinates.
 */
package app.war;

import app.core.ScenarioHost;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import game.country.GameSettings;
import game.country.LanguageManager;

import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The map editor (paint the political map of a scenario with a country's colour and save it) and
 * the upgrades editor (change a base cost and save upgrades_config.json with its backup), both on
 * a clone of scenarios/1936 made from the editors' list, never on the built-in scenario.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    /**
     * Android key codes for Enter and Delete, sent through host.key.
     */
    private static final int ENTER = 66;
    private static final int DEL = 67;

    @Before
    public void freshSingletons() {
        // The sandbox keeps static state between test classes, while preferences and files start empty.
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    /** Opens the editors' list and clones the built-in scenario with the suggested id and name. */
    static EditorSelectScreen cloneScenario(GameHost host) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.proceed();
        host.frames(2);
        game.startNewGame();
        host.frames(2);
        EditorSelectScreen screen = (EditorSelectScreen) host.screen();
        assertEquals("1936", screen.selectedEntry.id);
        host.tap(screen.cloneX + screen.cloneWidth / 2, screen.cloneY + screen.cloneHeight / 2);
        // The first Enter accepts the suggested id and the second accepts the suggested name, so
        // no text is typed.
        host.key(ENTER);
        host.frames(2);
        host.key(ENTER);
        host.frames(3);
        // The selection has moved to the clone, so each caller edits the copy and not 1936.
        assertNotEquals("1936", screen.selectedEntry.id);
        return screen;
    }

    @Test
    public void mapEditorPaintsAndSavesThePoliticalMap() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        ScenarioData entry = cloneScenario(host).selectedEntry;

        game.openMapEditor(entry);
        host.frames(3);
        MapEditorScreen editor = (MapEditorScreen) host.screen();
        assertEquals(MapEditorScreen.MapMode.POLITICAL, editor.mode);

        // The screen point over the middle of the drawn map: with viewX 10, mapWidth 400 and zoom
        // 2, sx is 10 + 400 * 2 / 2 = 410.
        int sx = (int) (editor.viewX + editor.mapWidth * editor.zoom / 2);
        int sy = (int) (editor.viewY + editor.mapHeight * editor.zoom / 2);
        int mx = (int) editor.toMapX(sx), my = (int) editor.toMapY(sy);
        // The political layer's colour at that cell before painting, compared with each country's
        // colour below.
        int before = editor.layerPixmaps[MapEditorScreen.LAYER_POLITICAL].getPixel(mx, my);

        // Choose a visible country of the list whose colour is not the one already there.
        int visibleRows = editor.listHeight / (editor.rowHeight + editor.rowGap);
        // row stays -1 when every visible country already has the colour at that cell.
        int row = -1;
        int expected = 0;
        for (int i = 0; i < Math.min(visibleRows, editor.countries.size()); i++) {
            int pixel = Color.rgba8888(Color.valueOf(editor.countries.get(i).color));
            if (pixel != before) {
                row = i;
                expected = pixel;
                break;
            }
        }
        assertTrue("no country to paint with", row >= 0);
        // The tap goes to the middle of the chosen row, shifted up by the list's scroll offset.
        host.tap(editor.listX + editor.listWidth / 2,
                (int) (editor.listY + row * (editor.rowHeight + editor.rowGap) + editor.rowHeight / 2 - editor.scrollOffset));
        assertEquals(editor.countries.get(row), editor.selectedCountry);

        // Painting at the map centre with the selected country, then Save, writes the layer to the
        // clone's folder.
        host.tap(sx, sy);
        tapButton(host, editor, MapEditorScreen.BTN_SAVE);

        // A trailing slash is added only when missing, so the folder gives the same path either
        // way.
        String path = ScenarioData.politicalMapPath(entry.folder.endsWith("/") ? entry.folder : entry.folder + "/");
        assertTrue(path, path.endsWith(entry.id + "_political.png"));
        FileHandle saved = ScenarioHost.findScenario(path);
        assertTrue(saved.exists());
        Pixmap map = new Pixmap(saved);
        // The finally block disposes the pixmap even when the assertion fails.
        try {
            assertEquals(expected, map.getPixel(mx, my));
        } finally {
            map.dispose();
        }
    }

    static void tapButton(GameHost host, MapEditorScreen editor, int id) {
        for (MapEditorScreen.EditorButton b : editor.buttons) {
            if (b.id == id) {
                host.tap(b.x + b.width / 2, b.y + b.height / 2);
                return;
            }
        }
        // A missing id fails the test instead of tapping an empty spot.
        throw new AssertionError("no button " + id);
    }

    @Test
    public void upgradesEditorSavesAChangedBaseCost() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = cloneScenario(host);
        ScenarioData entry = list.selectedEntry;
        host.tap(list.upgradesButtonX + list.upgradesButtonWidth / 2, list.upgradesButtonY + list.upgradesButtonHeight / 2);
        host.frames(2);
        UpgradesEditorScreen editor = (UpgradesEditorScreen) host.screen();

        String id = editor.upgradeNames.get(0);
        int oldCost = editor.findUpgrade(id).baseCost;
        // At least two digits, so Delete leaves a number: 150 becomes 15, which matches oldCost /
        // 10 by integer division.
        assertTrue(oldCost >= 10);
        // The screen top of row 0 after scrolling; the tap below lands in its middle and selects
        // it.
        int top = editor.rowYOffset(0, editor.leftPanelY) - (int) editor.scrollOffset;
        host.tap(editor.leftPanelX + editor.leftPanelW / 4, top + editor.rowHeight / 2);
        assertEquals(0, editor.selectedUpgradeRow);

        // The base cost button, first of the opened row: drop the last digit and confirm.
        host.tap(editor.leftPanelX + Ui.dp(6) + Ui.dp(12), top + editor.rowHeight + Ui.dp(6) + Ui.dp(12));
        host.key(DEL);
        host.key(ENTER);
        host.frames(2);
        int newCost = oldCost / 10;
        assertEquals(newCost, editor.findUpgrade(id).baseCost);

        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);
        String folder = entry.folder.endsWith("/") ? entry.folder : entry.folder + "/";
        FileHandle config = ScenarioHost.findScenario(folder + "upgrades_config.json");
        FileHandle backup = ScenarioHost.findScenario(folder + "upgrades_config_backup.json");
        assertTrue(config.exists());
        assertTrue(backup.exists());
        JsonValue saved = new JsonReader().parse(config).get("upgrades").get(id);
        assertNotNull(saved);
        assertEquals(newCost, saved.getInt("baseCost"));
        // The backup still holds the cost from before the edit, while the config holds the new
        // one.
        JsonValue kept = new JsonReader().parse(backup).get("upgrades").get(id);
        assertEquals(oldCost, kept.getInt("baseCost"));
    }
}
