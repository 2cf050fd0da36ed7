/*
 * Shows an age-picker screen: a slider from 0 to 99 with step buttons, and above it an image that
 * changes with the chosen age, language and configured age ranges. The constructor loads shared
 * config, picks the starting age and a random background, chooses the first image, lays out the
 * screen, installs input and compiles an optional dissolve shader. Each frame, render eases the
 * intro fade and the image change, then draws the background, the images, the number, the slider
 * and the widgets. setAge clamps a new age and calls updateSilhouette, which starts a change
 * animation whenever the image id differs.
 */
package app.war;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Files;
import app.core.ScenarioHost;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.util.MathUtil;
import app.ui.UiWidget;
import app.util.GlClear;
import app.util.LayoutUtil;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import game.country.AgeSilhouetteConfig;
import game.country.GameSettings;
import game.country.LanguageManager;

import java.util.ArrayList;

public final class AgeScreen extends ScreenAdapter {

    // ---- Core references ----
    public final GameContext game;
    public final SpriteBatch batch;
    public final GameSettings settings;

    // ---- Silhouette system ----
    public final AgeSilhouetteConfig silhouettes;
    public final int backgroundTexture;

    // ---- Layout ----
    public UiWidget stage;
    public Matrix4 projectionMatrix;

    // ---- Age state ----
    public int age = 0;
    public boolean hasInitialAge = false;

    // ---- Slider geometry ----
    public int sliderX, sliderY, sliderWidth, sliderHeight;
    public int handleWidth, handleHeight;
    /**
     * Picks the handle fill colour, highlight colour when true and muted colour otherwise.
     */
    public boolean handleHighlighted = false;

    // ---- UI layout ----
    public int contentTop;
    public int ageLabelY;
    public int silhouetteY;
    public int silhouetteMaxWidth, silhouetteMaxHeight;

    // ---- Age confirmation ----
    public int pendingAge = 0;
    public float fadeTimer = 0f;

    // ---- Active silhouette ----
    public int silhouetteId = -1;
    public String silhouetteLabel = "";
    public Color silhouetteTint = Color.WHITE;

    // ---- Label offset for active silhouette (from config) ----
    public float labelOffsetX = 0.5f;
    public float labelOffsetY = 0.5f;

    // ---- Silhouette transition ----
    public int previousSilhouetteId = -1;
    public Color previousTint = Color.WHITE;
    /**
     * Runs from 0 to 1 during an image change; 1 means no change in progress, which also turns the
     * dissolve shader off.
     */
    public float transitionProgress = 1f;
    public float silhouetteScale = 1f;
    /**
     * Seconds since the screen opened, capped at 0.5 by render to drive the fade-in.
     */
    public float introTime = 0f;

    // ---- Shader ----
    public ShaderProgram dissolveShader;
    /**
     * True only when both shader sources loaded and compiled; otherwise render falls back to a
     * plain alpha crossfade.
     */
    public boolean dissolveReady = false;

    // ---- Age key ----
    public final String ageKey;

    public AgeScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        this.settings = GameSettings.getInstance();

        // Creates the shared config once; later screens reuse it along with any image ids it
        // cached.
        if (AgeSilhouetteConfig.instance == null) {
            AgeSilhouetteConfig.instance = new AgeSilhouetteConfig();
        }
        this.silhouettes = AgeSilhouetteConfig.instance;
        this.ageKey = settings.language;

        // Randomize set for this language (picks a new set each time the screen opens)
        AgeSilhouetteConfig.LanguageConfig langCfg = silhouettes.languageConfigs.get(ageKey);
        // The random set index is stored before updateSilhouette runs below, so the first image is
        // chosen from the set just picked; a missing config, randomize off, or a null or empty set
        // list leaves the stored index as it was.
        if (langCfg != null && langCfg.randomize && langCfg.sets != null && !langCfg.sets.isEmpty()) {
            int rnd = (int) (Math.random() * langCfg.sets.size());
            silhouettes.setIndexes.put(ageKey, rnd);
        }

