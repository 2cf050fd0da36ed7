package app.war;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.AppContext;
import app.util.PolygonRebuilder;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Grids are indexed [y][x], and cell sets use the long key (x << 32) | y. For example, x=5 and y=7
 * give 21474836487.
 */
public final class WarManager {
    /**
     * Four-neighbour {dx, dy} offsets; diagonal cells never count as adjacent.
     */
    public static final int[][] DIRECTIONS = new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
    public float[][] strengths;
    public int[][] claimGrid;
    public int[][] ownerGrid;
    public int[][] contested;
    public int width;
    public int height;
    public int[][] ownerGrid2;
    public int[][] baseGrid;
    public HashMap countries;
    public int[][] oceanBodies;
    public final ArrayList wars = new ArrayList<>();
    public volatile HashMap bordersByNation = new HashMap<>();
    public volatile boolean paused = false;
    public boolean suppressDeltas = false;
    public final ArrayList history = new ArrayList<>();
    public float accumulatedTime = 0.0F;
    public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();
    public final HashMap adjacentRegions;
    public final CopyOnWriteArrayList armies;
    public final HashSet borderCells;
    public final HashSet borderCells2;
    public int generation;
    public int lastTouchY;
    public final PolygonRebuilder random;
    public final HashMap centroids;
    public final Set<Long> dirtyChunks;
    public float logTimer;
    public int captureCount;
    public final LruGridCache lruCache;
    public final Set<Integer> activeCountries;
    public final HashMap borderMap;
    public final Set<Integer> changedColors;
    public final Set<Long> chunkChanges;
    public final ConcurrentLinkedDeque<Long> chunkQueue;
    public final HashMap cellsByColor;
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueue;
    public final AtomicInteger deltaCount;
    public final Set<Integer> changedNations;

    /**
     * Starts every marker of this colour that is planned or has fewer clicks than planned.
     * Clearing planned and setting building means a marker cannot be started twice.
     */
    public final void startPlannedBuilds(int ownerColor) {
        Iterator it = this.armies.iterator();
        while (it.hasNext()) {
            ClickMarker marker = (ClickMarker) it.next();
            if (marker.ownerColorKey == ownerColor && (marker.planned || marker.plannedClicks > marker.clicks) && !marker.building) {
                marker.building = true;
                marker.planned = false;
                marker.buildTimer = 0.0F;
                AppContext.log.info("WarManager", "Started building planned fort at " + marker.x + "," + marker.y + " clicks=" + marker.clicks + " target=" + marker.plannedClicks + " clicks");
            }
        }
    }

