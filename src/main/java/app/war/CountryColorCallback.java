/*
 * Applies a colour chosen in the picker to one editor country. Pure white, pure black and any
 * colour another country already uses are rejected with a toast. Otherwise the new hex is stored,
 * the screen is marked dirty, and the political layer's pixels are repainted from the old colour
 * to the new one under an undo record. Finally the colour becomes the current brush colour.
 */
package app.war;

import app.colorpicker.ColorPickerDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import game.country.LanguageManager;

public final class CountryColorCallback implements ColorPickerDialog.Listener2 {
    public final MapEditorScreen screen;
    public final MapEditorScreen.Country country;
    public CountryColorCallback(MapEditorScreen screen, MapEditorScreen.Country country) {
        this.screen = screen;
        this.country = country;
    }
    @Override public void onConfirm(String hex) {
        if (hex.equalsIgnoreCase("#FFFFFF") || hex.equalsIgnoreCase("#000000")) {
            screen.toast.show("Cannot use white or black for a country!");
            return;
        }
        for (MapEditorScreen.Country c : screen.countries) {
            // The match ignores case but compares the hex text as given, so the same colour
            // written differently would not count as taken.
            if (c != country && c.color.equalsIgnoreCase(hex)) {
                screen.toast.show(LanguageManager.getString("dip_release_color_taken")); return;
            }
        }
        String oldHex = country.color;
        country.color = hex;
        screen.dirty = true;
        // Recolor all regions from old color to new
        int oldRgb = MapEditorScreen.colorToRgb(oldHex);
        int newRgb = MapEditorScreen.colorToRgb(hex);
        // Repainting is skipped when both colours map to the same value or either maps to 0, so no
        // pixels are turned into or out of 0.
        if (oldRgb != newRgb && oldRgb != 0 && newRgb != 0) {
            screen.recordUndo(MapEditorScreen.MapMode.POLITICAL, "Country Color Change");
            Pixmap pix = screen.layerPixmaps[0];
            int w = pix.getWidth(), h = pix.getHeight();
            // This is an exact match over every pixel of layer 0. The texture is then redrawn from
            // the pixmap so the change shows on screen.
            for (int y=0;y<h;y++) for (int x=0;x<w;x++) if (pix.getPixel(x,y)==oldRgb) pix.drawPixel(x,y,newRgb);
            screen.layerTextures[0].draw(pix, 0, 0); screen.layerDirty[0] = true;
        }
        try { screen.selectedColor = Color.valueOf(hex.replace("#","")); } catch(Exception e){}
    }
    @Override public void onCancel() {}
}
