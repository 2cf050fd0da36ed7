/*
 * Text-input callback that parses the entered text as a float and writes it to the technology's
 * base science cost.
 */
package app.war;

import app.colorpicker.TextInputDialog;

import game.country.Technology;

/** Stores the entered base science cost. */
public final class BaseScienceCostListener implements TextInputDialog.Callback {
    public final Technology technology;

    public BaseScienceCostListener(Technology cityStats) {
        this.technology = cityStats;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String text) {
        try {
            // Surrounding spaces are trimmed, so " 12.5 " stores 12.5; text that is not a number
            // leaves the previous cost unchanged.
            this.technology.baseScienceCost = Float.parseFloat(text.trim());
        } catch (NumberFormatException ex) {
        }
    }
}
