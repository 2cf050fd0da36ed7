package app.war;

import app.colorpicker.ConfirmDialog;
import game.country.Country;

// On confirm, launches the nuke salvo with the captured arguments; cancelling does nothing.
public final class DeferredActionCallback implements ConfirmDialog.ConfirmListener {

	public final GameScreen target;
	public final Country countryId;
	public final int unitId;
	public final CellInfo evacCode;

	public DeferredActionCallback(GameScreen target, Country countryId, int unitId, CellInfo evacCode) {
		this.target = target;
		this.countryId = countryId;
		this.unitId = unitId;
		this.evacCode = evacCode;
	}

	@Override
	public final void onConfirm() {
		// The arguments captured when the dialog was opened are used, even if the game has changed
		// since.
		target.launchNukeSalvo(countryId, unitId, evacCode);
	}

	@Override
	public final void onCancel() {
		// no-op
	}

}
