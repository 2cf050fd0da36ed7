/*
 * When the user confirms, removes one named upgrade from the editor's config and then rebuilds and
 * re-lays out the upgrade list.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import game.country.TechTree;

import java.util.Map;

/**
 * Confirms and removes an upgrade from the config.
 */
public final class UpgradeRemoveCallback implements ConfirmDialog.ConfirmListener {
    public final UpgradesEditorScreen owner;
    public final String upgradeName;

    public UpgradeRemoveCallback(UpgradesEditorScreen owner, String upgradeName) {
        this.owner = owner;
        this.upgradeName = upgradeName;
    }

    @Override
    public void onConfirm() {
        // With no target country, or when the name exists in the template, the upgrade is removed
        // from the template and from every country's overrides. Otherwise it is a country-only
        // override and is removed from the target country's map alone.
        if (owner.targetCountry == null || owner.upgradesConfig.upgrades.containsKey(upgradeName)) {
            // Remove from template
            owner.upgradesConfig.upgrades.remove(upgradeName);
            // Remove from all country overrides
            if (owner.upgradesConfig.countryUpgrades != null) {
                for (Map<String, TechTree.Upgrade> overrides : owner.upgradesConfig.countryUpgrades.values()) {
                    overrides.remove(upgradeName);
                }
            }
        } else {
            // Remove only from this country's overrides
            if (owner.upgradesConfig.countryUpgrades != null && owner.upgradesConfig.countryUpgrades.containsKey(owner.targetCountry)) {
                // Overrides with the same name in other countries are left in place.
                owner.upgradesConfig.countryUpgrades.get(owner.targetCountry).remove(upgradeName);
            }
        }
        owner.rebuildUpgradeList();
        owner.layoutMain();
    }

    @Override public void onCancel() {}
}
