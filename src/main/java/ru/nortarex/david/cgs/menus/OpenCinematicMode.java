/*
 * Switches the map to cinematic mode, opens the map tab, shows its toast and then refreshes
 * whatever tab is current after that switch.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import game.country.LanguageManager;
import ui.MapEditorScreen;

public final class OpenCinematicMode implements java.lang.Runnable {
    public final MenuScreen menu;

    public OpenCinematicMode(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager.getInstance().setMode(ModeManager.GameMode.CINEMATIC);
        this.menu.showTab(MapEditorScreen.eMAP);
        this.menu.showToast(LanguageManager.getString("mapmode_cinematic"));
        this.menu.refresh(this.menu.currentTab);
    }
}
