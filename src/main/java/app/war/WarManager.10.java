package app.war;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import core.AppContext;
import game.country.Country;
import game.country.GameManager;
import math.MathUtil;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;
import app.audio.Statistics;
import app.util.Accumulator;
import app.util.KeyedSet;

public final class WarManager {

    public static final ThreadLocal<int[][]> INT_GRID_LOCAL
            = new ThreadLocal<int[][]>() {
                @Override
                protected int[][] initialValue() {
                    return null;
                }
            };
    public Terrain cells;
    public float[][] strengths;
    public int[][] claimGrid;
    public int[][] ownerGrid;
    public int[][] contested;
    public int width;
    public int height;
    public int[][] ownerGrid2;
    public HashMap countries;
    public int[] reusableIds;
    public int[][] regionGrid;
    public final HashMap keyNames = new HashMap();
    public final ArrayList wars = new ArrayList();
    public int nextId = 1;
    public final KeyedSet<War> warIndex = new KeyedSet<>();
    public int selected = -1;
    public final HashSet humanColors = new HashSet();
    public boolean suppressDeltas = false;
    public final ArrayList history = new ArrayList();
    public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();
    public final HashMap adjacentRegions;
    public final RenderState renderContext;
    public int tickCount;
    public final ArrayList waves;
    public final CopyOnWriteArrayList clickMarkersFallback;
    public float baseScale;
    public final KeyedSet<int[]> battleCounts;
    public int generation;
    public int dirtyCount;
    public final HashMap centroids;
    public float panOffset;
    public int captureCount;
    public final LruGridCache lruCache;
    public final Set<Integer> activeCountries;
    public final Set<Integer> changedColors;
    public int capturedCount;
    public final HashMap armyMap;
    public final ConcurrentLinkedDeque<Long> chunkQueue;
    public final HashMap cellsByColor;
    public final HashMap borderCells;
    public boolean chunkIndexDirty;
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueue;
    public final AtomicInteger deltaCount;
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueueB;
    public final AtomicInteger deltaCounterB;