    /// Claims unowned water cells within the radius that connect to the player's coast or existing water claims
    public final void claimRadius(int playerId, int centerX, int centerY, int radius) {
        // Missing grids or an unknown player make the call do nothing.
        if (this.ownerGrid2 == null || this.ownerGrid == null || this.countries == null || !this.countries.containsKey(playerId)) return;
        // An id of 0 means no sizeable ocean body was found at or beside the centre. The body
        // filter and adjacency check below are then skipped.
        int oceanId = 0;
        if (centerX >= 0 && centerX < width && centerY >= 0 && centerY < height) {
            if (ownerGrid2[centerY][centerX] == -1 && this.oceanBodies != null) {
                oceanId = this.oceanBodies[centerY][centerX];
            }
            if (oceanId == 0 && this.oceanBodies != null) {
                for (int[] dir : DIRECTIONS) {
                    int nx = centerX + dir[0];
                    int ny = centerY + dir[1];
                    if (nx >= 0 && nx < width && ny >= 0 && ny < height && ownerGrid2[ny][nx] == -1) {
                        int oid = this.oceanBodies[ny][nx];
                        if (oid > 0) {
                            oceanId = oid;
                            break;
                        }
                    }
                }
            }
        }
        // The player may only claim inside a body that rebuildNeighbours recorded as touching its
        // cells. A colour without an entry is refused.
        if (oceanId != 0) {
            Set adj = (Set) this.adjacentRegions.get(playerId);
            if (adj == null || !adj.contains(oceanId)) return;
        }
        // With radius 3, radiusSq is 9. (cx+2, cy+2) gives 8 and is inside; (cx+3, cy+1) gives 10
        // and is outside.
        int radiusSq = radius * radius;
        int minX = Math.max(0, centerX - radius);
        int maxX = Math.min(width - 1, centerX + radius);
        int minY = Math.max(0, centerY - radius);
        int maxY = Math.min(height - 1, centerY + radius);

        ArrayDeque queue = new ArrayDeque();
        HashSet visited = new HashSet();

        for (int y = minY; y <= maxY; y++) {
            int dy = y - centerY;
            for (int x = minX; x <= maxX; x++) {
                int dx = x - centerX;
                // Seeds come from the player's coastal cells and from water the player already
                // claimed. A cell must be unset in both grids to be queued.
                if (dx * dx + dy * dy <= radiusSq && (oceanId == 0 || this.oceanBodies == null || this.oceanBodies[y][x] == oceanId)) {
                    if (ownerGrid2[y][x] == playerId) {
                        for (int[] dir : DIRECTIONS) {
                            int nx = x + dir[0];
                            int ny = y + dir[1];
                            if (nx >= 0 && nx < width && ny >= 0 && ny < height && ownerGrid2[ny][nx] == -1) {
                                // Once one water neighbour is found, every unclaimed water
                                // neighbour inside the box is seeded, not just that one.
                                for (int[] dir2 : DIRECTIONS) {
                                    int sx = x + dir2[0];
                                    int sy = y + dir2[1];
                                    if (sx >= minX && sx <= maxX && sy >= minY && sy <= maxY && sx >= 0 && sx < width && sy >= 0 && sy < height
                                        && ownerGrid2[sy][sx] == -1 && ownerGrid[sy][sx] == -1) {
                                        long key = ((long)sx << 32) | (sy & 0xFFFFFFFFL);
                                        if (visited.add(key)) queue.add(new int[]{sx, sy});
                                    }
                                }
                                break; // found an adjacent water cell — no need to check other directions
                            }
                        }
                    }
                    if (ownerGrid2[y][x] == -1 && ownerGrid[y][x] == playerId) {
                        for (int[] dir : DIRECTIONS) {
                            int nx = x + dir[0];
                            int ny = y + dir[1];
                            if (nx >= minX && nx <= maxX && ny >= minY && ny <= maxY && nx >= 0 && nx < width && ny >= 0 && ny < height
                                && ownerGrid2[ny][nx] == -1 && ownerGrid[ny][nx] == -1) {
                                long key = ((long)nx << 32) | (ny & 0xFFFFFFFFL);
                                if (visited.add(key)) queue.add(new int[]{nx, ny});
                            }
                        }
                    }
                }
            }
        }

        // Cells are queued by bounding box only, so the circle and body tests run again here. A
        // dropped cell does not spread further.
        while (!queue.isEmpty()) {
            int[] pos = (int[]) queue.poll();
            int x = pos[0], y = pos[1];
            int dx = x - centerX, dy = y - centerY;
            if (dx * dx + dy * dy > radiusSq) continue;
            if (oceanId != 0 && this.oceanBodies != null && this.oceanBodies[y][x] != oceanId) continue;
            if (ownerGrid2[y][x] != -1 || ownerGrid[y][x] != -1) continue;
            setTileColor(x, y, playerId);
            for (int[] dir : DIRECTIONS) {
                int nx = x + dir[0];
                int ny = y + dir[1];
                if (nx >= minX && nx <= maxX && ny >= minY && ny <= maxY && nx >= 0 && nx < width && ny >= 0 && ny < height
                    && ownerGrid2[ny][nx] == -1 && ownerGrid[ny][nx] == -1) {
                    long key = ((long)nx << 32) | (ny & 0xFFFFFFFFL);
                    if (visited.add(key)) queue.add(new int[]{nx, ny});
                }
            }
        }
    }

