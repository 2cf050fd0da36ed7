/*
 * Toggles the military tab of a MenuScreen. If that tab is already showing, the map close hook
 * runs and the screen returns to the map; otherwise the military hook runs and the military tab
 * opens. A null hook is skipped.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.MapEditorScreen;

public final class MilitaryScreenToggle implements Runnable {
    public final MenuScreen screen;

    public MilitaryScreenToggle(MenuScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        MenuScreen menu = this.screen;
        if (menu.currentTab == MapEditorScreen.eMILITARY) {
            Runnable mapCloseAction = menu.mapCloseAction;
            if (mapCloseAction != null) {
                mapCloseAction.run();
            }
            menu.returnToMap(MapEditorScreen.eMAP);
            return;
        }
        Runnable militaryCloseAction = menu.militaryCloseAction;
        if (militaryCloseAction != null) {
            militaryCloseAction.run();
        }
        menu.openScreen(MapEditorScreen.eMILITARY);
    }
}
