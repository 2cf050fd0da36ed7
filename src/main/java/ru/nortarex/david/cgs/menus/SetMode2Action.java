/*
 * Sets the game speed to 2; does nothing when no GameManager instance exists.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;

public final class SetMode2Action implements Runnable {
    @Override
    public void run() {
        if (GameManager.getInstance() != null) GameManager.getInstance().gameSpeed = 2;
    }
}
