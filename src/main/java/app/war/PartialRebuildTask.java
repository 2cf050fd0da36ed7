/*
 * Rebuilds territory geometry on a background thread after the owners of some countries change,
 * then hands the results to a posted Runnable for staged use by the renderer. run rebuilds the
 * owner grid, groups pixels per country, patches the topology only along edges of the changed
 * countries, smooths those edges and builds polygons. It then bounds the changed countries'
 * polygons and builds a partial distance field plus a region pixmap, or a full distance field when
 * the id cache or the box is unusable. The posted Runnable writes the renderer's staged fields;
 * rebuildInProgress is cleared here only on failure and there only on the disposed path.
 */
package app.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import com.badlogic.gdx.graphics.Pixmap;

import app.core.ScenarioHost;

public final class PartialRebuildTask implements Runnable {
        public final TerritoryRenderer renderer;
        public final WarManager grid;
        /**
         * Ids of the countries whose territory changed; they pick which polygons shape the
         * bounding box and are later staged as the dirty colors.
         */
        public final HashSet countryIds;
        public final HashMap palette;
        /**
         * scaleX and scaleY reach only the full fallback build; width and height are the output
         * pixmap size, used to clamp the box and to check the id cache length.
         */
        public final float scaleX, scaleY;
        public final int width, height;

