/*
 * Draws a modal war report for one WarManager.War and keeps it current each frame. update slides
 * the window toward targetOffset and recomputes the capture caption and the progress bar target.
 * draw dims the whole screen, paints the frame, a dotted grid and the title, then the attacker and
 * defender panels with their loss rows, and the children last. While visible, the window claims
 * every touch point, blocks input during the slide and treats a tap outside its bounds as cancel.
 * The static draw helpers share Ui.glyphLayout, so each one measures its text right before using
 * the result.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.MapActionListener;
import app.war.CellInfo;
import app.war.CountryTemplate;
import app.war.Ui;
import app.war.WarManager;
import app.widget.ProgressBar;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import game.country.Country;
import game.country.GameManager;

/**
 * Modal window reporting the state of a war between an attacker and a defender.
 */
public final class WarReportWindow extends UiWidget {

    /**
     * When null, only the frame, grid and title are drawn, and the capture progress is not
     * updated.
     */
    public WarManager.War battle;
    /**
     * onCancel runs on an outside tap or a non-zero dismiss button, and onClose runs on dismiss
     * button 0.
     */
    public MapActionListener onCancel, onClose;

    // Entry animation
    public float currentOffset;
    public float targetOffset;
    /**
     * While true, touchDown2 swallows every touch and update6 keeps moving currentOffset toward
     * targetOffset, writing it to posY.
     */
    public boolean sliding;

    /**
     * Rebuilt on every capture update; it stays null until the first update with a battle, and
     * draw skips it while null.
     */
    public String captureProgressText;
    public ProgressBar progressBar;
    public CombatIndicatorButton attackerTarget, defenderTarget;

    // ── Palette ─────────────────────────────────────────────────────────
    public static final Color valueColor       = Ui.inkColor;
    public static final Color panelFillColor   = new Color(0.34f, 0.38f, 0.30f, 1f);

    public static final Color accentColor      = Ui.accentColor;
    public static final Color greenColor = new Color(0.16f, 0.52f, 0.2f, 1f);
    public static final Color nameColor        = new Color(0.90f, 0.90f, 0.90f, 1f);
    public static final Color parchmentColor   = new Color(0.9f, 0.86f, 0.77f, 1f);
    public static final Color overlayColor     = new Color(0, 0, 0, 0.45f);

    public static final Color gridColor        = new Color(0.75f, 0.70f, 0.63f, 0.35f);

    // ── Layout ────────────────────────────────────────────────────────────
    public int sideWidth;
    /**
     * The vertical positions below are offsets added to posY in draw, while sideOffset is added to
     * posX and sideWidth sets the width of both combatant panels.
     */
    public int headerY;
    public int attackerStatY;
    public int defenderY;

    public int defenderStatY;
    public int captionY;
    public int sideOffset;
    public int rowSpacing;
    public int lastWidth;

    // ── Draw primitives ───────────────────────────────────────────────────
    public static void drawCombatantPanel(SpriteBatch batch,
            int x, int y, int w, int h,
            CellInfo c, String header) {

        Ui.drawFramedRect(x, y, w, h, Ui.dp(2), parchmentColor, Ui.inkColor, batch);

        // The header tab is at least dp(80) wide and grows to the header text width plus dp(16).
        // It sits on the panel's right edge, inset by a dp(2) margin.
        int fixedHeaderWidth = Ui.dp(80);
        if (Ui.textFont != null) {
            Ui.glyphLayout.setText(Ui.textFont, header);
            fixedHeaderWidth = Math.max(Ui.dp(80), Ui.dp(16) + (int)Ui.glyphLayout.width);
        }
        
        int margin = Ui.dp(2);
        batch.setColor(panelFillColor);
        ImageManager.getImage(GameImages.pixel)
                .drawScaled(batch, x + w - fixedHeaderWidth - margin, y + margin, fixedHeaderWidth, h - margin * 2);
        
        batch.setColor(Color.WHITE);
        // The header is centered using the glyph layout measured above, so nothing may reset
        // Ui.glyphLayout between that measurement and this draw.
        if (Ui.textFont != null) {
            int textCenterX = x + w - (fixedHeaderWidth / 2);
            Ui.drawText(batch, header,
                    textCenterX - (int)(Ui.glyphLayout.width / 2f) - margin,
                    y + h / 2 - (int)(Ui.glyphLayout.height / 2f),
                    nameColor);
        }

        // Flag + Name (Left-aligned)
        ImageEntry flag = ImageManager.getImage(
                CountryFlagManager.getInstance().getFlagIndex(c.tag, c.color));
        // The flag is fitted inside a dp(28) by dp(18) box, keeping its aspect ratio. For example,
        // a 60 by 30 image gets scale min(28 / 60, 18 / 30) ≈ 0.467 and is drawn 28 by 14 when dp
        // is 1. Without an image the box size is used and only the outline is drawn.
        int fw = Ui.dp(28);
        int fh = Ui.dp(18);
        float srcW = flag != null ? (float) flag.width : (float) fw;
        float srcH = flag != null ? (float) flag.height : (float) fh;
        float scale = Math.min(fw / srcW, fh / srcH);
        fw = Math.round(srcW * scale);
        fh = Math.round(srcH * scale);
        int flagX = LayoutUtil.alignCenter(Ui.dp(28), fw, 2, Ui.dp(8) + x);
        int flagY = y + h / 2 - fh / 2;
        if (flag != null)
            flag.drawScaled(batch, flagX, flagY, fw, fh);
        Ui.drawOutline(flagX, flagY, fw, fh, Ui.dp(1), Ui.inkColor, batch);

        if (Ui.headerFont != null) {
            // The name is upper-cased and measured with the header font so that its height can
            // center it vertically.
            Ui.glyphLayout.setText(Ui.headerFont, c.getName().toUpperCase());
            Ui.drawTitleText(batch, c.getName().toUpperCase(),
                    Ui.dp(8) + MathUtil.addScaled(8, x, Ui.dp(28)), y + h / 2 - (int)(Ui.glyphLayout.height / 2f),
                    Ui.inkColor);
        }
    }

