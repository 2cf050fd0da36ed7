/*
 * Runnable that opens the editor's color picker for a new growth entry, starting at #00FF00. Its
 * GrowthColorInputListener carries the entered value into the entry once a color is confirmed.
 */
package app.war;

import app.colorpicker.ColorPickerDialog;

/** Opens the color picker for a new growth entry. */
public final class GrowthColorPrompt implements Runnable {
    public final GrowthValueListener listener;
    public final String title;
    public final float value;

    public GrowthColorPrompt(GrowthValueListener listener, String str, float f) {
        this.listener = listener;
        this.title = str;
        this.value = f;
    }

    @Override
    public final void run() {
        GrowthValueListener listener = this.listener;
        ColorPickerDialog picker = listener.editor.colorPicker;
        GrowthColorInputListener callback = new GrowthColorInputListener(listener, value);
        picker.show(title, "#00FF00", callback);
    }
}
