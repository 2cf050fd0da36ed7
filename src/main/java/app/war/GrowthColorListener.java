/*
 * Color-picker callback that changes an existing growth entry's color. It then recolors the
 * matching pixels in layer 2 of the editor's map layers, recording an undo step first.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;

import app.colorpicker.ColorPickerDialog;

import com.badlogic.gdx.graphics.Pixmap;

/** Applies a changed growth color and repaints the growth layer with it. */
public final class GrowthColorListener implements ColorPickerDialog.Listener2 {
    public final MapEditorScreen editor;
    public final MapEditorScreen.ColorEntry entry;

    public GrowthColorListener(MapEditorScreen editor, MapEditorScreen.ColorEntry entry) {
        this.editor = editor;
        this.entry = entry;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String hex) {
        final MapEditorScreen menu = editor;

        MapEditorScreen.ColorEntry e = entry;
        String oldHex = e.hex;
        e.hex = hex;
        menu.dirty = true;

        // Both colors are converted with colorToRgb so they can be compared directly with getPixel
        // results.
        int oldIdx = MapEditorScreen.colorToRgb(oldHex);
        int newIdx = MapEditorScreen.colorToRgb(hex);

        // The layer is rewritten only for a real change and when neither value is 0, so pixels
        // equal to 0 are never replaced and nothing is painted with 0.
        if (oldIdx != newIdx && oldIdx != 0 && newIdx != 0) {
            // Undo is recorded before the pixel loop, so the step comes ahead of the change.
            menu.recordUndo(MapEditorScreen.MapMode.GROWTH, "Growth Color Change");
            Pixmap layer = menu.layerPixmaps[2];
            int w = layer.getWidth();
            int h = layer.getHeight();

            // Scans every pixel and swaps exact matches only, so the cost grows with the layer's
            // width times height.
            for (int my = 0; my < h; ++my) {
                for (int mx = 0; mx < w; ++mx) {
                    if (layer.getPixel(mx, my) == oldIdx) {
                        layer.drawPixel(mx, my, newIdx);
                    }
                }
            }
            // The edited pixmap is uploaded to its texture at the origin, and layer 2 is flagged
            // dirty.
            menu.layerTextures[2].draw(layer, 0, 0);
            menu.layerDirty[2] = true;
        }

        try {
            // Same '#' stripping as for new entries; a malformed hex keeps the previous current
            // color.
            menu.currentColor = Color.valueOf(hex.replace("#", ""));
        } catch (Exception ex) {
        }
    }
}
