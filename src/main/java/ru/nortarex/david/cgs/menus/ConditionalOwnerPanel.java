/*
 * A button bound to a menu. It collapses to zero size whenever the menu is closed and otherwise
 * draws at a scaled 180 by 45, with no colouring that depends on the selection.
 */
package ru.nortarex.david.cgs.menus;

import app.war.Ui;
import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ConditionalOwnerPanel extends LabeledButton {
    public final MenuScreen menu;

    public ConditionalOwnerPanel(MenuScreen menu, int x, int y, int width, int height, String text, Color color, Color backgroundColor, OwnerCallbackRunnable action) {
        super(x, y, width, height, text, color, backgroundColor, action);
        this.menu = menu;
    }

    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        if (!this.menu.open) {
            this.width = 0;
            this.height = 0;
            return;
        }
        // The dimensions are recomputed on every frame, so the constructor's width and height are
        // overwritten once the menu is open.
        this.width = Ui.scale(180);
        this.height = Ui.scale(45);
        super.draw(batch, offsetX, offsetY);
    }
}
