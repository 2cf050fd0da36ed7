/*
 * Flips overlay flag H in the mode manager and mirrors its new value in the grayscale state of the
 * menu's H overlay button.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;

public final class ToggleOverlayFlagH implements java.lang.Runnable {
    public final MenuScreen menu;

    public ToggleOverlayFlagH(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        modes.overlayFlagH = !modes.overlayFlagH;
        this.menu.overlayButtonH.grayscale = modes.overlayFlagH;
    }
}
