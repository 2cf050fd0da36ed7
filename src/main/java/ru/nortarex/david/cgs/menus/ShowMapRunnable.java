/*
 * Runs the menu's map close action if one is set, then always switches the menu to the map screen,
 * in that order.
 */
package ru.nortarex.david.cgs.menus;

import ui.ScreenType;

public final class ShowMapRunnable implements Runnable {
    public final MenuScreen menu;

    public ShowMapRunnable(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        MenuScreen screen = this.menu;
        Runnable back = screen.mapCloseAction;
        if (back != null) {
            back.run();
        }
        screen.showScreen(ScreenType.eMAP);
    }
}
