/*
 * Runs the menu's confirm callback only while the menu is open, an entry is selected
 * (selectedIndex is not -1) and a callback exists.
 */
package ru.nortarex.david.cgs.menus;

public final class OwnerEnabledRunnable implements Runnable {
    public final MenuScreen menu;

    public OwnerEnabledRunnable(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        MenuScreen screen = this.menu;
        if (screen.open && screen.selectedIndex != -1) {
            Runnable confirm = screen.onProxyConfirm;
            if (confirm != null) {
                confirm.run();
            }
        }
    }
}
