/*
 * Shows the credits screen: a scrollable credit list in a centred panel, drawn over cross-fading
 * background images, with drifting tinted silhouettes, particle effects, a falling-shape wave game
 * and a persisted rating counter. The constructor loads the silhouette textures and builds the
 * layout. show resets the game, scroll and rating state and spawns the idle floaters. render
 * advances the timers, scroll physics, floaters and particles, then draws everything in one
 * SpriteBatch pass. layoutCredits rebuilds the panel geometry and the credit list on every resize;
 * checkWave and failWave drive the wave state, and their floater clears take effect on the next
 * render. All drawing uses the y-down projection built by updateProjection.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.ui.PanelStyle;
import app.ui.UiWidget;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.files.FileHandle;
import game.country.LanguageManager;
import game.country.SaveManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.util.MathUtil;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import app.util.GlClear;
import app.util.LayoutUtil;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * All state lives in fields shared by render, the wave methods and layoutCredits. Textures in
 * silhouettes belong to this screen and are disposed here, unless sharedShapes marks them as
 * images borrowed from ImageManager.
 */
public final class HelpScreen extends ScreenAdapter {

    /**
     * Cleared to at the start of every frame, so it shows wherever no background image covers the
     * screen.
     */
    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.10f, 1f);
    /**
     * Used for the second, smaller burst when a falling shape reaches the bottom edge.
     */
    public static final Color HIGHLIGHT_COLOR = new Color(1.0f, 0.90f, 0.6f, 1f);

    // Helper class to store credit line info
    public static final class CreditLine {
        public String text;
        /**
         * 1 is a header, 2 a dimmed small hint, 3 wrapped body text, and any other value a plain
         * centred line; render and addCreditLine both branch on these codes.
         */
        public int type;
        /**
         * Running sum of the heights of all earlier lines, set by layoutCredits; render adds
         * listTop and subtracts scrollPos to get the on-screen y.
         */
        public int offsetY;
        /**
         * Pixel height fixed by addCreditLine from the type and text; an empty text always gets
         * the dp(16) spacer height.
         */
        public int height;
    }

    // Helper class to store floating object state
    public static final class Silhouette {
        /**
         * Centre position in the y-down screen space; render subtracts half the size to get the
         * draw corner.
         */
        public float x;
        public float y;
        /**
         * Velocity in pixels per second, applied only while inWave; spawnFloaters passes 0 for
         * both.
         */
        public final float vx;
        public final float vy;
        public final float width;
        public final float height;
        /**
         * Borrowed reference into the silhouettes list; a Silhouette never disposes it.
         */
        public final Texture image;
        public final Color tint;
        /**
         * Set when a shape leaves the bottom edge; flagged shapes are skipped when drawn and
         * removed on the next wave update.
         */
        public boolean dead = false;
        /**
         * Counts down to the next trail particle; starting at 0 makes the first trail spawn on the
         * shape's first wave update.
         */
        public float trailTimer = 0f;
        /**
         * Anchor point the idle drift oscillates around; the scroll offset is measured from homeY.
         */
        public final float homeX, homeY;
        public float phase;
        public final float phaseSpeed;
        public float parallax = 1f;
        public float scale = 1f;
        public Silhouette(float sx, float sy, float vx, float vy, float w, float h,
                   Texture img, Color color) {
            this.x = sx; this.y = sy;
            this.vx = vx; this.vy = vy;

            this.width = w; this.height = h;
            this.image = img; this.tint = color;

            this.homeX = sx; this.homeY = sy;
            // Random start in [0, 2π) so floaters created together do not bob in step.
            this.phase = (float) (Math.random() * Math.PI * 2);

            // Gives each floater a bobbing rate between 0.5 and 1.4 radians per second.
            this.phaseSpeed = 0.5f + (float) Math.random() * 0.9f;
        }
    }

    // Firework particle system
    public static final class Particle {
        public float x, y;
        public float vx, vy;
        public float life;
        /**
         * Kept so render can fade by life / maxLife, e.g. 0.4 s left of 0.8 s draws at half alpha.
         */
        public final float maxLife;
        public float size;
        public final Color color;
        /**
         * Chooses the physics in render: rising particles drift up and grow, the others fall under
         * gravity.
         */
        public final boolean rising;
        public Particle(float x, float y, float vx, float vy, float life, float size, Color color, boolean rising) {
            this.x = x; this.y = y;
            this.vx = vx; this.vy = vy;
            this.life = life; this.maxLife = life;
            this.size = size;
            this.color = color; this.rising = rising;
        }
    }

    // Color Arrays
    public static final Color[] SILHOUETTE_TINTS = new Color[]{
            new Color(0.85f,0.35f,0.25f,1f),
            new Color(0.25f,0.55f,0.85f,1f),
            new Color(0.90f,0.65f,0.20f,1f),
            new Color(0.60f,0.35f,0.80f,1f),
            new Color(0.20f,0.70f,0.65f,1f),
            new Color(0.80f,0.40f,0.60f,1f),
            new Color(0.40f,0.75f,0.35f,1f)
    };
    /**
     * Reused each shaking frame to hold a translated copy of projection, so the base matrix stays
     * untouched.
     */
    public final Matrix4 tmpMatrix = new Matrix4();

    public final PanelStyle frame;
    /**
     * Three background image ids; every frame index used in render stays in [0, frameIds.length -
     * 1].
     */
    public final int[] frameIds;
    /**
     * shaderFrame is the background shown at full strength and nextFrame the one faded in during a
     * hold.
     */
    public int shaderFrame = 0, nextFrame = 1;
    /**
     * frameTimer counts the 8 s display period; holdTimer counts the 1.5 s cross-fade while
     * holding is true.
     */
    public float frameTimer = 0f, holdTimer = 0f;
    public boolean holding = false;
    /**
     * Clamped at 0.5 s in render; elapsed / 0.5 is the fade-in factor t that scales almost every
     * alpha.
     */
    public float elapsed = 0f;
    /**
     * Grows without bound and only drives the sine pulse of the rating label.
     */
    private float pulseTime = 0f;
    /**
     * When true, dispose leaves the silhouette textures alone because they came from ImageManager.
     */
    private boolean sharedShapes = false;

    // Scroll variables
    public float scrollPos = 0f, scrollTarget = 0f, maxScroll = 0f;
    /**
     * Fling speed; render lets it glide the target and decays it, and stops gliding once it is 0.5
     * or less.
     */
    public float scrollVelocity = 0f;
    public boolean dragging = false;
    public int selectedIndex = -1;

    // Idle logic
    public float idleTimer = 0f;
    /**
     * +1 scrolls the idle auto-scroll downward, -1 upward; render flips it at each end of the
     * range.
     */
    public float bounceDir = 1f;

    /**
     * Panel rectangle in y-down pixels, recomputed by layoutCredits.
     */
    public int panelX, panelY, panelWidth, panelHeight;

    // Coordinates for the scroll panel
    public int creditsTop, listHeight, listX, listWidth, listTop;

    /**
     * Holds the back button; it is replaced on every layoutCredits call.
     */
    public UiWidget root;
    /**
     * Orthographic matrix with y flipped so y = 0 is the top of the screen.
     */
    public Matrix4 projection;
    public final GameContext owner;
    public final SpriteBatch batch;
    public final ShaderProgram shader;
    /**
     * Silhouette instances currently drifting or falling; spawnFloaters refills it and the wave
     * code adds and removes from it.
     */
    public final ArrayList floaters = new ArrayList();
    /**
     * Live Particle instances; render ages them, removes expired ones and draws the rest.
     */
    public final ArrayList particles = new ArrayList();
    /**
     * CreditLine entries in display order, rebuilt by layoutCredits.
     */
    public final ArrayList creditLines = new ArrayList();
    /**
     * Number of saves, cached in show; each save adds 10% to a rating gain.
     */
    public int savedCount = 0;

    /**
     * Persisted total under the "rating" key of the "cgs_social_rating" preferences; loaded in
     * show and saved when a gain is awarded.
     */
    public int socialRating = 0;

    /**
     * Scratch colours reused every frame instead of allocating a new Color per draw.
     */
    public final Color tempColor = new Color();
    public final Color labelColor = new Color();
    public final Color trackColor = new Color();
    public final Color thumbColor = new Color();
    public final Color ratingColor = new Color();
    public final Color alertColor = new Color();
    public final Color socialColor = new Color();

    // Rating Gain System
    public int ratingGain = 0;
    /**
     * Seconds left on the rating popup; the last second is also its fade-out.
     */
    public float socialTimer = 0f;
    public boolean socialVisible = false;
    /**
     * Negative means no gain is pending; a positive value counts down, and on crossing zero the
     * gain is awarded once and the timer parks at 0.
     */
    public float ratingGainTimer = -1f;
    public int lastRatingGain = 0;
    /**
     * Selects the mode in render: false runs the idle parallax floaters, true runs the
     * falling-shape game.
     */
    public boolean inWave = false;

    // Mini-game variables
    public final ArrayList silhouettes = new ArrayList();
    public int waveNumber = 1;
    /**
     * Compared against spawnQuota in checkWave to decide whether the wave is complete.
     */
    public int waveProgress = 0;
    public int spawnCount = 0;
    /**
     * Shapes to spawn this wave; 10 on wave 1 and 10 + 3 × waveNumber after each advance.
     */
    public int spawnQuota = 10;
    /**
     * Seconds until the next wave spawn; reset to a random interval after each spawn.
     */
    public float spawnTimer = 0.5f;
    /**
     * Multiplies the per-shape value that becomes the downward speed, so later waves fall faster.
     */
    public float difficultyScale = 1f;
    /**
     * Lost when a shape reaches the bottom; at 0 failWave resets the game.
     */
    public int livesLeft = 5;
    public boolean bannerShown = false;
    /**
     * Seconds left for the wave banner; counted down only while bannerShown is true.
     */
    public float bannerTimer = 3f;
    /**
     * Shake strength in pixels, decayed each frame; while above 0 the projection is offset
     * randomly.
     */
    public float shakeAmount = 0f;
    /**
     * Consumed on the next render, which clears floaters and particles; clearRequested is handled
     * the same way.
     */
    public boolean resetRequested = false;
    public boolean clearRequested = false;

    /**
     * Builds the fixed resources: the panel style, a random start background, the tint shader and
     * the silhouette textures, then lays out the credits. It requires owner.batch to be ready,
     * because render draws with it directly.
     */
    public HelpScreen(GameContext owner) {
        this.owner = owner;
        this.batch = owner.batch;
        this.frame = new PanelStyle();
        this.frame.init();
        // Exactly three ids, matching numFrames below, so the modulo keeps both frame indices in
        // range.
        this.frameIds = new int[] {GameImages.background0, GameImages.background1, GameImages.background2};
        int numFrames = 3;
        this.shaderFrame = (int)(Math.random() * numFrames);
        this.nextFrame = (this.shaderFrame + 1) % numFrames;

        // Lets credit strings carry font colour markup; skipped when no font is loaded.
        if (ScreenMetrics.font != null) ScreenMetrics.font.getData().markupEnabled = true;
        // Passes position and colour through, and outputs the vertex colour's RGB with the
        // texture's alpha times the vertex alpha. A silhouette therefore draws as a flat shape in
        // its tint colour, cut out by the image's transparency.
        shader = new ShaderProgram(
                "attribute vec4 a_position;\n" +
                        "attribute vec4 a_color;\n" +
                        "attribute vec2 a_texCoord0;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "void main() {\n" +
                        "   v_color = a_color;\n" +
                        "   v_texCoords = a_texCoord0;\n" +
                        "   gl_Position = u_projTrans * a_position;\n" +
                        "}\n",
                "#ifdef GL_ES\n" +
                        "precision mediump float;\n" +
                        "#endif\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "uniform sampler2D u_texture;\n" +
                        "void main() {\n" +
                        "   vec4 texColor = texture2D(u_texture, v_texCoords);\n" +
                        "   gl_FragColor = vec4(v_color.rgb, texColor.a * v_color.a);\n" +
                        "}\n"
        );
        // A failed compile is only logged; construction goes on.
        if (!shader.isCompiled()) {
            ScenarioHost.log.log("HelpScreen", "Shader compile error: " + shader.getLog());
        }

        // Must run before anything that draws, because render sets this matrix on the batch.
        updateProjection();

        // Clean up old resources before loading new ones
        for (Object obj : silhouettes) {
            Texture ti = (Texture) obj;
            if (ti != null) ti.dispose();
        }
        silhouettes.clear();

        // Collects texture paths first, so the load loop below treats scanned and fallback paths
        // the same way.
        ArrayList loadItems = new ArrayList();
        try {
            Files fs = ScenarioHost.files;
            Files.FileType location = Files.FileType.Internal;
            // Looks through every scenario folder for a loading_shapes subfolder; any exception
            // during the scan is logged and leaves the list as built so far.
            FileHandle dir = fs.getFileHandle("scenarios", location);
            if (dir.exists() && dir.isDirectory()) {
                for (FileHandle scenario : dir.list()) {
                    if (scenario.isDirectory()) {
                        FileHandle shapesDir = scenario.child("loading_shapes");
                        if (shapesDir.exists() && shapesDir.isDirectory()) {
                            for (FileHandle shape : shapesDir.list()) {
                                // Only files named shape_*.png are taken; other files in the
                                // folder are ignored.
                                if (shape.file().getName().startsWith("shape_") && shape.file().getName().endsWith(".png")) {
                                    loadItems.add(shape.path());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ScenarioHost.log.error("HelpScreen", "Failed to scan scenario shapes", e);
        }

        // Used only when the scan found nothing: probes shape_0 to shape_9 under five fixed
        // scenario names and keeps the paths that exist.
        if (loadItems.isEmpty()) {
            String[] scenarios = {"1936", "ModernWorld", "WorldWarII", "Victorian Era", "Sengoku"};
            for (String sc: scenarios) {
                for (int i = 0; i < 10; i++) {
                    String path = "scenarios/" + sc + "/loading_shapes/shape_" + i + ".png";
                    if (ScenarioHost.files.internal(path).exists()) loadItems.add(path);
                }
            }
        }

        // Load silhouettes into memory
        for (Object obj : loadItems) {
            String path = (String) obj;
            try {
                FileHandle file = ScenarioHost.files.internal(path);
                // Each texture is loaded on its own, so one bad file is logged and skipped without
                // stopping the rest.
                Texture ts = new Texture(file);
                ts.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                silhouettes.add(ts);
            } catch (Exception e) {
                ScenarioHost.log.error("HelpScreen", "Failed to load silhouette: " + path, e);
            }
        }

        // With no scenario shapes at all, three stock game images stand in, so the floaters and
        // the game still have textures.
        if (silhouettes.isEmpty()) {
            try {
                silhouettes.add(ImageManager.getImage(GameImages.materialPublic).texture);
                silhouettes.add(ImageManager.getImage(GameImages.iconMap).texture);
                silhouettes.add(ImageManager.getImage(GameImages.achievementIcon).texture);
                // Marks these textures as shared, so dispose does not free images that
                // ImageManager still uses.
                sharedShapes = true;
            } catch (Exception e) {
                ScenarioHost.log.error("HelpScreen", "Failed to load fallback shapes", e);
            }
        }

        // Sets the panel and list geometry now; show runs it again.
        layoutCredits();
    }

    /**
     * Runs each time the screen becomes active: it routes input to a new ActionInputHandler for
     * this screen, rebuilds projection and layout, and resets the fade-in, wave game, scroll and
     * pending gain. It then reloads the save count and stored rating and respawns the idle
     * floaters.
     */
    @Override public final void show() {
        ScenarioHost.input.setInputProcessor(new ActionInputHandler(this));
        updateProjection();
        layoutCredits();
        elapsed = 0f;

        inWave = false;
        bannerShown = false;
        // Zero with bannerShown false, so no banner shows until a wave advances.
        bannerTimer = 0f;
        particles.clear();
        waveNumber = 1;
        waveProgress = 0;
        spawnCount = 0;
        spawnQuota = 10;
        difficultyScale = 1f;
        livesLeft = 5;
        idleTimer = 0f;
        bounceDir = 1f;

        ratingGain = 0;
        lastRatingGain = 0;
        ratingGainTimer = -1f;

        scrollPos = 0f;
        scrollTarget = 0f;
        try {
            // Cached here rather than per frame; if listing the saves fails, the count is 0 and
            // gains get no bonus.
            savedCount = SaveManager.listSaves().size();
        } catch (Exception e) {
            savedCount = 0;
            ScenarioHost.log.error("HelpScreen", "Failed to cache saves count", e);
        }
        try {
            // Missing or unreadable preferences give a rating of 0.
            Preferences prefs = ScenarioHost.log.getPreferences("cgs_social_rating");
            socialRating = prefs.getInteger("rating", 0);
        } catch (Exception e) {
            socialRating = 0;
        }
        // Called after layoutCredits so the floaters are placed beside the current panel.
        spawnFloaters();
    }

    /**
     * Frees this screen's own textures and the shader. Shared fallback images are only dropped
     * from the list.
     */
    @Override public final void dispose() {
        for (Object obj : silhouettes) {
            Texture ti = (Texture) obj;
            if (ti != null && !sharedShapes) ti.dispose();
        }
        silhouettes.clear();
        if (shader != null) shader.dispose();
    }

    /**
     * Runs one frame in two halves. First it updates the fade-in, any pending rating award, the
     * scroll physics, the background cycle, the floaters or the wave game, the particles and the
     * shake. Then it draws back to front: backgrounds, overlays, silhouettes, the panel, the
     * clipped credit list, the scrollbar, particles, popups, widgets and the rating label.
     */
    @Override public final void render(float dt) {
        Color lc = labelColor;
        Color tc = trackColor;
        Color thc = thumbColor;
        Color rc = ratingColor;
        Color ac = alertColor;
        Color sc = socialColor;
        Matrix4 tm = tmpMatrix;

        // The fade-in t rises from 0 to 1 over the first half second after show, e.g. dt = 0.1
        // gives t = 0.2 on the first frame.
        elapsed = Math.min(elapsed + dt, 0.5f);
        float t = elapsed / 0.5f;
        if (root != null) root.update(dt);

        // Awards a pending gain exactly once: the branch sets the timer to 0, and 0 no longer
        // passes the > 0 test.
        if (ratingGainTimer > 0f) {
            ratingGainTimer -= dt;
            if (ratingGainTimer <= 0f) {
                ratingGainTimer = 0f;
                // Each cached save adds 10%, e.g. ratingGain 20 with 3 saves gives 20 × 1.3 = 26.
                float multiplier = 1f + savedCount * 0.1f;
                lastRatingGain = Math.round(ratingGain * multiplier);
                // The rating is saved right away, so the gain is kept even if the screen closes
                // before the popup ends.
                socialRating += lastRatingGain;

                try {
                    Preferences prefs = ScenarioHost.log.getPreferences("cgs_social_rating");
                    prefs.putInteger("rating", socialRating);
                    prefs.flush();
                } catch (Exception e) {
                    ScenarioHost.log.error("HelpScreen", "Failed to save social rating", e);
                }

                socialVisible = true;
                socialTimer = 3.5f;
                SoundManager.getInstance().play(SoundManager.SoundType.UPGRADE_LEVELUP);
                // Celebration burst at the screen centre, alongside the 3.5 s popup shown near the
                // end of render.
                spawnBurst(ScreenMetrics.screenWidth / 2f, ScreenMetrics.screenHeight / 2f, 35, Color.RED);
            }
        }

        // Scrolling Physics & Bounce
        if (!dragging && Math.abs(scrollVelocity) > 0.5f) {
            // A released fling moves the target by the velocity, scaled by dt and 60; the clamp
            // below keeps the target inside [0, maxScroll].
            scrollTarget = MathUtil.mulAdd(scrollVelocity, dt, 60f, scrollTarget);
            // Frame-rate independent damping: at 60 fps each frame multiplies by 0.9, and at 30
            // fps by 0.9² = 0.81, so the loss per second is the same.
            scrollVelocity *= (float) Math.pow(0.9, dt * 60.0);
            scrollTarget = MathUtils.clamp(scrollTarget, 0f, maxScroll);
            // Any glide counts as activity, so the idle auto-scroll waits another 5 s.
            idleTimer = 0f;
        } else if (maxScroll > 0f && !dragging) {
            // With nothing moving and content that overflows, idle time builds up toward the
            // auto-scroll.
            idleTimer += dt;

            if (idleTimer >= 5f) {
                // After 5 s idle the list creeps in bounceDir's direction at a rate scaled by 20
                // and the screen density, reversing at each end.
                scrollTarget = MathUtil.mulAdd(20f, ScreenMetrics.density, bounceDir * dt, scrollTarget);
                scrollTarget = MathUtils.clamp(scrollTarget, 0f, maxScroll);

                if (bounceDir > 0 && scrollTarget >= maxScroll) {
                    scrollTarget = maxScroll;
                    bounceDir = -1f;
                } else if (bounceDir < 0 && scrollTarget <= 0f) {
                    scrollTarget = 0f;
                    bounceDir = 1f;
                }
            }
        } else {
            idleTimer = 0f;
        }

        // Eases scrollPos toward scrollTarget at rate 12, and snaps once they are within 0.1 px,
        // so the easing settles instead of creeping forever.
        if (Math.abs(scrollTarget - scrollPos) > 0.1f) {
            scrollPos = MathUtil.approach(scrollTarget, scrollPos, dt, 12f, scrollPos);
            scrollPos = MathUtils.clamp(scrollPos, 0f, maxScroll);
        } else {
            scrollPos = scrollTarget;
        }

        // Background Cross-Fading
        if (maxScroll <= 0f) {
            // The timed cycle runs only when the list does not scroll; otherwise the scroll
            // position picks the background below.
            if (!holding) {
                frameTimer += dt;
                // After 8 s on one image a 1.5 s hold begins, during which the draw code blends
                // into the next image.
                if (frameTimer >= 8f) {
                    frameTimer = 0f;
                    holding = true;
                    holdTimer = 0f;
                    nextFrame = (shaderFrame + 1) % frameIds.length;
                }
            } else {
                holdTimer += dt;
                // At the end of the hold the next image becomes current and the following one is
                // queued, wrapping after the third.
                if (holdTimer >= 1.5f) {
                    holding = false;
                    holdTimer = 0f;
                    shaderFrame = nextFrame;
                    nextFrame = (shaderFrame + 1) % frameIds.length;
                }
            }
        }

        // Applies a reset or clear requested by failWave or checkWave. With the list emptied, the
        // idle branch below respawns floaters, or the wave spawns new shapes.
        if (resetRequested) {
            resetRequested = false;
            floaters.clear();
            particles.clear();
        } else if (clearRequested) {
            clearRequested = false;
            floaters.clear();
            particles.clear();
        }

        if (!silhouettes.isEmpty()) {
            if (!inWave) {
                // Refills the idle field whenever it has been emptied, e.g. right after a failed
                // wave.
                if (floaters.isEmpty()) spawnFloaters();

                for (Object obj : floaters) {
                    Silhouette s = (Silhouette) obj;
                    s.phase += dt * s.phaseSpeed;
                    // Scrolling lifts each floater by three times scrollPos times its parallax, so
                    // larger, nearer shapes move faster than smaller ones.
                    float yTarget = s.homeY - (scrollPos * s.parallax * 3.0f);
                    // Adds a sine bob of dp(12) times scale vertically and a slower cosine sway of
                    // dp(8) horizontally around the home point.
                    yTarget += (float) Math.sin(s.phase) * ScreenMetrics.dp(12) * s.scale;
                    float xTarget = s.homeX + (float) Math.cos(s.phase * 0.7f) * ScreenMetrics.dp(8) * s.scale;
                    // Eases toward the moving target at rate 6 instead of jumping, so drift and
                    // scroll changes look smooth.
                    s.y = MathUtil.approach(yTarget, s.y, dt, 6.0f, s.y);
                    s.x = MathUtil.approach(xTarget, s.x, dt, 6.0f, s.x);
                }

            } else {
                // While the wave banner shows, spawning pauses; shapes already on screen keep
                // moving in the loop below.
                if (bannerShown) {
                    bannerTimer -= dt;
                    if (bannerTimer <= 0f) bannerShown = false;

                } else {
                    // Shapes not yet spawned plus shapes still on screen; spawning proceeds only
                    // while this is positive.
                    int expected = (spawnQuota - spawnCount) + floaters.size();

                    if (expected > 0) {
                        spawnTimer -= dt;
                        if (spawnTimer <= 0f && spawnCount < spawnQuota) {
                            // Next interval is random in [0.5, 1.1) s divided by 1 + 0.08 × wave,
                            // never under 0.25 s. E.g. wave 1 with random 0.5 gives 1.0 / 1.08 ≈
                            // 0.93 s.
                            spawnTimer = Math.max(0.25f, (0.5f + (float) Math.random() * 0.6f) / (1f + waveNumber * 0.08f));

                            float sx;
                            float leftSafe = panelX - ScreenMetrics.dp(40);
                            float rightSafe = (panelX + panelWidth) + ScreenMetrics.dp(25);
                            // Spawns on the left only if the margin left of the panel is wider
                            // than dp(50), and then only half the time.
                            boolean fromLeft = leftSafe > ScreenMetrics.dp(50) && Math.random() < 0.5;

                            if (fromLeft) sx = MathUtil.lerpRange(leftSafe, ScreenMetrics.dp(25), (float) Math.random(), ScreenMetrics.dp(25));
                            else {
                                // Otherwise uses the right margin if the screen extends past it,
                                // or anywhere across the width inside dp(30) edges if the panel
                                // leaves no room.
                                if (ScreenMetrics.screenWidth - ScreenMetrics.dp(30) > rightSafe) sx = MathUtil.lerpRange(ScreenMetrics.screenWidth - ScreenMetrics.dp(30), rightSafe, (float) Math.random(), rightSafe);
                                else sx = ScreenMetrics.dp(30) + (float) Math.random() * (ScreenMetrics.screenWidth - ScreenMetrics.dp(60));
                            }

                            // Starts just above the top edge; with the y-down projection, a
                            // positive vy carries the shape down the screen.
                            float spawnY = -ScreenMetrics.dp(35);
                            float speedX = (float) ((Math.random() * ScreenMetrics.dp(40)) - ScreenMetrics.dp(20));
                            float baseSize = ScreenMetrics.dp(65) + (float) Math.random() * ScreenMetrics.dp(50);
                            // This difficulty-scaled value becomes the Silhouette's vy below, so
                            // it sets the fall speed in pixels per second.
                            float targetSize = baseSize * difficultyScale;
                            Object shapeObj = silhouettes.get((int) (Math.random() * silhouettes.size()));
                            Texture ts = (Texture) shapeObj;
                            float w = ScreenMetrics.dp(96);
                            float h = ScreenMetrics.dp(96);

                            // Keeps the image's aspect in a dp(96) box with the short side at
                            // least dp(64), e.g. a 300×100 image gives 96 × 64 dp rather than 96 ×
                            // 32.
                            if (ts.getWidth() > 0 && ts.getHeight() > 0) {
                                float iw = (float) ts.getWidth();
                                float ih = (float) ts.getHeight();
                                float ar = iw / ih;
                                if (ar > 1f) h = Math.max(ScreenMetrics.dp(64), w / ar);
                                else w = Math.max(ScreenMetrics.dp(64), h * ar);
                            }

                            Color tint = SILHOUETTE_TINTS[(int) (Math.random() * SILHOUETTE_TINTS.length)];
                            floaters.add(new Silhouette(sx, spawnY, speedX, targetSize, w, h, ts, tint));
                            spawnCount++;
                        }
                    }
                }

                Iterator itw = floaters.iterator();
                while (itw.hasNext()) {
                    Silhouette s = (Silhouette) itw.next();
                    // Shapes flagged dead elsewhere are dropped here before they are moved.
                    if (s.dead) { itw.remove(); continue; }

                    if (inWave) {
                        s.x += s.vx * dt; s.y += s.vy * dt;

                        s.trailTimer -= dt;
                        // Emits a rising trail puff every 0.05 s in the shape's tint, starting
                        // with a slight upward speed.
                        if (s.trailTimer <= 0f) {
                            s.trailTimer = 0.05f;
                            float trailSize = ScreenMetrics.dp(6) + (float) Math.random() * ScreenMetrics.dp(6);
                            particles.add(new Particle(s.x, s.y,
                                    s.vx * 0.1f + (float) MathUtil.randomAround(10.0, 5.0), -ScreenMetrics.dp(5),
                                    0.8f, trailSize,
                                    s.tint, true));
                        }

                        // Reaching the bottom edge costs a life, starts a screen shake and a
                        // two-colour burst, then decides between failing and advancing the wave.
                        if (s.y >= ScreenMetrics.screenHeight) {
                            s.dead = true; livesLeft--;
                            shakeAmount = 9f * ScreenMetrics.density;

                            SoundManager.getInstance().playWithVolume(SoundManager.SoundType.ATTACK_HIT, 1.2f);
                            spawnBurst(s.x, ScreenMetrics.screenHeight - 5, 20, s.tint);
                            spawnBurst(s.x, ScreenMetrics.screenHeight - 5, 10, HIGHLIGHT_COLOR);

                            // Removed through the iterator, so the list can change during the loop
                            // without a ConcurrentModificationException.
                            itw.remove();

                            // failWave runs when lives reach 0; otherwise checkWave decides
                            // whether the wave is complete.
                            if (livesLeft <= 0) failWave();
                            else checkWave();
                        }
                    }
                }
            }
        }

        // Ages every particle, removing it when its life runs out, and moves the rest by their
        // velocity.
        Iterator itp = particles.iterator();
        while (itp.hasNext()) {
            Particle p = (Particle) itp.next();
            p.life -= dt;
            if (p.life <= 0f) { itp.remove(); continue; }
            p.x += p.vx * dt; p.y += p.vy * dt;

            if (p.rising) {
                // Rising trail puffs speed up toward the top by dp(22) per second², grow by dp(8)
                // per second and damp quickly by 0.85 per 60 Hz frame.
                p.vy -= ScreenMetrics.dp(22) * dt;
                p.size += ScreenMetrics.dp(8) * dt;
                p.vx *= (float) Math.pow(0.85, dt * 60.0);
                p.vy *= (float) Math.pow(0.85, dt * 60.0);

            } else {
                // Burst sparks damp more slowly by 0.92 per 60 Hz frame and fall under dp(60) per
                // second² of downward gravity.
                p.vx *= (float) Math.pow(0.92, dt * 60.0);
                p.vy *= (float) Math.pow(0.92, dt * 60.0);
                p.vy += ScreenMetrics.dp(60) * dt;
            }
        }

        // Apply screen shake
        float sx = 0f, sy = 0f;
        // Decays the shake toward 0 at rate 25 and picks a random offset in [-shake/2, shake/2) on
        // each axis.
        if (shakeAmount > 0f) {
            shakeAmount = MathUtil.decay(dt, 25f, shakeAmount, 0f);
            sx = (float) (Math.random() * shakeAmount - shakeAmount / 2f);
            sy = (float) (Math.random() * shakeAmount - shakeAmount / 2f);
        }

        // Render Start
        GlClear.clear(BACKGROUND_COLOR);
        if (shakeAmount > 0f) {
            // Offsets a copy of the projection, so the base matrix is intact when restored after
            // batch.end.
            tm.set(projection);
            tm.translate(sx, sy, 0f);
            batch.setProjectionMatrix(tm);
        } else {
            batch.setProjectionMatrix(projection);
        }
        batch.begin();

        // With a scrollable list, the scroll fraction picks two neighbouring backgrounds and
        // blends them, and shifts them up by as much as dp(160).
        if (maxScroll > 0f) {
            float frameScrollPercent = scrollPos / maxScroll;
            float scrollOffsetY = -frameScrollPercent * ScreenMetrics.dp(160);
            // E.g. fraction 0.75 over three images gives index 1.5: image 1 at full alpha with
            // image 2 blended on top at 0.5. At fraction 1 both draws use image 2.
            float scrollIndex = frameScrollPercent * (frameIds.length - 1);
            int frameIndexA = (int) Math.floor(scrollIndex);
            int frameIndexB = Math.min(frameIds.length - 1, frameIndexA + 1);
            float blendAmount = scrollIndex - frameIndexA;
            drawFrame(frameIds[frameIndexA], (int) scrollOffsetY, t);
            drawFrame(frameIds[frameIndexB], (int) scrollOffsetY, t * blendAmount);
        } else if (holding) {
            float normalizedTime = holdTimer / 1.5f;
            // Blend runs from 0 to 1 across the 1.5 s hold; the old image fades by 1 - blend while
            // the new one rises by blend.
            float blend = MathUtil.smoothStep(normalizedTime, 2f, 3f, normalizedTime * normalizedTime);
            drawFrame(frameIds[shaderFrame], 0, t * (1f - blend));
            drawFrame(frameIds[nextFrame], 0, t * blend);
        } else drawFrame(frameIds[shaderFrame], 0, t);

        // Warm low-alpha tint for the glow behind the panel, sized to 6/5 of its larger side.
        batch.setColor(0.9f, 0.72f, 0.22f, 0.2f * t);
        // UI panel
        frame.drawGlow(batch, panelX + panelWidth / 2, panelY + panelHeight / 2, Math.max(panelWidth, panelHeight) * 6 / 5);
        int sw = ScreenMetrics.screenWidth, sh = ScreenMetrics.screenHeight;
        batch.setColor(0f, 0f, 0f, 0.1f);

        // Vignettes
        ImageManager.getImage(frame.vignetteImage).draw(batch, 0, 0, sw / 5, sh, false);
        // A negative width anchored at the right edge draws the same vignette mirrored onto the
        // right side.
        ImageManager.getImage(frame.vignetteImage).draw(batch, sw, 0, -sw / 5, sh, false);

        batch.setColor(Color.WHITE);
        ImageManager.getImage(frame.overlayImage).drawScaled(batch, 0, 0, sw, sh);

        // Darkens the lower two thirds and the top third with gradient images so the panel stands
        // out, fading in with t.
        batch.setColor(0f, 0f, 0.03f, 0.8f * t);
        ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(batch, 0, sh / 3, sw, sh * 2 / 3);
        ImageManager.getImage(GameImages.gradientVertical).drawScaled(batch, 0, 0, sw, sh / 3);

        batch.setColor(Color.WHITE);
        // The tint shader is active only for the silhouette loop and is removed right after it, so
        // other images keep their texture colours.
        if (shader != null) batch.setShader(shader);

        // Silhouettes render
        for (Object obj : floaters) {
            Silhouette s = (Silhouette) obj;
            if (s.dead) continue;
            batch.setColor(s.tint.r, s.tint.g, s.tint.b, t);
            // Idle floaters pulse ±12% in size with their phase; falling wave shapes keep a fixed
            // size.
            float pulse = inWave ? 1f : (1f + (float) Math.sin(s.phase) * 0.12f);
            float w = s.width * pulse;
            float h = s.height * pulse;
            float dx = s.x - w / 2f, dy = s.y - h / 2f;
            Texture ti = s.image;
            int tex_w = ti.getWidth();
            int tex_h = s.image.getHeight();
            // Drawn with flipY because the y-down projection would otherwise show the textures
            // upside down.
            batch.draw(ti, dx, dy, w, h, 0, 0, tex_w, tex_h, false, true);
        }

        batch.setShader(null);
        batch.setColor(Color.WHITE);

        // Frame drawn dp(6) outside the panel on each side, with the inset content box and title
        // inside it.
        int overlayPanelX = panelX - ScreenMetrics.dp(6);
        int overlayPanelY = panelY - ScreenMetrics.dp(6);
        int overlayPanelWidth = panelWidth + ScreenMetrics.dp(12);
        int overlayPanelHeight = panelHeight + ScreenMetrics.dp(12);
        ScreenMetrics.drawPanel(batch, overlayPanelX, overlayPanelY, overlayPanelWidth, overlayPanelHeight);

        int insetX = ScreenMetrics.dp(8);
        int topInset = ScreenMetrics.dp(52);
        int innerX = panelX + insetX;
        int innerY = panelY + topInset;
        int innerWidth = panelWidth - ScreenMetrics.dp(16);
        int innerHeight = panelHeight - ScreenMetrics.dp(76);
        int cornerRadius = ScreenMetrics.dp(16);
        ScreenMetrics.drawInsetBox(batch, innerX, innerY, innerWidth, innerHeight, cornerRadius);

        int titleY = panelY + ScreenMetrics.dp(26);
        String titleText = LanguageManager.getString("help_credits_title");
        ScreenMetrics.drawTextCentered(batch, titleText, panelX + panelWidth / 2, titleY, ScreenMetrics.titleColor);

        int dividerX = panelX + ScreenMetrics.dp(16);
        int dividerY = panelY + ScreenMetrics.dp(48);
        int dividerWidth = panelWidth - ScreenMetrics.dp(32);
        ScreenMetrics.drawDivider(batch, dividerX, dividerY, dividerWidth, ScreenMetrics.dividerColor);

        int logoWidth = ScreenMetrics.dp(200);
        int logoHeight = ScreenMetrics.dp(80);
        // Studio logo centred horizontally in the panel at panelY + dp(54), ending at dp(134),
        // above the list that starts at dp(148).
        int logoX = LayoutUtil.center(panelWidth, logoWidth, 2, panelX);
        int logoY = panelY + ScreenMetrics.dp(54);
        batch.setColor(1f, 1f, 1f, t);
        ImageManager.getImage(GameImages.logoStudio).drawScaled(batch, logoX, logoY, logoWidth, logoHeight);

        int shortLineX = panelX + ScreenMetrics.dp(16);
        int shortLineY = logoY + logoHeight + ScreenMetrics.dp(6);
        int shortLineWidth = panelWidth - ScreenMetrics.dp(32);
        batch.setColor(ScreenMetrics.dividerColor);
        ImageManager.getImage(GameImages.shortLineBackground).drawScaled(batch, shortLineX, shortLineY, shortLineWidth, 3);
        batch.setColor(Color.WHITE);

        // Clip the credit list
        batch.flush();
        // Scissor rectangles use GL's bottom-up y, so the list's y-down bottom edge, creditsTop +
        // listHeight, is subtracted from the screen height.
        int stencilX = listX, stencilY = ScreenMetrics.screenHeight - (creditsTop + listHeight), stencilW = listWidth, stencilH = listHeight;
        // The flush above commits earlier draws before clipping starts; the flush after the loop
        // commits the credit text before the scissor is popped.
        ScissorStack.pushScissors(new Rectangle(stencilX, stencilY, stencilW, stencilH));

        for (final Iterator itl = creditLines.iterator(); itl.hasNext(); ) {
            CreditLine l = (CreditLine) itl.next();
            // Converts the line's layout offset to screen y by adding the list top and subtracting
            // the current scroll.
            int yl = listTop + l.offsetY - (int) scrollPos;

            // Culling: Ensure we only draw things visible inside the clip area
            if (yl + l.height < creditsTop || yl > creditsTop + listHeight) continue;
            // Skips lines wholly outside the clip window and empty spacer lines, which take up
            // height but draw nothing.
            if (l.text.isEmpty()) continue;

            // Headers are measured first; text wider than the list minus dp(12) goes through the
            // fitting draw, and without a font the fitting draw is always used.
            if (l.type == 1) { // Header
                if (ScreenMetrics.font != null) {
                    GlyphLayout layout = ScreenMetrics.layout;
                    layout.setText(ScreenMetrics.font, l.text);

                    // Headers wider than the list use the fitting draw
                    if (layout.width > listWidth - ScreenMetrics.dp(12)) {
                         ScreenMetrics.drawTextCenteredFit(batch, l.text, listX + listWidth / 2, yl + l.height / 2, ScreenMetrics.headerColor);
                    } else {
                         ScreenMetrics.drawTextCentered(batch, l.text, listX + listWidth / 2, yl + l.height / 2, ScreenMetrics.headerColor);
                    }
                } else {
                     ScreenMetrics.drawTextCenteredFit(batch, l.text, listX + listWidth / 2, yl + l.height / 2, ScreenMetrics.headerColor);
                }
            } else if (l.type == 2) { // Hint
                // Hints use the text colour at 70% of the fade-in alpha and the small centred
                // style.
                lc.set(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, t * 0.7f);
                ScreenMetrics.drawTextCenteredSmall(batch, l.text, listX + listWidth / 2, yl + l.height / 2, lc);
            } else if (l.type == 3) {
                // Wrapped body text
                tempColor.set(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, t);

                if (ScreenMetrics.font != null) {
                    // Saves the font colour so wrapping text in tempColor does not leak into later
                    // font draws.
                    float oR = ScreenMetrics.font.getColor().r, oG = ScreenMetrics.font.getColor().g, oB = ScreenMetrics.font.getColor().b, oA = ScreenMetrics.font.getColor().a;
                    ScreenMetrics.font.setColor(tempColor);

                    // Wraps to the list width minus dp(24) with centred alignment, the same wrap
                    // width addCreditLine measured, so the drawn height matches the layout.
                    ScreenMetrics.font.draw(batch, l.text, listX + ScreenMetrics.dp(12), yl + ScreenMetrics.dp(6), listWidth - ScreenMetrics.dp(24), 1, true);

                    ScreenMetrics.font.setColor(oR, oG, oB, oA);
                }
            } else {
                tempColor.set(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, t);
                ScreenMetrics.drawTextCentered(batch, l.text, listX + listWidth / 2, yl + l.height / 2, tempColor);
            }
        }
        batch.flush();
        ScissorStack.popScissors();

        // Scrollbar
        if (maxScroll > 0f) {
             // The scrollbar sits dp(12) right of the list and spans the list's height.
             int sbX = listX + listWidth + ScreenMetrics.dp(12);
             int trackY = creditsTop;
             int trackHeight = listHeight;

             // Shrink the thumb based on how much content is hidden
             float ratio = scrollPos / maxScroll;
             // Thumb length is the visible share of the content, at least dp(24), e.g. listHeight
             // 400 and maxScroll 600 give 400 × 400 / 1000 = 160.
             int thumbH = Math.max(ScreenMetrics.dp(24), (int) (listHeight * (listHeight / (listHeight + maxScroll))));
             // Slides the thumb through the spare track in proportion to scroll, e.g. halfway with
             // a 160 thumb in 400 puts it 120 below the top.
             int thumbY = trackY + (int) ((listHeight - thumbH) * ratio);

             // Track line
             tc.set(ScreenMetrics.dividerColor.r, ScreenMetrics.dividerColor.g, ScreenMetrics.dividerColor.b, t * 0.4f);
             ScreenMetrics.fillRect(batch, sbX + ScreenMetrics.dp(1), trackY, ScreenMetrics.dp(2), trackHeight, tc);

             // Thumb
             thc.set(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b, t * 0.8f);
             ScreenMetrics.fillRect(batch, sbX, thumbY, ScreenMetrics.dp(4), thumbH, thc);
        }

        for (final Iterator itpp = particles.iterator(); itpp.hasNext(); ) {
            Particle p = (Particle) itpp.next();
            // Particles fade linearly with remaining life, times the fade-in t.
            float a = p.life / p.maxLife;
            batch.setColor(p.color.r, p.color.g, p.color.b, a * t);

            ImageManager.getImage(GameImages.mapDot).drawScaled(batch, (int) (p.x - p.size / 2f), (int) (p.y - p.size / 2f), (int) p.size, (int) p.size);
        }
        batch.setColor(Color.WHITE);

        // The banner reads the failure text if no lives remain, otherwise the wave number; it is
        // sized to the text plus dp(60) padding.
        if (bannerShown && bannerTimer > 0f) {
            final String msg = (livesLeft <= 0) ? LanguageManager.getString("help_defense_breached") : LanguageManager.formatString("help_prepare_wave", waveNumber);
            float bh = ScreenMetrics.screenHeight / 2f;
            GlyphLayout layout = ScreenMetrics.layout;
            layout.setText(ScreenMetrics.font, msg);
            int textW = (int)layout.width, pw = textW + ScreenMetrics.dp(60), ph = ScreenMetrics.dp(60);
            batch.setColor(0.05f, 0.05f, 0.08f, 0.9f * t);
            ImageManager.getImage(GameImages.buttonAdd).drawScaled(batch, (ScreenMetrics.screenWidth - pw) / 2, (int)(bh - ph / 2), pw, ph);
            ScreenMetrics.drawOutline((ScreenMetrics.screenWidth - pw) / 2, (int)(bh - ph / 2), pw, ph, ScreenMetrics.dp(2), Color.RED, batch);
            ac.set(1.0f, 0.2f, 0.2f, t);
            ScreenMetrics.drawTextCentered(batch, msg, ScreenMetrics.screenWidth / 2, (int)bh, ac);
        }

        if (socialVisible && socialTimer > 0f) {
            // The popup timer counts down here in the draw pass, so the popup hides itself once
            // the timer runs out.
            socialTimer -= dt;
            if (socialTimer <= 0f) socialVisible = false;
            else {
                // The popup rises dp(45) per second from the screen centre, so after 2 s it is
                // dp(90) above centre.
                float progress = 3.5f - socialTimer;
                // Full alpha until the last second, then fades linearly, e.g. 0.5 s left gives
                // alpha 0.5.
                float alpha = Math.min(1f, socialTimer);
                String gainMsg = LanguageManager.formatString("help_social_credit_unlocked", lastRatingGain);
                float tbh = ScreenMetrics.screenHeight / 2f - progress * ScreenMetrics.dp(45);
                GlyphLayout layout2 = ScreenMetrics.layout;
                layout2.setText(ScreenMetrics.font, gainMsg);
                int tw2 = (int)layout2.width, pwg = tw2 + ScreenMetrics.dp(48), phg = ScreenMetrics.dp(54);
                batch.setColor(0.05f, 0.05f, 0.08f, 0.9f * alpha * t);
                ImageManager.getImage(GameImages.buttonAdd).drawScaled(batch, (ScreenMetrics.screenWidth - pwg) / 2, (int)(tbh - phg / 2), pwg, phg);
                ScreenMetrics.drawOutline((ScreenMetrics.screenWidth - pwg) / 2, (int)(tbh - phg / 2), pwg, phg, ScreenMetrics.dp(2), Color.RED, batch);
                sc.set(1.0f, 0.25f, 0.25f, alpha * t);
                ScreenMetrics.drawTextCentered(batch, gainMsg, ScreenMetrics.screenWidth / 2, (int)tbh, sc);
            }
        }

        // Draws only the visible back button and other visible children, with no offset, since
        // their bounds are in screen coordinates.
        if (root != null && root.visible) {
            for (final Iterator ith = root.children.iterator(); ith.hasNext(); ) {
                Widget w = (Widget) ith.next();
                if (w != null && w.visible) w.draw(batch, 0, 0);
            }
        }

        pulseTime += dt;
        // The rating label's alpha pulses at 3 radians per second between the 0.2 and 0.8 bounds
        // passed to pulseAlpha, scaled by t.
        final float hfadeRating = MathUtil.pulseAlpha((float) Math.sin(pulseTime * 3f), 0.2f, 0.8f, t);
        rc.set(0.1f, 0.8f, 0.4f, hfadeRating);
        final String ratingStr = LanguageManager.formatString("help_social_rating_label", socialRating);
        ScreenMetrics.drawTextCenteredFit(batch, ratingStr, ScreenMetrics.screenWidth / 2, ScreenMetrics.dp(22), rc);
        batch.setColor(Color.WHITE);
        batch.end();
        // Restores the base projection so a shake offset does not carry over to other users of the
        // batch.
        batch.setProjectionMatrix(projection);
    }

    /**
     * Records the new screen size for ScreenMetrics, then rebuilds the projection and the whole
     * layout, including the credit list.
     */
    @Override public final void resize(int w, int h) {
        ScreenMetrics.screenWidth = w; ScreenMetrics.screenHeight = h;
        updateProjection(); layoutCredits();
    }

    /**
     * Appends a line with its height. Type 3 is measured by wrapping the text at listWidth -
     * dp(24), so listWidth must be set before this is called.
     */
    public final void addCreditLine(int type, String text) {
        CreditLine l = new CreditLine();
        l.text = text; l.type = type;

        // Empty text is a dp(16) spacer for any type; headers get dp(36), hints dp(26), and plain
        // lines dp(28).
        if (text.isEmpty()) l.height = ScreenMetrics.dp(16);
        else if (type == 1) l.height = ScreenMetrics.dp(36);
        else if (type == 2) l.height = ScreenMetrics.dp(26);
        else if (type == 3) {
            if (ScreenMetrics.font != null) {
                // Resets the font scale so the measured wrapped height matches the scale used in
                // render, plus dp(12) padding.
                ScreenMetrics.font.getData().setScale(1f,1f);
                GlyphLayout layout = ScreenMetrics.layout;
                layout.setText(ScreenMetrics.font, text, 0, text.length(), Color.WHITE, listWidth - ScreenMetrics.dp(24), 1, true, null);
                l.height = ScreenMetrics.dp(12) + (int)layout.height;
            } else {
                l.height = ScreenMetrics.dp(28);
            }
        } else {
            l.height = ScreenMetrics.dp(28);
        }

        creditLines.add(l);
    }

    /**
     * Sizes and centres the panel for the orientation, places the back button, derives the list
     * area, rebuilds every credit line and recomputes the scroll range. It must rerun after any
     * size change because every position depends on the screen size.
     */
    public final void layoutCredits() {
        int sw = ScreenMetrics.screenWidth, sh = ScreenMetrics.screenHeight;
        boolean tall = ScreenMetrics.isPortrait();

        if (tall) { panelWidth = MathUtil.fitSize(24, sw, ScreenMetrics.dp(460)); panelHeight = ScreenMetrics.dp(600); }
        else { panelWidth = MathUtil.fitSize(32, sw, ScreenMetrics.dp(820)); panelHeight = ScreenMetrics.dp(540); }

        // The height is fitted to the screen with a 32 px margin in portrait or 40 in landscape.
        panelHeight = MathUtil.fitSize(tall ? 32 : 40, sh, panelHeight);
        // Centring happens before the 20% height increase below, so the panel keeps its top and
        // grows downward only.
        panelX = (sw - panelWidth) / 2;
        panelY = (sh - panelHeight) / 2;
        panelHeight = (int)(panelHeight * 1.20f);
        // The enlarged height is fitted again against the space from panelY to the screen bottom,
        // with margin 10.
        panelHeight = MathUtil.fitSize(10, sh - panelY, panelHeight);

        int buttonW = ScreenMetrics.dp(160), buttonH = ScreenMetrics.dp(38), buttonY = MathUtil.alignBottom(18, panelY + panelHeight, buttonH), buttonX = LayoutUtil.center(panelWidth, buttonW, 2, panelX);
        ArrayList buttons = new ArrayList();
        buttons.add(new LabeledButton(buttonX, buttonY, buttonW, buttonH, LanguageManager.getString("menu_back"), ScreenMetrics.accentColor, Color.WHITE, new TaskRunnable(1, this)));
        root = new UiWidget();
        root.setBounds(panelX, panelY, panelWidth, panelHeight, buttons); root.setVisible(true);

        // The list starts dp(148) below the panel top, clear of the title, logo and divider drawn
        // in render.
        creditsTop = panelY + ScreenMetrics.dp(148);
        // The list ends dp(12) above the back button; in a very short panel this value can be
        // small or negative.
        listHeight = buttonY - ScreenMetrics.dp(12) - creditsTop;
        listWidth = MathUtil.fitSize(48, panelWidth, ScreenMetrics.dp(580));
        listX = LayoutUtil.center(panelWidth, listWidth, 2, panelX);
        listTop = creditsTop + ScreenMetrics.dp(8);
        // Cleared so repeated layouts do not stack duplicate lines.
        creditLines.clear();

        addCreditLine(1, LanguageManager.getString("help_credits_lead_programmer_title"));
        addCreditLine(0, LanguageManager.getString("help_credits_lead_programmer_name"));
        addCreditLine(0, "");
        addCreditLine(1, LanguageManager.getString("help_credits_director_title"));
        addCreditLine(0, LanguageManager.getString("help_credits_director_name"));
        addCreditLine(0, "");
        addCreditLine(1, LanguageManager.getString("help_credits_historical_consultant_title"));
        addCreditLine(0, LanguageManager.getString("help_credits_historical_consultant_name"));
        addCreditLine(0, "");
        addCreditLine(1, LanguageManager.getString("help_credits_organization_title"));

        final String orgString = LanguageManager.getString("help_credits_organization_names");
        // Splits the organisation list on commas and adds each trimmed, non-empty name as its own
        // line.
        final String[] splitOrgs = orgString.split(",");
        for (final String org : splitOrgs) {
            final String trimmed = org.trim();
            if (!trimmed.isEmpty()) addCreditLine(0, trimmed);
        }

        addCreditLine(0, "");
        addCreditLine(1, LanguageManager.getString("help_credits_composer_title"));
        addCreditLine(0, LanguageManager.getString("help_credits_composer_name"));
        addCreditLine(0, "");

        final game.country.GameSettings settings = game.country.GameSettings.getInstance();
        // Translation credits are added only when the language setting is ZH or ZH_TW, compared
        // case-insensitively.
        if ("ZH".equalsIgnoreCase(settings.language) || "ZH_TW".equalsIgnoreCase(settings.language)) {
            addCreditLine(1, LanguageManager.getString("help_credits_translation_title"));
            addCreditLine(0, LanguageManager.getString("help_credits_translation_name"));
            final String creditStr = LanguageManager.getString("help_credits_translation_thanks_label");
            if (creditStr != null && !creditStr.isEmpty()) addCreditLine(2, creditStr);

            // Add a space after list separators so the text can wrap
            final String formattedTranslation = LanguageManager.getString("help_credits_translation_thanks")
                            .replace("、", "、 ").replace("，", "， ");
            // The separators in the thanks text get a trailing space, giving the wrapping layout
            // break points.
            addCreditLine(3, formattedTranslation);

            addCreditLine(0, "");
        }

        addCreditLine(1, LanguageManager.getString("help_credits_testers_title"));
        // Add a space after list separators so the text can wrap
        final String formattedTesters = LanguageManager.getString("help_credits_testers_list")
                        .replace("、", "、 ").replace("،", "، ");
        // The testers list gets the same separator spacing so the wrapped body text can break
        // between names.
        addCreditLine(3, formattedTesters);

        addCreditLine(0, "");
        addCreditLine(1, LanguageManager.getString("help_credits_thanks_title"));
        addCreditLine(2, LanguageManager.getString("help_credits_thanks_desc"));

        // Stacks the lines top to bottom, e.g. header 36, name 28, spacer 16 in dp give offsets 0,
        // 36, 64, with the next line at 80.
        int yc = 0;
        for (final Iterator itl = creditLines.iterator(); itl.hasNext(); ) {
            CreditLine ln = (CreditLine) itl.next();
            ln.offsetY = yc;
            yc += ln.height;
        }

        // Recalculate bounds
        maxScroll = Math.max(0, yc - listHeight);
        // Keeps the current scroll inside the new range and stops any glide toward an old target.
        if (scrollPos > maxScroll) scrollPos = maxScroll;
        scrollTarget = scrollPos;
    }

    /**
     * Advances to the next wave once waveProgress reaches the quota; otherwise fails the game when
     * all shapes have spawned and none remain.
     */
    public final void checkWave() {
        if (waveProgress >= spawnQuota) {
            // Wave 2 gets a quota of 10 + 2 × 3 = 16 shapes.
            waveNumber++; waveProgress = 0; spawnCount = 0; spawnQuota = 10 + waveNumber * 3;
            // Speed scale grows 12% per wave (1.12 on wave 2), and one life comes back, capped at
            // 5.
            difficultyScale = 1f + (waveNumber - 1) * 0.12f; livesLeft = Math.min(5, livesLeft + 1);
            // Shows the banner for 3 s, which pauses spawning, and asks render to clear floaters
            // and particles on the next frame.
            bannerShown = true; bannerTimer = 3f; clearRequested = true;
            SoundManager ss = SoundManager.getInstance();
            ss.play(SoundManager.SoundType.PEACE_SIGNED);

        } else if (spawnCount >= spawnQuota && floaters.isEmpty()) failWave();
    }

    /**
     * Draws one background image across the full width at the given alpha. A negative offset
     * lengthens the image by the same amount so it still reaches the bottom, e.g. oy = -80 on an
     * 800-high screen draws 880 tall from -80.
     */
    public final void drawFrame(int id, int oy, float alpha) {
        batch.setColor(1f,1f,1f,alpha);

        int h = ScreenMetrics.screenHeight;
        // A positive or zero offset keeps the screen height.
        int dh = (oy < 0) ? (h - oy) : h;
        ImageManager.getImage(id).drawScaled(batch, 0, oy, ScreenMetrics.screenWidth, dh);
    }

    /**
     * Fills the idle field with 50 floaters in alternating margins beside the panel, spread
     * vertically far below the screen so scrolling brings them into view.
     */
    public final void spawnFloaters() {
        floaters.clear();
        if (silhouettes.isEmpty()) return;

        // rightSafe is the width of the margin left of the panel and leftSafe the width right of
        // it, each less dp(60); a side is used only if that width exceeds dp(70).
        float rightSafe = panelX - ScreenMetrics.dp(60);
        float leftSafe = ScreenMetrics.screenWidth - ((panelX + panelWidth) + ScreenMetrics.dp(60));

        for (int i = 0; i < 50; i++) {
            float sx;
            // Even indices try the left margin and odd ones the right; without room on the chosen
            // side, x is random across the screen inside dp(35) edges.
            boolean left = (i % 2 == 0);

            if (left && rightSafe > ScreenMetrics.dp(70)) sx = MathUtil.lerpRange(rightSafe, ScreenMetrics.dp(30), (float) Math.random(), ScreenMetrics.dp(30));
            else if (!left && leftSafe > ScreenMetrics.dp(70)) sx = MathUtil.lerpRange(leftSafe, ScreenMetrics.dp(30), (float) Math.random(), (panelX + panelWidth) + ScreenMetrics.dp(30));
            else sx = ScreenMetrics.dp(35) + (float) Math.random() * (ScreenMetrics.screenWidth - ScreenMetrics.dp(70));

            // Spaces home heights evenly from -dp(120) across the screen height plus dp(4500),
            // e.g. i = 25 sits half that span down.
            float bly = -ScreenMetrics.dp(120) + ((float) i / 50) * (ScreenMetrics.screenHeight + ScreenMetrics.dp(4500));

            Object shapeObj = silhouettes.get((int) (Math.random() * silhouettes.size()));
            Texture ts = (Texture) shapeObj;
            // Random size factor in [0.7, 1.6) that also sets the bob amplitude and parallax, so
            // larger shapes move more.
            final float noiseX = (float) Math.random() * 0.9f + 0.7f;
            float w = ScreenMetrics.dp(110);
            float h = ScreenMetrics.dp(110);
            w *= noiseX;
            h *= noiseX;

            // Keeps the image's aspect with the short side at least dp(50), e.g. a 200×100 image
            // at factor 1 gives 110 × 55 dp.
            if (ts.getWidth() > 0 && ts.getHeight() > 0) {
                float iw = (float) ts.getWidth(), ih = (float) ts.getHeight();
                float aspectRatio = iw / ih;
                if (aspectRatio > 1f) h = Math.max(ScreenMetrics.dp(50), w / aspectRatio);
                else w = Math.max(ScreenMetrics.dp(50), h * aspectRatio);
            }

            Color tint = SILHOUETTE_TINTS[(int) (Math.random() * SILHOUETTE_TINTS.length)];
            Silhouette s = new Silhouette(sx, bly, 0f, 0f, w, h, ts, tint);
            // Parallax is 85% of the size factor, so a factor of 1.0 moves 0.85 × 3 = 2.55 px per
            // pixel of scroll.
            s.scale = noiseX; s.parallax = noiseX * 0.85f;
            floaters.add(s);
        }
    }

    /**
     * Adds count non-rising sparks from one point, each with a random direction, speed, life and
     * size.
     */
    public final void spawnBurst(float x, float y, int count, Color color) {
        for (int i = 0; i < count; i++) {
            // Random direction over the full circle, with speed from dp(100) up to dp(350).
            float angle = (float) (Math.random() * 360.0);
            float speed = ScreenMetrics.dp(100) + (float) Math.random() * ScreenMetrics.dp(250);
            float vx = (float) Math.cos(Math.toRadians(angle)) * speed;
            float vy = (float) Math.sin(Math.toRadians(angle)) * speed;
            // Lifetime from 0.8 to 1.6 s, so sparks from one burst fade out at different times.
            float life = 0.8f + (float) Math.random() * 0.8f;
            float size = ScreenMetrics.dp(4) + (float) Math.random() * ScreenMetrics.dp(8);
            particles.add(new Particle(x, y, vx, vy, life, size, color, false));
        }
    }

    /**
     * Returns the game to wave 1 with full lives and idle mode; floaters and particles are cleared
     * on the next render via resetRequested.
     */
    public final void failWave() {
        waveNumber = 1; waveProgress = 0; spawnCount = 0; spawnQuota = 10;
        difficultyScale = 1f; livesLeft = 5; bannerShown = false;
        bannerTimer = 0f; inWave = false;
        resetRequested = true;

        SoundManager.getInstance().play(SoundManager.SoundType.ESPIONAGE_FAIL);
    }

    public final void updateProjection() {
        int w = ScenarioHost.graphics.getWidth(), h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4(); projection.setToOrtho2D(0, 0, w, h);
        // Overrides the y terms of the orthographic matrix: y = 0 maps to the top of the viewport
        // and y = h to the bottom, so all layout and movement above use y-down coordinates.
        projection.val[Matrix4.M11] = -2f / h; projection.val[Matrix4.M13] = 1f;
    }
}
