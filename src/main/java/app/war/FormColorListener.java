/*
 * Stores the hex string confirmed in a color picker into the form's colorHex as given, with no
 * trimming or checks. Cancelling leaves the form unchanged.
 */
package app.war;

import app.colorpicker.ColorPickerDialog;
import game.country.GovernmentForm;

/** Handle custom government color from picker. */
public final class FormColorListener implements ColorPickerDialog.Listener2 {
    public final GovernmentForm form;

    public FormColorListener(GovernmentForm form) {
        this.form = form;
    }

    @Override
    public void onConfirm(String hexColor) {
        form.colorHex = hexColor;
    }

    @Override
    public void onCancel() {
    }
}
