/*
 * Draws drifting cloud sprites over the world map. init loads a fixed list of cloud textures and
 * scatters the first clouds. render is called each frame inside an open SpriteBatch block: it
 * derives a fade from the camera zoom, removes clouds that sank below their limit, sometimes
 * spawns one above the top edge, then moves, fades in and culls each cloud against the view. It
 * draws a black shadow pass and then a white pass. dispose frees the textures and clears all state
 * so init can run again.
 */
package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import game.country.GameSettings;

import java.util.Random;

/**
 * Cloud renderer using main world image set (clouds/ folder).
 */
public final class HintController implements Disposable {

    // ── Rendered cloud instance (a cloud floating on screen) ──
    public static final class Cloud {
        /**
         * Index into both images and imageSizes.
         */
        public int imageIndex;
        public float x, y;
        public float scale;
        public int angle;
        /**
         * Current opacity; render ramps it from 0 up to maxAlpha over the first 2000 ms.
         */
        public float alpha;
        public float maxAlpha;
        public boolean fading;
        /**
         * Spawn time in milliseconds, used as the start of that fade-in ramp.
         */
        public long startTime;
        public int offsetX, offsetY; // fake shadow offsets
        /**
         * Set during culling to 0, or to the world width for a cloud that wrapped to the left, so
         * that cloud is drawn one world width further right.
         */
        public int shiftX; // visibility shift
        public boolean visible;
        /**
         * Set at spawn to minus the scaled image height.
         */
        public float drawLimit; // despawn once y drops below this
        public int halfExtent; // max(w,h)*scale for viewport culling
    }

    // ========== Fields ==========
    public float width;
    public float height;
    /**
     * Fixed at 1. It multiplies the drift speed and gates spawning from the top, so a value of 0
     * would freeze the clouds and stop new ones.
     */
    public final float spawnChance;
    /**
     * Scratch colour that holds the batch colour so render can restore it after drawing.
     */
    public final Color tint = new Color();

    /** Loaded cloud images. */
    public final Array<Texture> images = new Array<Texture>();
    /** Per-image largest dimension. */
    public final Array<Integer> imageSizes = new Array<Integer>();
    /** Active clouds on screen. */
    public final Array<Cloud> clouds = new Array<Cloud>();
    public final Random random = new Random();
    public boolean initialized = false;

    // Zoom hysteresis
    public long lastVisibleTime = 0;
    /**
     * Back-dated by the current fade, so when the zoom comes back into range fadeLevel climbs on
     * from that value instead of restarting at 0.
     */
    public long lastHiddenTime = 0;
    /**
     * Zoom-driven fade between 0 and 1, shared by the zoom branches of render across frames.
     */
    public float fadeLevel = 1.0f;

    // ========== Initialization ==========

    public HintController() {
        spawnChance = 1.0f;
    }

    @Override
    public void dispose() {
        for (int i = 0; i < images.size; i++) {
            if (images.get(i) != null) images.get(i).dispose();
        }
        images.clear();
        imageSizes.clear();
        clouds.clear();
        // Reset so that a later init starts fresh and does not dispose again.
        initialized = false;
    }

    /**
     * Load images from the world image set and prepare cloud rendering.
     *
     * @param worldW World width in pixels.
     * @param worldH World height in pixels.
     */
    public void init(float worldW, float worldH) {
        // A second init frees the textures loaded earlier before loading them again.
        if (initialized) {
            dispose();
        }
        this.width = worldW;
        this.height = worldH;
        images.clear();
        imageSizes.clear();

        // Load cloud images from main world image set (clouds/ folder)
        String[] cloudNames = { "02.png", "04.png", "14.png", "61.png", "63.png", "70.png", "71.png", "72.png", "100.png" };

        // A missing file is skipped and a load error is only logged, so images can end up shorter
        // than this list, or even empty.
        for (String name : cloudNames) {
            String path = "images/clouds/" + name;
            try {
                FileHandle file = Gdx.files.internal(path);
                if (file.exists()) {
                    Texture img = new Texture(file);
                    img.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    images.add(img);
                    // Kept in step with images, so the same index reaches both arrays.
                    imageSizes.add(Math.max(img.getWidth(), img.getHeight()));
                }
            } catch (Exception e) {
                Gdx.app.log("CloudRenderer", "Failed: " + name);
            }
        }

        // Pre-spawn clouds
        if (GameSettings.getInstance().cloudsEnabled) {
            // Asks for 25 clouds at random spots, but spawnCloud stops at 10, so at most 10 are
            // created.
            for (int i = 0; i < 25; i++) {
                float x = random.nextFloat() * width;
                float y = random.nextFloat() * height;
                spawnCloud(x, y);
            }
        }

        initialized = true;
        Gdx.app.log("CloudRenderer", "Init: " + images.size + " imgs, " + clouds.size + " clouds");
    }

