/*
 * Dialog callback that parses the typed text, trimmed, as a double and stores it as the upgrade's
 * growth rate; text that does not parse leaves the rate unchanged.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.TechTree;

public final class GrowthRateInput implements TextInputDialog.Callback {
    public final TechTree.Upgrade upgrade;

    public GrowthRateInput(TechTree.Upgrade upgrade) {
        this.upgrade = upgrade;
    }

    @Override 
    public void onConfirm(String text) {
        try { upgrade.growthRate = Double.parseDouble(text.trim()); }
        catch (NumberFormatException e) {}
    }

    @Override 
    public void onCancel() {}
}
