/*
 * Draws the current RewardGenerator mission as a panel with an icon and accent colour per reward
 * type. It holds a progress line of the player's current value against the target in bonus, and a
 * smaller line with the time left. The goal sentence becomes the widget tooltip. Position and size
 * are recomputed every frame from the measured text, so the bounds follow the longest line. The
 * shared font scale is changed for measuring and drawing and restored to 1 at the end.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.Ui;
import app.widget.Widget;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.RewardGenerator;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Floating panel showing live mission progress at the right screen edge.
 * Auto-hides (empty bounds) when rewardType == -1.
 */
public final class MissionTrackerPanel extends Widget {

    public MissionTrackerPanel(int x, int y, int w, int h, boolean resizable, boolean visible) {
        super(x, y, w, h, resizable, visible);
    }

    @Override
    public void draw(SpriteBatch j, int offsetX, int offsetY) {
        RewardGenerator gen = RewardGenerator.getInstance();
        if (gen.rewardType == -1) {
            width = 0; height = 0;
            return;
        }

        GameManager gm = GameManager.getInstance();
        // Both values are truncated to whole numbers for display; a value of 12.7 against a bonus
        // of 50 reads 12 / 50.
        float val = gen.getRewardValue(gm.playerCountry);
        float bonus = gen.bonus;

        String str0 = LanguageManager.getString("mission_event_title");
        String str1, str2;

        // Reward type 0 has three economy modes (income, upgrades bought, clicks), each with its
        // own labels. Any other mode uses the generic tracker label and the mission title as
        // tooltip.
        if (gen.rewardType == 0) {
            if (gen.mode == 0) {
                str1 = LanguageManager.getString("ingame_income_label") + (long)val + " / " + (long)bonus;
                str2 = LanguageManager.getString("ingame_eco_income_goal") + (long)bonus;
            } else if (gen.mode == 1) {
                str1 = LanguageManager.getString("ingame_upgrades_label") + (long)val + " / " + (long)bonus;
                str2 = LanguageManager.getString("ingame_eco_buy_goal") + (long)bonus + LanguageManager.getString("ingame_eco_buy_suffix");
            } else if (gen.mode == 2) {
                str1 = LanguageManager.getString("ingame_clicks_label") + (long)val + " / " + (long)bonus;
                str2 = LanguageManager.getString("ingame_eco_click_goal") + (long)bonus + LanguageManager.getString("ingame_eco_click_suffix");
            } else {
                StringBuilder builder = new StringBuilder();
                MathUtil.appendLabel("mission_tracker_eco", ": ", builder);
                str1 = builder.append((long)val).append(" / ").append((long)bonus).toString();
                str2 = str0;
            }
        } else if (gen.rewardType == 1) {
            StringBuilder builder = new StringBuilder();
            MathUtil.appendLabel("mission_tracker_exp", ": ", builder);
            str1 = builder.append((long)val).append(" / ").append((long)bonus).toString();
            str2 = LanguageManager.getString("ingame_expansion_goal") + (long)bonus;
        } else if (gen.rewardType == 2) {
            StringBuilder builder = new StringBuilder();
            MathUtil.appendLabel("mission_tracker_dip", ": ", builder);
            str1 = builder.append((long)val).append(" / ").append((long)bonus).toString();
            str2 = LanguageManager.getString("ingame_diplo_friend_goal") + (long)bonus + LanguageManager.getString("ingame_diplo_friend_suffix");
        } else {
            // An unknown reward type shows an empty progress line.
            str1 = "";
            str2 = str0;
        }

        // fixedIncome is read as days left and split into 365-day years, so 800 becomes 2 years
        // and 70 days.
        int remDays = gen.fixedIncome;
        int remYears = remDays / 365;
        int remD = remDays % 365;
        String bl0 = LanguageManager.formatString("mission_tracker_time", ""+remYears, ""+remD);

        int dp4 = Ui.dp(4), dp6 = Ui.dp(6), dp8 = Ui.dp(8), dp10 = Ui.dp(10), dp12 = Ui.dp(12),
                dp32 = Ui.dp(32), dp34 = Ui.dp(34), dp20 = Ui.dp(20), dp2 = Ui.dp(2), hDp = Ui.dp(60), dp64 = Ui.dp(64), dp45 = Ui.dp(45);

        // Each line is measured at the scale it is drawn with below (0.85 and 0.75), so the width
        // fits the wider one.
        Ui.font.getData().setScale(0.85f, 0.85f);
        Ui.glyphLayout.setText(Ui.font, str1);
        int wid1 = (int) Ui.glyphLayout.width;

        Ui.font.getData().setScale(0.75f, 0.75f);
        Ui.glyphLayout.setText(Ui.font, bl0);
        int wid2 = (int) Ui.glyphLayout.width;

        // Width is three dp(12) margins, plus the wider text, dp(32) for the icon and an extra
        // dp(20).
        int horzW = dp12*3 + (Math.max(wid1, wid2) + dp32) + dp20;

        int posY = dp45 + dp64 + dp10;
        // Right-aligned so the extra dp(20) lies past the screen edge. The top sits below a dp(45)
        // + dp(64) band, with dp(10) of space.
        int posX = Ui.screenWidth - horzW + dp20;

        // Bounds and tooltip are rewritten every frame, so they change along with the text.
        this.posX   = posX; this.posY = posY;
        this.width  = horzW; this.height = hDp;
        this.tooltip = str2;

        j.setColor(Color.WHITE);
        int drawX = posX + offsetX;
        int drawY = posY + offsetY;
        Ui.drawPanel(drawX, drawY, horzW, hDp, dp4, Ui.colorTop, Ui.colorBottom, j);

        // Accent is gold with the money icon for economy and any other type, red with swords for
        // type 1, and blue with a handshake for type 2.
        Color acCol = new Color(0.8f, 0.65f, 0.2f, 1f);
        int icon = GameImages.menuAttachMoney;
        if (gen.rewardType == 1) { acCol.set(0.8f, 0.3f, 0.3f, 1f); icon = GameImages.decoSwords; }
        else if (gen.rewardType == 2) { acCol.set(0.3f, 0.6f, 0.9f, 1f); icon = GameImages.iconHandshake; }

        // Layers are an accent-tinted gradient at 15 percent, then a faint dark overlay, then a
        // solid accent bar dp(6) wide at the left edge.
        j.setColor(acCol.r, acCol.g, acCol.b, 0.15f);
        ImageManager.getImage(GameImages.gradientHorizontalLeftRight).drawScaled(j, drawX + dp4, drawY + dp4, horzW - dp8, hDp - dp8);

        j.setColor(0f, 0f, 0f, 0.1f);
        ImageManager.getImage(GameImages.gradientFull3).drawScaled(j, drawX + dp2, drawY + dp2, horzW - dp4, hDp - dp4);

        j.setColor(acCol);
        ImageManager.getImage(GameImages.pixel).drawScaled(j, drawX + dp4, drawY + dp4, dp6, hDp - dp8);
        j.setColor(Color.WHITE);

        ImageManager.getImage(icon).drawScaled(j, drawX + dp12 + dp6, LayoutUtil.centerOffset(hDp, dp32, 2, drawY), dp32, dp32);

        // The text column starts after the icon: two dp(12) margins, the dp(32) icon and dp(6).
        int bX = drawX + dp12 * 2 + dp32 + dp6;

        Ui.font.getData().setScale(0.85f, 0.85f);
        Ui.drawText(j, str1, bX, drawY + dp10, Ui.labelColor);

        Ui.font.getData().setScale(0.75f, 0.75f);
        Ui.drawText(j, bl0, bX, drawY + dp34, new Color(0.25f, 0.25f, 0.25f, 1f));

        Ui.font.getData().setScale(1f, 1f);
    }
}
