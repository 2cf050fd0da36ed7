/*
 * Reports a chosen upgrade item to the upgrades menu's listener, passing null as the type and the
 * item's selection value. It does nothing when no listener is set.
 */
package ru.nortarex.david.cgs.menus;

public final class UpgradeItemSelectAction implements Runnable {
    public final CGSUpgradesMenu menu;
    public final CGSUpgradesMenu.UpgradeItem category;

    public UpgradeItemSelectAction(CGSUpgradesMenu menu, CGSUpgradesMenu.UpgradeItem category) {
        this.menu = menu;
        this.category = category;
    }

    @Override
    public final void run() {
        CGSUpgradesMenu upgradesMenu = this.menu;
        if (upgradesMenu.listener != null) {
            upgradesMenu.listener.onSelect(null, this.category.selection);
        }
    }
}
