package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;

public final class ToggleOverlayFlagI implements java.lang.Runnable {
    public final MenuScreen menu;

    public ToggleOverlayFlagI(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        ModeManager modes = ModeManager.getInstance();
        // Flips the flag and copies the new value to the button's grayscale, keeping the two
        // equal.
        modes.overlayFlagI = !modes.overlayFlagI;
        this.menu.overlayButtonI.grayscale = modes.overlayFlagI;
    }
}
