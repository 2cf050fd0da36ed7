/*
 * Button action that switches the bound upgrades menu to its infrastructure category each time it
 * runs.
 */
package ru.nortarex.david.cgs.menus;

public final class InfrastructureCategoryAction implements Runnable {
    public final CGSUpgradesMenu menu;

    public InfrastructureCategoryAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        this.menu.selectCategory(CGSUpgradesMenu.Category.INFRASTRUCTURE);
    }
}