    public final void issueAttackOrders(
            War war, int from, int to
    ) {
        ArrayList<int[]> allFrom = new ArrayList<>();
        ArrayList<int[]> allTo = new ArrayList<>();
        HashMap byColor = this.cellsByColor;
        // Tile coordinates are packed as (x << 32) | y
        for (long packed : (Set<Long>) byColor.getOrDefault(from, Collections.emptySet())) {
            int x = (int) (packed >> 32), y = (int) (packed & 0xFFFFFFFFL);
            if (isAdjacentTo(x, y, to)) allFrom.add(new int[]{x, y});
        }
        for (long packed : (Set<Long>) byColor.getOrDefault(to, Collections.emptySet())) {
            int x = (int) (packed >> 32), y = (int) (packed & 0xFFFFFFFFL);
            if (isAdjacentTo(x, y, from)) allTo.add(new int[]{x, y});
        }
        ArrayList<List<int[]>> fromRegions = this.clusterRegions(allFrom);
        ArrayList<List<int[]>> toRegions = this.clusterRegions(allTo);
        HashMap centroids = this.centroids;
        // A country without a centroid is aimed at the map centre.
        float[] cFrom = (float[]) centroids.getOrDefault(from, new float[]{(float) this.width / 2, (float) this.height / 2});
        float[] cTo = (float[]) centroids.getOrDefault(to, new float[]{(float) this.width / 2, (float) this.height / 2});
        HashSet human = this.humanColors;
        boolean fromIsHuman = human.contains(from);
        boolean toIsHuman = human.contains(to);
        if (this.sharesAlly(from, to)) {
            HashMap adjacents = this.adjacentRegions;
            // Regions adjacent to both countries. Naval orders are made only if there is at least
            // one.
            HashSet sharedRegion = new HashSet((Collection) adjacents.getOrDefault(from, Collections.emptySet()));
            sharedRegion.retainAll((Collection) adjacents.getOrDefault(to, Collections.emptySet()));
            if (!sharedRegion.isEmpty()) {
                // Defender tiles bordering a region both sides touch
                ArrayList<int[]> invasionTiles = new ArrayList<>();
                for (long packed : (Set<Long>) byColor.getOrDefault(to, Collections.emptySet())) {
                    int x = (int) (packed >> 32), y = (int) (packed & 0xFFFFFFFFL);
                    // Each neighbour lookup is guarded by the map edge before indexing regionGrid.
                    if (x > 0 && sharedRegion.contains(this.regionGrid[y][x - 1]) || x < this.width - 1 && sharedRegion.contains(this.regionGrid[y][x + 1]) || y > 0 && sharedRegion.contains(this.regionGrid[y - 1][x]) || y < this.height - 1 && sharedRegion.contains(this.regionGrid[y + 1][x])) {
                        invasionTiles.add(new int[]{x, y});
                    }
                }
                if (!invasionTiles.isEmpty()) {
                    ArmyOrder navalOrder = new ArmyOrder(from, to, ArmyOrder.OrderType.NAVAL_INVASION);
                    navalOrder.humanControlled = fromIsHuman;
                    for (int[] tile : invasionTiles) navalOrder.addTile(tile[0], tile[1]);
                    navalOrder.build();
                    navalOrder.setTarget(cTo[0], cTo[1]);
                    war.events.add(navalOrder);
                }
                ArrayList<int[]> invasionFromTiles = new ArrayList<>();
                for (long packed : (Set<Long>) byColor.getOrDefault(from, Collections.emptySet())) {
                    int x = (int) (packed >> 32), y = (int) (packed & 0xFFFFFFFFL);
                    if (x > 0 && sharedRegion.contains(this.regionGrid[y][x - 1]) || x < this.width - 1 && sharedRegion.contains(this.regionGrid[y][x + 1]) || y > 0 && sharedRegion.contains(this.regionGrid[y - 1][x]) || y < this.height - 1 && sharedRegion.contains(this.regionGrid[y + 1][x])) {
                        invasionFromTiles.add(new int[]{x, y});
                    }
                }
                if (!invasionFromTiles.isEmpty()) {
                    // This is the counter-invasion: the defender lands on the attacker's tiles
                    // that border the shared region.
                    ArmyOrder seaOrderFrom = new ArmyOrder(to, from, ArmyOrder.OrderType.NAVAL_INVASION);
                    seaOrderFrom.humanControlled = toIsHuman;
                    for (int[] tile : invasionFromTiles) seaOrderFrom.addTile(tile[0], tile[1]);
                    seaOrderFrom.build();
                    seaOrderFrom.setTarget(cFrom[0], cFrom[1]);
                    war.events.add(seaOrderFrom);
                }
            }
            // This early return exists only when the two sides share an ally. With no land border
            // on either side, only naval orders, if any, are issued.
            if (allFrom.isEmpty() && allTo.isEmpty()) return;
        }
        ArmyOrder.OrderType[] ORDER_TYPES = new ArmyOrder.OrderType[]{
            ArmyOrder.OrderType.PUSH, ArmyOrder.OrderType.THRUST, ArmyOrder.OrderType.ENCIRCLE
        };
        int index = 0;
        for (List<int[]> rT : fromRegions) {
            if (rT.size() < 1) continue;
            int minX = this.width, maxX = 0, minY = this.height, maxY = 0;
            for (int[] tile : rT) {
                if (tile[0] < minX) minX = tile[0];
                if (tile[0] > maxX) maxX = tile[0];
                if (tile[1] < minY) minY = tile[1];
                if (tile[1] > maxY) maxY = tile[1];
            }
            // The tiles are sorted along the longer side of the region's bounding box. When width
            // and height are equal, the second comparator is used.
            rT.sort(maxX - minX > maxY - minY ? new StepRunnable(4) : new StepRunnable(1));
            // Split the front into pieces of about 100 tiles each
            int nF = Math.max(1, rT.size() / 100), cs = rT.size() / nF;
            for (int f = 0; f < nF; ++f) {
                int s = f * cs, e = f == nF - 1 ? rT.size() : s + cs;
                // Order types rotate PUSH, THRUST, ENCIRCLE across all pieces of all regions on
                // this side. The counter is reset before the defender's loop, so each side starts
                // at PUSH.
                ArmyOrder.OrderType ot = ORDER_TYPES[index++ % 3];
                ArmyOrder order = new ArmyOrder(from, to, ot);
                order.humanControlled = fromIsHuman;
                for (int i = s; i < e; ++i) {
                    int[] tile = rT.get(i);
                    order.addTile(tile[0], tile[1]);
                }
                order.build();
                order.setTarget(cTo[0], cTo[1]);
                war.events.add(order);
            }
        }
        index = 0;
        for (List<int[]> rT : toRegions) {
            if (rT.size() < 1) continue;
            int minX = this.width, maxX = 0, minY = this.height, maxY = 0;
            for (int[] tile : rT) {
                if (tile[0] < minX) minX = tile[0];
                if (tile[0] > maxX) maxX = tile[0];
                if (tile[1] < minY) minY = tile[1];
                if (tile[1] > maxY) maxY = tile[1];
            }
            rT.sort(maxX - minX > maxY - minY ? new StepRunnable(2) : new StepRunnable(3));
            int nF = Math.max(1, rT.size() / 100), cs = rT.size() / nF;
            for (int f = 0; f < nF; ++f) {
                int s = f * cs, e = f == nF - 1 ? rT.size() : s + cs;
                ArmyOrder.OrderType ot = ORDER_TYPES[index++ % 3];
                ArmyOrder order = new ArmyOrder(to, from, ot);
                order.humanControlled = toIsHuman;
                for (int i = s; i < e; ++i) {
                    int[] tile = rT.get(i);
                    order.addTile(tile[0], tile[1]);
                }
                order.build();
                order.setTarget(cFrom[0], cFrom[1]);
                war.events.add(order);
            }
        }
        ArrayList events = war.events;
        // This tests every event the war holds, including ones from earlier calls. The single PUSH
        // fallback therefore runs only for a war with no events at all.
        if (events.isEmpty()) {
            if (!allFrom.isEmpty()) {
                ArmyOrder order = new ArmyOrder(from, to, ArmyOrder.OrderType.PUSH);
                order.humanControlled = fromIsHuman;
                for (int[] t : allFrom) order.addTile(t[0], t[1]);
                order.build();
                order.setTarget(cTo[0], cTo[1]);
                events.add(order);
            }
            if (!allTo.isEmpty()) {
                ArmyOrder order = new ArmyOrder(to, from, ArmyOrder.OrderType.PUSH);
                order.humanControlled = toIsHuman;
                for (int[] t : allTo) order.addTile(t[0], t[1]);
                order.build();
                order.setTarget(cFrom[0], cFrom[1]);
                events.add(order);
            }
        }
    }

