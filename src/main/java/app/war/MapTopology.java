package app.war;

import com.badlogic.gdx.graphics.Color;

import app.core.ScenarioHost;
import com.badlogic.gdx.utils.IntMap;
import app.util.MiscUtils;
import com.badlogic.gdx.utils.ShortArray;
import com.badlogic.gdx.math.EarClippingTriangulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MapTopology — Builds shared-edge topology from the flat cellGrid and
 * re-tessellates polygon triangles on demand.
 *
 * Motivation ("Topology over triangulation"):
 *   Adjacent provinces must share the same boundary vertices so that
 *   smoothing never produces overlaps or gaps.  We achieve this by
 *   extracting unique shared edges from the cellGrid contour tracer,
 *   interpolating each shared edge once, then building polygons that
 *   reference those exact edge points in winding-correct order.
 *
 * Usage:
 *   1. rebuild(cellGrid, …)        — full topology build (e.g. initial map load)
 *   2. smoothEdges(…)              — re-displace shared edges
 *   3. buildRenderPolygons()       — produce CountryPolygon list for the renderer
 *
 * Note: Adjacent polygons share identical boundary points so there are
 * never gaps or overlaps.
 */
public final class MapTopology
{
    // ===========================================================
    // Data model
    // ===========================================================

    /** A canonical shared edge between two adjacent polygons, stored in grid/logical coordinates (Y-UP). */
    public static final class Edge
    {
        /**
         * Set once when rebuild or partialRebuild creates the edge: the chain's cell corners, put
         * in canonical order when the chain is reversed, Douglas-Peucker simplified, then
         * Y-flipped so grid y becomes mapH - y.
         */
        public float[] points;         // grid-space, Y-UP: [x0,y0,x1,y1,...] — simplified traced positions, unchanged after topology build.
        /**
         * For fixed edges, and for edges of two points or fewer, this holds the points array
         * itself, so both fields can refer to one object; Polygon.rebuild reads this array first
         * whenever it is non-null.
         */
        public float[] smoothedPoints; // cached smooth result; null until smoothEdges / smoothAffectedEdges runs
        /**
         * Set by touchesBorder: true only when every point lies within 0.5 of one and the same map
         * side.
         */
        public boolean fixed;          // true = map-border edge, never displaced

        /**
         * Callers pass the lower and higher of the two region colors; the id comes from
         * nextEdgeId.
         */
        public Edge(final int id, final int colorA, final int colorB)
        {
            this.id = id;
            Math.min(colorA, colorB);
            Math.max(colorA, colorB);
        }
        
        /**
         * Drawn from nextEdgeId, which rebuild resets to 0 and partialRebuild keeps counting, so
         * ids are unique within one full build and its later partial rebuilds.
         */
        public final int id;           // stable edge id for indexing
    }

    /** Reference to an Edge with a direction flag. */
    public static final class EdgeRef
    {
        public final Edge edge;
        /**
         * True for the side whose color is higher than a real neighbour color; reversing
         * edge.points again in Polygon.rebuild restores that polygon's own contour order, because
         * both sides trace the shared boundary in opposite directions.
         */
        public final boolean reversed;

        public EdgeRef(final Edge edge, final boolean reversed)
        {
            this.edge = edge;
            this.reversed = reversed;
        }
    }

    /** A polygon built from a sequence of (possibly reversed) shared edges. */
    public static final class Polygon
    {
        /**
         * The grid color id this polygon was traced for; a color can own several polygons, one per
         * contour.
         */
        public final int colorIndex;
        /**
         * Taken from colorLookup, or derived from the id's RGB bytes when the lookup has no entry.
         */
        public final Color color;
        /**
         * EdgeRefs in contour order; the list object passed by the caller is stored directly.
         */
        public final ArrayList edgeRefs;  // ArrayList<EdgeRef>
        /**
         * True when the contour's signed area, measured on unflipped grid corners, is negative;
         * with the edge directions collectBoundaryEdges emits, outer boundaries come out positive,
         * so negative areas come from boundaries around holes.
         */
        public final boolean clockwise;

        /**
         * Either the cleaned smoothed ring or, when that fails validation, simplifiedOutline;
         * triangles always index vertices of whichever array ends up here.
         */
        public float[] outline;       // flattened [x0,y0,x1,y1,...] in grid-space, Y-UP
        /**
         * Triples of vertex indices (not float offsets) into outline; an empty array after rebuild
         * means every triangulation attempt was rejected.
         */
        public short[] triangles;

        /** Outline concatenated from the unsmoothed shared-edge points.
         *  Null until first build or when dirty. */
        public float[] simplifiedOutline;

        /**
         * Starts true so the first buildRenderPolygons call builds the outline; every return path
         * of rebuild clears it, and the smoothing and partial-rebuild methods set it again while
         * nulling the three arrays.
         */
        public boolean dirty = true;

        /**
         * Built by rebuild and partialRebuild once a contour has produced at least one EdgeRef.
         */
        public Polygon(final int colorIndex, final Color color, final ArrayList edgeRefs, final boolean clockwise)
        {
            this.colorIndex = colorIndex;
            this.color      = color;
            new Color(color);
            this.edgeRefs   = edgeRefs;
            this.clockwise  = clockwise;
        }

        /** Remove consecutive near-duplicate points and a duplicated ring closing point. */
        public static float[] cleanOutline(final ArrayList outline)
        {
            // Fewer than six floats is fewer than three points, which cannot enclose area, so an
            // empty array is returned rather than null.
            if (outline.size() < 6) return new float[0];

            // Remove consecutive near-duplicates
            var deduped = new ArrayList();
            deduped.add(outline.get(0));
            deduped.add(outline.get(1));
            // lx and ly track the last kept point, not the last seen one, so slow drift collapses:
            // from (0,0), (0.03,0) is dropped but (0.06,0) is kept because it is more than 0.05
            // from (0,0).
            float lx = (Float) outline.get(0), ly = (Float) outline.get(1);

            for (int i = 2; i < outline.size(); i += 2)
            {
                float cx = (Float) outline.get(i), cy = (Float) outline.get(i + 1);
                if (Math.abs(cx - lx) > 0.05f || Math.abs(cy - ly) > 0.05f)
                {
                    deduped.add(cx);
                    deduped.add(cy);
                    lx = cx;  ly = cy;
                }
            }

            // Remove trailing points that duplicate the first one (ring close artefact)
            while (deduped.size() >= 6)
            {
                float fx = (Float) deduped.get(0), fy = (Float) deduped.get(1);
                float ex = (Float) deduped.get(deduped.size() - 2), ey = (Float) deduped.get(deduped.size() - 1);
                if (!(Math.abs(ex - fx) <= 0.05f) || !(Math.abs(ey - fy) <= 0.05f)) break;
                deduped.remove(deduped.size() - 1);
                deduped.remove(deduped.size() - 1);
            }

            if (deduped.size() < 6) return new float[0];

            float[] result = new float[deduped.size()];
            for (int i = 0; i < deduped.size(); i++)
                result[i] = (Float) deduped.get(i);
            return result;
        }

        /** Check that the triangles' total area is within 2% of the outline area. */
        public static boolean isValidTriangulation(final float[] outline, final short[] triangles)
        {
            // Fewer than three indices means not one triangle, so the result counts as invalid.
            if (triangles.length < 3) return false;

            final int n = outline.length / 2;
            double outlineArea = 0;
            if (n >= 3)
            {
                // Shoelace sum over the closed ring, the index wrapping from the last point back
                // to the first; taking the absolute value afterwards makes the check independent
                // of winding.
                for (int i = 0; i < n; i++)
                {
                    final int i1 = i * 2;
                    final int i2 = ((i + 1) % n) * 2;
                    outlineArea += (double) outline[i1] * outline[i2 + 1] - (double) outline[i2] * outline[i1 + 1];
                }
            }
            outlineArea = Math.abs(outlineArea * 0.5);
            // A ring enclosing less than 0.01 square units is treated as degenerate and rejected,
            // which also avoids a relative tolerance near zero.
            if (outlineArea < 0.01) return false;

            double triArea = 0;
            for (int i = 0; i < triangles.length; i += 3)
            {
                // Indices from EarClippingTriangulator count vertices, so each is doubled to reach
                // its x offset in the flat array; an index beyond the outline rejects the result.
                final int i0 = triangles[i] * 2;
                final int i1 = triangles[i + 1] * 2;
                final int i2 = triangles[i + 2] * 2;
                if (i0 >= outline.length || i1 >= outline.length || i2 >= outline.length)
                    return false;

                final double x0 = outline[i0], y0 = outline[i0 + 1];
                final double x1 = outline[i1], y1 = outline[i1 + 1];
                final double x2 = outline[i2], y2 = outline[i2 + 1];
                // Each triangle's area is taken as an absolute value, so overlapping or flipped
                // triangles push the sum above the outline area instead of cancelling out.
                triArea += Math.abs(((y0 - y1) * x2 + ((y2 - y0) * x1 + (y1 - y2) * x0)) * 0.5);
            }

            // Accepts when the triangle total lies strictly within 2% of the ring area, e.g. a
            // ring of area 100 needs a total between 98 and 102.
            return Math.abs(triArea - outlineArea) < 0.02 * outlineArea;
        }

