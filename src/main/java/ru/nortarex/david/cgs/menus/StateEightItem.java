/*
 * A menu item that is active only while a game manager exists and the game speed is 8, the value
 * that SetStateEightRunnable writes.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;

import com.badlogic.gdx.graphics.Color;

public final class StateEightItem extends MenuScreen.MenuItem {
    @Override
    public final boolean isActive() {
        return GameManager.getInstance() != null && GameManager.getInstance().gameSpeed == 8;
    }

    public StateEightItem(int x, int y, int width, String text, Runnable action, Color color) {
        super(x, y, width, text, action, color);
    }
}
