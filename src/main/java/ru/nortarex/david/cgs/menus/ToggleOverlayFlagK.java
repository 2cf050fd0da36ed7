/*
 * Flips overlay flag K in the mode manager and mirrors its new value in the grayscale state of the
 * menu's K overlay button.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;

public final class ToggleOverlayFlagK implements java.lang.Runnable {
    public final MenuScreen menu;

    public ToggleOverlayFlagK(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        modes.overlayFlagK = !modes.overlayFlagK;
        this.menu.overlayButtonK.grayscale = modes.overlayFlagK;
    }
}
