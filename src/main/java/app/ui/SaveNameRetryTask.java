/*
 * Waits for SaveManager.saveInProgress to clear by rescheduling itself every 0.1 seconds, then
 * posts a UiTask with code 3.
 */
package app.ui;

import app.core.ScenarioHost;
import com.badlogic.gdx.utils.Timer;
import app.war.UiTask;

import game.country.SaveManager;

public final class SaveNameRetryTask extends Timer.Task {
	public final SaveNameCallback callback;
	public SaveNameRetryTask(SaveNameCallback callback) { this.callback = callback; }
	@Override public final void run() {
		if (SaveManager.saveInProgress) {
			// Retry shortly while a save is still running
			Timer.schedule(this, 0.1f);
			return;
		}
		ScenarioHost.log.postRunnable(new UiTask(3, this));
	}
}
