package app.war;

import app.ui.MilitaryPanel;
import app.ui.ReleasePanel;
import game.country.LanguageManager;

/** Generic anonymous-Runnable replacement. The {@code kind} selects
 *  the body; captured outer references are stored as fields. */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public void run() {
        // Each kind expects one target type; a mismatched pair fails with ClassCastException when
        // run, not when constructed.
        switch (kind) {
        case 0: ((MapEditorScreen2) target).game.goBack(); return;
        case 1: ((HelpScreen) target).owner.goBack(); return;
        case 2: {
            LanguageSelectScreen o = (LanguageSelectScreen) target;
            // With selectedIndex at -1 the run does nothing.
            if (o.selectedIndex != -1) {
                o.settings.languageSet = true;
                // Settings are saved and the bundle reloaded before the next screen is
                // constructed, so that screen is built after the language change.
                o.settings.save();
                LanguageManager.getInstance().loadBundle();
                ScreenMetrics.refresh();
                o.game.onLanguageChanged();
                o.game.setScreen(new AgeScreen(o.game));
            }
            return;
        }
        case 3: {
            // Drain queued tasks unless cancelled
            WarManager wm = (WarManager) target;
            // A cancelled manager skips its queue but still clears busy and queued, just as after
            // a normal drain.
            if (wm.cancelled) { wm.busy = false; wm.queued = false; return; }
            // The finally clears both flags even if a task throws; tasks not yet polled stay in
            // the queue.
            try {
                Runnable task;
                while ((task = wm.taskQueue.poll()) != null) task.run();
            } finally {
                wm.busy = false; wm.queued = false;
            }
            return;
        }
        case 4: {
            // Show the selected war, or ask the user to pick one
            MilitaryPanel o = (MilitaryPanel) target;
            // An index outside the list, including -1, shows a toast instead of a popup.
            if (o.selectedWarIndex >= 0 && o.selectedWarIndex < o.activeWars.size()) {
                // Popup and toast appear only when this object is a GameScreen; otherwise
                // nothing is shown.
                Object _pl = ((com.badlogic.gdx.Game) com.badlogic.gdx.Gdx.app.getApplicationListener()).getScreen();
                if (_pl instanceof GameScreen) ((GameScreen)_pl).showPopup(o.activeWars.get(o.selectedWarIndex));
            } else {
                Object _pl = ((com.badlogic.gdx.Game) com.badlogic.gdx.Gdx.app.getApplicationListener()).getScreen();
                if (_pl instanceof GameScreen) ((GameScreen)_pl).showToast(LanguageManager.getString("toast_select_war"));
            }
            return;
        }
        case 5: ((ReleasePanel) target).setVisible(false); return;
        case 6: ((com.badlogic.gdx.backends.android.AndroidApplication) target).finish(); return;
        default: return; // no caller builds another kind (it ran a lambda of an unknown library class)
        }
    }
}
