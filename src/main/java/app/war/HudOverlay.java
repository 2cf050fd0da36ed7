package app.war;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

import java.nio.ByteBuffer;
import java.util.Random;

import app.core.ScenarioHost;

/**
 * The game screen's backdrop: shading that darkens the screen edges over the map. The shader
 * computes the falloff from the fragment position; {@link #texture} is a small tiled noise the
 * shader adds so the gradient shows no bands. After a context loss the screen disposes both and
 * calls {@link #reload()}.
 */
public final class HudOverlay implements Disposable {

    private static final String VERTEX =
            "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "  v_color = a_color;\n"
            + "  v_texCoords = a_texCoord0;\n"
            + "  gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    private static final String FRAGMENT =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform vec2 u_resolution;\n"
            + "uniform float u_strength;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "  vec2 uv = gl_FragCoord.xy / u_resolution;\n"
            + "  float aspect = u_resolution.x / u_resolution.y;\n"
            + "  float r = length((uv - 0.5) * vec2(aspect, 1.0)) / length(vec2(0.5 * aspect, 0.5));\n"
            + "  float shade = smoothstep(0.45, 1.0, r) * u_strength;\n"
            + "  float dither = (texture2D(u_texture, v_texCoords).r - 0.5) / 64.0;\n"
            + "  gl_FragColor = vec4(0.0, 0.0, 0.0, clamp(shade + dither, 0.0, 1.0) * v_color.a);\n"
            + "}\n";

    /** Dither noise, tiled over the screen. */
    public Texture texture;
    public ShaderProgram shader;
    /** Set when shader and texture exist and the shader compiled. */
    public boolean ready = false;
    /** Screen size the overlay covers (last resize). */
    public int lastWidth, lastHeight;
    /** Opacity of the shading in the corners. */
    public float strength = 0.45f;

    /** Takes the current screen size and builds the resources. */
    public void create() {
        if (ScenarioHost.graphics != null) {
            lastWidth = ScenarioHost.graphics.getWidth();
            lastHeight = ScenarioHost.graphics.getHeight();
        }
        reload();
    }

    /** (Re)creates whatever of shader and texture is missing. */
    public void reload() {
        if (shader == null) {
            shader = new ShaderProgram(VERTEX, FRAGMENT);
            if (!shader.isCompiled() && ScenarioHost.log != null) {
                ScenarioHost.log.error("HudOverlay", "Backdrop shader did not compile:\n" + shader.getLog());
            }
        }
        if (texture == null) {
            texture = createDither();
        }
        ready = shader.isCompiled() && texture != null;
    }

    private static Texture createDither() {
        Pixmap px = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        ByteBuffer buf = px.getPixels();
        Random random = new Random(0xBACDL);
        for (int i = 0; i < 64 * 64; i++) {
            byte v = (byte) random.nextInt(256);
            buf.put(i * 4, v);
            buf.put(i * 4 + 1, v);
            buf.put(i * 4 + 2, v);
            buf.put(i * 4 + 3, (byte) 255);
        }
        Texture t = new Texture(px);
        px.dispose();
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        t.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        return t;
    }

    /** The screen changed size; the shading is computed per frame, so only the size is kept. */
    public void resize(int width, int height) {
        lastWidth = width;
        lastHeight = height;
    }

    /**
     * Draws the shading over the whole screen with batch, which must be begun with a projection
     * in screen pixels. Skipped in the cinematic mode and while the map tab's switch K is set.
     */
    public void render(SpriteBatch batch) {
        ModeManager modes = ModeManager.getInstance();
        if (!ready || batch == null || lastWidth <= 0 || lastHeight <= 0 || modes.overlayFlagK) return;
        ShaderProgram previous = batch.getShader();
        batch.setShader(shader);
        int resolution = shader.fetchUniformLocation("u_resolution", false);
        if (resolution >= 0) shader.setUniformf(resolution, lastWidth, lastHeight);
        int power = shader.fetchUniformLocation("u_strength", false);
        if (power >= 0) shader.setUniformf(power, strength);
        batch.draw(texture, 0f, 0f, lastWidth, lastHeight, 0, 0, lastWidth, lastHeight, false, false);
        batch.setShader(previous);
    }

    @Override
    public void dispose() {
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
        ready = false;
    }
}
