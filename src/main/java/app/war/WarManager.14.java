package app.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import collections.IntList;
import collections.LongKeyMap;
import collections.LongSet;
import com.badlogic.gdx.backends.android.b_2;
import game.country.Country;
import game.country.GameManager;
import game.WarStats;
import map.MapData;
import platform.Platform;
import app.audio.SoundManager;
import app.audio.Statistics;
import util.MathUtil;

import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

public final class WarManager {
    /**
     * Each entry is {dx, dy}, as read by pruneExposedNavalPixels.
     */
    public static final int[][] DIRECTIONS = {
        {0, 1},
        {0, -1},
        {1, 0},
        {-1, 0}
    };

    // Per-thread 2D int grid, unset until a thread stores one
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

    public FrontPixelSet frontPixels;
    public float[][] captureProgress;
    public int[][] captureOwner;
    public int[][] seaControl;
    public int[][] captureTick;
    public MapData mapData;
    public int width;
    public int height;
    public int[][] scratchGrid;
    public int[][] owners;
    public int[][] regionGrid;
    public int[] reusableIds;
    public HashMap countries;
    public int[] floodQueue;
    public int[] routeParents;
    public int[] reusableDists;
    public int[][] seaZones;
    public final HashMap byKey = new HashMap<>();
    public final HashMap borderMap = new HashMap<>();
    public HashMap byIndex = new HashMap<>();
    public final HashMap keyNames = new HashMap<>();
    public final ArrayList wars = new ArrayList<>();
    public int nextWarId = 1;
    public final LongKeyMap<War> warIndex = new LongKeyMap<>();
    public int playerCountryId = -1;
    public volatile HashMap bordersByNation = new HashMap<>();
    public volatile boolean rebuilding = false;
    public boolean needsRefresh = false;
    public final ArrayList waves = new ArrayList<>();
    public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();
    public final ExecutorService executor;
    public volatile boolean disposed;
    public final HashMap adjacentSeaZones;
    public War activeWar;
    public ActionEntry pendingPrompt;
    public final FrontClassifier frontClassifier;
    public int currentTick;
    public final ArrayList cities;
    public final ArrayList history;
    public final HashMap<Integer, List<ArmyMarker>> clusters;
    public final ArrayList landFronts;
    public final ArrayList candidateFronts;
    public final LongKeyMap<int[]> captureCounts;
    public int tickCount;
    public final ConcurrentLinkedQueue encirclementQueue;
    public final HashMap centroidCache;
    public final Set<Long> dirtyChunks;
    public float updateTimer;
    public int captureCount;
    public final Map<Integer, ?> idleCountries;
    public final Set<Integer> activeCountries;
    public final HashMap borderCells;
    public final Set<Integer> recolorCountries;
    public int capturedCount;
    public final HashMap warParticipation;
    public final Set<Long> chunkChanges;
    public final ConcurrentLinkedDeque<Long> chunkQueue;
    public final HashMap regionCache;
    public final HashMap pixelsByCountry;
    public final HashMap navalPixels;
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueue;
    public final AtomicInteger deltaCount;
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueueB;
    public final AtomicInteger deltaCounterB;
    public final HashMap ownerCache;
    public volatile boolean peaceInProgress;
    public final Set<Integer> dirtyRegions;

    /**
     * A pending player prompt. Kind 0 is the join-war prompt built in declareWar.
     */
    public static final class ActionEntry {
        public int kind;
        public String label;
        public String tag;
        public Runnable onAccept;
        public Runnable onCancel;
    }

    /**
     * A queued encirclement: node holds the packed pixels and cursor is how many have been applied
     * so far.
     */
    public static final class Capture {
        public int cursor = 0;
        public final IntList node;
        public final int fromId;
        public final int column;

        public Capture(IntList node, int fromId, int column) {
            this.node = node;
            this.fromId = fromId;
            this.column = column;
        }
    }