        /** Rebuild outline and triangles from edge-refs. */
        public void rebuild()
        {
            // simplifiedOutline is built from the unsmoothed edge points, the
            // triangulated outline from the smoothed ones (falling back to the
            // unsmoothed points of edges that have not been smoothed yet).

            final var flat0 = new ArrayList();
            // First pass builds the unsmoothed ring from edge.points only, reversed where the
            // EdgeRef says so, so simplifiedOutline ignores any smoothing.
            for (final EdgeRef er : (ArrayList<EdgeRef>) edgeRefs)
            {
                final float[] pts = er.edge.points != null ? er.edge.points : new float[0];
                // Raw edge points (possibly reversed)
                final float[] basePts = er.reversed ? reversePairs(pts) : pts;
                // Stops one point short on each edge because the next edge starts at that point;
                // an edge of 4 points contributes 3, and the last edge's end equals the first
                // edge's start, so the ring closes implicitly.
                for (int i = 0, n = basePts.length / 2; i < n - 1; i++)
                {
                    final int j = i * 2;
                    flat0.add(basePts[j]);
                    flat0.add(basePts[j + 1]);
                }
            }

            this.simplifiedOutline = cleanOutline(flat0);

            final var flat = new ArrayList();
            for (final EdgeRef er : (ArrayList<EdgeRef>) edgeRefs)
            {
                final Edge e = er.edge;
                // Second pass prefers smoothed points per edge and uses the simplified points for
                // edges not yet smoothed, so one polygon can mix both.
                final float[] seg = e.smoothedPoints != null ? e.smoothedPoints
                                : e.points          != null ? e.points
                                                            : new float[0];
                final float[] pts = er.reversed ? reversePairs(seg) : seg;
                for (int i = 0, n = pts.length / 2; i < n - 1; i++)
                {
                    final int j = i * 2;
                    flat.add(pts[j]);
                    flat.add(pts[j + 1]);
                }
            }

            // Clean the flattened outline before triangulation
            final float[] cleanedForTriangulation = cleanOutline(flat);

            // First attempt: triangulate the cleaned smoothed outline, validate filled area
            if (cleanedForTriangulation.length >= 6)
            {
                // Any exception thrown by the triangulator falls through to the unsmoothed
                // fallback below instead of leaving the polygon without triangles.
                try
                {
                    final var tri = new EarClippingTriangulator();
                    final ShortArray ta = tri.computeTriangles(cleanedForTriangulation);
                    if (ta.size >= 3)
                    {
                        final short[] clean = new short[ta.size];
                        for (int i = 0; i < ta.size; i++) clean[i] = ta.get(i);

                        // Only a triangulation covering the ring's area within 2% is kept; ear
                        // clipping on a self-intersecting smoothed ring typically fails this area
                        // test.
                        if (isValidTriangulation(cleanedForTriangulation, clean))
                        {
                            this.outline  = cleanedForTriangulation;
                            this.triangles = clean;
                            dirty = false;
                            return;
                        }
                    }
                }
                catch (final Exception ignored) {}
            }

            // Second attempt: fall back to the unsmoothed outline and re-triangulate
            this.outline = simplifiedOutline;

            if (simplifiedOutline == null || simplifiedOutline.length < 6)
            {
                // An empty triangle array with dirty cleared makes buildRenderPolygons skip this
                // polygon until something marks it dirty again.
                this.triangles = new short[0];
                dirty = false;
                return;
            }

            try
            {
                final float[] simplifiedClean;
                if (simplifiedOutline.length < 6) simplifiedClean = new float[0];
                else
                {
                    final var clean = new ArrayList(simplifiedOutline.length);
                    for (float v : simplifiedOutline) clean.add(v);
                    // Running cleanOutline on an already cleaned ring keeps the same points, so
                    // indices computed on simplifiedClean also address this.outline.
                    simplifiedClean = cleanOutline(clean);
                }

                if (simplifiedClean.length < 6)
                {
                    this.triangles = new short[0];
                }
                else
                {
                    final var tri = new EarClippingTriangulator();
                    ShortArray ta = tri.computeTriangles(simplifiedClean);
                    short[] tris = new short[ta.size];
                    for (int i = 0; i < ta.size; i++) tris[i] = ta.get(i);

                    // Validate simplified triangulation
                    if (!isValidTriangulation(simplifiedClean, tris))
                    {
                        // Third attempt: tiny jitter on simplified outline
                        final float[] jittered = new float[simplifiedClean.length];
                        for (int i = 0; i < simplifiedClean.length; i += 2)
                        {
                            // Deterministic jitter: each coordinate moves by at most 0.01 through
                            // sin or cos of the value times 1000, so the same ring always jitters
                            // the same way and keeps its vertex count, leaving the indices valid
                            // for the unjittered outline.
                            float jx = (float) Math.sin(simplifiedClean[i] * 1000) * 0.01f;
                            float jy = (float) Math.cos(simplifiedClean[i + 1] * 1000) * 0.01f;
                            jittered[i]     = simplifiedClean[i] + jx;
                            jittered[i + 1] = simplifiedClean[i + 1] + jy;
                        }
                        ta = tri.computeTriangles(jittered);
                        tris = new short[ta.size];
                        for (int i = 0; i < ta.size; i++) tris[i] = ta.get(i);

                        // When even the jittered ring fails the area test the polygon gets no
                        // triangles and is skipped by buildRenderPolygons.
                        if (!isValidTriangulation(jittered, tris))
                            tris = new short[0];
                    }

                    this.triangles = tris;
                }
            }
            catch (final Exception ignored)
            {
                // Triangulator exceptions on the fallback path also leave an empty triangle array
                // rather than stale indices.
                this.triangles = new short[0];
            }

            dirty = false;
        }
    }

    /** A grid-pixel boundary edge (raw contour segment). */
    public static final class GridEdge
    {
        /**
         * Corners of one grid cell side in unflipped grid coordinates; per cell the sides run top
         * left-to-right, right downward, bottom right-to-left and left upward, so consecutive
         * boundary sides meet end to start.
         */
        public final int startX, startY;
        public final int endX, endY;
        /**
         * The same -1 is used for empty cells, so a boundary against empty cells is handled like
         * the map border except for the fixed test.
         */
        public final int neighborColor; // color of the OTHER side, or -1 at the map border

        public GridEdge(int sx, int sy, int ex, int ey, int neighbor)
        {
            this.startX = sx;
            this.startY = sy;
            this.endX   = ex;
            this.endY   = ey;
            this.neighborColor = neighbor;
        }
    }

    /** Result of splitting a contour at color-change boundaries. */
    public static final class Chain
    {
        /**
         * Cell corners in the contour's traced order, including both end corners shared with the
         * adjacent chains; chains from splitChains always hold at least two points.
         */
        public ArrayList edges; // ArrayList<int[]> in contour order
        public int color;
        /**
         * True only when the neighbour is a real color and lower than the region's color, which
         * makes both sides of a shared boundary produce the same edgeKey.
         */
        public boolean reversed;
    }

    // ===========================================================
    // State
    // ===========================================================

    public float simplifyTolerance;

    /**
     * Maps edgeKey strings to Edge; insertion order is kept, so smoothing visits edges in creation
     * order.
     */
    public final LinkedHashMap edgesByKey = new LinkedHashMap();
    public int nextEdgeId = 0;
    /**
     * Color id to the List of that color's polygons; every add or remove is mirrored in polygons
     * so the two stay consistent.
     */
    public final LinkedHashMap polygonsByColor = new LinkedHashMap();
    public final ArrayList polygons = new ArrayList();