    /**
     * Adds one cloud at (x, y) with a random image, scale, angle and peak alpha; it starts hidden
     * at alpha 0 and fades in. Nothing is added once 10 clouds exist or when no image loaded.
     */
    public void spawnCloud(float x, float y) {
        if (clouds.size >= 10) return;
        if (images.size == 0) return;
        int imageIndex = random.nextInt(images.size);
        // Scale falls in [0.07, 0.12) and peak alpha in [0.08, 0.18).
        float scale = 0.07f + random.nextFloat() * (0.12f - 0.07f);
        int angle = random.nextInt(360);
        float alpha = 0.08f + random.nextFloat() * 0.1f;

        int imgSize = imageSizes.get(imageIndex);
        float imgH = images.get(imageIndex).getHeight();

        Cloud c = new Cloud();
        c.imageIndex = imageIndex;
        c.x = x; c.y = y; c.scale = scale; c.angle = angle; c.maxAlpha = alpha;
        c.alpha = 0f; c.fading = true; c.visible = false; c.shiftX = 0;
        // Every scale produced here is below 1, so the max always yields 1 and the shadow offset
        // is 15 pixels.
        c.offsetX = (int)(15f * Math.max(1f, scale));
        c.offsetY = (int)(15f * Math.max(1f, scale));
        c.startTime = System.currentTimeMillis();
        // For a 400-pixel image at scale 0.1 this is 40; render uses it as the margin when
        // culling.
        c.halfExtent = (int)(imgSize * scale);
        // This is negative, so the cloud is removed only after its y falls below minus its scaled
        // height; for example, a 300-pixel-high image at scale 0.1 gives -30.
        c.drawLimit = -(imgH * scale);
        clouds.add(c);
    }

    // ========== Rendering ==========

    /**
     * Draw one cloud image scaled and rotated about its centre.
     */
    public static void drawCloud(SpriteBatch r, Texture m, float x, float y, float s, int a) {
        // The rotation origin is half the scaled size, the full texture region is used, and the
        // batch scale stays at 1 because w and h already include s.
        float w = m.getWidth() * s, h = m.getHeight() * s;
        r.draw(m, x, y, w/2, h/2, w, h, 1f, 1f, a, 0, 0, m.getWidth(), m.getHeight(), false, false);
    }

