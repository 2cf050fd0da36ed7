/*
 * Toggles the menu tab of a MenuScreen. If the menu tab is already showing, the map close hook
 * runs and the screen returns to the map; otherwise the menu hook runs and the menu tab opens. A
 * null hook is skipped.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.MapEditorScreen;

public final class MenuScreenToggle implements Runnable {
    public final MenuScreen screen;

    public MenuScreenToggle(MenuScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        MenuScreen menu = this.screen;
        if (menu.currentTab == MapEditorScreen.eMENU) {
            Runnable mapCloseAction = menu.mapCloseAction;
            if (mapCloseAction != null) {
                mapCloseAction.run();
            }
            menu.returnToMap(MapEditorScreen.eMAP);
            return;
        }
        Runnable menuCloseAction = menu.menuCloseAction;
        if (menuCloseAction != null) {
            menuCloseAction.run();
        }
        menu.openScreen(MapEditorScreen.eMENU);
    }
}