    /// Resets the base owner of both colours' cells to their current owner,
    /// skipping cells whose base or current owner is a third colour still at war.
    public final void mergeOwners(int keep, int remove) {
        // Collect the colours of other ongoing wars once for both loops
        HashSet<Integer> neighbors = new HashSet<>();
        // Collects colours from wars whose enabled flag is false, except the two colours being
        // merged.
        for (War w : (ArrayList<War>) wars) {
            if (w.enabled) continue;
            neighbors.add(w.from.color);
            neighbors.add(w.to.color);
        }
        neighbors.remove(keep);
        neighbors.remove(remove);

        Set<Long> aTiles = (Set<Long>) cellsByColor.getOrDefault(keep, Collections.emptySet());
        for (Long key : aTiles) {
            int x = (int)(key >> 32), y = (int)(key & 0xFFFFFFFF);
            int baseOwner = baseGrid[y][x];
            // When no such war exists, every cell of both colours is reset.
            if (!neighbors.isEmpty() && ((neighbors.contains(baseOwner) && baseOwner != keep && baseOwner != remove)
                || (neighbors.contains(ownerGrid2[y][x]) && ownerGrid2[y][x] != keep && ownerGrid2[y][x] != remove))) continue;
            // The base owner becomes the current owner, and claim strength, claimant and contest
            // state are cleared.
            baseGrid[y][x] = ownerGrid2[y][x];
            markTileDirty(x, y);
            strengths[y][x] = 0.0F;
            claimGrid[y][x] = -1;
            contested[y][x] = 0;
        }

        Set<Long> bTiles = (Set<Long>) cellsByColor.getOrDefault(remove, Collections.emptySet());
        for (Long key : bTiles) {
            int x = (int)(key >> 32), y = (int)(key & 0xFFFFFFFF);
            int baseOwner = baseGrid[y][x];
            if (!neighbors.isEmpty() && ((neighbors.contains(baseOwner) && baseOwner != keep && baseOwner != remove)
                || (neighbors.contains(ownerGrid2[y][x]) && ownerGrid2[y][x] != keep && ownerGrid2[y][x] != remove))) continue;
            baseGrid[y][x] = ownerGrid2[y][x];
            markTileDirty(x, y);
            strengths[y][x] = 0.0F;
            claimGrid[y][x] = -1;
            contested[y][x] = 0;
        }

        dirtyColors.add(keep);
        dirtyColors.add(remove);
    }

    /// Splits the dirty chunks into those still active and those that have settled.
    public final void refreshChunkStates() {
        boolean hasEnemies = false;
        for (War w : (ArrayList<War>) wars) {
            if (!w.enabled) { hasEnemies = true; break; }
        }
        // Returns early only when no war has enabled false and no chunk is dirty.
        if (!hasEnemies && this.dirtyChunks.isEmpty()) return;

        // Only check dirty chunks (incremental)
        HashSet toRemove = this.borderCells;
        toRemove.clear();
        HashSet inactive = this.borderCells2;
        inactive.clear();

        // Only iterate on dirty chunks, not all chunks
        for (Long coord : this.dirtyChunks) {
            int cx = (int)(coord >> 32), cy = (int)(coord & 0xFFFFFFFF);
            // Chunks are 64 cells square and clipped at the map edge. Chunk (2, 1) covers x
            // 128..191 and y 64..127.
            int startX = cx * 64, endX = Math.min(startX + 64, width);
            int startY = cy * 64, endY = Math.min(startY + 64, height);
            boolean hasContested = false;
            for (int y = startY; y < endY && !hasContested; y++) {
                for (int x = startX; x < endX; x++) {
                    // A chunk stays active while any cell has a claim above 0.01 strength, or has
                    // any ownerGrid value other than -1.
                    if ((this.strengths[y][x] > 0.01F && this.claimGrid[y][x] != -1) || this.ownerGrid[y][x] != -1) { hasContested = true; break; }
                }
            }
            if (hasContested) toRemove.add(coord); else inactive.add(coord);
        }
        // Settled chunks are handed to chunkChanges once. Active chunks stay dirty for the next
        // call.
        this.chunkChanges.addAll(inactive);
        this.dirtyChunks.clear();
        this.dirtyChunks.addAll(toRemove);
    }

