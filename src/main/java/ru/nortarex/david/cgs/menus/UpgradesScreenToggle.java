/*
 * Toggles the upgrades tab. If either the upgrades or the trade tab is showing, the map hook runs
 * and the screen returns to the map. Otherwise the onUpgradesTab hook runs, if set, and the
 * upgrades tab opens.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.MapEditorScreen;

public final class UpgradesScreenToggle implements Runnable {
    public final MenuScreen screen;

    public UpgradesScreenToggle(MenuScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        MenuScreen menu = this.screen;
        if (menu.currentTab == MapEditorScreen.eUPGRADES || menu.currentTab == MapEditorScreen.eTRADE) {
            Runnable mapCloseAction = menu.mapCloseAction;
            if (mapCloseAction != null) {
                mapCloseAction.run();
            }
            menu.returnToMap(MapEditorScreen.eMAP);
            return;
        }
        Runnable upgradesCloseAction = menu.onUpgradesTab;
        if (upgradesCloseAction != null) {
            upgradesCloseAction.run();
        }
        menu.openScreen(MapEditorScreen.eUPGRADES);
    }
}
