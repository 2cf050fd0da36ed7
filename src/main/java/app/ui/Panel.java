/*
 * Draws a dark framed panel with a drop shadow, a header strip and an accent line, then draws its
 * visible children on top. updateAnimation forwards frame time to an optional ProgressBar held in
 * animator.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.war.Ui;
import app.widget.ProgressBar;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public final class Panel extends UiWidget {
    public static final Color BACKGROUND = new Color(0.07f, 0.07f, 0.15f, 0.96f);
    public static final Color HEADER = new Color(0.1f, 0.1f, 0.22f, 1f);
    public static final Color TEXT = new Color(0.95f, 0.95f, 1.0f, 1f);
    public static final Color MUTED_TEXT = new Color(0.5f, 0.5f, 0.6f, 1f);
    public static final Color ACCENT_CYAN = new Color(0.0f, 0.85f, 1.0f, 1f);
    public static final Color ACCENT_PURPLE = new Color(0.3f, 0.15f, 0.85f, 0.9f);
    public static final Color BORDER = new Color(0.15f, 0.15f, 0.25f, 1f);
    public static final Color HIGHLIGHT = new Color(0.3f, 0.7f, 1.0f, 1f);

    public ProgressBar animator;

    public final void updateAnimation(float dt) {
        // A null animator is allowed and simply skips the update.
        if (animator != null) animator.animate(dt);
    }

    @Override
    public final void draw(SpriteBatch b) {
        if (!visible) return;
        
        int hh = app.war.Ui.scale(32);
        // The shadow offset is a raw 3 pixels and does not go through Ui.scale, unlike the header
        // height.
        int shadowOffset = 3;
        
        Color bgColor = BACKGROUND;
        Color hdrColor = HEADER;
        Color accentLine = new Color(0.3f, 0.6f, 1.0f, 0.6f);
        
        // The shadow is drawn first so the panel covers it, leaving a 3-pixel strip visible below
        // and to the right.
        b.setColor(0, 0, 0, 0.4f);
        ImageManager.getImage(GameImages.pixel).drawScaled(b, posX + shadowOffset, posY + shadowOffset, width, height);

        Ui.drawBox(posX, posY, width, height, 1, bgColor, new Color(0.25f, 0.2f, 0.5f, 0.5f), b);

        b.setColor(hdrColor);
        // The header is inset by 1 pixel on each side so the 1-pixel border from drawBox stays
        // visible.
        ImageManager.getImage(GameImages.pixel).drawScaled(b, posX + 1, posY + 1, width - 2, hh);
        
        b.setColor(accentLine);
        // A 2-pixel accent line runs along the bottom edge of the header.
        ImageManager.getImage(GameImages.pixel).drawScaled(b, posX + 1, posY + hh, width - 2, 2);

        b.setColor(Color.WHITE);

        b.setColor(Color.WHITE);

        for (Widget child : (ArrayList<Widget>) children) {
            // Null entries are skipped, and each child is drawn with zero offsets.
            if (child != null && child.visible) child.draw(b, 0, 0);
        }
    }
}
