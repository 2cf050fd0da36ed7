package app.ui;

/** Dispatches 5 to the owner when the pending offer has selected territories, else 0. */
public final class DiplomacyMenuOpener implements Runnable {
	public final PeaceConferencePanel screen;
	public DiplomacyMenuOpener(PeaceConferencePanel screen) { this.screen = screen; }
	/**
	 * Does nothing without an owner. A null pending offer counts as no selection.
	 */
	@Override public final void run() { if (screen.owner != null) screen.owner.dispatch(screen.pendingOffer != null && !screen.pendingOffer.visitedIds.isEmpty() ? 5 : 0, true); }
}
