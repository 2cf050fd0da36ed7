/*
 * Handles the text dialog for one terrain type: confirmed text is trimmed and parsed as an integer
 * into that terrain's attackBonus, and the editor screen is flagged dirty. Text that does not
 * parse leaves both unchanged, and cancelling does nothing.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.growth.TerrainType;

public final class IntInputListener implements TextInputDialog.Callback {
    public final MapEditorScreen screen;
    public final TerrainType target;

    public IntInputListener(MapEditorScreen screen, TerrainType target) {
        this.screen = screen;
        this.target = target;
    }

    @Override
    public void onConfirm(String text) {
        try {
            target.attackBonus = Integer.parseInt(text.trim());
            this.screen.dirty = true;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCancel() {
    }
}
