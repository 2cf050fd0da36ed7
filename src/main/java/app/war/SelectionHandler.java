package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.ScenarioHost;

/**
 * The country name labels over the map. Each country gets one label, centred on the largest
 * connected piece of its territory and turned along that piece's long axis, sized to fit it. The
 * layout is computed from the owner grid (on a background thread after territory changes, see
 * {@link #invalidate(Collection)}); drawing happens in world space with the UI title font.
 */
public class SelectionHandler {

    /** Layout of one country's label, in map units with y up. */
    public static final class Region {
        public final int id;
        /** Cells the country owns in the whole grid. */
        public int cells;
        /** Label centre, rotation (degrees), length along the label and extent across it. */
        public float x, y, angle, span, thickness;
        public boolean laidOut;
        /** Display name (upper case) and its size at font scale 1; measured on the render thread. */
        public String name;
        public float textWidth = -1f, textHeight;

        public Region(int id) {
            this.id = id;
        }
    }

    /** Recalculations start at most this often (ms). */
    public static final long MIN_INTERVAL_MS = 1000L;
    /** Labels smaller than this on screen (pixels) are not drawn. */
    public static final float MIN_TEXT_PIXELS = 7f;

    public final int width, height;
    /** Colour id → CellInfo of the countries to label. */
    public final HashMap countries;
    /** Owner grid (rows top down), read live. */
    public final int[][] grid;
    /** Colour id → label layout; replaced as a whole by each recalculation. */
    public volatile HashMap<Integer, Region> regions;

    /** Lock of the recalculation state, and the ids changed while one ran. */
    public final HashSet<Integer> pendingIds = new HashSet<>();
    public boolean fullRecalcPending = false;
    public boolean recalculating = false;
    public long lastRecalcTime = 0L;
    public volatile boolean disposed = false;

    /** Size factor on every label's fitted size (the save preview draws larger ones). */
    public float zoom = 2f;
    /** Set once {@link #initGraphics()} ran; labels drawn in the last {@link #render}. */
    public boolean graphicsReady = false;
    public int drawnLabels;

    private static ScheduledExecutorService scheduler;
    private BitmapFont measuredWith;
    private final GlyphLayout layout = new GlyphLayout();
    private final Matrix4 savedTransform = new Matrix4();
    private final Matrix4 transform = new Matrix4();
    private final Color savedColor = new Color();

    public SelectionHandler(int width, int height, HashMap countries, int[][] grid) {
        this.width = width;
        this.height = height;
        this.countries = countries;
        this.grid = grid;
        this.regions = countCells();
    }

    /** One region per labelled country that owns cells, with its cell count (no layout yet). */
    private HashMap<Integer, Region> countCells() {
        HashMap<Integer, Region> result = new HashMap<>();
        if (grid == null) return result;
        int rows = Math.min(height, grid.length);
        for (int y = 0; y < rows; y++) {
            int[] row = grid[y];
            int columns = Math.min(width, row.length);
            for (int x = 0; x < columns; x++) {
                int id = row[x];
                if (id == -1 || (countries != null && !countries.containsKey(id))) continue;
                Region r = result.get(id);
                if (r == null) result.put(id, r = new Region(id));
                r.cells++;
            }
        }
        return result;
    }

    /** Lays out the labels of ids now, on the calling thread (null: every country). */
    public void computeLabels(Set ids) {
        recalculate(ids == null ? null : new HashSet(ids));
    }

    /**
     * Recomputes the layout of the countries in ids (null: all) from the current grid and
     * publishes the new region map; countries that lost all their cells drop out.
     */
    public void recalculate(HashSet ids) {
        if (grid == null) return;
        HashMap<Integer, Region> computed = layoutRegions(ids);
        HashMap<Integer, Region> next;
        if (ids == null) {
            next = computed;
        } else {
            next = new HashMap<>(regions);
            for (Object id : ids) next.remove(id);
            next.putAll(computed);
        }
        regions = next;
    }

