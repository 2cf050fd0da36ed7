/*
 * Toggles the diplomacy tab of a MenuScreen. If that tab is already showing, the map close hook
 * runs and the screen returns to the map; otherwise the diplomacy hook runs and the diplomacy tab
 * opens. A null hook is skipped, but the tab still switches.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.MapEditorScreen;

public final class DiplomacyScreenToggle implements Runnable {
    public final MenuScreen screen;

    public DiplomacyScreenToggle(MenuScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        MenuScreen menu = this.screen;
        if (menu.currentTab == MapEditorScreen.eDIPLOMACY) {
            Runnable mapCloseAction = menu.mapCloseAction;
            if (mapCloseAction != null) {
                mapCloseAction.run();
            }
            menu.returnToMap(MapEditorScreen.eMAP);
            return;
        }
        Runnable diplomacyCloseAction = menu.diplomacyCloseAction;
        if (diplomacyCloseAction != null) {
            diplomacyCloseAction.run();
        }
        menu.openScreen(MapEditorScreen.eDIPLOMACY);
    }
}
