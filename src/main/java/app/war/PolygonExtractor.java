/*
 * Turns a map image or a prebuilt grid of colour ids into triangulated polygons, one for each
 * closed boundary loop of each colour. For each colour it collects the unit pixel edges that face
 * another id, chains them into closed loops, splits each loop into runs that each border a single
 * neighbour, reduces each run and triangulates the joined outline. A run shared by two colours is
 * reduced once, cached under a key built from both ids and the run's ends, and reused in reverse
 * by the other colour, so both polygons get identical border vertices. The cache lives for one
 * call only; the file entry point also returns the colour grid it built.
 */
package app.war;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ShortArray;
import app.core.AppContext;
import com.badlogic.gdx.math.EarClippingTriangulator;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import game.country.GameSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Extracts country polygons from a map pixmap.
 *
 * Pipeline:
 * 1. Collect boundary edges per color
 * 2. Chain exact edges into closed contour chains
 * 3. Split contours at neighbor changes
 * 4. Reduce contour sides
 * 5. Triangulate closed polygons
 */
public final class PolygonExtractor {

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Extract all country polygons from a map texture.
     *
     * @param mapFileName  map file to load
     * @return polygons with triangulated mesh data plus the color grid
     */
    public static ExtractResult extractFromFile(String mapFileName) {
        // Read once here and used as the Douglas-Peucker tolerance for every path in this call.
        float detailScale = getDetailScale();

        Pixmap pixmap = new Pixmap(AppContext.ScenarioHost.findScenario(mapFileName));

        Pixmap gdxPix = pixmap;
        int maxDim = 1500;

        // Only the width is tested: a map 1500 or more pixels wide is halved on both axes,
        // whatever its height.
        if (gdxPix.getWidth() >= maxDim) {
            int newW = gdxPix.getWidth() / 2;
            int newH = gdxPix.getHeight() / 2;
            AppContext.ScenarioHost.log.log("PolygonExtractor", "Mobile memory optimization: scaling map from " + gdxPix.getWidth() + "x" + gdxPix.getHeight() + " to " + newW + "x" + newH);
            Pixmap scaledPix = new Pixmap(newW, newH, pixmap.getFormat());
            // Nearest-neighbour sampling copies whole source pixels, so no blended in-between
            // colours appear that would become spurious regions.
            scaledPix.setFilter(Pixmap.Filter.NearestNeighbour);
            scaledPix.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, newW, newH);
            pixmap.dispose();
            pixmap = scaledPix;
        }

