package app.war;

import app.growth.TerrainManager;
import app.log.ConsoleScope;
import app.math.MathUtil;
import app.util.KeyedSet;
import app.util.LongMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public final class WarManager {

    // ============================================================
    // Static fields
    // ============================================================

    /** Four-neighbour offsets as {dx, dy}. */
    public static final int[][] NEIGHBOR_OFFSETS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
    public static final ThreadLocal<int[][]> SCRATCH_GRID = new ThreadLocal<int[][]>() {
        @Override
        public final int[][] initialValue() {
            return null;
        }
    };
    public static final ThreadLocal SCRATCH_COUNTER = new ThreadLocal() {
        @Override
        public final Object initialValue() {
            return 1;
        }
    };

    // ============================================================
    // Fields
    // ============================================================

    public FrontierQueue frontier;
    public float[][] strengths;
    public int[][] claimGrid;
    public int[][] originalGrid;
    public int[][] contested;
    public TerrainManager mapData;
    public int width;
    public int height;
    public int[][] secondaryGrid;
    public int[][] ownerGrid;
    public HashMap countries;
    public int[] indexBuffer;
    public int[][] regionGrid;
    public final HashMap byKey = new HashMap<>();
    public final HashMap byIndex = new HashMap<>();
    public HashMap colorMap = new HashMap<>();
    public final ArrayList wars = new ArrayList<>();
    public int sequence = 1;
    public final LongMap<War> warIndex = new LongMap<>();
    public volatile HashMap bordersByNation = new HashMap<>();
    public volatile boolean paused = false;
    public final ExecutorService executor;
    public volatile boolean cancelled;
    public final HashMap adjacentRegions;
    public int tickCount;
    public final ArrayList waves;
    public final CopyOnWriteArrayList armies;
    public final CopyOnWriteArrayList bases;
    public final HashMap<Integer, List<ClickMarker>> clusters;
    public final HashSet blockedColors;
    public float scale;
    public final ArrayList cells2;
    public int generation;
    public int lastTouchY;
    public boolean decayPhase;
    public final ConcurrentLinkedQueue encirclementQueue;
    public final KeyedSet keyedSet;
    public final HashMap sharedData;
    public final Set<Long> dirtyChunks;
    public final HashMap centroids;
    public final HashMap byColor;
    public final HashMap borderCells;
    public boolean chunkIndexDirty;
    public volatile boolean disposed;
    public final Set<Integer> deferredColors;

    // ============================================================
    // Public methods
    // ============================================================

    public final void tick() {
        // One step: block frozen wars, apply every live wave, drop finished waves, re-check up to
        // 600 frontier cells, then decay claim strength.
        ArrayList wars = this.wars;
        if (wars.isEmpty()) {
            return;
        }

        // Colour pairs whose war is frozen, in ceasefire or halted: their waves skip this tick.
        HashSet blocked = blockedColors;
        blocked.clear();
        for (War war : (ArrayList<War>) wars) {
            if (!war.frozen && !war.ceasefire && !war.halted) {
                continue;
            }
            // The key is ordered (attacker, defender). A wave whose attacker is this war's
            // defender does not match it.
            blocked.add(packCoords(war.attacker.colorKey, war.defender.colorKey));
        }

        tickCount++;

        ArrayList waveRemains = cells2;
        waveRemains.clear();
        // Index once per tick: ownerColorKey -> markers of that colour.
        HashMap<Integer, List<ClickMarker>> cannonsByOwner = clusters;
        // Lists are kept and cleared, never dropped, so colours with no markers map to an empty
        // list.
        for (List<ClickMarker> li : cannonsByOwner.values()) {
            li.clear();
        }
        for (int ci = 0; ci < armies.size(); ci++) {
            ClickMarker arm = (ClickMarker) armies.get(ci);
            List<ClickMarker> li = cannonsByOwner.get(arm.ownerColorKey);
            if (li == null) {
                li = new ArrayList<>();
                cannonsByOwner.put(arm.ownerColorKey, li);
            }
            li.add(arm);
        }

        ArrayList waves = this.waves;
        int waveRemain = waves.size();
        // Round-robin: iteration starts at the persistent `generation` pointer.
        if (generation >= waveRemain) {
            generation = 0;
        }
        int startGen = generation;
        for (int gi = 0; gi < waveRemain; gi++) {
            ProgressTracker wave = (ProgressTracker) waves.get((startGen + gi) % waveRemain);
            boolean stillAlive = wave.advance();

            // Finished waves do no work this tick and are compacted out after the loop.
            if (!stillAlive) {
                waveRemains.add(wave);
                continue;
            }

            int waveOwnerKey = wave.attackingNation;
            int waveTargetKey = wave.defendingNation;

            if (blocked.contains(packCoords(waveOwnerKey, waveTargetKey))) {
                continue;
            }

            List<ClickMarker> defenders = cannonsByOwner.get(waveTargetKey);
            int waveOriginY = wave.originY;
            int waveOriginX = wave.originX;
            // Strongest defender marker within 80 cells of the wave origin weakens the wave.
            float supportRadius = 0f;
            if (defenders != null) {
                for (int ci = 0; ci < defenders.size(); ci++) {
                    ClickMarker arm = defenders.get(ci);
                    float dx = arm.x - waveOriginX;
                    float dy = arm.y - waveOriginY;
                    float defDist = dy * dy + dx * dx;
                    // 6400 is 80 squared. Only the single strongest marker counts; powers are not
                    // summed.
                    if (defDist <= 6400f) {
                        float armSupport = arm.getDefensePower();
                        if (armSupport > supportRadius) {
                            supportRadius = armSupport;
                        }
                    }
                }
            }

            float localRadius = wave.radius;
            // Defender support shrinks both the radius and, at the strength step below, the wave
            // strength. Support 0.4 on radius 20 gives capFactor 0.6 and radius 12. Support of 1
            // or more leaves an empty box, so nothing is touched.
            float capFactor = 1f - supportRadius;
            float effectiveRadius = localRadius * capFactor;
            wave.defenseSupport = supportRadius;

            int maxDist = (int) Math.ceil(effectiveRadius);
            int minX = Math.max(0, waveOriginX - maxDist);
            int maxX = Math.min(width - 1, waveOriginX + maxDist);
            int minY = Math.max(0, waveOriginY - maxDist);
            int maxY = Math.min(height - 1, maxDist + waveOriginY);

            float radiusSq = effectiveRadius * effectiveRadius;
            // Inner plateau: fully claimed cells well inside the radius are skipped.
            float plateauStart = effectiveRadius - 2.5f;
            // Radius 12 gives a plateau from 9.5 (90.25 squared). At radius 2.5 or less the value
            // -1 turns the skip off.
            float innerRadiusSq = (plateauStart > 0f) ? (plateauStart * plateauStart) : -1f;

            boolean checkActive = isActiveAt(waveOwnerKey, waveTargetKey);

            for (int yi = minY; yi <= maxY; yi++) {
                for (int xi = minX; xi <= maxX; xi++) {
                    int targetKey = ownerGrid[yi][xi];

                    float dxf = xi - waveOriginX;
                    float dyf = yi - waveOriginY;
                    float distSq = dyf * dyf + dxf * dxf;
                    if (distSq > radiusSq) continue;

                    if (innerRadiusSq > 0f && distSq < innerRadiusSq
                            && strengths[yi][xi] >= 0.95f
                            && claimGrid[yi][xi] == waveOwnerKey) {
                        continue;
                    }
                    float alongDist = wave.reachSq;
                    float coneVal;
                    float waveStrength;
                    if (distSq > alongDist) {
                        coneVal = 0f;
                    } else {
                        // Strength falls with squared distance: nd = 1 - d²/reach², value = power
                        // * nd². At half the reach squared, nd is 0.5 and the value is a quarter
                        // of power.
                        float nd = 1f - (distSq / alongDist);
                        coneVal = nd * (wave.power * nd);
                    }
                    waveStrength = coneVal * capFactor;

                    if (waveStrength < 0.001f) continue;

                    if (wave.offensive) {

                        // Offense: only cells that belong to a region
                        if (regionGrid[yi][xi] == 0) continue;

                        int cellOwner = originalGrid[yi][xi];
                        if (cellOwner != waveOwnerKey) {
                            // Enemy cell: push the claim toward the attacker
                            if (!touchesOwner(xi, yi, waveOwnerKey)) continue;
                            float[] strengthRow = strengths[yi];
                            float stepPrePct = strengthRow[xi];
                            int[] claimRow = claimGrid[yi];
                            int stepOwner = claimRow[xi];
                            if (stepOwner == waveOwnerKey) {
                                // Already ours — build up strength
                                strengthRow[xi] = MathUtil.addScaled(waveStrength, 0.1f, 15f, stepPrePct);
                            } else if (stepOwner == -1) {
                                // No claim yet — start claim toward us
                                claimRow[xi] = waveOwnerKey;
                                // 0.1 * 15 = 1.5, so a wave strength of 0.2 opens a claim at
                                // exactly the 0.3 capture level.
                                strengthRow[xi] = waveStrength * 0.1f * 15f;
                            } else {
                                // Different claim — wear it down, flip when exhausted
                                float remaining = stepPrePct - waveStrength * 0.1f * 15f;
                                strengthRow[xi] = remaining;
                                if (remaining <= 0f) {
                                    claimRow[xi] = waveOwnerKey;
                                    strengthRow[xi] = Math.abs(remaining);
                                }
                            }

                            // Dirty only for changes above 0.01, so faint waves do not keep
                            // re-marking cells.
                            if (Math.abs(strengths[yi][xi] - stepPrePct) > 0.01f) markTileDirty(xi, yi);

                            if (checkActive
                                    && strengths[yi][xi] >= 0.3f
                                    && claimGrid[yi][xi] == waveOwnerKey) {
                                int contestedAt = contested[yi][xi];
                                // A contested value of 0 or below means the cell was never
                                // captured. Otherwise it cannot be captured again until 3 ticks
                                // after the last capture.
                                if ((contestedAt <= 0 || tickCount - contestedAt >= 3)
                                        && regionGrid[yi][xi] != 0
                                        && originalGrid[yi][xi] != waveOwnerKey) {
                                    setTileColor(xi, yi, waveOwnerKey);
                                    // Claim and strength are reset and the tick is stamped after
                                    // the colour changes, so the new owner starts unclaimed and
                                    // under the 3-tick cooldown.
                                    strengths[yi][xi] = 0f;
                                    claimGrid[yi][xi] = -1;
                                    contested[yi][xi] = tickCount;
                                    markTileDirty(xi, yi);
                                }
                            }
                        } else {
                            // Own cell: wear down a foreign claim on it
                            int claim = claimGrid[yi][xi];
                            if (claim != waveOwnerKey && claim != -1) {
                                float stepHealPct = strengths[yi][xi];
                                if (stepHealPct > 0.01f) {
                                    strengths[yi][xi] = Math.max(0f, stepHealPct - waveStrength * 0.1f * 15f);
                                    // If shrunk to zero, release the claim
                                    if (strengths[yi][xi] < 0.01f) {
                                        strengths[yi][xi] = 0f;
                                        claimGrid[yi][xi] = -1;
                                    }
                                    if (Math.abs(strengths[yi][xi] - stepHealPct) > 0.01f) markTileDirty(xi, yi);
                                }
                            }
                        }
                    } else if (targetKey == waveTargetKey) {

                        // Defender's cells: claim them for the attacker
                        int defClaim = claimGrid[yi][xi];
                        if (defClaim != waveOwnerKey && !touchesOwner(xi, yi, waveOwnerKey)) continue;

                        float stepPrePct = strengths[yi][xi];
                        // Without terrain data every cell has efficiency 1. The gain is 0.1 * 12 =
                        // 1.2 times wave strength.
                        float cellEfficiency = (mapData != null) ? mapData.efficiencyAt(xi, yi) : 1f;
                        if (defClaim == waveOwnerKey) {
                            // This sum is not capped; the decay pass clamps strength to 1.0.
                            strengths[yi][xi] += waveStrength * 0.1f * 12f * cellEfficiency;
                        } else if (defClaim == -1) {
                            claimGrid[yi][xi] = waveOwnerKey;
                            strengths[yi][xi] = waveStrength * 0.1f * 12f * cellEfficiency;
                        } else {
                            strengths[yi][xi] -= waveStrength * 0.1f * 12f * cellEfficiency;
                            if (strengths[yi][xi] <= 0f) {
                                claimGrid[yi][xi] = waveOwnerKey;
                                strengths[yi][xi] = Math.abs(strengths[yi][xi]);
                            }
                        }
                        if (Math.abs(strengths[yi][xi] - stepPrePct) > 0.01f) markTileDirty(xi, yi);

                        if (checkActive
                                && strengths[yi][xi] >= 0.3f
                                && claimGrid[yi][xi] == wave.attackingNation) {
                            int contestedAt = contested[yi][xi];
                            if (contestedAt <= 0 || tickCount - contestedAt >= 3) {
                                // Wave captures pass the wave; frontier captures pass null.
                                changeTileOwner(xi, yi, wave.attackingNation, wave.defendingNation, wave);
                            }
                        }
                    } else if (targetKey == waveOwnerKey && claimGrid[yi][xi] == waveTargetKey) {

                        // Attacker's own cells claimed by the defender: wear that claim down
                        float stepHealPct = strengths[yi][xi];
                        if (stepHealPct > 0.01f) {
                            strengths[yi][xi] = Math.max(0f, stepHealPct - waveStrength * 0.1f * 15f);
                            if (strengths[yi][xi] < 0.01f) {
                                strengths[yi][xi] = 0f;
                                claimGrid[yi][xi] = -1;
                            }
                            if (Math.abs(strengths[yi][xi] - stepHealPct) > 0.01f) markTileDirty(xi, yi);
                        }
                    }
                }
            }
        }

        // Advance generation pointer so the next tick starts one wave later.
        generation = (startGen + 1) % Math.max(1, waveRemain);
        if (!waveRemains.isEmpty()) {
            Iterator defeated = waveRemains.iterator();

            while (defeated.hasNext()) {
                ProgressTracker wave = (ProgressTracker) defeated.next();

                // Flag first, then compact in one pass. Order is kept so the round-robin pointer
                // still walks the same sequence.
                wave.removed = true;
            }

            // Compact the wave list in place, keeping order
            int wi = 0;

            int wrk = 0;

            while (wrk < waves.size()) {
                if (!((ProgressTracker) waves.get(wrk)).removed) {
                    if (wi != wrk) waves.set(wi, (ProgressTracker) waves.get(wrk));
                    wi++;
                }

                wrk++;
            }

            while (waves.size() > wi) {
                waves.remove(waves.size() - 1);
            }
        }

        // Frontier re-evaluation: up to 600 queued cells per tick, round-robin.
        // A neighbour whose claim reached 0.3 in an active war changes owner.
        FrontierQueue frontier = this.frontier;
        long[] fields;
        // Only the array reference is read under the frontier lock; queueSize is read after it.
        synchronized (frontier) {
            fields = frontier.queue;
        }
        int fn = this.frontier.queueSize;
        int budget = Math.min(fn, 600);
        // lastTouchY serves as the frontier cursor here. With 1000 queued cells and the cursor at
        // 800, this tick visits 800..999 then 0..399, and the cursor ends at 400.
        if (lastTouchY >= fn) lastTouchY = 0;
        int fp = lastTouchY;
        // An empty queue gives a budget of 0, so the modulo below never runs with fn == 0.
        for (int fstep = 0; fstep < budget; fstep++) {
            long pk = fields[(fp + fstep) % fn];
            int hx = (int) (pk >> 32);
            int hy = (int) (pk & 0xffffffffL);
            // The key packs x in the high 32 bits and y in the low 32. Entries outside the grid
            // are skipped, not removed.
            if (hx < 0 || hx >= width || hy < 0 || hy >= height) continue;
            for (int di = 0; di < 4; di++) {
                int[] offset = NEIGHBOR_OFFSETS[di];
                int nx = offset[0] + hx;
                int ny = hy + offset[1];
                if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                int oC = ownerGrid[ny][nx];
                if (oC != -1 && strengths[ny][nx] >= 0.3f) {
                    int tC = claimGrid[ny][nx];
                    // The claim holder must differ from the owner and be at war with it in that
                    // order (claimer, owner). Unowned cells (-1) never change hands here.
                    if (tC != -1 && tC != oC && isActiveAt(tC, oC)) {
                        int contestedAt = contested[ny][nx];
                        if (contestedAt <= 0 || tickCount - contestedAt >= 3) {
                            changeTileOwner(nx, ny, tC, oC, null);
                        }
                    }
                }
            }
        }
        lastTouchY = (fp + budget) % Math.max(1, fn);

        // Claim-strength decay on alternate ticks, per 64x64 chunk. Chunks with
        // no strength left are dropped from the dirty set.
        decayPhase = !decayPhase;
        // Decay runs every other tick. Each pass multiplies by about 0.970: 1.0 becomes 0.970, 0.5
        // becomes 0.485.
        if (decayPhase) {
            Iterator<Long> chunksIt = dirtyChunks.iterator();
            while (chunksIt.hasNext()) {
                Long chunkKey = chunksIt.next();
                int cx = (int) (chunkKey >> 32);
                int cy = (int) (chunkKey & 0xFFFFFFFFL);
                // Chunk (2, 1) covers x 128..191 and y 64..127. Edge chunks are clipped to the
                // grid.
                int x0 = cx * 64;
                int y0 = cy * 64;
                int x1 = Math.min(x0 + 64, width);
                int y1 = Math.min(y0 + 64, height);
                boolean anyAlive = false;
                for (int yi = y0; yi < y1; yi++) {
                    for (int xi = x0; xi < x1; xi++) {
                        float sv = strengths[yi][xi];
                        if (sv > 1.0f) sv = 1.0f;
                        if (sv > 0.001f) {
                            sv *= 0.97022504f;
                            // A cell decayed below 0.01 loses its claim, the same release rule the
                            // heal steps use.
                            if (sv < 0.01f) {
                                claimGrid[yi][xi] = -1;
                                sv = 0f;
                            } else {
                                anyAlive = true;
                            }
                        }
                        strengths[yi][xi] = sv;
                    }
                }
                // A chunk leaves the dirty set once no cell in it holds strength of 0.01 or more.
                if (!anyAlive) chunksIt.remove();
            }
        }
    }

    public final void syncOriginalGrid(HashSet colors) {
        if (deferredColors.isEmpty()) return;
        HashSet scan = new HashSet();
        // A null argument syncs every deferred colour. Requested colours that are not deferred are
        // ignored.
        if (colors == null) {
            scan.addAll(deferredColors);
            deferredColors.clear();
        } else {
            Iterator it = colors.iterator();
            while (it.hasNext()) {
                Integer cid = (Integer) it.next();
                if (deferredColors.remove(cid)) {
                    scan.add(cid);
                }
            }
        }
        if (scan.isEmpty()) return;

        HashMap pendingBySumColor = new HashMap();
        Iterator it2 = scan.iterator();
        while (it2.hasNext()) {
            Integer cid = (Integer) it2.next();
            // Colours without cells are left out of the map but stay in scan.
            Set cells = (Set) byColor.getOrDefault(cid, Collections.emptySet());
            if (!cells.isEmpty()) {
                pendingBySumColor.put(cid, cells);
            }
        }

        GridSyncTask task = new GridSyncTask(this, pendingBySumColor, scan);
        // Runs on the executor. The deferred colours are already cleared when this returns, before
        // the sync has run.
        executor.execute(task);
        ConsoleScope.log.info("WarManager", "Deferred originalGrid sync queued (bg) for " + scan.size() + " colors");
    }

    public final void scheduleNeighborCacheBuild() {
        // paused doubles as the in-flight flag, so a call made while a build is running is
        // ignored. Both exits reset it.
        if (paused) return;
        paused = true;
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (cancelled) {
                    paused = false;
                    return;
                }
                try {
                    HashMap fresh = WarManager.buildNeighborCache(WarManager.this);
                    // The volatile field is swapped for a whole new map; readers see either the
                    // old map or the new one.
                    bordersByNation = fresh;
                } catch (Exception e) {
                    // On failure the previous neighbour map stays in place.
                    ConsoleScope.log.warn("WarManager", "Async neighbor cache build failed: " + e.getMessage());
                } finally {
                    paused = false;
                }
            }
        });
    }

    public final boolean isActiveAt(int c1, int c2) {
        long key = packCoords(c1, c2);
        War war = warIndex.get(key);
        // The key is ordered (c1, c2). A halted war counts as inactive; frozen and ceasefire wars
        // still count here.
        return war != null && !war.halted;
    }

    public final void updateNeighborColors(int color) {
        if (regionGrid == null) return;
        // The old entry is dropped first, so a colour with no cells or no region neighbours ends
        // with no entry.
        adjacentRegions.remove(Integer.valueOf(color));
        Set cells = (Set) byColor.get(color);
        if (cells == null || cells.isEmpty()) return;

        HashSet neighbors = new HashSet();
        Iterator it = cells.iterator();
        while (it.hasNext()) {
            long key = ((Long) it.next()).longValue();
            int x = (int) ((key >> 32) & 0xFFFFFFFFL);
            int y = (int) (key & 0xFFFFFFFFL);
            if (x > 0 && regionGrid[y][x - 1] > 0) neighbors.add(Integer.valueOf(regionGrid[y][x - 1]));
            if (x < width - 1 && regionGrid[y][x + 1] > 0) neighbors.add(Integer.valueOf(regionGrid[y][x + 1]));
            if (y > 0 && regionGrid[y - 1][x] > 0) neighbors.add(Integer.valueOf(regionGrid[y - 1][x]));
            if (y < height - 1 && regionGrid[y + 1][x] > 0) neighbors.add(Integer.valueOf(regionGrid[y + 1][x]));
        }
        if (!neighbors.isEmpty()) {
            adjacentRegions.put(Integer.valueOf(color), neighbors);
        }
    }

    public final void addClicks(int color, int x, int y, int amount) {
        // x and y must lie inside the grid; only a cell the colour owns takes clicks.
        if (ownerGrid[y][x] != color) return;
        CopyOnWriteArrayList cl = bases;
        // Merge into the nearest cannon of this colour within 20 cells, else place a new one.
        Cannon best = null;
        float bestDist = Float.MAX_VALUE;
        Iterator it = cl.iterator();
        while (it.hasNext()) {
            Cannon c = (Cannon) it.next();
            if (c.ownerColorKey != color) continue;
            float dx = c.x - x;
            float dy = c.y - y;
            float d = dy * dy + dx * dx;
            // 400 is 20 squared. On equal distance the first cannon found wins.
            if (d > 400f) continue;
            if (d < bestDist) { bestDist = d; best = c; }
        }
        if (best != null) {
            int nc = best.clicks + amount;
            best.clicks = nc;
            // A merge caps clicks at 3200; a new cannon takes the amount as given.
            if (nc > 3200) best.clicks = 3200;
        } else {
            cl.add(new Cannon(x, y, color, amount));
        }
    }

    public final void rebuildColorIndex() {
        // Recompute country sizes and the per-colour cell index from one grid pass.
        Iterator sIt = countries.values().iterator();
        while (sIt.hasNext()) ((CountryTemplate) sIt.next()).tileCount = 0;
        byColor.clear();
        for (int yi = 0; yi < height; yi++) {
            for (int xi = 0; xi < width; xi++) {
                int o = ownerGrid[yi][xi];
                // Both 0 and -1 count as no owner and are left out of the index.
                if (o != 0 && o != -1) {
                    CountryTemplate s = (CountryTemplate) countries.get(o);
                    if (s != null) s.tileCount++;
                    Set os = (Set) byColor.computeIfAbsent(o, new CollectionFactory(13));
                    os.add(packCell(xi, yi));
                }
            }
        }
        // Same index over the original ownership grid.
        borderCells.clear();
        // Without an original grid the second index stays empty.
        if (originalGrid != null) {
            for (int yi = 0; yi < height; yi++) {
                for (int xi = 0; xi < width; xi++) {
                    int c = originalGrid[yi][xi];
                    if (c != 0 && c != -1) {
                        Set cb = (Set) borderCells.computeIfAbsent(c, new CollectionFactory(14));
                        cb.add(packCell(xi, yi));
                    }
                }
            }
        }
        chunkIndexDirty = true;
    }
}