    // ===========================================================
    // Public API
    // ===========================================================

    /** Full topology rebuild from cellGrid. Edges are simplified once; smoothing happens in smoothEdges. */
    public final void rebuild(
        final int[][] cellGrid, final int mapW, final int mapH,
        final HashMap colorLookup,
        final float simplifyTolerance)
    {
        // Measured only for the log line at the end.
        final long t0 = System.currentTimeMillis();

        this.simplifyTolerance = simplifyTolerance;
        // A full rebuild discards all edges and polygons and restarts ids at 0, so any edge ids
        // held from before no longer match.
        edgesByKey.clear();
        nextEdgeId = 0;
        polygonsByColor.clear();
        polygons.clear();

        // Collect active colors (-1 marks empty cells)
        final IntMap activeColors = new IntMap();
        for (int y = 0; y < mapH; y++)
        {
            final int[] row = cellGrid[y];
            for (int x = 0; x < mapW; x++)
            {
                final int ci = row[x];
                // -1 marks empty cells, which never become polygons; each other color is recorded
                // once, at its first cell.
                if (ci == -1 || activeColors.containsKey(ci)) continue;

                Color c = (Color) colorLookup.get(ci);
                if (c == null)
                    c = new Color((ci >> 16 & 0xFF) / 255f, (ci >> 8 & 0xFF) / 255f, (ci & 0xFF) / 255f, 1f);

                activeColors.put(ci, c);
            }
        }

        // Build per-color polygons
        final IntMap.Entries colorEntries = activeColors.entries();
        while (colorEntries.hasNext())
        {
            final IntMap.Entry colorEntry = (IntMap.Entry) colorEntries.next();
            final int colorId = colorEntry.key;

            final Color baseColor = (Color) colorEntry.value;
            // A full grid scan per color, so the cost of rebuild grows with colors times cells.
            final ArrayList gridEdges = collectBoundaryEdges(cellGrid, mapW, mapH, colorId);
            if (gridEdges.isEmpty()) continue;

            for (final Contour contour : (ArrayList<Contour>) traceContours(gridEdges))
            {
                // Contours that stopped early with fewer than three corners cannot enclose area.
                if (contour.points.size() < 3) continue;
                final double area = signedArea(contour.points);
                if (Math.abs(area) < 6.0) continue; // skip slivers with an area below 6 cells
                // A lone cell traces (0,0),(1,0),(1,1),(0,1) with signed area +1 and is dropped by
                // the threshold above.
                final boolean clockwise = area < 0;

                final List chains = splitChains(contour, colorId);
                final ArrayList edgeRefs = new ArrayList();

                for (final Chain chain : (List<Chain>) chains)
                {
                    // Both regions along a shared boundary compute the same key, so the second one
                    // to be processed finds the Edge the first created and only adds its own
                    // EdgeRef.
                    final String key = edgeKey(chain, colorId);
                    Edge edge = (Edge) edgesByKey.get(key);
                    final boolean reversed = chain.reversed;

                    if (edge == null)
                    {
                        edge = new Edge(nextEdgeId++, Math.min(colorId, chain.color), Math.max(colorId, chain.color));
                        
                        // simplify only (do not smooth here)
                        ArrayList chainPoints = toFloatPoints(chain.edges);
                        // Reversing here stores the points in the lower color's direction, so the
                        // stored order does not depend on which side created the edge.
                        if (reversed) chainPoints = reversePoints(chainPoints);
                        
                        // Simplification runs in grid space before the Y flip, so
                        // simplifyTolerance is in cell units.
                        edge.points = toFlippedFloats(simplifyPath(chainPoints, simplifyTolerance), mapH);
                        
                        // fixed = lies on the map border
                        edge.fixed = touchesBorder(edge.points, mapW, mapH);
                        
                        edgesByKey.put(key, edge);
                    }

                    // The reversed flag is recorded even for reused edges, so each polygon reads
                    // the shared points in its own direction.
                    edgeRefs.add(new EdgeRef(edge, reversed));
                }

                if (!edgeRefs.isEmpty())
                {
                    final Polygon poly = new Polygon(colorId, baseColor, edgeRefs, clockwise);
                    polygons.add(poly);
                    ((List) polygonsByColor.computeIfAbsent(colorId, k -> new ArrayList())).add(poly);
                }
            }
        }

        final long ms = System.currentTimeMillis() - t0;
        // The color count is polygonsByColor.size(), so colors whose contours were all dropped are
        // not counted.
        ScenarioHost.log.log("MapTopology", "Built topology in " + ms + "ms: " + edgesByKey.size() + " unique edges, " + polygons.size() + " polygons for " + polygonsByColor.size() + " colors");
    }