    public static void drawStatRow(SpriteBatch batch,
            int cx, int barY, long procF, long procT) {

        // Icon first, then value
        int iconSize = Ui.dp(20);
        int gap = Ui.dp(6);
        
        String t1 = formatThousands(procF);
        String t2 = formatThousands(procT);

        int ty = barY + iconSize / 2;

        batch.setColor(Color.WHITE);
        // Infantry, then tanks
        ImageManager.getImage(GameImages.resourceInfantry).drawScaled(batch, cx, barY, iconSize, iconSize);
        // The first value is measured so the tank icon can start dp(20) after it; without a text
        // font a width of dp(40) is assumed.
        int w1 = Ui.dp(40);
        if (Ui.textFont != null) {
            Ui.glyphLayout.setText(Ui.textFont, t1);
            Ui.drawText(batch, t1, cx + iconSize + gap, ty - (int)(Ui.glyphLayout.height / 2f), accentColor);
            w1 = (int)Ui.glyphLayout.width;
        }
        
        int xPos = cx + iconSize + gap + w1 + Ui.dp(20);

        batch.setColor(Color.WHITE);
        ImageManager.getImage(GameImages.resourceTank).drawScaled(batch, xPos, barY, iconSize, iconSize);
        if (Ui.textFont != null) {
            Ui.glyphLayout.setText(Ui.textFont, t2);
            Ui.drawText(batch, t2, xPos + iconSize + gap, ty - (int)(Ui.glyphLayout.height / 2f), valueColor);
        }
    }

