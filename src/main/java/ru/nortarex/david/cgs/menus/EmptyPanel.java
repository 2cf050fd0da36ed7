/*
 * A widget that keeps its position, size and visibility flags but draws nothing, so it only
 * occupies bounds in a layout.
 */
package ru.nortarex.david.cgs.menus;

import app.widget.Widget;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class EmptyPanel extends Widget {
    public EmptyPanel(int x, int y, int width, int height, boolean resizable, boolean visible) {
        super(x, y, width, height, resizable, visible);
    }

    @Override
    public void draw(SpriteBatch j, int offsetX, int offsetY) {
        // No rendering.
    }
}