        int width;
        int height;
        int[][] colorIds;
        IntMap<Color> exactColors = new IntMap<>();
        HashMap<Integer, Color> colorIndex = new HashMap<>();
        try {
            Pixmap p = pixmap;
            width = p.getWidth();
            height = p.getHeight();
            AppContext.ScenarioHost.log.log("PolygonExtractor", "Extract All: " + width + "x" + height);

            // Indexed [y][x]; every cell ends up holding either a packed 0xRRGGBB id or -1.
            colorIds = new int[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = p.getPixel(x, y);
                    // getPixel returns RGBA8888, so 0xFF0000FF unpacks to r=255, g=0, b=0, a=255
                    // and gives the id 0xFF0000.
                    int r = (pixel >>> 24) & 0xFF;
                    int g = (pixel >>> 16) & 0xFF;
                    int b = (pixel >>> 8) & 0xFF;
                    int a = pixel & 0xFF;
                    // Nearly transparent or near-white pixels become -1 and belong to no region;
                    // they then appear as neighbour -1, like the image border.
                    if (a < 10 || (r >= 250 && g >= 250 && b >= 250)) {
                        colorIds[y][x] = -1;
                        continue;
                    }
                    int colorId = (r << 16) | (g << 8) | b;
                    colorIds[y][x] = colorId;
                    // the zero key is tracked by a flag instead of the key table
                    if (!exactColors.containsKey(colorId)) {
                        Color color = new Color(r / 255f, g / 255f, b / 255f, 1f);
                        exactColors.put(colorId, color);
                        colorIndex.put(colorId, color);
                    }
                }
            }
        } finally {
            // The finally block disposes the pixmap in use (the halved copy when scaling happened,
            // since the original was freed above), even if reading pixels throws.
            pixmap.dispose();
        }

        // Pass one: the closed boundary loops of every colour, built before any reduction takes
        // place.
        LinkedHashMap<Integer, ArrayList<Contour>> chainedByColor = new LinkedHashMap<>();
        IntMap.Entries<Color> colorIt = exactColors.entries();
        while (colorIt.hasNext()) {
            int colorId = colorIt.next().key;
            ArrayList<GridEdge> edges = collectBoundaryEdges(colorIds, width, height, colorId);
            if (edges.isEmpty()) continue;
            ArrayList<Contour> chains = chainEdges(edges);
            if (!chains.isEmpty()) chainedByColor.put(colorId, chains);
        }

        // Maps a segmentKey to the reduced path in its canonical direction, so the second colour
        // along a border reuses the first colour's vertices rather than reducing its own.
        HashMap<String, ArrayList<float[]>> sharedPaths = new HashMap<>();
        ArrayList<CountryPolygon> polygons = new ArrayList<>();
        EarClippingTriangulator triangulator = new EarClippingTriangulator();
        IntMap.Entries<Color> it = exactColors.entries();
        while (it.hasNext()) {
            IntMap.Entry<Color> entry = it.next();
            int rawColorId = entry.key;
            Color color = entry.value;
            List<Contour> chains = chainedByColor.get(rawColorId);
            if (chains == null) continue;

            for (Contour chain : chains) {
                if (chain.points.size() < 3) continue;

                // The edges keep the region on one side, so in these Y-down grid coordinates an
                // outer loop has positive shoelace area and the rim of a hole enclosed by another
                // colour has negative area, which sets clockwise.
                float area = signedArea(chain.points);
                // The threshold of 6 drops loops enclosing under six square pixels; a single
                // isolated pixel has area 1.
                if (Math.abs(area) < 6f) continue; // remove mini-holes/dots
                boolean clockwise = area < 0f;

                List<ContourSegment> segments = splitContour(chain, rawColorId);
                ArrayList<float[]> localPath = new ArrayList<>();
                for (ContourSegment seg : segments) {
                    ArrayList<float[]> path;
                    ArrayList<float[]> ptsFloat = toFloatPoints(seg.points);
                    if (seg.edge != null) {
                        String key = segmentKey(seg);
                        path = sharedPaths.get(key);
                        boolean reversed = seg.reversed;
                        // The first colour to meet a border turns it to canonical direction before
                        // reducing and caching it, then turns its own copy back to its travel
                        // direction.
                        if (path == null) {
                            if (reversed) ptsFloat = reversed(ptsFloat);
                            path = reducePath(ptsFloat, detailScale);
                            sharedPaths.put(key, path);
                            if (reversed) path = reversed(path);
                        } else if (reversed) path = reversed(path);
                    } else {
                        path = reducePath(ptsFloat, detailScale);
                    }
                    // The last point of each segment is the first point of the next one, and the
                    // last segment closes on the loop's start, so dropping every final point
                    // leaves each vertex exactly once.
                    for (int i = 0; i < path.size() - 1; i++) localPath.add(path.get(i));
                }
                if (localPath.size() < 3) continue;

                // The image height is passed so that y can be flipped into Y-up coordinates.
                float[] vertices = toVertexArray(localPath, height);
                try {
                    ShortArray tris = triangulator.computeTriangles(vertices);
                    // Fewer than 3 indices means no triangle was produced, so the loop yields no
                    // polygon.
                    if (tris.size < 3) continue;
                    short[] triangles = new short[tris.size];
                    for (int i = 0; i < tris.size; i++) triangles[i] = tris.get(i);
                    polygons.add(new CountryPolygon(rawColorId, color, vertices, triangles, clockwise));
                } catch (Exception ignored) {}
            }
        }
        ExtractResult result = new ExtractResult();
        result.polygons = polygons;
        result.mapData = new MapData();
        // The grid array built above is stored directly, with cells already at the scaled
        // resolution.
        result.mapData.grid = colorIds;
        result.mapData.width = width;
        result.mapData.height = height;
        result.mapData.colorIndex = colorIndex;
        return result;
    }


    /**
     * Extract country polygons from a pre-loaded colorId grid.
     *
     * @param w        grid width
     * @param h        grid height
     * @param colorMap hex color -> Color (e.g. 0xFF0000)
     * @param colorIds [y][x] grid of hex color IDs (0xRRGGBB or -1)
     * @return list of CountryPolygon with triangulated mesh data
     */
    public static ArrayList<CountryPolygon> extractFromGrid(int w, int h, HashMap<Integer, Color> colorMap, int[][] colorIds) {
        // Collects each distinct id in the grid; -1 cells are not a region.
        IntMap<Color> exactColors = new IntMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = colorIds[y][x];
                if (c == -1) continue;
                // the zero key is tracked by a flag instead of the key table
                if (exactColors.containsKey(c)) continue;
                Color color = colorMap.get(c);
                // Ids absent from colorMap get a colour unpacked from the id itself, so 0x00FF00
                // becomes green.
                if (color == null) color = new Color(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
                exactColors.put(c, color);
            }
        }

        LinkedHashMap<Integer, ArrayList<Contour>> chainedByColor = new LinkedHashMap<>();
        IntMap.Entries<Color> colorIt = exactColors.entries();
        while (colorIt.hasNext()) {
            int colorId = colorIt.next().key;
            ArrayList<GridEdge> edges = collectBoundaryEdges(colorIds, w, h, colorId);
            if (edges.isEmpty()) continue;
            ArrayList<Contour> chains = chainEdges(edges);
            if (!chains.isEmpty()) chainedByColor.put(colorId, chains);
        }

        // From here on the steps match extractFromFile, but the detail scale is read again for
        // every path and triangulation failures are logged.
        HashMap<String, ArrayList<float[]>> sharedPaths = new HashMap<>();
        ArrayList<CountryPolygon> allPolygons = new ArrayList<>();
        EarClippingTriangulator triangulator = new EarClippingTriangulator();
        IntMap.Entries<Color> it = exactColors.entries();

        while (it.hasNext()) {
            IntMap.Entry<Color> entry = it.next();
            int rawColorId = entry.key;
            Color color = entry.value;
            List<Contour> chains = chainedByColor.get(rawColorId);
            if (chains == null) continue;

            for (Contour chain : chains) {
                if (chain.points.size() < 3) continue;

                float area = signedArea(chain.points);
                if (Math.abs(area) < 6f) continue;
                boolean clockwise = area < 0f;

                List<ContourSegment> segments = splitContour(chain, rawColorId);
                ArrayList<float[]> localPath = new ArrayList<>();

                for (ContourSegment seg : segments) {
                    ArrayList<float[]> path;
                    ArrayList<float[]> ptsFloat = toFloatPoints(seg.points);
                    if (seg.edge != null) {
                        String key = segmentKey(seg);
                        path = sharedPaths.get(key);
                        boolean reversed = seg.reversed;
                        if (path == null) {
                            if (reversed) ptsFloat = reversed(ptsFloat);
                            path = reducePath(ptsFloat, getDetailScale());
                            sharedPaths.put(key, path);
                            if (reversed) path = reversed(path);
                        } else {
                            if (reversed) path = reversed(path);
                        }
                    } else {
                        path = reducePath(ptsFloat, getDetailScale());
                    }
                    for (int i = 0; i < path.size() - 1; i++) localPath.add(path.get(i));
                }
                if (localPath.size() < 3) continue;

                float[] vertices = toVertexArray(localPath, h);
                try {
                    ShortArray tris = triangulator.computeTriangles(vertices);
                    if (tris.size < 3) continue;

                    short[] triangles = new short[tris.size];
                    for (int i = 0; i < tris.size; i++) triangles[i] = tris.get(i);

                    CountryPolygon poly = new CountryPolygon(rawColorId, color, vertices, triangles, clockwise);
                    allPolygons.add(poly);
                } catch (Exception ex) {
                    AppContext.ScenarioHost.log.error("PolygonExtractor", "Failed to triangulate country color #"
                            + Integer.toHexString(rawColorId) + " from grid: " + ex.getMessage());
                }
            }
        }

        AppContext.ScenarioHost.log.log("PolygonExtractor", "Extracted " + allPolygons.size() + " country polygons from grid");
        return allPolygons;
    }

    // =========================================================================
    // Data structures
    // =========================================================================

    /** A country polygon with GPU-ready triangulation data. */
    public static final class CountryPolygon {
        /**
         * Packed colour id of the region this loop belongs to; several polygons can share one id
         * when a colour has several loops.
         */
        public final int id;
        public final Color color;
        public Color tint;
        /**
         * Flat x,y pairs in Y-up map coordinates, with the closing point not repeated.
         */
        public final float[] vertices;
        /**
         * Indices of vertex pairs, three for each triangle, as returned by the ear-clipping
         * triangulator.
         */
        public final short[] triangles;
        public float[] displayVertices;
        public final boolean clockwise;

        public CountryPolygon(int id, Color color, float[] vertices, short[] triangles, boolean clockwise) {
            this.id = id;
            this.color = color;
            // A separate Color object, so changing the tint leaves the original colour untouched.
            this.tint = new Color(color);
            this.vertices = vertices;
            this.triangles = triangles;
            // Refers to the same array as vertices until another array is assigned.
            this.displayVertices = vertices;
            this.clockwise = clockwise;
        }
    }

    public static final class MapData {
        /**
         * Grid of [y][x] ids as used for extraction, -1 marking cells outside any region.
         */
        public int[][] grid;
        public int width;
        public int height;
        public HashMap<Integer, Color> colorIndex;
    }

    public static final class ExtractResult {
        public ArrayList<CountryPolygon> polygons;
        public MapData mapData;
    }

    /**
     * Maps graphicsQuality to the tolerance: -1 gives 1.8, 0 gives 1.0, 2 gives 0.35, and any
     * other value gives 0.6. A larger value lets simplify drop more vertices.
     */
    public static float getDetailScale() {
        int quality = GameSettings.getInstance().graphicsQuality;
        return quality == -1 ? 1.8f
                : quality == 0 ? 1.0f
                : quality == 2 ? 0.35f
                : 0.6f;
    }

    /**
     * Copies integer grid corners into new float pairs, keeping their order.
     */
    public static ArrayList<float[]> toFloatPoints(ArrayList<int[]> points) {
        ArrayList<float[]> out = new ArrayList<float[]>(points.size());
        for (int[] p : points) out.add(new float[]{p[0], p[1]});
        return out;
    }

    // =========================================================================
    // Silhouette reduction
    // =========================================================================

    public static ArrayList<float[]> reversed(List<float[]> pts) {
        // Returns a new list in reverse order that holds the same point arrays, not copies of
        // them.
        ArrayList<float[]> out = new ArrayList<float[]>(pts.size());
        for (int i = pts.size() - 1; i >= 0; i--) out.add(pts.get(i));
        return out;
    }

    /**
     * Distance from p to the segment a-b rather than to the infinite line. With p=(1,1), a=(0,0),
     * b=(2,0): t=0.5, the projection is (1,0) and the distance is 1.
     */
    public static float pointLineDistance(float[] p, float[] a, float[] b) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float lenSq = dx * dx + dy * dy;
        // When a and b nearly coincide the segment collapses to a point and plain distance to a is
        // used, which avoids dividing by zero.
        if (lenSq < 0.0001f) {
            float px = p[0] - a[0];
            float py = p[1] - a[1];
            return (float) Math.sqrt(px * px + py * py);
        }
        float t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lenSq;
        // Clamping t keeps the projection between a and b, so points beyond an end are measured to
        // that end.
        t = Math.max(0f, Math.min(1f, t));
        float projX = a[0] + t * dx;
        float projY = a[1] + t * dy;
        float distX = p[0] - projX;
        float distY = p[1] - projY;
        return (float) Math.sqrt(distX * distX + distY * distY);
    }

    /**
     * Douglas-Peucker simplification on a list of float[] points.
     */
    public static ArrayList<float[]> simplify(ArrayList<float[]> points, float epsilon) {
        // Two or fewer points cannot be reduced and are returned as a new list.
        if (points.size() <= 2) return new ArrayList<>(points);

        float[] start = points.get(0);
        float[] end = points.get(points.size() - 1);
        float maxDist = 0;
        int maxIdx = 0;
        for (int i = 1; i < points.size() - 1; i++) {
            float dist = pointLineDistance(points.get(i), start, end);
            if (dist > maxDist) {
                maxDist = dist;
                maxIdx = i;
            }
        }

        // Splits at the farthest point and recurses on each half; the split point ends one half
        // and starts the other, so the right half's first point is skipped when joining.
        if (maxDist > epsilon) {
            ArrayList<float[]> left = simplify(new ArrayList<>(points.subList(0, maxIdx + 1)), epsilon);
            ArrayList<float[]> right = simplify(new ArrayList<>(points.subList(maxIdx, points.size())), epsilon);
            ArrayList<float[]> result = new ArrayList<>(left);
            for (int i = 1; i < right.size(); i++) result.add(right.get(i));
            return result;
        } else {
            // Every interior point is within epsilon of the chord, so only the two end points are
            // kept.
            ArrayList<float[]> result = new ArrayList<>();
            result.add(start);
            result.add(end);
            return result;
        }
    }

    /**
     * Runs two passes: a greedy pass that merges runs of points into straight stretches, then
     * Douglas-Peucker with applyScale as tolerance. The first and last points always survive both
     * passes, which keeps neighbouring segments joined.
     */
    public static ArrayList<float[]> reducePath(ArrayList<float[]> path, float applyScale) {
        ArrayList<float[]> out;
        if (path.size() <= 2) {
            out = new ArrayList<>(path);
        } else {
            out = new ArrayList<float[]>();
            out.add(path.get(0));
            int n = path.size();
            int furthest;
            // Each pass moves the anchor to the farthest point accepted, and that point is always
            // at least anchorIdx + 1, so the loop advances and finally adds the last point.
            for (int anchorIdx = 0; anchorIdx < n - 1; anchorIdx = furthest) {
                int first = anchorIdx + 1;
                boolean hadPosX = false, hadNegX = false, hadPosY = false, hadNegY = false;
                furthest = first;
                scan:
                for (int j = first; j < n; j++) {
                    float[] prev = path.get(j - 1);
                    float[] cur = path.get(j);
                    float sx = cur[0] - prev[0];
                    float sy = cur[1] - prev[1];
                    if (sx > 0.01f) hadPosX = true;
                    if (sx < -0.01f) hadNegX = true;
                    if (sy > 0.01f) hadPosY = true;
                    if (sy < -0.01f) hadNegY = true;

                    // a run that reverses direction on either axis ends here
                    if (hadPosX && hadNegX || hadPosY && hadNegY) break;

                    // Error check against anchor line
                    float[] anchor = path.get(anchorIdx);
                    float[] furthestPt = path.get(j);
                    for (int k = first; k < j; k++) {
                        // A stretch is accepted only while every point between the anchor and j
                        // lies within 1.2 units of the chord joining them.
                        if (pointLineDistance(path.get(k), anchor, furthestPt) > 1.2f) break scan;
                    }
                    furthest = j;
                }
                // If j = first is rejected at once, furthest stays first, so the next point is
                // kept and progress continues.
                out.add(path.get(furthest));
            }
        }
        return simplify(out, applyScale);
    }

    // =========================================================================
    // Stage 1-3: boundary edges, exact chains, and neighbor splitting
    // =========================================================================

    public static final class Edge {
        public final int low;
        public final int high;

        /**
         * Stores the two ids in sorted order, so Edge(5, 3) and Edge(3, 5) both hold low 3 and
         * high 5 and are equal.
         */
        public Edge(int a, int b) {
            if (a <= b) {
                low = a;
                high = b;
            } else {
                low = b;
                high = a;
            }
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Edge)) return false;
            Edge e = (Edge)o;
            return low == e.low && high == e.high;
        }

        @Override public int hashCode() {
            // Consistent with equals, since both depend only on the sorted pair.
            return 31 * low + high;
        }
    }

    public static final class Contour {
        /**
         * Corner points of a closed loop, without repeating the start point at the end.
         */
        public ArrayList<int[]> points;
        /**
         * Neighbour ids, where entry i belongs to the edge that leaves point i; -1 marks the image
         * border or an empty cell.
         */
        public ArrayList<Integer> colorIds;
    }

    public static final class ContourSegment {
        public ArrayList<int[]> points;
        /**
         * Null when the neighbour is -1; such segments are reduced on their own and never shared.
         */
        public Edge edge;
        /**
         * True when this colour's id is the larger of the pair, meaning it travels the shared
         * border against the canonical direction.
         */
        public boolean reversed;
    }

    public static final class GridEdge {
        public final int x0;
        public final int y0;
        public final int x1;
        public final int y1;
        /**
         * Id of the cell across the edge, or -1 at the image border.
         */
        public final int neighborId;

        public GridEdge(int x0, int y0, int x1, int y1, int neighborId) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.neighborId = neighborId;
        }
    }

    /**
     * Emits one unit edge for each side of a colorId cell that faces another id or the border. The
     * sides run top left to right, right downward, bottom right to left and left upward, so
     * consecutive edges join corner to corner around the region.
     */
    public static ArrayList<GridEdge> collectBoundaryEdges(int[][] colorIds, int width, int height, int colorId) {
        ArrayList<GridEdge> edges = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (colorIds[y][x] != colorId) continue;
                if (y == 0 || colorIds[y - 1][x] != colorId) {
                    int n = (y == 0) ? -1 : colorIds[y - 1][x];
                    edges.add(new GridEdge(x, y, x + 1, y, n));
                }
                if (y == height - 1 || colorIds[y + 1][x] != colorId) {
                    int n = (y == height - 1) ? -1 : colorIds[y + 1][x];
                    edges.add(new GridEdge(x + 1, y + 1, x, y + 1, n));
                }
                if (x == 0 || colorIds[y][x - 1] != colorId) {
                    int n = (x == 0) ? -1 : colorIds[y][x - 1];
                    edges.add(new GridEdge(x, y + 1, x, y, n));
                }
                if (x == width - 1 || colorIds[y][x + 1] != colorId) {
                    int n = (x == width - 1) ? -1 : colorIds[y][x + 1];
                    edges.add(new GridEdge(x + 1, y, x + 1, y + 1, n));
                }
            }
        }
        return edges;
    }

    /**
     * Links edges end to start into closed loops. Each edge belongs to at most one loop, and each
     * unused edge starts a new loop.
     */
    public static ArrayList<Contour> chainEdges(ArrayList<GridEdge> edges) {
        HashMap<Long, List<GridEdge>> startMap = new HashMap<Long, List<GridEdge>>();
        for (GridEdge e : edges) {
            // The key packs x into the upper 32 bits and y into the lower 32 bits; masking y keeps
            // a negative y from overwriting x.
            long k = (((long)e.x0) << 32) | (e.y0 & 0xFFFFFFFFL);
            startMap.computeIfAbsent(k, x -> new ArrayList<GridEdge>()).add(e);
        }
        ArrayList<Contour> chains = new ArrayList<Contour>();
        boolean[] used = new boolean[edges.size()];
        // GridEdge does not override equals, so this map looks up each edge instance's own index.
        HashMap<GridEdge, Integer> indexOf = new HashMap<GridEdge, Integer>();
        for (int i = 0; i < edges.size(); i++) indexOf.put(edges.get(i), i);
        for (int i = 0; i < edges.size(); i++) {
            if (used[i]) continue;
            int startIndex = i;
            ArrayList<int[]> pts = new ArrayList<int[]>();
            ArrayList<Integer> neigh = new ArrayList<Integer>();
            GridEdge seed = edges.get(startIndex);
            used[startIndex] = true;
            int sx = seed.x0, sy = seed.y0;
            int cx = seed.x1, cy = seed.y1;
            int px = seed.x0, py = seed.y0;
            pts.add(new int[]{sx, sy});
            neigh.add(Integer.valueOf(seed.neighborId));
            // The guard stops the walk after edges.size() + 10 steps even if the loop never
            // returns to its start.
            int guard = 0, max = edges.size() + 10;
            while ((cx != sx || cy != sy) && guard++ < max) {
                pts.add(new int[]{cx, cy});
                GridEdge best = null;
                int bestIndex = -1;
                double bestScore = -1;
                long nk = (((long)cx) << 32) | (cy & 0xFFFFFFFFL);
                List<GridEdge> cands = startMap.get(nk);
                if (cands != null) {
                    int dx = cx - px, dy = cy - py;
                    for (GridEdge e : cands) {
                        Integer idx = indexOf.get(e);
                        if (idx == null || used[idx.intValue()]) continue;
                        int ex = e.x1 - cx, ey = e.y1 - cy;
                        // dx,dy is the incoming step and ex,ey the candidate; the cross product's
                        // sign tells which way the candidate turns.
                        double cross = dx * ey - dy * ex;
                        double dot = dx * ex + dy * ey;
                        // rank by turn: positive cross first, then straight, then negative cross
                        double score = 0;
                        // Only one edge can win at a corner. At a corner where two same-colour
                        // cells touch diagonally, two edges start there, and the positive-cross
                        // turn is taken first.
                        if (cross > 0.5f) score = 3;
                        else if (dot > 0.5f) score = 2;
                        else if (cross < -0.5f) score = 1;

                        if (score > bestScore) {
                            bestScore = score;
                            best = e;
                            bestIndex = idx;
                        }
                    }
                    px = cx; py = cy;
                }
                // With no unused edge leaving the current corner the chain stops open, and the
                // points gathered so far are kept.
                if (best == null) break;
                neigh.add(best.neighborId);
                used[bestIndex] = true;
                px = cx; py = cy;
                cx = best.x1; cy = best.y1;
            }
            if (pts.size() >= 3) {
                Contour contour = new Contour();
                contour.points = pts;
                contour.colorIds = neigh;
                chains.add(contour);
            }
        }
        return chains;
    }

    public static List<ContourSegment> splitContour(Contour contour, int colorId) {
        // Cuts the loop into runs of constant neighbour. Each run includes both end corners, so
        // consecutive runs share their joining corner.
        ArrayList<int[]> verts = contour.points;
        int n = verts.size();
        if (n == 0) return Collections.emptyList();
        ArrayList<ContourSegment> segs = new ArrayList<ContourSegment>();
        int start = 0, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        boolean mixed = false;
        ArrayList<Integer> neighbors = contour.colorIds;
        // start at the first neighbor change, or at the leftmost-topmost point if there is none
        for (int i = 0; i < n; i++) {
            // Starting at a change makes the first run begin exactly at a border between two
            // neighbours rather than in the middle of a run.
            if (neighbors.get(i).intValue() != neighbors.get((i - 1 + n) % n).intValue()) {
                mixed = true; start = i; break;
            }
        }
        // With a single neighbour all round, the leftmost then topmost corner is used, so the same
        // loop always starts at the same point.
        if (!mixed) for (int i = 0; i < n; i++) {
            int[] p = verts.get(i);
            int px = p[0];
            if (px < minX || (px == minX && p[1] < minY)) {
                minX = px; minY = p[1]; start = i;
            }
        }
        int prevNeigh = neighbors.get(start).intValue();
        int segStart = start;
        for (int step = 1; step <= n; step++) {
            int cur = (start + step) % n;
            // The value -999 at step n is not a neighbour id, so it forces the final run to close.
            int neigh = (step < n) ? neighbors.get(cur).intValue() : -999;
            if (neigh != prevNeigh || step == n) {
                ArrayList<int[]> out = new ArrayList<int[]>();
                int end = (step == n) ? (start % n) : cur;
                // For a loop with one neighbour all round the run covers all n points and returns
                // to the start, giving n + 1 points; the run length is otherwise the forward
                // distance from segStart to end, taken modulo n.
                int segLength = ((segStart == start && step == n) ? n : (end - segStart + n) % n);
                if (segLength == 0) segLength = n;
                for (int i = 0; i <= segLength; i++) out.add(verts.get((segStart + i) % n));
                Edge edge = null;
                boolean reversed = false;
                if (prevNeigh != -1) {
                    edge = new Edge(colorId, prevNeigh);
                    // Example: colour 5 bordering 3 gives Edge(3,5) with reversed true, while
                    // colour 3 bordering 5 gives the same edge with reversed false.
                    reversed = colorId > prevNeigh;
                }
                ContourSegment cs = new ContourSegment();
                cs.points = out; cs.edge = edge; cs.reversed = reversed;
                segs.add(cs);
                segStart = cur; prevNeigh = neigh;
            }
        }
        return segs;
    }

    /**
     * Builds a key from the sorted id pair, the start and end corners in canonical direction, and
     * the point count. Both colours along a shared border therefore produce the same string, for
     * example "3:5:10,4->10,9#6".
     */
    public static String segmentKey(ContourSegment seg) {
        ArrayList<int[]> pts = seg.points;
        int[] sp = seg.reversed ? pts.get(pts.size() - 1) : pts.get(0);
        int[] ep = seg.reversed ? pts.get(0) : pts.get(pts.size() - 1);
        Edge edge = seg.edge;
        return edge.low + ":" + edge.high + ":" + sp[0] + "," + sp[1] + "->" + ep[0] + "," + ep[1] + "#" + pts.size();
    }

    // =========================================================================
    // Conversion helpers
    // =========================================================================

    public static float[] toVertexArray(ArrayList<float[]> points, int height) {
        // Flip Y to LibGDX coordinates (Y-up) from image coordinates (Y-down)
        float[] vertices = new float[points.size() * 2];
        // Writes flat x,y pairs; with height 100, the image point (10,20) becomes (10,80).
        for (int i = 0; i < points.size(); i++) {
            vertices[i * 2] = points.get(i)[0];
            vertices[i * 2 + 1] = height - points.get(i)[1];
        }
        return vertices;
    }

    /**
     * Shoelace formula over the closed loop, with the last point wrapping to the first. The unit
     * square (0,0),(1,0),(1,1),(0,1) gives 0 + 1 + 1 + 0 = 2, halved to 1.
     */
    public static float signedArea(ArrayList<int[]> pts) {
        int n = pts.size();
        if (n < 3) return 0f;
        float s = 0f;
        for (int i = 0; i < n; i++) {
            int[] a = pts.get(i), b = pts.get((i + 1) % n);
            // Casting to float before multiplying keeps large coordinates from overflowing int.
            s += (float)a[0] * (float)b[1] - (float)b[0] * (float)a[1];
        }
        return s * 0.5f;
    }
}
