/*
 * Holds the shared UI palette, builds a set of procedural textures once, and draws framed panels,
 * selection highlights and glows with them. loadTextures (or init) renders each texture into a
 * Pixmap, uploads it as a Texture, registers it with ImageManager and keeps the id of the textures
 * that later code looks up. drawFrame and drawSelected use pixelTexture and drawShadow uses
 * glowTexture, so loadTextures must have run before any of them. drawFrame and drawSelected tint
 * through the batch color and reset it to white at the end, while drawShadow draws with whatever
 * tint is already set.
 */
package app.ui;

import app.assets.ImageManager;
import app.war.Ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * UI color constants, procedurally generated textures and panel frame drawing.
 */
public final class PanelStyle {

    // ═══════════════════════════════════════════════════════════════════
    //  COLOR PALETTE
    // ═══════════════════════════════════════════════════════════════════

    public static final Color DARK_PANEL = new Color(0.16f, 0.15f, 0.12f, 1.00f);
    public static final Color PANEL_EDGE = new Color(0.30f, 0.27f, 0.24f, 1.00f);
    public static final Color PANEL_FILL = new Color(0.20f, 0.19f, 0.16f, 0.50f);
    public static final Color ACCENT_SLATE = new Color(0.18f, 0.25f, 0.28f, 1.00f);
    /**
     * Bevel highlight for drawFrame; drawSelected uses the slightly stronger HIGHLIGHT instead.
     */
    public static final Color HIGHLIGHT_FAINT = new Color(1f, 1f, 1f, 0.10f);
    /**
     * Bottom and right bevel color in both frame methods.
     */
    public static final Color SHADOW = new Color(0, 0, 0, 0.30f);
    public static final Color TEXT_LIGHT = new Color(0.933f, 0.906f, 0.859f, 1.00f);
    public static final Color TEXT_DARK = new Color(0.117f, 0.106f, 0.078f, 1.00f);
    public static final Color ALERT_RED = new Color(0.60f, 0.12f, 0.12f, 1.00f);
    public static final Color HIGHLIGHT = new Color(1f, 1f, 1f, 0.15f);

    // ═══════════════════════════════════════════════════════════════════
    //  TEXTURE SLOTS — Image ids of the generated textures.
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Vertical fade mask (4×64). Alpha: 1.0 at top → 0.0 at bottom.
     */
    public int fadeTexture;

    /**
     * Horizontal shadow falloff (256×4). Edges = dark (alpha 0.5),
     * center = transparent.
     */
    public int shadowTexture;

    /**
     * Solid white texture (16×16), tinted by the batch color for flat fills.
     */
    public int pixelTexture;

    /**
     * Soft radial glow (128×128). Cubic falloff — bright center, feathered edges.
     */
    public int glowTexture;

    /**
     * Edge vignette (64×4): white, opaque at the left column and clear at the right. Drawn tinted,
     * and mirrored for the right edge.
     */
    public int vignetteImage;

    /**
     * The fractal value-noise veil (512×128), drawn over the whole screen.
     */
    public int overlayImage;

    /**
     * Set only once every texture is registered; it guards loadTextures so later calls return
     * without registering duplicates.
     */
    public boolean loaded = false;

    // ═══════════════════════════════════════════════════════════════════
    //  SHAPE DRAWING — Panel frame/bar rendering
    // ═══════════════════════════════════════════════════════════════════
    public static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

