/*
 * Flips overlay flag J in the mode manager and mirrors its new value in the grayscale state of the
 * menu's J overlay button.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;

public final class ToggleOverlayFlagJ implements java.lang.Runnable {
    public final MenuScreen menu;

    public ToggleOverlayFlagJ(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        modes.overlayFlagJ = !modes.overlayFlagJ;
        this.menu.overlayButtonJ.grayscale = modes.overlayFlagJ;
    }
}