    /** Rebuild the polygons of the changed colors and of their 4-neighbour colors, using the per-color cell index.
     *  Returns the ids of the newly created edges. */
    public final HashSet partialRebuild(
        final HashSet changedColors,
        final int[][] cellGrid, final int mapW, final int mapH,
        final HashMap colorLookup, final HashMap colorIdToCells)
    {
        final long t0 = System.currentTimeMillis();

        // ======================================================================
        // PHASE 1: Remove affected polygons
        // ======================================================================
        for (final Integer colorId : (HashSet<Integer>) changedColors)
        {
            // Removing the color's list and then its members from polygons keeps both structures
            // in step; a color without polygons yields null and is skipped.
            final List toRemove = (List) polygonsByColor.remove(colorId);
            if (toRemove != null) polygons.removeAll(toRemove);
        }

        // ======================================================================
        // PHASE 2: Find adjacent colors using colorIdToCells
        // ======================================================================
        HashSet adjacentColors = new HashSet();
        final int[][] offsets = NEIGHBOR_OFFSETS;
        
        // Copy changedColors to an array
        final int[] changedArray = new int[changedColors.size()];
        int idx = 0;
        // An int array gives the inner membership loops below plain comparisons without unboxing.
        for (Integer c : (HashSet<Integer>) changedColors) changedArray[idx++] = c;
        
        // For each changed color, get its cells and check neighbors
        for (int ch = 0; ch < changedArray.length; ch++)
        {
            int colorId = changedArray[ch];
            // colorIdToCells holds long[] arrays of packed cells; cells are decoded as x from the
            // high 32 bits and y from the low 32, e.g. x=3, y=5 is (3L << 32) | 5.
            final long[] cells = (long[]) colorIdToCells.get(colorId);
            if (cells == null) continue;
            
            for (int i = 0; i < cells.length; i++)
            {
                long packed = cells[i];
                int x = (int)(packed >> 32);
                int y = (int)(packed & 0xFFFFFFFFL);
                if (x < 0 || x >= mapW || y < 0 || y >= mapH) continue;
                
                // The index may lag behind the grid, so the color is read again from cellGrid
                // rather than trusted.
                final int myColor = cellGrid[y][x];
                
                // Inline check: is myColor one of the changed colors?
                boolean isChanged = false;
                for (int j = 0; j < changedArray.length; j++)
                {
                    if (changedArray[j] == myColor) { isChanged = true; break; }
                }
                // The cell is skipped only if it now holds none of the changed colors; a cell
                // taken over by another changed color still counts.
                if (!isChanged) continue; // cell no longer holds a changed color
                
                // Now check neighbors
                for (int d = 0; d < 4; d++)
                {
                    final int nx = x + offsets[d][0];
                    final int ny = y + offsets[d][1];
                    if (nx < 0 || nx >= mapW || ny < 0 || ny >= mapH) continue;
                    final int neighborColor = cellGrid[ny][nx];
                    // Empty cells are not collected, since they own no polygons to rebuild.
                    if (neighborColor != -1)
                    {
                        // Check if neighbor is NOT in changedColors
                        boolean isNeighborChanged = false;
                        for (int j = 0; j < changedArray.length; j++)
                        {
                            if (changedArray[j] == neighborColor)
                            { isNeighborChanged = true; break; }
                        }
                        // Changed colors are excluded because they are already in the rebuild set;
                        // what remains are unchanged colors whose shared boundaries may have
                        // moved.
                        if (!isNeighborChanged)
                            adjacentColors.add(neighborColor);
                    }
                }
            }
        }

        // ======================================================================
        // PHASE 3: Remove adjacent colors' polygons
        // ======================================================================
        for (Integer adjColor : (HashSet<Integer>) adjacentColors)
        {
            // Neighbour polygons must be rebuilt because their chains against the changed colors,
            // and thus their EdgeRefs, may no longer match the grid.
            final List toRemove = (List) polygonsByColor.remove(adjColor);
            if (toRemove != null) polygons.removeAll(toRemove);
        }

        // ======================================================================
        // PHASE 4: Rebuild affected + adjacent colors without a full grid scan
        // ======================================================================
        HashSet allAffected = new HashSet(changedColors);
        allAffected.addAll(adjacentColors);

        // Collects ids only of edges created in this call; edges found again under an unchanged
        // key keep their smoothed points and are not listed.
        HashSet affectedEdges = new HashSet();

        for (final Integer colorIdRebuild : (HashSet<Integer>) allAffected)
        {
            final int ci = colorIdRebuild;
            final Color baseColor = (Color) colorLookup.get(ci);
            final Color baseColorFinal = (baseColor != null) ? baseColor :
                new Color((ci >> 16 & 0xFF) / 255f, (ci >> 8 & 0xFF) / 255f, (ci & 0xFF) / 255f, 1f);

            // Use the cell index instead of a full grid scan
            final long[] cells = (long[]) colorIdToCells.get(ci);
            ArrayList gridEdges;
            
            if (cells != null)
            {
                // Build boundary edges only from the indexed cells
                gridEdges = new ArrayList();
                for (int i = 0; i < cells.length; i++)
                {
                    final long packed = cells[i];
                    final int x = (int)(packed >> 32);
                    final int y = (int)(packed & 0xFFFFFFFFL);
                    if (x < 0 || x >= mapW || y < 0 || y >= mapH) continue;
                    // Skips cells the color has lost since the index was built.
                    if (cellGrid[y][x] != ci) continue; // may have changed
                    
                    // Boundary edges (top, bottom, left, right)
                    if (y == 0 || cellGrid[y - 1][x] != ci)
                    {
                        final int neighbor = y == 0 ? -1 : cellGrid[y - 1][x];
                        gridEdges.add(new GridEdge(x, y, x + 1, y, neighbor));
                    }
                    if (y == mapH - 1 || cellGrid[y + 1][x] != ci)
                    {
                        final int neighbor = y == mapH - 1 ? -1 : cellGrid[y + 1][x];
                        gridEdges.add(new GridEdge(x + 1, y + 1, x, y + 1, neighbor));
                    }
                    if (x == 0 || cellGrid[y][x - 1] != ci)
                    {
                        final int neighbor = x == 0 ? -1 : cellGrid[y][x - 1];
                        gridEdges.add(new GridEdge(x, y + 1, x, y, neighbor));
                    }
                    if (x == mapW - 1 || cellGrid[y][x + 1] != ci)
                    {
                        final int neighbor = x == mapW - 1 ? -1 : cellGrid[y][x + 1];
                        gridEdges.add(new GridEdge(x + 1, y, x + 1, y + 1, neighbor));
                    }
                }
            }
            else
            {
                // Fallback: full scan if index is missing
                gridEdges = collectBoundaryEdges(cellGrid, mapW, mapH, ci);
            }

            if (gridEdges.isEmpty()) continue;

            for (final Contour contour : (ArrayList<Contour>) traceContours(gridEdges))
            {
                if (contour.points.size() < 3) continue;
                final double area = signedArea(contour.points);
                if (Math.abs(area) < 6.0) continue;
                final boolean clockwise = area < 0;

                final List chains = splitChains(contour, ci);
                final ArrayList edgeRefs = new ArrayList();

                for (final Chain chain : (List<Chain>) chains)
                {
                    // An Edge shared with a color outside the rebuild set is found again here as
                    // long as its chain is unchanged, because the key depends only on the chain's
                    // corners and colors.
                    final String key = edgeKey(chain, ci);
                    Edge edge = (Edge) edgesByKey.get(key);
                    final boolean reversed = chain.reversed;

                    if (edge == null)
                    {
                        edge = new Edge(nextEdgeId++, Math.min(ci, chain.color), Math.max(ci, chain.color));
                        ArrayList chainPoints = toFloatPoints(chain.edges);
                        if (reversed) chainPoints = reversePoints(chainPoints);
                        edge.points = toFlippedFloats(simplifyPath(chainPoints, simplifyTolerance), mapH);
                        edge.fixed = touchesBorder(edge.points, mapW, mapH);
                        edgesByKey.put(key, edge);
                        // The Integer boxing matches the contains(e.id) lookups in
                        // smoothAffectedEdges.
                        affectedEdges.add(Integer.valueOf(edge.id));
                    }
                    edgeRefs.add(new EdgeRef(edge, reversed));
                }

                if (!edgeRefs.isEmpty())
                {
                    final Polygon poly = new Polygon(ci, baseColorFinal, edgeRefs, clockwise);
                    polygons.add(poly);
                    ((List) polygonsByColor.computeIfAbsent(ci, k -> new ArrayList())).add(poly);
                }
            }
        }

        // ======================================================================
        // PHASE 5: Mark polygons that use unsmoothed edges as dirty
        // ======================================================================
        for (int i = 0; i < polygons.size(); i++)
        {
            final Polygon poly = (Polygon) polygons.get(i);
            for (final EdgeRef er : (ArrayList<EdgeRef>) poly.edgeRefs)
            {
                if (er.edge.smoothedPoints == null)
                {
                    // Edge not smoothed yet — mark dirty so the outline is rebuilt on next use
                    poly.dirty = true;
                    poly.outline = null;
                    poly.triangles = null;
                    poly.simplifiedOutline = null;
                    break;
                }
            }
        }

        // ============================================================
        // Cleanup: remove orphaned edges
        // ============================================================
        final HashSet usedEdgeIds = new HashSet();
        for (final Polygon poly : (ArrayList<Polygon>) polygons)
        {
            for (final EdgeRef ref : (ArrayList<EdgeRef>) poly.edgeRefs) usedEdgeIds.add(ref.edge.id);
        }
        // The predicate matches entries whose edge id no remaining polygon uses, and those entries
        // are passed for removal from edgesByKey.
        MapUtils.removeMatchingSet(edgesByKey.entrySet(), entry -> !usedEdgeIds.contains(((Edge) ((Map.Entry) entry).getValue()).id));

        final long ms = System.currentTimeMillis() - t0;
        int totalEdges = edgesByKey.size();
        ScenarioHost.log.log("MapTopology", "Partial rebuild in " + ms + "ms for " + changedColors.size() + " affected + " + adjacentColors.size() + " neighbors. " + "Total: " + totalEdges + " edges, " + polygons.size() + " polygons, " + affectedEdges.size() + " new edges [INDEXED]");

        // Passing this set to smoothAffectedEdges smooths the new edges and marks every polygon
        // that uses them dirty.
        return affectedEdges;
    }

    /** Smooth all non-fixed edges and mark every polygon dirty. */
    public final void smoothEdges(final int maxDepth, final int minDepth, final float subdivLen)
    {
        // Every edge is recomputed from its unsmoothed points, so smoothing twice gives the same
        // result rather than smoothing the smoothed points again.
        for (final Edge e : (Collection<Edge>) edgesByKey.values())
        {
            if (e.fixed)
            {
                // Border edges keep their exact points so the outer map edge stays in place.
                e.smoothedPoints = e.points; // verbatim — no smoothing
            }
            else if (e.points != null && e.points.length >= 4)
            {
                // At least two points (four floats) are needed; smoothPath still returns inputs
                // with exactly two points unchanged.
                e.smoothedPoints = smoothPath(e.points, maxDepth, minDepth, subdivLen);
            }
            else
            {
                e.smoothedPoints = e.points;
            }
        }
        // All polygons are reset because every edge may have changed; their arrays are rebuilt
        // lazily by buildRenderPolygons.
        for (final Polygon p : (ArrayList<Polygon>) polygons)
        {
            p.dirty = true;
            p.outline = null;
            p.triangles = null;
            p.simplifiedOutline = null;
        }
    }
    
