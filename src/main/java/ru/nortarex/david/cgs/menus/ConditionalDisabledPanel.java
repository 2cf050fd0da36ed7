/*
 * A menu button that shrinks to zero size while the menu is closed and is drawn at a scaled 180 by
 * 45 otherwise.
 */
package ru.nortarex.david.cgs.menus;

import app.war.Ui;
import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ConditionalDisabledPanel extends LabeledButton {
    public final MenuScreen menu;

    public ConditionalDisabledPanel(MenuScreen menu, int x, int y, int width, int height, String text, Color color, Color backgroundColor, OwnerEnabledRunnable action) {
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
        this.width = Ui.scale(180);
        this.height = Ui.scale(45);
        // It is gray while no entry is selected (selectedIndex -1). This matches its action, since
        // OwnerEnabledRunnable ignores clicks in that state.
        this.fillColor = this.menu.selectedIndex == -1 ? Color.GRAY : Ui.enabledColor;
        super.draw(batch, offsetX, offsetY);
    }
}
