package widgets;

import app.war.Ui;
import app.widget.LabelWidget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Label of the in-game panels: a LabelWidget drawn with one of the shared UI fonts, chosen by
 * fontSize, or with its own font when fontSize is CUSTOM.
 */
public class Label extends LabelWidget {
    /** Text colour panels use when they have none of their own. */
    public static final Color DEFAULT_COLOR = new Color(1.0f, 1.0f, 1.0f, 1.0f);

    /** Which shared font the label uses. */
    public enum FontSize {
        MAIN, SMALL, LARGE, TITLE, CUSTOM
    }

    public FontSize fontSize = FontSize.MAIN;
    /** Used only when fontSize is CUSTOM. */
    public BitmapFont font;

    public Label(int x, int y, int width, int height, String text, Color color) {
        super(x, y, width, height, text, color);
    }

    /** The font for fontSize. A font that is not loaded falls back to the shared UI font. */
    @Override
    protected BitmapFont getFont() {
        BitmapFont f;
        switch (this.fontSize) {
            case SMALL:
                f = Ui.smallFont;
                break;
            case LARGE:
                f = Ui.largeFont;
                break;
            case TITLE:
                f = Ui.titleFont;
                break;
            case CUSTOM:
                f = this.font;
                break;
            default:
                f = Ui.mainFont;
                break;
        }
        return f != null ? f : super.getFont();
    }
}
