package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;

/**
 * The game-speed buttons of the menu bar: pause, 1x, 2x, 4x, 8x and 16x. Each sets the game
 * manager's speed and shows as active while the game runs at its speed.
 */
public final class CGSGameMenu {
    public final ArrayList<MenuScreen.MenuItem> items = new ArrayList<>();

    public CGSGameMenu(Color color) {
        items.add(new StateZeroItem(0, 0, 1, "||", new SetStateZeroRunnable(), color));
        items.add(new Mode1MenuItem(0, 0, 1, "1x", new SetStateOneRunnable(), color));
        items.add(new Mode2MenuItem(0, 0, 1, "2x", new SetMode2Action(), color));
        items.add(new EpochStateItem(0, 0, 1, "4x", new SetMode4Action(), color));
        items.add(new StateEightItem(0, 0, 1, "8x", new SetStateEightRunnable(), color));
        items.add(new StateSixteenItem(0, 0, 1, "16x", new SetStateSixteenRunnable(), color));
    }

    /** Width of the row of buttons of the given size and gap. */
    public int width(int size, int gap) {
        return items.size() * (size + gap) - gap;
    }

    /** Places the buttons left to right, starting at x. */
    public void layout(int x, int y, int size, int gap) {
        for (MenuScreen.MenuItem item : items) {
            MenuScreen.place(item, x, y, size, size);
            x += size + gap;
        }
    }

    /** The button of the current speed takes the active colour, the others their own. */
    public void update() {
        for (MenuScreen.MenuItem item : items) {
            item.fillColor = item.isActive() ? MenuScreen.activeFillColor : item.color;
        }
    }
}
