/*
 * Reports a chosen upgrade type to the upgrades menu's listener, with null as the second argument,
 * mirroring the item action. It is skipped when no listener is set.
 */
package ru.nortarex.david.cgs.menus;

public final class UpgradeTypeSelectAction implements Runnable {
    public final CGSUpgradesMenu menu;
    public final CGSUpgradesMenu.UpgradeType type;

    public UpgradeTypeSelectAction(CGSUpgradesMenu menu, CGSUpgradesMenu.UpgradeType type) {
        this.menu = menu;
        this.type = type;
    }

    @Override
    public final void run() {
        CGSUpgradesMenu upgradesMenu = this.menu;
        if (upgradesMenu.listener != null) {
            upgradesMenu.listener.onSelect(this.type, null);
        }
    }
}
