/*
 * Switches the map to the landscape mode, opens the map tab and shows the localized landscape
 * toast, without refreshing the current tab.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import game.country.LanguageManager;
import ui.MapEditorScreen;

public final class OpenLandscapeMode implements java.lang.Runnable {
    public final MenuScreen menu;

    public OpenLandscapeMode(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager.getInstance().setMode(ModeManager.GameMode.LANDSCAPE);
        this.menu.showTab(MapEditorScreen.eMAP);
        this.menu.showToast(LanguageManager.getString("toast_landscape"));
    }
}
