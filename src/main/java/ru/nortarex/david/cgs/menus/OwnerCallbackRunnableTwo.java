/*
 * Runs the menu's onProxyCancel callback when clicked, and does nothing if the menu is closed or
 * no callback is set. CloseButtonPanel takes this class as its action.
 */
package ru.nortarex.david.cgs.menus;

public final class OwnerCallbackRunnableTwo implements Runnable {
    public final MenuScreen menu;

    public OwnerCallbackRunnableTwo(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        MenuScreen screen = this.menu;
        if (screen.open) {
            Runnable close = screen.onProxyCancel;
            if (close != null) {
                close.run();
            }
        }
    }
}