    /// Moves the given cells from one colour to another and updates centroids, cell counts and dirty state.
    public final void transferTiles(int to, int from, Set<Long> tiles) {
        // Nothing is moved if the source colour has no cell set.
        if (tiles == null || tiles.isEmpty()) return;
        Set<Long> fromTiles = (Set<Long>) cellsByColor.get(from);
        if (fromTiles == null) return;
        Set<Long> toTiles = (Set<Long>) cellsByColor.computeIfAbsent(to, k -> new HashSet<>());
        float[] near = (float[]) centroids.get(to);
        // Rebuilds the target's coordinate sums from its centroid times cellCount. For example,
        // centroid (10, 20) with 4 cells gives sums 40 and 80; adding (15, 25) gives the new
        // centroid (11, 21). If the country is absent, the centroid is taken from the moved cells
        // alone.
        long sumX = 0, sumY = 0, count = 0;
        if (near != null) {
            CountryTemplate c = (CountryTemplate) countries.get(to);
            if (c != null) { count = c.cellCount; sumX = (long)(near[0] * count); sumY = (long)(near[1] * count); }
        }
        int moved = 0, minCX = Integer.MAX_VALUE, minCY = Integer.MAX_VALUE, maxCX = 0, maxCY = 0;

        for (Long key : tiles) {
            int x = (int)(key >> 32), y = (int)(key & 0xFFFFFFFF);
            // Cells no longer owned by from are skipped and not counted as moved.
            if (ownerGrid2[y][x] != from) continue;
            ownerGrid2[y][x] = to;
            baseGrid[y][x] = to; strengths[y][x] = 0.0F; claimGrid[y][x] = -1; contested[y][x] = 0;
            if (!suppressDeltas) { deltaQueue.add(new WorldStateSnapshot.TerritoryDelta(x, y, to)); deltaCount.incrementAndGet(); }

            toTiles.add(key);
            fromTiles.remove(key); moved++;
            int cx = x / 64, cy = y / 64;
            if (cx < minCX) minCX = cx; if (cx > maxCX) maxCX = cx;
            if (cy < minCY) minCY = cy; if (cy > maxCY) maxCY = cy;
            sumX += x; sumY += y; count++;
        }
        if (moved > 0) {
            // Marks every 64-cell chunk in the rectangle spanned by the moved cells, including
            // chunks between them.
            markRectDirty(minCX, minCY, maxCX, maxCY, this.chunkQueue);
            if (count > 0) this.centroids.put(to, new float[]{sumX / (float) count, sumY / (float) count});
            long sumX2 = 0, sumY2 = 0, cnt = 0;
            // The source centroid is recomputed from all of its remaining cells. A colour left
            // with no cells loses its centroid.
            for (Long t : fromTiles) { sumX2 += (int)(t >> 32); sumY2 += (int)(t & 0xFFFFFFFF); cnt++; }
            if (cnt > 0) this.centroids.put(from, new float[]{sumX2 / (float)cnt, sumY2 / (float)cnt});
            else this.centroids.remove(from);
            CountryTemplate fromCon = (CountryTemplate) this.countries.get(from), toCon = (CountryTemplate) this.countries.get(to);
            // The count is clamped so it never goes below zero.
            if (fromCon != null) fromCon.cellCount = Math.max(0, fromCon.cellCount - moved);
            if (toCon != null) toCon.cellCount += moved;
            this.activeCountries.add(to); this.activeCountries.add(from);
            this.changedColors.add(to); this.changedColors.add(from);
            scheduleNeighborCacheBuild();
            dirtyColors.add(to); dirtyColors.add(from);
            markOwnerDirty(to); markOwnerDirty(from);
        }
    }

