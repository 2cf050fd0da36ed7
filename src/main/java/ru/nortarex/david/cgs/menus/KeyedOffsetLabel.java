/*
 * A label whose text is looked up by language key on every draw, so it always shows the current
 * language, and which is centred horizontally on a fixed x offset.
 */
package ru.nortarex.david.cgs.menus;

import app.war.Ui;
import app.widget.LabelWidget;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class KeyedOffsetLabel extends LabelWidget {
    public final String key;
    public final int offset;

    public KeyedOffsetLabel(int y, int width, int height, String text, Color color, String key, int offset) {
        super(0, y, width, height, text, color);
        this.key = key;
        this.offset = offset;
    }

    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        setText(LanguageManager.getString(this.key));
        GlyphLayout layout = Ui.glyphLayout;
        layout.setText(Ui.font, this.label);
        // Centring uses the measured width, truncated and then halved: an offset of 300 and a
        // width of 81.6 give posX 300 - 40 = 260.
        this.posX = this.offset - ((int) layout.width / 2);
        super.draw(batch, offsetX, offsetY);
    }
}
