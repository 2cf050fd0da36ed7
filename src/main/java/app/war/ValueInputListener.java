/*
 * Dialog callback that stores the trimmed typed number as the terrain's movementSpeed and marks
 * the editor dirty; unparsable text changes neither, and cancelling does nothing.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.growth.TerrainType;

public final class ValueInputListener implements TextInputDialog.Callback {
    public final MapEditorScreen screen;
    public final TerrainType settings;

    public ValueInputListener(MapEditorScreen screen, TerrainType settings) {
        this.screen = screen;
        this.settings = settings;
    }

    @Override
    public void onConfirm(String text) {
        try {
            settings.movementSpeed = Float.parseFloat(text.trim());
            screen.dirty = true;
        } catch (Exception e) {
        }
    }

    @Override
    public void onCancel() {
    }
}
