/*
 * An "X" button tied to a menu. It collapses to zero size while the menu is closed and otherwise
 * draws at a scaled 28 by 28.
 */
package ru.nortarex.david.cgs.menus;

import app.war.Ui;
import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class CloseButtonPanel extends LabeledButton {
    public final MenuScreen menu;

    public CloseButtonPanel(MenuScreen menu, int x, int y, int width, int height, Color color, Color backgroundColor, OwnerCallbackRunnableTwo action) {
        super(x, y, width, height, "X", color, backgroundColor, action);
        this.menu = menu;
    }

    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        // The size is reset on every draw, so reopening the menu or a change of UI scale takes
        // effect on the next frame.
        if (!this.menu.open) {
            this.width = 0;
            this.height = 0;
            return;
        }
        this.width = Ui.scale(28);
        this.height = Ui.scale(28);
        super.draw(batch, offsetX, offsetY);
    }
}
