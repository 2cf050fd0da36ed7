package app.war;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.PauseMenuScreen;
import app.ui.SettingsScreen;
import app.widget.LabeledButton;
import app.widget.Widget;

import game.country.GameSettings;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * In a game: pause menu → Options opens the settings panel; its slider and buttons change
 * GameSettings, Apply saves them to CGS_Settings and applies them, Back returns to the pause menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOptionsTest {

    /** The border-thickness slider, the frame-rate step and Apply: saved to the preferences and used by the map. */
    @Test
    public void sliderAndApplySaveTheSettings() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        SettingsScreen options = openOptions(host, screen);
        GameSettings settings = GameSettings.getInstance();
        assertSame(settings, options.settings);

        tapCenter(host, options.tabButtons[1]); // graphics
        assertEquals(1, options.selectedTab);
        Widget slider = options.borderThicknessSlider;
        host.tap(slider.posX + slider.width / 2, slider.posY + slider.height / 2);
        assertEquals(1.5f, settings.borderModifier, 0.051f);
        assertEquals(99, settings.graphicsQuality);

        tapCenter(host, options.tabButtons[0]); // general
        int fps = settings.targetFps;
        tapCenter(host, button(options, options.targetFpsLabel, true));
        assertNotEquals(fps, settings.targetFps);
        int chosenFps = settings.targetFps;

        tapCenter(host, options.applyButton);
        SharedPreferences prefs = host.activity.getSharedPreferences("CGS_Settings", Context.MODE_PRIVATE);
        assertEquals(settings.borderModifier, prefs.getFloat("border_modifier", -1f), 1e-6f);
        assertEquals(chosenFps, prefs.getInt("targetFPS", -1));
        // Apply rebuilds the panels for the new fonts and language: the player is back on the map
        host.frames(2);
        assertFalse(screen.chatPanel.visible);
        assertFalse(screen.pauseMenu.visible);
    }

    /** Back leaves the settings panel for the pause menu and drops what was changed without Apply. */
    @Test
    public void backReturnsToThePauseMenuAndDropsTheChanges() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        SettingsScreen options = openOptions(host, screen);
        GameSettings settings = GameSettings.getInstance();
        float music = settings.musicVolume;

        tapCenter(host, button(options, options.musicValueLabel, music < 0.5f));
        assertNotEquals(music, settings.musicVolume, 0.01f);

        tapCenter(host, options.backButton);
        host.frames(2);
        assertFalse(screen.chatPanel.visible);
        assertTrue(screen.pauseMenu.visible);
        assertEquals(music, settings.musicVolume, 1e-6f);
    }

    /** Each switch of the general tab flips its own setting, shown on the switch, and no other; a second tap flips it back. */
    @Test
    public void eachSwitchFlipsItsOwnSetting() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        SettingsScreen options = openOptions(host, screen);
        GameSettings s = GameSettings.getInstance();
        LabeledButton[] switches = {options.notificationsToggle, options.vibrationToggle, options.tutorialToggle, options.showFpsToggle};
        for (int i = 0; i < switches.length; i++) {
            boolean[] before = {s.notifications, s.hapticEnabled, s.tutorialEnabled, s.showFps};
            String label = switches[i].label;
            tapCenter(host, switches[i]);
            boolean[] after = {s.notifications, s.hapticEnabled, s.tutorialEnabled, s.showFps};
            for (int j = 0; j < after.length; j++) assertEquals("switch " + i + ", setting " + j, i == j, before[j] != after[j]);
            assertNotEquals(label, switches[i].label);
            tapCenter(host, switches[i]); // and back
            boolean[] back = {s.notifications, s.hapticEnabled, s.tutorialEnabled, s.showFps};
            assertTrue(java.util.Arrays.equals(before, back));
            assertEquals(label, switches[i].label);
        }
    }

    /** The border colour button opens the colour picker; a colour picked in its square and OK become the border colour. */
    @Test
    public void borderColourIsPickedInTheColourPicker() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        SettingsScreen options = openOptions(host, screen);
        GameSettings settings = GameSettings.getInstance();
        tapCenter(host, options.tabButtons[1]); // graphics
        // drag the content up until the button sits above the footer
        LabeledButton colour = options.borderColorButton;
        int x = options.posX + options.width - 10;
        for (int i = 0; i < 10 && colour.posY + colour.height > options.applyButton.posY - 20; i++) {
            host.drag(x, GameHost.HEIGHT / 2 + 100, x, GameHost.HEIGHT / 2 - 100, 5);
        }
        assertTrue("button in view", colour.posY + colour.height <= options.applyButton.posY - 20);
        String before = settings.getBorderColorHex();

        tapCenter(host, colour);
        host.frames(2);
        app.colorpicker.ColorPickerDialog picker = options.colorPicker;
        assertTrue(picker.active);
        int px = picker.pickerX + picker.pickerWidth / 4;
        int py = picker.pickerY + picker.pickerHeight / 3;
        host.tap(px, picker.originTop ? py : GameHost.HEIGHT - py);
        int ok = picker.okY + picker.okHeight / 2;
        host.tap(picker.okX + picker.okWidth / 2, picker.originTop ? ok : GameHost.HEIGHT - ok);
        assertFalse(picker.active);
        assertNotEquals(before, settings.getBorderColorHex());
        assertEquals(settings.getBorderColorHex(), colour.label);
    }

    /** A slider tapped and let go no longer follows the finger: a later drag scrolls the content and leaves the value. */
    @Test
    public void sliderLetGoStopsFollowingTheFinger() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        SettingsScreen options = openOptions(host, screen);
        GameSettings settings = GameSettings.getInstance();
        tapCenter(host, options.tabButtons[1]); // graphics
        Widget slider = options.borderThicknessSlider;
        host.tap(slider.posX + slider.width / 2, slider.posY + slider.height / 2);
        float border = settings.borderModifier;
        float scroll = options.scrollOffset;

        int x = options.posX + options.width - 10;
        host.drag(x, GameHost.HEIGHT / 2 + 100, x, GameHost.HEIGHT / 2 - 100, 5);
        assertEquals(border, settings.borderModifier, 1e-6f);
        assertTrue("content scrolled", options.scrollOffset > scroll);
    }

    /** Toggling "disable borders" while scrolled down rebuilds the panel: the scroll range must stay, else the bottom rows become unreachable. */
    @Test
    public void bordersToggleWhileScrolledKeepsTheScrollRange() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        SettingsScreen options = openOptions(host, screen);
        tapCenter(host, options.tabButtons[1]); // graphics
        int x = options.posX + options.width - 10;
        host.drag(x, GameHost.HEIGHT / 2 + 40, x, GameHost.HEIGHT / 2 - 40, 4);
        assertTrue("content scrolled", options.scrollOffset > 0);
        float range = options.maxScroll;
        boolean disabled = GameSettings.getInstance().bordersDisabled;

        tapCenter(host, options.bordersToggle);
        assertNotEquals(disabled, GameSettings.getInstance().bordersDisabled);
        assertEquals(range, options.maxScroll, 0.5f);
    }

    /** Back key for the pause menu, its Options button, then frames until the settings panel has slid in. */
    private static SettingsScreen openOptions(GameHost host, GameScreen screen) {
        host.key(4); // Back
        PauseMenuScreen pause = screen.pauseMenu;
        assertTrue(pause.visible);
        long end = System.nanoTime() + 5_000_000_000L;
        while (pause.sliding && System.nanoTime() < end) host.run(0.05f);
        Widget optionsButton = pause.children.get(2);
        tapCenter(host, optionsButton);
        SettingsScreen options = screen.chatPanel;
        assertTrue(options.visible);
        assertFalse(pause.visible);
        while (options.scrolling && System.nanoTime() < end) host.run(0.05f);
        assertFalse(options.scrolling);
        return options;
    }

    /** The "<" or ">" button on the row of a value label. */
    private static LabeledButton button(SettingsScreen options, Widget label, boolean increase) {
        LabeledButton found = null;
        for (Widget w : options.children) {
            if (w instanceof LabeledButton && w.posY <= label.posY && w.posY + w.height >= label.posY
                    && (increase ? w.posX > label.posX : w.posX < label.posX)) found = (LabeledButton) w;
        }
        return found;
    }

    private static void tapCenter(GameHost host, Widget w) {
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }
}
