/*
 * Shows a full-screen result dialog after a mission, tinted green on success and red on failure.
 * show() arms it and resets its timer, and update() advances that timer while it is active. draw()
 * rebuilds the whole layout every frame, fading and growing the dialog in, and stores the button
 * rectangle it drew. touchDown and touchUp hit-test against that stored rectangle, so they use the
 * geometry from the most recent draw. The dialog closes only when a press both starts and ends
 * inside the button after the first 0.1 seconds.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import game.country.LanguageManager;

/**
 * Event dialog for mission results (success/failure)
 */
public final class MissionResultDialog {

    /**
     * Gates every method; it is cleared only by a completed tap on the button in touchUp.
     */
    public boolean active = false;
    /**
     * Seconds since show(); it keeps growing while active, and draw clamps it when computing
     * animation progress.
     */
    public float elapsed = 0f;
    /**
     * Seconds taken by the fade-in; the size pop uses half of this.
     */
    private static final float ANIM_DURATION = 0.4f;

    // Button state
    public boolean pressed = false;

    // Dialog layout
    public int dialogX, dialogY, dialogW, dialogH;
    /**
     * Written by draw() and read by the touch handlers, so hits are tested against the button as
     * it was last drawn.
     */
    public int btnX, btnY, btnW, btnH;

    // Reusable color instances
    public final Color clrAccent = new Color();
    /**
     * Reused every frame by calling set() instead of allocating; clrAccent is also reused for the
     * ribbon and then for the title colour.
     */
    public final Color clrBtn = new Color();
    public final Color clrBtnText = new Color();
    public final Color clrReward = new Color();

    /**
     * Selects the text keys, colours and icon used throughout draw().
     */
    public boolean won;

    /**
     * Show the dialog
     * @param won true if mission succeeded, false if failed
     */
    public void show(boolean won) {
        this.won = won;
        active = true;
        elapsed = 0f;
        // Clearing pressed keeps a press left over from an earlier showing from completing a tap
        // on this one.
        pressed = false;
        if (won) {
            SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
        } else {
            SoundManager.getInstance().play(SoundManager.SoundType.SELECT);
        }
    }

    /**
     * Handle touch down event
     */
    public void touchDown(int x, int y) {
        if (!active) {
            return;
        }
        // Touches during the first 0.1 seconds after show() are ignored; the same guard is
        // repeated in touchUp.
        if (elapsed < 0.1f) {
            return;
        }
        if (x >= btnX && x <= btnX + btnW && y >= btnY && y <= btnY + btnH) {
            pressed = true;
        }
    }

    /**
     * Handle touch up event
     */
    public void touchUp(int x, int y) {
        if (!active) {
            return;
        }
        if (elapsed < 0.1f) {
            return;
        }
        // Requires the press to have started on the button as well, so a drag onto the button and
        // a release there does not close the dialog.
        if (pressed && x >= btnX && x <= btnX + btnW && y >= btnY && y <= btnY + btnH) {
            active = false;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        }
        // Cleared even when the release is outside the button, which cancels the press.
        pressed = false;
    }

    public void update(float dt) {
        if (!active) {
            return;
        }
        elapsed += dt;
    }

