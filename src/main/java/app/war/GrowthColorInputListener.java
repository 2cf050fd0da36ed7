/*
 * Color-picker callback that finishes adding a growth entry. It pairs the chosen hex color with
 * the value entered earlier, appends and selects the entry, and updates the editor's current color
 * and scroll limit.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;

import app.colorpicker.ColorPickerDialog;

/** Adds a growth entry with the chosen color and selects it. */
public final class GrowthColorInputListener implements ColorPickerDialog.Listener2 {
    public final GrowthValueListener listener;
    public final float value;

    public GrowthColorInputListener(GrowthValueListener listener, float f) {
        this.listener = listener;
        this.value = f;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String hex) {
        MapEditorScreen.ColorEntry growthEntry = new MapEditorScreen.ColorEntry();
        growthEntry.hex = hex;
        growthEntry.value = value;

        MapEditorScreen editor = listener.editor;
        editor.colorEntries.add(growthEntry);
        editor.selectedColorEntry = growthEntry;

        try {
            // Color.valueOf is given the hex without '#', so "#00FF00" is passed as "00FF00"; a
            // malformed string leaves currentColor unchanged.
            editor.currentColor = Color.valueOf(hex.replace("#", ""));
        } catch (Exception ex) {
        }

        editor.dirty = true;
        // One extra row is counted beyond the entries. With 4 entries, rowHeight 30, rowGap 2 and
        // listHeight 100, maxScroll is 5*32-100 = 60, and it never goes below 0.
        int totalRows = editor.colorEntries.size() + 1;
        editor.maxScroll = Math.max(0, totalRows * (editor.rowHeight + editor.rowGap) - editor.listHeight);
    }
}
