/*
 * Maps a button action code to an owner dispatch: codes 0, 1 and 2 send 1, 2 and 3 with true, code
 * 1 only while btnAnnex is resizable, and any other code sends 0 with false.
 */
package app.ui;

public final class ActionRunnable implements Runnable {
	public final int action;
	public final PeaceConferencePanel screen;
	public ActionRunnable(PeaceConferencePanel screen, int action) { this.action = action; this.screen = screen; }
	@Override public final void run() {
		switch (action) {
		case 0: if (screen.owner != null) screen.owner.dispatch(1, true); break;
		case 1: if (screen.btnAnnex.resizable && screen.owner != null) screen.owner.dispatch(2, true); break;
		case 2: if (screen.owner != null) screen.owner.dispatch(3, true); break;
		default: if (screen.owner != null) screen.owner.dispatch(0, false); break;
		}
	}
}