    public final void removeHumanColor(int color) {
        this.humanColors.remove(color);
        // The countries map may be null. The colour is still removed from the human set in that
        // case.
        CellInfo info = this.countries != null ? (CellInfo) this.countries.get(color) : null;
        if (info != null) {
            info.human = false;
        }
        AppContext.log.info("WarManager", "Removed human player color: #" + Integer.toHexString(color) + " (total: " + this.humanColors.size() + ")");
    }

    public final void addClick(int colorKey, int clickCol, int clickRow, int clicks) {
        // Grids are indexed [row][column]. A click counts only on a tile that the clicking colour
        // owns.
        if (this.ownerGrid2[clickRow][clickCol] != colorKey) {
            return;
        }
        CopyOnWriteArrayList markers = this.clickMarkersFallback;
        Launcher nearest = null;
        float nearestDist = Float.MAX_VALUE;
        // Merge into the nearest own marker within 20 tiles
        for (Launcher marker : (CopyOnWriteArrayList<Launcher>) markers) {
            if (marker.ownerColorKey != colorKey) {
                continue;
            }
            float dist = (marker.x - (float) clickCol) * (marker.x - (float) clickCol) + (marker.y - (float) clickRow) * (marker.y - (float) clickRow);
            // Distances are squared, so 400 means a radius of 20 tiles. Written as a negated test,
            // a NaN distance is rejected as well.
            if (!(dist <= 400.0f) || !(dist < nearestDist)) {
                continue;
            }
            nearest = marker;
            nearestDist = dist;
        }
        if (nearest != null) {
            nearest.clicks += clicks;
            // Clicks merged into one marker are capped at 2700.
            if (nearest.clicks > 2700) {
                nearest.clicks = 2700;
            }
        } else {
            markers.add(new Launcher(clickCol, clickRow, colorKey, clicks));
        }
    }

