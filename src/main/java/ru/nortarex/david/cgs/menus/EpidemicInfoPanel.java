/*
 * Draws a panel near the top-right corner that reports the player country's epidemic: the cure
 * progress as a percentage and the days left, beside a skull icon and over layered tinted
 * gradients. The panel sizes itself from the measured text each frame and sets its own position,
 * size and tooltip, so the constructor's geometry is not used. When there is no epidemic it
 * shrinks to zero size and draws nothing.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.util.LayoutUtil;
import app.war.Ui;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.RewardGenerator;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class EpidemicInfoPanel extends LabeledButton {
    @Override
    public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country country = manager.playerCountry;
            if (country != null && country.hasEpidemic) {
                // Cure progress is a fraction turned into a truncated percentage, so 0.456 shows
                // as 45%.
                String title = LayoutUtil.concatPercent(new StringBuilder().append(LanguageManager.getString("ingame_epidemic_hq")),
                        (int) (country.getCureProgress() * 100.0f), "%");
                String days = LanguageManager.getString("ingame_epidemic_days") + country.epidemicTicksLeft;
                // Each text is measured at the same font scale it is later drawn with, so the
                // widths match what appears on screen.
                Ui.font.getData().setScale(0.85f, 0.85f);
                GlyphLayout layout = Ui.glyphLayout;
                layout.setText(Ui.font, title);
                int titleWidth = (int) layout.width;
                Ui.font.getData().setScale(0.75f, 0.75f);
                layout.setText(Ui.font, days);
                int daysWidth = (int) layout.width;
                int iconSize = Ui.scale(32);
                int padding = Ui.scale(12);
                int margin = Ui.scale(20);
                // At scale 1, with a 150-wide title and a 100-wide days line: 36 padding + 150 +
                // 32 icon + 20 margin = 238.
                int panelWidth = padding * 3 + (Math.max(titleWidth, daysWidth) + iconSize) + margin;
                int panelHeight = Ui.scale(60);
                int screenWidth = Ui.screenWidth;
                int topBarHeight = Ui.scale(45);
                int belowBar = Ui.scale(64) + topBarHeight;
                // The panel sits below the top bar: 45 + 64 + 10 = 119 at scale 1, or 189 while a
                // reward is shown.
                int panelY = Ui.scale(10) + belowBar;
                // Move down further while a reward banner is shown
                if (RewardGenerator.getInstance().rewardType != -1) {
                    panelY += Ui.scale(70);
                }
                // With a 1280-wide screen and a 238-wide panel, posX is 1280 - 238 + 20 = 1062.
                int panelX = posX = screenWidth - panelWidth + margin;
                posY = panelY;
                width = panelWidth;
                height = panelHeight;
                tooltip = LanguageManager.getString("ingame_epidemic_treatment_tt");
                Color white = Color.WHITE;
                batch.setColor(white);
                int drawX = panelX + offsetX;
                int drawY = panelY + offsetY;
                Color fill = Ui.fillColor;
                Color border = Ui.borderColor;
                Ui.drawPanel(drawX, drawY, panelWidth, panelHeight, Ui.scale(4), fill, border, batch);
                // Layers are drawn in this order: the base panel, a faint red left-to-right
                // gradient, a light dark overlay, then a solid red strip along the left edge. Each
                // tint is set right before its draw.
                batch.setColor(0.7f, 0.2f, 0.2f, 0.15f);
                ImageManager.getImage(GameImages.gradientHorizontalLeftRight).draw(batch, Ui.scale(4) + drawX, Ui.scale(4) + drawY, panelWidth - Ui.scale(8), panelHeight - Ui.scale(8));
                batch.setColor(0.0f, 0.0f, 0.0f, 0.1f);
                ImageManager.getImage(GameImages.gradientFull3).draw(batch, Ui.scale(2) + drawX, Ui.scale(2) + drawY, panelWidth - Ui.scale(4), panelHeight - Ui.scale(4));
                batch.setColor(0.8f, 0.2f, 0.2f, 1.0f);
                ImageManager.getImage(GameImages.pixel).draw(batch, Ui.scale(4) + drawX, Ui.scale(4) + drawY, Ui.scale(6), panelHeight - Ui.scale(8));
                batch.setColor(white);
                ImageManager.getImage(GameImages.statSkull).draw(batch, Ui.scale(6) + (drawX + padding), LayoutUtil.alignY(panelHeight, iconSize, 2, drawY), iconSize, iconSize);
                int textX = Ui.scale(6) + (padding * 2 + drawX + iconSize);
                Ui.font.getData().setScale(0.85f, 0.85f);
                Ui.drawText(batch, title, textX, Ui.scale(10) + drawY, Ui.titleColor);
                Ui.font.getData().setScale(0.75f, 0.75f);
                Ui.drawText(batch, days, textX, Ui.scale(34) + drawY, new Color(0.25f, 0.25f, 0.25f, 1.0f));
                // The shared font scale is restored to 1 so that text drawn elsewhere afterwards
                // is not at 0.75.
                Ui.font.getData().setScale(1.0f, 1.0f);
                return;
            }
        }
        width = 0;
        height = 0;
    }

    public EpidemicInfoPanel(int x, int y, int width, int height, String text, Color color, Color backgroundColor, Runnable action) {
        super(x, y, width, height, text, color, backgroundColor, action);
    }
}
