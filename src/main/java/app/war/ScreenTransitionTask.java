/*
 * Reaches the screen's shared dialog through three owner links and sets it up as an option dialog
 * whose choice goes to a new PendingRegimeForm. It then queues a follow-up task and plays a sound.
 */
package app.war;

import app.audio.SoundManager;
import app.colorpicker.Dialog;
import app.core.ScenarioHost;
import app.war.GovernmentNameInputListener.NameStepListener.RegimeChoiceStep;
import app.war.GovernmentNameInputListener.NameStepListener.RegimeChoiceStep.PendingRegimeForm;

// Fills in and opens the option dialog, then plays the screen transition sound.
public final class ScreenTransitionTask implements Runnable {

	public final RegimeChoiceStep owner;
	public final String title;
	public final String[] options;
	public final String message;
	public final String hint;
	public final String label;

	public ScreenTransitionTask(RegimeChoiceStep owner,
	                     String title, String[] options, String message, String hint, String label) {
		this.owner = owner;
		this.title = title;
		this.options = options;
		this.message = message;
		this.hint = hint;
		this.label = label;
	}

	@Override
	public final void run() {
		Dialog dialog = owner.owner.owner.screen.dialog;
		// The new listener holds the message, hint and label so the step after the choice can use
		// them.
		PendingRegimeForm pending = new PendingRegimeForm(owner, message, hint, label);
		dialog.title = title;
		dialog.options = options;
		dialog.listener = pending;
		dialog.active = true;
		// elapsed, selectedIndex and confirmed are reset because the same screen dialog is reused,
		// so values from an earlier showing would otherwise carry over.
		dialog.elapsed = 0;
		dialog.selectedIndex = -1;
		dialog.confirmed = false;
		ScenarioHost.log.postRunnable(new UiTask(4, dialog));
		SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
	}
}
