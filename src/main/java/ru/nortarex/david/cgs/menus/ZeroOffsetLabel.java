/*
 * A label that starts with the text "0" and is recentred on a fixed x offset on every draw, so it
 * stays centred when its label changes width.
 */
package ru.nortarex.david.cgs.menus;

import app.war.Ui;
import app.widget.LabelWidget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ZeroOffsetLabel extends LabelWidget {
    public final int offset;

    public ZeroOffsetLabel(int y, int width, int height, Color color, int offset) {
        super(0, y, width, height, "0", color);
        this.offset = offset;
    }

    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        GlyphLayout layout = Ui.glyphLayout;
        layout.setText(Ui.font, this.label);
        // An offset of 200 with text 30 wide gives posX 185.
        this.posX = this.offset - ((int) layout.width / 2);
        super.draw(batch, offsetX, offsetY);
    }
}
