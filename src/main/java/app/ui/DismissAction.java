/*
 * Hides the research panel it was given and plays the button-click sound each time it is run, so
 * it can be passed around as a Runnable callback.
 */
package app.ui;

import app.audio.SoundManager;

/**
 * Dismiss action for closing the research panel.
 */
public final class DismissAction implements Runnable {
    public final ResearchPanel panel;

    public DismissAction(ResearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        panel.setVisible(false);
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
    }
}
