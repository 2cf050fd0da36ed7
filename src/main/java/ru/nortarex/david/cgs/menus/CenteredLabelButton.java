/*
 * Draws a label centred in its box. While a game is running, the text is replaced every frame by
 * the date formatted from the game day count and the start year.
 */
package ru.nortarex.david.cgs.menus;

import app.war.Ui;
import app.widget.LabelWidget;
import game.country.GameManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class CenteredLabelButton extends LabelWidget {
    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        int drawX = this.posX + offsetX;
        int drawY = this.posY + offsetY;
        if (GameManager.getInstance() != null) {
            int days = GameManager.getInstance().gameDays;
            // The start year defaults to 1 and keeps that value if reading it from the manager
            // throws.
            int playerIndex = 1;
            try {
                if (GameManager.getInstance() != null) {
                    playerIndex = GameManager.getInstance().startYear;
                }
            } catch (Exception e) {
            }
            setText(GameManager.formatDate(days, playerIndex));
        }
        // The centre point is the box middle: posX 10, offsetX 5 and width 100 give x 65. Narrow
        // layouts use the other centred-text routine.
        if (Ui.isNarrow()) {
            Ui.drawCenteredText(batch, this.label, drawX + (this.width / 2), drawY + (this.height / 2), MenuScreen.labelColor);
        } else {
            Ui.drawCenteredTextAlt(batch, this.label, drawX + (this.width / 2), drawY + (this.height / 2), MenuScreen.labelColor);
        }
    }

    public CenteredLabelButton(int x, int y, int width, int height, String text, Color color) {
        super(x, y, width, height, text, color);
    }
}
