/*
 * Holds the GameScreen, a launcher and three indices captured at construction so that a confirm
 * dialog can act on them later; the callback keeps no other state.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import game.country.Country;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;

// On confirm, declares war on the target country and then launches the nuke.
public final class DeclareWarCallback implements ConfirmDialog.ConfirmListener {

	public final GameScreen screen;
	public final int fromIndex;
	public final WarManager.Launcher fleet;
	public final int toIndex;
	public final int targetIndex;

	public DeclareWarCallback(GameScreen outer, int fromIndex, Country from, WarManager.Launcher fleet, int toIndex, int targetIndex) {
		screen = outer;
		this.fromIndex = fromIndex;
		this.fleet = fleet;
		this.toIndex = toIndex;
		this.targetIndex = targetIndex;
	}

	@Override
	public final void onConfirm() {
		// The war action goes through performAction first, carrying the player's country id and
		// fromIndex, so it is applied before launchNuke reuses fromIndex as its last argument.
		screen.performAction(new DeclareWarAction(0, screen.playerCountryId, fromIndex));
		screen.launchNuke(fleet, toIndex, targetIndex, fromIndex);
	}

	@Override
	public final void onCancel() {
		// no-op
	}

}