    /**
     * Groups digits in threes with spaces, counting from the right. For example, 1234567 becomes 1
     * 234 567, while 999 stays 999 because no space is added before the first digit.
     */
    public static String formatThousands(long n) {
        String s = String.valueOf(n);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            sb.insert(0, s.charAt(i));
            count++;
            if (count % 3 == 0 && i > 0) {
                sb.insert(0, " ");
            }
        }
        return sb.toString();
    }

    // ── Input ─────────────────────────────────────────────────────────────
    @Override
    public boolean touchDown2(int x, int y) {
        // A hidden window lets touches pass through.
        if (!visible)
            return false;
        if (sliding)
            return true; // Block all input during animation
        // The bounds are inclusive, so a touch on the edge counts as inside and goes to the
        // children through the superclass.
        if (x < posX || x > posX + width || y < posY || y > posY + height) {
            if (onCancel != null)
                onCancel.run();
            setVisible(false);
            return true;
        }
        return super.touchDown2(x, y);
    }

    // ── Draw ──────────────────────────────────────────────────────────────
    @Override
    public void draw(SpriteBatch batch) {
        if (!visible)
            return;

        // The translucent overlay covers the whole screen, not only the window, and is drawn
        // before the frame.
        batch.setColor(overlayColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
        batch.setColor(Color.WHITE);

        Ui.drawWindowFrame(batch, posX, posY, width, height);

        // Grid
        batch.setColor(gridColor);
        int s = Ui.dp(14);
        int dotSize = Ui.dp(2);
        int m = Ui.dp(8);
        // A grid dot is drawn every s pixels, starting half a step inside the margin m and
        // stopping before the far margin, in window-local coordinates shifted by posX and posY.
        for (int x = m + s / 2; x < width - m; x += s)
            for (int y = m + s / 2; y < height - m; y += s)
                ImageManager.getImage(GameImages.pixel)
                        .drawScaled(batch, posX + x, posY + y, dotSize, dotSize);

        batch.setColor(Color.WHITE);

        // Title
        int ty = posY + Ui.dp(24);
        // The title is centered in a dp(42) band starting dp(24) below the top, with an accent
        // underline one third of the window wide along the band's bottom.
        Ui.drawCenteredText(batch, "W A R   R E P O R T", posX + width / 2, ty + Ui.dp(42) / 2,
                valueColor);
        int dw = width / 3;
        batch.setColor(accentColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, posX + width / 2 - dw / 2,
                ty + Ui.dp(42), dw, Ui.dp(3));
        batch.setColor(Color.WHITE);

        if (battle != null) {

            int py = posY;
            int px = posX + sideOffset;
            drawCombatantPanel(batch, px, py + headerY, sideWidth, Ui.dp(36), battle.from, "ATTACKER");
            drawStatRow(batch, px, py + attackerStatY, battle.attackerCasualties, battle.attackerEquipLoss);
            drawCombatantPanel(batch, px, py + defenderY, sideWidth, Ui.dp(36), battle.to, "DEFENDER");
            drawStatRow(batch, px, py + defenderStatY, battle.defenderCasualties, battle.defenderEquipLoss);

            if (Ui.textFont != null && captureProgressText != null) {
                Ui.glyphLayout.setText(Ui.textFont, captureProgressText);
                Ui.drawText(batch, captureProgressText, posX + width / 2 - (int)(Ui.glyphLayout.width / 2f), posY + captionY, Ui.inkColor);
            }
        }

        // Children are drawn last, on top of the report, and null or hidden ones are skipped.
        for (Widget wA : children) {
            if (wA != null && wA.visible)
                wA.draw(batch, 0, 0);
        }
        batch.setColor(Color.WHITE);
    }

    @Override
    public boolean contains2(int x, int y) {
        // Reports a hit for any point while visible, so the window claims every point while it is
        // shown.
        return visible;
    }

    /** Each frame: the slide-in step and the capture progress, see {@link #update6}. */
    @Override
    public void update(float delta) {
        update6(delta);
    }

    public void update6(float delta) {
        if (sliding) {
            currentOffset = MathUtil.approach(targetOffset, currentOffset, 15.0f, delta, currentOffset);
            setPosY((int) currentOffset);
            // Once the offset is within one pixel of the target it snaps there and sliding ends,
            // which unblocks input; each step writes the truncated offset to posY.
            if (Math.abs(currentOffset - targetOffset) < 1.0f) {
                currentOffset = targetOffset;
                setPosY((int) currentOffset);
                sliding = false;
            }
        }
        // Capture progress is recomputed every frame, even while sliding, before the superclass
        // update.
        updateCaptureProgress();
        super.update(delta);
    }

    /** Same as {@link #updateCaptureProgress}. */
    public void refresh() {
        updateCaptureProgress();
    }

    public void updateCaptureProgress() {
        if (battle == null)
            return;

        // Capture progress combines two factors:
        // - HP loss
        // - War exhaustion (weighted by half)
        // Reaching 75% gives full capture progress (100%)

        float threshold = 0.75f;

        // 1. Calculate effective losses (0.0 to 1.0)
        float aHP = 1.0f - ((float) battle.from.pixels / Math.max(1, battle.from.originalPixels));
        // Each side's loss is the share of its original pixels it has lost; Math.max(1, ...) keeps
        // a zero original count from dividing by zero.
        float dHP = 1.0f - ((float) battle.to.pixels / Math.max(1, battle.to.originalPixels));

        // A country missing from the map counts as having no exhaustion.
        Country attacker = (Country) GameManager.getInstance().countries.get(battle.from.key);
        Country defender = (Country) GameManager.getInstance().countries.get(battle.to.key);

        float aExh = attacker != null ? attacker.getWarExhaustion() : 0.0f;
        float dExh = defender != null ? defender.getWarExhaustion() : 0.0f;

        // Combined progress (losses + exhaustion)
        float aCapture = aHP + (aExh * 0.5f);
        float dCapture = dHP + (dExh * 0.5f);

        float cprog;

        // The side with the larger combined value is the one being captured, and its opponent's
        // name leads the caption; a tie goes to the attacker. For example, a defender at 120 of
        // 200 pixels with exhaustion 0.2 gives 0.4 + 0.1 = 0.5 against an attacker's 0.1, so the
        // caption shows the attacker's name with 0.5 / 0.75 = 66%.
        if (dCapture >= aCapture) {
            float captureStatus = dCapture / threshold;
            captureProgressText = LayoutUtil.appendNumber(new StringBuilder().append(battle.from.getName())
                    .append(" CAPTURE PROGRESS: "), (int) (captureStatus * 100), "%");
            cprog = captureStatus;
        } else {
            float captureStatus = aCapture / threshold;
            captureProgressText = LayoutUtil.appendNumber(new StringBuilder().append(battle.to.getName())
                    .append(" CAPTURE PROGRESS: "), (int) (captureStatus * 100), "%");
            cprog = captureStatus;
        }

        // Only the bar value is clamped to 0..1. The caption uses the raw ratio, so it exceeds
        // 100% once a combined value passes 0.75.
        cprog = Math.max(0.0f, Math.min(1.0f, cprog));

        if (progressBar != null) {
            progressBar.setTargetProgress(cprog);
        }
    }
}
