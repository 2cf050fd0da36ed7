package transition;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

import app.war.ModeManager;

/**
 * The tilt of the map in the player focus mode. While it is active the map is drawn slightly
 * zoomed in and squashed vertically around the camera centre, as if seen at an angle, and the top
 * and bottom of the screen are blurred (tilt-shift). {@link #progress} runs from 0 to 1 as the
 * tilt comes in and back to 0 when it goes; GameScreen.screenToWorld undoes the same transform for
 * taps. Frame: {@link #update}, then draw the map between {@link #begin()} and {@link #end()}
 * with {@link #mapProjection} as its projection.
 */
public final class ZoomTransition implements Disposable {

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
            + "uniform float u_progress;\n"
            + "uniform vec2 u_texel;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "  float d = abs(v_texCoords.y - 0.5) * 2.0;\n"
            + "  float radius = smoothstep(0.35, 1.0, d) * u_progress * 4.0;\n"
            + "  vec4 sum = vec4(0.0);\n"
            + "  for (int i = -3; i <= 3; i++) {\n"
            + "    float w = 1.0 - abs(float(i)) / 4.0;\n"
            + "    sum += texture2D(u_texture, v_texCoords + vec2(0.0, float(i) * radius * u_texel.y)) * w;\n"
            + "  }\n"
            + "  gl_FragColor = sum / 4.0 * v_color;\n"
            + "}\n";

    /** 0 = flat map, 1 = fully tilted. */
    public float progress = 0f;
    /** Progress change per second. */
    public float speed = 2.5f;
    public FrameBuffer frameBuffer;
    public ShaderProgram shader;
    public SpriteBatch batch;
    /** Set between begin() and end() when the map is being captured for the blur. */
    public boolean capturing = false;

    private final Matrix4 projection = new Matrix4();
    private final Matrix4 tilt = new Matrix4();
    private final Matrix4 screen = new Matrix4();

    public boolean isActive() {
        return progress > 0f;
    }

    /** Eases toward tilted while the player focus mode has its tilt switched on, else toward flat. */
    public void update(float delta) {
        ModeManager modes = ModeManager.getInstance();
        boolean tilted = modes.transitionEnabled && modes.tiltShift && modes.mode == ModeManager.GameMode.PLAYER_ONLY;
        float step = speed * delta;
        progress = tilted ? Math.min(1f, progress + step) : Math.max(0f, progress - step);
    }

    /**
     * The map projection for the current progress: the camera's zoom times lerp(1, 0.9, progress)
     * and y scaled by lerp(1, 0.7, progress) about the camera centre. The camera is left as it was.
     */
    public Matrix4 mapProjection(OrthographicCamera camera) {
        float zoom = camera.zoom;
        camera.zoom = zoom * MathUtils.lerp(1f, 0.9f, progress);
        camera.update();
        projection.set(camera.combined);
        camera.zoom = zoom;
        camera.update();
        float blend = MathUtils.lerp(1f, 0.7f, progress);
        float centreY = camera.position.y;
        tilt.setToTranslation(0f, centreY, 0f).scale(1f, blend, 1f).translate(0f, -centreY, 0f);
        return projection.mul(tilt);
    }

    /** Starts capturing the map for the blur; returns false (and does nothing) while flat. */
    public boolean begin() {
        if (!isActive() || Gdx.graphics == null) return false;
        int w = Math.max(1, Gdx.graphics.getBackBufferWidth());
        int h = Math.max(1, Gdx.graphics.getBackBufferHeight());
        if (frameBuffer == null || frameBuffer.getWidth() != w || frameBuffer.getHeight() != h) {
            if (frameBuffer != null) frameBuffer.dispose();
            frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
        }
        if (shader == null) {
            shader = new ShaderProgram(VERTEX, FRAGMENT);
            if (!shader.isCompiled()) Gdx.app.error("ZoomTransition", "Blur shader did not compile:\n" + shader.getLog());
        }
        if (batch == null) batch = new SpriteBatch(1);
        frameBuffer.begin();
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        capturing = true;
        return true;
    }

    /**
     * Ends the capture and draws it to the screen with the blur. The viewport is the whole back
     * buffer afterwards; the caller applies its own again.
     */
    public void end() {
        if (!capturing) return;
        capturing = false;
        frameBuffer.end();
        Texture texture = frameBuffer.getColorBufferTexture();
        int w = frameBuffer.getWidth(), h = frameBuffer.getHeight();
        screen.setToOrtho2D(0f, 0f, w, h);
        batch.setProjectionMatrix(screen);
        batch.setShader(shader.isCompiled() ? shader : null);
        batch.begin();
        if (shader.isCompiled()) {
            int p = shader.fetchUniformLocation("u_progress", false);
            if (p >= 0) shader.setUniformf(p, progress);
            int t = shader.fetchUniformLocation("u_texel", false);
            if (t >= 0) shader.setUniformf(t, 1f / w, 1f / h);
        }
        // Frame buffer textures are upside down.
        batch.draw(texture, 0f, 0f, w, h, 0, 0, w, h, false, true);
        batch.end();
    }

    @Override
    public void dispose() {
        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffer = null;
        }
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
        if (batch != null) {
            batch.dispose();
            batch = null;
        }
        capturing = false;
    }
}
