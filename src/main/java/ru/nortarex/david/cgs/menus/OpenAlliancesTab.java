/*
 * Switches the map to the alliances mode, opens the map tab and shows the localized alliances
 * toast, without refreshing the current tab.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import game.country.LanguageManager;
import ui.MapEditorScreen;

public final class OpenAlliancesTab implements java.lang.Runnable {
    public final MenuScreen menu;

    public OpenAlliancesTab(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager.getInstance().setMode(ModeManager.GameMode.ALLIANCES);
        this.menu.showTab(MapEditorScreen.eMAP);
        this.menu.showToast(LanguageManager.getString("ingame_tab_alliances"));
    }
}
