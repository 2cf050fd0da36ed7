package app.ui;

import java.util.ArrayList;

/**
 * Moves the release queue on to the tag after {@code index} once the current one has been
 * customised (or skipped).
 */
public final class ContinueReleaseRunnable implements FlagEditDoneRunnable {
    public final ReleasePanel panel;
    public final ArrayList<String> tags;
    public final int index;

    public ContinueReleaseRunnable(ReleasePanel panel, ArrayList<String> tags, int index) {
        this.panel = panel;
        this.tags = tags;
        this.index = index;
    }

    @Override
    public final void run() {
        panel.processReleaseQueue(tags, index + 1);
    }
}
