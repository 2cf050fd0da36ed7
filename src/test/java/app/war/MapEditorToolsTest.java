package app.war;

import app.core.ScenarioHost;
import app.colorpicker.ColorPickerDialog;
import app.ui.CountrySelectPanel;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;

import game.country.GameManager;
import game.country.GameSettings;
import game.country.LanguageManager;

import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The map editor's other tools on a clone of scenarios/1936: a new country filled into the
 * map and played, a country renamed, a colour no country has made a country by the picker, and an
 * erase taken back by Undo.
 */
@RunWith(RobolectricTestRunner.class)
public class MapEditorToolsTest {

    @Before
    public void freshSingletons() {
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    static MapEditorScreen openEditor(GameHost host, ScenarioData entry) {
        ((GameContext) host.activity.getApplicationListener()).openMapEditor(entry);
        host.frames(3);
        return (MapEditorScreen) host.screen();
    }

    static void type(GameHost host, int... keys) {
        for (int key : keys) host.key(key);
        host.key(Input.Keys.ENTER);
        host.frames(2);
    }

    /** The scenario loaded as a game, as New Game does, with the country under the screen's middle picked. */
    static CountrySelectPanel play(GameHost host, String folder) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        game.showScreen(new LoadingScreen(game, folder.endsWith("/") ? folder : folder + "/", null));
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
        CountrySelectPanel setup = ((GameScreen) host.screen()).mapView;
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        return setup;
    }

    static int centerX(MapEditorScreen e) {
        return (int) (e.viewX + e.mapWidth * e.zoom / 2);
    }

    static int centerY(MapEditorScreen e) {
        return (int) (e.viewY + e.mapHeight * e.zoom / 2);
    }

    static int pixel(MapEditorScreen e, int sx, int sy) {
        return e.layerPixmaps[MapEditorScreen.LAYER_POLITICAL].getPixel((int) e.toMapX(sx), (int) e.toMapY(sy));
    }