    public final void resolveRebellionPeacefully(War war) {
        if (war.enabled) {
            return;
        }
        // The flag is set before any work, so a second call for the same war returns at once.
        war.enabled = true;
        int oldCountryId = war.selectedIndex;
        int newCountryId = war.targetIndex;
        CellInfo oldInfo = (CellInfo) this.countries.get(oldCountryId);
        CellInfo newInfo = (CellInfo) this.countries.get(newCountryId);
        String gameScreen = oldInfo != null ? oldInfo.name : null;
        String newCountryName = newInfo != null ? newInfo.name : null;
        if (oldInfo != null && newInfo != null) {
            HashMap byColor = this.cellsByColor;
            Set oldCountryTiles = (Set) byColor.get(oldCountryId);
            if (oldCountryTiles != null && !oldCountryTiles.isEmpty()) {
                // Tiles are copied before the old set is cleared. All of them move to the new set,
                // but only tiles still owned by the old country in ownerGrid2 are relabelled
                // there.
                ArrayList<Long> packedCoords = new ArrayList<>(oldCountryTiles);
                Set newCountryTiles = (Set) byColor.computeIfAbsent(newCountryId, t -> new HashSet<Long>());
                HashSet dirtyChunks = new HashSet();
                for (long packed : packedCoords) {
                    int x = (int) (packed >> 32), y = (int) (packed & 0xFFFFFFFFL);
                    if (this.ownerGrid2[y][x] != oldCountryId) continue;
                    this.ownerGrid2[y][x] = newCountryId;
                    this.strengths[y][x] = 0.0f;
                    this.contested[y][x] = 0;
                    // Key of the 64x64 chunk holding the tile
                    dirtyChunks.add((long) (x / 64) << 32 | (long) (y / 64) & 0xFFFFFFFFL);
                }
                oldCountryTiles.clear();
                newCountryTiles.addAll(packedCoords);
                oldInfo.tileCount = 0;
                // Taken from the set size, so coordinates already present in the new set are not
                // counted twice.
                newInfo.tileCount = newCountryTiles.size();
                this.chunkQueue.addAll(dirtyChunks);
                this.dirtyColors.add(newCountryId);
                this.dirtyColors.add(oldCountryId);
            }
        }
        if (gameScreen != null) {
            GameManager cm = GameManager.getInstance();
            // The country is removed by its name, so a missing name skips this step.
            cm.countries.remove(gameScreen);
            cm.autosave = true;
        }
        RemoveUtils.removeMatchingCAlt(this.waves, new CountryChangeEvent(oldCountryId, newCountryId, 3));
        this.history.remove(war);
        // Pair keys here are ordered (old, new). Both the battle counts and the war index are
        // cleared under that same key.
        long pair = WarManager.packCoords(oldCountryId, newCountryId);
        this.battleCounts.remove(pair);
        war.events.clear();
        war.hitCounter.clear();
        war.missCounter.clear();
        war.targetIds.clear();
        this.armyMap.remove(oldCountryId);
        this.armyMap.remove(newCountryId);
        this.lruCache.remove(oldCountryId);
        this.lruCache.remove(newCountryId);
        // Both countries are marked active so that they are processed again after the transfer.
        this.activeCountries.add(oldCountryId);
        this.activeCountries.add(newCountryId);
        this.wars.remove(war);
        long pairKey = WarManager.packCoords(oldCountryId, newCountryId);
        this.warIndex.remove(pairKey);
        AppContext.log.info("WarManager", "REBELLION RESOLVED PEACEFULLY: " + gameScreen + " vs " + newCountryName);
    }

