/*
 * Applying the editor result assigns the territory set to the given PendingRelease, recomputes the
 * owner's scroll bounds and shows the owner; clearing only shows the owner and leaves the entry's
 * territories unchanged.
 */
package app.ui;

import app.war.GameScreen;

import java.util.HashSet;

/** Called when player confirms or cancels selection. */
public final class TradeSelectCallback implements GameScreen.EditorListener {
	public final ReleasePanel.PendingRelease entry; public final ReleasePanel owner;
	public TradeSelectCallback(ReleasePanel owner, ReleasePanel.PendingRelease entry) { this.owner = owner; this.entry = entry; }
	@Override public final void onClear() { owner.setVisible(true); }
	@Override public final void onApply(final HashSet territories) {
		entry.territories = territories;
		owner.updateScrollBounds();
		owner.setVisible(true);
	}
}