    // Counts down the side's retarget timer and, once it runs out, picks a new front target for that side.
    public final void retargetFront(War w, int countryId, boolean attacker, float interval) {
        // The timer counts down by interval. When it reaches zero, a new 8 to 12 second timer is
        // set even if no front was found to target.
        float t = (attacker ? w.attackerRetargetTimer : w.defenderRetargetTimer) - interval;
        if (t <= 0.0F) {
            ArrayList land = landFronts;
            land.clear();
            ArrayList candidates = candidateFronts;
            candidates.clear();

            for (ArmyOrder o2 : (ArrayList<ArmyOrder>) w.fronts) {
                if (o2.ownerId == countryId) {
                    candidates.add(o2);
                    if (o2.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                        land.add(o2);
                    }
                }
            }
            // 90% pick land-only if any, 10% pick any (including naval)
            ArrayList pool = land;
            // When own land fronts exist, they are used 90% of the time. Otherwise the pool is all
            // fronts owned by this side, naval included.
            if (pool.isEmpty() || !(MathUtil.random.nextFloat() < 0.9F)) {
                pool = candidates;
            }
            if (!pool.isEmpty()) {
                // 60% min-path bias, else uniform
                ArmyOrder best;
                // The first entry starts as best even if its path is empty. A later entry only
                // replaces it with a shorter, non-empty path.
                if (pool.size() > 1 && MathUtil.random.nextFloat() < 0.6F) {
                    best = (ArmyOrder) pool.get(0);
                    int bestLen = best.path.size();
                    for (int i = 1; i < pool.size(); i++) {
                        ArmyOrder f = (ArmyOrder) pool.get(i);
                        if (f.path.size() < bestLen) {
                            ArrayList path = f.path;
                            if (path.size() > 0) {
                                bestLen = path.size();
                                best = f;
                            }
                        }
                    }
                } else {
                    best = (ArmyOrder) pool.get(MathUtil.randomInt(pool.size() - 1));
                }

                // Apply selection to side target
                if (attacker) {
                    w.attackerAnchorA = best.anchorA;
                    w.attackerAnchorB = best.anchorB;
                } else {
                    w.defenderAnchorA = best.anchorA;
                    w.defenderAnchorB = best.anchorB;
                }
            }

            // schedule next retarget
            t = MathUtil.randomRange(8.0F, 12.0F);
        }
        // Stores either the remaining time or the freshly drawn interval.
        if (attacker) {
            w.attackerRetargetTimer = t;
        } else {
            w.defenderRetargetTimer = t;
        }
    }

