/*
 * Confirming the dialog refreshes the game through the screen's game object. Cancelling leaves
 * everything as it is.
 */
package app.war;

import app.colorpicker.ConfirmDialog;

public final class ScreenCloseCallback implements ConfirmDialog.ConfirmListener {

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onConfirm() {
        screen.game.refresh();
    }
    MapEditorScreen screen;
    public ScreenCloseCallback(MapEditorScreen screen) {
        this.screen = screen;
    }
}
