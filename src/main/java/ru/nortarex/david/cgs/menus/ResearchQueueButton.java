/*
 * Draws the research button in the menu header: a bevelled dark box with a border, an optional
 * selection tint, and content from the player's research queue. Each draw places it to the right
 * of the header widget and the title label, using the same width rule as ResearchSizedButton so
 * both stay aligned. With a queue it shows the first technology's icon, localized name and a
 * science progress bar. With an empty queue it shows the science icon and a research label.
 * Without a player country only the box is drawn.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.war.ScreenMetrics;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.Technology;
import app.util.MathUtil;
import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ResearchQueueButton extends LabeledButton {
    public final MenuScreen menu;

    public ResearchQueueButton(MenuScreen menu, int w, int h, Color fill, Color text, ToggleResearchPanel action) {
        super(0, 0, w, h, "", fill, text, action);
        this.menu = menu;
    }

    @Override
    public final void draw(SpriteBatch batch, int px, int py) {
        // Placed right of the header widget and the title label
        int hBtnX = this.menu.flagWidget != null ? this.menu.flagWidget.posX : ScreenMetrics.scale(50);
        int hBtnW = this.menu.flagWidget != null ? this.menu.flagWidget.width : ScreenMetrics.scale(24);
        int startX = hBtnX + hBtnW + ScreenMetrics.scale(10);

        // Label slot is at least scale(160), or the title text width plus scale(20) if wider, the
        // same width ResearchSizedButton gives itself.
        int maxLabelW = ScreenMetrics.scale(160);
        if (this.menu.countryLabel != null) {

            ScreenMetrics.glyphLayout.setText(ScreenMetrics.font, this.menu.countryLabel.label);
            maxLabelW = Math.max(maxLabelW, (int) ScreenMetrics.glyphLayout.width + ScreenMetrics.scale(20));
        }

        // With scale returning its argument, a flag at 50 with width 24 gives startX 84; a
        // 100-wide title gives max(160, 120) = 160, so posX = 84 + 160 + 16 = 260.
        posX = startX + maxLabelW + ScreenMetrics.scale(16);

        int absX = px + posX;
        int absY = py + posY;
        float cx = absX;
        float cy = absY;
        int cw = width;
        int ch = height;
        int bw = ScreenMetrics.scale(1);
        int hlH = ScreenMetrics.scale(2);

        batch.setColor(new Color(0.079f, 0.072f, 0.053f, 1.0f));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, absX, absY, cw, ch);

        // Dark strips along the two edges at absX and absY and light strips along the opposite
        // edges below give the box a bevel, inset by the border width.
        batch.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, (int) (cx + bw), (int) (cy + bw), cw - 2 * bw, hlH);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, (int) (cx + bw), (int) (cy + bw), hlH, ch - 2 * bw);

        batch.setColor(new Color(1.0f, 1.0f, 1.0f, 0.25f));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, (int) (cx + bw), (int) (cy + ch - bw - hlH), cw - 2 * bw, hlH);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, (int) (cx + cw - bw - hlH), (int) (cy + bw), hlH, ch - 2 * bw);

        // A one-scaled-pixel border is drawn on all four sides over the bevel.
        batch.setColor(ScreenMetrics.borderColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, absX, absY, cw, bw);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, absX, (int) (cy + ch - bw), cw, bw);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, absX, absY, bw, ch);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, (int) (cx + cw - bw), absY, bw, ch);
        batch.setColor(Color.WHITE);

        if (this.selected) {
            // A faint white overlay marks the selected state.
            batch.setColor((float) 1.0, (float) 1.0, (float) 1.0, (float) 0.1);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, absX, absY, width, height);
            batch.setColor(Color.WHITE);
        }

        GameManager gm = GameManager.getInstance();
        Country c = gm != null ? gm.playerCountry: null;
        if (c != null && c.researchQueue != null && !c.researchQueue.isEmpty()) {
            // Only the head of the queue is shown; if its id resolves to no technology, nothing is
            // drawn over the box.
            Technology t = Technology.getById(c.researchQueue.get(0));
            if (t != null) {
                int icon = Technology.getTechnologyIcon(t);
                int iconSize = ScreenMetrics.scale(24);
                int iconCy = absY + height / 2;
                int iconDrawY = iconCy - iconSize/2;

                batch.setColor((float) 0.0, (float) 0.0, (float) 0.0, (float) 0.6);
                // The icon is drawn twice, first as a 60% black shadow offset by scale(2), then in
                // white on top.
                ImageManager.getImage(icon).drawScaled(batch, absX + ScreenMetrics.scale(12) + ScreenMetrics.scale(2), iconDrawY + ScreenMetrics.scale(2), iconSize, iconSize);

                batch.setColor(Color.WHITE);
                ImageManager.getImage(icon).drawScaled(batch, absX + ScreenMetrics.scale(12), iconDrawY, iconSize, iconSize);
                
                String name = LanguageManager.getString(t.nameKey);

                // The font is shared through ScreenMetrics, so its scale is reduced for the name
                // and restored to 1.0 right after drawing.
                ScreenMetrics.font.getData().setScale(0.85f, 0.85f);
                ScreenMetrics.glyphLayout.setText(ScreenMetrics.font, name);
                float hName = ScreenMetrics.glyphLayout.height;
                // Centres the text vertically on the icon's centre line.
                int nameY = iconCy - (int)hName / 2;
                int nameX = MathUtil.scaledOffset(12, absX, iconSize);
                ScreenMetrics.drawText(batch, name, nameX + ScreenMetrics.scale(8), nameY, Color.WHITE);
                ScreenMetrics.font.getData().setScale(1.0f, 1.0f);

                float cost = Technology.getEffectiveScienceCost(t, c);
                // Clamped to 0..1 so the bar never overruns: 50 points against a cost of 200 gives
                // 0.25, and a quarter of pbW is filled.
                float progress = Math.min(1.0f, Math.max(0.0f, c.sciencePoints / cost));

                // The bar spans the box width less scale(4), sitting scale(2) inside the edge
                // opposite absY.
                int pbH = ScreenMetrics.scale(4);
                int pbW = width - ScreenMetrics.scale(4);
                int pbX = absX + ScreenMetrics.scale(2);
                int pbY = absY + height - pbH - ScreenMetrics.scale(2);

                batch.setColor((float) 0.1, (float) 0.1, (float) 0.1, (float) 1.0);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, pbX, pbY, pbW, pbH);

                batch.setColor(new Color((float) 0.2, (float) 0.6, (float) 1.0, (float) 1.0));
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, pbX, pbY, (int)(pbW * progress), pbH);

                batch.setColor(Color.WHITE);
            }
        } else if (c != null) {

            // Empty or missing queue: same icon-and-label layout, with the science material icon
            // and no progress bar.
            int icon = GameImages.materialScience;
            int iconSize = ScreenMetrics.scale(24);
            int iconCy = absY + height / 2;
            int iconDrawY = iconCy - iconSize/2;

            batch.setColor((float) 0.0, (float) 0.0, (float) 0.0, (float) 0.6);
            ImageManager.getImage(icon).drawScaled(batch, absX + ScreenMetrics.scale(12) + ScreenMetrics.scale(2), iconDrawY + ScreenMetrics.scale(2), iconSize, iconSize);

            batch.setColor(Color.WHITE);
            ImageManager.getImage(icon).drawScaled(batch, absX + ScreenMetrics.scale(12), iconDrawY, iconSize, iconSize);
            
            String name = LanguageManager.getString("ingame_btn_research");

            ScreenMetrics.font.getData().setScale(0.85f, 0.85f);
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.font, name);
            float hName = ScreenMetrics.glyphLayout.height;
            int nameY = iconCy - (int)hName / 2;
            int nameX = MathUtil.scaledOffset(12, absX, iconSize);
            ScreenMetrics.drawText(batch, name, nameX + ScreenMetrics.scale(8), nameY, Color.WHITE);
            ScreenMetrics.font.getData().setScale(1.0f, 1.0f);

        }
    }
}