    public final void markAllOwnersDirty() {
        changedNations.addAll(countries.keySet());
    }

    /// Maps each colour to the ocean bodies that touch its cells.
    public final void rebuildNeighbours() {
        // The map is cleared in place, so holders of adjacentRegions see the rebuilt contents.
        HashMap result = this.adjacentRegions;
        result.clear();
        for (Map.Entry entry : (Set<Map.Entry>) cellsByColor.entrySet()) {
            int color = (Integer) entry.getKey();
            HashSet neighbors = new HashSet<>();
            for (Long key : (Set<Long>) entry.getValue()) {
                int x = (int)(key >> 32), y = (int)(key & 0xFFFFFFFF);
                // Only positive ids count. Land (0) and small bodies (-1) are never recorded as
                // neighbours.
                if (x > 0) { int r = this.oceanBodies[y][x - 1]; if (r > 0) neighbors.add(r); }
                if (x < width - 1) { int r = this.oceanBodies[y][x + 1]; if (r > 0) neighbors.add(r); }
                if (y > 0) { int r = this.oceanBodies[y - 1][x]; if (r > 0) neighbors.add(r); }
                if (y < height - 1) { int r = this.oceanBodies[y + 1][x]; if (r > 0) neighbors.add(r); }
            }
            // A colour with no adjacent body gets no entry, which makes claimRadius refuse any
            // claim into a sizeable body.
            if (!neighbors.isEmpty()) result.put(color, neighbors);
        }
    }

    public final void markOwnerDirty(int color) {
        changedNations.add(color);
    }

    /// Only ocean cells form bodies.
    public final void computeOceanBodies() {
        // A fresh array is built on every call. Kept body ids start at 1, and 0 means a cell is
        // not water or not yet labelled.
        int[][] bodies = new int[this.height][width];
        this.oceanBodies = bodies;
        Deque q = new ArrayDeque();
        List tmp = new ArrayList();
        int next = 1;
        for (int sy = 0; sy < this.height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                // Only cells with ownerGrid2 -1 are flooded, and each cell is labelled once.
                if (this.ownerGrid2[sy][sx] != -1 || bodies[sy][sx] != 0) continue;
                int id = next++;
                bodies[sy][sx] = id;
                q.add(new int[]{sx, sy});
                tmp.clear();
                while (!q.isEmpty()) {
                    int[] pos = (int[]) q.poll(); int x = pos[0], y = pos[1]; tmp.add(pos);
                    if (x > 0 && this.ownerGrid2[y][x - 1] == -1 && bodies[y][x - 1] == 0) { bodies[y][x - 1] = id; q.add(new int[]{x - 1, y}); }
                    if (x < width - 1 && this.ownerGrid2[y][x + 1] == -1 && bodies[y][x + 1] == 0) { bodies[y][x + 1] = id; q.add(new int[]{x + 1, y}); }
                    if (y > 0 && this.ownerGrid2[y - 1][x] == -1 && bodies[y - 1][x] == 0) { bodies[y - 1][x] = id; q.add(new int[]{x, y - 1}); }
                    if (y < this.height - 1 && this.ownerGrid2[y + 1][x] == -1 && bodies[y + 1][x] == 0) { bodies[y + 1][x] = id; q.add(new int[]{x, y + 1}); }
                }
                // Bodies under 3000 cells are marked -1 and not counted
                if (tmp.size() < 3000) {
                    // The -1 label stops the cells being flooded again, and next-- lets the
                    // following body reuse the id. Kept ids therefore stay 1..next-1. For example,
                    // bodies of 5000, 200 and 4000 cells get ids 1, -1 and 2.
                    for (int[] c : (List<int[]>) tmp) bodies[c[1]][c[0]] = -1;
                    next--;
                }
            }
        }
        AppContext.log.info("WarManager", "Computed " + (next - 1) + " distinct navigable ocean bodies.");
    }
}
