/*
 * Opens the SettingsScreen through setScreen(mainMenuScreen), then checks how the autosave label
 * formats minutes. It finds the language-step button among the scroll pane's children, taps it and
 * then Apply, and reads the stored language back from SharedPreferences. indexOf and tapCenter
 * serve the test.
 */
package game.country;

import android.content.Context;
import android.content.SharedPreferences;

import app.war.GameContext;
import app.war.MainMenuScreen;
import app.war.SettingsAction;
import app.war.SettingsScreen;
import app.widget.LabeledButton;
import app.widget.Widget;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** On the settings screen the autosave value shows its minutes; the language ">" button then Apply store the new language in the CGS_Settings preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void languageStepAndApplySavesToPreferences() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.proceed();
        host.frames(2);
        game.setScreen(game.mainMenuScreen);
        host.frames(2);
        SettingsScreen screen = (SettingsScreen) host.screen();
        String before = screen.settings.language;
        int autosave = screen.settings.autosaveIntervalMinutes;
        // The value is set directly and refreshLabels redraws the label; the original is restored
        // afterwards, so Apply later stores the unchanged setting.
        screen.settings.autosaveIntervalMinutes = 5;
        screen.refreshLabels();
        assertEquals("autosave value", "5 min", screen.autosaveLabel.label);
        screen.settings.autosaveIntervalMinutes = autosave;

        LabeledButton next = null;
        // Keeps the last LabeledButton whose SettingsAction code is 7; if none matches it stays
        // null, which the assertion below catches.
        for (Widget w : screen.scrollPane.children) {
            if (w instanceof LabeledButton && ((LabeledButton) w).action instanceof SettingsAction
                    && ((SettingsAction) ((LabeledButton) w).action).action == 7) next = (LabeledButton) w;
        }
        assertNotNull(next);
        tapCenter(host, next);
        // The index wraps: from index 12, (12 + 1) % 13 gives 0. An unknown code has index -1 and
        // expects the first code.
        String expected = GameSettings.LANGUAGE_CODES[(indexOf(before) + 1) % 13];
        assertEquals(expected, screen.settings.language);

        tapCenter(host, screen.applyButton);
        // Apply leaves the settings screen for the main menu.
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        SharedPreferences prefs = host.activity.getSharedPreferences("CGS_Settings", Context.MODE_PRIVATE);
        assertEquals(expected, prefs.getString("language", null));
    }

    private static int indexOf(String code) {
        for (int i = 0; i < GameSettings.LANGUAGE_CODES.length; i++) if (GameSettings.LANGUAGE_CODES[i].equals(code)) return i;
        // Returns -1 when the code is absent.
        return -1;
    }

    private static void tapCenter(GameHost host, Widget w) {
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }
}
