/*
 * A menu item available only while a game exists and its gameSpeed is exactly 1. Otherwise it
 * behaves like MenuScreen.MenuItem.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;

import com.badlogic.gdx.graphics.Color;

public final class Mode1MenuItem extends MenuScreen.MenuItem {
  public Mode1MenuItem(int x, int y, int width, String title, Runnable action, Color color) {
    super(x, y, width, title, action, color);
  }

  @Override
  public boolean isAvailable() {
    return GameManager.getInstance() != null && GameManager.getInstance().gameSpeed == 1;
  }
}
