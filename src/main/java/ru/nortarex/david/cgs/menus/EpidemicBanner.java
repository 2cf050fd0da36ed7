/*
 * Draws a skull badge for the player country's epidemic that slides in while Country.hasEpidemic
 * is true and slides out otherwise, fading with its offset. Each frame it eases slideOffset and
 * drops its width to 0 while hidden. It then draws a stacked shadow, a pulsing red glow, the orb,
 * the skull and the ticks left. When selected, it adds a tooltip with the epidemic figures. Clicks
 * run the EpidemicStopAction given to the constructor.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.ui.Tooltip;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.Ui;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class EpidemicBanner extends LabeledButton {

    public final MenuScreen menu;
    /**
     * Horizontal shift in pixels from posX: 0 is fully shown and dp(60) fully hidden. It starts
     * hidden.
     */
    public float slideOffset;

    public EpidemicBanner(MenuScreen menu, int x, int y, int width, int height, Color backgroundColor, Color textColor, EpidemicStopAction action) {
        super(x, y, width, height, null, backgroundColor, textColor, action);
        this.menu = menu;
        this.slideOffset = Ui.dp(60);
    }

    @Override
    public void draw(SpriteBatch j, int offsetX, int offsetY) {
        GameManager gm = GameManager.getInstance(); // Cache singleton
        // Width 0 collapses the banner until a game with a player country exists.
        if (gm == null) { width = 0; return; }
        Country p = gm.playerCountry; // Cache country
        if (p == null) { width = 0; return; }

        if (p.hasEpidemic)
            slideOffset += (0f - slideOffset) * 8f * ScenarioHost.graphics.getDeltaTime();
        else
            slideOffset += (Ui.dp(60) - slideOffset) * 8f * ScenarioHost.graphics.getDeltaTime();

        int sz = Ui.dp(40);

        // Treated as hidden once more than dp(55) out, where the alpha would already be below
        // about 0.08.
        if (slideOffset > Ui.dp(55)) { width = 0; return; }

        width = sz;
        int drawX = posX + (int)slideOffset + offsetX;
        int drawY = posY + offsetY;

        // Opacity falls linearly with the offset; an offset of dp(30) gives 0.5.
        float visAlpha = 1f - (slideOffset / Ui.dp(60));
        int sW = (int)(sz * 1.5f), sH = Ui.dp(64);
        int sX = drawX + sz / 2 - sW / 2;
        // The shadow and glow sit at a fixed height of dp(45) plus offsetY, not at posY.
        int sY = Ui.dp(45) + offsetY;

        j.setColor(0f, 0f, 0f, visAlpha);
        // The shadow gradient is drawn four times to build up darkness.
        for (int i = 0; i < 4; i++)
            ImageManager.getImage(GameImages.gradientFull3).draw(j, sX, sY, sW, sH, false);

        // Pulse swings between 0 and 1 with a period of about 2.1 seconds (sine at 3 radians per
        // second). The glow alpha maps it to 0.5..1, then scales it by visAlpha.
        float pulse = 0.5f + 0.5f * (float)Math.sin(System.currentTimeMillis() / 1000.0f * 3.0);
        float rA = (0.5f + 0.5f * pulse) * visAlpha;
        int rW = (int)(sz * 2.2f), rH = Ui.dp(64);
        int rX = drawX + sz / 2 - rW / 2;
        int rY = Ui.dp(45) + offsetY;

        j.setColor(0.8f, 0f, 0f, rA);
        ImageManager.getImage(GameImages.gradientFull).draw(j, rX, rY, rW, rH, false);

        j.setColor(1f, 1f, 1f, visAlpha);
        if (menu.orbRenderer != null) {
            menu.orbRenderer.drawOrb(j, drawX, drawY, sz, 0f, 0f, 0f, selected);
        } else {
            Ui.drawRect(j, drawX, drawY, sz, sz);
        }

        j.setColor(Color.WHITE);
        j.setColor(1f, 1f, 1f, visAlpha);

        ImageManager.getImage(GameImages.statSkull).drawScaled(j, drawX + Ui.dp(8), drawY + Ui.dp(8), sz - Ui.dp(8) * 2, sz - Ui.dp(8) * 2);

        j.setColor(Color.WHITE);

        int daysLeft = p.epidemicTicksLeft;
        String dTxt = LayoutUtil.formatTicks(p.epidemicTicksLeft, "");
        // The shared font is shrunk for the counter and reset to 1 afterwards, since later text
        // uses the same font scale.
        Ui.font.getData().setScale(0.8f, 0.8f);
        Ui.glyphLayout.setText(Ui.font, dTxt);
        Ui.drawText(j, dTxt, drawX + sz / 2 - (int)Ui.glyphLayout.width / 2,
                drawY + sz / 2 - (int)Ui.glyphLayout.height / 2, Color.WHITE);
        Ui.font.getData().setScale(1f, 1f);

        if (selected) {
            // The tooltip joins the title with the gold lost, manpower drained, manpower left and
            // ticks left, each number prefixed by its localized label. The result is passed
            // through the ingame_days_unit template.
            String ko = LanguageManager.getString("ingame_epidemic_title") + "\n\n"
                    + MathUtil.formatTemplate("ingame_days_unit", new StringBuilder()
                    .append(LanguageManager.getString("ingame_gold_spent")).append(Ui.formatNumber(p.totalGoldLostToEpidemic))
                    .append(LanguageManager.getString("ingame_deaths")).append(Ui.formatNumber(p.currentManpowerDrained))
                    .append(LanguageManager.getString("ingame_people_left")).append(Ui.formatNumber(p.manpower))
                    .append(LanguageManager.getString("ingame_days_left")).append(daysLeft));
            Tooltip.showTooltip(j, ko);
        }
    }
}