    // Drops naval pixels that touch no own land, border enemy-controlled sea and have at most one friendly neighbour.
    public final void pruneExposedNavalPixels() {
        List list = null;
        for (Map.Entry entry : (Set<Map.Entry>) navalPixels.entrySet()) {
            int countryId = (Integer) entry.getKey();
            Set pixels = (Set) entry.getValue();
            if (pixels != null && !pixels.isEmpty()) {
                pixelLoop:
                for (Long key : (Set<Long>) pixels) {
                    long packed = key;
                    // Keys are x << 32 | y. For example, x=3 and y=5 give 0x0000000300000005.
                    int x = (int) (packed >> 32);
                    int y = (int) (packed & 0xffffffffL);
                    if (x >= 0 && x < width && y >= 0 && y < height) {
                        int[][] directions = DIRECTIONS;
                        boolean exposed = false;
                        int friendly = 0;
                        for (int dir = 0; dir < 4; dir++) {
                            int[] offset = directions[dir];
                            int nx = offset[0] + x;
                            int ny = offset[1] + y;
                            // Neighbours off the map count as neither exposed nor friendly.
                            if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                                int zone = seaZones[ny][nx];
                                // Sea zone 0 is land. A pixel next to its own land is kept and
                                // needs no further neighbour checks.
                                if (zone == 0 && owners[ny][nx] == countryId) {
                                    continue pixelLoop;
                                }
                                // Any neighbouring sea not controlled by this country,
                                // uncontrolled sea included, makes the pixel exposed.
                                if (zone > 0 && seaControl[ny][nx] != countryId) {
                                    exposed = true;
                                }
                                if (seaControl[ny][nx] == countryId || zone == 0 && owners[ny][nx] == countryId) {
                                    friendly++;
                                }
                            }
                        }
                        if (exposed && friendly <= 1) {
                            // Removals are gathered for all countries first, so every pixel is
                            // judged against the control state before any removal. The list is
                            // only allocated when something is removed.
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            list.add(Long.valueOf((long) x << 32 | y & 0xffffffffL));
                        }
                    }
                }
            }
        }
        if (list != null) {
            for (Long key : (List<Long>) list) {
                long packed = key;
                int x = (int) (packed >> 32);
                int y = (int) (packed & 0xffffffffL);
                // A control value of -1 leaves the pixel uncontrolled.
                setControl(x, y, -1);
                markPixelDirty(x, y);
            }
        }
    }

    /**
     * Starts a war and returns it. It returns null for the same id on both sides, a -1 id, unknown
     * countries, peace work in progress, a shared alliance, an existing war in either direction,
     * or an active peace cooldown.
     */
    public final War declareWar(int attackerId, int defenderId, String reason) {
        if (attackerId == defenderId) {
            return null;
        }
        if (attackerId != -1 && defenderId != -1) {
            if (peaceInProgress) {
                Platform.app.m("WarManager", "Cannot declare war \u2014 peace work in progress");
                return null;
            }
            CountryState attacker = (CountryState) countries.get(attackerId);
            CountryState defender = (CountryState) countries.get(defenderId);
            if (attacker != null && defender != null) {
                Country attackerCountry = (Country) GameManager.getInstance().countries.get(attacker.name);
                Country defenderCountry = (Country) GameManager.getInstance().countries.get(defender.name);
                if (attackerCountry != null && defenderCountry != null) {
                    // A war between a puppet and its master ends the puppet relation first
                    boolean defenderIsPuppet = defenderCountry.isPuppet()
                            && attacker.name.equals(defenderCountry.getPuppetMasterName());
                    boolean attackerIsPuppet = attackerCountry.isPuppet()
                            && defender.name.equals(attackerCountry.getPuppetMasterName());
                    // The puppet relation is only dropped when the puppet's master is the other
                    // side. This runs before the alliance, duplicate and cooldown checks, so it
                    // takes effect even if the declaration is then refused.
                    if (defenderIsPuppet || attackerIsPuppet) {
                        if (defenderIsPuppet) {
                            defenderCountry.setPuppet(false, null);
                            defenderCountry.setAlly(false);
                            defenderCountry.setAllyOfCountryName(null);
                            defenderCountry.setLibertyDesire(0.0F);
                        } else {
                            attackerCountry.setPuppet(false, null);
                            attackerCountry.setAlly(false);
                            attackerCountry.setAllyOfCountryName(null);
                            attackerCountry.setLibertyDesire(0.0F);
                        }
                    }
                }
                if (attackerCountry != null
                        && attackerCountry.isInSameAlliance(defender.name, GameManager.getInstance().countries)) {
                    Platform.app.m("WarManager", "Cannot declare war \u2014 countries are in the same alliance");
                    return null;
                }
                // An existing war in either direction blocks a new one between the same pair.
                for (War existing : (ArrayList<War>) wars) {
                    int existingAttackerId = existing.attacker.id;
                    if (existingAttackerId == attackerId && existing.defender.id == defenderId
                            || existingAttackerId == defenderId && existing.defender.id == attackerId) {
                        return null;
                    }
                }
                if (isPeaceCooldownActive(attackerId, defenderId)) {
                    Platform.app.m("WarManager", "Cannot declare war \u2014 peace cooldown active");
                    return null;
                }
                getCoalition(attackerId);
                War war = new War(attacker, defender);
                // War ids start at 1 and only increase.
                war.id = nextWarId++;
                war.reason = reason;
                wars.add(war);
                // The same key indexes warIndex and captureCounts. processEncirclements looks both
                // up with pairKey(captor, victim), so defender captures are only counted if
                // pairKey gives one key for both argument orders.
                long pair = pairKey(attackerId, defenderId);
                warIndex.put(pair, war);
                refreshCountry(attackerId);
                refreshCountry(defenderId);
                // Existing participation values are kept. A country is only set to 1 on its first
                // war.
                if (!warParticipation.containsKey(attackerId)) {
                    warParticipation.put(attackerId, 1);
                }
                if (!warParticipation.containsKey(defenderId)) {
                    warParticipation.put(defenderId, 1);
                }
                // Fronts are built asynchronously on the executor, so the front and segment counts
                // logged below may come from before the task has run.
                FrontBuildTask task = new FrontBuildTask(this, attackerId, defenderId);
                executor.execute(task);
                idleCountries.remove(Integer.valueOf(attackerId));
                idleCountries.remove(Integer.valueOf(defenderId));
                activeCountries.add(attackerId);
                activeCountries.add(defenderId);
                Platform.app.o(new WarDeclaredTask(attackerId, defenderId, war, this));
                captureCounts.put(pair, new int[]{0, 0});
                Country defenderState = (Country) GameManager.getInstance().countries.get(defender.name);
                if (attackerCountry != null && defenderState != null) {
                    attackerCountry.setAiRelation(defender.name, -100);
                    defenderState.setAiRelation(attacker.name, -100);
                    Country player = GameManager.getInstance().playerCountry;
                    String playerName;
                    if (player != null) {
                        playerName = player.getName();
                    } else {
                        playerName = null;
                    }
                    if (playerName != null) {
                        // The game speed is capped at 1 when the player is on either side. The
                        // declaration sound and war statistic only fire when the player is the
                        // defender.
                        if (attacker.name.equals(playerName)) {
                            defenderState.syncPlayerRelation(-100);
                            activeWar = war;
                            if (GameManager.getInstance().gameSpeed > 1) {
                                GameManager.getInstance().gameSpeed = 1;
                            }
                        } else if (defender.name.equals(playerName)) {
                            attackerCountry.syncPlayerRelation(-100);
                            activeWar = war;
                            if (GameManager.getInstance().gameSpeed > 1) {
                                GameManager.getInstance().gameSpeed = 1;
                            }
                            SoundManager.getInstance().play(SoundManager.Sound.WAR_DECLARE);
                            WarStats.getInstance().increment(1);
                        } else if (playerCountryId != -1) {
                            // The player is asked to join when an ally or puppet of theirs is attacked
                            boolean isAlly = playerName.equals(defenderState.allyOfCountryName);
                            boolean isPuppet;
                            if (defenderState.isPuppet && playerName.equals(defenderState.puppetMasterName)) {
                                isPuppet = true;
                            } else {
                                isPuppet = false;
                            }
                            // Only one prompt is held at a time. A second attack on an ally or
                            // puppet while a prompt is pending asks nothing.
                            if ((isAlly || isPuppet) && pendingPrompt == null) {
                                ActionEntry prompt = new ActionEntry();
                                prompt.kind = 0;
                                prompt.label = defender.getDisplayName();
                                prompt.tag = attacker.getDisplayName();
                                int playerId = playerCountryId;
                                prompt.onAccept = new JoinWarAction(this, playerId, attackerId, defender);
                                prompt.onCancel = new DeclineJoinAction(defender, isAlly, isPuppet);
                                pendingPrompt = prompt;
                            }
                        }
                    }
                }
                b_2 log = Platform.app;
                StringBuilder builder = new StringBuilder("WAR: ").append(attacker.name).append(" vs ")
                        .append(defender.name).append(" (");
                FrontPixelSet front = frontPixels;
                int activeFrontPixels;
                // The front count is read under the set's lock, the same lock processEncirclements
                // holds while changing it.
                synchronized (front) {
                    activeFrontPixels = front.count;
                }
                log.m("WarManager",
                        builder.append(activeFrontPixels).append(" active front pixels, ").append(war.fronts.size())
                        .append(" front segments)").toString());
                int attackerLand = 0;
                int attackerNaval = 0;
                int defenderLand = 0;
                int defenderNaval = 0;
                for (ArmyOrder order : (ArrayList<ArmyOrder>) war.fronts) {
                    boolean naval = order.type == ArmyOrder.OrderType.NAVAL_INVASION;
                    int ownerId = order.ownerId;
                    if (ownerId == attackerId) {
                        if (naval) {
                            attackerNaval++;
                            continue;
                        }
                        attackerLand++;
                        continue;
                    }
                    if (ownerId == defenderId) {
                        if (naval) {
                            defenderNaval++;
                            continue;
                        }
                        defenderLand++;
                    }
                }
                Platform.app.m("WarManager",
                        "  FRONTS: attacker(" + attacker.name + ") land=" + attackerLand + " naval=" + attackerNaval
                        + " | defender(" + defender.name + ") land=" + defenderLand + " naval=" + defenderNaval
                        + " | attacker.isPlayer=" + attacker.isPlayer + " defender.isPlayer=" + defender.isPlayer);
                return war;
            }
        }
        return null;
    }

    public final void dispose() {
        // The disposed flag is set first, then running executor tasks are interrupted before the
        // state they use is cleared.
        disposed = true;
        executor.shutdownNow();
        dirtyRegions.clear();
        // ThreadLocal.remove only clears the value for the thread calling dispose.
        INT_GRID_LOCAL.remove();
        ONE_LOCAL.remove();
        pixelsByCountry.clear();
        navalPixels.clear();
        idleCountries.clear();
        activeCountries.clear();
        borderCells.clear();
        recolorCountries.clear();
        wars.clear();
        warIndex.clear();
        cities.clear();
        history.clear();
        captureCounts.clear();
        regionCache.clear();
        waves.clear();
        dirtyColors.clear();
        chunkQueue.clear();
        encirclementQueue.clear();
        centroidCache.clear();
        adjacentSeaZones.clear();
        // This volatile map is replaced rather than cleared, so readers that still hold the old
        // map keep a consistent copy.
        bordersByNation = new HashMap<>();
        rebuilding = false;
        warParticipation.clear();
        ownerCache.clear();
        chunkChanges.clear();
        dirtyChunks.clear();
        deltaQueue.clear();
        deltaCount.set(0);
        deltaQueueB.clear();
        deltaCounterB.set(0);
        byKey.clear();
        borderMap.clear();
        byIndex.clear();
        keyNames.clear();
        // Once the grids and maps are nulled, methods that index them must not be called again.
        floodQueue = null;
        routeParents = null;
        reusableDists = null;
        reusableIds = null;
        scratchGrid = null;
        owners = null;
        regionGrid = null;
        captureProgress = null;
        captureOwner = null;
        seaControl = null;
        captureTick = null;
        seaZones = null;
        countries = null;
        mapData = null;
        frontPixels = null;
    }

    // Applies queued encirclement captures, at most 500 pixels per call, spread over several frames.
    public final void processEncirclements() {
        if (encirclementQueue.isEmpty()) {
            return;
        }
        // The 500-pixel budget is shared across queue entries, so one call can finish several
        // small captures and start the next one.
        int budget = 500;
        while (budget > 0) {
            Capture capture = (Capture) encirclementQueue.peek();
            if (capture == null) {
                break;
            }
            IntList pixels = capture.node;
            int end = Math.min(capture.cursor + budget, pixels.size);
            int minX = width;
            int minY = height;
            int idx = capture.cursor;
            int maxX = 0;
            int maxY = 0;
            for (; idx < end; idx++) {
                int packed = pixels.get(idx);
                // Pixels are packed as x << 16 | y, so y must stay below 65536. For example, x=10
                // and y=20 pack to 655380.
                int px = packed >> 16;
                int py = packed & 0xffff;
                // fromId is the capturing country and column is the country losing the pixels.
                int captorId = capture.fromId;
                int victimId = capture.column;
                int[] row = owners[py];
                // Only pixels still owned by the victim change hands. Pixels already taken by
                // someone else are skipped, but they still widen the bounding box below.
                if (row[px] == victimId) {
                    row[px] = captorId;
                    long key = pixelKey(px, py);
                    HashMap byCountry = pixelsByCountry;
                    Set victimPixels = (Set) byCountry.get(victimId);
                    if (victimPixels != null) {
                        victimPixels.remove(key);
                    }
                    ((Set) byCountry.computeIfAbsent(captorId, id -> new HashSet<>())).add(key);
                    int[][] zones = seaZones;
                    if (zones != null) {
                        // First neighbouring sea zone, checked left, right, up, down
                        int zone = -1;
                        // Only the first neighbouring sea zone is recorded, so a pixel touching
                        // two zones adds just one.
                        if (px > 0 && zones[py][px - 1] > 0) {
                            zone = zones[py][px - 1];
                        } else if (px < width - 1 && zones[py][px + 1] > 0) {
                            zone = zones[py][px + 1];
                        } else if (py > 0 && zones[py - 1][px] > 0) {
                            zone = zones[py - 1][px];
                        } else if (py < height - 1 && zones[py + 1][px] > 0) {
                            zone = zones[py + 1][px];
                        }
                        if (zone > 0) {
                            HashMap adjacency = adjacentSeaZones;
                            Set captorZones = (Set) adjacency.get(captorId);
                            if (captorZones == null) {
                                captorZones = new HashSet<>();
                                adjacency.put(captorId, captorZones);
                            }
                            captorZones.add(zone);
                        }
                    }
                    captureProgress[py][px] = 0.0F;
                    captureOwner[py][px] = -1;
                    setControl(px, py, -1);
                    captureTick[py][px] = currentTick;
                    CountryState victim = (CountryState) countries.get(victimId);
                    CountryState captor = (CountryState) countries.get(captorId);
                    if (victim != null) {
                        victim.pixelCount--;
                    }
                    if (captor != null) {
                        captor.pixelCount++;
                    }
                    // A failure while updating player statistics is ignored so the capture itself
                    // still completes.
                    try {
                        Country player = GameManager.getInstance().playerCountry;
                        if (player != null && captor != null && player.getName().equals(captor.name)) {
                            Statistics stats = Statistics.getInstance();
                            stats.capturedPixels++;
                            stats.dirty = true;
                        }
                    } catch (Exception ignored) {}
                    long pair = pairKey(captorId, victimId);
                    int[] counts = captureCounts.get(pair);
                    if (counts != null) {
                        War war = warIndex.get(pair);
                        if (war != null && !war.ended) {
                            int warAttackerId = war.attacker.id;
                            LongSet attackerGains = war.attackerGains;
                            LongSet defenderGains = war.defenderGains;
                            if (warAttackerId == captorId && war.defender.id == victimId) {
                                // counts[0] counts attacker captures from the defender and
                                // counts[1] counts the reverse, matching the {0, 0} array created
                                // in declareWar.
                                counts[0]++;
                                // A pixel that is already in the other side's gains is not added
                                // to this side's set, so a retaken pixel is never recorded for
                                // both sides.
                                if (!defenderGains.contains(key)) {
                                    attackerGains.add(key);
                                }
                            } else if (warAttackerId == victimId && war.defender.id == captorId) {
                                counts[1]++;
                                if (!attackerGains.contains(key)) {
                                    defenderGains.add(key);
                                }
                            }
                        }
                    }
                    captureCount++;
                    capturedCount++;
                    Set<Integer> active = activeCountries;
                    active.add(captorId);
                    active.add(victimId);
                    Set<Integer> recolor = recolorCountries;
                    recolor.add(captorId);
                    recolor.add(victimId);
                }
                if (px < minX) {
                    minX = px;
                }
                if (px > maxX) {
                    maxX = px;
                }
                if (py < minY) {
                    minY = py;
                }
                if (py > maxY) {
                    maxY = py;
                }
            }
            // Bounding box of this batch, widened by two pixels
            int fromX = Math.max(0, minX - 2);
            int toX = Math.min(width - 1, maxX + 2);
            int fromY = Math.max(0, minY - 2);
            int toY = Math.min(height - 1, maxY + 2);
            for (int row = fromY; row <= toY; row++) {
                for (int col = fromX; col <= toX; col++) {
                    int[] owningRow = captureOwner[row];
                    // Pending captures by the victim near the taken area are cancelled.
                    if (owningRow[col] == capture.column) {
                        captureProgress[row][col] = 0.0F;
                        owningRow[col] = -1;
                    }
                }
            }
            // Mark the touched 64x64 chunks
            int chunkFromX = fromX / 64;
            int chunkToX = toX / 64;
            int chunkFromY = fromY / 64;
            int chunkToY = toY / 64;
            for (int chunkY = chunkFromY; chunkY <= chunkToY; chunkY++) {
                for (int chunkX = chunkFromX; chunkX <= chunkToX; chunkX++) {
                    long chunk = chunkY & 0xffffffffL | (long) chunkX << 32;
                    chunkChanges.add(chunk);
                    dirtyChunks.add(chunk);
                }
            }
            // Re-evaluate the two outer rows and columns of the box as possible front pixels
            for (int col = fromX; col <= toX; col++) {
                frontPixels.refresh(col, fromY, frontClassifier);
                int second = fromY + 1;
                if (second <= toY) {
                    frontPixels.refresh(col, second, frontClassifier);
                }
                frontPixels.refresh(col, toY, frontClassifier);
                int beforeLast = toY - 1;
                if (beforeLast > second) {
                    frontPixels.refresh(col, beforeLast, frontClassifier);
                }
            }
            // The column pass covers only rows strictly inside the two refreshed rows at each end,
            // so corners are not refreshed twice.
            int innerFromY = fromY + 2;
            int innerToY = toY - 2;
            for (int row = innerFromY; row <= innerToY; row++) {
                frontPixels.refresh(fromX, row, frontClassifier);
                int second = fromX + 1;
                if (second <= toX) {
                    frontPixels.refresh(second, row, frontClassifier);
                }
                frontPixels.refresh(toX, row, frontClassifier);
                int beforeLast = toX - 1;
                if (beforeLast > second) {
                    frontPixels.refresh(beforeLast, row, frontClassifier);
                }
            }
            FrontPixelSet front = frontPixels;
            int innerFromX = fromX + 2;
            int innerToX = toX - 2;
            // Interior pixels of the box stop being front pixels; removal swaps the last list entry into the gap
            synchronized (front) {
                int startX = Math.max(0, innerFromX);
                int endX = Math.min(front.width - 1, innerToX);
                int startY = Math.max(0, innerFromY);
                int endY = Math.min(front.height - 1, innerToY);
                for (int row = startY; row <= endY; row++) {
                    for (int col = startX; col <= endX; col++) {
                        boolean[] flags = front.flags[row];
                        if (flags[col]) {
                            flags[col] = false;
                            front.count--;
                            int[][] indices = front.indices;
                            int[] indexRow = indices[row];
                            int slot = indexRow[col];
                            indexRow[col] = -1;
                            // A negative slot means the flag was set without a list entry. The
                            // count is still decremented, but size is left alone.
                            if (slot >= 0) {
                                int size = front.size;
                                if (slot < size) {
                                    if (slot != --size) {
                                        long[] list = front.pixels;
                                        long moved = list[size];
                                        list[slot] = moved;
                                        int movedX = (int) (moved >> 32);
                                        int movedY = (int) (moved & 0xffffffffL);
                                        if (movedX >= 0 && movedX < front.width && movedY >= 0 && movedY < front.height) {
                                            indices[movedY][movedX] = slot;
                                        }
                                    }
                                    front.size = size;
                                }
                            }
                        }
                    }
                }
            }
            budget -= end - capture.cursor;
            capture.cursor = end;
            // An unfinished capture stays at the head of the queue with its cursor saved, and the
            // next call resumes from there. Only a fully applied capture is polled and logged.
            if (end < pixels.size) {
                return;
            }
            encirclementQueue.poll();
            CountryState captor = (CountryState) countries.get(capture.fromId);
            CountryState victim = (CountryState) countries.get(capture.column);
            long pair = pairKey(capture.fromId, capture.column);
            War war = warIndex.get(pair);
            if (war != null && !war.ended) {
                Platform.app.m("WarManager",
                        "ENCIRCLEMENT surrender \u2014 no battle casualties for " + pixels.size + " px pocket");
            }
            Platform.app.m("WarManager",
                    new StringBuilder("ENCIRCLEMENT: ").append(captor != null ? captor.name : "?").append(" captured ")
                    .append(pixels.size).append(" encircled pixels from ").append(victim != null ? victim.name : "?")
                    .append(" (batched over ").append((pixels.size + 499) / 500).append(" frames)").toString());
        }
    }
}