    /**
     * Draw the mission result dialog
     */
    public void draw(SpriteBatch batch) {
        if (!active) {
            return;
        }

        int sw = ScenarioHost.graphics.getWidth();
        int sh = ScenarioHost.graphics.getHeight();

        // Animation progress
        float progress = Math.min(1f, elapsed / ANIM_DURATION);

        // Semi-transparent overlay
        batch.setColor(0, 0, 0, 0.75f * progress);
        // The overlay alpha rises from 0 to 0.75 with progress; for example, at elapsed 0.2
        // progress is 0.5 and the alpha is 0.375.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, sw, sh);

        // Dialog dimensions
        int pad = 40;
        // Recomputed from scratch each frame because dialogW is overwritten further down with the
        // shrunken animated width; reusing the stored value would compound the scale.
        dialogW = MathUtil.fitSize(pad, sw, Ui.scale(500));
        int contentPad = Ui.scale(30);
        int contentPadH = Ui.scale(60);
        // Text wraps within the dialog width minus scale(60) of total horizontal padding.
        int contentW = dialogW - contentPadH;

        // Calculate height
        String resultText = won ? LanguageManager.getString("mission_result_success_desc")
                : LanguageManager.getString("mission_result_fail_desc");

        // Get mission status text
        String titleText = won ? LanguageManager.getString("mission_event_success")
                : LanguageManager.getString("mission_event_fail");

        Ui.bodyFont.getData().setScale(1f, 1f);
        Ui.textLayout.setText(Ui.bodyFont, resultText, Color.WHITE, contentW, Align.center, true);
        // The description is measured wrapped at contentW, so the dialog grows taller with longer
        // text: height is scale(280) plus this value.
        int textHeight = (int) Ui.textLayout.height;

        int height = Ui.scale(280) + textHeight;
        dialogH = height;

        // Animate size
        float sizeScale = 0.85f + 0.15f * Math.min(1f, elapsed / (ANIM_DURATION * 0.5f));
        int dialogWFinal = (int) (dialogW * sizeScale);
        int dialogHFinal = (int) (dialogH * sizeScale);

        // Centred on the scaled size, so the dialog grows outward from the screen centre.
        dialogX = (sw - dialogWFinal) / 2;
        dialogY = (sh - dialogHFinal) / 2;
        dialogW = dialogWFinal;
        dialogH = dialogHFinal;

        batch.setColor(1f, 1f, 1f, progress);

        // Dialog background (green for win, red for lose)
        Color bgTop = won ? new Color(0.05f, 0.12f, 0.05f, 1f) : new Color(0.12f, 0.05f, 0.05f, 1f);
        Color bgBot = won ? new Color(0.2f, 0.7f, 0.2f, 1f) : new Color(0.7f, 0.2f, 0.2f, 1f);
        Ui.drawFramedRect(dialogX, dialogY, dialogW, dialogH, Ui.scale(6), bgTop, bgBot, batch);

        // Gradient overlay
        if (won) {
            batch.setColor(0f, 0.4f, 0f, progress * 0.5f);
        } else {
            batch.setColor(0.4f, 0f, 0f, progress * 0.5f);
        }
        // Inset by the scale(6) frame on each side, so the width and height shrink by scale(12).
        ImageManager.getImage(GameImages.gradientFull3).drawScaled(batch, dialogX + Ui.scale(6), dialogY + Ui.scale(6), dialogW - Ui.scale(12), dialogH - Ui.scale(12));

        int ribbonH = Ui.scale(6);

        // Ribbon at top (Green for win, Red for lose)
        float rR = won ? 0.1f : 0.8f;
        float rG = won ? 0.8f : 0.1f;
        float rB = 0.1f;
        clrAccent.set(rR, rG, rB, progress);
        batch.setColor(clrAccent);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + Ui.scale(6), dialogY + Ui.scale(6), dialogW - Ui.scale(12), ribbonH);
        batch.setColor(Color.WHITE);

        int cy = MathUtil.scaledOffset(30, dialogY, ribbonH);
        int cx = dialogX + contentPad;

        // --- TITLE SECTION ---
        
        int iconSize = Ui.scale(36);
        
        // Mission Status Title - Simple dynamic color
        // Green for success, Red for failure
        Color statusColor;
        if (won) {
            statusColor = new Color(0.2f, 0.9f, 0.2f, progress);
        } else {
            statusColor = new Color(0.9f, 0.2f, 0.2f, progress);
        }
        // clrAccent still holds the ribbon colour at this point; it now takes the title colour.
        clrAccent.set(statusColor);
        
        Ui.titleFont.getData().setScale(1f, 1f);
        Ui.textLayout.setText(Ui.titleFont, titleText);
        // The title width is measured so that the icon, the gap and the text can be centred
        // together as one group.
        int statusW = (int) Ui.textLayout.width;
        
        // Center the group (Icon + Text)
        int groupPadding = Ui.scale(12);
        int totalWidth = iconSize + groupPadding + statusW;
        int startX = LayoutUtil.center(dialogW, totalWidth, 2, dialogX);
        
        // Draw Status Icon
        batch.setColor(1f, 1f, 1f, progress);
        int cyStatusText = cy;
        // The icon sits scale(2) above the title's y position.
        int iconY = cyStatusText - Ui.scale(2);
        
        ImageEntry statusIcon = won ? ImageManager.getImage(GameImages.iconHandshake) : ImageManager.getImage(GameImages.statSkull);
        statusIcon.drawScaled(batch, startX, iconY, iconSize, iconSize);
        
