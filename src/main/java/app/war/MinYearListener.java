/*
 * Text-input callback that stores the entered integer, trimmed, as the technology's minimum year.
 */
package app.war;

import app.colorpicker.TextInputDialog;

import game.country.Technology;

/** Stores the entered minimum year. */
public final class MinYearListener implements TextInputDialog.Callback {
    public final Technology technology;

    public MinYearListener(Technology construction) {
        this.technology = construction;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String str) {
        try {
            // Text that is not an integer, such as "1.5", leaves the year unchanged.
            this.technology.minYear = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
        }
    }
}
