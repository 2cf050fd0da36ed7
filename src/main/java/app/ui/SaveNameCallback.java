/*
 * Takes the text from the save-name dialog and queues an ActionTask with code 5, carrying the
 * folder name and the display name, through ScenarioHost.log.postRunnable. Cancelling queues
 * nothing.
 */
package app.ui;

import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.war.ActionTask;

/** Posts the save task with the entered name, or the default name when left blank. */
public final class SaveNameCallback implements TextInputDialog.Callback {
	public final String saveFileName; public final String defaultName; public final SaveDialogRunnable owner;
	public SaveNameCallback(SaveDialogRunnable owner, String defaultName, String saveFileName) {
		this.owner = owner; this.defaultName = defaultName; this.saveFileName = saveFileName;
	}
	@Override
	public final void onConfirm(String name) {
		// Input made only of whitespace counts as blank.
		final String finalName = name.trim().isEmpty() ? defaultName : name.trim();
		ScenarioHost.log.postRunnable(new ActionTask(this, saveFileName, finalName, 5));
	}
	@Override
	public final void onCancel() { }
}
