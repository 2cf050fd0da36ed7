/*
 * Does nothing when run, for widgets that need an action but should not react.
 */
package ru.nortarex.david.cgs.menus;

public final class NoOpAction implements java.lang.Runnable {
    public NoOpAction() {
    }

    @Override
    public final void run() {
    }
}
