/*
 * Sets the game speed to 16 when a game manager exists; otherwise it does nothing.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;

public final class SetStateSixteenRunnable implements Runnable {
    @Override
    public final void run() {
        if (GameManager.getInstance() != null) {
            GameManager.getInstance().gameSpeed = 16;
        }
    }
}
