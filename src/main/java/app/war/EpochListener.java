/*
 * Text-input callback that sets a technology's epoch and asks the upgrades editor to recompute
 * tech positions.
 */
package app.war;

import app.colorpicker.TextInputDialog;

import game.country.Technology;

/** Stores the entered epoch (0 to 4) and relayouts the tech tree. */
public final class EpochListener implements TextInputDialog.Callback {
    public final UpgradesEditorScreen screen;
    public final Technology technology;

    public EpochListener(UpgradesEditorScreen upgradesEditorScreen, Technology epoch) {
        this.screen = upgradesEditorScreen;
        this.technology = epoch;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String str) {
        try {
            int parsedEpoch = Integer.parseInt(str.trim());
            // Values outside 0 to 4 and non-numeric text are dropped with no change, and positions
            // are recomputed only when a value in range was stored.
            if (parsedEpoch >= 0 && parsedEpoch <= 4) {
                this.technology.epoch = parsedEpoch;
                this.screen.computeTechPositions();
            }
        } catch (NumberFormatException e) {
        }
    }
}
