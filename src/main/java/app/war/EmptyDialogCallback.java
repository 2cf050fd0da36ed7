/*
 * Confirm-dialog listener whose confirm and cancel handlers both do nothing.
 */
package app.war;

import app.colorpicker.ConfirmDialog;

public final class EmptyDialogCallback implements ConfirmDialog.ConfirmListener {
    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm() {
    }
}
