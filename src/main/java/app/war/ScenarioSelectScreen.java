/*
 * Shows a horizontally scrolling carousel of scenario cards over a slowly cross-fading,
 * tilt-shifted backdrop, with the chosen scenario's name, description, group and position counter
 * underneath, plus a play and a back button. The constructor loads the scenario list and picks a
 * random first backdrop, and show() loads per-scenario textures once into three lists that run in
 * step with the scenario list. Each render() call advances every timer and animation by delta,
 * then redraws the frame. It also republishes button and arrow rectangles through public fields,
 * which other code reads for hit testing. Input sets the hover/press flags and calls scrollTo();
 * render() alone finishes a scroll.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Matrix4;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.util.MathUtil;
import app.layout.ButtonLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.ScreenAdapter;
import app.util.GlClear;
import app.util.LayoutUtil;
import game.country.LanguageManager;

import java.util.ArrayList;

public final class ScenarioSelectScreen extends ScreenAdapter {

    public final GameContext game;

    // Colors
    public static final Color textColor        = new Color(0.78f, 0.75f, 0.68f, 0.85f);
    /**
     * Cleared to before every frame, so it shows wherever the backdrop images leave gaps.
     */
    public static final Color backgroundColor  = new Color(0.03f, 0.03f, 0.08f, 1f);
    /**
     * Fill of the year badge; its alpha is multiplied by the card alpha, so the badge fades with
     * its card.
     */
    public static final Color badgeColor       = new Color(0.75f, 0.65f, 0.2f, 0.9f);
    /**
     * Dark text drawn on top of badgeColor for the year digits.
     */
    public static final Color badgeTextColor   = new Color(0.05f, 0.04f, 0.02f, 1f);
    /**
     * Copies the accent RGB once at class load with alpha 0.2, for labels on disabled arrow
     * buttons; later changes to ScreenMetrics.accentColor are not picked up.
     */
    public static final Color dimTextColor     = new Color(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b, 0.2f);

    public final SpriteBatch batch;

    // Scenarios
    public final ArrayList scenarios;
    /**
     * One entry per scenario in the same order as scenarios; an entry is null when the political
     * map failed to load.
     */
    public final ArrayList previews = new ArrayList();
    /**
     * Parallel to scenarios; holds either a texture created here or the shared ImageManager map
     * background, which dispose() must not free.
     */
    public final ArrayList backgroundMaps = new ArrayList();
    /**
     * Boxed Float width/height ratios, one per scenario, unboxed by a cast in render().
     */
    public final ArrayList backgroundAspects = new ArrayList(); // cached card aspect ratios

    // Carousel scroll
    public int selectedIndex = 0;
    /**
     * Built by updateProjection() with y growing downward, so all layout here measures y from the
     * top edge.
     */
    public Matrix4 projection;
    public float scrollOffset = 0;       // current animated carousel offset in pixels
    /**
     * While true, render() advances scrollTime and scrollTo() ignores new requests.
     */
    public boolean scrolling = false;
    /**
     * Index the running scroll ends on; selectedIndex only takes this value when the scroll
     * completes.
     */
    public int targetIndex = 0;
    public final Color tmpColor = new Color(); // reused for text color calculations
    /**
     * Seconds since the running scroll began.
     */
    public float scrollTime = 0;
    /**
     * scrollOffset captured when the scroll began, so a scroll can start from a nonzero offset.
     */
    public float scrollStart = 0;

    // Background images
    public final int[] backgroundTextures;
    /**
     * Index into backgroundTextures currently shown at full strength.
     */
    public int currentBackground = 0;
    /**
     * Always (currentBackground + 1) modulo the texture count, i.e. the image faded in next.
     */
    public int nextBackground = 1;
    /**
     * Seconds the current backdrop has been held; a switch starts at 8 s.
     */
    public float backgroundTimer = 0;
    /**
     * Seconds into the 1.5 s cross-fade; only advanced while backgroundSwitching is true.
     */
    public float backgroundFadeTimer = 0;
    public boolean backgroundSwitching = false;

    // Button layout (bottom panel)
    public int cardWidth, cardHeight;
    /**
     * Rectangle fields below are rewritten on every render() from the current screen size, so they
     * describe the last drawn frame.
     */
    public int backButtonWidth, backButtonHeight;
    public int playButtonX, playButtonY;
    public int backButtonX, backButtonY;

    // Navigation arrows
    public int leftArrowX, leftArrowY, arrowWidth, arrowHeight;
    public int rightArrowX, rightArrowY;
    public boolean leftArrowHovered = false, rightArrowHovered = false;

    public boolean playHovered = false, backHovered = false;
    /**
     * fadeTime, pressTime, pressOffset and the fields up to lastInputTime are only declared here
     * and not read by any method in this class.
     */
    public float fadeTime = 0;
    public float pressTime = 0, pressOffset = 0;
    public boolean previewLoaded = false;
    public long lastInputTime = 0;
    public boolean playPressed = false, backPressed = false;
    public boolean leftArrowPressed = false, rightArrowPressed = false;
    /**
     * Press depths, written in render(): while the matching pressed flag is true each is passed
     * target 1 at rate 14, otherwise target 0 at rate 10. The value times 3 gives the button's
     * press offset in pixels.
     */
    public float playScale = 0f, backScale = 0f, leftArrowScale = 0f, rightArrowScale = 0f;
    /**
     * Seconds the pointer has stayed over each control; reset to 0 on the first frame it is not
     * hovered.
     */
    public float playHoverTime = 0f, backHoverTime = 0f;
    public float leftArrowHoverTime = 0f, rightArrowHoverTime = 0f;
    
    // Size of the last laid out card before distance scaling (width, height)
    public final int[] cardSize = new int[2];
    
    // Parallax offset driven by device tilt
    public float backgroundOffsetX = 0f, backgroundOffsetY = 0f;

    /**
     * Seconds since the screen started drawing, capped at FADE_IN_DURATION; divided by it, this
     * gives the 0..1 fade factor applied to almost every alpha.
     */
    public float fadeInTime = 0f;
    private static final float FADE_IN_DURATION = 0.5f;
    /**
     * Guards show() so textures are created only on the first call, not on every return to this
     * screen.
     */
    public boolean previewsLoaded = false;
    /**
     * Selects the shorter 0.18 s scroll duration instead of 0.45 s; scrollTo() clears it and
     * render() clears it when a scroll ends.
     */
    public boolean fastScroll = false;
    /**
     * Set to false by show(); no method in this class sets it back to true.
     */
    public boolean inputEnabled = false;

    /**
     * Needs the host graphics to be ready, because updateProjection() reads the current
     * framebuffer size.
     */
    public ScenarioSelectScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        // Fixes the scenario list for the life of the screen; render() indexes it with
        // selectedIndex, so it must hold at least one scenario.
        this.scenarios = ScenarioData.loadAll();
        
        // Initialize background images array
         this.backgroundTextures = new int[] {
            GameImages.background0, GameImages.background1, GameImages.background2, GameImages.background3,
            GameImages.background4, GameImages.background5, GameImages.background6, GameImages.background7,
            GameImages.background8, GameImages.background9, GameImages.background10, GameImages.background11
        };
        
        // Start with a random image
        final double random = Math.random();
        // Math.random() is in [0, 1), so the product truncates to a valid index 0..11 for the
        // twelve images.
        currentBackground = (int) (random * backgroundTextures.length);
        nextBackground = (currentBackground + 1) % backgroundTextures.length;
        
        // The projection must exist before the first render(), which sets it on the batch.
        updateProjection();
    }

    /** Starts an animated scroll to the given scenario index. */
    public static void scrollTo(ScenarioSelectScreen screen, int index) {
        // Ignores a request if the index is outside the list, equals the current selection, or
        // arrives while another scroll runs. The sound plays only when a scroll actually starts.
        // Only the target is stored; render() moves scrollOffset and commits selectedIndex.
        if (index >= 0) {
            if (index < screen.scenarios.size() && !screen.scrolling && index != screen.selectedIndex) {
                SoundManager.getInstance().play(SoundManager.SoundType.UI_SCENARIO_SCROLL);
                screen.fastScroll = false;
                screen.scrolling = true;
                screen.scrollTime = 0f;
                screen.scrollStart = screen.scrollOffset;
                screen.targetIndex = index;
            }
        }
    }

    /** Returns whether the point (x, y) lies inside the given rectangle. */
    public static boolean isInside(ScenarioSelectScreen screen, int x, int y, int rectX, int rectY, int rectW, int rectH) {
        // Half-open test: a point on the left or top edge counts as inside, one at rectX + rectW
        // or rectY + rectH does not. For a 10-wide rect at 0, x = 9 hits and x = 10 misses.
        return x >= rectX && x < rectX + rectW && y >= rectY && y < rectY + rectH;
    }

    /** Draws an arrow button; disabled buttons are drawn as a dim outline. */
    public static void drawButton(SpriteBatch batchRef, int x, int y, int width, int height, String label,
            boolean enabled, boolean hovered, float pressScale, float alpha) {
        // A disabled button returns early, so it ignores hovered and pressScale and is drawn flat:
        // a faint accent fill, a fainter inset frame and a dim label.
        if (!enabled) {
            final Color accent = ScreenMetrics.accentColor;
            batchRef.setColor(accent.r, accent.g, accent.b, 0.15f * alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batchRef, x, y, width, height);
            final Color frame = ScreenMetrics.frameColor;
            batchRef.setColor(frame.r, frame.g, frame.b, alpha * 0.1f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batchRef, x + 2, y + 2, width - 4, height - 4);
            if (ScreenMetrics.titleFont != null) {
                ScreenMetrics.drawCentered(batchRef, label, width / 2 + x, height / 2 + y, dimTextColor);
            }
            return;
        }
        // pressScale in 0..1 becomes a 0..3 pixel shift: 0.5 gives (int) 1.5 = 1. The fill,
        // highlight and label all move by this shift, so the button appears to sink.
        final int pressOffsetVal = (int) (3.0f * pressScale);
        ScreenMetrics.drawButtonFill(x, y, width, height, pressOffsetVal, ScreenMetrics.arrowColor, batchRef);
        // The hover glow is suppressed once the press depth reaches 0.1, so a pressed button does
        // not also glow.
        if (hovered && pressScale < 0.1f) {
            batchRef.setColor(1f, 1f, 1f, 0.07f);
            final int innerX = x + 4 + pressOffsetVal;
            final int innerW = width - 8;
            ImageManager.getImage(GameImages.pixel).drawScaled(batchRef, innerX, y + 4 + pressOffsetVal, innerW, height - 8);
            final Color highlight = ScreenMetrics.primaryButtonColor;
            batchRef.setColor(highlight.r, highlight.g, highlight.b, 0.7f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batchRef, innerX, y + height - 3 + pressOffsetVal, innerW, 2);
            // Restores an opaque white tint so the label draw that follows is not affected by the
            // glow's alpha.
            batchRef.setColor(1f, 1f, 1f, 1f);
        }
        if (ScreenMetrics.titleFont != null) {
            ScreenMetrics.drawCentered(batchRef, label, ButtonLayout.centerOffset(width, 2, x, pressOffsetVal),
                    ButtonLayout.centerOffset(height, 2, y, pressOffsetVal), ScreenMetrics.accentColor);
        }
    }

    @Override
    public void show() {
        // The three lists are cleared and refilled together, and exactly one entry is added to
        // each per scenario, even when loading fails. That keeps index idx valid in all of them
        // for render().
        if (!previewsLoaded) {
            previewsLoaded = true;
            previews.clear();
            backgroundMaps.clear();
            backgroundAspects.clear();
            for (final Object o : scenarios) {
                final ScenarioData data = (ScenarioData) o;
                // Load political map preview
                try {
                    // A failure here is logged and a null placeholder is added, so the preview
                    // list stays aligned with scenarios.
                    final Texture pm = new Texture(ScenarioHost.findScenario(ScenarioData.politicalMapPath(data.folder)));
                    pm.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    previews.add(pm);
                } catch (Exception e) {
                    ScenarioHost.log.log("ScenarioSelect", "Could not load preview for " + data.id + ": " + e.getMessage());
                    previews.add(null);
                }
                // Load background map (falls back to GameImages.mapBackground)
                Texture bgMap;
                try {
                    // A missing file falls back to the shared map background without an exception;
                    // any exception while loading also falls back to it.
                    if (ScenarioHost.findScenario(ScenarioData.backgroundMapPath(data.folder)).exists()) {
                        bgMap = new Texture(ScenarioHost.findScenario(ScenarioData.backgroundMapPath(data.folder)));
                    } else {
                        // Fall back to shared map background via cached ImageManager
                        bgMap = ImageManager.getImage(GameImages.mapBackground).texture;
                    }
                    // The filter is also set on the shared fallback texture, which changes it for
                    // every other user of that texture.
                    bgMap.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    backgroundMaps.add(bgMap);
                } catch (Exception e) {
                    ScenarioHost.log.log("ScenarioSelect", "Could not load bg_map for " + data.id + ": " + e.getMessage());
                    bgMap = ImageManager.getImage(GameImages.mapBackground).texture;
                    backgroundMaps.add(bgMap);
                }
                // Cache the card aspect ratio from the preview, else from the background map
                final Texture p = (Texture) previews.get(previews.size() - 1);
                if (p != null) {
                    backgroundAspects.add(p.getTextureData().getWidth() / (float) p.getTextureData().getHeight());
                } else if (bgMap != null) {
                    backgroundAspects.add(bgMap.getTextureData().getWidth() / (float) bgMap.getTextureData().getHeight());
                } else {
                    backgroundAspects.add(1.6f); // fallback aspect
                }
            }
        }
        // These steps run on every show(), not only the first, so returning to the screen replays
        // the sound and installs a fresh input handler.
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
        inputEnabled = false;
        ScenarioHost.input.setInputProcessor(new ScenarioInputHandler(this));
    }

    @Override
    public void dispose() {
        // Frees every preview texture, since they were all created in show(); null placeholders
        // are skipped.
        for (final Object o : previews) {
            final Texture tex = (Texture) o;
            if (tex != null) {
                tex.dispose();
            }
        }
        previews.clear();
        // Only dispose custom-loaded bg_map textures, not the shared GameImages.mapBackground held by ImageManager
        for (final Object o : backgroundMaps) {
            final Texture bg = (Texture) o;
            // Compared by reference with the shared map background; freeing that one would break
            // every other user of ImageManager's image.
            if (bg != null && bg != ImageManager.getImage(GameImages.mapBackground).texture) {
                bg.dispose();
            }
        }
        backgroundMaps.clear();
    }

    @Override
    public void render(float delta) {
        // Use local references
        final ArrayList previewsRef = previews;
        final ArrayList scenariosRef = scenarios;
        final SpriteBatch batchRef = batch;
        final int[] backgroundsRef = backgroundTextures;
        // Advances and clamps the fade-in clock in one step: with FADE_IN_DURATION 0.5, a frame at
        // 0.25 s gives fadePct 0.5, and from 0.5 s on it stays 1.
        final float fadePct = (fadeInTime = Math.min(fadeInTime + delta, FADE_IN_DURATION)) / FADE_IN_DURATION;
        
        // Animate button press scales towards pressed / released state
        playScale = playPressed ? MathUtil.rise(delta, 14f, playScale, 1f) : MathUtil.decay(delta, 10f, playScale, 0f);
        backScale = backPressed ? MathUtil.rise(delta, 14f, backScale, 1f) : MathUtil.decay(delta, 10f, backScale, 0f);
        leftArrowScale = leftArrowPressed ? MathUtil.rise(delta, 14f, leftArrowScale, 1f) : MathUtil.decay(delta, 10f, leftArrowScale, 0f);
        rightArrowScale = rightArrowPressed ? MathUtil.rise(delta, 14f, rightArrowScale, 1f) : MathUtil.decay(delta, 10f, rightArrowScale, 0f);
        // Hover timers count up while hovered and drop straight to zero otherwise, so they measure
        // only the current hover.
        playHoverTime = playHovered ? playHoverTime + delta : 0f;
        backHoverTime = backHovered ? backHoverTime + delta : 0f;
        leftArrowHoverTime = leftArrowHovered ? leftArrowHoverTime + delta : 0f;
        rightArrowHoverTime = rightArrowHovered ? rightArrowHoverTime + delta : 0f;
        
        // Backdrop cycle as a two-state machine: hold the current image for 8 s, then cross-fade
        // for 1.5 s. When the fade ends, next becomes current and a new next is chosen. The modulo
        // wraps after the last image, e.g. 11 to 0.
        if (!backgroundSwitching) {
            if ((backgroundTimer += delta) >= 8.0f) {
                backgroundTimer = 0;
                backgroundSwitching = true;
                backgroundFadeTimer = 0f;
                nextBackground = (currentBackground + 1) % backgroundsRef.length;
            }
        } else {
            if ((backgroundFadeTimer += delta) >= 1.5f) {
                backgroundSwitching = false;
                backgroundFadeTimer = 0f;
                currentBackground = nextBackground;
                nextBackground = (currentBackground + 1) % backgroundsRef.length;
            }
        }
        
        // Clearing first means the batch draws onto a fresh frame; the projection is set before
        // begin() so this frame uses the latest matrix.
        GlClear.clear(backgroundColor);
        batchRef.setProjectionMatrix(projection);
        batchRef.begin();
        int w = ScreenMetrics.screenWidth;
        int h = ScreenMetrics.screenHeight;
        
        // Parallax from device tilt (accelerometer), smoothed over time
        final float tiltX = ScenarioHost.input.getAccelerometerX();
        // The 5 subtracted from the y reading offsets the target, so a y reading of 5 gives zero
        // vertical shift.
        final float tiltY = ScenarioHost.input.getAccelerometerY() - 5f;
        final float PARALLAX_MULT = 8f;  // pixels of movement
        final float PARALLAX_SMOOTH = 2.5f;  // interpolation speed (higher = faster)
        
        // Horizontal target is the negated x tilt times 8 pixels, vertical is the adjusted y tilt
        // times 4. Both targets go to MathUtil.smooth with speed 2.5 and the frame delta, and the
        // results are stored for the next frame.
        backgroundOffsetX = MathUtil.smooth(-tiltX * PARALLAX_MULT, backgroundOffsetX, PARALLAX_SMOOTH, delta, backgroundOffsetX);
        backgroundOffsetY = MathUtil.smooth(tiltY * 4f, backgroundOffsetY, PARALLAX_SMOOTH, delta, backgroundOffsetY);
        
        if (backgroundSwitching) {
            // Smooth cubic easing for background transition
            final float t = backgroundFadeTimer / 1.5f;
            // Backdrop fade progress in 0..1 from the 1.5 s timer; the eased result weights the
            // incoming image, and 1 minus it the outgoing one. Both are scaled by fadePct.
            final float alphaNext = MathUtil.smoothStep(t, 2f, 3f, t * t);
            
            // Draw old background (fading out) - alpha decreases as alphaNext increases
            drawBackground(backgroundsRef[currentBackground], (1f - alphaNext) * fadePct);
            // Draw new background (fading in) - alpha increases as alphaNext increases
            drawBackground(backgroundsRef[nextBackground], alphaNext * fadePct);
        } else {
            drawBackground(backgroundsRef[currentBackground], fadePct);
        }
        
        // Dims the whole backdrop with a near-black, slightly blue layer at up to 55% opacity.
        batchRef.setColor(0, 0, 0.02f, 0.55f * fadePct);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
        
        
        // ---- DOT GRID ----
        final float px = backgroundOffsetX;
        final float py = backgroundOffsetY;
        final int ww = ScreenMetrics.screenWidth;
        final int wh = ScreenMetrics.screenHeight;
        
        // Subtle warm-tinted dot grid following the parallax offset
        batchRef.setColor(0.75f, 0.7f, 0.63f, fadePct * 0.2f); // warm beige
        // Java's % keeps the sign of the dividend, so a positive shift gets 16 subtracted to put
        // the first dot column at or left of 0. For px = 10: (int) 8 % 16 = 8, then -8. For px =
        // -10 the result is already -8.
        int tx = (int)(px * 0.8f) % 16;
        int ty = (int)(py * 0.8f) % 16;
        if (tx > 0) tx -= 16;
        if (ty > 0) ty -= 16;
        
        // Dots every 16 pixels, each 2 by 2; the inner variable x2 walks rows (y), not columns.
        for (; tx < ww; tx += 16) {
            for (int x2 = ty; x2 < wh; x2 += 16) {
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, tx, x2, 2, 2);
            }
        }
        batchRef.setColor(Color.WHITE);
        
        // Enhanced dark overlay for readability - gradient effect
        batchRef.setColor(0f, 0f, 0.03f, 0.4f * fadePct);
        // Two gradient overlays: a 40% one over the lower two thirds and a 30% one over the top
        // third. overlayAlpha is kept for the version text at the end.
        ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(batch, 0, h / 3, w, h * 2 / 3);
        final float overlayAlpha = fadePct * 0.3f;
        batchRef.setColor(0f, 0f, 0.03f, overlayAlpha);
        ImageManager.getImage(GameImages.gradientVertical).drawScaled(batch, 0, 0, w, h / 3);
        
        // ---- TOP BANNER ----
        final int titleH = ScreenMetrics.dp(48);      // taller header
        // Banner is at most 360 dp wide but keeps 20 dp margins on narrow screens, and sits
        // centered 10 dp from the top.
        final int titleMaxW = w - ScreenMetrics.dp(40);
        final int titleW = Math.min(titleMaxW, ScreenMetrics.dp(360));
        final int titleX = (w - titleW) / 2;
        final int titleY = ScreenMetrics.dp(10);
        
        // Banner panel shadow
        batchRef.setColor(ScreenMetrics.shadowColor.r, ScreenMetrics.shadowColor.g, ScreenMetrics.shadowColor.b, 0.8f);
        // Shadow is the same size as the banner, offset 6 pixels right and down, and drawn before
        // the panel so the panel covers most of it.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, titleX + 6, titleY + 6, titleW, titleH);
        
        // Banner panel with border
        ScreenMetrics.drawPanel(titleX, titleY, titleW, titleH, 3, ScreenMetrics.frameColor, ScreenMetrics.accentColor, batch);
        
        // Title text in accent color
        if (ScreenMetrics.titleFont != null) {
            ScreenMetrics.drawCentered(batchRef, LanguageManager.getString("scenario_title"), titleW / 2 + titleX, titleH / 2 + titleY, ScreenMetrics.accentColor);
        }
        
        // ---- CAROUSEL AREA ----
        final int carouselW = (int) (w * 0.45f);
        final int carouselH = (int) (h * 0.48f);
        // Distance between the centers of neighbouring cards
        final int cardSpacing = ScreenMetrics.dp(18) + carouselW;
        // The offset eases with a cubic ease-out from scrollStart to (selectedIndex - targetIndex)
        // * cardSpacing. Halfway through the time (t = 0.5) it has covered 0.875 of the distance.
        // Going from card 2 to 3, the target is -cardSpacing, so the strip slides left.
        if (scrolling) {
            scrollTime += delta;
            final float duration = fastScroll ? 0.18f : 0.45f;
            final float t = Math.min(scrollTime / duration, 1f);
            final float eased = 1f - (1f - t) * (1f - t) * (1f - t);
            final float targetOffset = (selectedIndex - targetIndex) * cardSpacing;
            scrollOffset = MathUtils.lerp(scrollStart, targetOffset, eased);
            // On completion the selection is committed and the offset reset to 0. Card 3's
            // position (3 - 3) * s + 0 equals its last-frame position (3 - 2) * s - s, so there is
            // no jump.
            if (t >= 1f) {
                scrolling = false;
                fastScroll = false;
                selectedIndex = targetIndex;
                scrollOffset = 0;
            }
        }
        
        final int carouselTop = titleY + titleH + ScreenMetrics.dp(10);
        // fixedCardY takes the larger of this and carouselTop, so the cards never overlap the
        // banner however little height is left.
        final int showcaseY = (MathUtil.available(110, h, carouselTop) - (ScreenMetrics.dp(55) + carouselH)) / 2 + carouselTop;
        final int fixedCardY = Math.max(carouselTop, showcaseY);
        final int carouselAreaX = (w - carouselW) / 2;
        final int carouselAreaY = fixedCardY;
        
        // Clip carousel area
        final int clipX = ScreenMetrics.dp(20);
        final int clipY = carouselAreaY - ScreenMetrics.dp(16);
        final int clipW = w - clipX * 2;
        final int clipH = ScreenMetrics.dp(32) + carouselH;
        
        // The batch is flushed before scissoring is switched on, so everything drawn so far is not
        // clipped. The end/begin pair after the card loop does the same in reverse.
        batchRef.end();
        ScenarioHost.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // The y argument is converted from the y-down layout to a distance from the bottom edge: h
        // - clipY - clipH.
        ScenarioHost.setScissor(clipX, h - clipY - clipH, clipW, clipH);
        batchRef.begin();
        final float spacingF = cardSpacing;
        // Index of the card nearest to the center; the large bias makes negative values round correctly
        final int centerIdx = (int) (selectedIndex - scrollOffset / spacingF + 16384.5) - 16384;
        
        // Draws up to three cards on each side of the nearest one; indices off either end of the
        // list are skipped.
        for (int i = -3; i <= 3; ++i) {
            final int idx = centerIdx + i;
            if (idx < 0 || idx >= scenariosRef.size()) continue;
            
            // Horizontal offset of this card from the carousel center
            final float offsetX = (idx - selectedIndex) * cardSpacing + scrollOffset;
            
            // Scale based on distance from center
            final float distFromCenter = Math.abs(offsetX) / spacingF;
            // Distance is in card spacings and clamped to 0..1. At 0.5 spacing, a card is scaled
            // to 0.84 and its opacity is 0.725. At one spacing or more, they are 0.68 and 0.45.
            final float scale = MathUtils.lerp(1f, 0.68f, MathUtils.clamp(distFromCenter, 0f, 1f));
            final float opacity = MathUtils.lerp(1f, 0.45f, MathUtils.clamp(distFromCenter, 0f, 1f));
            
            // Use the cached image aspect ratio for sizing
            final float bgAspect = (idx >= 0 && idx < backgroundAspects.size()) ? (Float) backgroundAspects.get(idx) : 1.6f;
            // Desired size at full scale (before distance scaling)
            int desiredH = (int)(carouselW / bgAspect);
            int desiredW;
            // If height would exceed the carousel height, scale down by height instead
            if (desiredH > carouselH) {
                desiredW = (int)(carouselH * bgAspect);
                desiredH = carouselH;
            } else {
                desiredW = carouselW;
            }
            // cardSize records only the unscaled size, and ends the loop holding the last card
            // drawn, not necessarily the centered one.
            cardSize[0] = desiredW;
            cardSize[1] = desiredH;
            // Now apply distance-based scale reduction
            final int sw = (int) (desiredW * scale);
            final int sh = (int) (desiredH * scale);
            // Center horizontally and vertically within the carousel box
            final int cx = LayoutUtil.centered(carouselW, sw, 2, (int) offsetX + carouselAreaX);
            final int cy = LayoutUtil.centered(carouselH, sh, 2, fixedCardY);
            
            final float cardAlpha = opacity * fadePct;
            // Frame margin around the image: 6 pixels on the center card and (int) (4 * 0.68) + 2
            // = 4 on distant ones. The drop shadow is offset 6 pixels under the centered card and
            // 3 elsewhere.
            final int shadow = (int) (4f * scale) + 2;
            final int depth = (distFromCenter < 0.1f) ? 6 : 3;
            final int frameX = cx - shadow;
            final int frameY = cy - shadow;
            final int frameW = sw + shadow * 2;
            final int frameH = sh + shadow * 2;
            
            // Perspective depth shadow layer
            batchRef.setColor(ScreenMetrics.shadowColor.r, ScreenMetrics.shadowColor.g, ScreenMetrics.shadowColor.b, cardAlpha * 0.7f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, frameX + depth, frameY + depth, frameW, frameH);
            
            // Card fill - color matches scenario group
            Color scenarioColor = ScreenMetrics.frameColor; // default accent
            // Fill uses the scenario group's color when there is one, else the frame color; the
            // image drawn over it leaves only the frame margin visible.
            if (idx >= 0 && idx < scenariosRef.size()) {
                ScenarioData sc = (ScenarioData)scenariosRef.get(idx);
                if (sc.group != null && sc.group.color != null) {
                    scenarioColor = sc.group.color;
                }
            }
            batchRef.setColor(scenarioColor.r, scenarioColor.g, scenarioColor.b, cardAlpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, frameX, frameY, frameW, frameH);
            
            // Border (thicker for center card)
            final int border = (distFromCenter < 0.1f) ? 3 : 2;
            batchRef.setColor(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b, cardAlpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, frameX, frameY, frameW, border); // top
            // Bottom and right edges are placed from the image rectangle plus shadow, which equals
            // frameY + frameH - border and frameX + frameW - border.
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, frameX, cy + sh + shadow - border, frameW, border); // bottom
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, frameX, frameY, border, frameH); // left
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, cx + sw + shadow - border, frameY, border, frameH); // right
            
            // Background map image
            final Texture bgTex = (idx >= 0 && idx < backgroundMaps.size())
                ? (Texture) backgroundMaps.get(idx) : null;
            if (bgTex != null) {
                batchRef.setColor(1f, 1f, 1f, cardAlpha);
                final int iw = bgTex.getTextureData().getWidth();
                final int ih = bgTex.getTextureData().getHeight();
                // The last argument flips the texture vertically, which compensates for the y-down
                // projection so the map is drawn upright.
                batch.draw(bgTex, cx, cy, sw, sh, 0, 0, iw, ih, false, true);
            }
            // Political map overlay on top of background
            final Texture pTex = (idx >= 0 && idx < previewsRef.size())
                ? (Texture) previewsRef.get(idx) : null;
            // The political map is laid over the background map at 75% of the card alpha. If both
            // textures are missing, a dark fill stands in for the image.
            if (pTex != null) {
                batchRef.setColor(1f, 1f, 1f, cardAlpha * 0.75f);
                final int iw = pTex.getTextureData().getWidth();
                final int ih = pTex.getTextureData().getHeight();
                batch.draw(pTex, cx, cy, sw, sh, 0, 0, iw, ih, false, true);
            } else if (bgTex == null) {
                batchRef.setColor(0.08f, 0.08f, 0.18f, cardAlpha);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, cx, cy, sw, sh);
            }
            
            // Year badge (only for cards near center)
            if (distFromCenter < 0.3f) {
                final int year = ((ScenarioData) scenariosRef.get(idx)).year;
                if (year > 0) {
                    final String yearStr = String.valueOf(year);
                    final int badgeW = (int) (60f * scale);
                    final int badgeH = (int) (22f * scale);
                    final int badgeX = cx + sw - badgeW - 4;
                    final int badgeY = cy + sh - badgeH - 4;
                    
                    // Badge with border
                    batchRef.setColor(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b, cardAlpha);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, badgeX - 2, badgeY - 2, badgeW + 4, badgeH + 4);
                    batchRef.setColor(badgeColor.r, badgeColor.g, badgeColor.b, badgeColor.a * cardAlpha);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, badgeX, badgeY, badgeW, badgeH);
                    
                    if (ScreenMetrics.smallFont != null) {
                        // glyphLayout is shared static state, so it is measured right before each
                        // use; the text is centered in the badge from the measured size.
                        ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, yearStr);
                        final int textW = (int) ScreenMetrics.glyphLayout.width;
                        final int textH = (int) ScreenMetrics.glyphLayout.height;
                        ScreenMetrics.drawSmallText(batchRef, yearStr, LayoutUtil.centered(badgeW, textW, 2, badgeX), LayoutUtil.centered(badgeH, textH, 2, badgeY), badgeTextColor);
                    }
                }
            }
        }
        
        batchRef.end();
        ScenarioHost.gl.glDisable(GL20.GL_SCISSOR_TEST);
        batchRef.begin();
        
        // ---- NAVIGATION ARROWS ----
        arrowWidth = ScreenMetrics.dp(44);
        arrowHeight = ScreenMetrics.dp(56);
        final int arrowGap = ScreenMetrics.dp(3);
        
        // Arrows sit 3 dp outside the card slot's left and right edges, vertically centered on it;
        // their rectangles are stored in fields after being recomputed each frame.
        leftArrowX = carouselAreaX - arrowWidth - arrowGap;
        leftArrowY = LayoutUtil.centered(carouselH, arrowHeight, 2, carouselAreaY);
        rightArrowX = carouselAreaX + carouselW + arrowGap;
        rightArrowY = leftArrowY;
        
        // An arrow counts as enabled if either the committed selection or a running scroll's
        // target still has a neighbour on that side.
        final boolean canPrev = selectedIndex > 0 || (scrolling && targetIndex > 0);
        final boolean canNext = selectedIndex < scenariosRef.size() - 1 || (scrolling && targetIndex < scenariosRef.size() - 1);
        drawButton(batch, leftArrowX, leftArrowY, arrowWidth, arrowHeight, "<", canPrev, leftArrowHovered && canPrev, leftArrowScale, fadePct);
        drawButton(batch, rightArrowX, rightArrowY, arrowWidth, arrowHeight, ">", canNext, rightArrowHovered && canNext, rightArrowScale, fadePct);
        
        // ---- LABEL: title + description ----
        final int effectiveIdx = scrolling ? targetIndex : selectedIndex;
        ScenarioData sel = (ScenarioData) scenariosRef.get(selectedIndex);
        
        float labelAlpha = fadePct;
        // The label fades out over the first half of a 0.45 s window and back in over the second.
        // t = 0.25 gives alpha 0.5, t = 0.5 gives 0 and t = 0.75 gives 0.5 again. The text
        // switches to the target scenario only after the midpoint, so it changes while invisible.
        if (scrolling) {
            // Fade out then in: first half fades out, second half fades in
            float t = Math.min(scrollTime / 0.45f, 1f);
            labelAlpha *= (t < 0.5f) ? 1f - 2f * t : 2f * (t - 0.5f);
            // Switch data at midpoint
            if (t > 0.5f) {
                sel = (ScenarioData) scenariosRef.get(targetIndex);
            }
        }
        
        final int labelTop = carouselAreaY + carouselH;
        final int labelY = labelTop + 16;
        batchRef.setColor(1f, 1f, 1f, labelAlpha);
        final BitmapFont titleFont = ScreenMetrics.titleFont;
        final Color labelColor = this.tmpColor;
        if (titleFont != null) {
            labelColor.set(0.95f, 0.93f, 0.88f, labelAlpha);
            // Use localized name if available
            final String nameToShow = LanguageManager.getString("scenario_" + sel.id);
            // A lookup result equal to the key itself is treated as having no translation, and the
            // scenario's own name is used.
            ScreenMetrics.drawCentered(batchRef, nameToShow.equals("scenario_" + sel.id) ? sel.name : nameToShow, w / 2, labelY, labelColor);
        }
        // Accent divider
        final int divW = Math.min(200, carouselW / 2);
        batchRef.setColor(ScreenMetrics.dividerColor.r, ScreenMetrics.dividerColor.g, ScreenMetrics.dividerColor.b, labelAlpha * 0.7f);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, (w - divW) / 2, labelTop + 30, divW, 1);
        
        // Description, localized if available
        final String description = sel.description;
        int infoOffset;
        // The description line is skipped when the scenario has no description or the small font
        // is absent. infoOffset then shrinks from 40 to 24, so the lines below move up.
        if (description != null && !description.isEmpty() && ScreenMetrics.smallFont != null) {
            String desc = LanguageManager.getString("scenario_" + sel.id + "_desc");
            if (desc.equals("scenario_" + sel.id + "_desc")) {
                desc = sel.description;
            }
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, desc);
            ScreenMetrics.drawSmallText(batchRef, desc, (w - (int) ScreenMetrics.glyphLayout.width) / 2, labelTop + 40, textColor);
            infoOffset = 40;
        } else {
            infoOffset = 24;
        }
        
        // Group label in the group's color
        final ScenarioData.ScenarioGroup group = sel.group;
        if (group != null && ScreenMetrics.smallFont != null) {
            String groupLabel = group.name;
            final String groupKey = group.id;
            // The group's id is used as the language key only when LanguageManager reports it
            // exists; otherwise the raw group name is shown.
            if (groupKey != null && LanguageManager.hasString(groupKey)) {
                groupLabel = LanguageManager.getString(sel.group.id);
            }
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, groupLabel);
            final int groupW = (int) ScreenMetrics.glyphLayout.width;
            final Color groupColor = sel.group.color;
            // labelColor is the reused tmpColor; its alpha is overwritten after copying so the
            // group text follows the label fade.
            labelColor.set(groupColor == null ? textColor : groupColor);
            labelColor.a = labelAlpha;
            ScreenMetrics.drawSmallText(batchRef, groupLabel, (w - groupW) / 2, labelY + infoOffset, labelColor);
            // Each extra line pushes the counter down 16 pixels.
            infoOffset += 16;
        }
        
        // Position counter
        if (ScreenMetrics.smallFont != null) {
            final String counter = effectiveIdx + 1 + " / " + scenariosRef.size();
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, counter);
            ScreenMetrics.drawSmallText(batchRef, counter, (w - (int) ScreenMetrics.glyphLayout.width) / 2, labelY + infoOffset, textColor);
        }
        
        // ---- SELECT & BACK BUTTONS in panel ----
        // Both buttons use same width and height
        cardWidth = Math.min(ScreenMetrics.dp(200), w / 3);
        cardHeight = ScreenMetrics.dp(40);
        backButtonWidth = cardWidth;
        backButtonHeight = cardHeight;
        
        final int gapBetweenButtons = ScreenMetrics.dp(12);
        final int panelH = cardHeight + gapBetweenButtons + backButtonHeight;
        final int panelPadding = ScreenMetrics.dp(16);
        final int panelW = Math.max(cardWidth, backButtonWidth) + panelPadding * 2;
        final int panelHeight = panelH + panelPadding * 2;
        final int panelX = (w - panelW) / 2;
        // Panel holds play above back with 16 dp padding and a 12 dp gap, centered horizontally
        // and ending 12 dp above the bottom edge.
        final int panelY = h - panelHeight - ScreenMetrics.dp(12);
        
        // Button panel background with accent border
        batchRef.setColor(ScreenMetrics.shadowColor.r, ScreenMetrics.shadowColor.g, ScreenMetrics.shadowColor.b, 0.80f);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, panelX + 6, panelY + 6, panelW, panelHeight);
        ScreenMetrics.drawPanel(panelX, panelY, panelW, panelHeight, 3, ScreenMetrics.frameColor, ScreenMetrics.accentColor, batch);
        
        // Select button
        playButtonX = LayoutUtil.centered(panelW, cardWidth, 2, panelX);
        playButtonY = panelPadding + panelY;
        // Press depth 0..1 becomes a 0..3 pixel shift, as in drawButton.
        final int playScaleVal = (int)(playScale * 3);
        
        // Button fill with 3D press animation
        ScreenMetrics.drawButtonFill(playButtonX, playButtonY, cardWidth, cardHeight, playScaleVal, ScreenMetrics.primaryButtonColor, batch);
        
        // Hover glow effect
        if (playHovered && playScale < 0.1f) {
            batchRef.setColor(1f, 1f, 1f, 0.07f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, playButtonX + 4 + playScaleVal, playButtonY + 4 + playScaleVal, cardWidth - 8, cardHeight - 8);
            
            // Bottom highlight (3D effect)
            batchRef.setColor(ScreenMetrics.primaryButtonColor.r, ScreenMetrics.primaryButtonColor.g, ScreenMetrics.primaryButtonColor.b, 0.7f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, playButtonX + 4 + playScaleVal, playButtonY + cardHeight - 3 + playScaleVal, cardWidth - 8, 2);
            batchRef.setColor(1f, 1f, 1f, 1f);
        }
        
        if (ScreenMetrics.buttonFont != null) {
            final String selLabel = LanguageManager.getString("scenario_play");
            ScreenMetrics.drawButtonLabel(batchRef, selLabel, ButtonLayout.centerOffset(cardWidth, 2, playButtonX, playScaleVal), ButtonLayout.centerOffset(cardHeight, 2, playButtonY, playScaleVal), Color.WHITE);
        }
        
        // Back button
        backButtonX = LayoutUtil.centered(panelW, backButtonWidth, 2, panelX);
        // Back sits directly below play, one button height plus the gap lower.
        backButtonY = playButtonY + cardHeight + gapBetweenButtons;
        final int backScaleVal = (int)(backScale * 3);
        
        ScreenMetrics.drawButtonFill(backButtonX, backButtonY, backButtonWidth, backButtonHeight, backScaleVal, ScreenMetrics.backButtonColor, batch);
        
        // Hover glow effect
        if (backHovered && backScale < 0.1f) {
            batchRef.setColor(1f, 1f, 1f, 0.07f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, backButtonX + 4 + backScaleVal, backButtonY + 4 + backScaleVal, backButtonWidth - 8, backButtonHeight - 8);
            
            // The back button's bottom highlight also uses the primary button color.
            batchRef.setColor(ScreenMetrics.primaryButtonColor.r, ScreenMetrics.primaryButtonColor.g, ScreenMetrics.primaryButtonColor.b, 0.7f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, backButtonX + 4 + backScaleVal, backButtonY + backButtonHeight - 3 + backScaleVal, backButtonWidth - 8, 2);
            batchRef.setColor(1f, 1f, 1f, 1f);
        }
        
        if (ScreenMetrics.buttonFont != null) {
            final String backLabel = LanguageManager.getString("scenario_back");
            ScreenMetrics.drawButtonLabel(batchRef, backLabel, ButtonLayout.centerOffset(backButtonWidth, 2, backButtonX, backScaleVal), ButtonLayout.centerOffset(backButtonHeight, 2, backButtonY, backScaleVal), Color.WHITE);
        }
        
        // Tints the batch with the top overlay's alpha before the corner text is drawn.
        batchRef.setColor(1f, 1f, 1f, overlayAlpha);
        
        // Version info
        if (ScreenMetrics.smallFont != null) {
            // Drawn in the bottom-left corner, 8 pixels in and 16 pixels above the bottom edge.
            ScreenMetrics.drawSmallText(batchRef, LanguageManager.formatString("app_version", "0.43"), 8, h - 16, textColor);
        }
        
        batchRef.end();
    }

    @Override
    public void resize(int width, int height) {
        // Stores the new size for the layout code; the projection itself is rebuilt from the host
        // graphics size, not from these arguments.
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        updateProjection();
    }

    /** Draws a full-screen background image, oversized to leave room for the parallax offset. */
    public final void drawBackground(int image, float alpha) {
        final int screenW = ScreenMetrics.screenWidth;
        final int screenH = ScreenMetrics.screenHeight;
        batch.setColor(1f, 1f, 1f, alpha);
        // The image is 90 pixels wider and 50 taller than the screen and starts 45 and 25 pixels
        // outside it. A parallax shift within that margin still leaves the screen fully covered.
        final int bgX = (int) (-45f + backgroundOffsetX);
        final int bgY = (int) (-25f + backgroundOffsetY);
        ImageManager.getImage(image).drawScaled(batch, bgX, bgY, (int) (screenW + 90f), (int) (screenH + 50f));
    }

    /** Rebuilds the projection matrix with a y-down screen coordinate system. */
    public final void updateProjection() {
        final int width = ScenarioHost.graphics.getWidth();
        final int height = ScenarioHost.graphics.getHeight();
        // The new matrix replaces the old one, so render() picks it up at its next
        // setProjectionMatrix call.
        final Matrix4 matrix = projection = new Matrix4();
        final float screenH = height;
        matrix.setToOrtho2D(0, 0, width, screenH);
        final float[] values = projection.val;
        // Overwrites the y scale and y translation of the standard ortho matrix. y = 0 then maps
        // to +1 (top) and y = height to -2 + 1 = -1 (bottom), giving the y-down coordinates the
        // layout code uses.
        values[5] = -2.0f / screenH;
        values[13] = 1.0f;
    }
}
