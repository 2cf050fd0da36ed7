/*
 * Runs one settings-screen command picked by an integer code, so buttons can share one Runnable
 * type. Most codes change a field or call a setter on screen.settings and then call refreshLabels
 * so the shown values match. Code 8 saves and applies everything: orientation, frame rate,
 * language bundle and screen metrics. It then closes the screen and refreshes texts on the game
 * screen if one exists. Code 9 reloads settings via loadFromFields, reapplies audio volume and
 * cancels.
 */
package app.war;

import app.audio.AudioManager;
import app.core.ScenarioHost;
import game.country.GameSettings;
import game.country.LanguageManager;
import ru.nortarex.david.cgs.AndroidLauncher;

/** Lambda-free Runnable for {@link SettingsScreen}'s option buttons. */
public final class SettingsAction implements Runnable {
    public final SettingsScreen screen;
    /**
     * Codes 0 to 18 each map to one option; any other value falls to the default branch, which
     * toggles showFps.
     */
    public final int action;

    public SettingsAction(SettingsScreen s, int action) {
        this.action = action;
        this.screen = s;
    }

    @Override
    public final void run() {
        SettingsScreen s = screen;
        switch (action) {
        case 0:
            s.settings.cycleTargetFps(-1);
            s.refreshLabels();
            break;
        case 1:
            s.settings.cycleTargetFps(1);
            s.refreshLabels();
            break;
        case 2:
            s.settings.notifications = !s.settings.notifications;
            s.refreshLabels();
            break;
        case 3:
            s.settings.adjustAutosave(-1);
            s.refreshLabels();
            break;
        case 4:
            s.settings.adjustAutosave(1);
            s.refreshLabels();
            break;
        case 5:
            s.settings.hapticEnabled = !s.settings.hapticEnabled;
            s.refreshLabels();
            break;
        case 6: {
            // Wraps across 13 language slots: from index 0, subtracting one gives -1, which
            // becomes 12.
            int li = s.settings.languageIndex() - 1;
            if (li < 0)
                li = 12;
            s.settings.setLanguageIndex(li);
            s.refreshLabels();
            break;
        }
        case 7: {
            // From index 12, adding one gives 13, which wraps to 0.
            int li = s.settings.languageIndex() + 1;
            if (li >= 13)
                li = 0;
            s.settings.setLanguageIndex(li);
            s.refreshLabels();
            break;
        }
        case 8:
            s.settings.save();
            // initHelper runs right after save, before the new values are applied to the launcher
            // and graphics.
            GameSettings.initHelper();
            // Apply new orientation immediately.
            AndroidLauncher.OrientationController lc = s.game.orientationController;
            // The orientation controller may be null, in which case the orientation is left
            // unchanged.
            if (lc != null)
                lc.setOrientation(s.settings.orientationMode);
            ScenarioHost.graphics.setForegroundFPS(s.settings.targetFps);
            // Reload the language bundle.
            LanguageManager.getInstance().loadBundle();
            // Invalidate cached screen metrics.
            ScreenMetrics.resetMetrics();
            ScreenMetrics.resetScale();
            // Re-read the backbuffer size.
            ScreenMetrics.screenWidth = ScenarioHost.graphics.getWidth();
            ScreenMetrics.screenHeight = ScenarioHost.graphics.getHeight();
            // Stash the current settings.
            s.settings.stashSettings();
            // Leave the settings screen.
            s.game.closeSettings();
            // Refresh texts that were already built with the previous language.
            try {
                GameScreen activity = GameScreen.instance;
                if (activity != null)
                    activity.updateMessageTexts();
            } catch (Exception e) {
                ScenarioHost.log.error("SettingsScreen", "Failed to refresh map country names after language change", e);
            }
            break;
        case 9:
            s.settings.loadFromFields();
            // Codes 15 and 16 push music volume to the audio manager at once, so cancelling
            // applies volume again after the fields are reloaded.
            AudioManager.getInstance().applyVolume();
            s.game.cancelSettings();
            break;
        case 10:
            s.settings.adjustUiScale(-1);
            s.refreshLabels();
            break;
        case 11:
            s.settings.adjustUiScale(1);
            s.refreshLabels();
            break;
        case 12: {
            // Step back, wrapping from the first mode to the last.
            int om = s.settings.orientationMode - 1;
            // From mode 0, om is -1 and wraps to 2. The clamp also keeps a stored value outside
            // 0..2 in range: 5 gives 4, clamped to 2.
            s.settings.orientationMode = Math.max(0, Math.min(2, om < 0 ? 2 : om));
            s.refreshLabels();
            break;
        }
        case 13: {
            // Step forward, wrapping from the last mode to the first.
            int om = s.settings.orientationMode + 1;
            // From mode 2, om is 3 and wraps to 0; any result above 2 wraps to 0 as well.
            s.settings.orientationMode = Math.max(0, Math.min(2, om > 2 ? 0 : om));
            s.refreshLabels();
            break;
        }
        case 14:
            s.settings.cutoutMode = !s.settings.cutoutMode;
            s.refreshLabels();
            break;
        case 15:
            // Volume moves in 0.1 steps; any bounds are left to setMusicVolume.
            s.settings.setMusicVolume(s.settings.musicVolume - 0.1f);
            AudioManager.getInstance().applyVolume(); // Apply change immediately
            s.refreshLabels();
            break;
        case 16:
            s.settings.setMusicVolume(s.settings.musicVolume + 0.1f);
            AudioManager.getInstance().applyVolume(); // Apply change immediately
            s.refreshLabels();
            break;
        case 17:
            // Unlike music, sound volume is not pushed to the audio manager here.
            s.settings.setSoundVolume(s.settings.soundVolume - 0.1f);
            s.refreshLabels();
            break;
        case 18:
            s.settings.setSoundVolume(s.settings.soundVolume + 0.1f);
            s.refreshLabels();
            break;
        default:
            s.settings.showFps = !s.settings.showFps;
            s.refreshLabels();
            break;
        }
    }
}
