/*
 * Toggles whether one production upgrade is paused for the acting country by flipping a normalized
 * key in its pausedProductions set.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import java.util.HashSet;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public class ToggleProductionPauseAction extends InputAction {
    public CGSUpgradesMenu.UpgradeType upgradeType;
    public String customUpgradeKey;

    public ToggleProductionPauseAction() {}

    @Override
    public String describe() {
        // Shows the custom key when present, otherwise the enum value, which may print as null.
        return "ToggleProductionPause(" + (customUpgradeKey != null ? customUpgradeKey : upgradeType) + ")";
    }

    @Override
    public void execute(GameManager gm) {
        Country c = resolveSourceCountry(gm);
        if (c == null) return;
        String key = null;
        // A custom key takes precedence over the enum. Both are normalized by removing underscores
        // and lowercasing, so "My_Key" becomes "mykey".
        if (customUpgradeKey != null) key = customUpgradeKey.replace("_", "").toLowerCase();
        else if (upgradeType != null) key = upgradeType.name().replace("_", "").toLowerCase();
        
        // With neither key set, nothing happens.
        if (key != null) {
            if (c.pausedProductions == null) c.pausedProductions = new HashSet<>();
            // Calling the action twice with the same key restores the original state.
            if (c.pausedProductions.contains(key)) c.pausedProductions.remove(key);
            else c.pausedProductions.add(key);
        }
    }

    public ToggleProductionPauseAction(int playerId, CGSUpgradesMenu.UpgradeType type, String customKey) {
        this.playerId = playerId;
        this.upgradeType = type;
        this.customUpgradeKey = customKey;
    }
}
