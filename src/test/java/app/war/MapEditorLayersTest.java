package app.war;

import app.colorpicker.ColorPickerDialog;
import app.growth.TerrainManager;
import app.growth.TerrainType;
import app.ui.CountrySelectPanel;

import com.badlogic.gdx.Input;

import game.country.Country;
import game.country.GameManager;
import game.country.GameSettings;
import game.country.LanguageManager;

import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The map editor's growth and landscape tabs on a clone of scenarios/1936: a value or
 * terrain filled over the map and saved is what the game started on the scenario reads there.
 */
@RunWith(RobolectricTestRunner.class)
public class MapEditorLayersTest {

    @Before
    public void freshSingletons() {
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    /** Growth tab, Add with its value, the offered colour, Fill over the middle, Save: the game grows that country by that value. */
    @Test
    public void growthValueFilledIntoTheMapIsTheCountrysGrowthInTheGame() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = MapEditorToolsTest.openEditor(host, entry);
        int sx = MapEditorToolsTest.centerX(editor), sy = MapEditorToolsTest.centerY(editor);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_MODE_GROWTH);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_GROWTH_ADD);
        for (int i = 0; i < 3; i++) host.key(Input.Keys.DEL);
        MapEditorToolsTest.type(host, Input.Keys.NUM_4, Input.Keys.NUM_0); // growth 40
        host.frames(3);
        ColorPickerDialog picker = editor.colorPicker;
        assertTrue("colour picker open", picker.active);
        host.tap(picker.okX + picker.okWidth / 2, picker.okY + picker.okHeight / 2);
        host.frames(2);
        assertNotNull(editor.selectedColorEntry);
        assertEquals(40f, editor.selectedColorEntry.value, 0f);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_FILL);
        host.tap(sx, sy);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);

        CountrySelectPanel setup = MapEditorToolsTest.play(host, entry.folder);
        String key = setup.selectedCountry.key;
        InGameTest.tap(host, setup.playButton);
        long end = System.nanoTime() + 5_000_000_000L;
        Country country = GameManager.getInstance().getCountries().get(key);
        while (country.getGrowthModifier() == 1f && System.nanoTime() < end) host.run(0.1f);
        assertEquals(0.8f, country.getGrowthModifier(), 0.01f); // the game doubles a growth value: 40 is 80 %
    }

    /** Landscape tab, a land terrain's row, its defence bonus typed, Fill over the map, Save: the game's terrain there is that type with that bonus. */
    @Test
    public void terrainFilledWithAChangedBonusIsTheGamesTerrain() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = MapEditorToolsTest.openEditor(host, entry);
        int sx = MapEditorToolsTest.centerX(editor), sy = MapEditorToolsTest.centerY(editor);
        int mx = (int) editor.toMapX(sx), my = (int) editor.toMapY(sy);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_MODE_LANDSCAPE);
        int row = 0;
        while (editor.terrains.get(row).isWater) row++;
        host.tap(editor.listX + editor.listWidth / 2,
                (int) (editor.listY + row * (editor.rowHeight + editor.rowGap) + editor.rowHeight / 2 - editor.scrollOffset));
        TerrainType terrain = editor.selectedTerrain;
        assertEquals(editor.terrains.get(row), terrain);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TERRAIN_DEFENSE);
        for (int i = 0; i < 4; i++) host.key(Input.Keys.DEL);
        MapEditorToolsTest.type(host, Input.Keys.NUM_7, Input.Keys.NUM_3);
        assertEquals(73, terrain.defenseBonus);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_FILL);
        host.tap(sx, sy);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);

        MapEditorToolsTest.play(host, entry.folder);
        TerrainManager terrains = GameManager.getInstance().world.mapData;
        assertNotNull("terrain loaded", terrains);
        TerrainType there = terrains.getTerrainAt(mx, my);
        assertEquals(terrain.name, there.name);
        assertEquals(73, there.defenseBonus);
    }
}
