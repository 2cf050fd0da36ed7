/*
 * Hides the given research panel, plays the button-click sound, then runs the panel's research
 * listener when one is set.
 */
package app.ui;

import app.audio.SoundManager;

public final class ButtonClickAction implements Runnable 
{
	public final ResearchPanel button;

	public ButtonClickAction(ResearchPanel button) {
		this.button = button;
	}

	@Override public final void run() {
		var button = this.button;
		// The panel is hidden before the listener runs, so a listener that shows the panel again
		// has the last word.
		button.setVisible(false);
		SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
		Runnable listener = button.researchListener;
		if (listener != null) listener.run();
	}
}
