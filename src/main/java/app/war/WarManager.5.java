package app.war;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import core.AppContext;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import files.ScenarioFile;
import graphics.LogHelper;
import graphics.ScenarioPixmap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import app.audio.Statistics;
import app.growth.TerrainManager;
import app.util.KeyedSet;
import util.TextHelper;

/**
 * Holds the map grids, indexed [y][x], together with war, front and chunk-rebuild state.
 */
public final class WarManager {
    /**
     * The four orthogonal neighbours as {dx, dy}; diagonals are never checked.
     */
    public static final int[][] DIRECTIONS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};

    /**
     * Each thread starts with null here, so a caller must allocate the grid before first use.
     */
    public static final ThreadLocal<int[][]> INT_GRID_LOCAL = new ThreadLocal<int[][]>() {
        @Override
        public final int[][] initialValue() {
            return null;
        }
    };

    public Terrain mapTerrain;
    public float[][] strengths;
    public int[][] claimGrid;
    public int[][] ownerGrid;
    public int[][] occupationGrid;
    public TerrainManager terrainManager;
    public int width;
    public int height;
    public int[][] ownerGrid2;
    public HashMap countryInfos;
    public int[][] regionGrid;
    public String scenarioPath = "";
    public int multiplier = 1;
    public boolean suppressUpdates = false;
    public final ArrayList wars = new ArrayList<>();
    public final Set<Integer> updatedCountries = ConcurrentHashMap.newKeySet();
    public final ExecutorService executor;
    public final HashMap adjacentRegions;
    public final ArrayList invasions;
    public final ArrayList frontlines;
    public float timeScale;
    public final KeyedSet<int[]> battleCounts;
    public final ArrayList borderList;
    public int tickCount;
    public int lastTick;
    public final HashMap countryData;
    public final Set<Long> dirtyChunks;
    public final LruGridCache gridCache;
    public final Set<Integer> peacefulCountries;
    public final HashMap countryFronts;
    public final Set<Long> rebuildChunks;
    public final ConcurrentLinkedDeque<Long> chunkQueue;
    public final HashMap peaceTimes;
    public float gameTime;
    public final HashMap cellsByColor;
    public final HashMap borderCells;
    public volatile boolean rebuilding;
    public volatile boolean workPending;
    public final ConcurrentLinkedQueue<Runnable> backgroundTasks;
    public volatile boolean workerRunning;

    /**
     * True if an in-bounds orthogonal neighbour is owned by centerId, is being claimed by it with
     * strength above 0.1, or lies in a region (id above 0) owned by it. Otherwise it falls back to
     * region adjacency. Neighbours off the map are skipped, so edge tiles test fewer cells.
     */
    public final boolean touchesOwner(int tx, int ty, int centerId) {
        final int w = width, h = height;
        final int[][] dirs = DIRECTIONS;
        for (int d = 0; d < dirs.length; d++) {
            final int[] dir = dirs[d];
            int nx = tx + dir[0], ny = ty + dir[1];
            if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;

            // fast path
            if (ownerGrid2[ny][nx] == centerId) return true;

            // a cell being claimed with enough strength counts as ownership too
            if (claimGrid[ny][nx] == centerId && strengths[ny][nx] > 0.1f) return true;

            if (regionGrid[ny][nx] > 0 && ownerGrid[ny][nx] == centerId) return true;
        }
        // fallback: a neighbouring region that is adjacent to the owner's regions
        Set<Integer> regionAdjs = (Set<Integer>) adjacentRegions.get(centerId);
        // A missing or empty adjacency set turns off the fallback, and the result is false.
        if (regionAdjs != null && !regionAdjs.isEmpty()) {
            for (int d = 0; d < dirs.length; d++) {
                final int[] dir = dirs[d];
                int nx = tx + dir[0], ny = ty + dir[1];
                if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                int rid = regionGrid[ny][nx];
                if (rid > 0 && regionAdjs.contains(rid)) return true;
            }
        }
        return false;
    }

    /**
     * An empty scenarioPath returns without touching terrainManager. Otherwise candidate names are
     * appended directly to scenarioPath, so it must end with "/". For "maps/europe/" the folder
     * name is "europe", and the second image tried is "maps/europe/europe_landscape.png".
     */
    public final void loadTerrain() {
        try {
            if (scenarioPath.isEmpty()) {
                AppContext.log.m("WarManager", "No scenario path set — skipping terrain loading");
                return;
            }

            // scenario folder name
            String folderName = scenarioPath.endsWith("/")
                    ? scenarioPath.substring(0, scenarioPath.length() - 1).substring(scenarioPath.substring(0, scenarioPath.length() - 1).lastIndexOf('/') + 1)
                    : scenarioPath.substring(scenarioPath.lastIndexOf('/') + 1);

            // Look for terrain.png, then the landscape images
            String pngPath = scenarioPath.concat("terrain.png");
            if (!AppContext.findScenario(pngPath).exists()) {
                if (AppContext.findScenario(scenarioPath + folderName + "_landscape.png").exists()) {
                    pngPath = scenarioPath + folderName + "_landscape.png";
                } else {
                    // landscape.png is the last fallback and is chosen without an existence check;
                    // the check at the png/json test decides.
                    pngPath = scenarioPath.concat("landscape.png");
                }
            }

            // Look for terrain.json
            String jsonPath = scenarioPath.concat("terrain.json");
            if (!AppContext.findScenario(jsonPath).exists()) {
                jsonPath = scenarioPath.concat("terrain_config.json");
            }

            TerrainManager manager = new TerrainManager();
            manager.loaded = false;
            // The manager is published before loading with loaded false. Every failure path resets
            // terrainManager to null, so on return it is either null or a manager with loaded
            // true.
            terrainManager = manager;
            ScenarioFile png = AppContext.findScenario(pngPath);
            ScenarioFile json = AppContext.findScenario(jsonPath);

            if (png.exists() && json.exists()) {
                try {
                    // The JSON is parsed before the image, so a parse failure aborts without
                    // reading the image.
                    manager.load(json);
                } catch (Exception e) {
                    b_2 log = AppContext.log;
                    LogHelper.logException(e, new StringBuilder("Failed to parse terrain.json: "), log, "TerrainManager");
                    terrainManager = null;
                    AppContext.log.m("WarManager", "No terrain data for scenario ".concat(scenarioPath));
                    return;
                }

                // Load grid from the terrain image
                ScenarioPixmap pixmap = null;
                boolean gridLoaded = false;
                try {
                    pixmap = new ScenarioPixmap(png);
                    Gdx2DPixmap raw = pixmap.nativePixmap;
                    // Width and height are set before buildGrid runs.
                    manager.width = raw.b;
                    manager.height = raw.c;
                    manager.buildGrid(pixmap);
                    gridLoaded = true;
                } catch (Exception e) {
                    AppContext.log.i("TerrainManager", "Failed to load terrain.png: " + e.getMessage());
                } finally {
                    // The pixmap is disposed whether or not the grid was built.
                    if (pixmap != null) {
                        pixmap.dispose();
                    }
                }

                if (!gridLoaded) {
                    terrainManager = null;
                    AppContext.log.m("WarManager", "No terrain data for scenario ".concat(scenarioPath));
                    return;
                }

                manager.loaded = true;
                AppContext.log.m("TerrainManager", "Loaded " + manager.terrainTypes.length +
                        " terrain types, grid " + manager.width + "x" + manager.height);
                AppContext.log.m("WarManager", "Terrain data loaded for scenario ".concat(scenarioPath));
                return;
            }

            AppContext.log.m("TerrainManager", "Terrain files not found: " + pngPath + " / " + jsonPath);
            terrainManager = null;
            AppContext.log.m("WarManager", "No terrain data for scenario ".concat(scenarioPath));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Runs at most once per War: the enabled flag is set on entry, so a repeated call returns at
     * once. hovered becomes true only when speed is above zero; from then on a true hovered means
     * the `from` side won and a false one means `to` won, zero progress included.
     */
    public final void signPeace(War wFrom, int event) {
        if (wFrom.enabled) return;
        wFrom.enabled = true;
        wFrom.hovered = wFrom.speed > 0;
        // Any exception from the statistics update is swallowed, so peace is processed even if
        // statistics cannot be loaded or saved.
        try {
            GameManager gm = GameManager.getInstance();
            Country player = gm != null ? gm.playerCountry : null;
            if (player != null && !(gm != null && gm.aiOnlyMode)) {
                boolean playerIsAttacker = player.getName().equals(wFrom.from.key);
                boolean playerIsDefender = player.getName().equals(wFrom.to.key);
                if (playerIsAttacker || playerIsDefender) {
                    boolean playerWon = playerIsAttacker ? wFrom.hovered : !wFrom.hovered;
                    Statistics stats = Statistics.load();
                    if (playerWon) {
                        stats.warsWon++;
                        stats.save();
                        stats.countriesCapitulated++;
                        stats.save();
                        if (wFrom.selected && playerIsDefender) {
                            stats.revolutionsSuppressed++;
                            stats.save();
                            AppContext.log.m("WarManager", "Statistics: Player suppressed rebellion in " + wFrom.tag);
                        }
                    } else {
                        stats.warsLost++;
                        stats.save();
                    }
                }
            }
        } catch (Exception ignored) {}
        wFrom.visible = true;
        wFrom.alpha = 0;
        wFrom.text = "⚖ Signing peace treaty...";

        // data capture for background work
        int fromId = wFrom.from.id, toId = wFrom.to.id;
        String fromKey = wFrom.from.key, toKey = wFrom.to.key;
        float progSnap = wFrom.speed;
        boolean hovSnap = wFrom.hovered;

        int winnerId = hovSnap ? fromId : toId;
        int loserId = hovSnap ? toId : fromId;
        String winnerKey = hovSnap ? fromKey : toKey;
        String loserKey = hovSnap ? toKey : fromKey;

        // Only events 1 to 5 move cells. Any other value still runs the cleanup that follows.
        if (event == 1 || event == 2 || event == 3 || event == 4 || event == 5) {
            // Split the contested cells between both sides according to the outcome.
            HashSet<Long> winFinal = new HashSet<>();
            HashSet<Long> loseFinal = new HashSet<>();

            // Event 5: the loser keeps its own cells that are in visitedIds; a contested cell (the
            // winner's counter plus targetIds) goes to the loser if visited, else to the winner;
            // the loser's counter cells stay with the loser.
            if (event == 5) {
                Set<Long> loserCells = (Set<Long>) cellsByColor.get(loserId);
                if (loserCells != null) {
                    for (long ll : loserCells) if (wFrom.visitedIds.contains(ll)) loseFinal.add(ll);
                }
                HashSet<Long> contested = new HashSet<>();
                addAllFrom(contested, hovSnap ? wFrom.hitCounter : wFrom.missCounter);
                contested.addAll(wFrom.targetIds);
                for (long ll : contested) {
                    if (wFrom.visitedIds.contains(ll)) loseFinal.add(ll); else winFinal.add(ll);
                }
                addAllFrom(loseFinal, hovSnap ? wFrom.missCounter : wFrom.hitCounter);
            } else if (event == 1 || event == 3 || event == 4) {
                addAllFrom(winFinal, hovSnap ? wFrom.hitCounter : wFrom.missCounter);
                winFinal.addAll(wFrom.targetIds);
                addAllFrom(loseFinal, hovSnap ? wFrom.missCounter : wFrom.hitCounter);
            } else {
                winFinal.addAll(wFrom.targetIds);
                addAllFrom(loseFinal, hovSnap ? wFrom.missCounter : wFrom.hitCounter);
            }

            HashSet<Long> pendingChunks = new HashSet<>();
            // Cells are packed as x in the high 32 bits and y in the low 32, e.g. x=3, y=5 gives
            // (3L << 32) | 5. Only cells whose ownerGrid2 entry already equals winnerId reach
            // changeTileOwner; the rest are skipped.
            for (long packed : winFinal) {
                int px = (int) (packed >> 32), py = (int) (packed & 0xFFFFFFFFL);
                if (ownerGrid2[py][px] == winnerId) {
                    changeTileOwner(px, py, loserId, winnerId, null);
                    occupationGrid[py][px] = 0;
                    // Chunk keys use 64-tile chunks: tile (130, 70) falls in chunk (2, 1).
                    // Collecting them in a set queues each chunk once, however many of its cells
                    // changed.
                    pendingChunks.add(((long) (px / 64) << 32) | ((py / 64) & 0xFFFFFFFFL));
                }
            }
            for (long packed : loseFinal) {
                int px = (int) (packed >> 32), py = (int) (packed & 0xFFFFFFFFL);
                if (ownerGrid2[py][px] == loserId) {
                    changeTileOwner(px, py, winnerId, loserId, null);
                    occupationGrid[py][px] = 0;
                    pendingChunks.add(((long) (px / 64) << 32) | ((py / 64) & 0xFFFFFFFFL));
                }
            }
            chunkQueue.addAll(pendingChunks);
        }

        CellInfo loseCi = (CellInfo) countryInfos.get(loserId);
        CellInfo winCi = (CellInfo) countryInfos.get(winnerId);

        Country loserC = (Country) GameManager.getInstance().countries.get(loserKey);
        Country winnerC = (Country) GameManager.getInstance().countries.get(winnerKey);
        if (loserC != null && winnerC != null && loseCi != null) {
            CellInfo originalLoseCi = loseCi;
            // Math.max(1, ...) avoids division by zero when initialCells is 0. With 200 initial
            // cells and 150 left, stillRemaining is 0.75 and territoryLost is 0.25.
            float originalTerritory = Math.max(1, originalLoseCi.initialCells);
            float stillRemaining = originalLoseCi.cellCount / originalTerritory;
            float territoryLost = 1.0f - stillRemaining;

            // A loss of 1% or less skips both reparations and population scaling. It also keeps
            // out a negative loss when cellCount exceeds initialCells.
            if (territoryLost > 0.01f) {
                // Transfer reparations from the loser to the winner
                Map<String, Long> transferredUpgrades = loserC.applyWarReparations(territoryLost);

                winnerC.receiveWarReparations(transferredUpgrades);

                long totalValue = 0;
                for (long v : transferredUpgrades.values()) totalValue += v;

                b_2 log = AppContext.log;
                StringBuilder builder = TextHelper.builderOf("REPARATIONS: ", loserKey, " lost ");
                // The cast truncates: a loss of 0.257 is logged as 25%.
                int lostPercent = (int) (territoryLost * 100);
                log.m("WarManager", builder.append(lostPercent).append("% territory → ")
                        .append(transferredUpgrades.size()).append(" upgrade types transferred (total value: ")
                        .append(totalValue).append("g) to ").append(winnerKey).toString());

                // Update PlayerState to reflect player's upgrades if affected
                GameManager gm = GameManager.getInstance();
                Country playerCountry = gm.playerCountry;
                if (playerCountry != null && (playerCountry.getName().equals(winnerKey) || playerCountry.getName().equals(loserKey))) {
                    gm.syncPlayerState(playerCountry);
                    AppContext.log.m("WarManager", "Synced PlayerState after reparations for " + playerCountry.getName());
                }

                // population reduction based on territory loss:
                // if the loser lost X% of territory, they lose X% of the total pool
                float poolMult = Math.max(0.0f, 1.0f - territoryLost);
                loserC.totalCasualties *= poolMult;
                loserC.populationBonus *= poolMult;
                loserC.manpower *= poolMult;

                AppContext.log.m("WarManager", "POPULATION ADJUSTMENT: " + loserKey + " lost " + lostPercent +
                                          "% territory. Scaled casualties to " + loserC.totalCasualties +
                                          ", popBonus to " + loserC.populationBonus + ", manpower to " + loserC.manpower);
            }
        }

        // Only a loser that still holds at least one cell becomes a puppet; an empty one is erased
        // further down instead.
        if (event == 1 || event == 2) {
            // A loser that still holds cells becomes a puppet of the winner
            Set<Long> loserFinalCells = (Set<Long>) cellsByColor.get(loserId);
            if (loserFinalCells != null && !loserFinalCells.isEmpty()) {
                Country loserC2 = (Country) GameManager.getInstance().countries.get(loserKey);
                if (loserC2 != null) {
                    loserC2.setPuppet(true, winnerKey);
                    Country winnerC2 = (Country) GameManager.getInstance().countries.get(winnerKey);
                    if (winnerC2 != null) {
                        // When a country becomes a puppet, it joins the lead faction of its master
                        String masterLeadFaction = winnerC2.getAllianceLeaderName();
                        // If the winner has no alliance leader, the winner itself heads the
                        // faction, and both countries are marked allies of it.
                        if (masterLeadFaction == null) masterLeadFaction = winnerKey;

                        // The puppeteer also becomes an ally of this faction
                        winnerC2.setAlly(true);
                        winnerC2.setAllyOfCountryName(masterLeadFaction);

                        loserC2.setAlly(true);
                        loserC2.setAllyOfCountryName(masterLeadFaction);
                    }
                    AppContext.log.m("WarManager", loserKey + " became a puppet of " + winnerKey);
                }
            }
        } else if (event == 3) {
            Country loserC2 = (Country) GameManager.getInstance().countries.get(loserKey);
            Country winnerC2 = (Country) GameManager.getInstance().countries.get(winnerKey);
            if (loserC2 != null && winnerC2 != null) {
                // The loser copies the winner's form. Support is set to 100 for that form and 0
                // for all others before normalizing.
                loserC2.currentForm = winnerC2.currentForm;
                loserC2.targetCourse = winnerC2.currentForm;
                if (loserC2.supportForms != null) loserC2.supportForms.clear();
                else loserC2.supportForms = new HashMap<>();
                for (GovernmentForm gf : GovernmentForm.values()) {
                    loserC2.supportForms.put(gf.name(), gf == winnerC2.currentForm ? 100.0f : 0.0f);
                }
                loserC2.normalizeSupportForms();
                AppContext.log.m("WarManager",
                        com.badlogic.gdx.scenes.scene2d.actions.a_2.e(loserKey, " changed government form to ")
                        .append(winnerC2.currentForm.getLocalizedName()).append(" (forced by ").append(winnerKey).append(")")
                        .toString());
            }
        } else if (event == 4) {
            Country loserC2 = (Country) GameManager.getInstance().countries.get(loserKey);
            Country winnerC2 = (Country) GameManager.getInstance().countries.get(winnerKey);
            if (loserC2 != null && winnerC2 != null) {
                // Match the winner's regime if the loser's current regime differs
                GovernmentForm.Regime winnerRegime = winnerC2.currentForm.regime;
                GovernmentForm newForm = loserC2.currentForm;
                // When the regimes already match, newForm stays the loser's current form, but its
                // support map is still reset below to 100% for that form. A regime outside the
                // four cases yields null and leaves the government untouched.
                if (newForm.regime != winnerRegime) {
                    // Map winner's regime to a corresponding form
                    switch (winnerRegime) {
                        case DEMOCRACY -> newForm = GovernmentForm.PRESIDENTIAL_REPUBLIC;
                        case AUTHORITARIANISM -> newForm = GovernmentForm.ABSOLUTE_MONARCHY;
                        case TOTALITARIANISM -> newForm = GovernmentForm.AUTOCRACY;
                        case COMMUNISM -> newForm = GovernmentForm.DICTATORSHIP_OF_PROLETARIAT;
                        default -> newForm = null;
                    }
                }
                if (newForm != null) {
                    loserC2.currentForm = newForm;
                    loserC2.targetCourse = newForm;
                    // Recalculate supports
                    if (loserC2.supportForms != null) loserC2.supportForms.clear();
                    else loserC2.supportForms = new HashMap<>();
                    for (GovernmentForm gf : GovernmentForm.values()) {
                        loserC2.supportForms.put(gf.name(), gf == newForm ? 100.0f : 0.0f);
                    }
                    loserC2.normalizeSupportForms();
                    b_2 log = AppContext.log;
                    TextHelper.appendAndLog(new StringBuilder().append(loserKey).append(" changed ideology/regime to ")
                            .append(winnerRegime).append(" (forced by ").append(winnerKey), ")", log, "WarManager");
                }
            }
        }

        // Erase countries that have no cells left
        int[] checkRemove = {fromId, toId};
        for (int targetId : checkRemove) {
            Set<Long> s = (Set<Long>) cellsByColor.get(targetId);
            if (s == null || s.isEmpty()) {
                String key = (targetId == fromId) ? fromKey : toKey;
                Country c = (Country) GameManager.getInstance().countries.get(key);
                if (c != null) {
                    c.setPuppet(false, null);
                    c.isAlly = false;
                    c.allyOfCountryName = null;
                    // Drop strengths down to zero
                    c.infantry = 0;
                    c.artillery = 0;
                    c.tanks = 0;
                    c.aircraft = 0;
                    c.ships = 0;
                    c.nuclearWeapons = 0;

                    // Remove the country from all relation maps
                    c.getAiRelations().clear();
                    c.activeEnemies.clear();
                    c.activeFriends.clear();
                    AppContext.log.m("WarManager", key + " has 0 territories left and was fully erased.");
                    // Alliances led by the erased country are dissolved, and its key is removed
                    // from every other country's enemy, friend and AI relation lists.
                    for (Country other : (Collection<Country>) GameManager.getInstance().countries.values()) {
                        if (other != c) {
                            if (other.isAlly() && key.equals(other.getAllianceLeaderName())) {
                                other.setAlly(false);
                                other.setAllyOfCountryName(null);
                            }
                            other.activeEnemies.remove(key);
                            other.activeFriends.remove(key);
                            other.getAiRelations().remove(key);
                        }
                    }
                }
            }
        }

        ListUtil.removeMatching(invasions, new PairMatcher(fromId, toId, 0));
        wars.remove(wFrom);
        battleCounts.remove(packCoords(fromId, toId));
        wFrom.events.clear();
        wFrom.hitCounter.clear();
        wFrom.missCounter.clear();
        wFrom.targetIds.clear();
        countryFronts.remove(Integer.valueOf(fromId));
        countryFronts.remove(Integer.valueOf(toId));
        gridCache.remove(Integer.valueOf(fromId));
        gridCache.remove(Integer.valueOf(toId));
        peacefulCountries.add(fromId);
        peacefulCountries.add(toId);
        // The smaller id goes in the high half, so the key does not depend on which side attacked:
        // ids 7 and 3 both give (3L << 32) | 7.
        peaceTimes.put(((long) Math.min(fromId, toId) << 32) | (Math.max(fromId, toId) & 0xFFFFFFFFL), gameTime);

        // Reset the AI relations to 0 after the war ends
        Country fromCountry = (Country) GameManager.getInstance().countries.get(fromKey);
        Country toCountry = (Country) GameManager.getInstance().countries.get(toKey);
        if (fromCountry != null && toCountry != null) {
            // Set neutral relations (0)
            fromCountry.setAiRelation(toKey, 0);
            toCountry.setAiRelation(fromKey, 0);

            // Sync with player
            Country player = GameManager.getInstance().playerCountry;
            String playerKey = player != null ? player.getName() : null;
            if (playerKey != null) {
                // Only the non-player side's player relation is synced, and only when one side is
                // the player.
                if (fromKey.equals(playerKey)) toCountry.syncPlayerRelation(0);
                else if (toKey.equals(playerKey)) fromCountry.syncPlayerRelation(0);
            }
            AppContext.log.m("WarManager", "Peace relations reset: " + fromKey + " ↔ " + toKey + " (0)");
        }

        // Clear the border cells of both countries
        Set<Long> fromBorder = (Set<Long>) borderCells.get(fromId);
        if (fromBorder != null) {
            // Iterates a snapshot, so changes to the border set during the loop do not disturb
            // iteration.
            for (long p : new ArrayList<>(fromBorder)) {
                int bx = (int) (p >> 32), by = (int) (p & 0xFFFFFFFFL);
                setTileColor(bx, by, -1);
                chunkQueue.add(((long) (bx / 64) << 32) | ((by / 64) & 0xFFFFFFFFL));
            }
        }
        Set<Long> toBorder = (Set<Long>) borderCells.get(toId);
        if (toBorder != null) {
            for (long p : new ArrayList<>(toBorder)) {
                int bx = (int) (p >> 32), by = (int) (p & 0xFFFFFFFFL);
                setTileColor(bx, by, -1);
                chunkQueue.add(((long) (bx / 64) << 32) | ((by / 64) & 0xFFFFFFFFL));
            }
        }

        ListUtil.removeAllMatching(frontlines, new PairMatcher(fromId, toId, 1));

        AppContext.log.m("WarManager", "PEACE SIGNED: " + fromKey + " & " + toKey +
              " (progress was " + String.format("%.2f", progSnap) + ") — bg work queued...");

        backgroundTasks.add(new PeaceTreatyTask(fromId, toId, wFrom, this));

        // Only one WarTask is started while workerRunning is set. If a worker is already running,
        // the treaty task is only added to the queue.
        synchronized (this) {
            if (!workerRunning) {
                workerRunning = true;
                workPending = true;
                executor.execute(new WarTask(3, this));
            }
        }
    }

    // Marks the tile's chunk dirty, plus the right/lower chunk when the tile sits on a chunk edge.
    public final void markTileDirty(int tx, int ty) {
        int chunkX = tx / 64;
        int chunkY = ty / 64;
        // & binds tighter than |, so this equals the parenthesised form used elsewhere.
        long chunkKey = ((long) chunkX << 32) | chunkY & 0xFFFFFFFFL;
        rebuildChunks.add(chunkKey);
        dirtyChunks.add(chunkKey);
        int rightChunk = (tx + 1) / 64;
        int downChunk  = (ty + 1) / 64;
        if (rightChunk != chunkX) rebuildChunks.add(((long) rightChunk << 32) | chunkY & 0xFFFFFFFFL);
        if (downChunk  != chunkY) rebuildChunks.add(((long) chunkX << 32) | downChunk & 0xFFFFFFFFL);
    }

    /**
     * The bounds are chunk coordinates, inclusive on both ends, and are not divided by 64. An
     * inverted range marks nothing. With out given, keys go there instead of rebuildChunks;
     * dirtyChunks always receives them.
     */
    public final void markRectDirty(int x0, int y0, int x1, int y1, ConcurrentLinkedDeque<Long> out) {
        if (x1 < x0 || y1 < y0) return;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            long key = ((long) x << 32) | (y & 0xFFFFFFFFL);
            if (out != null) out.add(key); else rebuildChunks.add(key);
            dirtyChunks.add(key);
        }
    }

}