    /**
     * Flood-fills the territory of the selected countries, keeps each one's largest 4-connected
     * piece and derives the label from its moments: centre, principal axis and extents.
     */
    private HashMap<Integer, Region> layoutRegions(Set ids) {
        int w = width, h = Math.min(height, grid.length);
        HashMap<Integer, Region> result = new HashMap<>();
        HashMap<Integer, double[]> best = new HashMap<>();
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[4096];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int start = y * w + x;
                if (seen[start]) continue;
                int id = cell(x, y);
                if (id == -1 || (ids != null && !ids.contains(id)) || (countries != null && !countries.containsKey(id))) {
                    continue;
                }
                // Moments of one piece: n, sum x, sum y, sum xx, sum yy, sum xy (cell centres, y up).
                double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
                int head = 0, tail = 0;
                queue[tail++] = start;
                seen[start] = true;
                while (head < tail) {
                    int i = queue[head++];
                    int cx = i % w, cy = i / w;
                    double px = cx + 0.5, py = height - cy - 0.5;
                    n++;
                    sx += px;
                    sy += py;
                    sxx += px * px;
                    syy += py * py;
                    sxy += px * py;
                    for (int d = 0; d < 4; d++) {
                        int nx = cx + (d == 0 ? -1 : d == 1 ? 1 : 0);
                        int ny = cy + (d == 2 ? -1 : d == 3 ? 1 : 0);
                        if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                        int j = ny * w + nx;
                        if (seen[j] || cell(nx, ny) != id) continue;
                        seen[j] = true;
                        if (tail == queue.length) {
                            // Compact the consumed head before growing.
                            System.arraycopy(queue, head, queue, 0, tail - head);
                            tail -= head;
                            head = 0;
                            if (tail == queue.length) queue = java.util.Arrays.copyOf(queue, queue.length * 2);
                        }
                        queue[tail++] = j;
                    }
                }
                Region r = result.get(id);
                if (r == null) result.put(id, r = new Region(id));
                r.cells += (int) n;
                double[] m = best.get(id);
                if (m == null || n > m[0]) best.put(id, new double[] {n, sx, sy, sxx, syy, sxy});
            }
        }
        for (Map.Entry<Integer, double[]> e : best.entrySet()) {
            placeLabel(result.get(e.getKey()), e.getValue());
        }
        return result;
    }

    private int cell(int x, int y) {
        int[] row = grid[y];
        return x < row.length ? row[x] : -1;
    }

    /** Centre, axis and extents of a label from the moments of its territory piece. */
    private void placeLabel(Region r, double[] m) {
        double n = m[0];
        double mx = m[1] / n, my = m[2] / n;
        double cxx = m[3] / n - mx * mx, cyy = m[4] / n - my * my, cxy = m[5] / n - mx * my;
        double half = (cxx + cyy) / 2, diff = Math.sqrt(((cxx - cyy) / 2) * ((cxx - cyy) / 2) + cxy * cxy);
        double major = Math.max(0.25, half + diff), minor = Math.max(0.25, half - diff);
        double angle = Math.toDegrees(0.5 * Math.atan2(2 * cxy, cxx - cyy));
        // A uniform strip of length L has variance L²/12 along it.
        double span = Math.sqrt(12 * major), thickness = Math.sqrt(12 * minor);
        if (Math.abs(angle) > 35) {
            // Steep shapes get a horizontal label sized to their horizontal extent.
            angle = 0;
            span = Math.sqrt(12 * Math.max(0.25, cxx));
            thickness = Math.sqrt(12 * Math.max(0.25, cyy));
        }
        // For a bent territory the centre may fall outside it: move to the nearest owned cell.
        int gx = (int) mx, gy = (int) (height - my);
        if (!owns(r.id, gx, gy)) {
            int limit = (int) Math.ceil(span / 2) + 1;
            search:
            for (int radius = 1; radius <= limit; radius++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dy)) != radius) continue;
                        if (owns(r.id, gx + dx, gy + dy)) {
                            mx = gx + dx + 0.5;
                            my = height - (gy + dy) - 0.5;
                            break search;
                        }
                    }
                }
            }
        }
        r.x = (float) mx;
        r.y = (float) my;
        r.angle = (float) angle;
        r.span = (float) span;
        r.thickness = (float) thickness;
        r.laidOut = true;
    }

    private boolean owns(int id, int x, int y) {
        return x >= 0 && y >= 0 && y < Math.min(height, grid.length) && x < width && cell(x, y) == id;
    }

    /**
     * Asks for the labels of ids (null: all) to be recomputed on the background worker. While one
     * recalculation runs, further requests are collected and run together afterwards (see
     * UiCallbackTask kind 6); runs are at least {@link #MIN_INTERVAL_MS} apart.
     */
    public void invalidate(Collection ids) {
        if (disposed) return;
        HashSet set = ids == null ? null : new HashSet(ids);
        long wait;
        synchronized (pendingIds) {
            if (recalculating) {
                if (set == null) fullRecalcPending = true;
                else pendingIds.addAll(set);
                return;
            }
            recalculating = true;
            wait = lastRecalcTime + MIN_INTERVAL_MS - System.currentTimeMillis();
        }
        scheduler().schedule(new UiCallbackTask(this, 6, set), Math.max(0L, wait), TimeUnit.MILLISECONDS);
    }

    /** Runs a full recalculation on the background worker after delayMs. */
    public void scheduleRecalculation(int delayMs) {
        if (disposed) return;
        synchronized (pendingIds) {
            recalculating = true;
        }
        scheduler().schedule(new UiCallbackTask(this, 6, null), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    private static synchronized ScheduledExecutorService scheduler() {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "CountryNames");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
        }
        return scheduler;
    }

    /** Prepares drawing on the render thread: makes sure the UI fonts exist. */
    public void initGraphics() {
        if (Ui.titleFont == null && Ui.font == null) {
            Ui.initialize();
        }
        measuredWith = null;
        graphicsReady = true;
    }

    /** Re-reads the names and measures them again (fonts or language may have changed). */
    public void refresh() {
        HashMap<Integer, Region> current = regions;
        if (current != null) {
            for (Region r : current.values()) {
                r.name = null;
                r.textWidth = -1f;
            }
        }
        measuredWith = null;
    }

    /**
     * Draws the labels with batch, which must be begun with the camera's projection. Labels too
     * small to read at the current zoom are skipped, very large ones fade out.
     */
    public void render(SpriteBatch batch, Camera camera) {
        drawnLabels = 0;
        HashMap<Integer, Region> current = regions;
        if (disposed || current == null || current.isEmpty() || batch == null || camera == null) return;
        if (ModeManager.getInstance().overlayFlagG) return;
        if (!graphicsReady) initGraphics();
        BitmapFont font = Ui.titleFont != null ? Ui.titleFont : Ui.font;
        if (font == null) return;
        if (font != measuredWith) {
            for (Region r : current.values()) r.textWidth = -1f;
            measuredWith = font;
        }
        float zoomFactor = camera instanceof OrthographicCamera ? ((OrthographicCamera) camera).zoom : 1f;
        int screenW = Gdx.graphics != null ? Math.max(1, Gdx.graphics.getWidth()) : 1;
        int screenH = Gdx.graphics != null ? Math.max(1, Gdx.graphics.getHeight()) : 1;
        float unitsPerPixel = Math.max(1e-4f, camera.viewportWidth * zoomFactor / screenW);
        float halfW = camera.viewportWidth * zoomFactor / 2, halfH = camera.viewportHeight * zoomFactor / 2;
        float minX = camera.position.x - halfW, maxX = camera.position.x + halfW;
        float minY = camera.position.y - halfH, maxY = camera.position.y + halfH;
        float maxPixels = screenH * 0.3f;

        BitmapFont.BitmapFontData data = font.getData();
        float scaleX = data.scaleX, scaleY = data.scaleY;
        boolean integer = font.usesIntegerPositions();
        savedColor.set(font.getColor());
        savedTransform.set(batch.getTransformMatrix());
        font.setUseIntegerPositions(false);
        try {
            for (Region r : current.values()) {
                if (!r.laidOut) continue;
                if (r.name == null) r.name = nameOf(r.id);
                if (r.name == null || r.name.isEmpty()) continue;
                if (r.textWidth < 0f) {
                    data.setScale(1f);
                    layout.setText(font, r.name);
                    r.textWidth = Math.max(1f, layout.width);
                    r.textHeight = Math.max(1f, font.getCapHeight());
                }
                float scale = Math.min(r.span * 0.3f * zoom / r.textWidth, r.thickness * 0.45f / r.textHeight);
                if (scale <= 0f) continue;
                float pixels = r.textHeight * scale / unitsPerPixel;
                if (pixels < MIN_TEXT_PIXELS) continue;
                float alpha = MathUtils.clamp((pixels - MIN_TEXT_PIXELS) / 5f, 0f, 1f);
                if (pixels > maxPixels) alpha *= MathUtils.clamp(2f - pixels / maxPixels, 0f, 1f);
                if (alpha <= 0.02f) continue;
                float reach = r.span / 2;
                if (r.x + reach < minX || r.x - reach > maxX || r.y + reach < minY || r.y - reach > maxY) continue;

                transform.set(savedTransform).translate(r.x, r.y, 0f).rotate(0f, 0f, 1f, r.angle);
                batch.setTransformMatrix(transform);
                data.setScale(scale);
                float w = r.textWidth * scale, h = r.textHeight * scale;
                float shadow = h * 0.08f;
                font.setColor(0f, 0f, 0f, 0.55f * alpha);
                font.draw(batch, r.name, -w / 2 + shadow, h / 2 - shadow);
                font.setColor(1f, 1f, 1f, 0.9f * alpha);
                font.draw(batch, r.name, -w / 2, h / 2);
                drawnLabels++;
            }
        } finally {
            batch.setTransformMatrix(savedTransform);
            data.setScale(scaleX, scaleY);
            font.setUseIntegerPositions(integer);
            font.setColor(savedColor);
        }
    }

    private String nameOf(int id) {
        Object info = countries != null ? countries.get(id) : null;
        if (!(info instanceof CellInfo)) return null;
        try {
            String name = ((CellInfo) info).getName();
            return name != null ? name.toUpperCase(Locale.ROOT) : null;
        } catch (Exception e) {
            if (ScenarioHost.log != null) ScenarioHost.log.error("CountryNameRenderer", "No name for " + id, e);
            return null;
        }
    }

    /** Stops drawing and recalculating; a scheduled run finds the flag and does nothing. */
    public void dispose() {
        disposed = true;
        synchronized (pendingIds) {
            pendingIds.clear();
            fullRecalcPending = false;
        }
    }
}