    /**
     * Mixes two coordinates into a well-spread int, with multiplications wrapping on overflow as
     * Java ints do; the same pair always gives the same result, and hash(0, 0) is 0. Callers keep
     * only the low 8 or 16 bits.
     */
    public static int hash(int x, int y) {
		int h = x * 374761393 + y * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		return h ^ (h >>> 16);
	}
    /**
     * Bare slate-colored frame: solid fill + 1px bevel (highlight top-left, shadow bottom-right) +
     * outer border.
     */
    public final void drawFrame(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int w, int h) {
		// The base fill covers the whole rect, and the bevel and border are drawn over it
		// afterwards so they stay visible.
		batch.setColor(ACCENT_SLATE);
		ImageManager.getImage(pixelTexture).drawScaled(batch, (int) x, (int) y, (int) w, (int) h);

		// Bevel borders
		int s = Ui.scale(1);
		// Bevel lines sit one line-width inside the rect, so the outer border drawn later does not
		// cover them; with w = 100 and s = 1, the top line starts at x + 1 and is 98 wide.
		batch.setColor(HIGHLIGHT_FAINT);
		// Top
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + s, y + s, w - s * 2, s);
		// Left
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + s, y + s, s, h - s * 2);

		// The bottom and right lines start at h - 2s and w - 2s, just inside the border lines at h
		// - s and w - s.
		batch.setColor(SHADOW);
		// Bottom
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + s, y + h - s * 2, w - s * 2, s);
		// Right
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + w - s * 2, y + s, s, h - s * 2);

		// The border traces the exact rect and is drawn last, so it covers the bevel ends at the
		// corners.
		batch.setColor(Ui.outlineColor);
		// Outer border
		ImageManager.getImage(pixelTexture).drawScaled(batch, x, y, w, s);

		ImageManager.getImage(pixelTexture).drawScaled(batch, x, y + h - s, w, s);

		ImageManager.getImage(pixelTexture).drawScaled(batch, x, y, s, h);

		ImageManager.getImage(pixelTexture).drawScaled(batch, x + w - s, y, s, h);

		// Resetting to white keeps later draws on this batch from inheriting the outline tint.
		batch.setColor(Color.WHITE);
	}

    /**
     * Selection frame around the given rect, enlarged by 4 scaled pixels: fill in the
     * given color (red when null), 1px bevel and outer border.
     */
    public final void drawSelected(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int w, int h, Color glowColor) {
		// The rect grows by offset on every side; with offset 4, x = 100 and w = 50 become x = 96
		// and w = 58. Only local copies change.
		int offset = Ui.scale(4);
		x -= offset;
		y -= offset;
		w += offset * 2;
		h += offset * 2;

		// A null color falls back to ALERT_RED.
		if (glowColor != null) {
			batch.setColor(glowColor);
		} else {
			batch.setColor(ALERT_RED);
		}

		ImageManager.getImage(pixelTexture).drawScaled(batch, (int) x, (int) y, (int) w, (int) h);

		int border = Ui.scale(1);
		batch.setColor(HIGHLIGHT);
		// Top
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + border, y + border, w - border * 2, border);
		// Left
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + border, y + border, border, h - border * 2);

		batch.setColor(SHADOW);
		// Bottom
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + border, y + h - border * 2, w - border * 2, border);
		// Right
		ImageManager.getImage(pixelTexture).drawScaled(batch, x + w - border * 2, y + border, border,
				h - border * 2);

		batch.setColor(Ui.outlineColor);
		ImageManager.getImage(pixelTexture).drawScaled(batch, x, y, w, border);

		ImageManager.getImage(pixelTexture).drawScaled(batch, x, y + h - border, w, border);

		ImageManager.getImage(pixelTexture).drawScaled(batch, x, y, border, h);

		ImageManager.getImage(pixelTexture).drawScaled(batch, x + w - border, y, border, h);
		batch.setColor(Color.WHITE);
	}

    /**
     * Draws the radial glow texture centered on (x, y) with the given radius.
     */
    public final void drawShadow(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int size) {
		// The glow quad has side 2 × size and is centered on (x, y); x = 50 and size = 10 span 40
		// to 60.
		ImageManager.getImage(glowTexture).draw(batch, (int) (x - size), (int) (y - size), (int) (size * 2),
				(int) (size * 2), false);
	}

    /** Same as {@link #drawShadow}. */
    public final void drawGlow(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int size) {
		drawShadow(batch, x, y, size);
	}

    /** Same as {@link #loadTextures}. */
    public final void init() {
		loadTextures();
	}

    // ═══════════════════════════════════════════════════════════════════
    //  ASSET LOADER — Procedural texture generation
    // ═══════════════════════════════════════════════════════════════════

    public final void loadTextures() {
		// Texture creation needs the libGDX GL context, so this must run on the render thread once
		// the application has started.
		if (loaded) return;

		// ── Dark noise texture (256×128) ──
		Pixmap pm = new Pixmap(256, 128, Pixmap.Format.RGBA8888);
		// Brightness falls with the row: base is 0.14 at row 0 and about 0.10 at row 127.
		for (int py = 0; py < 128; py++) {
			float vy = (float) py / 128;
			float base = 0.10f + (1f - vy) * 0.04f;
			// One jitter value per row, taken from the hash's low byte and mapped to ±0.006, gives
			// faint horizontal banding.
			float rowJ = ((hash(0, py) & 0xFF) / 255f - 0.5f) * 0.012f;
			for (int px = 0; px < 256; px++) {
				// Per-pixel jitter of ±0.009 adds grain on top of the row banding.
				float colJ = ((hash(px, py) & 0xFF) / 255f - 0.5f) * 0.018f;
				// Jitter is added after tinting the base brightness
				float r = base * 0.80f + colJ + rowJ;
				float g = base * 0.80f + colJ + rowJ;
				// Blue is weighted 1.3 against 0.8 for red and green, giving a cool tint; base
				// 0.14 yields r = g = 0.112 and b = 0.182 before jitter.
				float b = base * 1.30f + colJ + rowJ;
				r = clamp(r);
				g = clamp(g);
				b = clamp(b);
				pm.drawPixel(px, py, Color.rgba8888(r, g, b, 0.97f));
			}
		}

		Texture t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// The Texture keeps its own uploaded copy, so the Pixmap can be disposed right after
		// construction.
		pm.dispose();
		ImageManager.addTextureDefault(t);

		// ── Rounded panel mask (256×128): generated at runtime ──
		pm = new Pixmap(256, 128, Pixmap.Format.RGBA8888);
		int radius = 14;
		for (int py = 0; py < 128; py++) {
			for (int px = 0; px < 256; px++) {
				float alpha = 1.0f;
				float cx = 0, cy = 0;
				// Each corner square of side radius is paired with its rounding circle's center:
				// (14,14), (241,14), (14,113) or (241,113).
				if (px < radius && py < radius) {
					cx = radius;
					cy = radius;
				} else if (px >= 256 - radius && py < radius) {
					cx = 256 - 1 - radius;
					cy = radius;
				} else if (px < radius && py >= 128 - radius) {
					cx = radius;
					cy = 128 - 1 - radius;
				} else if (px >= 256 - radius && py >= 128 - radius) {
					cx = 256 - 1 - radius;
					cy = 128 - 1 - radius;
				} else {
					alpha = 1.0f;
				}

				// None of the corner centers has a zero coordinate, so a zero pair identifies
				// pixels outside every corner.
				if (cx != 0 || cy != 0) {
					float dx = px - cx;
					float dy = py - cy;
					// Holds the plain distance to the corner center. Alpha is 1 up to 14, ramps
					// linearly to 0 at 15 (distance 14.4 gives 0.6), and is 0 beyond that.
					float distSq = (float) Math.sqrt(dx * dx + dy * dy);
					if (distSq > radius + 1.0f) {
						alpha = 0.0f; // outside
					} else if (distSq > radius) {
						alpha = (radius + 1.0f) - distSq;
					} else {
						alpha = 1.0f;
					}
				}

				// Pixels whose alpha is 0.001 or less are not drawn at all.
				if (alpha > 0.001f) {
					pm.drawPixel(px, py, Color.rgba8888(1, 1, 1, alpha));
				}
			}
		}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		ImageManager.addTextureDefault(t);
		// Filled circle (64×64)
		int cs = 64;
		// The circle is centered at 32 with cc = 31, so alpha stays at 1 up to distance 31 and
		// fades to 0 at 32; distance 31.5 gives 0.5.
		float ccx = cs / 2f, cc = ccx - 1;
		pm = new Pixmap(cs, cs, Pixmap.Format.RGBA8888);
		for (int py = 0; py < cs; py++)
			for (int px = 0; px < cs; px++) {
				float dx = px - ccx, dy = py - ccx;
				float dist = (float) Math.sqrt(dx * dx + dy * dy);
				if (dist <= cc + 1) {
					float a = Math.min(1f, cc + 1 - dist);
					pm.drawPixel(px, py, Color.rgba8888(1, 1, 1, a));
				}
			}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		ImageManager.addTextureDefault(t);

		// Brass-shaded ring (64×64)
		pm = new Pixmap(cs, cs, Pixmap.Format.RGBA8888);
		for (int py = 0; py < cs; py++)
			for (int px = 0; px < cs; px++) {
				float dx = px - ccx, dy = py - ccx;
				float dist = (float) Math.sqrt(dx * dx + dy * dy);
				// The ring covers distances 24 to 32, and its alpha is the smaller of the outer
				// and inner edge ramps; distance 24.5 gives 0.5.
				if (dist <= cc + 1 && dist >= (cc - 6) - 1) {
					float ring = Math.min(Math.min(1f, cc + 1 - dist), Math.min(1f, dist - (cc - 6) + 1));
					// Light peaks toward the top-left: dx = dy = -31 gives 1.0, and the opposite
					// corner gives 0. Red then runs from 0.15 to 0.70.
					float light = clamp(0.5f + (-dx / cc - dy / cc) * 0.25f);
					float r = clamp(0.15f + light * 0.55f);
					float g = clamp(0.10f + light * 0.42f);
					float b = clamp(0.05f + light * 0.15f);
					pm.drawPixel(px, py, Color.rgba8888(r, g, b, ring));
				}
			}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		ImageManager.addTextureDefault(t);

		// Vertical edge fade (8×48)
		pm = new Pixmap(8, 48, Pixmap.Format.RGBA8888);
		float cfc = 48 / 2f;
		for (int py = 0; py < 48; py++) {
			// With a center of 24, alpha = 1 - nd² is 1 at row 24, 0.75 at row 12 and 0 at row 0.
			float nd = Math.abs(py - cfc) / cfc;
			float a = Math.max(0f, 1f - nd * nd);
			for (int px = 0; px < 8; px++)
				pm.drawPixel(px, py, Color.rgba8888(1, 1, 1, a));
		}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		ImageManager.addTextureDefault(t);

		// ── Vertical fade (4×64): 1.0 top → 0.0 bottom ──
		pm = new Pixmap(4, 64, Pixmap.Format.RGBA8888);
		for (int py = 0; py < 64; py++) {
			// Alpha drops by 1/64 per row: 1.0 at row 0 and 0.015625 at row 63.
			float a = 1f - (float) py / 64;
			for (int px = 0; px < 4; px++)
				pm.drawPixel(px, py, Color.rgba8888(1, 1, 1, a));
		}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		fadeTexture = ImageManager.addTextureDefault(t);

		// ── Horizontal shadow falloff (256×4): black, alpha 0 center → 0.5 edges ──
		pm = new Pixmap(256, 4, Pixmap.Format.RGBA8888);
		float hcx = 256 / 2f;
		for (int py = 0; py < 4; py++) {
			for (int px = 0; px < 256; px++) {
				float nd = Math.abs(px - hcx) / hcx;
				// The squared distance from the center column is scaled to 0.5: alpha is 0 at px
				// 128, 0.125 at px 64 and 0.5 at px 0.
				float a = nd * nd * 0.50f;
				pm.drawPixel(px, py, Color.rgba8888(0, 0, 0, a));
			}
		}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		shadowTexture = ImageManager.addTextureDefault(t);

		// ── Fractal value-noise veil (512×128) ──
		// Veil opacity scales quadratically with brightness: dark areas are
		// transparent, bright areas show blue-white.
		pm = new Pixmap(512, 128, Pixmap.Format.RGBA8888);
		{
			final int LATTICE_SIZE = 64;
			// Each cell holds the hash's low 16 bits divided by 65535, a repeatable value in [0,
			// 1].
			float[][] lattice = new float[LATTICE_SIZE][LATTICE_SIZE];
			for (int gy = 0; gy < LATTICE_SIZE; gy++)
				for (int gx = 0; gx < LATTICE_SIZE; gx++) {
					int h = hash(gx * 7 + 13, gy * 11 + 37);
					lattice[gx][gy] = (h & 0xFFFF) / 65535f;
				}

			final int OCTAVES = 4;
			for (int py = 0; py < 128; py++)
				for (int px = 0; px < 512; px++) {
					float total = 0f, maxAmp = 0f;
					float freq = 1f, amp = 1f;
					for (int o = 0; o < OCTAVES; o++) {
						// The first octave spans 8×4 lattice cells across the image; every later
						// octave doubles that, up to 64×32 at the fourth.
						float sx = (px / (float) 512) * 8.0f * freq;
						float sy = (py / (float) 128) * 4.0f * freq;
						int ix0 = (int) Math.floor(sx);
						int iy0 = (int) Math.floor(sy);
						float fx = sx - ix0;
						float fy = sy - iy0;

						// The modulo is made non-negative and the +1 neighbour wraps from 63 to 0,
						// so every lookup stays inside the 64-cell lattice.
						int ix = ((ix0 % LATTICE_SIZE) + LATTICE_SIZE) % LATTICE_SIZE;
						int iy = ((iy0 % LATTICE_SIZE) + LATTICE_SIZE) % LATTICE_SIZE;
						int ix1 = (ix + 1) % LATTICE_SIZE;
						int iy1 = (iy + 1) % LATTICE_SIZE;

						// Smoothstep weight 3f² - 2f³ removes creases at cell edges; f = 0.5 gives
						// 0.5 and f = 0.25 gives 0.15625.
						float ux = (3 - 2 * fx) * (fx * fx);
						float uy = (3 - 2 * fy) * (fy * fy);

						float v00 = lattice[ix][iy];
						float v10 = lattice[ix1][iy];
						float v01 = lattice[ix][iy1];
						float v11 = lattice[ix1][iy1];

						// Bilinear blend of the four corner values using the smoothed weights.
						float row0 = (v10 - v00) * ux + v00;
						float row1 = (v11 - v01) * ux + v01;
						float value = (row1 - row0) * uy + row0;

						// Octave weights are 1, 0.5, 0.25 and 0.125, and dividing by their sum
						// (1.875) keeps n in [0, 1].
						total += value * amp;
						maxAmp += amp;
						amp *= 0.5f;
						freq *= 2.0f;
					}
					float n = total / maxAmp;
					// Contrast stretch: n = 0.5 stays 0.5, values below about 0.115 become 0 and
					// values above about 0.885 become 1.
					n = clamp(n * 1.3f - 0.15f);

					// Red spans 0.85 to 1.0, green 0.85 to 0.97 and blue 0.95 to 1.0, so brighter
					// noise turns slightly whiter.
					float r = 0.85f + n * 0.15f;
					float b = 0.95f + n * 0.05f;
					float g = 0.85f + n * 0.12f;
					// n = 1 gives alpha 0.25 and n = 0.5 gives 0.0625.
					float alpha = n * n * 0.25f;
					pm.drawPixel(px, py, Color.rgba8888(r, g, b, alpha));
				}
		}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		ImageManager.addTextureDefault(t);
		// addTextureDefault always appends, so the veil is the last image now.
		overlayImage = ImageManager.images.size() - 1;

		// Solid white pixel texture (16×16)
		pm = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
		pm.setColor(Color.WHITE);
		pm.fill();
		t = new Texture(pm);
		pm.dispose();
		// This id is what drawFrame and drawSelected stretch and tint for every flat rectangle.
		pixelTexture = ImageManager.addTextureDefault(t);
		// Radial glow (128×128)
		pm = new Pixmap(128, 128, Pixmap.Format.RGBA8888);
		float gcx = 128 / 2f;
		for (int py = 0; py < 128; py++)
			for (int px = 0; px < 128; px++) {
				float dx = px - gcx, dy = py - gcx;
				// Distance from the center is normalized by the 64-pixel radius, and pixels at 1
				// or beyond, such as the square's corners, are skipped.
				float nd = (float) Math.sqrt(dx * dx + dy * dy) / gcx;
				if (nd >= 1f) continue;
				float a = (1f - nd); // cubic falloff
				// nd = 0.5 gives alpha 0.125.
				a = a * a * a;
				pm.drawPixel(px, py, Color.rgba8888(1, 1, 1, a));
			}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		// drawShadow and drawGlow draw this texture.
		glowTexture = ImageManager.addTextureDefault(t);

		// ── Edge vignette (64×4): alpha falls from 1 at px 0 to 0 at px 63, squared ──
		pm = new Pixmap(64, 4, Pixmap.Format.RGBA8888);
		for (int py = 0; py < 4; py++)
			for (int px = 0; px < 64; px++) {
				// px 31 gives f = 32/63 and an alpha of about 0.258.
				float f = 1f - px / 63f;
				pm.drawPixel(px, py, Color.rgba8888(1, 1, 1, f * f));
			}
		t = new Texture(pm);
		t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		pm.dispose();
		vignetteImage = ImageManager.addTextureDefault(t);

		// Marking completion only here means a repeat call after success adds no second set of
		// textures.
		loaded = true;
	}
}
