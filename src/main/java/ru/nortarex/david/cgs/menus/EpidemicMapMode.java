/*
 * Switches the map to the epidemic mode, shows its localized toast and redraws the current tab.
 * The menu's optional beforeMapModeChange hook runs first, while the previous mode is still set.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import game.country.LanguageManager;

public final class EpidemicMapMode implements java.lang.Runnable {
    public final MenuScreen menu;

    public EpidemicMapMode(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        if (this.menu.beforeMapModeChange != null) {
            this.menu.beforeMapModeChange.run();
        }
        modes.setMode(ModeManager.GameMode.EPIDEMIC);
        this.menu.showToast(LanguageManager.getString("mapmode_epidemic"));
        this.menu.refresh(this.menu.currentTab);
    }
}
