package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

/**
 * Draws the buildings of the running map ({@link ModeManager#map}): fortifications as squares,
 * missile silos as diamonds and air defence sites as discs with a ring for their range, in the
 * owner's colour over a dark outline. Grid cells map to world units with y up. Markers keep a
 * minimum size on screen; ones being demolished blink; silos and sites still reloading are paler.
 * Hidden in the landscape modes and while the map tab's switch H is set.
 */
public final class UnitRenderer implements Disposable {
    /** White square, disc and ring the markers are tinted from. */
    public Texture square, disc, ring;
    /** Markers drawn in the last frame, by kind. */
    public int drawnFortifications, drawnSilos, drawnDefenses;

    private final Color fill = new Color();
    private final Color saved = new Color();
    private final Matrix4 inverse = new Matrix4();
    private final Vector3 corner = new Vector3();
    private float elapsed;
    private float viewMinX, viewMinY, viewMaxX, viewMaxY;

    /** Creates the marker textures (render thread). */
    public UnitRenderer() {
        square = solid(8, false, false);
        disc = solid(64, true, false);
        ring = solid(128, true, true);
    }

    /**
     * A white marker shape of size×size pixels. The texture data draws it on each upload, so the
     * texture is managed and survives a context loss.
     */
    private static Texture solid(final int size, final boolean round, final boolean hollow) {
        Texture t = new Texture(new TextureData() {
            @Override
            public TextureDataType getType() {
                return TextureDataType.Pixmap;
            }

            @Override
            public boolean isPrepared() {
                return true;
            }

            @Override
            public void prepare() {
            }

            @Override
            public Pixmap consumePixmap() {
                Pixmap px = new Pixmap(size, size, Pixmap.Format.RGBA8888);
                px.setBlending(Pixmap.Blending.None);
                float c = size / 2f;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        float alpha = 1f;
                        if (round) {
                            float d = (float) Math.hypot(x + 0.5f - c, y + 0.5f - c);
                            // One pixel of edge smoothing; the ring is a 3 px band at the rim.
                            alpha = MathUtils.clamp(c - d, 0f, 1f);
                            if (hollow) alpha *= MathUtils.clamp(d - (c - 3f), 0f, 1f);
                        }
                        px.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, alpha));
                    }
                }
                return px;
            }

            @Override
            public boolean disposePixmap() {
                return true;
            }

            @Override
            public void consumeCustomData(int target) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getWidth() {
                return size;
            }

            @Override
            public int getHeight() {
                return size;
            }

            @Override
            public Pixmap.Format getFormat() {
                return Pixmap.Format.RGBA8888;
            }

            @Override
            public boolean useMipMaps() {
                return false;
            }

            @Override
            public boolean isManaged() {
                return true;
            }
        });
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return t;
    }

    /**
     * Draws the markers with batch, which must be begun with the map camera's projection (world
     * units); the view and the marker size are taken from that projection.
     */
    public void render(SpriteBatch batch, float delta) {
        drawnFortifications = drawnSilos = drawnDefenses = 0;
        elapsed += delta;
        ModeManager modes = ModeManager.getInstance();
        WarManager map = modes.map;
        if (batch == null || map == null || square == null || modes.overlayFlagH || modes.isLandscape()) return;
        // World rectangle the projection shows, and world units per screen pixel.
        inverse.set(batch.getProjectionMatrix()).inv();
        corner.set(-1f, -1f, 0f).prj(inverse);
        viewMinX = corner.x;
        viewMinY = corner.y;
        corner.set(1f, 1f, 0f).prj(inverse);
        viewMaxX = corner.x;
        viewMaxY = corner.y;
        if (viewMinX > viewMaxX) { float t = viewMinX; viewMinX = viewMaxX; viewMaxX = t; }
        if (viewMinY > viewMaxY) { float t = viewMinY; viewMinY = viewMaxY; viewMaxY = t; }
        int screenWidth = Gdx.graphics != null ? Math.max(1, Gdx.graphics.getWidth()) : 1;
        float unitsPerPixel = (viewMaxX - viewMinX) / screenWidth;
        float size = Math.max(0.8f, 7f * unitsPerPixel);
        float mapHeight = map.height;
        boolean blinkOn = MathUtils.sin(elapsed * 10f) > 0f;
        saved.set(batch.getColor());

        // Air defence ranges first, so every marker sits on top of them.
        for (WarManager.Cannon c : map.bases) {
            float x = c.x + 0.5f, y = mapHeight - c.y - 0.5f, radius = c.getRadius();
            if (!visible(x, y, radius)) continue;
            ownerColor(map, c.ownerColorKey, 0.35f);
            batch.setColor(fill);
            batch.draw(ring, x - radius, y - radius, radius * 2, radius * 2);
        }
        for (WarManager.ClickMarker f : map.armies) {
            float x = f.x + 0.5f, y = mapHeight - f.y - 0.5f;
            if (!visible(x, y, size) || (f.isDemolishing() && !blinkOn)) continue;
            float s = size * (0.8f + 0.04f * f.getLevel());
            batch.setColor(0.05f, 0.05f, 0.05f, 0.9f);
            batch.draw(square, x - s * 0.65f, y - s * 0.65f, s * 1.3f, s * 1.3f);
            ownerColor(map, f.ownerColorKey, f.planned ? 0.5f : 1f);
            batch.setColor(fill);
            batch.draw(square, x - s / 2, y - s / 2, s, s);
            drawnFortifications++;
        }
        for (WarManager.Launcher l : map.clickMarkersFallback) {
            float x = l.x + 0.5f, y = mapHeight - l.y - 0.5f;
            if (!visible(x, y, size) || (l.isDemolishing() && !blinkOn)) continue;
            float s = size * 0.8f;
            batch.setColor(0.05f, 0.05f, 0.05f, 0.9f);
            diamond(batch, x, y, s * 1.3f);
            ownerColor(map, l.ownerColorKey, l.isReady() ? 1f : 0.55f);
            batch.setColor(fill);
            diamond(batch, x, y, s);
            drawnSilos++;
        }
        for (WarManager.Cannon c : map.bases) {
            float x = c.x + 0.5f, y = mapHeight - c.y - 0.5f;
            if (!visible(x, y, size) || (c.isDemolishing() && !blinkOn)) continue;
            float r = size * 0.45f;
            batch.setColor(0.05f, 0.05f, 0.05f, 0.9f);
            batch.draw(disc, x - r * 1.3f, y - r * 1.3f, r * 2.6f, r * 2.6f);
            ownerColor(map, c.ownerColorKey, c.isReady() ? 1f : 0.55f);
            batch.setColor(fill);
            batch.draw(disc, x - r, y - r, r * 2, r * 2);
            drawnDefenses++;
        }
        batch.setColor(saved);
    }

    private boolean visible(float x, float y, float reach) {
        return x + reach >= viewMinX && x - reach <= viewMaxX && y + reach >= viewMinY && y - reach <= viewMaxY;
    }

    /** A square of side s turned by 45 degrees around (x, y). */
    private void diamond(SpriteBatch batch, float x, float y, float s) {
        batch.draw(square, x - s / 2, y - s / 2, s / 2, s / 2, s, s, 1f, 1f, 45f, 0, 0,
                square.getWidth(), square.getHeight(), false, false);
    }

    /** Sets {@link #fill} to the owner's map colour (grey if unknown) with the given alpha. */
    private void ownerColor(WarManager map, int owner, float alpha) {
        CellInfo info = map.countries != null ? map.countries.get(owner) : null;
        if (info != null) fill.set(info.color);
        else fill.set(0.6f, 0.6f, 0.6f, 1f);
        fill.a = alpha;
    }

    @Override
    public void dispose() {
        if (square != null) square.dispose();
        if (disc != null) disc.dispose();
        if (ring != null) ring.dispose();
        square = disc = ring = null;
    }
}
