package app.war;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import core.AppContext;
import app.growth.TerrainManager;
import app.growth.TerrainType;
import app.util.Accumulator;
import util.Registry;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/** Holds the territory grids of the war map and updates them when wars end. */
public final class WarManager {

    /**
     * Each thread starts with a null grid.
     */
    public static final ThreadLocal<int[][]> INT_GRID_LOCAL = new ThreadLocal<int[][]>() {
        @Override
        public final int[][] initialValue() {
            return null;
        }
    };

    /**
     * Each thread starts with the value 1.
     */
    public static final ThreadLocal<Integer> INT_VALUE_LOCAL = new ThreadLocal<Integer>() {
        @Override
        public final Integer initialValue() {
            return 1;
        }
    };

    /**
     * Upper bound on pending territory deltas before the queue is dropped.
     */
    private static final int DELTA_QUEUE_CAP = 5000;

    public float[][] strengths;
    public int[][] claimGrid;     // claim owner per pixel, -1 when unclaimed
    public int[][] contested;
    public TerrainManager mapData;
    public int width;
    public int height;
    public int[][] regionGrid;
    public int[][] ownerGrid2;    // current owner per pixel
    public int[][] baseGrid;      // static colour layer
    public HashMap countries;     // colour -> CellInfo
    public String name = "";
    public final HashMap byKey = new HashMap<>();
    public final HashMap byIndex = new HashMap<>();
    public final ArrayList wars = new ArrayList<>();
    public int nextId = 1;
    public int selected = -1;
    public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();
    public final HashMap<Integer, List<ClickMarker>> clusters;
    public int counter;
    public final Registry registry;
    public final HashMap centroids;
    public final Set<Long> dirtyChunks;
    public final ConcurrentLinkedDeque<Long> chunkQueue;
    public final HashMap cellsByColor;
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueue;
    public final AtomicInteger deltaCount;
    public volatile boolean rebuilding;
    public final Set<Integer> deferredColors;