    public final void changeTileOwner(int x, int y, int newCountry, int oldCountry, CombatModifier modifier) {
        // Captures whose loser no longer owns the tile are ignored. This keeps the owner grid, the
        // per-colour tile sets and the tile counts consistent with each other.
        if (this.ownerGrid2[y][x] != oldCountry) {
            return;
        }
        this.ownerGrid2[y][x] = newCountry;
        long key = WarManager.packCell(x, y);
        HashMap byColor = this.cellsByColor;
        Set oldCountrySet = (Set) byColor.get(oldCountry);
        if (oldCountrySet != null) {
            oldCountrySet.remove(key);
        }
        ((Set) byColor.computeIfAbsent(newCountry, c -> new HashSet<Long>())).add(key);
        if (this.regionGrid != null) {
            // First neighbouring region, checked left, right, up, down
            int neighborCountry = -1;
            if (x > 0 && this.regionGrid[y][x - 1] > 0) {
                neighborCountry = this.regionGrid[y][x - 1];
            } else if (x < this.width - 1 && this.regionGrid[y][x + 1] > 0) {
                neighborCountry = this.regionGrid[y][x + 1];
            } else if (y > 0 && this.regionGrid[y - 1][x] > 0) {
                neighborCountry = this.regionGrid[y - 1][x];
            } else if (y < this.height - 1 && this.regionGrid[y + 1][x] > 0) {
                neighborCountry = this.regionGrid[y + 1][x];
            }
            if (neighborCountry > 0) {
                HashMap adjacents = this.adjacentRegions;
                Set neighborsSet = (Set) adjacents.get(newCountry);
                if (neighborsSet == null) {
                    neighborsSet = new HashSet();
                    adjacents.put(newCountry, neighborsSet);
                }
                neighborsSet.add(neighborCountry);
            }
        }
        this.strengths[y][x] = 0.0f;
        this.claimGrid[y][x] = -1;
        this.setTileColor(x, y, -1);
        // Stores the tick of the capture, not a flag.
        this.contested[y][x] = this.tickCount;
        CellInfo oldInfo = (CellInfo) this.countries.get(oldCountry);
        CellInfo newInfo = (CellInfo) this.countries.get(newCountry);
        if (oldInfo != null) {
            --oldInfo.tileCount;
        }
        if (newInfo != null) {
            ++newInfo.tileCount;
        }
        // A failure while updating statistics is swallowed, so it can never abort a capture that
        // has already changed the grids.
        try {
            Country hc = GameManager.getInstance().isHost2;
            if (hc != null && newInfo != null && hc.getName().equals(newInfo.name)) {
                Statistics sp = Statistics.load();
                ++sp.provincesConquered;
                sp.dirty = true;
            }
        } catch (Exception ex) {
            // ignore
        }
        // Battle keys are ordered (winner, loser) here. The war found under that key decides which
        // side's counter moves: counts[0] when the war's from side gains a tile, counts[1] when
        // its to side does.
        long pair = WarManager.packCoords(newCountry, oldCountry);
        int[] counts = this.battleCounts.get(pair);
        if (counts != null) {
            War war = this.warIndex.get(pair);
            if (war != null && !war.enabled) {
                int country1 = war.from.color;
                Accumulator hitCounter = war.hitCounter;
                Accumulator missCounter = war.missCounter;
                if (country1 == newCountry && war.to.color == oldCountry) {
                    counts[0]++;
                    // A tile is recorded only in whichever of the hit and miss counters saw it
                    // first. Later recaptures never move it to the other one.
                    if (!missCounter.contains(key)) {
                        hitCounter.add(key);
                    }
                    // Without a modifier, only a quarter of captures trigger a battle resolution.
                    // A modifier forces one resolution and is then marked used, so it applies at
                    // most once.
                    if (modifier == null) {
                        if (MathUtil.chance(0.25f)) {
                            this.resolveBattle(war, true, newCountry, oldCountry, null);
                        }
                    } else if (!modifier.used) {
                        this.resolveBattle(war, true, newCountry, oldCountry, modifier);
                        modifier.used = true;
                    }
                } else if (country1 == oldCountry && war.to.color == newCountry) {
                    counts[1]++;
                    if (!hitCounter.contains(key)) {
                        missCounter.add(key);
                    }
                    if (modifier == null) {
                        if (MathUtil.chance(0.25f)) {
                            this.resolveBattle(war, false, newCountry, oldCountry, null);
                        }
                    } else if (!modifier.used) {
                        this.resolveBattle(war, false, newCountry, oldCountry, modifier);
                        modifier.used = true;
                    }
                }
            }
        }
        ++this.captureCount;
        ++this.capturedCount;
        if (GameManager.getInstance().getCountries) {
            // Drop the backlog if it grows too large
            int deltaCnt = this.deltaCount.incrementAndGet();
            if (deltaCnt > 5000) {
                this.deltaQueue.clear();
                this.deltaCount.set(0);
            } else {
                this.deltaQueue.add(new WorldStateSnapshot.TerritoryDelta(x, y, newCountry));
            }
        }
        // Strength is re-marked only on every 32nd capture, when the low five bits of the count
        // are zero.
        if ((this.captureCount & 0x1F) == 0) {
            this.markStrengthChange(newCountry);
            this.markStrengthChange(oldCountry);
        }
        this.activeCountries.add(newCountry);
        this.activeCountries.add(oldCountry);
        this.changedColors.add(newCountry);
        this.changedColors.add(oldCountry);
        Terrain rt = this.cells;
        // Refreshes a 5x5 block of tiles centred on the captured one.
        for (int dy = -2; dy <= 2; ++dy) {
            for (int dx = -2; dx <= 2; ++dx) {
                rt.updateTile(x + dx, y + dy, this.renderContext);
            }
        }
        this.markTileDirty(x, y);
    }

    public final void setTileColor(int x, int y, int k) {
        int old = this.ownerGrid[y][x];
        // Repeating the same colour does nothing: no delta is queued and no chunk is marked dirty.
        if (old == k) {
            return;
        }
        this.ownerGrid[y][x] = k;
        long key = WarManager.packCell(x, y);
        HashMap byColor = this.borderCells;
        // -1 means no colour and has no entry in the border sets.
        if (old != -1) {
            Set oldSet = (Set) byColor.get(old);
            if (oldSet != null) {
                oldSet.remove(key);
            }
        }
        if (k != -1) {
            ((Set) byColor.computeIfAbsent(k, c -> new HashSet<Long>())).add(key);
        }
        // While deltas are suppressed, the colour still changes locally but is not queued for
        // sending.
        if (!this.suppressDeltas) {
            this.deltaQueueB.add(new WorldStateSnapshot.TerritoryDelta(x, y, k));
            this.deltaCounterB.incrementAndGet();
        }
        this.chunkIndexDirty = true;
        this.markTileDirty(x, y);
    }

}
