/*
 * Button action that switches the bound upgrades menu to its projects category each time it runs.
 */
package ru.nortarex.david.cgs.menus;

public final class ProjectsCategoryAction implements Runnable {
    public final CGSUpgradesMenu menu;

    public ProjectsCategoryAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        this.menu.selectCategory(CGSUpgradesMenu.Category.PROJECTS);
    }
}
