/*
 * Header button whose width follows the country title label and whose position follows the header
 * widget, recomputed on every draw before the normal button drawing. ResearchQueueButton uses the
 * same width rule to sit just to its right.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ScreenMetrics;
import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ResearchSizedButton extends LabeledButton {
    public final MenuScreen menu;

    public ResearchSizedButton(MenuScreen menu, int px, int w, int h, Color fill, Color text, RenameCountryAction action) {
        super(px, 0, w, h, null, fill, text, action);
        this.menu = menu;
    }

    @Override
    public final void draw(SpriteBatch batch, int px, int py) {
        // Width follows the title label, position follows the header widget
        if (menu.countryLabel != null) {
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.font, menu.countryLabel.label);
            // Width is the text width plus scale(20), but never below scale(160).
            this.width = Math.max(ScreenMetrics.scale(160), (int) ScreenMetrics.glyphLayout.width + ScreenMetrics.scale(20));

            // Sits scale(10) right of the flag widget; without one it keeps the position it was
            // built with.
            this.posX = (menu.flagWidget != null)
                ? (menu.flagWidget.posX + menu.flagWidget.width + ScreenMetrics.scale(10))
                : this.posX;
        }
        super.draw(batch, px, py);
    }
}
