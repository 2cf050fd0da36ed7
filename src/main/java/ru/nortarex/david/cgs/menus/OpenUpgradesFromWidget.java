/*
 * Opens the upgrades tab and then runs the menu's optional upgradesCallback, without touching the
 * map mode.
 */
package ru.nortarex.david.cgs.menus;

import ui.MapEditorScreen;

public final class OpenUpgradesFromWidget implements java.lang.Runnable {
    public final MenuScreen menu;

    public OpenUpgradesFromWidget(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        this.menu.showTab(MapEditorScreen.eUPGRADES);
        if (this.menu.upgradesCallback != null) {
            this.menu.upgradesCallback.run();
        }
    }
}
