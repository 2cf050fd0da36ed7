package app.war;

import app.core.AppContext;
import app.math.MathUtil;
import app.util.CellBuffer;
import app.util.KeyedSet;
import app.util.PolygonRebuilder;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WarManager {
    public static final int[][] DIRECTIONS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
    public static final ThreadLocal<int[][]> INT_GRID_LOCAL = new ThreadLocal<int[][]>() {
        @Override
        public final int[][] initialValue() {
            return null;
        }
    };
    public static final ThreadLocal<Integer> ONE_LOCAL = new ThreadLocal<Integer>() {
        @Override
        public final Integer initialValue() {
            return 1;
        }
    };
    public final HashMap byKey = new HashMap();
    public final HashMap byIndex = new HashMap();
    public int width;
    public int height;
    public HashMap countries;
    public final ArrayList wars = new ArrayList();
    public final KeyedSet<War> warIndex = new KeyedSet();
    public int[][] baseGrid;
    public volatile HashMap bordersByNation = new HashMap();
    public volatile boolean paused = false;
    public boolean suppressDeltas = false;
    public final ArrayList history = new ArrayList();
    public Terrain cells;
    public final HashMap adjacentRegions;
    public War activeWar;
    public ActionEntry pendingTask;
    public int[][] regionGrid;
    public int[][] ownerGrid;
    public float[][] strengths;
    public int[][] contested;
    public int tickCount;
    public final ArrayList waves;
    public final CopyOnWriteArrayList armies;
    public final CopyOnWriteArrayList clickMarkersFallback;
    public final CopyOnWriteArrayList bases;
    public int[][] ownerGrid2;
    public final ArrayList effects;
    public float combatTick;
    public final KeyedSet<int[]> battleCounts;
    public final ArrayList cells2;
    public boolean decayPhase;
    public float ticksPerClick;
    public float attackSpread;
    public final PolygonRebuilder random;
    public final HashMap armyMap;
    public int[][] zoneGrid;
    public final HashMap cellsByColor;
    public final HashMap borderCells;
    public final HashSet chunkSetCache;
    public boolean chunkIndexDirty;
    public final Set<Integer> changedNations;
    public final Random rng;

    // Groups points that lie within 3 cells of each other, using a bucket grid of 3x3 cells.
    public static ArrayList clusterRegions(ArrayList regions) {
        if (regions.isEmpty()) {
            return new ArrayList();
        } else {
            KeyedSet<CellBuffer> grid = new KeyedSet();

            for (int i = 0; i < regions.size(); i++) {
                int[] p = (int[]) regions.get(i);
                // The x bucket goes in the high 32 bits and the y bucket, masked, in the low half.
                // Masking stops a negative y from sign-extending over x. Example: the point (7,4)
                // lands in bucket (2,1).
                long key = (long)(p[0] / 3) << 32 | (long)(p[1] / 3) & 4294967295L;
                CellBuffer buf = (CellBuffer) grid.get(key);
                if (buf == null) {
                    buf = new CellBuffer();
                    grid.put(key, buf);
                }

                buf.add(i);
            }

            ArrayList result = new ArrayList();
            boolean[] visited = new boolean[regions.size()];

            for (int i = 0; i < regions.size(); i++) {
                if (!visited[i]) {
                    // A point is marked visited as soon as it joins a group, so it never joins two
                    // groups. Grouping chains through neighbours, so a group can span much more
                    // than 3 cells.
                    visited[i] = true;
                    ArrayList group = new ArrayList();
                    ArrayDeque<Integer> stack = new ArrayDeque();
                    stack.add(i);
                    group.add((int[]) regions.get(i));

                    while (!stack.isEmpty()) {
                        int idx = (Integer) stack.poll();
                        int[] cur = (int[]) regions.get(idx);
                        int gridX = cur[0] / 3;
                        int gridY = cur[1] / 3;

                        // Points within 3 cells of each other on both axes always sit in the same
                        // bucket or an adjacent one, so scanning the 3x3 block of buckets finds
                        // every candidate.
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                long key = (long)(gridX + dx) << 32 | (long)(gridY + dy) & 4294967295L;
                                CellBuffer buf = (CellBuffer) grid.get(key);
                                if (buf != null) {
                                    for (int j = 0; j < buf.size; j++) {
                                        int nb = buf.get(j);
                                        if (!visited[nb]) {
                                            int[] other = (int[]) regions.get(nb);
                                            if (Math.abs(cur[0] - other[0]) <= 3 && Math.abs(cur[1] - other[1]) <= 3) {
                                                visited[nb] = true;
                                                group.add(other);
                                                stack.add(nb);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    result.add(group);
                }
            }

            return result;
        }
    }

    // Order-independent key for a pair of ids: smaller id in the high half.
    public static long packCoords(int x, int y) {
        int minX = Math.min(x, y);
        int maxX = Math.max(x, y);
        // The mask keeps a negative larger id from overwriting the high half. Example:
        // packCoords(5,2) and packCoords(2,5) both give 2 in the high half and 5 in the low half.
        return (long)minX << 32 | (long)maxX & 4294967295L;
    }

    public final void handleCapitulation(War war, int winnerId, int loserId) {
        CountryTemplate winner = (CountryTemplate) this.countries.get(winnerId);
        CountryTemplate loser = (CountryTemplate) this.countries.get(loserId);
        if (winner != null && loser != null) {
            AppContext.app.m("WarManager", "CAPITULATION: " + loser.key + " surrendered to " + winner.key);
        }

        this.transferAllTiles(war, winnerId, loserId);
        if (war.selected) {
            if (winnerId == war.selectedIndex) {
                if (winner != null && war.tag != null) {
                    // The old name is needed for the GameManager rename after the key is replaced.
                    String oldName = winner.key;
                    winner.key = war.tag;
                    winner.cachedName = null;
                    if (loser != null) {
                        winner.region = loser.region;
                    }

                    GameManager.getInstance().renameCountry(oldName, war.tag);
                    int deadParentId = war.targetIndex;
                    int newOwnerId = war.selectedIndex;
                    CountryTemplate newEntity = (CountryTemplate) this.countries.get(newOwnerId);
                    if (newEntity != null) {
                        int transferredCount = 0;

                        // Wars fought by the overthrown parent pass to the new entity
                        for (int i = 0; i < this.wars.size(); i++) {
                            War w = (War) this.wars.get(i);
                            // Only other wars with enabled false are moved. The same test marks a
                            // war as ongoing in findAllyWarSide and buildOwnerGrid.
                            if (w != war && !w.enabled) {
                                int wFromId = w.from.id;
                                int wToId = w.to.id;
                                boolean isAttacker = wFromId == deadParentId;
                                boolean isDefender = wToId == deadParentId;
                                if (isAttacker || isDefender) {
                                    // warIndex and battleCounts are keyed by the pair of ids, so
                                    // the old key must be taken before from or to is reassigned.
                                    // The entries are then moved under the new key.
                                    long oldKey = packCoords(wFromId, wToId);
                                    if (isAttacker) {
                                        AppContext.app.m("WarManager", "WAR TRANSFER: war vs " + w.to.key + " — attacker " + Integer.toHexString(deadParentId) + " → " + Integer.toHexString(newOwnerId));
                                        w.from = newEntity;
                                    } else {
                                        AppContext.app.m("WarManager", "WAR TRANSFER: war vs " + w.from.key + " — defender " + Integer.toHexString(deadParentId) + " → " + Integer.toHexString(newOwnerId));
                                        w.to = newEntity;
                                    }

                                    long newKey = packCoords(w.from.id, w.to.id);
                                    War index = (War) this.warIndex.remove(oldKey);
                                    if (index != null) {
                                        this.warIndex.put(newKey, index);
                                    }

                                    int[] battles = (int[]) this.battleCounts.remove(oldKey);
                                    if (battles != null) {
                                        this.battleCounts.put(newKey, battles);
                                    }

                                    if (isAttacker) {
                                        // The side taking over the war starts it with at least its
                                        // full troop count.
                                        w.from.troops = Math.max(w.from.maxTroops, w.from.troops);
                                    } else {
                                        w.to.troops = Math.max(w.to.maxTroops, w.to.troops);
                                    }

                                    ++transferredCount;
                                }
                            }
                        }

                        if (transferredCount > 0) {
                            AppContext.app.m("WarManager", "WAR TRANSFER COMPLETE: " + transferredCount + " wars moved from dead parent " + Integer.toHexString(deadParentId) + " to new entity " + Integer.toHexString(newOwnerId));
                        }
                    }

                    AppContext.app.m("WarManager", "REBELLION SUCCESS: " + war.tag + " regime overthrown!");
                }
            } else {
                AppContext.app.m("WarManager", "REBELLION CRUSHED: " + (loser != null ? loser.key : "Rebels") + " defeated.");
            }

            // This branch always ends in signPeace with option 0 and returns, so the democratic
            // puppet choice below never applies here.
            this.signPeace(war, 0);
            return;
        }

        // A democratic winner may puppet the loser instead of annexing it
        int ROB = 0;
        if (winner != null && loser != null) {
            Country wrapWinner = (Country) GameManager.getInstance().countries.get(winner.key);
            Country wrapLoser = (Country) GameManager.getInstance().countries.get(loser.key);
            if (wrapWinner != null && wrapLoser != null) {
                GovernmentForm form = wrapWinner.currentForm;
                if (form != null && form.regime == GovernmentForm.Regime.DEMOCRACY) {
                    // Example: a winner with maxTroops 5000 against a loser with 1000 gives a
                    // ratio of 5.0, which is over 4, so the loser is annexed. Math.max(1, ...)
                    // keeps a zero maxTroops from dividing by zero.
                    boolean tooRisky = loser.troops < 1500 || loser.maxTroops < 1000;
                    float sizeRatio = (float)winner.maxTroops / (float)Math.max(1, loser.maxTroops);
                    boolean overconfident = sizeRatio > 4.0F;
                    if (!tooRisky && !overconfident) {
                        float roll = MathUtil.randomFloat(1.0F);
                        // An 80% roll picks option 2; otherwise option 1.
                        ROB = roll < 0.80F ? 2 : 1;
                        AppContext.app.m("WarManager", "Democratic winner " + winner.key + " chose to puppet " + loser.key + " (option " + ROB + ")");
                    } else {
                        ROB = 0;
                        AppContext.app.m("WarManager", "Democratic winner " + winner.key + " chose to annex " + loser.key + " due to size/ratio constraints");
                    }
                }
            }
        }

        this.signPeace(war, ROB);
    }

    public final void addPlannedClicks(int owner, int logicX, int logicY, int amount) {
        // Grids are indexed [y][x]. There is no bounds check, so logicX and logicY must already be
        // on the map.
        if (this.ownerGrid2[logicY][logicX] == owner) {
            ClickMarker target = null;
            float minDistSq = Float.MAX_VALUE;

            for (ClickMarker c : (CopyOnWriteArrayList<ClickMarker>) this.armies) {
                if (c.ownerColorKey == owner) {
                    float dx = c.x - (float)logicX;
                    float dy = c.y - (float)logicY;
                    float distSq = dx * dx + dy * dy;
                    // Only this owner's markers within radius 12 count (a squared distance of at
                    // most 144). The nearest one absorbs the clicks instead of a new marker being
                    // created.
                    if (distSq <= 12.0F * 12.0F && distSq < minDistSq) {
                        minDistSq = distSq;
                        target = c;
                    }
                }
            }

            if (target != null) {
                target.clicks += amount;
                // Clicks are capped at 1200, and plannedClicks is raised so it is never below
                // clicks.
                if (target.clicks > 1200) {
                    target.clicks = 1200;
                }

                if (target.clicks > target.plannedClicks) {
                    target.plannedClicks = target.clicks;
                }
            } else {
                ClickMarker marker = new ClickMarker((float)logicX, (float)logicY, owner, amount);
                marker.plannedClicks = amount;
                this.armies.add(marker);
            }
        }
    }

    public final ArrayList getRegions() {
        return this.effects;
    }

    public final ArrayList getProvinces() {
        return this.waves;
    }

    public final int findIdByName(String name) {
        if (this.countries != null && name != null) {
            // This is a linear scan. If several nations share a key, the match depends on HashMap
            // order.
            for (Map.Entry e : (Set<Map.Entry>) this.countries.entrySet()) {
                if (name.equals(((CountryTemplate) e.getValue()).key)) {
                    return (Integer) e.getKey();
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public final HashMap buildNameToValueMap() {
        HashMap col = new HashMap();

        for (CountryTemplate b : (Collection<CountryTemplate>) this.countries.values()) {
            col.put(b.id, b.color);
        }

        return col;
    }

    public final int getTileOwner(int x, int y) {
        // Cells off the map report -1, the same value used for unowned cells.
        return x < 0 || x >= this.width || y < 0 || y >= this.height ? -1 : this.ownerGrid2[y][x];
    }

    public final CountryTemplate getNation(int id) {
        return this.countries != null ? (CountryTemplate) this.countries.get(id) : null;
    }

    public final Set<Integer> getBorderSet(int id) {
        Set s = (Set) this.bordersByNation.get(id);
        if (s != null) {
            return s;
        } else {
            if (this.bordersByNation.isEmpty() && !this.paused) {
                this.scheduleNeighborCacheBuild();
            }

            // On a miss a new empty set is returned and not stored, so changes to it are lost. A
            // cache build is requested only when the whole cache is empty and not paused.
            return new HashSet();
        }
    }

    public final int findAllyWarSide(int defenderColor, int gx, int gy) {
        if (gx >= 0 && gx < this.width && gy >= 0 && gy < this.height) {
            // A zone colour is read directly only on an unowned cell (-1). Otherwise the first
            // positive zone value among the four neighbours is used.
            int attackerColor = this.ownerGrid2[gy][gx] == -1 && this.zoneGrid != null ? this.zoneGrid[gy][gx] : 0;
            if (attackerColor == 0 && this.zoneGrid != null) {
                for (int[] d : DIRECTIONS) {
                    int nx = d[0] + gx;
                    int ny = d[1] + gy;
                    if (nx >= 0 && nx < this.width && ny >= 0 && ny < this.height) {
                        int pixel = this.zoneGrid[ny][nx];
                        if (pixel > 0) {
                            attackerColor = pixel;
                            break;
                        }
                    }
                }
            }

            if (attackerColor == 0) {
                return -1;
            } else {
                Set allies = (Set) this.adjacentRegions.get(defenderColor);
                // This returns the defender's enemy from the first ongoing war, in list order,
                // whose enemy also lists the attacker colour as adjacent. If none matches, it
                // returns -1.
                if (allies != null && allies.contains(attackerColor)) {
                    for (War w : (ArrayList<War>) this.wars) {
                        if (!w.enabled) {
                            int fromId = w.from.id;
                            int toId = w.to.id;
                            int possibleEnemy = fromId == defenderColor ? toId : (toId == defenderColor ? fromId : -1);
                            if (possibleEnemy != -1) {
                                Set enemyAllies = (Set) this.adjacentRegions.get(possibleEnemy);
                                if (enemyAllies != null && enemyAllies.contains(attackerColor)) {
                                    return possibleEnemy;
                                }
                            }
                        }
                    }

                    return -1;
                } else {
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }

    // Collects the 64x64 chunks that contain border cells; rebuilt only when marked dirty.
    public final HashSet rebuildChunkSets() {
        if (this.chunkIndexDirty) {
            this.chunkSetCache.clear();

            for (Object o : this.borderCells.values()) {
                if (o != null) {
                    for (Object o2 : (Set) o) {
                        Long v = (Long) o2;
                        long packed = v;
                        // Border cells are packed with x in the high half and y in the low half.
                        // Example: cell (130,70) falls in chunk (2,1).
                        int x = (int)(packed >> 32);
                        int y = (int)(packed & 4294967295L);
                        int cx = x / 64;
                        int cy = y / 64;
                        this.chunkSetCache.add((long)cx << 32 | (long)cy & 4294967295L);
                    }
                }
            }

            this.chunkIndexDirty = false;
        }

        // The shared cache set is returned, so its contents change on the next dirty rebuild.
        return this.chunkSetCache;
    }

    public final War firstWar() {
        return this.history.isEmpty() ? null : (War) this.history.get(0);
    }

    public final int[] randomTileOf(int colorCode) {
        if (this.ownerGrid2 != null && this.width > 0 && this.height > 0) {
            CountryTemplate c = (CountryTemplate) this.countries.get(colorCode);
            if (c != null && c.maxTroops > 0) {
                // The number of random samples is kept between 30 and 200. Example: a 1000x500 map
                // with maxTroops 5000 gives 100 tries. It returns null if no sample hits, even
                // when the nation owns tiles.
                int expectedArea = this.width * this.height / Math.max(1, c.maxTroops);
                int guess = Math.min(200, Math.max(30, expectedArea));

                for (int i = 0; i < guess; i++) {
                    int tx = this.rng.nextInt(this.width);
                    int ty = this.rng.nextInt(this.height);
                    if (this.ownerGrid2[ty][tx] == colorCode) {
                        return new int[]{tx, ty};
                    }
                }

                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Per-thread visit grid; the generation counter avoids clearing it before every search.
    public final int[][] acquireVisitGrid() {
        int[][] grid = (int[][]) INT_GRID_LOCAL.get();
        // The grid is reallocated only when the map size changes. A new array is all zeros and the
        // generation is at least 2 by then, so no cell of a fresh grid counts as already stamped.
        if (grid == null || grid.length != this.height || grid[0].length != this.width) {
            long size = (long)this.height * (long)this.width;
            // Over 50,000,000 cells this logs a warning but still allocates. At 4 bytes per int
            // that is about 200 MB per thread.
            if (size > 50000000L) {
                AppContext.app.i("WarManager", "FATAL: Map size " + this.width + "x" + this.height + " is too large for fast BFS matrices! Potential OOM.");
            }

            grid = new int[this.height][this.width];
            INT_GRID_LOCAL.set(grid);
        }

        // Each thread's counter starts at 1, so the first call on a thread returns generation 2.
        int gen = (Integer) ONE_LOCAL.get() + 1;
        // When the generation reaches Integer.MAX_VALUE, the grid is wiped and the count restarts
        // at 1. Without this, stamps left from earlier generations could match a later generation
        // after the counter wraps.
        if (gen == Integer.MAX_VALUE) {
            for (int[] row : grid) {
                Arrays.fill(row, 0);
            }

            gen = 1;
        }

        ONE_LOCAL.set(gen);
        return grid;
    }

    // Copies the base grid and applies the logical owners of the changed colors,
    // except on cells held by another side of an active war.
    public final int[][] buildOwnerGrid(final HashSet changedColors) {
        // The region grid is reused, so the returned array is overwritten by the next call.
        // baseGrid needs height rows of at least width cells.
        if (this.regionGrid == null || this.regionGrid.length != this.height || this.regionGrid[0].length != this.width) {
            this.regionGrid = new int[this.height][this.width];
        }

        int[][] out = this.regionGrid;

        for (int py = 0; py < this.height; py++) {
            System.arraycopy(this.baseGrid[py], 0, out[py], 0, this.width);
        }

        if (changedColors.isEmpty()) {
            return out;
        } else {
            final HashSet activeWarColors = new HashSet();

            try {
                for (int i = 0; i < this.wars.size(); i++) {
                    War w = (War) this.wars.get(i);
                    if (w != null && !w.enabled) {
                        activeWarColors.add(w.from.id);
                        activeWarColors.add(w.to.id);
                    }
                }
            } catch (Exception ignored) {
            }

            for (Object color : changedColors) {
                int col = (Integer) color;
                Set cells = (Set) this.cellsByColor.get(col);
                if (cells != null) {
                    for (Object packedOb : cells) {
                        long packed = (Long) packedOb;
                        int px = (int)(packed >> 32);
                        int py = (int)(packed & 4294967295L);
                        int currentDrawnOwner = out[py][px];
                        int logicalOwner = this.ownerGrid2[py][px];
                        if (!activeWarColors.isEmpty()) {
                            boolean currentMatchesEnemy = activeWarColors.contains(currentDrawnOwner) && !changedColors.contains(currentDrawnOwner);
                            boolean logicalMatchesEnemy = activeWarColors.contains(logicalOwner) && !changedColors.contains(logicalOwner);
                            // A cell keeps its base colour when either its drawn or its logical
                            // owner is at war and not among the changed colours.
                            if (currentMatchesEnemy || logicalMatchesEnemy) {
                                continue;
                            }
                        }

                        out[py][px] = logicalOwner;
                    }
                }
            }

            return out;
        }
    }

    public final boolean hasPendingEvents() {
        return !this.changedNations.isEmpty();
    }

    public final boolean isAdjacentTo(int x, int y, int colorCode) {
        // Neighbours off the map are skipped, but x and y themselves must be in range.
        if (x > 0 && this.ownerGrid2[y][x - 1] == colorCode) {
            return true;
        } else if (x < this.width - 1 && this.ownerGrid2[y][x + 1] == colorCode) {
            return true;
        } else if (y > 0 && this.ownerGrid2[y - 1][x] == colorCode) {
            return true;
        } else {
            return y < this.height - 1 && this.ownerGrid2[y + 1][x] == colorCode;
        }
    }

}
