/*
 * Opens the upgrades tab and then runs the menu's optional onUpgradesTab callback. Growth and
 * epidemic map modes are reset to political first; any other mode stays as it is.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import ui.MapEditorScreen;

public final class OpenUpgradesTab implements java.lang.Runnable {
    public final MenuScreen menu;

    public OpenUpgradesTab(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        if (modes.mode == ModeManager.GameMode.LAND_GROWTH || modes.mode == ModeManager.GameMode.EPIDEMIC) {
            modes.setMode(ModeManager.GameMode.POLITICAL);
        }
        this.menu.showTab(MapEditorScreen.eUPGRADES);
        if (this.menu.onUpgradesTab != null) {
            this.menu.onUpgradesTab.run();
        }
    }
}
