/*
 * Applies a typed number to one bound of a government form's tax, military-spending or
 * conscription range. The number is clamped to 0–100 and rounded, and the matching opposite bound
 * is moved when needed so each minimum stays at or below its maximum.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.GovernmentForm;

public final class RangeInputListener implements TextInputDialog.Callback {
    /**
     * Selects the field: 0/1 tax min/max, 2/3 military-spending min/max, 4/5 conscription min/max;
     * any other value leaves the form unchanged.
     */
    public final int index;
    public final GovernmentForm settings;

    public RangeInputListener(int index, GovernmentForm settings) {
        this.index = index;
        this.settings = settings;
    }

    @Override
    public void onConfirm(String value) {
        try {
            float val = Float.parseFloat(value.trim());
            // Clamps before rounding: "150" gives 100, " 42.6 " gives 43, "-5" gives 0.
            float clamped = Math.round(Math.max(0f, Math.min(100f, val)));
            switch (index) {
                case 0:
                    settings.minTaxes = clamped;
                    // Raising a minimum above the maximum pulls the maximum up too: min 70 with
                    // max 50 makes both 70.
                    if (clamped > settings.maxTaxes) settings.maxTaxes = clamped;
                    break;
                case 1:
                    settings.maxTaxes = clamped;
                    if (clamped < settings.minTaxes) settings.minTaxes = clamped;
                    break;
                case 2:
                    settings.minMilitarySpending = clamped;
                    if (clamped > settings.maxMilitarySpending) settings.maxMilitarySpending = clamped;
                    break;
                case 3:
                    settings.maxMilitarySpending = clamped;
                    if (clamped < settings.minMilitarySpending) settings.minMilitarySpending = clamped;
                    break;
                case 4:
                    settings.minConscription = clamped;
                    if (clamped > settings.maxConscription) settings.maxConscription = clamped;
                    break;
                case 5:
                    settings.maxConscription = clamped;
                    if (clamped < settings.minConscription) settings.minConscription = clamped;
                    break;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void onCancel() {
    }
}