    /** Smooth only the edges with the given ids and mark the polygons using them dirty. */
    public final void smoothAffectedEdges(final HashSet affectedEdgeIds, final int maxDepth, final int minDepth, final float subdivLen)
    {
        for (final Edge e : (Collection<Edge>) edgesByKey.values())
        {
            // Ids are looked up boxed as Integer, so the set must contain Integer values such as
            // those returned by partialRebuild.
            if (!affectedEdgeIds.contains(e.id)) continue;
            if (e.fixed)
            {
                e.smoothedPoints = e.points;
            }
            else if (e.points != null && e.points.length >= 4)
            {
                e.smoothedPoints = smoothPath(e.points, maxDepth, minDepth, subdivLen);
            }
            else
            {
                e.smoothedPoints = e.points;
            }
        }
        // Mark only polygons that use at least one affected edge as dirty
        for (final Polygon p : (ArrayList<Polygon>) polygons)
        {
            // A polygon is reset at most once, at the first affected edge found in its refs.
            for (final EdgeRef r : (ArrayList<EdgeRef>) p.edgeRefs)
            {
                if (affectedEdgeIds.contains(r.edge.id))
                {
                    p.dirty = true;
                    p.outline = null;
                    p.triangles = null;
                    p.simplifiedOutline = null;
                    break;
                }
            }
        }
    }

    /** Return renderable polygons (rebuilt if dirty). */
    public final ArrayList buildRenderPolygons()
    {
        // The result is a new list each call; polygons that fail to triangulate are left out but
        // remain in polygons.
        final ArrayList result = new ArrayList();
        for (int i = 0; i < polygons.size(); i++)
        {
            final Polygon p = (Polygon) polygons.get(i);
            // Every path through rebuild clears dirty and sets outline, triangles and
            // simplifiedOutline, so one call normally satisfies all three checks.
            if (p.dirty || p.outline == null) p.rebuild();

            final float[] ol = p.outline;

            if (p.dirty || p.triangles == null) p.rebuild();

            final short[] t = p.triangles;

            // Skip degenerate polygons
            if (ol == null || ol.length < 6 || t == null || t.length < 3) continue;

            // The renderer receives the smoothed ring when it validated, else the unsmoothed one,
            // together with the triangle indices computed for it.
            final PolygonExtractor.CountryPolygon cPoly = new PolygonExtractor.CountryPolygon(p.colorIndex, p.color, ol, t, p.clockwise);

            if (p.dirty || p.simplifiedOutline == null) p.rebuild();

            // The simplified outline is a flat [x0,y0,x1,y1,...] float array.
            cPoly.displayVertices = p.simplifiedOutline;
            result.add(cPoly);
        }
        return result;
    }

    // ===========================================================
    // Contour tracing
    // ===========================================================

    /** Closed contour: points plus per-segment neighbor colors. */
    public static final class Contour
    {
        /**
         * Cell corners in trace order, unflipped grid coordinates; colors.get(i) is the neighbour
         * color of the segment that leaves points.get(i).
         */
        public ArrayList points;  // ArrayList<int[]>
        public ArrayList colors;  // ArrayList<Integer> — neighbor color of each segment
    }

    /**
     * Left, right, up and down as (dx, dy) steps, in that order; partialRebuild reads all four.
     */
    public static final int[][] NEIGHBOR_OFFSETS =
    {
        {-1, 0}, { 1, 0}, { 0,-1}, { 0, 1}
    };

    /** Collect all boundary edges for one color. */
    public static ArrayList collectBoundaryEdges(final int[][] cg, final int mapW, final int mapH, final int ci)
    {
        final ArrayList edges = new ArrayList();
        for (int y = 0; y < mapH; y++)
        {
            final int[] row  = cg[y];
            // Rows above and below are null at the top and bottom of the map, and those sides are
            // then tested as map border.
            final int[] rowUp = y > 0 ? cg[y - 1] : null;
            final int[] rowDn = y < mapH - 1 ? cg[y + 1] : null;

            for (int x = 0; x < mapW; x++)
            {
                if (row[x] != ci) continue;

                final int upC = rowUp != null ? rowUp[x] : -1;
                // A side is a boundary when it lies on the map border or faces any other value,
                // including -1.
                if (y == 0 || upC != ci)
                {
                    final int neighbor = y == 0 ? -1 : upC;
                    edges.add(new GridEdge(x, y, x + 1, y, neighbor));
                }

                final int downC = rowDn != null ? rowDn[x] : -1;
                if (y == mapH - 1 || downC != ci)
                {
                    final int neighbor = y == mapH - 1 ? -1 : downC;
                    edges.add(new GridEdge(x + 1, y + 1, x, y + 1, neighbor));
                }

                final int leftC = x > 0 ? row[x - 1] : -1;
                if (x == 0 || leftC != ci)
                {
                    final int neighbor = x == 0 ? -1 : leftC;
                    edges.add(new GridEdge(x, y + 1, x, y, neighbor));
                }

                final int rightC = x < mapW - 1 ? row[x + 1] : -1;
                if (x == mapW - 1 || rightC != ci)
                {
                    final int neighbor = x == mapW - 1 ? -1 : rightC;
                    edges.add(new GridEdge(x + 1, y, x + 1, y + 1, neighbor));
                }
            }
        }
        return edges;
    }

    /** Trace contours from boundary edges, tracking per-segment neighbor colors. */
    public static ArrayList traceContours(final ArrayList edges)
    {
        // Indexes edges by their start corner, packed as x in the high 32 bits and y in the low
        // 32, so the walk can find which edges leave the current corner.
        final HashMap vertexMap = new HashMap();
        for (final GridEdge ge : (ArrayList<GridEdge>) edges)
        {
            final long key = (long) ge.startX << 32 | ge.startY & 0xFFFFFFFFL;
            ((List) vertexMap.computeIfAbsent(key, k -> new ArrayList())).add(ge);
        }

        final ArrayList contours = new ArrayList();
        final boolean[] visited = new boolean[edges.size()];
        // Keyed by GridEdge objects, which define no equals, so lookups match by identity.
        final HashMap edgeToIdx = new HashMap();
        for (int i = 0; i < edges.size(); i++) edgeToIdx.put(edges.get(i), i);

        // Each edge not yet visited seeds a new contour, so a region with holes yields one contour
        // per boundary loop.
        for (int i = 0; i < edges.size(); i++)
        {
            if (visited[i]) continue;

            final ArrayList contourPoints = new ArrayList();
            final ArrayList segmentColors = new ArrayList();
            final GridEdge startEdge = (GridEdge) edges.get(i);
            visited[i] = true;
            contourPoints.add(new int[]{startEdge.startX, startEdge.startY});
            segmentColors.add(startEdge.neighborColor);

            final int startKeyX = startEdge.startX, startKeyY = startEdge.startY;
            int curKeyX = startEdge.endX, curKeyY = startEdge.endY;

            int guard = 0;
            // Caps the walk at slightly more steps than there are edges, which ends a walk that
            // cannot return to its start.
            final int maxIterations = edges.size() + 10;
            int prevKeyX = startEdge.startX, prevKeyY = startEdge.startY;

            // A contour closes when the walk comes back to the seed edge's start corner; that
            // corner is not appended again.
            while (curKeyX != startKeyX || curKeyY != startKeyY)
            {
                if (guard++ >= maxIterations) break;

                contourPoints.add(new int[]{curKeyX, curKeyY});

                final long vk = (long) curKeyX << 32 | curKeyY & 0xFFFFFFFFL;
                final List candidates = (List) vertexMap.get(vk);

                GridEdge next = null;
                int nextIdx = -1;

                if (candidates != null)
                {
                    // The incoming step direction; with unit cell sides each component is -1, 0 or
                    // 1.
                    final int prevD = curKeyX - prevKeyX;
                    final int prevD2 = curKeyY - prevKeyY;
                    double bestAngle = -1;

                    for (final GridEdge cand : (List<GridEdge>) candidates)
                    {
                        Integer idx = (Integer) edgeToIdx.get(cand);
                        if (idx == null || visited[idx]) continue;

                        final int dx2 = cand.endX - curKeyX;
                        final int dy2 = cand.endY - curKeyY;

                        // Candidates are ranked by the sign of cross and dot of the incoming and
                        // outgoing steps; e.g. incoming (1,0) with outgoing (0,1) gives cross 1
                        // and rank 3, while outgoing (0,-1) gives cross -1 and rank 1.
                        final double cross = (double) prevD * dy2 - (double) prevD2 * dx2;
                        final double dot   = (double) prevD2 * dy2 + (double) prevD * dx2;

                        // Prefer the left-most turn, then straight, then right
                        double angle;
                        // Several candidates occur where two cells of the region touch only at a
                        // diagonal corner; the ranking decides deterministically which loop the
                        // walk follows.
                        if (cross > 0.5) angle = 3.0;
                        else if (dot > 0.5) angle = 2.0;
                        else if (cross < -0.5) angle = 1.0;
                        else angle = 0.0;
                        if (angle > bestAngle)
                        {
                            bestAngle = angle;
                            next = cand;
                            nextIdx = idx;
                        }
                    }
                }

                // No unvisited edge leaves this corner, so the contour ends open where it stands.
                if (next == null) break;

                prevKeyX = curKeyX;
                prevKeyY = curKeyY;
                segmentColors.add(next.neighborColor);

                visited[nextIdx] = true;
                curKeyX = next.endX;
                curKeyY = next.endY;
            }

            // Two-corner walks are dropped here; rebuild and partialRebuild apply the stricter
            // area check later.
            if (contourPoints.size() >= 3)
            {
                final Contour ct = new Contour();
                ct.points = contourPoints;
                ct.colors = segmentColors;
                contours.add(ct);
            }
        }
        return contours;
    }

