/*
 * Sets the game speed to 0, and does nothing when no game manager exists.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;

public final class SetStateZeroRunnable implements Runnable {
    @Override
    public final void run() {
        if (GameManager.getInstance() != null) {
            GameManager.getInstance().gameSpeed = 0;
        }
    }
}
