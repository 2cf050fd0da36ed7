/*
 * Draws the country name as a label whose width grows with the text and which is placed just right
 * of the menu's flag widget. Wide layouts centre the name inside that width, while narrow layouts
 * truncate it and draw it from the left edge.
 */
package ru.nortarex.david.cgs.menus;

import app.util.LayoutUtil;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class CountryNameButton extends LabelWidget {
    public final MenuScreen menu;

    public CountryNameButton(MenuScreen menu, int y, int width, int height, Color color) {
        super(y, 0, width, height, "GERMANY", color);
        this.menu = menu;
    }

    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        GlyphLayout layout = Ui.glyphLayout;
        layout.setText(Ui.font, this.label);
        int textWidth = (int) layout.width;
        // The width is at least a scaled 160, or the text width plus 20 if that is larger: a
        // 200-wide name gives 220, which narrow layouts cap at 120.
        int buttonWidth = Math.max(Ui.scale(160), Ui.scale(20) + textWidth);
        if (Ui.isNarrow() && buttonWidth > Ui.scale(120)) {
            buttonWidth = Ui.scale(120);
        }
        this.width = buttonWidth;
        // Place the name right of the flag when there is one
        Widget flag = this.menu.flagWidget;
        int left;
        if (flag != null) {
            int flagRight = flag.posX + flag.width;
            left = Ui.scale(10) + flagRight;
        } else {
            left = this.posX;
        }
        this.posX = left;
        if (Ui.isNarrow()) {
            String text = Ui.ellipsize(Ui.font, this.label, buttonWidth - Ui.scale(10));
            int top = this.posY;
            int boxHeight = this.height;
            // This height comes from measuring the full label above, not the truncated text.
            float textHeight = layout.height;
            Ui.drawText(batch, text, left, LayoutUtil.alignY(boxHeight, (int) textHeight, 2, top) + (int) textHeight, MenuScreen.labelColor);
        } else {
            // Centres the text within the button: left 100, buttonWidth 220 and textWidth 200 give
            // posX 110.
            this.posX = buttonWidth / 2 + left - textWidth / 2;
            super.draw(batch, offsetX, offsetY);
        }
    }
}
