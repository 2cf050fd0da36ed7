/*
 * Button action that switches the bound upgrades menu to its economy category each time it runs.
 */
package ru.nortarex.david.cgs.menus;

public final class EconomyCategoryAction implements Runnable {
    public final CGSUpgradesMenu menu;

    public EconomyCategoryAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        this.menu.selectCategory(CGSUpgradesMenu.Category.ECONOMY);
    }
}
