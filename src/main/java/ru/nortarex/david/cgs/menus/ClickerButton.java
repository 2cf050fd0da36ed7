/*
 * Draws a round clicker button whose look follows one of three player-country timers chosen by
 * clickerType. Each timer has an active end time, a cooldown end time and a pause flag on Country.
 * Every draw reads those values against the wall clock. While a gold or diplomatic clicker runs,
 * it spawns floating gain numbers through MenuScreen.spawnText. It then layers the orb, a centre
 * image and a countdown. Clicks go to the ClickerBoostUpdater given to the constructor.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.ui.OrbRenderer;
import app.util.MathUtil;
import app.war.Ui;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ClickerButton extends LabeledButton {

    public final MenuScreen menu;
    public final int clickerType;
    /**
     * Wall-clock time of the last floating number, so numbers appear at most once per 100 ms. For
     * types 0 and 1 it is reset on every idle frame, so the first number after a restart waits a
     * full interval.
     */
    public long lastClickTime = 0;

    public final OrbRenderer icon;
    /**
     * Needs at least six entries when icon is not null. Indices 0 to 2 are the orb colour while
     * running; 3 to 5 are the colour when idle.
     */
    public final float[] iconTint;
    /**
     * Image id drawn in the centre whenever the clicker is not running.
     */
    public final int defaultFrame;

    public ClickerButton(MenuScreen menu, int x, int y, int width, int height, Color backgroundColor, Color textColor, ClickerBoostUpdater action, int clickerType, OrbRenderer icon, float[] iconTint, int defaultFrame) {
        super(x, y, width, height, null, backgroundColor, textColor, action);
        this.menu = menu;
        this.clickerType = clickerType;
        this.icon = icon;
        this.iconTint = iconTint;
        this.defaultFrame = defaultFrame;
    }

    @Override
    public void draw(SpriteBatch j, int offsetX, int offsetY) {
        GameManager gm = GameManager.getInstance();
        // Nothing is drawn until a game with a player country exists.
        if (gm == null) return;
        Country ls = gm.playerCountry;
        if (ls == null) return;

        long now = System.currentTimeMillis();
        // A stopped game (paused flag, or speed 0 or less) halts the floating numbers but not the
        // timers drawn below.
        boolean isPaused = gm.paused || gm.gameSpeed <= 0;

        // Timer state of this clicker: 1 = diplomatic, 2 = military, anything else = gold
        long activeEnd = (clickerType == 1) ? ls.diploClickerActiveEnd : (clickerType == 2) ? ls.milClickerActiveEnd : ls.autoclickerActiveEnd;
        long cooldownEnd = (clickerType == 1) ? ls.diploClickerCooldownEnd : (clickerType == 2) ? ls.milClickerCooldownEnd : ls.autoclickerCooldownEnd;
        boolean timerPaused = (clickerType == 1) ? ls.isDiploClickerPaused : (clickerType == 2) ? ls.isMilClickerPaused : ls.isAutoclickerPaused;

        // Shared particle emission logic
        boolean emitting = (clickerType == 0 || clickerType == 1) && activeEnd > now && !timerPaused && !isPaused;
        // Only the gold (0) and diplomatic (1) clickers spawn numbers, and only while running,
        // unpaused and with the game moving. The military clicker never does.
        if (!emitting) {
            // Restart the emission timer while the clicker is idle
            if (clickerType == 0 || clickerType == 1) lastClickTime = now;
        } else if (now - lastClickTime >= 100) {
            lastClickTime = now;
            // The spawn point is the button centre shifted by a random amount on each axis.
            float rx = (float) MathUtil.randomOffset(12, 6);
            float ry = (float) MathUtil.randomOffset(12, 6);

            if (clickerType == 0) {
                float multiplier = EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0f;
                // Gold gain is worker efficiency times click gold power times the epoch multiplier
                // (1 when no epoch is active), truncated. Efficiency 2, power 5 and multiplier 1.5
                // give +15.
                long gain = (long) (ls.getWorkerEfficiency() * (ls.getClickGoldPower() * multiplier));
                menu.spawnText(width / 2 + posX + rx, height / 2 + posY + ry, "+" + gain, new Color(1f, 0.85f, 0.2f, 1f), GameImages.menuAttachMoney);
            } else {
                long growth = ls.diplomatLevel;
                float eMult = EpochState.getInstance().getSpeedMultiplier();
                // A diplomatic multiplier above 1 is doubled, and the shown gain never drops below
                // 1. Level 3 with multiplier 1.5 gives 3 × 3.0 = +9, and level 0 still shows +1.
                if (eMult > 1.0f) eMult *= 2.0f;
                long finalGain = Math.max(1, (long) (growth * eMult));
                menu.spawnText(width / 2 + posX + rx, height / 2 + posY + ry, "+" + finalGain, new Color(0.1f, 0.6f, 0.9f, 1f), GameImages.iconHandshake);
            }
        }

        // Disabled buttons draw the orb, image and timer 2 pixels lower.
        int pressOff = disabled ? 2 : 0;

        // Shared Orb Rendering Context
        if (icon != null) {
            boolean isRunning = activeEnd > now && !timerPaused;
            boolean isWaiting = now < cooldownEnd;
            boolean lit = selected && !disabled;

            // Running takes priority over cooldown. The running colour brightens when selected but
            // is clamped at 1, while the idle colour below is brightened without a clamp.
            if (isRunning) {
                float r = iconTint[0], g = iconTint[1], b = iconTint[2];
                if (lit) {
                    r = Math.min(1f, r + 0.05f); g = Math.min(1f, g + 0.10f); b = Math.min(1f, b + 0.15f);
                }
                icon.drawOrb(j, posX + offsetX, posY + offsetY + pressOff, width, r, g, b, true);
            } else if (isWaiting) {
                // A clicker on cooldown is grey whatever its tint, slightly lighter when selected.
                float grayVal = lit ? 0.45f : 0.3f;
                icon.drawOrb(j, posX + offsetX, posY + offsetY + pressOff, width, grayVal, grayVal, grayVal, false);
            } else {
                float r = iconTint[3], g = iconTint[4], b = iconTint[5];
                if (lit) { r += 0.15f; g += 0.15f; b += 0.15f; }
                icon.drawOrb(j, posX + offsetX, posY + offsetY + pressOff, width, r, g, b, false);
            }
        }

        int btnIcon = timerPaused ? GameImages.pauseClicker : GameImages.playClicker;

        // The centre image is playClicker tinted with MenuScreen.activeColor only while running.
        // In every other state it falls back to defaultFrame, grey on cooldown and near-white
        // otherwise.
        Color iconColor = new Color(1f, 1f, 1f, 0.9f);
        if (activeEnd > now && !timerPaused) {
            iconColor = MenuScreen.activeColor;
        } else if (now < cooldownEnd) {
            iconColor = Color.GRAY;
            btnIcon = defaultFrame;
        } else {
            btnIcon = defaultFrame;
        }

        // Inset of the centre image from each edge, so the image spans the button size minus twice
        // this margin.
        int p = Ui.dp(12);

        j.setColor(iconColor);

        ImageManager.getImage(btnIcon).drawScaled(j, posX + offsetX + p, posY + offsetY + p + pressOff, width - p*2, height - p*2);

        // Reset so later drawing with this batch is not tinted.
        j.setColor(Color.WHITE);

        // A paused clicker shows its stored remaining time, which stays fixed while paused. A
        // running one shows activeEnd minus now, and a cooldown shows its time left in light grey.
        if (activeEnd > now || timerPaused) {
            long rem = timerPaused ? ((clickerType == 1) ? ls.diploClickerPausedRemainingMs : (clickerType == 2) ? ls.milClickerPausedRemainingMs : ls.autoclickerPausedRemainingMs) : (activeEnd - now);
            if (icon != null) icon.drawTimer(j, posX + offsetX, posY + offsetY + pressOff, width, rem, Color.WHITE);
        } else if (now < cooldownEnd) {
            long rem = cooldownEnd - now;
            if (icon != null) icon.drawTimer(j, posX + offsetX, posY + offsetY + pressOff, width, rem, Color.LIGHT_GRAY);
        }
    }
}
