/*
 * Text-input callback for the first step of adding a growth entry: it parses the value, then posts
 * a GrowthColorPrompt so the color picker opens on the render thread.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.core.AppContext;

import game.country.LanguageManager;

/** Takes the growth value, then asks for its color. */
public final class GrowthValueListener implements TextInputDialog.Callback {
    public final MapEditorScreen editor;

    public GrowthValueListener(MapEditorScreen editor) {
        this.editor = editor;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String str) {
        float value;
        try {
            // Text that is not a number ends the flow silently, with no color prompt.
            value = Float.parseFloat(str.trim());
            // The title falls back to "Growth Color" when the language key has no string.
            final String dialogTitle = LanguageManager.getString("editor_map_growth_color_title") != null ? LanguageManager.getString("editor_map_growth_color_title") : "Growth Color";
            AppContext.log.postRunnable(new GrowthColorPrompt(this, dialogTitle, value));
        } catch (Exception e) {
        }
    }
}
