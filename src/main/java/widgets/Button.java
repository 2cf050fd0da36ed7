package widgets;

import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Button of the in-game panels. It is a LabeledButton whose icon and layout are set through the
 * names these panels use: icon is the image id (-1 for none), and iconLeft draws icon and text as
 * one group from the left edge instead of centred.
 */
public class Button extends LabeledButton {
    public int icon = -1;
    public boolean iconLeft = false;

    /**
     * The fourth argument is the height.
     */
    public Button(int x, int y, int width, int height, String label, Color color, Color textColor, Runnable action) {
        super(x, y, width, height, label, color, textColor, action);
    }

    @Override
    public void draw(SpriteBatch spriteBatch, int n, int n2) {
        this.iconIndex = this.icon;
        this.iconOnRight = this.iconLeft;
        super.draw(spriteBatch, n, n2);
    }
}
