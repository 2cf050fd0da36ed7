/*
 * Puts the map into player-only focus mode, or toggles tilt shift when that mode is already
 * active, and shows a matching toast. Either way it ends on the map tab.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import game.country.LanguageManager;
import ui.MapEditorScreen;

public final class PlayerFocusToggle implements java.lang.Runnable {
    public final MenuScreen menu;

    public PlayerFocusToggle(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        // First press enters the mode with tilt shift untouched; each further press flips tilt
        // shift, so the toast follows the new tilt shift value.
        if (modes.mode == ModeManager.GameMode.PLAYER_ONLY) {
            modes.tiltShift = !modes.tiltShift;
            if (modes.tiltShift) {
                this.menu.showToast(LanguageManager.getString("toast_tiltshift"));
            } else {
                this.menu.showToast(LanguageManager.getString("toast_player_focus"));
            }
        } else {
            modes.setMode(ModeManager.GameMode.PLAYER_ONLY);
            this.menu.showToast(LanguageManager.getString("toast_player_focus"));
        }
        this.menu.showTab(MapEditorScreen.eMAP);
    }
}
