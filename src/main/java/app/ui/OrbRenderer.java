/*
 * Draws a round orb by running a custom shader over a 1×1 white texture stretched to a square,
 * optionally with a pulsing shadow tinted in the liquid colour behind it. It can also centre an
 * m:ss timer on the same square. load must run first: drawOrb draws nothing until loaded is set
 * and the shader has compiled. time is read here as the shader's u_time and never advanced inside
 * this class.
 */
package app.ui;

import android.content.res.AssetManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.war.Ui;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Shader-based epoch orb with a liquid fill colour.
 */
public final class OrbRenderer {

    // ── Shader state ──
    public ShaderProgram shader;
    /**
     * A 1×1 white texture made in load. The shader produces the orb's look, so this texture only
     * supplies the quad.
     */
    public Texture texture;
    public boolean      loaded = false;
    // ── Animation time used by the shader ──
    public float time = 0f;

    // ── Reusable StringBuilder for timer text (avoids per-frame garbage) ──
    public final StringBuilder timeText = new StringBuilder(8);

    /**
     * Renders the shader-based orb. Handles shader setup, draw, and shader teardown.
     */
    public final void drawOrb(SpriteBatch batch, int ox, int oy, int size, float R, float G, float B, boolean showShadow) {
        if (!loaded) return;
        ShaderProgram sp = shader;
        if (sp == null || !sp.isCompiled()) return;

        // Pulsing shadow image behind the orb, tinted with the liquid colour
        if (showShadow) {
            // Maps the sine to 0..1 and then to an alpha of 0.4..0.8, repeating every 2π/3 units
            // of time.
            float pulse = ((float) Math.sin(time * 3.0) * 0.5f + 0.5f) * 0.4f + 0.4f;
            // The shadow is 2.2 times as wide and 1.5 times as tall as the orb and centred on it:
            // size 100 gives 220×150 drawn at ox-60, oy-25.
            int shadowW = (int)(size * 2.2f);
            int shadowH = (int)(size * 1.5f);
            int ax = ox + size / 2 - shadowW / 2;
            int ay = oy + size / 2 - shadowH / 2;
            
            batch.setColor(R, G, B, pulse);
            ImageEntry shadowMask = ImageManager.getImage(GameImages.mapShadowBlur);
            shadowMask.draw(batch, ax, ay, shadowW, shadowH, false);
            batch.setColor(Color.WHITE);
        }
        // Flushes before swapping the shader so earlier sprites keep the default shader. After the
        // draw it flushes again and passes null to restore the batch default.
        batch.flush();
        batch.setShader(sp);

        // Uniforms:
        sp.setUniformf("u_fillLevel", 1.0f);
        sp.setUniformf("u_liquidColor", R, G, B);
        sp.setUniformf("u_time", time);
        sp.setUniformf("u_sway", 0.0f); 

        batch.setColor(1f, 1f, 1f, 1f);
        // The source region 0,0,1,1 covers the whole 1×1 texture, stretched to size×size.
        batch.draw(texture, ox, oy, size, size, 0, 0, 1, 1, false, false);

        batch.flush();
        batch.setShader(null);
    }

    public final void drawTimer(SpriteBatch batch, int ox, int oy, int size, long accumulatedMs, Color textColor) {
        // An accumulatedMs of 125400 is 125 s, which formats as "2:05". Minutes are not capped, so
        // 3660000 ms shows "61:00".
        int totalSec = (int) (accumulatedMs / 1000);
        int mins = totalSec / 60;
        int secs = totalSec % 60;

        timeText.setLength(0);
        timeText.append(mins).append(':');
        if (secs < 10) timeText.append('0');
        timeText.append(secs);
        String timeStr = timeText.toString();

        GlyphLayout font = Ui.layout;
        font.setText(Ui.font, timeStr);
        float tw = font.width;
        float th = font.height;
        
        // Center the timer text inside the current size
        Ui.drawLabel(batch, timeStr, ox + size / 2 - (int)(tw / 2f), oy + size / 2 - (int)(th / 2f), textColor);
    }

    // ═════════════════════════════════════════════════
    //  GPU Shader Orb
    // ═════════════════════════════════════════════════

    public final void load() {
        if (loaded) return;
        // Turning pedantic off in libGDX stops setUniformf from throwing when the shader lacks a
        // named uniform.
        ShaderProgram.pedantic = false;
        Files.FileType internal = Files.FileType.Internal;
        AssetManager vertAssets = ScenarioHost.assets;
        String vert = ScenarioHost.files.getFileHandle("shaders/epoch_orb.vert", internal).readString(null);
        AssetManager fragAssets = ScenarioHost.assets;
        String frag = ScenarioHost.files.getFileHandle("shaders/epoch_orb.frag", internal).readString(null);
        shader = new ShaderProgram(vert, frag);
        // A failed compile is only logged and loaded still becomes true. drawOrb then returns
        // early because isCompiled() is false.
        if (!shader.isCompiled()) {
            ScenarioHost.log.error("AutoclickerOrb", "Shader compilation failed:\n" + shader.getLog());
        }
        Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        px.setColor(1f, 1f, 1f, 1f);
        px.fill();
        texture = new Texture(px);
        // The pixmap is disposed once the Texture has been created from it.
        px.dispose();

        loaded = true;
    }
}
