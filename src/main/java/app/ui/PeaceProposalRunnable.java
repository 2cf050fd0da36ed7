/*
 * Hides the peace panel and opens the painting editor on the pending offer's territory set.
 * Applying replaces that set in place with the painted territories; both outcomes show the panel
 * again with the same offer.
 */
package app.ui;

import app.war.GameScreen;
import app.war.WarManager;

import java.util.HashSet;

/** Opens the map painting editor for the territories of the pending peace offer. */
public final class PeaceProposalRunnable implements Runnable {
	public final PeaceConferencePanel screen;
	public PeaceProposalRunnable(PeaceConferencePanel screen) { this.screen = screen; }
	@Override public final void run() {
		final WarManager.War offer = screen.pendingOffer;
		if (offer == null) return;
		GameScreen gs = GameScreen.instance;
		if (gs == null) return;
		// The editor works on the offer's to side when hovered is true, otherwise on its from
		// side.
		int targetCoid = offer.hovered ? offer.to.id : offer.from.id;
		screen.setVisible(false);
		gs.startPainting(targetCoid, targetCoid, "peace", offer.visitedIds, new GameScreen.EditorListener() {
			@Override public final void onApply(HashSet territories) {
				offer.visitedIds.clear();
				offer.visitedIds.addAll(territories);
				screen.setPendingOffer(offer);
				screen.setVisible(true);
			}
			@Override public final void onClear() {
				screen.setPendingOffer(offer); // re-show without saving strokes
				screen.setVisible(true);
			}
		});
	}
}
