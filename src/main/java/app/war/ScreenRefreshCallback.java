/*
 * Both answers refresh the game. Only confirming rebuilds the editor's map first, so cancelling
 * refreshes without any rebuild.
 */
package app.war;

import app.colorpicker.ConfirmDialog;

public final class ScreenRefreshCallback implements ConfirmDialog.ConfirmListener {

    @Override
    public final void onCancel() {
        screen.game.refresh();
    }

    @Override
    public final void onConfirm() {
        screen.rebuildMap();screen.game.refresh();
    }
    MapEditorScreen screen;
    public ScreenRefreshCallback(MapEditorScreen screen) {
        this.screen = screen;
    }
}
