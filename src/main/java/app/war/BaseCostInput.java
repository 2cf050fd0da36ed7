/*
 * Dialog callback that parses the typed text, trimmed, as an int and stores it as the upgrade's
 * base cost; text that does not parse leaves the cost unchanged.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.TechTree;

public final class BaseCostInput implements TextInputDialog.Callback {
    public final TechTree.Upgrade upgrade;

    public BaseCostInput(TechTree.Upgrade upgrade) {
        this.upgrade = upgrade;
    }

    @Override 
    public void onConfirm(String text) {
        try { upgrade.baseCost = Integer.parseInt(text.trim()); }
        catch (NumberFormatException e) {}
    }

    @Override 
    public void onCancel() {}
}
