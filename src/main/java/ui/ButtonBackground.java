package ui;

import app.core.ScenarioHost;
import app.war.Ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Shader-drawn background of the menu bar's buttons and bars: a rounded box with a vertical
 * gradient and a border. The shader paints over a 1x1 white texture stretched to the box. Both
 * are made on the first draw (a GL context is needed) and belong to this object: the owner
 * disposes {@link #texture} and {@link #shader}. Without a compiled shader the box falls back to
 * a plain framed rectangle.
 */
public class ButtonBackground {
    public static final String VERTEX =
            "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    v_color = a_color;\n"
            + "    v_texCoords = a_texCoord0;\n"
            + "    gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    /**
     * Signed distance to a rounded box: inside is the gradient from u_bottom (v = 0) to u_top
     * (v = 1), the outer u_border pixels take u_borderColor, and the edge is smoothed over one
     * pixel.
     */
    public static final String FRAGMENT =
            "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform vec2 u_size;\n"
            + "uniform float u_radius;\n"
            + "uniform float u_border;\n"
            + "uniform vec4 u_top;\n"
            + "uniform vec4 u_bottom;\n"
            + "uniform vec4 u_borderColor;\n"
            + "void main() {\n"
            + "    vec2 p = v_texCoords * u_size;\n"
            + "    vec2 q = abs(p - 0.5 * u_size) - (0.5 * u_size - vec2(u_radius));\n"
            + "    float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - u_radius;\n"
            + "    float inside = clamp(0.5 - d, 0.0, 1.0);\n"
            + "    float body = clamp(0.5 - (d + u_border), 0.0, 1.0);\n"
            + "    vec4 fill = mix(u_bottom, u_top, v_texCoords.y);\n"
            + "    vec4 c = mix(u_borderColor, fill, body);\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * inside) * v_color;\n"
            + "}\n";

    public Texture texture;
    public ShaderProgram shader;
    public final Color top;
    public final Color bottom;
    public final Color border;
    /** Corner radius and border width in design units. */
    public final int radius;
    public final int borderWidth;
    public boolean loaded = false;

    public ButtonBackground(Color top, Color bottom, Color border, int radius, int borderWidth) {
        this.top = new Color(top);
        this.bottom = new Color(bottom);
        this.border = new Color(border);
        this.radius = radius;
        this.borderWidth = borderWidth;
    }

    /** Compiles the shader and makes the texture once; a failed compile is logged, not retried. */
    public final void load() {
        if (loaded) return;
        loaded = true;
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        texture = new Texture(pixmap);
        pixmap.dispose();
        shader = new ShaderProgram(VERTEX, FRAGMENT);
        if (!shader.isCompiled()) {
            ScenarioHost.log.error("ButtonBackground", "Shader compilation failed:\n" + shader.getLog());
        }
    }

    /** Draws the box at x, y (top-left, y down) of w by h pixels, faded by alpha. */
    public final void draw(SpriteBatch batch, int x, int y, int w, int h, float alpha) {
        if (w <= 0 || h <= 0) return;
        load();
        ShaderProgram sp = shader;
        if (sp == null || !sp.isCompiled()) {
            Color fill = new Color(bottom).lerp(top, 0.5f);
            fill.a *= alpha;
            Ui.drawBox(x, y, w, h, Ui.dp(borderWidth), fill, border, batch);
            batch.setColor(Color.WHITE);
            return;
        }
        batch.flush();
        batch.setShader(sp);
        sp.setUniformf(sp.fetchUniformLocation("u_size", false), w, h);
        sp.setUniformf(sp.fetchUniformLocation("u_radius", false), Math.min(Ui.scaled(radius), Math.min(w, h) / 2f));
        sp.setUniformf(sp.fetchUniformLocation("u_border", false), Ui.scaled(borderWidth));
        sp.setUniformf(sp.fetchUniformLocation("u_top", false), top);
        sp.setUniformf(sp.fetchUniformLocation("u_bottom", false), bottom);
        sp.setUniformf(sp.fetchUniformLocation("u_borderColor", false), border);
        batch.setColor(1f, 1f, 1f, alpha);
        batch.draw(texture, x, y, w, h);
        batch.flush();
        batch.setShader(null);
        batch.setColor(Color.WHITE);
    }
}