    /**
     * Update cloud positions and render all visible clouds.
     *
     * @param spriteBatch The batch currently in an active begin/end block.
     * @param camera      Camera whose zoom and viewport decide visibility.
     */
    public void render(SpriteBatch spriteBatch, OrthographicCamera camera) {
        // Clouds disabled in settings
        if (!GameSettings.getInstance().cloudsEnabled) {
            // Turning clouds off drops every instance; when they are turned back on, the sky fills
            // only from spawns at the top.
            if (clouds.size > 0) clouds.clear();
            return;
        }
        // The map tab's overlay switch I hides the clouds without dropping them.
        if (ModeManager.getInstance().overlayFlagI) return;
        if (!initialized || images.size == 0) return;

        float cameraZoom = camera.zoom;
        long now0 = System.currentTimeMillis();

        float alpha;
        float fade;
        // For zoom between 0.1 and 0.5, fadeLevel climbs back towards 1 over one second, and both
        // passes use it.
        if (cameraZoom > 0.1f && cameraZoom < 0.5f) {
            lastVisibleTime = now0;
            if (fadeLevel < 1f) fadeLevel = Math.min(1f, (now0-lastHiddenTime)/1000f);
            fade = fadeLevel;
            alpha = fadeLevel;
        } else if (cameraZoom <= 0.1f && cameraZoom > 0.03f) {
            alpha = Math.max(0, Math.min(1f, (cameraZoom-0.03f)/0.07f));
            fade = 1f;
            lastVisibleTime = now0;
            fadeLevel = 1f;
        } else if (cameraZoom <= 0.03f) {
            fade = Math.max(0, 1f - (now0-lastVisibleTime)/1000f);
            fadeLevel = fade;
            lastHiddenTime = now0-(long)(1000f*fade);
            if (fadeLevel <= 0.01f) return;
            alpha = 0f;
        } else {
            fade = Math.max(0, 1f - (now0-lastVisibleTime)/1000f);
            fadeLevel = fade;
            lastHiddenTime = now0-(long)(1000f*fade);
            if (fadeLevel <= 0.01f) return;
            alpha = fade;
        }

        long now = System.currentTimeMillis();

        // Per-Cloud despawn check
        for (int i = clouds.size-1; i >= 0; i--) {
            if (clouds.get(i).y < clouds.get(i).drawLimit) clouds.removeIndex(i);
        }

        // Spawn new clouds from top
        if (spawnChance > 0 && random.nextFloat() < 0.08f) {
            spawnCloud(random.nextFloat()*width, height+100);
        }

        // Move + wrap + fade in
        for (int i = 0; i < clouds.size; i++) {
            Cloud c = clouds.get(i);
            // Movement is applied per frame and not scaled by time, so the drift speed follows the
            // frame rate: 0.15 to the right and 0.05 down each frame.
            c.x += 0.15f*spawnChance;
            c.y -= 0.05f*spawnChance;
            float imgW = images.get(c.imageIndex).getWidth() * c.scale;
            // A cloud whose right edge passes the world width jumps back by one width; the wrap
            // test below then draws it shifted.
            if (c.x+imgW > width) c.x -= width;
            if (c.fading) {
                float el = now-c.startTime;
                // The ramp is linear: maxAlpha 0.1 at 1000 ms gives 0.05. After 2000 ms the cloud
                // is pinned at maxAlpha and stops fading.
                c.alpha = Math.min(c.maxAlpha * el/2000f, c.maxAlpha);
                if (el>2000){c.fading=false;c.alpha=c.maxAlpha;}
            }
        }

        // The visible world rectangle, taking the camera position as its centre and scaling the
        // viewport by the zoom.
        float vx = camera.position.x - camera.viewportWidth*cameraZoom/2;
        float vy = camera.position.y - camera.viewportHeight*cameraZoom/2;
        float vw = camera.viewportWidth*cameraZoom, vh = camera.viewportHeight*cameraZoom;

        for (int i = 0; i < clouds.size; i++) {
            Cloud c = clouds.get(i);
            int ext = c.halfExtent;
            // Each test widens the view by the cloud's extent on both sides. wrapX repeats the
            // horizontal test with the cloud moved one world width to the right.
            boolean ok = (vy+vh+ext >= c.y && vy-ext <= c.y+ext);
            boolean normalX = (vx+vw+ext >= c.x && vx-ext <= c.x+ext);
            boolean wrapX = (vx+vw+ext >= c.x+width && vx-ext <= c.x+width+ext);
            if (ok && normalX) { c.visible=true; c.shiftX=0; }
            else if (ok && wrapX) { c.visible=true; c.shiftX=(int)width; }
            else c.visible = false;
        }

        // The original colour is copied into tint so it can be put back at the end, since each
        // pass changes the batch colour.
        Color saved = spriteBatch.getColor();
        tint.set(saved);
        float a = alpha;

        // Shadow pass (behind) -- black, 0.75 scale, offset
        if (fade > 0.01f) {
            for (int i = 0; i < clouds.size; i++) {
                Cloud c = clouds.get(i);
                if (!c.visible) continue;
                Texture img = images.get(c.imageIndex);
                float sa = c.alpha * fade * 0.3f;
                spriteBatch.setColor(0, 0, 0, sa);
                drawCloud(spriteBatch, img, c.x+c.shiftX+c.offsetX, c.y+c.offsetY, c.scale*0.75f, c.angle);
            }
        }

        // Cloud pass (bright white)
        if (a > 0.01f) {
            // Below zoom 1 the white pass is brightened; for example, zoom 0.3 multiplies alpha by
            // 1.35.
            if (cameraZoom < 1f) a *= (1f + (1f-cameraZoom)/2f);
            for (int i = 0; i < clouds.size; i++) {
                Cloud c = clouds.get(i);
                if (!c.visible) continue;
                spriteBatch.setColor(1, 1, 1, c.alpha * a);
                drawCloud(spriteBatch, images.get(c.imageIndex), c.x+c.shiftX, c.y, c.scale, c.angle);
            }
        }

        // Restores the colour the batch had before render was called.
        spriteBatch.setColor(tint);
    }

}
