/*
 * Button action that switches the bound upgrades menu to its military category each time it runs.
 */
package ru.nortarex.david.cgs.menus;

public final class MilitaryCategoryAction implements Runnable {
    public final CGSUpgradesMenu menu;

    public MilitaryCategoryAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        this.menu.selectCategory(CGSUpgradesMenu.Category.MILITARY);
    }
}