    /** Add country (a tag typed), Fill over the land in the middle, Save: a game on the scenario has the country on that land. */
    @Test
    public void newCountryFilledIntoTheMapIsInTheGame() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = openEditor(host, entry);
        int sx = centerX(editor), sy = centerY(editor);

        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_COUNTRY_ADD);
        type(host, Input.Keys.N, Input.Keys.O, Input.Keys.V, Input.Keys.A);
        assertNotNull(editor.selectedCountry);
        assertEquals("nova", editor.selectedCountry.tag);
        int nova = Color.rgba8888(Color.valueOf(editor.selectedCountry.color));

        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_FILL);
        host.tap(sx, sy);
        assertEquals(nova, pixel(editor, sx, sy));
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);
        assertFalse(editor.dirty);

        CountrySelectPanel setup = play(host, entry.folder);
        assertNotNull("a country under the tap", setup.selectedCountry);
        assertEquals("NOVA", setup.selectedCountry.tag);
        assertTrue(setup.selectedCountry.pixels > 0);
    }

    /** A country's row, Rename, a new name typed: saved, the game names the country so. */
    @Test
    public void renamedCountryKeepsItsNameInTheGame() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = openEditor(host, entry);
        int sx = centerX(editor), sy = centerY(editor);

        // Pick the country in the middle of the map with the picker, then rename it.
        MapEditorScreen.Country country = pick(host, editor, sx, sy);
        assertEquals(Color.rgba8888(Color.valueOf(country.color)), pixel(editor, sx, sy));
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_COUNTRY_RENAME);
        for (int i = 0; i < country.name.length(); i++) host.key(Input.Keys.DEL);
        type(host, Input.Keys.R, Input.Keys.U, Input.Keys.R, Input.Keys.I, Input.Keys.A);
        assertEquals("ruria", country.name);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);

        CountrySelectPanel setup = play(host, entry.folder);
        assertNotNull(setup.selectedCountry);
        assertEquals(country.tag.toUpperCase(), setup.selectedCountry.tag);
        assertEquals("ruria", setup.selectedCountry.key);
        assertTrue(GameManager.getInstance().getCountries().containsKey("ruria"));
    }

    /** The picker on a colour no country has asks to make one; OK and a tag make it that colour's country, saved in the tags. */
    @Test
    public void pickerMakesACountryOfAColourNoCountryHas() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        String folder = entry.folder.endsWith("/") ? entry.folder : entry.folder + "/";
        // A map whose tags file has lost the line of the country in the middle.
        MapEditorScreen first = openEditor(host, entry);
        int middle = pixel(first, centerX(first), centerY(first)) >>> 8;
        String hex = MapEditorScreen.toHex(middle).replace("#", "").toUpperCase();
        FileHandle tags = ScenarioHost.findScenario(folder + "country_tags.txt");
        String kept = tags.readString("UTF-8").replaceAll("(?m)^" + hex + " = .*\\n", "");
        ScenarioHost.resolveScenario(folder + "country_tags.txt").writeString(kept, false, "UTF-8");

        MapEditorScreen editor = openEditor(host, entry);
        int sx = centerX(editor), sy = centerY(editor);
        int countries = editor.countries.size();
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_PICKER);
        host.tap(sx, sy);
        host.run(0.4f);
        assertTrue("asked to create a country", editor.confirmDialog.active);
        host.tap(editor.confirmDialog.okX + editor.confirmDialog.okW / 2, editor.confirmDialog.okY + editor.confirmDialog.okH / 2);
        host.frames(2);
        type(host, Input.Keys.O, Input.Keys.D, Input.Keys.D);
        assertEquals(countries + 1, editor.countries.size());
        MapEditorScreen.Country made = editor.countries.get(countries);
        assertEquals("odd", made.tag);
        assertEquals(middle, MapEditorScreen.colorToRgb(made.color) >>> 8);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);
        assertTrue(ScenarioHost.findScenario(folder + "country_tags.txt").readString("UTF-8").contains(hex + " = ODD"));
    }

    /** Erase on a country's land turns it to no country; Undo brings the land back. */
    @Test
    public void eraseIsTakenBackByUndo() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = openEditor(host, entry);
        int sx = centerX(editor), sy = centerY(editor);
        int before = pixel(editor, sx, sy);
        assertFalse(editor.isEnabled(MapEditorScreen.BTN_UNDO));

        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_ERASER);
        host.tap(sx, sy);
        assertNotEquals(before, pixel(editor, sx, sy));
        assertEquals(MapEditorScreen.NO_COUNTRY_PIXEL, pixel(editor, sx, sy));
        assertTrue(editor.dirty);

        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_UNDO);
        assertEquals(before, pixel(editor, sx, sy));
        assertFalse(editor.isEnabled(MapEditorScreen.BTN_UNDO));
    }

    /** Colour of a country picked in the picker dialog: its land turns that colour, and the game draws the country in it. */
    @Test
    public void countryColourChangedRecoloursItsLandInTheGame() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = openEditor(host, entry);
        int sx = centerX(editor), sy = centerY(editor);
        MapEditorScreen.Country country = pick(host, editor, sx, sy);
        String old = country.color;

        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_COUNTRY_COLOR);
        host.frames(3);
        ColorPickerDialog picker = editor.colorPicker;
        assertTrue("colour picker open", picker.active);
        host.tap(picker.pickerX + picker.pickerWidth - 2, picker.pickerY + picker.pickerHeight / 4);
        String hex = picker.hexText;
        host.tap(picker.okX + picker.okWidth / 2, picker.okY + picker.okHeight / 2);
        host.frames(2);
        assertNotEquals(MapEditorScreen.colorToRgb(old), MapEditorScreen.colorToRgb(country.color));
        assertEquals(MapEditorScreen.colorToRgb(hex), MapEditorScreen.colorToRgb(country.color));
        assertEquals(MapEditorScreen.colorToRgb(country.color), pixel(editor, sx, sy));
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);

        CountrySelectPanel setup = play(host, entry.folder);
        assertEquals(country.tag.toUpperCase(), setup.selectedCountry.tag);
        assertEquals(MapEditorScreen.colorToRgb(country.color), Color.rgba8888(setup.selectedCountry.color));
    }

    /** A wide Erase over the middle, Back and OK to save before leaving: the game has no country there. */
    @Test
    public void erasedLandSavedOnLeavingIsNoCountryInTheGame() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = openEditor(host, entry);
        int sx = centerX(editor), sy = centerY(editor);
        for (int i = 0; i < 10; i++) EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_BRUSH_BIGGER);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_ERASER);
        host.tap(sx, sy);
        assertEquals(MapEditorScreen.NO_COUNTRY_PIXEL, pixel(editor, sx, sy));

        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_BACK);
        host.run(0.4f);
        assertTrue("asked to save", editor.confirmDialog.active);
        host.tap(editor.confirmDialog.okX + editor.confirmDialog.okW / 2, editor.confirmDialog.okY + editor.confirmDialog.okH / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof EditorSelectScreen);

        CountrySelectPanel setup = play(host, entry.folder);
        assertEquals(null, setup.selectedCountry);
    }

    /** A country picked, its government button tapped to the next form, Save: the country starts the game with that form. */
    @Test
    public void governmentChosenForACountryIsItsFormInTheGame() {
        GameHost host = GameHost.start();
        ScenarioData entry = EditorsTest.cloneScenario(host).selectedEntry;
        MapEditorScreen editor = openEditor(host, entry);
        MapEditorScreen.Country country = pick(host, editor, centerX(editor), centerY(editor));
        String before = country.government;
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_COUNTRY_GOVERNMENT);
        assertNotEquals(before, country.government);
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_SAVE);

        CountrySelectPanel setup = play(host, entry.folder);
        InGameTest.tap(host, setup.playButton);
        host.frames(2);
        assertEquals(country.tag.toUpperCase(), GameManager.getInstance().playerCountry.getTag().toUpperCase());
        assertEquals(country.government, GameManager.getInstance().playerCountry.currentForm.name());
    }

    /** The country under (x, y) chosen with the picker tool. */
    private static MapEditorScreen.Country pick(GameHost host, MapEditorScreen editor, int x, int y) {
        EditorsTest.tapButton(host, editor, MapEditorScreen.BTN_TOOL_PICKER);
        host.tap(x, y);
        assertNotNull(editor.selectedCountry);
        return editor.selectedCountry;
    }
}