        public PartialRebuildTask(TerritoryRenderer renderer, WarManager grid, HashSet countryIds, HashMap palette,
                           float scaleX, float scaleY, int width, int height) {
            this.renderer = renderer;
            this.grid = grid;
            this.countryIds = countryIds;
            this.palette = palette;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            try {
                // ── СТАДИЯ 1: ПОДГОТОВКА (фоновый поток) ──

                long t0 = System.currentTimeMillis();

                // 1a. Пересобираем клеточную сетку
                int[][] newGrid = grid.buildOwnerGrid(countryIds);
                int gridW = grid.width, gridH = grid.height;
                // The renderer's array is reused when its row count and first-row width match the
                // grid, so only a size change allocates.
                if (renderer.provinceIds == null || renderer.provinceIds.length != gridH || renderer.provinceIds[0].length != gridW) {
                    renderer.provinceIds = new int[gridH][gridW];
                }
                for (int py = 0; py < gridH; py++) {
                    // Rows are copied rather than assigned, so newGrid itself is never shared with
                    // the renderer.
                    System.arraycopy(newGrid[py], 0, renderer.provinceIds[py], 0, gridW);
                }
                final int[][] finalGrid = renderer.provinceIds;

                // Each stage brackets itself with currentTimeMillis so the final log line can
                // report a per-stage breakdown.
                long t1 = System.currentTimeMillis();

                // 1b. Группируем пиксели по странам
                HashMap newPixelsByCountry =
                    TerritoryRenderer.groupPixelsByCountry(gridW, gridH, finalGrid);

                long t2 = System.currentTimeMillis();

                // 1c. Full topo build (если ещё нет — первый вызов)
                long tTopoFullStart = System.currentTimeMillis();
                // Only feeds the timing log, marking whether the topology had to be built from
                // scratch.
                boolean firstTopoInit = (renderer.sdfBuilder == null);
                MapTopology newTopo = renderer.sdfBuilder;
                // A missing topology is fully rebuilt and smoothed once; an existing
                // renderer.sdfBuilder is reused and only patched below. Nothing here assigns it
                // back to sdfBuilder; it travels on as stagedSource.
                if (newTopo == null) {
                    newTopo = new MapTopology();
                    float detailScale = PolygonExtractor.getDetailScale();
                    newTopo.rebuild(finalGrid, gridW, gridH, palette, detailScale);
                    newTopo.smoothEdges(renderer.sdfSpread, renderer.sdfStep, renderer.sdfScale);
                }
                long tTopoFullEnd = System.currentTimeMillis();

                // 1d. Частичный ребилд рёбер (ДО smoothing)
                long tPartialStart = System.currentTimeMillis();
                PolygonExtractor.getDetailScale();
                // partialRebuild returns the edges it recreated for the changed countries; that
                // set bounds the smoothing pass and its size is logged.
                HashSet affectedEdges = newTopo.partialRebuild(
                    countryIds, finalGrid, gridW, gridH, palette, newPixelsByCountry);
                long tPartialEnd = System.currentTimeMillis();

                // 1d.1 Noise на аффектированных рёбрах (ПОСЛЕ partialRebuild, ПЕРЕД mesh)
                long tNoiseStart = System.currentTimeMillis();
                // Only the edges just rebuilt are smoothed, and the polygons below are built from
                // the topology afterwards, so this must sit between the two.
                newTopo.smoothAffectedEdges(affectedEdges, renderer.sdfSpread, renderer.sdfStep, renderer.sdfScale);
                long tNoiseEnd = System.currentTimeMillis();

                // 1e. Build polygons
                long tMeshStart = System.currentTimeMillis();
                // Two lists come out: newPolygons keeps CountryPolygon objects for the box and
                // color sources, newPolyData is the mesh data built from them.
                ArrayList<PolygonExtractor.CountryPolygon> newPolygons = newTopo.buildRenderPolygons();
                ArrayList newPolyData = TerritoryRenderer.buildPolygons(newPolygons);
                long tMeshEnd = System.currentTimeMillis();

                long tGridMs = t1 - t0;
                long tPixIdxMs = t2 - t1;
                long tTopoFullMs = tTopoFullEnd - tTopoFullStart;
                long tPartialMs = tPartialEnd - tPartialStart;
                long tNoiseMs = tNoiseEnd - tNoiseStart;
                long tMeshMs = tMeshEnd - tMeshStart;

                // ── СТАДИЯ 3: BBOX AFFECTED ПОЛИГОНОВ ──

                long tSdfStart = System.currentTimeMillis();

                // The box starts inverted, min at width/height and max at 0, so the first vertex
                // sets it; if no changed country has a polygon it stays empty and forces the full
                // fallback.
                int bx0 = width, by0 = height, bx1 = 0, by1 = 0;
                for (PolygonExtractor.CountryPolygon cp : newPolygons) {
                    if (!countryIds.contains(cp.id)) continue;
                    float[] pts = cp.displayVertices;
                    for (int p = 0; p < pts.length; p += 2) {
                        // Minimums truncate while maximums take the ceiling, so fractional
                        // vertices stay inside: x values 3.4 and 10.2 give a span of 3 to 11.
                        int px = (int) pts[p];
                        int py = (int) pts[p + 1];
                        if (px < bx0) bx0 = px;
                        if (py < by0) by0 = py;
                        bx1 = Math.max(bx1, (int) Math.ceil(pts[p]));
                        by1 = Math.max(by1, (int) Math.ceil(pts[p + 1]));
                    }
                }
                // Clamping keeps the box within 0..width and 0..height before it reaches the
                // partial builders.
                bx0 = Math.max(0, bx0);
                by0 = Math.max(0, by0);
                bx1 = Math.min(width, bx1);
                by1 = Math.min(height, by1);

                // ── СТАДИЯ 4: СОБСТВЕННО SDF/PIXMAP ──

                TerritoryRenderer.PartialSdfResult partialResult = null;
                Pixmap fullPixmap = null;
                Pixmap partialPixmap = null;

                // ДИАГНОСТИКА: проверяем все условия partial SDF
                int[] idPixels = renderer.idPixels;
                // Partial mode needs cached id pixels covering exactly width*height and a
                // non-empty box; a 1024x512 map needs idPixels.length 524288.
                boolean usePartial = (idPixels != null && idPixels.length == width * height
                        && bx1 > bx0 && by1 > by0);
                if (usePartial) {
                    // ── PARTIAL SDF — ТОЛЬКО AFFECTED РЕГИОН ──
                    partialResult = TerritoryRenderer.buildPartialSdf(newPolyData, width, height,
                                                    bx0, by0, bx1, by1);
                    // The region pixmap covers only the box; its top-left corner is later staged
                    // as stagedOffsetX and stagedOffsetY.
                    partialPixmap = TerritoryRenderer.renderRegionPixmap(renderer, finalGrid, bx0, by0, bx1, by1);
                } else {
                    // FALLBACK: полный SDF только если нет кэша/сломан bbox
                    ScenarioHost.log.log("TerritoryRenderer", "FULL SDF fallback: cachedData="
                        + (idPixels == null ? "null" : idPixels.length + " (expected=" + width * height + ")")
                        + " bbox=[" + bx0 + "," + by0 + "]-[" + bx1 + "," + by1 + "]");
                    fullPixmap = TerritoryRenderer.buildSdfPixmap(newPolyData, width, height,
                        Math.max(1, Runtime.getRuntime().availableProcessors() - 2), scaleX, scaleY);
                    // The full path also rebuilds the renderer's id pixmap from the new grid.
                    renderer.buildIdPixmap(gridW, gridH, palette, finalGrid);
                }
                long tSdfFinalEnd = System.currentTimeMillis();

                long tTotal = tSdfFinalEnd - t0;
                ScenarioHost.log.log("TerritoryRenderer", "PARTIAL rebuild done in " + tTotal + "ms"
                    + " (" + newPolygons.size() + " polys, " + affectedEdges.size() + " new edges)"
                    + " BREAKDOWN:"
                    + " grid=" + tGridMs
                    + " pixIdx=" + tPixIdxMs
                    + " topoInit=" + tTopoFullMs + (firstTopoInit ? "(FIRST)" : "")
                    + " rebuildPartial=" + tPartialMs
                    + " noise=" + tNoiseMs
                    + " mesh=" + tMeshMs
                    + " sdf=" + (tSdfFinalEnd - tSdfStart) + (usePartial ? "(partial)" : "(FULL)"));

                // Final copies for the anonymous Runnable; fp is set only on the full path, pr and
                // pp only on the partial path.
                final Pixmap fp = fullPixmap;
                final TerritoryRenderer.PartialSdfResult pr = partialResult;
                final Pixmap pp = partialPixmap;
                final MapTopology topo = newTopo;
                final int offsetX = bx0, offsetY = by0;
                // The posted Runnable, not this worker, writes the staged fields and may create
                // the fill shader.
                ScenarioHost.log.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // After disposal nothing will take the new pixmaps, so they are freed here
                        // and the in-progress flag is released.
                        if (renderer.disposed) {
                            if (fp != null) fp.dispose();
                            if (pr != null && pr.pixmap != null) pr.pixmap.dispose();
                            if (pp != null) pp.dispose();
                            renderer.rebuildInProgress = false;
                            return;
                        }
                        renderer.stagedPolygons = newPolyData;
                        renderer.stagedColorSources = newPolygons;
                        renderer.stagedSource = topo;
                        renderer.stagedPixmap = fp;
                        renderer.stagedPartial = pr;
                        renderer.stagedDirtyColors = countryIds;
                        renderer.stagedOverlay = pp;
                        renderer.stagedOffsetX = offsetX;
                        renderer.stagedOffsetY = offsetY;
                        // stagedIndex and stagedPhase restart at 0 for the new staged data.
                        renderer.stagedIndex = 0;
                        // Keyed by the points array object, since Java arrays do not override
                        // equals or hashCode, so lookups match by identity.
                        renderer.oldMeshes = new HashMap<>();
                        for (TerritoryRenderer.PolygonData pd : renderer.polygonData) {
                            if (pd != null && pd.points != null) renderer.oldMeshes.put(pd.points, pd);
                        }
                        // The fill shader is recreated when it is missing or failed to compile.
                        if (renderer.fillShader == null || !renderer.fillShader.isCompiled()) {
                            renderer.fillShader = TerritoryRenderer.createFillShader();
                        }
                        renderer.stagedPhase = 0;
                        ScenarioHost.log.log("TerritoryRenderer", "Staged rebuild started (" +
                            "partial, " + countryIds.size() + " colors" +
                            ", " + newPolyData.size() + " meshes)");
                    }
                });
            } catch (Exception e) {
                // A failure here comes before anything is posted, so nothing is staged and the
                // flag must be cleared on this path.
                ScenarioHost.log.error("TerritoryRenderer", "Partial rebuild failed: " + e.getMessage());
                renderer.rebuildInProgress = false;
            }
        }
}
