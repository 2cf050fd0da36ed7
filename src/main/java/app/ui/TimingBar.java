/*
 * Runs a timing minigame: a cursor bounces across a bar from 0 to 1, and a hit is scored by where
 * the cursor is. advance moves the cursor each frame, and it moves slower inside the green zone.
 * registerHit returns 4.0 in the green zone (0.35–0.65) and raises the combo. It returns 1.25 in
 * the yellow zone (0.225–0.775) and 0.4 elsewhere, and both of those reset the combo and the
 * speed. draw paints zones that match these thresholds, plus the cursor and the combo count.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.util.MathUtil;
import app.war.Ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class TimingBar {
    public float position;
    public float speed;
    public int direction;
    public int combo;
    public boolean pressed;

    public final void setPressed(boolean down) {
        // Only the change from held to released resets the round: cursor to the middle, moving
        // right at base speed 0.45, with no combo. Pressing, or releasing again, changes nothing
        // but the flag.
        if (!down && this.pressed) {
            this.position = 0.5f;
            this.speed = 0.45f;
            this.direction = 1;
            this.combo = 0;
            this.pressed = false;
        }
        this.pressed = down;
    }

    public final void advance(float dt) {
        // The cursor moves slower while it is inside the green zone
        float boost = 1.0f;
        if (this.position >= 0.35f && this.position <= 0.65f) {
            // Inside the green zone the cursor moves at 65% of its speed.
            boost = 0.65f;
        }
        this.position = MathUtil.advanceBounce(this.speed * boost, this.direction, dt, this.position);
        // An overshoot is clamped to the end of the bar and the direction flips, so the cursor
        // never leaves the range 0 to 1.
        if (this.position >= 1.0f) {
            this.position = 1.0f;
            this.direction = -1;
        } else if (this.position <= 0.0f) {
            this.position = 0.0f;
            this.direction = 1;
        }
    }

    public final float registerHit() {
        if (this.position >= 0.35f && this.position <= 0.65f) {
            this.combo++;
            // The speed is recomputed from the new combo count, so each consecutive green hit can
            // change how fast the cursor moves.
            this.speed = MathUtil.mapRange(this.combo, 0.05f, 0.45f, 1.1f);
            return 4.0f;
        }
        // The yellow band contains the green one, so it is checked second: 0.5 scores 4.0, while
        // 0.3 falls through to 1.25.
        if (this.position >= 0.225f && this.position <= 0.775f) {
            this.combo = 0;
            this.speed = 0.45f;
            return 1.25f;
        }
        this.combo = 0;
        this.speed = 0.45f;
        return 0.4f;
    }

    public final void draw(SpriteBatch b) {
        int screenW = Ui.screenWidth;
        int screenH = Ui.screenHeight;
        int barW = app.war.Ui.scale(300);
        int barH = app.war.Ui.scale(24);
        int barX = (screenW - barW) / 2;
        int barY = screenH - app.war.Ui.scale(120);
        b.setColor(new Color(0.7f, 0.2f, 0.2f, 1.0f));
        ImageManager.getImage(GameImages.pixel).drawScaled(b, barX, barY, barW, barH);
        float fw = barW;
        b.setColor(new Color(0.85f, 0.75f, 0.2f, 1.0f));
        // The zone rectangles match the hit thresholds: for barW 300, yellow starts 67 in and is
        // 164 wide (0.225 to 0.775), and green starts 105 in and is 89 wide (0.35 to 0.65).
        ImageManager.getImage(GameImages.pixel).drawScaled(b, barX + (int)(fw * 0.225f), barY, (int)(fw * 0.54999995f), barH);
        b.setColor(new Color(0.2f, 0.75f, 0.3f, 1.0f));
        ImageManager.getImage(GameImages.pixel).drawScaled(b, barX + (int)(fw * 0.35f), barY, (int)(fw * 0.29999998f), barH);
        b.setColor(Color.WHITE);
        app.war.Ui.drawBorder(barX, barY, barW, barH, app.war.Ui.scale(2), app.war.Ui.outlineColor, b);
        // Position 0.5 on a 300-wide bar puts the cursor centre at barX + 150; the cursor is 4
        // scaled units wide and reaches 4 above and below the bar.
        int curX = (int)(fw * this.position) + barX;
        int curW = app.war.Ui.scale(4);
        int curExtra = app.war.Ui.scale(4);
        b.setColor(Color.WHITE);
        ImageManager.getImage(GameImages.pixel).draw(b, curX - curW / 2, barY - curExtra, curW, barH + curExtra * 2, false);
        app.war.Ui.drawBorder(curX - curW / 2, barY - curExtra, curW, barH + curExtra * 2, app.war.Ui.scale(1), app.war.Ui.outlineColor, b);
        b.setColor(Color.WHITE);
        // The combo text appears only after at least one green hit in a row; the font is drawn at
        // 0.8 scale and set back to 1 afterwards.
        if (this.combo > 0) {
            String comboText = "COMBO: x" + this.combo;
            Ui.font.getData().setScale(0.8f, 0.8f);
            app.war.Ui.glyphLayout.setText(Ui.font, comboText);
            float tx = barX + (float) barW / 2.0f;
            float ty = barY - app.war.Ui.scale(12);
            float heat = MathUtil.mapRange(this.combo, 0.05f, 0.5f, 1.0f);
            Color comboColor = new Color(1.0f, heat, 0.2f, 1.0f);
            // A translucent black copy offset by 2 scaled units is drawn first as a shadow behind
            // the coloured text.
            app.war.Ui.drawShadowText(b, comboText, (int) tx + app.war.Ui.scale(2), (int) ty + app.war.Ui.scale(2), new Color(0.0f, 0.0f, 0.0f, 0.8f));
            app.war.Ui.drawShadowText(b, comboText, (int) tx, (int) ty, comboColor);
            Ui.font.getData().setScale(1.0f, 1.0f);
        }
    }
}
