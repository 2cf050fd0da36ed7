package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

/**
 * Draws the buildings on the map: fortifications (squares), missile silos (diamonds) and air
 * defence sites (circles with their range), in the owner's colour with a dark outline. Grid cells
 * map to world units with y up. Markers keep a minimum size on screen; ones being demolished
 * blink. Hidden in the landscape modes and while the map tab's switch H is set.
 */
public final class UnitRenderer implements Disposable {
    public ShapeRenderer shapes;
    /** Markers drawn in the last frame, by kind. */
    public int drawnFortifications, drawnSilos, drawnDefenses;

    private final Color fill = new Color();
    private float elapsed;
    private float viewMinX, viewMinY, viewMaxX, viewMaxY;

    /** Creates the shape renderer (render thread). */
    public UnitRenderer() {
        shapes = new ShapeRenderer();
    }

    /** Draws the map's buildings; projection may replace camera.combined. Call with no batch begun. */
    public void render(OrthographicCamera camera, Matrix4 projection, WarManager map, float delta) {
        drawnFortifications = drawnSilos = drawnDefenses = 0;
        elapsed += delta;
        ModeManager modes = ModeManager.getInstance();
        if (shapes == null || camera == null || map == null || modes.overlayFlagH || modes.isLandscape()) return;
        int screenWidth = Gdx.graphics != null ? Math.max(1, Gdx.graphics.getWidth()) : 1;
        float unitsPerPixel = camera.zoom * camera.viewportWidth / screenWidth;
        float size = Math.max(0.8f, 7f * unitsPerPixel);
        float halfW = camera.viewportWidth * camera.zoom / 2 + size, halfH = camera.viewportHeight * camera.zoom / 2 + size;
        viewMinX = camera.position.x - halfW;
        viewMaxX = camera.position.x + halfW;
        viewMinY = camera.position.y - halfH;
        viewMaxY = camera.position.y + halfH;
        float mapHeight = map.height;
        boolean blinkOn = MathUtils.sin(elapsed * 10f) > 0f;

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.setProjectionMatrix(projection != null ? projection : camera.combined);

        // Air defence ranges first, so the markers sit on top of them.
        shapes.begin(ShapeRenderer.ShapeType.Line);
        for (WarManager.Cannon c : map.bases) {
            float x = c.x + 0.5f, y = mapHeight - c.y - 0.5f, radius = c.getRadius();
            if (!visible(x, y, radius)) continue;
            ownerColor(map, c.ownerColorKey, 0.35f);
            shapes.setColor(fill);
            shapes.circle(x, y, radius, 48);
        }
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (WarManager.ClickMarker f : map.armies) {
            float x = f.x + 0.5f, y = mapHeight - f.y - 0.5f;
            if (!visible(x, y, size) || (f.isDemolishing() && !blinkOn)) continue;
            float s = size * (0.8f + 0.04f * f.getLevel());
            outline(x, y, s);
            ownerColor(map, f.ownerColorKey, f.planned ? 0.5f : 1f);
            shapes.setColor(fill);
            shapes.rect(x - s / 2, y - s / 2, s, s);
            drawnFortifications++;
        }
        for (WarManager.Launcher l : map.clickMarkersFallback) {
            float x = l.x + 0.5f, y = mapHeight - l.y - 0.5f;
            if (!visible(x, y, size) || (l.isDemolishing() && !blinkOn)) continue;
            float s = size * 0.75f;
            shapes.setColor(0.05f, 0.05f, 0.05f, 0.9f);
            diamond(x, y, s * 1.25f);
            ownerColor(map, l.ownerColorKey, l.isReady() ? 1f : 0.55f);
            shapes.setColor(fill);
            diamond(x, y, s);
            drawnSilos++;
        }
        for (WarManager.Cannon c : map.bases) {
            float x = c.x + 0.5f, y = mapHeight - c.y - 0.5f;
            if (!visible(x, y, size) || (c.isDemolishing() && !blinkOn)) continue;
            float r = size * 0.45f;
            shapes.setColor(0.05f, 0.05f, 0.05f, 0.9f);
            shapes.circle(x, y, r * 1.3f, 16);
            ownerColor(map, c.ownerColorKey, c.isReady() ? 1f : 0.55f);
            shapes.setColor(fill);
            shapes.circle(x, y, r, 16);
            drawnDefenses++;
        }
        shapes.end();
    }

    private boolean visible(float x, float y, float reach) {
        return x + reach >= viewMinX && x - reach <= viewMaxX && y + reach >= viewMinY && y - reach <= viewMaxY;
    }

    private void outline(float x, float y, float s) {
        float o = s * 1.3f;
        shapes.setColor(0.05f, 0.05f, 0.05f, 0.9f);
        shapes.rect(x - o / 2, y - o / 2, o, o);
    }

    private void diamond(float x, float y, float s) {
        shapes.triangle(x - s, y, x, y + s, x + s, y);
        shapes.triangle(x - s, y, x, y - s, x + s, y);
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
        if (shapes != null) {
            shapes.dispose();
            shapes = null;
        }
    }
}
