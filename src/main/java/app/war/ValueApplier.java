/*
 * Defers one action that applies a stored int to a stored target, with the branch picked by mode.
 * Mode 0 treats the target as a language picker, mode 1 as this package's settings screen, and
 * mode 2 as the app.ui settings screen. Any other mode treats it as a Listener2 callback. A target
 * of the wrong type makes the cast throw ClassCastException.
 */
package app.war;

import app.event.Listener2;
import game.country.LanguageManager;

/** Lambda-free Runnable that writes a single int into a target object. */
public final class ValueApplier implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;

    public ValueApplier(Object t, int v, int mode) {
        this.mode = mode;
        this.target = t;
        this.value = v;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            LanguageSelectScreen s = (LanguageSelectScreen) target;
            // This entry opens a popup instead of being selected immediately
            // when a variant is available.
            if (value == s.zhIndex && s.zhTwIndex >= 0) {
                s.openPopup();
            } else {
                s.selectedIndex = value;
                s.settings.setLanguageIndex(s.selectedIndex);
                LanguageManager.getInstance().loadBundle();
                s.updateApplyButton();
            }
            break;
        }
        case 1: {
            SettingsScreen s = (SettingsScreen) target;
            // Tapping the tab that is already active does nothing; switching jumps the scroll back
            // to the top, stops its motion and rebuilds the UI.
            if (s.activeTab != value) {
                s.activeTab = value;
                s.scrollOffset = 0;
                s.scrollVelocity = 0;
                s.rebuildUi();
            }
            break;
        }
        case 2: {
            app.ui.SettingsScreen s = (app.ui.SettingsScreen) target;
            // Same rule as mode 1, using this screen's selectedTab and rebuild.
            if (s.selectedTab != value) {
                s.selectedTab = value;
                s.scrollOffset = 0;
                s.scrollVelocity = 0;
                s.rebuild();
            }
            break;
        }
        default: {
            Listener2 cb = (Listener2) target;
            cb.onValue(value);
            break;
        }
        }
    }
}
