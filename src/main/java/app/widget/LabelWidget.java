package app.widget;

import app.util.LayoutUtil;
import app.war.Ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * One line of text, drawn from the left edge of its box and centred vertically in it. Subclasses
 * move posX before calling draw to centre or right-align the text, or rebuild it every frame.
 */
public class LabelWidget extends Widget {
    public String label;
    public Color color;

    /**
     * The fourth argument is the height. A null text draws nothing.
     */
    public LabelWidget(int x, int y, int width, int height, String text, Color color) {
        super(x, y, width, height, false, true);
        this.label = text;
        this.color = color;
    }

    public void setText(String text) {
        this.label = text;
    }

    /** The font the text is measured and drawn with: the shared UI font. */
    protected BitmapFont getFont() {
        return Ui.font;
    }

    @Override
    public void draw(SpriteBatch batch, int offsetX, int offsetY) {
        if (!this.visible || this.label == null) {
            return;
        }
        BitmapFont font = getFont();
        if (font == null) {
            return;
        }
        GlyphLayout layout = Ui.glyphLayout;
        layout.setText(font, this.label);
        int x = this.posX + offsetX;
        int y = LayoutUtil.center(this.height, (int) layout.height, 2, this.posY + offsetY);
        // The font is shared, so its colour is put back afterwards.
        Color old = new Color(font.getColor());
        if (this.color != null) {
            font.setColor(this.color);
        }
        font.draw(batch, this.label, x, y);
        font.setColor(old);
    }

    /** Same as draw. */
    public final void render(SpriteBatch batch, int offsetX, int offsetY) {
        draw(batch, offsetX, offsetY);
    }
}
