/*
 * Draws a shader-rendered tank gauge for the current epoch. The fill is the epoch's points divided
 * by its threshold, capped at 1, and the liquid uses EpochState's display color. Each draw layers
 * a black gradient backing, then an optional glow in the liquid color, then a quad through the
 * tankModel shader with fill, color, time and sway uniforms, and finally an M:SS countdown while
 * an epoch is active. Callers must set tankModel and fillTexture, make the widget visible, and
 * advance time and sway themselves, since nothing here changes them.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.Texture;
import app.war.Ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.EpochState;

public final class FillGaugeWidget
{

    // ======================== GAUGE ========================
    private static final float GAUGE_GLOW_MAX = 0.85f;
    private static final float GAUGE_ACTIVE_PULSE_BASE = 0.6f;
    private static final float GAUGE_ACTIVE_PULSE_RANGE = 0.4f;
    private static final int GAUGE_SIZE_SCALE_X = 125;
    private static final int GAUGE_SIZE_SCALE_Y = 70;

    public ShaderProgram tankModel;
    public Texture fillTexture;

    public boolean visible = false;
    public float sway = 0.0f;
    public float fillLevel = 0.0f;
    public float time = 0f;
    // Reusable StringBuilder for epoch timer text (avoids garbage during draw)
    public final StringBuilder textBuilder = new StringBuilder(8);
    public float elapsedSeconds = 0f;


    public void draw(SpriteBatch batch, int x, int y, int size)
    {
        // Nothing is drawn until a shader is set and compiled.
        if (!visible || tankModel == null || !tankModel.isCompiled()) return;

        EpochState epoch = EpochState.getInstance();
        float threshold = epoch.getThreshold(epoch.epochIndex);
        // For example, 30 points against a threshold of 120 gives a fill of 0.25.
        float epochFill = Math.min(1.0f, epoch.epochPoints[epoch.epochIndex] / threshold);
        float fluidR = epoch.displayR, fluidG = epoch.displayG, fluidB = epoch.displayB;

        int glowSizeW = (int) (size * (GAUGE_SIZE_SCALE_X / 100f));
        int glowSizeH = (int) (size * (GAUGE_SIZE_SCALE_Y / 100f));
        glowSizeH = (glowSizeH + y) * 2;

        int centerX = x + size / 2;
        int centerY = y + size / 2;
        int glowX = centerX - glowSizeW / 2;
        int glowY = 0 - glowSizeH / 2;
        
        // Pass 1: black backing
        batch.setColor(0, 0, 0, 1f);
        for (int i = 0; i < 4; i++)
        {
            ImageManager.getImage(GameImages.gradientFull3).draw(batch, glowX, glowY, glowSizeW, glowSizeH, false);
        }

        if (epochFill > 0.01f)
        {
            // Glow strength is 1.5 times the fill, capped at GAUGE_GLOW_MAX: a fill of 0.4 gives
            // 0.6, and 0.6 would give 0.9 but is capped to 0.85. Fills of 0.01 or less draw no
            // glow.
            float pulseAlpha = epochFill * 1.5f;
            if (pulseAlpha > GAUGE_GLOW_MAX) pulseAlpha = GAUGE_GLOW_MAX;

            // Active epoch pulse effect
            if (epoch.active)
            {
                // While an epoch is active, the glow instead pulses between 0.6 and 1.0 following
                // sin(3 × time), a period of about 2.09 seconds.
                float pulse = ((float) Math.sin(time * 3.0) * 0.5f + 0.5f) * GAUGE_ACTIVE_PULSE_RANGE + GAUGE_ACTIVE_PULSE_BASE;
                pulseAlpha = pulse;
            }

            int imgW = (int) (size * 2.8f);
            int imgH = (int) (size * 1.5f);

            int imgX = centerX - imgW / 2;
            int imgY = centerY - imgH / 2;

            // Pass 2: glow in the fluid color
            batch.setColor(fluidR, fluidG, fluidB, pulseAlpha);
            ImageManager.getImage(GameImages.gradientFull).draw(batch, imgX, imgY, imgW, imgH, false);
        }

        Color prevColor = Color.WHITE;
        batch.setColor(prevColor);

        // Flushing before and after the shader switch keeps earlier sprites on the default shader
        // and puts only the gauge quad through tankModel.
        batch.flush();
        batch.setShader(tankModel);
        tankModel.setUniformf("u_fillLevel", epochFill);
        tankModel.setUniformf("u_liquidColor", fluidR, fluidG, fluidB);
        tankModel.setUniformf("u_time", time);
        tankModel.setUniformf("u_sway", sway);

        batch.setColor(1, 1, 1, 1);
        // The whole texture, UV 0 to 1, is mapped onto the size × size square.
        batch.draw(fillTexture, x, y, size, size, 0, 0, 1, 1, false, false);

        batch.flush();
        batch.setShader(null);

        // Draw remaining time over the gauge when an epoch is active
        if (epoch.active) {
            int remaining = (int) epoch.durationLeft;
            // For example, 125 seconds left gives 2:05; the zero pad below keeps the seconds at
            // two digits.
            int min = remaining / 60;
            int sec = remaining % 60;
            // Build "M:SS" into reusable builder
            StringBuilder sb = textBuilder;
            sb.setLength(0);
            sb.append(min);
            sb.append(':');
            if (sec < 10) sb.append('0');
            sb.append(sec);
            String timeText = sb.toString();
            Ui.layout.setText(Ui.font, timeText);
            // Center on the gauge, slightly raised
            int textX = centerX - (int) (Ui.layout.width / 2);
            int textY = centerY - (int) (Ui.layout.height / 2) - Ui.scale(5);
            Ui.drawButtonText(batch, timeText, textX, textY, prevColor);
        }
    }
}