    // ===========================================================
    // Utility methods
    // ===========================================================

    public static ArrayList reversePoints(final ArrayList pts)
    {
        // A new list in reverse order; the point arrays themselves are shared with the input.
        final ArrayList rev = new ArrayList(pts.size());
        for (int i = pts.size() - 1; i >= 0; i--) { rev.add(pts.get(i)); }
        return rev;
    }

    /**
     * Reverses the order of (x, y) pairs while keeping each pair intact, e.g. [0,0, 1,2, 3,4]
     * becomes [3,4, 1,2, 0,0].
     */
    public static float[] reversePairs(final float[] pts)
    {
        final int len = pts.length;
        final float[] rev = new float[len];
        for (int i = 0, n = len / 2; i < n; i++)
        {
            rev[i * 2]   = pts[(n - 1 - i) * 2];
            rev[i * 2 + 1] = pts[(n - 1 - i) * 2 + 1];
        }
        return rev;
    }

    /** Signed area via shoelace (>0 = counter-clockwise). */
    public static double signedArea(final ArrayList points)
    {
        // Fewer than three points enclose nothing and return 0, which callers' area threshold
        // rejects.
        final int n = points.size();
        if (n < 3) return 0;
        double area = 0;
        for (int i = 0; i < n; i++)
        {
            final int[] a = (int[]) points.get(i);
            final int[] b = (int[]) points.get((i + 1) % n);
            area += (double) a[0] * b[1] - (double) b[0] * a[1];
        }
        return area * 0.5;
    }

    /**
     * Merge runs of near-straight points, then apply Douglas-Peucker
     * simplification in grid-pixel space.
     */
    public static ArrayList simplifyPath(final ArrayList pts, final float epsilon)
    {
        // Merge runs of points that move monotonically in x and y and stay within 1.2 of the chord
        final ArrayList cleaned;

        // Paths of two points or fewer go straight to Douglas-Peucker, which returns them
        // unchanged.
        if (pts.size() <= 2)
        {
            cleaned = new ArrayList(pts);
        }
        else
        {
            cleaned = new ArrayList();
            cleaned.add(pts.get(0));
            final int n = pts.size();
            int i = 0;
            while (i < n - 1)
            {
                // From anchor i, end grows one point at a time while the run keeps a single sign
                // in each axis and every interior point stays within 1.2 of the chord from i to j.
                int end = i + 1;
                boolean hx = false, hnx = false, hy = false, hny = false;
                for (int j = i + 1; j < n; j++)
                {
                    final float[] a = (float[]) pts.get(j - 1);
                    final float[] b = (float[]) pts.get(j);
                    final float dx = b[0] - a[0], dy = b[1] - a[1];
                    if (dx > 0.01f) hx = true; if (dx < -0.01f) hnx = true;
                    if (dy > 0.01f) hy = true; if (dy < -0.01f) hny = true;
                    // The direction flags accumulate over the whole run from i, so a run ends as
                    // soon as it has moved both ways in x or in y.
                    if ((hx && hnx) || (hy && hny)) break;

                    final float[] startPt = (float[]) pts.get(i);
                    final float[] endPt   = (float[]) pts.get(j);
                    boolean allOnLine = true;
                    for (int k = i + 1; k < j; k++)
                    {
                        // Interior points are checked against the chord anew for each candidate
                        // end, so a staircase (0,0),(1,0),(1,1),(2,1),(2,2) collapses to
                        // (0,0),(2,2), its worst point being about 0.71 from the chord.
                        if (pointSegmentDistance((float[]) pts.get(k), startPt, endPt) > 1.2f)
                        {
                            allOnLine = false;
                            break;
                        }
                    }
                    if (!allOnLine) break;

                    end = j;
                }
                // end is at least i + 1, so each pass appends one point and the loop always
                // advances.
                cleaned.add(pts.get(end));
                i = end;
            }
        }

        return douglasPeucker(cleaned, epsilon);
    }

    /**
     * Douglas-Peucker simplification in grid-pixel space.
     * Removes points that stay within {@code epsilon} distance
     * of the current approximation segment.
     */
    public static ArrayList douglasPeucker(final ArrayList pts, final float epsilon)
    {
        // Two endpoints or fewer cannot be simplified and are copied.
        if (pts.size() <= 2) return new ArrayList(pts);

        final float[] first = (float[]) pts.get(0);
        final float[] last  = (float[]) pts.get(pts.size() - 1);

        float maxDist = 0;
        int maxIdx = 0;
        for (int i = 1; i < pts.size() - 1; i++)
        {
            final float d = pointSegmentDistance((float[]) pts.get(i), first, last);
            if (d > maxDist) { maxDist = d; maxIdx = i; }
        }

        // The farthest point splits the path; it appears in both halves, so the right half's first
        // point is skipped when joining to avoid a duplicate.
        if (maxDist > epsilon)
        {
            final ArrayList left  = douglasPeucker(new ArrayList(pts.subList(0, maxIdx + 1)), epsilon);
            final ArrayList right = douglasPeucker(new ArrayList(pts.subList(maxIdx, pts.size())), epsilon);
            final ArrayList result = new ArrayList(left);
            for (int i = 1; i < right.size(); i++) result.add(right.get(i));
            return result;
        }

        // All interior points lie within epsilon of the chord, so only the two endpoints remain;
        // with epsilon 0 only exactly collinear points are dropped.
        final ArrayList result = new ArrayList();
        result.add(first);
        result.add(last);
        return result;
    }

