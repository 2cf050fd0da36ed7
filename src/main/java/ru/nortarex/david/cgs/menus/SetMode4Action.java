/*
 * Sets the game speed to 4; does nothing when no GameManager instance exists.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;

public final class SetMode4Action implements Runnable {
    @Override
    public void run() {
        if (GameManager.getInstance() != null) GameManager.getInstance().gameSpeed = 4;
    }
}
