package app.war;

import app.colorpicker.ColorPickerDialog;
import app.colorpicker.TextInputDialog;
import app.ui.ReleasePanel;
import app.util.MathUtil;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.menus.MenuScreen;

import com.badlogic.gdx.Input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * In the diplomacy panel of the player's own country, Release opens the release panel; the
 * custom-country row asks a name and a colour, the territory is painted on the map, and Create
 * splits the new country off the player's land.
 */
@RunWith(RobolectricTestRunner.class)
public class ReleaseCountryTest {

    /** The tests freeze the simulation with ModeManager's pause; statics outlive the class. */
    @After
    public void unpause() {
        ModeManager.getInstance().paused = false;
    }

    /** Name, colour, painted land, Create: a new Country holds the cells the player lost, and the player pays. */
    @Test
    public void customCountryIsReleasedFromPaintedPlayerLand() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        WarManager world = gm.world;
        int playerId = screen.playerCountryId;
        player.gold = 1_000_000_000L; // the price: a population share in gold and 350 diplomacy points
        player.diplomacyPoints = 1000;
        ModeManager.getInstance().paused = true; // no simulation ticks between the steps

        ReleasePanel panel = open(host, screen);

        // the custom-country row: a name, then a colour, each confirmed with its OK button
        host.tap(panel.listX + panel.listWidth / 2, panel.rowY(0) + panel.rowHeight / 2);
        host.run(0.4f); // the dialog fades in and lays itself out as it is drawn
        TextInputDialog name = screen.textInputDialog;
        assertTrue("name dialog", name.isActive());
        for (int key : new int[] {Input.Keys.N, Input.Keys.O, Input.Keys.V, Input.Keys.A}) host.key(key);
        host.tap(name.okButtonX + name.okButtonWidth / 2, name.okButtonY + name.okButtonHeight / 2);
        assertFalse(name.isActive());
        ColorPickerDialog color = screen.colorPickerDialog;
        assertTrue("colour dialog", color.isActive());
        host.run(0.4f);
        host.tap(color.okX + color.okWidth / 2, color.okY + color.okHeight / 2);
        assertFalse(color.isActive());
        assertEquals(1, panel.releaseEntries.size());
        ReleasePanel.PendingRelease entry = panel.releaseEntries.get(0);
        assertEquals("nova", entry.name);

        // the expanded row's territory strip starts painting; draw on the map, then Apply
        int details = panel.rowY(1) + panel.rowHeight;
        host.tap(panel.listX + panel.listWidth / 2, details + Ui.dp(6) + Ui.dp(32) + Ui.dp(8) + Ui.dp(16));
        assertTrue("painting", screen.dirty);
        tapToolbar(host, 0, 0); // Draw
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        assertFalse("cells painted", screen.selectedCountries.isEmpty());
        tapToolbar(host, 1, 2); // Apply
        assertFalse(screen.dirty);
        assertTrue(panel.visible);
        int painted = entry.territories.size();
        int before = ((Set<?>) world.cellsByColor.get(playerId)).size();
        long price = player.getTotalPopulation() / 11;

        host.tap(ReleasePanel.buttonX() + Ui.dp(16) + ReleasePanel.buttonWidth() / 2, ReleasePanel.buttonY() + Ui.dp(24)); // Create
        Country released = gm.countries.get("nova");
        assertNotNull("new country", released);
        CountryTemplate template = (CountryTemplate) world.countries.get(entry.countryId);
        assertNotNull(template);
        assertEquals(released.getTag(), template.tag);
        assertEquals(painted, ((Set<?>) world.cellsByColor.get(entry.countryId)).size());
        assertEquals(before - painted, ((Set<?>) world.cellsByColor.get(playerId)).size());
        assertEquals(painted, released.getTerritorySize());
        assertEquals(650, player.diplomacyPoints);
        assertEquals(1_000_000_000L - price, player.gold);
    }

    /** The ✕ in a custom entry's header removes it: the player saw the row only collapse, the entry never going away. */
    @Test
    public void removeMarkDeletesCustomEntry() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        player.gold = 1_000_000_000L;
        player.diplomacyPoints = 1000;
        ModeManager.getInstance().paused = true;
        ReleasePanel panel = open(host, screen);

        host.tap(panel.listX + panel.listWidth / 2, panel.rowY(0) + panel.rowHeight / 2);
        host.run(0.4f);
        TextInputDialog name = screen.textInputDialog;
        host.key(Input.Keys.N);
        host.tap(name.okButtonX + name.okButtonWidth / 2, name.okButtonY + name.okButtonHeight / 2);
        host.run(0.4f);
        ColorPickerDialog color = screen.colorPickerDialog;
        host.tap(color.okX + color.okWidth / 2, color.okY + color.okHeight / 2);
        assertEquals(1, panel.releaseEntries.size());
        host.tap(panel.listX + panel.listWidth - Ui.dp(32) + Ui.dp(10),
                MathUtil.offsetFromEnd(20, panel.rowHeight, 2, panel.rowY(1)) + Ui.dp(10)); // the ✕ of row 1
        assertTrue("custom entry removed", panel.releaseEntries.isEmpty());
    }

    /** Without 350 diplomacy points the custom-country row refuses: no name dialog, nothing to release. */
    @Test
    public void customCountryRowRefusesWithoutDiplomacyPoints() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        player.gold = 1_000_000_000L;
        player.diplomacyPoints = 349;
        ModeManager.getInstance().paused = true;
        ReleasePanel panel = open(host, screen);

        host.tap(panel.listX + panel.listWidth / 2, panel.rowY(0) + panel.rowHeight / 2);
        host.frames(2);
        assertFalse(screen.textInputDialog.isActive());
        assertTrue(panel.releaseEntries.isEmpty());
        assertEquals(349, player.diplomacyPoints);
    }

    /** The diplomacy tab shows the player's own country; its Release button opens the release panel. */
    static ReleasePanel open(GameHost host, GameScreen screen) {
        InGameTest.tap(host, ((MenuScreen) screen.menuScreen).tabButtons.get(2));
        host.run(0.5f);
        InGameTest.tap(host, screen.dialogPanel.sideWidgetB);
        host.frames(2);
        assertTrue("release panel", screen.diplomacy.visible);
        return screen.diplomacy;
    }

    /** A button of the painting toolbar (EditorInputHandler): row 0 Draw, Erase, Brush, Fill; row 1 All, None, Apply, Cancel. */
    static void tapToolbar(GameHost host, int row, int index) {
        int toolbarW = Ui.dp(620);
        int toolbarX = (Ui.screenWidth - toolbarW) / 2;
        int toolbarY = Ui.screenHeight - Ui.dp(200) - Ui.dp(20);
        if (row == 0) {
            int total = Ui.dp(96) * 4 + Ui.dp(10) + Ui.dp(24) + Ui.dp(10) + Ui.dp(24) + Ui.dp(32) + Ui.dp(6) + Ui.dp(36) + Ui.dp(6) + Ui.dp(32);
            int x = toolbarX + (toolbarW - total) / 2 + index * (Ui.dp(96) + Ui.dp(10)) + Ui.dp(48);
            host.tap(x, toolbarY + Ui.dp(80) + Ui.dp(18));
        } else {
            int total = Ui.dp(130) * 4 + Ui.dp(18) * 3;
            int x = toolbarX + (toolbarW - total) / 2 + index * (Ui.dp(130) + Ui.dp(18)) + Ui.dp(65);
            host.tap(x, toolbarY + Ui.dp(132) + Ui.dp(22));
        }
    }
}