        // A previously saved age opens the screen at that value; otherwise it starts at 0.
        if (settings.ageSet) {
            this.age = settings.playerAge;
            hasInitialAge = true;
        } else {
            this.age = 0;
            hasInitialAge = false;
        }

        // Random background
        int[] bgTextures = {
            GameImages.background1, GameImages.background2,
            GameImages.background3, GameImages.background6,
            GameImages.background7, GameImages.background8
        };
        // Math.random() is below 1, so the index is always 0..5 and never runs past the array.
        backgroundTexture = bgTextures[(int) (Math.random() * bgTextures.length)];

        // Runs while silhouetteId is still -1, so if a range matches the starting age the first
        // image already plays the change animation from scale 0.85.
        updateSilhouette();
        updateProjection();
        buildLayout();

        ScenarioHost.input.setInputProcessor(new InputHandler(this, 1));

        // Load the dissolve shader sources from the internal assets
        try {
            Files.FileType internal = Files.FileType.Internal;
            // Reads the vertex and fragment sources from internal assets; a missing file throws
            // and lands in the catch below, which only logs.
            String vertSrc = ScenarioHost.files.getFileHandle("shaders/dissolve.vert", internal).readString(null);

            String fragSrc = ScenarioHost.files.getFileHandle("shaders/dissolve.frag", internal).readString(null);

            dissolveShader = new ShaderProgram(vertSrc, fragSrc);
            // A compile failure does not throw in libGDX, so the flag must be checked here rather
            // than relying on the catch.
            if (dissolveShader.isCompiled()) {
                dissolveReady = true;
                ScenarioHost.log.log("AgeScreen", "Dissolve shader compiled OK");
            } else {
                ScenarioHost.log.error("AgeScreen", "Shader compile error: " + dissolveShader.getLog());
                dissolveReady = false;
            }
        } catch (Exception e) {
            ScenarioHost.log.error("AgeScreen", "Failed to load dissolve shader", e);
            dissolveReady = false;
        }
    }

    @Override
    public final void show() {
        // Reinstalls the handler each time the screen becomes active again, since another screen
        // may have replaced the input processor.
        ScenarioHost.input.setInputProcessor(new InputHandler(this, 1));
    }

    @Override
    public final void dispose() {
        // Only the shader belongs to this screen; the batch and images are shared and left alone.
        if (dissolveShader != null) {
            dissolveShader.dispose();
        }
    }

    @Override
    public final void render(float delta) {
        // Intro fade
        introTime = Math.min(introTime + delta, 0.5f);
        float introAlpha = introTime / 0.5f;

        // Silhouette transition
        if (transitionProgress < 1f) {
            // Eases toward 1 and stops updating once it reaches 1, which is what makes useDissolve
            // false again.
            transitionProgress = MathUtil.damp(delta, 3f, transitionProgress, 1f);
        }

        // Silhouette scale bounce
        if (silhouetteScale < 1f) {
            // The scale bounce runs slower than the transition, so the image can still be growing
            // after the dissolve ends.
            silhouetteScale = MathUtil.damp(delta, 1.2f, silhouetteScale, 1f);
        }

        // Widgets update before anything is drawn, so hover or press state changes show in this
        // same frame.
        if (stage != null) stage.update(delta);

        // Clears to an almost-black blue; the background image is then drawn at only 25% alpha and
        // darkened by an 88% overlay.
        GlClear.clear(new Color(0.02f, 0.02f, 0.05f, 1f));

        batch.setProjectionMatrix(projectionMatrix);
        batch.begin();

        int sw = ScreenMetrics.screenWidth;
        int sh = ScreenMetrics.screenHeight;
        int cx = sw / 2;

        // ---- Background image ----
        batch.setColor(1f, 1f, 1f, 0.25f * introAlpha);
        ImageManager.getImage(backgroundTexture).drawScaled(batch, 0, 0, sw, sh);

        // Dark overlay
        batch.setColor(0f, 0f, 0.01f, 0.88f * introAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, sw, sh);

        batch.setColor(1f, 1f, 1f, introAlpha);

        // ---- Title ----
        if (ScreenMetrics.titleFont != null) {
            ScreenMetrics.drawCentered(batch, LanguageManager.getString("age_confirm_title"),
                    cx, contentTop, Color.WHITE);
        }

        // ============================================================
        // SILHOUETTE RENDERING
        // ============================================================
        // GL_BLEND with SRC_ALPHA / ONE_MINUS_SRC_ALPHA
        ScenarioHost.gl.glEnable(3042);
        ScenarioHost.gl.glBlendFunc(770, 771);

        // Both images share this flag, so one shader state governs the whole change animation.
        boolean useDissolve = dissolveReady && transitionProgress < 1f;

        // Previous silhouette (dissolving out)
        if (previousSilhouetteId >= 0 && transitionProgress < 1f) {
            if (useDissolve) {
                // Flushing before swapping shaders makes sprites already queued draw with the
                // previous shader instead of the dissolve.
                batch.flush();
                batch.setShader(dissolveShader);
                // Uniforms are set after setShader, which binds the program while the batch is
                // drawing; setting them earlier would target an unbound program.
                dissolveShader.setUniformf("u_progress", transitionProgress);
                dissolveShader.setUniformf("u_direction", 1f);
            }

            // Equals silhouetteScale plus 0.15: at the start of a change the new image is at 0.85
            // and the old one at 1.0, and by the end they reach 1.0 and 1.15.
            float prevScale = silhouetteScale - 0.85f + 1f;
            batch.setColor(previousTint.r, previousTint.g, previousTint.b,
                    0.8f * introAlpha * (useDissolve ? 1f : 1f - transitionProgress));
            drawSilhouette(previousSilhouetteId, cx, silhouetteY,
                    prevScale, silhouetteMaxWidth, silhouetteMaxHeight);

            if (useDissolve) {
                batch.flush();
                batch.setShader(null);
            }
        }

        // Active silhouette (appearing)
        if (silhouetteId >= 0) {
            if (useDissolve) {
                batch.flush();
                batch.setShader(dissolveShader);
                // Driven by the opposite progress and direction of the outgoing image, so one
                // image dissolves out while the other dissolves in.
                dissolveShader.setUniformf("u_progress", 1f - transitionProgress);
                dissolveShader.setUniformf("u_direction", -1f);
            }

            // The label keeps this fade even when the dissolve is on, because it is drawn after
            // the shader is removed.
            float activeAlpha = transitionProgress;
            batch.setColor(silhouetteTint.r, silhouetteTint.g, silhouetteTint.b,
                    0.9f * introAlpha * (useDissolve ? 1f : activeAlpha));
            int[] imgBounds = drawSilhouette(silhouetteId, cx, silhouetteY,
                    silhouetteScale, silhouetteMaxWidth, silhouetteMaxHeight);

            if (useDissolve) {
                batch.flush();
                batch.setShader(null);
            }

            // ---- Label on silhouette image ----
            if (ScreenMetrics.labelFont != null && silhouetteLabel != null && !silhouetteLabel.isEmpty()) {
                float textAlpha = activeAlpha * introAlpha * 0.9f;
                // Places the label by fraction of the drawn image; e.g. an image 357 wide at x 300
                // with offset 0.5 puts the text at x 478.
                int textX = imgBounds[0] + (int)(imgBounds[2] * labelOffsetX);
                int textY = imgBounds[1] + (int)(imgBounds[3] * labelOffsetY);
                Color labelColor = new Color(1f, 1f, 1f, textAlpha);
                ScreenMetrics.drawText(batch, silhouetteLabel, textX, textY, labelColor);
            }
        }

        batch.setColor(Color.WHITE);

        // ============================================================
        // AGE NUMBER
        // ============================================================
        if (ScreenMetrics.valueFont != null) {
            ScreenMetrics.drawCenteredLarge(batch, String.valueOf(age), cx, ageLabelY, Color.WHITE);
        }
        if (ScreenMetrics.titleFont != null) {
            ScreenMetrics.drawCentered(batch, LanguageManager.getString("age_years_label"),
                    cx, ageLabelY + ScreenMetrics.scale(30), new Color(0.7f, 0.7f, 0.7f, introAlpha));
        }

        // ============================================================
        // SLIDER
        // ============================================================
        batch.setColor(0.15f, 0.13f, 0.1f, 0.8f * introAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY, sliderWidth, sliderHeight);

        batch.setColor(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b, 0.6f * introAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY, sliderWidth, 1);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY + sliderHeight - 1, sliderWidth, 1);

        // Filled portion
        float fillRatio = age / 99f;
        int filledWidth = (int) (sliderWidth * fillRatio);
        batch.setColor(ScreenMetrics.highlightColor.r, ScreenMetrics.highlightColor.g, ScreenMetrics.highlightColor.b, 0.9f * introAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY + 1, filledWidth, sliderHeight - 2);

        // Tick marks
        for (int tick = 0; tick <= 99; tick += 10) {
            int tickX = sliderX + (int) ((float) tick / 99f * sliderWidth);
            int tickH = (tick % 50 == 0) ? ScreenMetrics.scale(12) : ScreenMetrics.scale(6);
            batch.setColor(0.5f, 0.48f, 0.4f, 0.6f * introAlpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, tickX, sliderY + sliderHeight + 1, 1, tickH);
        }

        // Handle
        float handleRatio = age / 99f;
        // Uses the same ratio as the fill, so the handle is centred on the fill's right edge.
        int hx = sliderX + (int) (handleRatio * sliderWidth) - handleWidth / 2;
        int hy = sliderY + sliderHeight / 2 - handleHeight / 2;

        batch.setColor(0f, 0f, 0f, 0.5f * introAlpha);
        // A shadow drawn 2 pixels right and down before the handle body, so the body covers all of
        // it but one strip on each of those sides.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, hx + 2, hy + 2, handleWidth, handleHeight);

        Color handleCol = handleHighlighted ? ScreenMetrics.highlightColor : ScreenMetrics.mutedColor;
        batch.setColor(handleCol.r, handleCol.g, handleCol.b, introAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, hx, hy, handleWidth, handleHeight);

        // Four 2-pixel strips draw a border on the top, bottom, left and right edges of the handle
        // body.
        batch.setColor(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b, introAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, hx, hy, handleWidth, 2);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, hx, hy + handleHeight - 2, handleWidth, 2);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, hx, hy, 2, handleHeight);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, hx + handleWidth - 2, hy, 2, handleHeight);

        // ============================================================
        // UI WIDGETS
        // ============================================================
        batch.setColor(Color.WHITE);
        if (stage != null && stage.visible) {
            // Children are drawn directly with zero offset, so widget positions from buildLayout
            // are screen coordinates.
            for (Widget w : stage.children) {
                if (w != null && w.visible) {
                    w.draw(batch, 0, 0);
                }
            }
        }

        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public final void resize(int width, int height) {
        // A zero-sized window, such as when minimised, is ignored so layout never divides space
        // down to negative sizes.
        if (width > 0 && height > 0) {
            ScreenMetrics.screenWidth = width;
            ScreenMetrics.screenHeight = height;
            updateProjection();
            buildLayout();
        }
    }

    // ================================================================
    // LAYOUT
    // ================================================================

    public final void buildLayout() {
        int sw = ScreenMetrics.screenWidth;
        int sh = ScreenMetrics.screenHeight;
        int margin = ScreenMetrics.scale(20);
        int cx = sw / 2;

        int titleH = ScreenMetrics.scale(25);
        int silToTitleGap = ScreenMetrics.scale(15);
        // The image box is capped both by the screen and by a scaled maximum; the slider uses four
        // margins instead of two, so it is narrower on small screens.
        silhouetteMaxWidth = Math.min(sw - margin * 2, ScreenMetrics.scale(420));
        silhouetteMaxHeight = Math.min(sh * 2 / 5, ScreenMetrics.scale(260));

        int silToAgeGap = ScreenMetrics.scale(13);
        int ageToSliderGap = ScreenMetrics.scale(45);
        int sliderToTickGap = ScreenMetrics.scale(25);
        int tickToLabelGap = ScreenMetrics.scale(20);
        int labelToBtnGap = ScreenMetrics.scale(30);
        int sliderToBtnGap = ScreenMetrics.scale(40);
        int btnH = ScreenMetrics.scale(50);
        int btnGap = ScreenMetrics.scale(12);
        int skipBtnH = ScreenMetrics.scale(34);

        // E.g. with sh 720 and scale returning its input: the image box height is min(288, 260) =
        // 260, the block height sums to 523, and startY = (720 - 523) / 2 = 98.
        int contentHeight = titleH + silToTitleGap + silhouetteMaxHeight
                + silToAgeGap + ageToSliderGap + sliderToTickGap + tickToLabelGap + labelToBtnGap
                + sliderToBtnGap + btnH;

        int startY = (sh - contentHeight) / 2;
        // On short screens the block is pinned near the top and may extend below the bottom edge
        // instead of starting above the top.
        if (startY < ScreenMetrics.scale(15)) startY = ScreenMetrics.scale(15);

        contentTop = startY;
        silhouetteY = startY + titleH + silToTitleGap;
        ageLabelY = silhouetteY + silhouetteMaxHeight + silToAgeGap;

        sliderWidth = Math.min(sw - margin * 4, ScreenMetrics.scale(400));
        sliderHeight = ScreenMetrics.scale(8);
        sliderX = cx - sliderWidth / 2;
        // The slider sits 90 scaled units below the age number, leaving room for the "years" text
        // that render draws 30 units under the number.
        sliderY = ageLabelY + ageToSliderGap + sliderToTickGap + tickToLabelGap;

        handleWidth = ScreenMetrics.scale(16);
        handleHeight = ScreenMetrics.scale(24);

        ArrayList<Widget> widgets = new ArrayList<>();

        int ageBtnSize = ScreenMetrics.scale(36);
        // The two square step buttons sit 8 scaled units outside each end of the track and are
        // centred on its height; each carries its own AgeScreenAction code.
        widgets.add(new LabeledButton(
                sliderX - ageBtnSize - ScreenMetrics.scale(8),
                sliderY - ageBtnSize / 2 + sliderHeight / 2,
                ageBtnSize, ageBtnSize, "<",
                ScreenMetrics.mutedColor, ScreenMetrics.inactiveColor,
                new AgeScreenAction(this, 0)));

        widgets.add(new LabeledButton(
                sliderX + sliderWidth + ScreenMetrics.scale(8),
                sliderY - ageBtnSize / 2 + sliderHeight / 2,
                ageBtnSize, ageBtnSize, ">",
                ScreenMetrics.mutedColor, ScreenMetrics.inactiveColor,
                new AgeScreenAction(this, 1)));

        int actionBtnW = ScreenMetrics.scale(240);
        int actionBtnY = sliderY + sliderToBtnGap;
        // The confirm button is a DisableableButton given this screen, so its enabled state can
        // depend on screen state, unlike the plain LabeledButtons.
        widgets.add(new DisableableButton(this,
                cx - actionBtnW / 2, actionBtnY, actionBtnW, btnH,
                LanguageManager.getString("age_confirm_btn"),
                ScreenMetrics.highlightColor, Color.WHITE,
                new AgeScreenAction(this, 2)));

        int skipBtnW = ScreenMetrics.scale(140);
        int skipBtnY = actionBtnY + btnH + btnGap;
        widgets.add(new LabeledButton(
                cx - skipBtnW / 2, skipBtnY, skipBtnW, skipBtnH,
                LanguageManager.getString("age_back_btn"),
                new Color(0.25f, 0.25f, 0.28f, 0.55f),
                new Color(0.8f, 0.8f, 0.8f, 0.7f),
                new AgeScreenAction(this, 3)));

        stage = new UiWidget();
        stage.setBounds(0, 0, sw, sh, widgets);
        stage.setVisible(true);
    }

    // ================================================================
    // SILHOUETTE RENDERING
    // ================================================================

    /**
     * Draws a silhouette image and returns [imgX, imgY, imgW, imgH] for label positioning.
     */
    public final int[] drawSilhouette(int imageId, int centerX, int imageY,
                                  float scale, int maxW, int maxH) {
        // An empty id or an unknown image returns zero size at the centre point, so the label code
        // in render still has bounds to use.
        if (imageId < 0) return new int[]{centerX, imageY, 0, 0};

        ImageEntry img = ImageManager.getImage(imageId);
        if (img == null) return new int[]{centerX, imageY, 0, 0};

        float texW = img.texture.getWidth();
        float texH = img.texture.getHeight();
        // Fits the texture inside the box while keeping its aspect ratio; e.g. an 800×400 texture
        // in a 420×260 box gives fit 0.525, and at scale 0.85 it draws 357×178.
        float fit = Math.min((float) maxW / texW, (float) maxH / texH);
        float renderScale = fit * scale;
        int renderW = (int) (texW * renderScale);
        int renderH = (int) (texH * renderScale);

        int imgX = centerX - renderW / 2;
        int imgY = LayoutUtil.alignPosition(maxH, renderH, 2, imageY);
        img.drawScaled(batch, imgX, imgY, renderW, renderH);

        return new int[]{imgX, imgY, renderW, renderH};
    }

    /**
     * Looks up the range for the current age and language and loads its image on first use. The id
     * is written back into the shared range, so later lookups reuse it.
     */
    public final void updateSilhouette() {
        AgeSilhouetteConfig.SilhouetteRange range = silhouettes.findRange(age, ageKey);
        int newId;
        if (range != null) {
            // -2 marks an image that has not been loaded yet
            if (range.imageId == -2) {
                range.imageId = ImageManager.loadImage(2, "age_silhouettes/" + range.imagePath);
            }
            newId = range.imageId;
        } else {
            newId = -1;
        }

        String newLabel = "";
        AgeSilhouetteConfig.SilhouetteRange r1 = silhouettes.findRange(age, ageKey);
        if (r1 != null) newLabel = r1.label;

        Color newTint = Color.WHITE;
        AgeSilhouetteConfig.SilhouetteRange r2 = silhouettes.findRange(age, ageKey);
        if (r2 != null) newTint = r2.color;

        // Only a change of image id starts an animation; a new range that reuses the same image
        // swaps label and tint at once, without a dissolve.
        int activeId = silhouetteId;
        if (newId != activeId) {
            // Trigger transition
            previousSilhouetteId = silhouetteId;
            previousTint = silhouetteTint;
            silhouetteId = newId;
            silhouetteLabel = newLabel;
            silhouetteTint = newTint;

            AgeSilhouetteConfig.SilhouetteRange r = silhouettes.findRange(age, ageKey);
            labelOffsetX = r != null ? r.labelX : 0.5f;
            AgeSilhouetteConfig.SilhouetteRange r3 = silhouettes.findRange(age, ageKey);
            labelOffsetY = r3 != null ? r3.labelY : 0.5f;

            transitionProgress = 0f;
            // Restarting from 0.85 makes each new image grow into place while it dissolves in.
            silhouetteScale = 0.85f;
        } else {
            silhouetteLabel = newLabel;
            silhouetteTint = newTint;
        }
    }

    // ================================================================
    // AGE MANAGEMENT
    // ================================================================

    public static void setAge(AgeScreen s, int newAge) {
        // Clamps out-of-range input, so 120 becomes 99 and -5 becomes 0.
        newAge = Math.max(0, Math.min(99, newAge));
        // No update when the clamped value is unchanged, so pressing a step button at 0 or 99 does
        // not restart the image animation.
        if (newAge != s.age) {
            s.age = newAge;
            s.updateSilhouette();
        }
    }

    // ================================================================
    // UTILITY
    // ================================================================

    public final void updateProjection() {
        // Sizes the projection from the live window size, not ScreenMetrics, so it also matches
        // when called from the constructor before any resize.
        int w = ScenarioHost.graphics.getWidth(), h = ScenarioHost.graphics.getHeight();
        projectionMatrix = new Matrix4();
        projectionMatrix.setToOrtho2D(0, 0, w, h);
        float[] m = projectionMatrix.val;
        // Flip the y axis so the origin is at the top-left corner
        m[5] = -2f / h;
        // Together with the negated y scale this moves y = 0 to the top edge, matching the
        // downward layout of buildLayout.
        m[13] = 1f;
    }
}
