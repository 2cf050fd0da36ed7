/*
 * Dialog callback that parses the typed text, trimmed, as a float and stores it as the upgrade's
 * resource multiplier; text that does not parse leaves it unchanged.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.TechTree;

public final class ResourceMultiplierInput implements TextInputDialog.Callback {
    public final TechTree.Upgrade upgrade;

    public ResourceMultiplierInput(TechTree.Upgrade upgrade) {
        this.upgrade = upgrade;
    }

    @Override 
    public void onConfirm(String text) {
        try { upgrade.resourceMultiplier = Float.parseFloat(text.trim()); }
        catch (NumberFormatException e) {}
    }

    @Override 
    public void onCancel() {}
}
