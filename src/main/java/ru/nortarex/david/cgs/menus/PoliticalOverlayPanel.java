/*
 * Draws a light grey box with a scaled border at the widget's position, and draws it only while
 * the map is in the political mode.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.war.ModeManager;
import app.war.ScreenMetrics;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class PoliticalOverlayPanel extends Widget {
    public PoliticalOverlayPanel(int x, int y, int w, int h, boolean asButton, boolean hidden) {
        super(x, y, w, h, asButton, hidden);
    }

    @Override
    public final void draw(SpriteBatch batch, int px, int py) {
        // Only shown in the political map mode
        if (ModeManager.getInstance().mode != ModeManager.GameMode.POLITICAL) return;
        // The widget's own offsets are added to the parent position passed in, giving screen
        // coordinates.
        int absX = px + this.posX, absY = py + this.posY, cw = this.width, ch = this.height;
        batch.setColor(new Color(0.85f, 0.85f, 0.85f, 1.0f));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, absX, absY, cw, ch);
        batch.setColor(ScreenMetrics.borderColor);
        // Border thickness is the scaled value of 2, in the border colour just set on the batch.
        ScreenMetrics.drawOutline(absX, absY, cw, ch, ScreenMetrics.scale(2), batch.getColor(), batch);
        // Resets the batch tint so later widgets are not drawn in the border colour.
        batch.setColor(Color.WHITE);
    }
}