    public static float pointSegmentDistance(final float[] p, final float[] a, final float[] b)
    {
        final float dx = b[0] - a[0], dy = b[1] - a[1];
        final float lenSq = dx * dx + dy * dy;
        // A zero-length segment reduces to the distance from point a.
        if (lenSq < 0.0001f)
        {
            final float px = p[0] - a[0], py = p[1] - a[1];
            return (float) Math.sqrt(px * px + py * py);
        }
        // t is clamped to [0, 1] so distance is to the segment, not the infinite line: p=(3,1)
        // against (0,0)-(2,0) gives t=1 and distance sqrt(2).
        final float t = Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lenSq));
        final float cx = a[0] + t * dx, cy = a[1] + t * dy;
        final float px = p[0] - cx, py = p[1] - cy;
        return (float) Math.sqrt(px * px + py * py);
    }

    /**
     * Build a canonical edge key independent of traversal direction.
     */
    public static String edgeKey(final Chain chain, final int color)
    {
        final ArrayList edges = chain.edges;

        // The color pair is ordered, so the key does not depend on which of the two regions asks.
        final int lo = Math.min(color, chain.color), hi = Math.max(color, chain.color);

        // Sample points from the chain
        final int[] startPt, endPt;
        // For reversed chains the endpoints and the hash are read back to front, matching the
        // order the other side traced, so both sides build identical keys.
        if (chain.reversed)
        {
            startPt = (int[]) edges.get(edges.size() - 1);  // last pixel becomes start after reversal
            endPt   = (int[]) edges.get(0);                  // first pixel becomes end after reversal
        }
        else
        {
            startPt = (int[]) edges.get(0);
            endPt   = (int[]) edges.get(edges.size() - 1);
        }

        // Hash all pixels for deep differentiation
        int hash = 1;
        if (chain.reversed)
        {
            for (int i = edges.size() - 1; i >= 0; i--)
            {
                final int[] p = (int[]) edges.get(i);
                // The hash over every corner separates distinct chains that share colors,
                // endpoints and length; int overflow simply wraps.
                hash = hash * 31 + p[0];
                hash = hash * 31 + p[1];
            }
        }
        else
        {
            for (int i = 0; i < edges.size(); i++)
            {
                final int[] p = (int[]) edges.get(i);
                hash = hash * 31 + p[0];
                hash = hash * 31 + p[1];
            }
        }

        // Format is low:high:start->end#count_hash, all in unflipped grid coordinates.
        return lo + ":" + hi + ":"
            + startPt[0] + "," + startPt[1] + "->" + endPt[0] + "," + endPt[1]
            + "#" + edges.size() + "_" + hash;
    }

    /**
     * Split a closed contour into chains of constant neighbor color.
     */
    public static List splitChains(final Contour contour, final int landColor)
    {
        final ArrayList points = contour.points;
        final int n = points.size();
        // An empty contour yields no chains.
        if (n == 0) return Collections.emptyList();

        final ArrayList colors = contour.colors;
        int startIdx = 0;
        boolean hasVariation = false;
        for (int i = 0; i < n; i++)
        {
            // Looks for the first index whose segment color differs from the previous one,
            // wrapping from index 0 to the last, so chains start at a color change.
            if (((Integer) colors.get(i)).intValue() != ((Integer) colors.get((i - 1 + n) % n)).intValue())
            {
                // start at the first color change
                startIdx = i;
                hasVariation = true;
                break;
            }
        }

        if (!hasVariation)
        {
            // With a single neighbour color the chain starts at the corner with the smallest x,
            // then smallest y, so the same loop gets the same start and key wherever tracing
            // began.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            for (int i = 0; i < n; i++)
            {
                final int[] p = (int[]) points.get(i);
                if (p[0] < minX || p[0] == minX && p[1] < minY)
                {
                    minX = p[0];
                    minY = p[1];
                    startIdx = i;
                }
            }
        }

        final ArrayList chains = new ArrayList();
        int sIdx = startIdx;
        int currentColor = ((Integer) colors.get(startIdx)).intValue();

        // offset n closes the ring; the -999 value differs from any color so the last chain is
        // always emitted.
        for (int offset = 1; offset <= n; offset++)
        {
            final int idx = (startIdx + offset) % n;
            final int nextColor;
            if (offset < n) nextColor = ((Integer) colors.get(idx)).intValue();
            else nextColor = -999;

            if (nextColor == currentColor && offset != n) continue;

            final ArrayList chPoints = new ArrayList();
            // e.g. n=8, start 3, color changes at 3 and 6: chains cover corners 3..6 (segLen 3)
            // and 6,7,0,1,2,3 (segLen (3-6+8)%8 = 5).
            final int endIdx = offset == n ? startIdx % n : idx;
            int segLen;

            // With no color change the single chain has n segments and n+1 corners, the start
            // corner repeated at the end.
            if (offset == n && sIdx == startIdx)
                segLen = n;
            else
            {
                segLen = (endIdx - sIdx + n) % n;
                if (segLen == 0) segLen = n;
            }

            for (int k = 0; k <= segLen; k++)
                chPoints.add(points.get((sIdx + k) % n));

            // Border and empty-cell chains (color -1) are never reversed, and the lower color of a
            // pair keeps its own direction.
            final boolean reversed = currentColor != -1 && landColor > currentColor;

            final Chain ch = new Chain();
            ch.edges = chPoints;
            ch.color = currentColor;
            ch.reversed = reversed;
            chains.add(ch);

            if (offset < n) sIdx = idx;
            currentColor = nextColor;
        }

        return chains;
    }

    /** Convert int[]-point list to float[]-point list. */
    public static ArrayList toFloatPoints(final ArrayList pts)
    {
        // Copies int corners to float pairs so simplification can work with float distances.
        final ArrayList result = new ArrayList(pts.size());
        for (int i = 0; i < pts.size(); i++)
        {
            final int[] p = (int[]) pts.get(i);
            result.add(new float[]{ p[0], p[1] });
        }
        return result;
    }

    /** Convert float[]-point list to float[] with Y-flipped coordinates. */
    public static float[] toFlippedFloats(final ArrayList pts, final int mapH)
    {
        final float[] f = new float[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++)
        {
            f[i * 2]     = ((float[]) pts.get(i))[0];
            // Y-up conversion y' = mapH - y, e.g. with mapH 100 grid row 0 becomes y 100.
            f[i * 2 + 1] = mapH - ((float[]) pts.get(i))[1];  // Y-UP: flip Y
        }
        return f;
    }

    /** True if all points of the edge lie on the same map border line. */
    public static boolean touchesBorder(final float[] pts, final float mapW, final float mapH)
    {
        // Fewer than two points cannot lie along a side.
        if (pts.length < 4) return false;

        // Each flag survives only if every point is within 0.5 of that side, so an edge running
        // from the left border inward is not fixed; coordinates are already flipped, so onBottom
        // means y near 0.
        boolean onLeft = true, onRight = true, onBottom = true, onTop = true;
        for (int i = 0; i < pts.length; i += 2)
        {
            final float x = pts[i];
            final float y = pts[i + 1];
            if (x > 0.5f) onLeft = false;
            if (x < mapW - 0.5f) onRight = false;
            if (y > 0.5f) onBottom = false;
            if (y < mapH - 0.5f) onTop = false;
        }
        return onLeft || onRight || onBottom || onTop;
    }

    /** Smooth the path by displacing subdivided segment midpoints. */
    public static float[] smoothPath(final float[] pts, final int maxDepth, final int minDepth, final float subdivLen)
    {
        // Each input segment is replaced by its own subdivided polyline and the pieces are joined
        // at the end.
        final int n = pts.length / 2;
        if (n < 2) return pts;
        
        // 2 points: nothing to smooth
        if (n == 2) return pts;
        
        // Base displacement tension, scaled per segment by length taper and corner weight
        final float TENSION  = 0.14f;
        // Segments shorter than this stay straight
        final float minLenPx = 0.5f;
        
        // One float[] per input segment, each starting at that segment's first point and ending at
        // its second.
        final ArrayList allSegments = new ArrayList();
        
        for (int segIdx = 0; segIdx < n - 1; segIdx++)
        {
            float x1 = pts[segIdx * 2];
            float y1 = pts[segIdx * 2 + 1];
            float x2 = pts[(segIdx + 1) * 2];
            float y2 = pts[(segIdx + 1) * 2 + 1];
            
            final float lenPx = MiscUtils.distance(x1, y1, x2, y2);
            
            // Segments under half a unit stay straight and skip the crossing check.
            if (lenPx < minLenPx)
            {
                allSegments.add(new float[]{ x1, y1, x2, y2 });
                continue;
            }
            
            float tensionScale = 1.0f;
            
            // Taper tension for segments shorter than targetSmoothLen
            float targetSmoothLen = 3.0f;
            // Taper: a 1.5-unit segment gets half tension, and segments of 3 units or more get
            // full tension.
            if (lenPx < targetSmoothLen) tensionScale = tensionScale * (lenPx / targetSmoothLen);
            
            // Corner weight from the neighbouring segments
            float weight = 1.0f;
            if (segIdx > 0)
            {
                float w1 = cornerWeight(pts[(segIdx-1)*2], pts[(segIdx-1)*2+1], x1, y1, x2, y2);
                // The weight is the smaller of the turns at both ends, so a sharp corner on either
                // side damps displacement.
                weight = Math.min(1.0f, w1);
            }
            if (segIdx < n - 2)
            {
                float w2 = cornerWeight(x1, y1, x2, y2, pts[(segIdx+2)*2], pts[(segIdx+2)*2+1]);
                weight = Math.min(weight, w2);
            }
            
            // Subdivision depth: halve the length until it is at most subdivLen (at most 8 levels)
            int depth = 0;
            float checkLen = lenPx;
            
            if (checkLen > 0 && subdivLen > 0)
            {
                // Halves the length until it fits subdivLen: length 10 with subdivLen 2 goes 5,
                // 2.5, 1.25, giving depth 3; a non-positive subdivLen leaves depth 0.
                while (checkLen > subdivLen)
                {
                    checkLen /= 2;
                    depth++;
                    if (depth >= 8) break;
                }
            }
            
            // maxDepth is applied before minDepth, so minDepth wins when the two conflict.
            depth = Math.max(minDepth, Math.min(maxDepth, depth));
            
            // Subdivide, then halve the tension and retry (up to 4 attempts) if the result crosses the previous segment
            float[] smoothSeg = null;
            // e.g. a 10-unit segment between straight neighbours starts at 0.14 and halves on each
            // retry to 0.07, 0.035 and 0.0175.
            float segTension = TENSION * tensionScale * weight;
            int tensionAttempt = 0;
            
            retry:
            while (tensionAttempt < 4)
            {
                if (depth <= 0)
                {
                    smoothSeg = new float[] { x1, y1, x2, y2 };
                }
                else
                {
                    float dx = x2 - x1, dy = y2 - y1;
                    float lpx = MiscUtils.distance(x1, y1, x2, y2);
                    if (lpx < 0.001f)
                    {
                        smoothSeg = new float[] { x1, y1, x2, y2 };
                    }
                    else
                    {
                        // Deterministic displacement: canonical direction, hashed per unique edge
                        float nx = -dy / lpx, ny = dx / lpx;
                        // Orders the endpoints by x, then y, so the segment gets the same endpoint
                        // order and seed whichever way it is walked; negating the normal keeps it
                        // the normal of that canonical direction, so both walks displace toward
                        // the same side.
                        boolean canonical = x1 != x2 ? x1 > x2 : y1 > y2;
                        float cx1a, cx1b, cy1a, cy1b;
                        if (canonical)
                        {
                            // Direction reversed for canonical form
                            cx1a = x2; cx1b = x1; cy1a = y2; cy1b = y1;
                            nx = -nx; ny = -ny;
                        }
                        else
                        {
                            cx1a = x1; cx1b = x2; cy1a = y1; cy1b = y2;
                        }
                        // Hash canonical edge endpoints for seed
                        long seed = Float.floatToIntBits(cx1a) * -49064778989728563L ^ 0x9e3779b97f4a7c15L
                            ^ Float.floatToIntBits(cy1a) * -4265267296055464877L
                            ^ Float.floatToIntBits(cx1b) * -49064778989728563L
                            ^ Float.floatToIntBits(cy1b) * -4265267296055464877L;
                        seed = (seed ^ seed >>> 33) * -49064778989728563L;
                        seed = (seed ^ seed >>> 33) * -4265267296055464877L;
                        
                        // Absolute limiter: cap world-space displacement to 12.0
                        float dispLimit = lpx * segTension > 12.0f ? 12.0f / lpx : segTension;
                        // 2^depth + 1 points, e.g. depth 3 gives 9 points and 8 sub-segments;
                        // endpoints are placed at index 0 and total-1 before displaceMidpoints is
                        // called.
                        final int total = (1 << depth) + 1;
                        float[] px2 = new float[total];
                        float[] py2 = new float[total];
                        px2[0] = cx1a; py2[0] = cy1a;
                        px2[total - 1] = cx1b; py2[total - 1] = cy1b;
                        
                        MiscUtils.displaceMidpoints(px2, py2, 0, total - 1, nx, ny, dispLimit, depth, seed ^ seed >>> 33, total);
                        
                        // Build temp (flip back if canonicalized)
                        float[] tmp = new float[total * 2];
                        // Canonicalized results are read back to front so smoothSeg runs from
                        // (x1,y1) toward (x2,y2) in the caller's order.
                        if (canonical)
                            for (int i = 0; i < total; i++)
                            {
                                int ri = total - 1 - i;
                                tmp[i * 2]     = px2[ri];
                                tmp[i * 2 + 1] = py2[ri];
                            }
                        else
                            for (int i = 0; i < total; i++)
                            {
                                tmp[i * 2]     = px2[i];
                                tmp[i * 2 + 1] = py2[i];
                            }
                        
                        smoothSeg = tmp;
                    }
                }
                
                // The first segment has no previous piece to cross and is kept at full tension.
                if (segIdx <= 0 || allSegments.size() <= 0) break;
                
                // Check the last (up to 5) sub-segments of the previous segment against the first (up to 5) of this one
                final float[] prevSeg = (float[]) allSegments.get(allSegments.size() - 1);
                final int prevLast = prevSeg.length / 2 - 1;
                final int currLimit = Math.min(smoothSeg.length / 2 - 1, 5);
                
                // Only the last five sub-segments of the previous piece and the first five of this
                // one are tested, the ones near the shared joint.
                for (int pi = Math.max(0, prevLast - Math.min(prevLast, 5)); pi < prevLast; pi++)
                {
                    float px1 = prevSeg[pi * 2], py1 = prevSeg[pi * 2 + 1];
                    float px2 = prevSeg[(pi + 1) * 2], py2 = prevSeg[(pi + 1) * 2 + 1];
                    for (int si = 0; si < currLimit; si++)
                    {
                        float sx1 = smoothSeg[si * 2], sy1 = smoothSeg[si * 2 + 1];
                        float sx2 = smoothSeg[(si + 1) * 2], sy2 = smoothSeg[(si + 1) * 2 + 1];
                        
                        // Line-segment intersection test
                        float dx1 = px2 - px1, dy1 = py2 - py1;
                        float dx2 = sx2 - sx1, dy2 = sy2 - sy1;
                        float denom = dx1 * dy2 - dy1 * dx2;
                        // Near-parallel pairs have no single crossing point and are skipped.
                        if (Math.abs(denom) < 1e-10f) continue;
                        
                        float ox = sx1 - px1, oy = sy1 - py1;
                        float tParam = (dy2 * ox - dx2 * oy) / denom;
                        float uParam = (ox * dy1 - oy * dx1) / denom;
                        
                        // Intersection only if both parameters strictly inside (not at endpoints)
                        if (tParam > 0.01f && tParam < 0.99f && uParam > 0.01f && uParam < 0.99f)
                        {
                            // Relax tension for this segment and retry
                            segTension *= 0.5f;
                            // After the fourth halving the loop condition fails and the last
                            // computed subdivision is kept.
                            tensionAttempt++;
                            continue retry;
                        }
                    }
                }
                break;
            }
            
            allSegments.add(smoothSeg);
        }
        
        // ===== ASSEMBLE FINAL PATH =====
        int totalPts = 0;
        for (int s = 0; s < allSegments.size(); s++)
            totalPts += ((float[]) allSegments.get(s)).length / 2;
        // Remove shared endpoints
        totalPts -= allSegments.size() - 1;
        
        final float[] smooth = new float[totalPts * 2];
        int w = 0;
        for (int s = 0; s < allSegments.size(); s++)
        {
            final float[] seg = (float[]) allSegments.get(s);
            final int segPts = seg.length / 2;
            // Each later piece's first point is taken to be the previous piece's last and is
            // dropped.
            final int startPt = (s == 0) ? 0 : 1;  // Skip first point (shared with prev)
            for (int i = startPt; i < segPts; i++)
            {
                smooth[w++] = seg[i * 2];
                smooth[w++] = seg[i * 2 + 1];
            }
        }
        
        // Trim to exact size if needed
        if (w < smooth.length)
        {
            final float[] trimmed = new float[w];
            System.arraycopy(smooth, 0, trimmed, 0, w);
            return trimmed;
        }
        return smooth;
    }

    /**
     * Weight from the turn angle between two consecutive segments:
     * 1.0 for a nearly straight continuation (under 60°), 0.85 for a moderate
     * turn (under 120°), 0.70 for a sharp turn, 0.3 for a degenerate segment.
     */
    public static float cornerWeight(final float ax, final float ay, final float bx, final float by, final float cx, final float cy)
    {
        final float dx1 = bx - ax, dy1 = by - ay;  // Previous vector
        final float dx2 = cx - bx, dy2 = cy - by;  // Next vector
        
        // Turn angle between the two directions, taken via the normalized dot product.
        float len1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float len2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
        // A near-zero-length vector has no direction, so the low weight 0.3 is returned.
        if (len1 < 0.001f || len2 < 0.001f) return 0.3f;  // Degenerate segment
        
        float dot = (dx1 * dx2 + dy1 * dy2) / (len1 * len2);
        // The dot is clamped to [-1, 1] before acos because rounding can push it just outside and
        // acos would return NaN; a right-angle turn gives pi/2 and weight 0.85.
        float angle = (float)Math.acos(Math.max(-1f, Math.min(1f, dot)));
        
        if (angle < Math.PI / 3)
            return 1.0f;
        else if (angle < 2 * Math.PI / 3)
            return 0.85f;
        else
            return 0.70f;
    }
}
