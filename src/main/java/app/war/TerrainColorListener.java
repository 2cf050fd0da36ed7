/*
 * Applies a color confirmed in the picker to a terrain type: it parses the hex string, stores it
 * on the TerrainType and marks the editor dirty. If the color really changed, it records an undo
 * step, replaces every pixel of the old color in the landscape layer and redraws that layer's
 * texture. The picked color is then tried as the editor's picker color even if the hex failed to
 * parse.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;

import app.colorpicker.ColorPickerDialog;
import app.growth.TerrainType;

public final class TerrainColorListener implements ColorPickerDialog.Listener2 {
	public final MapEditorScreen editor;
    public final TerrainType color;
    public TerrainColorListener(MapEditorScreen editor, TerrainType color) { this.editor = editor; this.color = color; }
    @Override
    public void onCancel() {}
    @Override
    public void onConfirm(String hex) {
        recolor: {
            int rgb;
            // A bad hex string breaks out of the labeled block, skipping the recolor but still
            // reaching the picker-color step.
            try { rgb = Integer.parseInt(hex.replace("#", ""), 16); } catch (Exception e) { break recolor; }
            int oldRgb = color.color;
            color.color = rgb;
            editor.dirty = true;
            // Перекрашиваем пиксели
            int oldRgba = (oldRgb<<8)|255;
            int newRgba = (rgb<<8)|255;
            if (oldRgba != newRgba) {
                // Undo is recorded before any pixel is rewritten.
                editor.recordUndo(MapEditorScreen.MapMode.LANDSCAPE, "Terrain Color Change");
                Pixmap pm = editor.layerPixmaps[1];
                int w = pm.getWidth(), h = pm.getHeight();
                for (int cy = 0; cy < h; cy++)
                    for (int cx = 0; cx < w; cx++)
                        if (pm.getPixel(cx, cy) == oldRgba)
                            pm.drawPixel(cx, cy, newRgba);
                // Only exact full-alpha matches were replaced; the texture is then redrawn from
                // the pixmap and layer 1 flagged dirty.
                editor.layerTextures[1].draw(pm, 0, 0);
                editor.layerDirty[1] = true;
            }
        }
        // Запоминаем выбранный цвет
        try { editor.pickerColor = Color.valueOf(hex.replace("#", "")); } catch (Exception e) {}
    }
}
