package app.war;

import app.audio.Game;
import app.core.ScenarioHost;
import app.growth.TerrainManager;
import app.math.MathUtil;
import app.random.RandomUtil;
import app.util.CellBuffer;
import app.util.PolygonRebuilder;
import game.country.Country;
import game.country.GameManager;
import game.country.Technology;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public final class WarManager {
    /**
     * Four-neighbour offsets as {dx, dy}.
     */
    public static final int[][] DIRECTIONS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
    // Per-thread stamp that marks visited cells in the shared visit grid
    public static final ThreadLocal<Integer> visitStamp = new ThreadLocal<Integer>() {
        @Override
        public final Integer initialValue() {
            return 1;
        }
    };
    public Terrain cells;
    public float[][] valueGrid;
    public int[][] ownerGrid;
    public TerrainManager mapData;
    public int width, height;
    public int[][] cellsGrid;
    public int[][] overlayGrid;
    public HashMap countries;
    public int[][] neighboursGrid;
    public String name = "";
    public final HashMap byKey = new HashMap();
    public final HashMap byIndex = new HashMap();
    public HashMap colorIndex = new HashMap();
    public final HashMap keyNames = new HashMap();
    public final ArrayList wars = new ArrayList();
    public int nextId = 1;
    public volatile boolean paused = false;
    public boolean initialized = false;
    public float accumulatedTime = 0f;
    public final ExecutorService executor;
    public volatile boolean cancelled;
    public War activeWar;
    public ActionEntry pendingTask;
    public int tickCount;
    public final ArrayList waves;
    public final CopyOnWriteArrayList armies;
    public final CopyOnWriteArrayList clickMarkersFallback;
    public final CopyOnWriteArrayList bases;
    public final ArrayList effects;
    public float baseScale;
    public final CellBuffer buffer;
    public final PolygonRebuilder random;
    public final HashMap centroids;
    public final LruGridCache lruCache;
    public final Set<Integer> activeCountries;
    public final HashMap cellsByColor;
    public final Set<Integer> changedColors;
    public final HashMap ownedPixelsByColor;
    public final HashMap borderCells;
    public boolean animating;

    public static final class ActionEntry {
        public int kind;
        public String tag, label;
        public Runnable onAccept, onCancel;
    }

    /**
     * Spawns this tick's attack waves for from against to on each front of the war. It may also
     * launch a missile, and it logs a summary every 5 units of war.angle.
     */
    public final void generateWaves(final War war, final int from, final int to, final float dt) {
        final CellInfo attacker = (CellInfo) countries.get(from);

        int pixels = 0, totalStrength = 0;
        float combatPower = 1f, waveRadius = 1f;
        if (attacker != null) {
            pixels = attacker.pixels;
            final Country attackerCountry = (Country) GameManager.getInstance().countries.get(attacker.key);
            if (attackerCountry != null) {
                final float milScale = GameManager.getInstance().playerMilScale;
                combatPower = attackerCountry.getCombatPowerMultiplier() * milScale;
                waveRadius = attackerCountry.getWaveRadiusMultiplier() * milScale;
                totalStrength = attackerCountry.calculateTotalStrength();
            }
        }

        // Combat power is capped at 6. Below 0.02, no waves are spawned at all.
        final float cbm = Math.min(combatPower, 6f);
        final float wrm_raw = waveRadius;
        final float wrm = MathUtil.softClamp(wrm_raw, 0.2f, 0.8f, 1.5f);

        float defenseRes = 1f;
        final CellInfo defender = (CellInfo) countries.get(to);
        if (defender != null) {
            final Country defCountry = (Country) GameManager.getInstance().countries.get(defender.key);
            if (defCountry != null) defenseRes = defCountry.getDefenseResistance();
        }
        float speedPressure = 1f;
        // Applies only when both sides hold cells, which also keeps the ratio from dividing by
        // zero. For example, a defender 2.6 times larger gives ln(3) ≈ 1.10, so resistance is
        // scaled by 1.71 and the spawn interval by 1.55. The caps of 4 and 3 are reached near
        // ratios 130 and 70.
        if (defender != null && pixels > 0 && defender.pixels > 0) {
            final float ratio = (float)defender.pixels / pixels;
            if (ratio >= 1.3f) {
                defenseRes *= Math.min(1f + 0.65f * (float) Math.log(ratio / 1.3f + 1f), 4f);
                speedPressure = Math.min(1f + 0.5f * (float) Math.log(ratio / 1.3f + 1f), 3f);
            }
        }
        final Country atkNuke = attacker != null ? (Country) GameManager.getInstance().countries.get(attacker.key) : null;
        // The launch chance scales with dt, so the rate per second stays the same at any frame
        // rate.
        if (atkNuke != null && atkNuke.nuclearWeapons > 0 && RandomUtil.chance(0.1f * dt)) {
            Launcher bestLauncher = null;
            for (int li = 0; li < clickMarkersFallback.size(); li++) {
                final Launcher l = (Launcher) clickMarkersFallback.get(li);
                if (l.ownerColorKey == from && l.isReady()) { bestLauncher = l; break; }
            }
            if (bestLauncher != null) {
                int targetX = -1, targetY = -1;
                final ArrayList<int[]> defTargets = new ArrayList<int[]>();
                for (ClickMarker cm : (CopyOnWriteArrayList<ClickMarker>) armies) {
                    if (cm.ownerColorKey == to) defTargets.add(new int[]{cm.x, cm.y});
                }
                for (Launcher l : (CopyOnWriteArrayList<Launcher>) clickMarkersFallback) {
                    if (l.ownerColorKey == to) defTargets.add(new int[]{l.x, l.y});
                }
                for (Cannon c : (CopyOnWriteArrayList<Cannon>) bases) {
                    if (c.ownerColorKey == to) defTargets.add(new int[]{c.x, c.y});
                }
                if (!defTargets.isEmpty()) {
                    final int[] bt = defTargets.get(RandomUtil.upTo(defTargets.size() - 1));
                    targetX = bt[0];
                    targetY = bt[1];
                } else {
                    final float[] defCenter = (float[]) centroids.get(to);
                    if (defCenter != null) {
                        // A centroid target is offset by up to 50 cells. A negative result skips
                        // the launch below.
                        targetX = (int) defCenter[0] + RandomUtil.between(-50, 50);
                        targetY = (int) defCenter[1] + RandomUtil.between(-50, 50);
                    }
                }
                // A warhead and a launcher use are spent only when a target was found.
                if (targetX >= 0 && targetY >= 0) {
                    atkNuke.nuclearWeapons--;
                    bestLauncher.launchesUsed++;
                    Game.getInstance().launchMissile(bestLauncher.x, bestLauncher.y, targetX, targetY, from, to);
                }
            }
        }
        int newWaveCount = 0, myFrontCount = 0, landFrontCount = 0, navalFrontCount = 0,
            skipTimer = 0, skipDefend = 0, skipPixels = 0, skipNotOwner = 0;
        for (final ArmyOrder fe : (ArrayList<ArmyOrder>) war.events) {
            // The cap is checked only before each front. One front can add several waves, so the
            // list can end a few past 800.
            if (waves.size() >= 800) break;
            if (fe.owner != from) { skipNotOwner++; continue; }
            if (fe.type == ArmyOrder.OrderType.DEFEND) { skipDefend++; continue; }
            myFrontCount++;
            if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) navalFrontCount++;
            else landFrontCount++;
            // Front strength is overwritten with the attacker's total every tick, before the
            // interval uses it.
            fe.strength = totalStrength;
            final boolean isAttacker = (from == war.from.index);
            final float fromX_val = war.minSpeed;
            final float fromY_val = war.maxSpeed;
            final float toX_val = war.minRange;
            final float toY_val = war.maxRange;
            final float ep_x = isAttacker ? fromX_val : toX_val;
            final float ep_y = isAttacker ? fromY_val : toY_val;
            // An endpoint of -1 counts as near. Otherwise the front must lie within 120 cells of
            // its side's endpoint, or the interval is multiplied by 3.5.
            final boolean nearBorder = ep_x == -1f || ep_y == -1f ||
                (fe.x - ep_x) * (fe.x - ep_x) + (fe.y - ep_y) * (fe.y - ep_y) <= 120f * 120f;

            fe.progress += dt;
            // Spawn interval by order type position; most types shrink it as total strength grows
            float interval;
            switch (fe.type.ordinal()) {
                case 0:
                    interval = 0.42f / Math.min(2.5f, (1f + 0.18f * (float) Math.log10(Math.max(1, fe.strength))) * 1.4f) * 0.85f;
                    break;
                case 1:
                    interval = 0.55f / Math.min(2.5f, (1f + 0.18f * (float) Math.log10(Math.max(1, fe.strength))) * 1.4f) * 0.85f;
                    break;
                case 3:
                    interval = 999f;
                    break;
                case 4:
                    interval = 0.56f;
                    break;
                default:
                    interval = 0.48f / Math.min(2.5f, (1f + 0.18f * (float) Math.log10(Math.max(1, fe.strength))) * 1.4f) * 0.85f;
                    break;
            }
            if (!nearBorder) interval *= 3.5f;
            // A larger defender stretches the spawn interval, so it slows spawning.
            interval *= speedPressure;

            // Clamping stops time from long waits piling up, so a front spawns at most once per
            // interval.
            fe.progress = Math.min(fe.progress, interval);
            if (fe.progress < interval) { skipTimer++; continue; }
            fe.progress = 0f;

            buffer.size = 0;
            if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                CellBuffer myPixels = (CellBuffer) cellsByColor.get(from);
                // With no cached cell list, an empty one is stored and a background scan is
                // queued. This tick may then find no naval front cells. A rescan of a changed
                // country runs only on ticks that are multiples of 30.
                if (myPixels == null) {
                    myPixels = new CellBuffer(0);
                    cellsByColor.put(from, myPixels);
                    executor.execute(new BorderScanTask(WarManager.this, from));
                } else if (changedColors.contains(from) && tickCount % 30 == 0) {
                    changedColors.remove(from);
                    executor.execute(new BorderScanTask(WarManager.this, from));
                }
                for (int pi = 0; pi < myPixels.size; pi++) {
                    final int sp = myPixels.get(pi);
                    final int px = sp >> 16, py = sp & 0xFFFF;
                    for (int d = 0; d < 4; d++) {
                        final int nx = px + DIRECTIONS[d][0], ny = py + DIRECTIONS[d][1];
                        if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                        if (neighboursGrid[ny][nx] > 0 && ownerGrid[ny][nx] != from) {
                            buffer.add(sp);
                            break;
                        }
                    }
                }
                for (long cl : (Set<Long>) borderCells.getOrDefault(from, Collections.emptySet())) {
                    // Border cells use longs with x in the upper 32 bits. They are repacked into
                    // the buffer's int form, with x in the upper 16 bits and y in the lower 16.
                    int bx = (int)(cl >> 32), by = (int)(cl & 0xFFFFFFFFL);
                    for (int d = 0; d < 4; d++) {
                        int ex = bx + DIRECTIONS[d][0], ey = by + DIRECTIONS[d][1];
                        if (ex < 0 || ex >= width || ey < 0 || ey >= height) continue;
                        if (neighboursGrid[ey][ex] > 0 && ownerGrid[ey][ex] != from) {
                            buffer.add((bx << 16) | by);
                            break;
                        }
                    }
                }
            } else {
                for (int p : (ArrayList<Integer>) fe.path) {
                    // The short cast turns y values above 32767 negative, and the range check
                    // drops them.
                    int px = p >> 16; short py = (short)(p & 0xFFFF);
                    if (px < 0 || px >= width || py < 0 || py >= height) continue;
                    if (cellsGrid[py][px] == from && isAdjacentTo(px, py, to) && !random.contains(p)) {
                        buffer.add(p);
                    }
                }
            }
            // If the path yields no cells, every cell is scanned for ones owned by from that touch
            // to.
            if (buffer.size == 0 && fe.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                long[] snap;
                // Only the array reference is taken under the lock. The scan then walks that
                // snapshot.
                synchronized (cells) {
                    snap = cells.packedCells;
                }
                final int grid = cells.cellCount;
                for (int i = 0; i < grid; i++) {
                    final long packed = snap[i];
                    int x = (int)(packed >> 32), y = (int)(packed & 0xFFFFFFFFL);
                    if (cellsGrid[y][x] != from || !isAdjacentTo(x, y, to)) continue;
                    final int cell = (x << 16) | (y & 0xFFFF);
                    if (!random.contains(cell)) buffer.add(cell);
                }
            }
            if (buffer.size == 0) { skipPixels++; continue; }
            if (fe.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                // Cells connected to the country's largest own region, rebuilt when missing or marked stale
                boolean[][] gates;
                // The connectivity grid is rebuilt when the country is flagged in activeCountries
                // or has no cached entry. Every branch below stores a grid and clears the flag, so
                // the next front reuses it until the country is flagged again.
                if (activeCountries.contains(from) || (gates = lruCache.get(from)) == null) {
                    Set<Long> pixels2 = (Set<Long>) ownedPixelsByColor.getOrDefault(from, Collections.emptySet());
                    if (pixels2.isEmpty()) {
                        gates = new boolean[height][width];
                        lruCache.put(from, gates);
                        activeCountries.remove(from);
                    } else {
                        final int[][] visitGrid = acquireVisitGrid();
                        final int token = visitStamp.get();
                        // Each cell enters the queue once, so the queue must be at least as long
                        // as the largest region it walks.
                        int[] bfsQueue = new int[Math.max(1024, pixels2.size())];
                        int bestSeed = -1, bestSize = 0;
                        // First pass finds the largest 4-connected region of cells owned by from,
                        // seeding from each cell in ownedPixelsByColor. Cells equal to this
                        // thread's stamp count as visited, so the visit grid needn't be cleared
                        // between passes.
                        for (long p : pixels2) {
                            int px = (int) (p >> 32), py0 = (int) (p & 0xFFFFFFFFL);
                            if (visitGrid[py0][px] == token) continue;
                            visitGrid[py0][px] = token;
                            int sp = px << 16 | py0;
                            bfsQueue[0] = sp;
                            int tail = 1, compSize = 0;
                            for (int head = 0; head < tail; head++) {
                                int cp = bfsQueue[head]; compSize++;
                                int cx = cp >> 16, cy = cp & 0xFFFF;
                                if (cx > 0 && cellsGrid[cy][cx - 1] == from && visitGrid[cy][cx - 1] != token) { visitGrid[cy][cx - 1] = token; bfsQueue[tail++] = ((cx - 1) << 16) | cy; }
                                if (cx < width - 1 && cellsGrid[cy][cx + 1] == from && visitGrid[cy][cx + 1] != token) { visitGrid[cy][cx + 1] = token; bfsQueue[tail++] = ((cx + 1) << 16) | cy; }
                                if (cy > 0 && cellsGrid[cy - 1][cx] == from && visitGrid[cy - 1][cx] != token) { visitGrid[cy - 1][cx] = token; bfsQueue[tail++] = (cx << 16) | (cy - 1); }
                                if (cy < height - 1 && cellsGrid[cy + 1][cx] == from && visitGrid[cy + 1][cx] != token) { visitGrid[cy + 1][cx] = token; bfsQueue[tail++] = (cx << 16) | (cy + 1); }
                            }
                            if (compSize > bestSize) { bestSize = compSize; bestSeed = sp; }
                        }
                        gates = new boolean[height][width];
                        if (bestSeed < 0) {
                            lruCache.put(from, gates);
                            activeCountries.remove(from);
                        } else {
                            // Second pass floods that region alone into a fresh grid. True marks
                            // cells joined to the mainland.
                            boolean[][] reachable = gates;
                            bfsQueue[0] = bestSeed;
                            reachable[bestSeed & 0xFFFF][bestSeed >> 16] = true;
                            int tail = 1;
                            for (int head = 0; head < tail; head++) {
                                int cp = bfsQueue[head]; int cx = cp >> 16, cy = cp & 0xFFFF;
                                if (cx > 0 && !reachable[cy][cx - 1] && cellsGrid[cy][cx - 1] == from) { reachable[cy][cx - 1] = true; bfsQueue[tail++] = ((cx - 1) << 16) | cy; }
                                if (cx < width - 1 && !reachable[cy][cx + 1] && cellsGrid[cy][cx + 1] == from) { reachable[cy][cx + 1] = true; bfsQueue[tail++] = ((cx + 1) << 16) | cy; }
                                if (cy > 0 && !reachable[cy - 1][cx] && cellsGrid[cy - 1][cx] == from) { reachable[cy - 1][cx] = true; bfsQueue[tail++] = (cx << 16) | (cy - 1); }
                                if (cy < height - 1 && !reachable[cy + 1][cx] && cellsGrid[cy + 1][cx] == from) { reachable[cy + 1][cx] = true; bfsQueue[tail++] = (cx << 16) | (cy + 1); }
                            }
                            lruCache.put(from, gates);
                            activeCountries.remove(from);
                        }
                    }
                }
                // A front passes if any of its cells lies on the mainland. Otherwise it needs
                // enough cells with a neighbour where neighboursGrid is positive and ownerGrid is
                // zero or less, or equal to from.
                boolean reachesMainland = false;
                int reachCount = 0;
                for (int bi = 0; bi < buffer.size; bi++) {
                    int bp = buffer.get(bi);
                    int bx = bp >> 16; short by_ = (short) (bp & 0xFFFF);
                    if (bx < 0 || bx >= width || by_ < 0 || by_ >= height) continue;
                    if (gates[by_][bx]) { reachesMainland = true; break; }
                    for (int d = 0; d < 4; d++) {
                        int nx = bx + DIRECTIONS[d][0], ny = by_ + DIRECTIONS[d][1];
                        if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                        if (neighboursGrid[ny][nx] > 0 && (ownerGrid[ny][nx] <= 0 || ownerGrid[ny][nx] == from)) { reachCount++; break; }
                    }
                }
                // For example, 400 front cells give 400/200+3 = 5, 1000 give 8, and 2400 or more
                // hit the cap of 15. A front of one or two cells off the mainland can never reach
                // the minimum of 3.
                final int minConnected = Math.min(15, buffer.size / 200 + 3);
                // Unconnected fronts are counted with empty ones, so the log's noPixels covers
                // both.
                if (!reachesMainland && reachCount < minConnected) { skipPixels++; continue; }
            }

            if (buffer.size < 1) continue;
            if (fe.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                int formX = (int) fe.x, formY = (int) fe.y, gx1 = Math.max(0, formX - 15), gx2 = Math.min(width - 1, formX + 15);
                int gy1 = Math.max(0, formY - 15), gy2 = Math.min(height - 1, formY + 15);
                int ownedPixels = 0;
                for (int py_ = gy1; py_ <= gy2; py_++)
                    for (int px_ = gx1; px_ < gx2; px_++)
                        if (cellsGrid[py_][px_] == from) ownedPixels++;
                if (ownedPixels < 0) continue;
            }
            if (cbm < 0.02f) continue;
            final int typeIndex = fe.type.ordinal();
            int wavesPerTick;
            switch (typeIndex) {
                case 0:
                    // Paths of 75 or more cells add one extra wave.
                    wavesPerTick = RandomUtil.between(1, 2) + Math.min(1, fe.path.size() / 75);
                    break;
                case 2:
                    wavesPerTick = 2 + Math.min(1, fe.path.size() / 75);
                    break;
                case 3:
                    wavesPerTick = 0;
                    break;
                case 4:
                    wavesPerTick = 1;
                    break;
                default:
                    wavesPerTick = 1 + Math.min(1, fe.path.size() / 75);
                    break;
            }
            float baseSpeed = typeIndex == 1 ? 5.44f
                : typeIndex == 2 ? 4.76f
                : typeIndex == 3 ? 0f
                : typeIndex == 4 ? 6.8f
                : 4.08f;
            float baseStrength = typeIndex == 1 ? 0.28f
                : typeIndex == 2 ? 0.23f
                : typeIndex == 3 ? 0f
                : typeIndex == 4 ? 0.35f
                : 0.2f;
            // For example, cbm 2, defenseRes 1.71 and base 0.2 give about 0.234. The 0.005 floor
            // keeps every wave from being weakened to zero.
            float baseStrengthFinal = Math.max(0.005f, cbm / defenseRes * baseStrength);
            float radius = Math.max(1.275f, baseSpeed * wrm);

            for (int k = 0; k < wavesPerTick; k++) {
                // About 9% of wave slots become a strike or fortification instead, and these are
                // not counted in newWaveCount.
                if (fe.type != ArmyOrder.OrderType.NAVAL_INVASION && RandomUtil.chance(0.09f)) {
                    // Occasionally replace the wave with a strike or fortification on a front cell
                    final int strikeCell = buffer.get(RandomUtil.upTo(buffer.size - 1));
                    int sx = strikeCell >> 16; short sy = (short)(strikeCell & 0xFFFF);
                    final String nukeTech = Technology.getGatingTech("NUCLEAR_REACTOR");
                    if (atkNuke != null && atkNuke.nuclearWeapons > 0
                        && (atkNuke.hasTech(nukeTech) || atkNuke.hasTech("tech_precision_guided"))
                        && RandomUtil.chance(0.2f)) {
                        final int n = RandomUtil.between(25, 50);
                        addClick(from, sx, sy, n);
                    } else if (animating && atkNuke != null
                        && (atkNuke.hasTech("tech_radar") || atkNuke.hasTech("tech_precision_guided"))
                        && RandomUtil.chance(0.05f)) {
                            final int m = RandomUtil.between(30, 60);
                            addClicks(from, sx, sy, m);
                    } else {
                        final String fortTechGate = Technology.getGatingTech("FORTIFICATION");
                        // Fortification is allowed when there is no country record or no gating
                        // tech.
                        boolean fortOk = (atkNuke == null || fortTechGate == null || atkNuke.hasTech(fortTechGate));
                        if (fortOk) {
                            final int n = RandomUtil.between(16, 30);
                            addPlannedClicks(from, sx, sy, n);
                        }
                    }
                } else {
                    // Naval fronts keep the closest of max(15, size/5) random samples to the front
                    // position, for example 200 samples from 1000 cells. THRUST takes the middle
                    // buffer cell. ENCIRCLE alternates between the first and last quarters of the
                    // buffer on even and odd k.
                    int target;
                    if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                        target = buffer.get(RandomUtil.upTo(buffer.size - 1));
                        int res = Math.max(15, buffer.size / 5);
                        float bestDistSq = Float.MAX_VALUE;
                        for (int i = 0; i < res; i++) {
                            final int candidate = buffer.get(RandomUtil.upTo(buffer.size - 1));
                            final float cpx = (candidate >> 16) - fe.x, cpy = (short)(candidate & 0xFFFF) - fe.y;
                            final float d2 = cpx * cpx + cpy * cpy;
                            if (d2 < bestDistSq) { bestDistSq = d2; target = candidate; }
                        }
                    } else if (fe.type == ArmyOrder.OrderType.THRUST) target = buffer.get(buffer.size / 2);
                    else if (fe.type == ArmyOrder.OrderType.ENCIRCLE) target = buffer.get(
                        k % 2 == 0 ? RandomUtil.between(0, Math.min(buffer.size / 4, buffer.size - 1)) :
                                     RandomUtil.between(Math.max(0, buffer.size * 3 / 4), buffer.size - 1));
                    else target = buffer.get(RandomUtil.upTo(buffer.size - 1));
                    int cx = target >> 16; short cy = (short)(target & 0xFFFF);
                    // The 0.4 floor holds up to radius 8.4. Radius 14 gives 0.6.
                    float waveDecay = Math.max(0.4f, 0.1f + radius / 28f);
                    final Wave wave = new Wave(cx, cy, from, to, radius, baseStrengthFinal, waveDecay);
                    // Naval fronts add an amphibious copy at the same cell, but newWaveCount
                    // counts one wave.
                    if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                        final Wave landingWave = new Wave(cx, cy, from, to, radius, baseStrengthFinal, waveDecay);
                        landingWave.amphibious = true;
                        waves.add(landingWave);
                    }
                    waves.add(wave);
                    newWaveCount++;
                }
            }
        }

        // Logs when war.angle crosses a multiple of 5 during this dt, for example from 9.8 to
        // 10.1.
        if (newWaveCount > 0 && war.angle > 0 && (int)(war.angle / 5f) != (int)((war.angle - dt) / 5f)) {
            final String fName = attacker != null ? attacker.key : "#" + Integer.toHexString(from);
            final String tName = defender != null ? defender.key : "#" + Integer.toHexString(to);
            ScenarioHost.log.write("AI_WAVES",
                "[" + fName + " vs " + tName + "] totalBF=" + war.events.size() +
                " myFronts=" + myFrontCount + " (land=" + landFrontCount + " naval=" + navalFrontCount + ")" +
                " skip: notOwner=" + skipNotOwner + " defend=" + skipDefend + " timer=" + skipTimer + " noPixels=" + skipPixels +
                " | waves=" + newWaveCount + " str=" + totalStrength +
                " px=" + pixels + " combatMul=" + String.format("%.2f", cbm) +
                " defRes=" + String.format("%.2f", defenseRes) +
                " warDur=" + String.format("%.1f", war.angle) +
                " isAtkPlayer=" + war.from.isPlayer +
                " isDefPlayer=" + war.to.isPlayer);
        }
    }

}