        // Draw title text
        Ui.drawTitleText(batch, titleText, startX + iconSize + groupPadding, cyStatusText, clrAccent);
        
        cy += Ui.scale(40);

        // Ornate divider
        float divR = won ? 0.1f : 0.5f;
        float divG = won ? 0.5f : 0.1f;
        batch.setColor(divR, divG, 0.1f, progress);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, cx, cy, contentW, Ui.scale(2));
        cy += Ui.scale(16);

        // Result description
        Ui.bodyFont.getData().setScale(1f, 1f);
        // The layout has to be rebuilt because the title measurement overwrote Ui.textLayout.
        Ui.textLayout.setText(Ui.bodyFont, resultText, 0, resultText.length(), Color.WHITE, contentW, Align.center, true, null);
        Ui.bodyFont.draw(batch, Ui.textLayout, cx, cy);

        // Advances past the description using the height measured before the title replaced the
        // layout.
        cy = MathUtil.scaledOffset(24, textHeight, cy);

        // Reward/Penalty text
        String rewardText = won ? LanguageManager.getString("mission_result_success_reward")
                : LanguageManager.getString("mission_result_fail_penalty");

        // Color based on result
        float rewardR = won ? 0.2f : 0.9f;
        float rewardG = won ? 0.9f : 0.4f;
        float rewardB = 0.2f;
        clrReward.set(rewardR, rewardG, rewardB, progress);

        // Simple centered text
        Ui.textLayout.setText(Ui.bodyFont, rewardText, clrReward, contentW, Align.center, true);
        Ui.bodyFont.draw(batch, Ui.textLayout, cx, cy);

        Ui.scale(32);

        // "OK" button, colored by outcome
        int btnMinW = Ui.scale(200);
        btnW = btnMinW;
        int btnMinH = Ui.scale(44);
        btnH = btnMinH;
        btnX = LayoutUtil.center(dialogW, btnW, 2, dialogX);
        // Anchored scale(20) above the bottom of the animated dialog, so the button moves with the
        // size pop.
        btnY = dialogY + dialogH - btnH - Ui.scale(20);

        // A pressed button is drawn 2 unscaled pixels lower, and its label shifts with it.
        int shadowOff = pressed ? 2 : 0;

        // Check hover
        int mouseX = ScenarioHost.input.getX();
        int mouseY = ScenarioHost.input.getY();
        // Hover only lightens the fill when the button is not pressed; it has no effect on input.
        boolean hovered = (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH);

        // Button color based on outcome
        if (won) {
            if (hovered && !pressed) {
                 clrBtn.set(0.25f, 0.9f, 0.25f, progress);
            } else {
                 clrBtn.set(0.15f, 0.8f, 0.15f, progress);
            }
        } else {
            if (hovered && !pressed) {
                 clrBtn.set(0.9f, 0.25f, 0.25f, progress);
            } else {
                 clrBtn.set(0.8f, 0.15f, 0.15f, progress);
            }
        }

        Color clrBtnD = won ? new Color(0.1f, 0.4f, 0.1f, progress) : new Color(0.4f, 0.1f, 0.1f, progress);
        Ui.drawFramedRect(btnX, btnY + shadowOff, btnW, btnH, Ui.scale(4), clrBtn, clrBtnD, batch);

        String okText = LanguageManager.getString("btn_ok");
        // A null result, or the key itself coming back, is treated as untranslated and replaced by
        // "OK".
        if (okText == null || okText.equals("btn_ok")) {
            okText = "OK";
        }
        Ui.bodyFont.getData().setScale(1f, 1f);
        Ui.textLayout.setText(Ui.bodyFont, okText);
        int oc = (int) Ui.textLayout.width;
        int oh = (int) Ui.textLayout.height;
        int ocx = LayoutUtil.center(btnW, oc, 2, btnX);
        // shadowOff is included so the label moves down together with the pressed button.
        int ocy = MathUtil.centerOffset(btnH, oh, 2, btnY, shadowOff);
        clrBtnText.set(1f, 1f, 1f, progress);
        Ui.drawText(batch, okText, ocx, ocy, clrBtnText);

        // Resets the batch tint so that later draws are not faded or coloured.
        batch.setColor(Color.WHITE);
    }
}
