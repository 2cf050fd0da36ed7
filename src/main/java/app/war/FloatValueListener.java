/*
 * Applies a number typed into a text dialog to a color entry's value and marks the editor changed;
 * cancelling does nothing.
 */
package app.war;

import app.colorpicker.TextInputDialog;

public final class FloatValueListener implements TextInputDialog.Callback {
	public final MapEditorScreen editor;
    public final MapEditorScreen.ColorEntry e;
    public FloatValueListener(MapEditorScreen o, MapEditorScreen.ColorEntry e) { editor = o; this.e = e; }
    @Override
    public void onCancel() {}
    @Override
    public void onConfirm(String text) {
        // Surrounding whitespace is trimmed; text that does not parse is ignored, leaving both the
        // value and the dirty flag as they were.
        try { e.value = Float.parseFloat(text.trim()); editor.dirty = true; } catch (Exception ex) {}
    }
}