    /**
     * Background work after peace between two colours: clears their claims in dirty chunks, syncs the base grid,
     * smooths their shared border and rebuilds their cell sets, counts and centroids.
     */
    public static void makePeace(WarManager warManager, int colorA, int colorB) {
        HashMap warManagercellsByColor = warManager.cellsByColor;
        long startMs = System.currentTimeMillis();


        // Collects both colours of every other war entry whose enabled flag is false. The A-B pair
        // itself is excluded in either direction. If the scan throws, the set keeps whatever it
        // had gathered so far.
        HashSet<Integer> colorsAtWarWithOthers = new HashSet<Integer>();
        try {
            for (int i = 0; i < warManager.wars.size(); i++) {
                War war = (War) warManager.wars.get(i);
                if (war != null && !war.enabled) {
                    int a = war.from.node;
                    int b = war.to.node;
                    if (!(a == colorA && b == colorB) && !(a == colorB && b == colorA)) {
                        colorsAtWarWithOthers.add(Integer.valueOf(a));
                        colorsAtWarWithOthers.add(Integer.valueOf(b));
                    }
                }
            }
        } catch (Exception e) {
        }


        HashSet<Long> affectedChunks = new HashSet<Long>();
        List<Long> colorAListSnapshot;
        List<Long> colorBListSnapshot;
        try {
            // The cell sets are copied into lists before iterating. If the lookup or copy throws,
            // both lists fall back to empty and no chunk is scrubbed.
            colorAListSnapshot = new ArrayList<Long>((Collection<? extends Long>) warManagercellsByColor.getOrDefault(colorA, Collections.<Long>emptySet()));
            colorBListSnapshot = new ArrayList<Long>((Collection<? extends Long>) warManagercellsByColor.getOrDefault(colorB, Collections.<Long>emptySet()));
        } catch (Exception e) {
            colorAListSnapshot = Collections.<Long>emptyList();
            colorBListSnapshot = Collections.<Long>emptyList();
        }

        for (Long key : colorAListSnapshot) {
            long k = key.longValue();
            int x = (int) (k >> 32);
            int y = (int) (k & 0xFFFFFFFFL);
            // A pixel's chunk is its coordinates divided by 64, packed the same way as a cell. For
            // example, pixel (130, 70) is chunk (2, 1), covering x 128..191 and y 64..127.
            affectedChunks.add(Long.valueOf(((long) (x / 64) << 32) | ((y / 64) & 0xFFFFFFFFL)));
        }
        for (Long key : colorBListSnapshot) {
            long k = key.longValue();
            int x = (int) (k >> 32);
            int y = (int) (k & 0xFFFFFFFFL);
            affectedChunks.add(Long.valueOf(((long) (x / 64) << 32) | ((y / 64) & 0xFFFFFFFFL)));
        }

        Iterator<Long> chunkIt = affectedChunks.iterator();
        while (chunkIt.hasNext()) {
            Long chunkKey = chunkIt.next();
            long ck = chunkKey.longValue();
            // Only chunks already in dirtyChunks are scrubbed. Others keep their claim data.
            if (!warManager.dirtyChunks.contains(chunkKey)) continue;

            int cx = (int) (ck >> 32);
            int cy = (int) (ck & 0xFFFFFFFFL);
            int x0 = cx * 64;
            int y0 = cy * 64;
            // Edge chunks are clipped to the map size.
            int xMax = Math.min(warManager.width, x0 + 64);
            int yMax = Math.min(warManager.height, y0 + 64);

            boolean cleaned = false;
            for (int y = y0; y < yMax; y++) {
                for (int x = x0; x < xMax; x++) {
                    int c = warManager.claimGrid[y][x];
                    if (c == colorA || c == colorB) {

                        int owner   = warManager.ownerGrid2[y][x];
                        int base    = warManager.baseGrid[y][x];
                        // A claim by A or B stays while the pixel's owner or base colour is a
                        // third colour that still appears in another war entry. This keeps that
                        // war's front intact.
                        if (!colorsAtWarWithOthers.isEmpty()) {
                            boolean ownerAtWar    = owner   != colorA && owner   != colorB && colorsAtWarWithOthers.contains(owner);
                            boolean baseAtWar     = base    != colorA && base    != colorB && colorsAtWarWithOthers.contains(base);
                            if (ownerAtWar || baseAtWar) continue;
                        }
                        warManager.strengths[y][x] = 0;
                        warManager.claimGrid[y][x] = -1;
                        warManager.contested[y][x] = 0;
                        cleaned = true;
                    }
                }
            }
            // A chunk is queued only if at least one pixel's claim was cleared.
            if (cleaned) {
                warManager.chunkQueue.add(chunkKey);
            }
        }

        int aCount = 0, bCount = 0;
        long aSumX = 0, aSumY = 0, bSumX = 0, bSumY = 0;
        int aMinY = warManager.height, aMaxY = 0;


        Iterator<Long> aIter = ((Set) warManagercellsByColor.getOrDefault(colorA, Collections.emptySet())).iterator();
        while (aIter.hasNext()) {
            long key = aIter.next().longValue();
            int x = (int) (key >> 32);
            int y = (int) (key & 0xFFFFFFFFL);


            // Counts only cells this colour still owns, so stale keys left in the cell set do not
            // inflate the count or shift the centroid.
            if (warManager.ownerGrid2[y][x] != colorA) continue;

            aCount++;
            aSumX += x;
            aSumY += y;
            if (y < aMinY) aMinY = y;
            if (y > aMaxY) aMaxY = y;
        }
        // The y-range is shared: colour B's cells also widen aMinY and aMaxY, so the later band
        // covers the rows of both colours.
        Iterator<Long> bIter = ((Set) warManagercellsByColor.getOrDefault(colorB, Collections.emptySet())).iterator();
        while (bIter.hasNext()) {
            long key = bIter.next().longValue();
            int x = (int) (key >> 32);
            int y = (int) (key & 0xFFFFFFFFL);


            if (warManager.ownerGrid2[y][x] != colorB) continue;

            bCount++;
            bSumX += x;
            bSumY += y;
            if (y < aMinY) aMinY = y;
            if (y > aMaxY) aMaxY = y;
        }

       // Isolated means hasBlockingEdge is false in both directions. In that case the baseGrid
       // sync is deferred through deferredColors, and the chunks found in the final pass are not
       // queued here.
       boolean isolated = !warManager.hasBlockingEdge(colorA, colorB) && !warManager.hasBlockingEdge(colorB, colorA);

         if (isolated) {
            warManager.deferredColors.add(Integer.valueOf(colorA));
            warManager.deferredColors.add(Integer.valueOf(colorB));
            AppContext.instance.log("WarManager", "Deferring originalGrid sync for colors " + String.format("%06X", new Object[]{Integer.valueOf(colorA)}) + ", " + String.format("%06X", new Object[]{Integer.valueOf(colorB)}) + " until polygon rebuild completes");
        } else {

            Iterator<Long> aIter2 = ((Set) warManagercellsByColor.getOrDefault(colorA, Collections.emptySet())).iterator();
                while (aIter2.hasNext()) {
                    long key = aIter2.next().longValue();
                    int x = (int) (key >> 32);
                    int y = (int) (key & 0xFFFFFFFFL);
                    // Each remaining cell's base colour is set to its current owner, except where
                    // either value is a colour in another war.
                    int base = warManager.baseGrid[y][x];
                    if (!colorsAtWarWithOthers.isEmpty()) {
                        boolean baseAtWar  = colorsAtWarWithOthers.contains(base)   && base   != colorA && base   != colorB;
                        boolean ownAtWar   = colorsAtWarWithOthers.contains(warManager.ownerGrid2[y][x]) && warManager.ownerGrid2[y][x] != colorA && warManager.ownerGrid2[y][x] != colorB;
                        if (baseAtWar || ownAtWar) continue;
                    }
                    warManager.baseGrid[y][x] = warManager.ownerGrid2[y][x];
                }


                Iterator<Long> bIter2 = ((Set) warManagercellsByColor.getOrDefault(colorB, Collections.emptySet())).iterator();
                while (bIter2.hasNext()) {
                    long key = bIter2.next().longValue();
                    int x = (int) (key >> 32);
                    int y = (int) (key & 0xFFFFFFFFL);
                    int base = warManager.baseGrid[y][x];
                    if (!colorsAtWarWithOthers.isEmpty()) {
                        boolean baseAtWar  = colorsAtWarWithOthers.contains(base)   && base   != colorA && base   != colorB;
                        boolean ownAtWar   = colorsAtWarWithOthers.contains(warManager.ownerGrid2[y][x]) && warManager.ownerGrid2[y][x] != colorA && warManager.ownerGrid2[y][x] != colorB;
                        if (baseAtWar || ownAtWar) continue;
                    }
                    warManager.baseGrid[y][x] = warManager.ownerGrid2[y][x];
                }
            }

        CellInfo faction1AtWar = (CellInfo) warManager.countries.get(Integer.valueOf(colorA));
        CellInfo faction2AtWar = (CellInfo) warManager.countries.get(Integer.valueOf(colorB));
            if (faction1AtWar != null) {
                faction1AtWar.cellCount = aCount;
                faction1AtWar.baseCellCount = aCount;
            }
            if (faction2AtWar != null) {
                faction2AtWar.cellCount = bCount;
                faction2AtWar.baseCellCount = bCount;
            }
            if (aCount > 0) {
                warManager.centroids.put(Integer.valueOf(colorA), new float[]{(float) aSumX / aCount, (float) aSumY / aCount});
            }
            if (bCount > 0) {
                warManager.centroids.put(Integer.valueOf(colorB), new float[]{(float) bSumX / bCount, (float) bSumY / bCount});
            }


            // BLEND is both the padding added around the colours' rows and the half-width of the
            // 7x7 smoothing window.
            int BLEND = 3;
            int snapMinY = Math.max(0, aMinY - BLEND);
            int snapMaxY = Math.min(warManager.height - 1, aMaxY + BLEND);

        // Isolated peace keeps a copy of the owner rows so the base grid is not synced yet
        int[][] snapshot = null;
        // The snapshot covers the same row band as minY..maxY below, so the delta pass can index
        // it with y - minY.
        if (isolated) {
            snapshot = new int[snapMaxY - snapMinY + 1][];
                for (int y = snapMinY; y <= snapMaxY; y++) {
                    snapshot[y - snapMinY] = new int[warManager.width];
                    System.arraycopy(warManager.ownerGrid2[y], 0, snapshot[y - snapMinY], 0, warManager.width);
                }
            }

       long smoothStart = System.currentTimeMillis();
            // With no cells of either colour and a height of at least 7, aMinY stays at height and
            // aMaxY at 0, so the band is empty and smoothing is skipped.
            int minY = Math.max(0, aMinY - BLEND);
            int maxY = Math.min(warManager.height - 1, aMaxY + BLEND);
            int regionH = maxY - minY + 1;
            
            if (regionH > 0) {
                // Indexed by row offset from minY, with the full map width.
                boolean[][] isBorderPixel = new boolean[regionH][warManager.width];
                int borderCount = 0;
                
                
                for (int y = minY; y <= maxY; y++) {
                    for (int x = 0; x < warManager.width; x++) {
                        int owner = warManager.ownerGrid2[y][x];
                        if (owner != colorA && owner != colorB) continue;
                        
                        int base = warManager.baseGrid[y][x];
                        if (!colorsAtWarWithOthers.isEmpty()) {
                            boolean baseAtWar = colorsAtWarWithOthers.contains(base) && base != colorA && base != colorB;
                            if (baseAtWar) continue;
                        }
                        
                        // A border pixel has a 4-neighbour owned by the other colour of the pair.
                        // Every A or B pixel within 3 rows and columns of it becomes a candidate,
                        // clipped to the band.
                        int otherColor = (owner == colorA) ? colorB : colorA;
                        boolean isBorder = 
                            (x > 0 && warManager.ownerGrid2[y][x - 1] == otherColor) ||
                            (x < warManager.width - 1 && warManager.ownerGrid2[y][x + 1] == otherColor) ||
                            (y > 0 && warManager.ownerGrid2[y - 1][x] == otherColor) ||
                            (y < warManager.height - 1 && warManager.ownerGrid2[y + 1][x] == otherColor);
                        
                        if (isBorder) {
                            for (int dy = -BLEND; dy <= BLEND; dy++) {
                                int ny = y + dy;
                                if (ny < minY || ny > maxY) continue;
                                for (int dx = -BLEND; dx <= BLEND; dx++) {
                                    int nx = x + dx;
                                    if (nx < 0 || nx >= warManager.width) continue;
                                    int nc = warManager.ownerGrid2[ny][nx];
                                    if (nc == colorA || nc == colorB) {
                                        if (!isBorderPixel[ny - minY][nx]) {
                                            isBorderPixel[ny - minY][nx] = true;
                                            borderCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (borderCount == 0) {
                    AppContext.instance.log("WarManager", "Border smoothing: no border pixels found");
                } else {
                    
                    // isBorderPixel dedupes marks, so the candidate count never exceeds
                    // borderCount and these arrays never overflow.
                    int[] candidateX = new int[borderCount];
                    int[] candidateY = new int[borderCount];
                    int[] candidateNewColor = new int[borderCount];
                    int candidateCount = 0;
                    
                    
                    for (int y = minY; y <= maxY; y++) {
                        int rowOffset = y - minY;
                        for (int x = 0; x < warManager.width; x++) {
                            if (!isBorderPixel[rowOffset][x]) continue;
                            
                            
                            int currentOwner = warManager.ownerGrid2[y][x];
                            int targetColor = currentOwner;
                            
                            
                            int searchMinY = Math.max(minY, y - BLEND);
                            int searchMaxY = Math.min(maxY, y + BLEND);
                            int searchMinX = Math.max(0, x - BLEND);
                            int searchMaxX = Math.min(warManager.width - 1, x + BLEND);
                            
                            float aInfluence = 0;
                            float bInfluence = 0;
                            
                            for (int sy = searchMinY; sy <= searchMaxY; sy++) {
                                // Influence reads ownerGrid2 before any candidate is written back,
                                // so every decision in this pass sees the pre-smoothing state and
                                // does not depend on scan order.
                                int[] originalRow = warManager.ownerGrid2[sy];
                                for (int sx = searchMinX; sx <= searchMaxX; sx++) {
                                    int nc = originalRow[sx];
                                    if (nc != colorA && nc != colorB) continue;
                                    
                                    float terrainWeight = 1.0f;
                                    // Without loaded terrain data, every pixel in the window
                                    // counts fully.
                                    if (warManager.mapData != null && warManager.mapData.loaded) {
                                        TerrainType borderTerrain = warManager.mapData.getTerrainAt(x, y);
                                        TerrainType neighborTerrain = warManager.mapData.getTerrainAt(sx, sy);
                                        
                                        // Integer division picks the midpoint. If the neighbour is
                                        // the pixel itself, the midpoint is the pixel, and its
                                        // terrain is reused instead of being looked up again.
                                        int midX = (x + sx) / 2;
                                        int midY = (y + sy) / 2;
                                        TerrainType midTerrain = (midX == x && midY == y) ? borderTerrain : warManager.mapData.getTerrainAt(midX, midY);
                                        
                                         // A tile is a barrier when its defence bonus is above 12,
                                         // its capture speed is below 0.8, or its name contains
                                         // "river" or "mountain". Weight drops to 0.15 when only
                                         // one end is a barrier, or when only the midpoint is.
                                         boolean borderImportant = borderTerrain.defenseBonus > 12 || 
                                                borderTerrain.captureSpeed < 0.8f ||
                                                borderTerrain.name.toLowerCase().contains("river") ||
                                                borderTerrain.name.toLowerCase().contains("mountain");
                                        boolean neighborImportant = neighborTerrain.defenseBonus > 12 || 
                                                neighborTerrain.captureSpeed < 0.8f ||
                                                neighborTerrain.name.toLowerCase().contains("river") ||
                                                neighborTerrain.name.toLowerCase().contains("mountain");
                                        boolean midImportant = midTerrain.defenseBonus > 12 || 
                                                midTerrain.captureSpeed < 0.8f ||
                                                midTerrain.name.toLowerCase().contains("river") ||
                                                midTerrain.name.toLowerCase().contains("mountain");
                                        
                                        // Pixels across a terrain barrier count much less
                                        if (borderImportant != neighborImportant || (midImportant && !borderImportant && !neighborImportant)) {
                                            terrainWeight = 0.15f; 
                                        }
                                    }
                                    
                                    if (nc == colorA) {
                                        aInfluence += terrainWeight;
                                    } else {
                                        bInfluence += terrainWeight;
                                    }
                                }
                            }
                            
                            float total = aInfluence + bInfluence;
                            if (total > 0) {
                                float aRatio = aInfluence / total;
                                float bRatio = bInfluence / total;
                                
                                // A pixel flips only when one colour holds at least 80% of the
                                // weighted window. A full 7x7 window with weight 1 everywhere has
                                // 49 pixels, so 40 must be the other colour. Below that threshold
                                // the pixel keeps its owner.
                                if (aRatio >= 0.8f && currentOwner != colorA) {
                                    targetColor = colorA;
                                } else if (bRatio >= 0.8f && currentOwner != colorB) {
                                    targetColor = colorB;
                                }
                            }
                            
                            
                            // Pixels that keep their colour are recorded too. The write pass skips
                            // them by comparing against ownerGrid2.
                            candidateX[candidateCount] = x;
                            candidateY[candidateCount] = y;
                            candidateNewColor[candidateCount] = targetColor;
                            candidateCount++;
                        }
                    }
                    
                    
                    int changedCount = 0;
                    // Applied only after all candidates are decided. Each changed pixel is queued
                    // as a TerritoryDelta and marks its tile dirty.
                    for (int i = 0; i < candidateCount; i++) {
                        int x = candidateX[i];
                        int y = candidateY[i];
                        if (candidateNewColor[i] != warManager.ownerGrid2[y][x]) {
                            int newCount = warManager.deltaCount.incrementAndGet();
                            // Once the pending count passes 5000, the queue is emptied and the
                            // count is reset to 0. The delta that crossed the limit is not queued,
                            // but its grid change is still applied.
                            if (newCount > DELTA_QUEUE_CAP) {
                                warManager.deltaQueue.clear();
                                warManager.deltaCount.set(0);
                            } else {
                                warManager.deltaQueue.add(new WorldStateSnapshot.TerritoryDelta(x, y, candidateNewColor[i]));
                            }
                            warManager.ownerGrid2[y][x] = candidateNewColor[i];
                            warManager.markTileDirty(x, y);
                            changedCount++;
                        }
                    }
                    
                    long smoothElapsed = System.currentTimeMillis() - smoothStart;
                    AppContext.instance.log("WarManager", "Border smoothing complete: " + changedCount + " pixels adjusted in " + smoothElapsed + "ms (" + candidateCount + " candidates, SAT-based)");
                }
            }

        HashSet<Long> chunksAffected = new HashSet<>();

        int aDelta = 0, bDelta = 0;
        long aDeltaX = 0, aDeltaY = 0, bDeltaX = 0, bDeltaY = 0;

        final int CHUNK = 64;
        for (int y = minY; y <= maxY; y++) {
            // Columns
            for (int x = 0; x < warManager.width; x++) {
                int before;
                if (isolated) {
                    // Both branches read the owner before smoothing. In the isolated case that is
                    // the row snapshot. Otherwise it is baseGrid, which was synced to ownerGrid2
                    // before smoothing, apart from pixels skipped for other wars.
                    before = snapshot[y - minY][x];
                } else {
                    before = warManager.baseGrid[y][x];
                }
                int after = warManager.ownerGrid2[y][x];

                // Skip pixels that belong to colours still at war with others
                if (!colorsAtWarWithOthers.isEmpty()) {
                    boolean b = colorsAtWarWithOthers.contains(before) && before != colorA && before != colorB;
                    boolean a = colorsAtWarWithOthers.contains(after)  && after  != colorA && after  != colorB;
                    if (b || a) continue;
                }

                // Sync grid
                if (!isolated) {
                    warManager.baseGrid[y][x] = after;
                }

                // Deltas
                if (before != after) {
                    // Counts and coordinate sums change only by smoothing flips. They are applied
                    // to the totals from the cell-set scan instead of rescanning the colours. For
                    // example, a pixel at (10, 4) going from A to B moves -1, -10, -4 off A and
                    // +1, +10, +4 onto B.
                    if (before == colorA) { aDelta--; aDeltaX -= x; aDeltaY -= y; }
                    else if (before == colorB) { bDelta--; bDeltaX -= x; bDeltaY -= y; }

                    if (after == colorA) { aDelta++; aDeltaX += x; aDeltaY += y; }
                    else if (after == colorB) { bDelta++; bDeltaX += x; bDeltaY += y; }
                }

                // Dirty marking
                if (after == colorA || after == colorB || before == colorA || before == colorB) {
                    chunksAffected.add(((long) (x / CHUNK) << 32) | ((y / CHUNK) & 0xFFFFFFFFL));
                }
            }
        }

     // The isolated case leaves chunk queueing to the deferred rebuild. Both cases still remove
     // these chunks from dirtyChunks below.
     if (!isolated) {
            warManager.chunkQueue.addAll(chunksAffected);
        }

         // These replace the counts written earlier. cellCount and baseCellCount are kept equal. A
         // centroid is updated only when the count is positive, which avoids dividing by zero.
         int newACount = aCount + aDelta;
        int newBCount = bCount + bDelta;
        long newASumX  = aSumX  + aDeltaX;
        long newASumY  = aSumY  + aDeltaY;
        long newBSumX  = bSumX  + bDeltaX;
        long newBSumY  = bSumY  + bDeltaY;

        if (faction1AtWar != null) { faction1AtWar.cellCount = newACount; faction1AtWar.baseCellCount = newACount; }
        if (faction2AtWar != null) { faction2AtWar.cellCount = newBCount; faction2AtWar.baseCellCount = newBCount; }
        if (newACount > 0) {
            warManager.centroids.put(Integer.valueOf(colorA), new float[]{(float)newASumX / newACount, (float)newASumY / newACount});
        }
        if (newBCount > 0) {
            warManager.centroids.put(Integer.valueOf(colorB), new float[]{(float)newBSumX / newBCount, (float)newBSumY / newBCount});
        }

        // The new sets are concurrent key sets and replace the old entries in cellsByColor.
        Set<Long> keepA = ConcurrentHashMap.newKeySet();
        Set<Long> keepB = ConcurrentHashMap.newKeySet();

        Set<Long> oldA = (Set<Long>) warManagercellsByColor.getOrDefault(colorA, Collections.emptySet());
        Set<Long> oldB = (Set<Long>) warManagercellsByColor.getOrDefault(colorB, Collections.emptySet());

        // Keys outside the row band are kept as they are, without checking their owner.
        for (Long key : oldA) {
            int y = (int) (key.longValue() & 0xFFFFFFFFL);
            if (y < minY || y > maxY) {
                keepA.add(key);
            }

        }
        for (Long key : oldB) {
            int y = (int) (key.longValue() & 0xFFFFFFFFL);
            if (y < minY || y > maxY) {
                keepB.add(key);
            }

        }

        // Inside the band, membership is rebuilt from ownerGrid2 across the full width, so
        // smoothing flips move cells between the two sets.
        for (int y = minY; y <= maxY; y++) {
            for (int x = 0; x < warManager.width; x++) {
                int after = warManager.ownerGrid2[y][x];
                if (after == colorA) {
                    keepA.add(packCell(x, y));
                } else if (after == colorB) {
                    keepB.add(packCell(x, y));
                }
            }
        }

        warManagercellsByColor.put(Integer.valueOf(colorA), keepA);
        warManagercellsByColor.put(Integer.valueOf(colorB), keepB);

        warManager.dirtyChunks.removeAll(chunksAffected);

        warManager.scheduleNeighborCacheBuild();

        warManager.dirtyColors.add(Integer.valueOf(colorA));
        warManager.dirtyColors.add(Integer.valueOf(colorB));

        // Posted last, so the callback runs after the grids, counts, centroids and cell sets are
        // updated.
        AppContext.instance.post(new PeaceCallback(warManager, colorA, colorB));

        long totalMs = System.currentTimeMillis() - startMs;
        AppContext.instance.log("WarManager",
                "Peace background work done in " + totalMs + "ms (" + chunksAffected.size() + " chunks marked dirty)");
    }


    /** Packs pixel coordinates into one key, x in the high 32 bits. */
    public static long packCell(int x, int y) {
        // x sits in the high 32 bits and y in the low 32. For example, (3, 5) packs to
        // 0x0000000300000005. Callers decode y with a 32-bit mask and x with a right shift by 32.
        return (y & 0xFFFFFFFFL) | ((long) x << 32);
    }

    /**
     * Drains the accumulator's cursor into target until its hasNext flag is false.
     */
    public static void addAllFrom(HashSet target, Accumulator accumulator) {
        Accumulator.LongCursor cursor = accumulator.cursor();
        while (cursor.hasNext) {
            target.add(cursor.next());
        }
    }
}
