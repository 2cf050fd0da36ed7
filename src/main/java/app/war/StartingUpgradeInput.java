/*
 * Dialog callback that sets the starting value of one upgrade for the editor's target country,
 * keyed by the country's trimmed lowercase tag. Text that is not an integer changes nothing.
 */
package app.war;

import app.colorpicker.TextInputDialog;

import java.util.HashMap;
import java.util.Map;

public final class StartingUpgradeInput implements TextInputDialog.Callback {
    public final UpgradesEditorScreen owner;
    public final String upgrade;

    public StartingUpgradeInput(UpgradesEditorScreen owner, String upgrade) {
        this.owner = owner;
        this.upgrade = upgrade;
    }

    @Override 
    public void onConfirm(String text) {
        try {
            int value = Integer.parseInt(text.trim());
            // A negative number is treated as 0, which removes the entry.
            if (value < 0) value = 0;
            String tag = owner.targetCountry.toLowerCase().trim();
            Map<String, Integer> tagStarts = owner.upgradesConfig.startingUpgrades.get(tag);
            if (tagStarts == null) {
                tagStarts = new HashMap<>();
                owner.upgradesConfig.startingUpgrades.put(tag, tagStarts);
            }
            // A zero leaves no entry for the upgrade, and an empty map for the tag is dropped.
            // This includes the map created just above when the tag had none.
            if (value == 0) {
                tagStarts.remove(upgrade);
                if (tagStarts.isEmpty()) owner.upgradesConfig.startingUpgrades.remove(tag);
            } else {
                tagStarts.put(upgrade, value);
            }
        } catch (NumberFormatException e) {}
    }

    @Override 
    public void onCancel() {}
}
