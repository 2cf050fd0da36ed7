/*
 * On confirmation, removes the form from the screen's list and from the GovernmentForm registry by
 * its name. It then resets the selection to -1 and re-lays out the screen. Cancelling does
 * nothing.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import game.country.GovernmentForm;

/** Remove custom government and return to selection view. */
public final class RemoveFormAction implements ConfirmDialog.ConfirmListener {

    public final GovernmentsEditorScreen screen;
    public final GovernmentForm form;

    public RemoveFormAction(GovernmentsEditorScreen screen, GovernmentForm form) {
        this.screen = screen;
        this.form = form;
    }

    @Override
    public void onCancel() {}

    @Override
    public void onConfirm() {
        GovernmentsEditorScreen s = screen;
        s.governments.remove(form);
        GovernmentForm.removeForm(form.name());
        s.selectedIndex = -1;
        s.updateLayout();
    }
}
