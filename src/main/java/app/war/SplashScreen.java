/*
 * Shows the studio logo centred on a black screen for 2.5 seconds, then switches the GameContext
 * to the given next screen; any touch switches at once. The constructor tries to compile the
 * splash vertex and fragment shaders. render either draws through that shader, feeding it the
 * elapsed time and total duration, or falls back to fading the batch colour in, holding it, and
 * fading it out. Both paths use the shared SpriteBatch and restore its shader or colour
 * afterwards. The projection follows the Ui screen size and is rebuilt on resize.
 */
package app.war;

import android.content.res.AssetManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.util.GlClear;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.InputAdapter;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * スプラッシュスクリーン。
 *
 * ロゴを 2.5 秒間表示し、時間経過または任意タップで次の画面へ進む。
 * シェーダーが使えない場合はバッチの色でフェードを代替する:
 *   1. フェードイン（0〜0.6秒）
 *   2. 表示（0.6〜1.9秒）
 *   3. フェードアウト（1.9〜2.5秒）
 *
 * ロゴ画像が読み込まれていない場合は黒画面のみとなる。
 */
public final class SplashScreen extends ScreenAdapter {

    public final GameContext  screenManager;
    public final ScreenAdapter nextScreen;
    public       ShaderProgram shader;
    public final SpriteBatch batch;
    public       boolean      shaderReady;
    public       float        elapsed = 0f;

    public Matrix4 transform;

    private static final float FADE_IN  = 0.6f;
    private static final float HOLD_END = 1.9f;
    private static final float TOTAL    = 2.5f;

    public SplashScreen(GameContext screenManager, ScreenAdapter nextScreen) {
        this.screenManager = screenManager;
        this.nextScreen    = nextScreen;
        this.batch         = screenManager.batch;
        // The projection is set before the first render, so render always has a matrix.
        updateProjection();

        // シェーダーのロードを試みる
        shaderReady = false;
        try {
            FileType internal = FileType.Internal;
            AssetManager assets = ScenarioHost.assets;
            String vert = ScenarioHost.files.getFileHandle("shaders/splash.vert", internal).readString(null);
            AssetManager assets2 = ScenarioHost.assets;
            String frag = ScenarioHost.files.getFileHandle("shaders/splash.frag", internal).readString(null);
            shader = new ShaderProgram(vert, frag);
            // A failed compile or a read error leaves shaderReady false, which selects the fade
            // fallback in render.
            if (shader.isCompiled()) {
                shaderReady = true;
                ScenarioHost.log.log("SplashScreen", "Splash shader compiled successfully");
            } else {
                ScenarioHost.log.error("SplashScreen", "Shader compile error:\n" + shader.getLog());
                shaderReady = false;
            }
        } catch (Exception e) {
            ScenarioHost.log.error("SplashScreen", "Failed to load splash shader", e);
            shaderReady = false;
        }
    }

    @Override
    public void show() {
        // InputProcessor: 任意タップでスキップ
        ScenarioHost.input.setInputProcessor(new InputAdapter() {
            @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                screenManager.setScreen(nextScreen);
                return true;
            }
        });
    }

    @Override public void dispose() {
        if (shader != null) shader.dispose();
    }

    @Override public void render(float delta) {
        elapsed += delta;

        // The switch happens on the first frame where elapsed reaches 2.5 s, and that frame is not
        // drawn.
        if (elapsed >= TOTAL) {
            screenManager.setScreen(nextScreen);
            return;
        }

        GlClear.clear(Color.BLACK);

        ImageEntry logo = ImageManager.getImage(GameImages.logoStudio);
        // If the logo or its texture is missing, only the black clear is shown.
        if (logo == null || logo.texture == null) return;

        float w = logo.width;
        float h = logo.height;

        // アスペクト比を維持して画面中央に表示
        float sw = ScenarioHost.graphics.getWidth();
        float sh = ScenarioHost.graphics.getHeight();

        // 基準幅 320 を UI スケールで換算し、画面幅の 90% を上限とする
        int targetW = Ui.dp(320);
        // For example, a 400x200 logo with dp(320) = 640 on a 600-wide screen exceeds the 540
        // limit, so it is drawn at 540x270.
        int targetH = (int)(targetW / w * h);
        if (targetW > sw * 0.9f) {
            targetW = (int)(sw * 0.9f);
            targetH = (int)(targetW / w * h);
        }
        float drawW = targetW;
        float drawH = targetH;
        int drawX = (int)((sw - drawW) / 2f);
        int drawY = (int)((sh - drawH) / 2f);

        // 共有 batch で描画
        batch.setProjectionMatrix(transform);

        if (shaderReady && shader != null) {
            // シェーダー描画：共有 batch でシェーダー適用
            batch.setShader(shader);
            batch.begin();
            shader.setUniformf("u_time", elapsed);
            shader.setUniformf("u_duration", TOTAL);
            logo.draw(batch, drawX, drawY, drawW, drawH, false);
            batch.end();
            // Restoring the default shader keeps later users of the shared batch unaffected.
            batch.setShader(null);
        } else {
            // フォールバック: フェードのみ
            float alpha;
            if (elapsed < FADE_IN) {
                float t = Math.max(0f, Math.min(1f, elapsed / FADE_IN));
                alpha = MathUtil.hermite(t, 2.0f, 3.0f, t * t);
            } else if (elapsed > HOLD_END) {
                // During fade-out, t runs from 1 down to 0 over the last 0.6 s; at elapsed 2.2, t
                // = 0.3 / 0.6 = 0.5.
                float t = Math.max(0f, Math.min(1f, (TOTAL - elapsed) / (TOTAL - HOLD_END)));
                alpha = MathUtil.hermite(t, 2.0f, 3.0f, t * t);
            } else {
                alpha = 1f;
            }
            batch.setColor(1f, 1f, 1f, alpha);
            batch.begin();
            logo.draw(batch, drawX, drawY, drawW, drawH, false);
            batch.end();
            // Resetting to white keeps the fade alpha from leaking into later draws with the
            // shared batch.
            batch.setColor(Color.WHITE);
        }
    }

    @Override public void resize(int width, int height) {
        Ui.screenWidth = width;
        Ui.screenHeight = height;
        updateProjection();
    }

    /**
     * Uses the Ui dimensions once resize has set them, and the graphics size otherwise. It maps
     * 0..width by 0..height in pixels, and the matrix is created once and reused.
     */
    public void updateProjection() {
        int gw = Ui.screenWidth > 0 ? Ui.screenWidth : ScenarioHost.graphics.getWidth();
        int gh = Ui.screenHeight > 0 ? Ui.screenHeight : ScenarioHost.graphics.getHeight();
        if (transform == null) transform = new Matrix4();
        transform.setToOrtho2D(0, 0, gw, gh);
    }
}
