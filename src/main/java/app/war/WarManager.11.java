package app.war;

import app.core.ScenarioHost;
import app.globals.MathUtil;
import app.growth.TerrainManager;
import app.host.Holder;
import app.util.ObjectList;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import game.country.LanguageManager;
import game.country.PathAgent;
import game.country.TutorialManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Tracks the wars between nations and resolves each one by stalemate, peace offer, capitulation or
 * AI auto-peace. It also plans naval landing routes on a worker thread.
 */
public final class WarManager {

    public int w, h;
    public TerrainManager mapData;
    public HashMap<Integer, CellInfo> countries;
    public volatile boolean finished;

    /**
     * Four-neighbour offsets used by the breadth-first route search; diagonal moves are never
     * taken.
     */
    public static final int[][] DIRS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
    public static final ThreadLocal<int[][]> GRID_BUFFER = new ThreadLocal<>();
    public static final ThreadLocal<Integer> tl2 = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 1;
        }
    };
    public int[][] ownerGrid;
    public int[][] ownerGrid2;
    public int[][] layerGrid;
    public int[] routeParents;
    public int[] routeVisited;
    public int[] reusableIds;
    public int[][] waterGrid;
    public String label = "";
    public final HashMap entryCache = new HashMap<>();
    public final HashMap stateCache = new HashMap<>();
    public final ArrayList<War> wars = new ArrayList<>();
    public final ObjectList<War> warPool = new ObjectList<>();
    public int selected = -1;
    public final HashSet<Integer> humanColors = new HashSet<>();
    public boolean initialized = false;
    public final ArrayList<War> historyList = new ArrayList<>();
    public float timer = 0.0F;
    public final Set<Integer> pendingIds = ConcurrentHashMap.newKeySet();
    public final ExecutorService executor;
    public volatile boolean cancelled;
    public final HashMap<Integer, Set<Integer>> adjacentRegions;
    public War focusedWar;
    public ActionEntry pendingTask;
    public final ArrayList<PathAgent> effects;
    public float scale;
    public final ArrayList events;
    public boolean dirty;
    public int dirtyCount;
    public final Set<Long> packedCells;
    public float timeAccumulator;
    public final HashMap<Integer, Set<Long>> borderCells2;
    public final HashMap<Integer, Integer> baselineStrength;
    public final Set<Integer> changedNations;

    /**
     * A prompt for the player that waits until pendingTask is consumed. Only one can be pending at
     * a time, because every trigger checks that pendingTask is null.
     */
    public static final class ActionEntry {
        public int kind; // 1 = peace offer, 2 = capitulation dialog
        public String gameplay;
        public String margin;
        public Runnable onAccept;
        public Runnable onCancel;
    }

    /**
     * Evaluates every war not yet enabled or active once per call. The checks run in a fixed
     * priority: stagnation, grace period, player offer, capitulation, then AI stalemate.
     */
    public final void updateWars() {
        for (int i = 0; i < wars.size(); i++) {
            War w = wars.get(i);
            if (w.enabled || w.active) continue;

            // Auto-peace if the war drags on for 90+ days with no captures on either side (stalemate)
            float daysAtWar = w.angle;
            HashSet<Integer> capitalColors = humanColors;
            int hCount = w.hitCounter.count;
            int mCount = w.missCounter.count;
            if (daysAtWar >= 90f && hCount == 0 && mCount == 0) {
                // No pixels captured in 90 days → stalemate
                ScenarioHost.log.m("WarManager", "Auto-peace triggered for " + w.from.name + " vs " + w.to.name + " due to 90 days of stagnation with zero captures");
                signPeace(w, 0);
                if (capitalColors.contains(w.from.color) || capitalColors.contains(w.to.color)) {
                    Holder ah = ScenarioHost.log.g;
                    if (ah != null && ah.activity instanceof GameActivity) {
                        String msg = LanguageManager.getString("toast_war_stagnation_peace");
                        ((GameActivity) ah.activity).showToast(msg);
                    }
                }
                continue;
            }
            // While elapsed is positive, a war between two nations that both still hold land skips
            // evaluation. Each call burns 2 units, so a value of 10 gives five passes of grace.
            if (w.elapsed > 0f) {
                w.elapsed -= 2f;
                if (w.from.pixels > 0 && w.to.pixels > 0) {
                    continue;
                }
            }
            boolean hitCounter = capitalColors.contains(w.from.color);
            boolean missCounter = capitalColors.contains(w.to.color);
            boolean humanWar = hitCounter || missCounter;
            boolean atCapital = w.selected;
            CellInfo fromCountry = w.from;
            // The share of starting land lost, e.g. 1000 initial and 400 left gives 0.6. Math.max
            // guards against a zero initialPixels.
            float fromRatio = 1f - (float) fromCountry.pixels / Math.max(1, fromCountry.initialPixels);
            CellInfo toRatio = w.to;
            float toRatioF = 1f - (float) toRatio.pixels / Math.max(1, toRatio.initialPixels);
            float fromCaptured = (float) w.hitCounter.count / Math.max(1, w.from.initialPixels);
            float toCaptured = (float) w.missCounter.count / Math.max(1, w.to.initialPixels);
            Country fct = GameManager.getInstance().countries.get(w.from.name);
            Country tct = GameManager.getInstance().countries.get(w.to.name);
            float fromExh = fct != null ? fct.getWarExhaustion() : 0f;
            float toExh = tct != null ? tct.getWarExhaustion() : 0f;
            // The strategic score adds half the war exhaustion to the larger of land lost and land
            // captured. For example, exhaustion 0.4 with 0.5 land lost gives 0.7, which crosses
            // the 0.6 offer line but not the 0.75 capitulation line.
            float fromStrategic = fromExh * 0.5f + Math.max(fromRatio, fromCaptured);
            float toStrategic = toExh * 0.5f + Math.max(toRatioF, toCaptured);
            if (humanWar && !w.dirty && pendingTask == null) {
                // The offer fires at 0.6 but is only re-armed below 0.5, so a score hovering
                // around one threshold cannot repeat the prompt.
                boolean playerSiedge = hitCounter && fromStrategic >= 0.6f || missCounter && toStrategic >= 0.6f;
                if (playerSiedge) {
                    // Mark all player wars so the offer can't re-trigger
                    for (int j = 0; j < wars.size(); j++) {
                        War pw = wars.get(j);
                        boolean playerInvolved = capitalColors.contains(pw.from.color) || capitalColors.contains(pw.to.color);
                        if (playerInvolved) {
                            pw.dirty = true;
                        }
                    }
                    ActionEntry e = new ActionEntry();
                    e.kind = 1;
                    e.gameplay = "";
                    e.margin = "";
                    e.onAccept = new PeaceOfferTask(0);
                    e.onCancel = null;
                    pendingTask = e;
                }
            } else if (humanWar && w.dirty) {
                if (hitCounter && fromStrategic < 0.5f || !capitalColors.contains(w.from.color) && missCounter && toStrategic < 0.5f) {
                    w.dirty = false;
                }
            }
            if (fromStrategic >= 0.75f || toStrategic >= 0.75f) {
                // A score of 0.75 or more marks that side as the loser, so the winner is the
                // opposite side.
                int winner = (fromStrategic >= 0.75f ? w.to : w.from).color;
                int loser = (fromStrategic >= 0.75f ? w.from : w.to).color;
                // A loser already reduced to zero pixels is never offered a dialog and goes
                // straight to capitulation.
                boolean fatalCap = fromStrategic >= 0.75f && w.from.pixels <= 0 || toStrategic >= 0.75f && w.to.pixels <= 0;
                boolean playerAtCapital = w.selected && winner == w.selectedIndex;
                boolean playerLosing = capitalColors.contains(loser);
                // A player who is losing while the winner holds the selected capital gets a dialog
                // instead of an immediate capitulation. Setting active first keeps this war from
                // being handled again.
                if (playerAtCapital && playerLosing && !fatalCap) {
                    if (!w.active && pendingTask == null) {
                        w.active = true;
                        GameManager gm = GameManager.getInstance();
                        Country playerC = gm.playerCountry;
                        if (playerC == null) {
                            handleCapitulation(w, winner, loser);
                        } else {
                            java.util.List<Country> puppets = new java.util.ArrayList<Country>();
                            for (Country c : gm.countries.values()) {
                                if (c.isPuppet() && playerC.getName().equals(c.getPuppetMasterName())) {
                                    puppets.add(c);
                                }
                            }
                            // When the player has puppets, it is an even chance between demanding
                            // a puppet's release and demanding a change of government.
                            final boolean isLiberation = !puppets.isEmpty() && MathUtil.random.nextBoolean();
                            ActionEntry entry = new ActionEntry();
                            entry.kind = 2;
                            if (isLiberation) {
                                Country targetPuppet = puppets.get(MathUtil.randomInt(puppets.size() - 1));
                                entry.gameplay = targetPuppet.getName();
                                entry.margin = "release";
                                entry.onAccept = new ActionTask(this, targetPuppet, w, 4);
                            } else {
                                // The candidate forms exclude the player's current form and
                                // REBELS. With more than one candidate the choice is random among
                                // the sorted list's leading entries. A single candidate is used
                                // directly, and an empty list falls back to the default form.
                                java.util.List<GovernmentForm> forms = new java.util.ArrayList<GovernmentForm>();
                                for (GovernmentForm gf : GovernmentForm.values()) {
                                    if (gf != playerC.currentForm && !"REBELS".equalsIgnoreCase(gf.name())) {
                                        forms.add(gf);
                                    }
                                }
                                forms.sort(new SupportFormComparator(playerC));
                                final GovernmentForm acceptForm = forms.size() > 1 ? forms.get(MathUtil.randomInt(1)) : (forms.isEmpty() ? GovernmentForm.getDefault() : forms.get(0));
                                entry.gameplay = acceptForm.name();
                                entry.margin = "gov";
                                entry.onAccept = new RevolutionTask(this, playerC, acceptForm, gm, w);
                            }
                            final int fWinner = winner;
                            final int fLoser = loser;
                            // Declining the demand hands the war to AllyDefenseTask with the
                            // winner and loser colours.
                            entry.onCancel = new AllyDefenseTask(fWinner, fLoser, w, this);
                            pendingTask = entry;
                        }
                    }
                } else if (humanWar && !fatalCap) {
                    // historyList ensures the capitulation UI is raised at most once per war.
                    if (!historyList.contains(w)) {
                        boolean isTutorial = GameManager.getInstance().hostOnly;
                        if (isTutorial) {
                            TutorialManager.getInstance().requestTutorial("TUTORIAL_COMPLETE");
                            // Force the war over immediately for tutorial
                            handleCapitulation(w, winner, loser);
                        } else {
                            // Land moves to the winner before the war is paused, and hovered
                            // records whether the from side won.
                            transferPixels(w, winner, loser);
                            // Disable the war immediately after transfer
                            w.paused = true;
                            w.active = true;
                            w.hovered = winner == w.from.color;
                            if (!historyList.contains(w)) {
                                historyList.add(w);
                            }
                            ScenarioHost.log.m("WarManager", "CAPITULATION UI TRIGGERED: " + w.from.name + " vs " + w.to.name);
                        }
                    }
                } else {
                    handleCapitulation(w, winner, loser);
                }
            } else {
                boolean stalemate = false;
                boolean playerOffersAfter = false;
                if (!humanWar && !atCapital) {
                    int minCap = Math.min(w.from.initialPixels, w.to.initialPixels);
                    // Smaller nations must wait longer before an AI stalemate. If the smaller side
                    // started with 2000 pixels the wait is 180 days, with 5000 it is 135, and from
                    // 8000 up it is 90.
                    float multiplier = minCap < 3000 ? 2.0f : (minCap < 8000 ? 1.5f : 1.0f);
                    float STALEMATE_MIN_ELAPSED = 90f * multiplier;
                    stalemate = w.angle >= 30f && w.angle >= STALEMATE_MIN_ELAPSED && Math.abs(w.speed) < 0.2f;
                    // Losing 30% of starting land forces a stalemate regardless of elapsed time.
                    if (fromRatio >= 0.3f || toRatioF >= 0.3f) {
                        stalemate = true;
                    }
                    // A side that captured at least 3% of its own starting size, still holds over
                    // 70% and scores below 0.4 is left to keep fighting.
                    if (stalemate) {
                        if (fromCaptured >= 0.03f && fromRatio < 0.3f && fromStrategic < 0.4f) stalemate = false;
                        if (toCaptured >= 0.03f && toRatioF < 0.3f && toStrategic < 0.4f) stalemate = false;
                    }
                } else {
                    // Applies only to player wars away from the selected capital. If the player's
                    // from side has lost 30% or momentum is at or below -0.5, peace is offered
                    // when the other side captured under 3% or itself lost 30%. Otherwise the
                    // mirrored test is made for the to side.
                    playerOffersAfter = humanWar && !atCapital
                            && (hitCounter && (fromRatio >= 0.3f || w.speed <= -0.5f)
                            ? (toCaptured < 0.03f || toRatioF >= 0.3f)
                            : missCounter && (toRatioF >= 0.3f || w.speed >= 0.5f)
                            && (fromCaptured < 0.03f || fromRatio >= 0.3f));
                }
                if (!humanWar && stalemate) {
                    // A positive speed favours the from side, and zero or negative favours the to
                    // side.
                    int winner = (w.speed > 0 ? w.from : w.to).color;
                    int loser = (w.speed > 0 ? w.to : w.from).color;
                    CellInfo wCi = countries.get(winner), lCi = countries.get(loser);
                    if (wCi != null && lCi != null) {
                        boolean isFromWinner = winner == w.from.color;
                        float loserRatio = isFromWinner ? toRatioF : fromRatio;
                        boolean opponentTooBig = lCi.initialPixels >= 1500 && lCi.pixels >= 1000;
                        // For example, a winner with 5000 pixels against a loser with 1000 gives a
                        // ratio of 5, which counts as unequal.
                        boolean unequal = (float) wCi.pixels / Math.max(1, lCi.pixels) > 4.0f;
                        // A small or heavily outmatched loser that lost enough land is annexed instead of making peace
                        if (opponentTooBig && !unequal || loserRatio < 0.35f) {
                            signPeace(w, 0);
                            ScenarioHost.log.m("WarManager", "AUTO-PEACE (AI): " + w.from.name + " & " + w.to.name);
                        } else {
                            handleCapitulation(w, winner, loser);
                            ScenarioHost.log.m("WarManager", "AUTO-PEACE (AI) -> FORCED CAPITULATION of small/unequal opponent: " + lCi.name + " annexed by " + wCi.name);
                        }
                    } else {
                        signPeace(w, 0);
                        ScenarioHost.log.m("WarManager", "AUTO-PEACE (AI): " + w.from.name + " & " + w.to.name);
                    }
                } else if (playerOffersAfter) {
                    if (!historyList.contains(w)) {
                        historyList.add(w);
                        w.active = true;
                        // Marks the war as finished and remembers in hovered whether the from side
                        // was ahead, for the offer shown to the player.
                        w.finished = true;
                        w.hovered = w.speed > 0;
                        ScenarioHost.log.m("WarManager", "PEACE OFFERED to player: " + w.from.name + " vs " + w.to.name);
                    }
                }
            }
        }
    }

    /**
     * Releases the previous player colour back to AI control unless it is 0 or unchanged, then
     * registers the new colour.
     */
    public final void setPlayerColor(int newColor) {
        if (selected != 0 && selected != newColor) {
            humanColors.remove(selected);
            CellInfo ci = countries != null ? countries.get(selected) : null;
            if (ci != null) {
                ci.playerControlled = false;
                ScenarioHost.log.m("WarManager", "Unregistered old player color: #" + Integer.toHexString(selected) + " (AI will now control it)");
            }
        }
        this.selected = newColor;
        registerHumanColor(newColor);
    }

    /**
     * Flags a nation once its land differs from the baseline by at least 2% of its starting size,
     * with a minimum of 20. Starting at 5000 needs 100 pixels, and starting at 500 needs 20. Once
     * flagged, a nation is not re-evaluated, and nations without a baseline are never flagged.
     */
    public final void markStrengthChange(int c) {
        if (changedNations.contains(c)) return;
        CellInfo ci = countries.get(c);
        if (ci == null) return;
        Integer base = baselineStrength.get(c);
        if (base == null) return;
        int diff = Math.abs(ci.pixels - base);
        int thresh = (int) (ci.initialPixels * 0.02f);
        if (thresh < 20) thresh = 20;
        if (diff >= thresh) {
            changedNations.add(c);
        }
    }

    /**
     * True when the two entries in adjacentRegions share any element. A missing entry on either
     * side gives false.
     */
    public final boolean sharesAlly(int a, int b) {
        Set<Integer> allyA = adjacentRegions.get(a), allyB = adjacentRegions.get(b);
        if (allyA == null || allyB == null) return false;
        for (Integer x : allyA) if (allyB.contains(x)) return true;
        return false;
    }

    /**
     * Collects attack sources on the calling thread, then searches for routes on the executor. The
     * finished flag acts as a busy marker so only one search runs at a time, and the finally block
     * clears it.
     */
    public final void computeNavalRoutes() {
        if (finished) return;
        final ArrayList<Object[]> attackList = new ArrayList<>();
        final ArrayList<java.util.List<Integer>> borderList = new ArrayList<>();
        for (War w : wars) {
            if (w.enabled || w.active) continue;
            if (!sharesAlly(w.from.color, w.to.color)) continue;
            int[][] pairs = {{w.from.color, w.to.color}, {w.to.color, w.from.color}};
            for (int[] pair : pairs) {
                int aColor = pair[0], eColor = pair[1];
                CellInfo aCi = countries.get(aColor);
                if (aCi == null) continue;
                Country ac = GameManager.getInstance().countries.get(aCi.name);
                if (ac == null || ac.getShips() <= 0) continue;
                int navalAttackCount = 0;
                for (PathAgent p : effects) {
                    if (p.ownerColor == aColor && p.teamColor == eColor) navalAttackCount++;
                }
                // At most four naval attacks may be in flight from one nation against the same
                // enemy.
                if (navalAttackCount >= 4) continue;
                ArrayList<Integer> borderCells = new ArrayList<>();
                Set<Long> fromBorder = borderCells2.getOrDefault(aColor, Collections.emptySet());
                for (long packed : fromBorder) {
                    // borderCells2 packs x in the high 32 bits and y in the low 32. The queue
                    // repacks the cell as x << 16 | y, which holds only while both coordinates fit
                    // in 16 bits.
                    int bx = (int) (packed >> 32);
                    int by = (int) (packed & 0xFFFFFFFFL);
                    if (isAdjacentTo(bx, by, aColor)) {
                        borderCells.add((bx << 16) | by);
                    }
                }
                if (!borderCells.isEmpty()) {
                    attackList.add(new Object[]{aColor, eColor, aCi.name});
                    borderList.add(borderCells);
                }
            }
        }
        if (attackList.isEmpty()) return;
        finished = true;
        final int w = this.w, h = this.h;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    finished = false;
                    return;
                }
                try {
                    // Each cell is enqueued at most once per search, so arrays of w * h entries
                    // cannot overflow the queue.
                    int cellCount = w * h;
                    int[] prevArr, visitedArr, queueArr;
                    if (routeParents == null || routeParents.length < cellCount) {
                        routeParents = new int[cellCount];
                        routeVisited = new int[cellCount];
                        reusableIds = new int[cellCount];
                    }
                    prevArr = routeParents;
                    visitedArr = routeVisited;
                    queueArr = reusableIds;
                    if (cancelled || prevArr == null || visitedArr == null || queueArr == null) {
                        finished = false;
                        return;
                    }
                    // Reset visit stamps before the counter can overflow
                    if (dirtyCount >= Integer.MAX_VALUE - 1000) {
                        dirtyCount = 0;
                        Arrays.fill(visitedArr, 0);
                    }
                    final ArrayList<PathAgent> routes = new ArrayList<>();
                    final ArrayList<String> routeCountries = new ArrayList<>();
                    for (int i = 0; i < attackList.size(); i++) {
                        Object[] parts = attackList.get(i);
                        int aC = (Integer) parts[0], eC = (Integer) parts[1];
                        String aN = (String) parts[2];
                        java.util.List<Integer> borderCellList = borderList.get(i);
                        int v = ++dirtyCount;
                        int head = 0, tail = 0;
                        for (int src : borderCellList) {
                            int sx = src >> 16, sy = src & 0xFFFF, idx = sy * w + sx;
                            visitedArr[idx] = v;
                            prevArr[idx] = -1;
                            queueArr[tail++] = src;
                        }
                        int targetX = -1, targetY = -1;
                        boolean found = false;
                        // Breadth-first search over water cells until a land cell of the enemy is reached
                        while (head < tail && !found) {
                            int cur = queueArr[head++];
                            int cx = cur >> 16, cy = cur & 0xFFFF;
                            for (int[] d : DIRS) {
                                int nx = cx + d[0], ny1 = cy + d[1];
                                if (nx < 0 || nx >= w || ny1 < 0 || ny1 >= h) continue;
                                int nidx = ny1 * w + nx;
                                // Land cells are stamped as visited but never queued, so routes
                                // run only through water owned by the attacker or unowned water
                                // (owner -1).
                                if (visitedArr[nidx] == v) continue;
                                visitedArr[nidx] = v;
                                prevArr[nidx] = cur;
                                if (waterGrid[ny1][nx] > 0) {
                                    int owner = ownerGrid[ny1][nx];
                                    if (owner == aC || owner == -1) {
                                        queueArr[tail++] = (nx << 16) | ny1;
                                    }
                                } else {
                                    int capColor = ownerGrid2[ny1][nx];
                                    if (capColor == eC) {
                                        targetX = nx;
                                        targetY = ny1;
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (found) {
                            ArrayList<int[]> path = new ArrayList<>();
                            path.add(new int[]{targetX, targetY});
                            int px = targetX, py = targetY;
                            HashSet<Integer> borderSet = new HashSet<>(borderCellList);
                            // Walks parent links back from the enemy landing cell until it reaches
                            // a source cell, which has parent -1 or lies in the border set.
                            for (; ; ) {
                                int pidx = py * w + px;
                                int parent = prevArr[pidx];
                                if (parent == -1) break;
                                px = parent >> 16;
                                py = parent & 0xFFFF;
                                path.add(new int[]{px, py});
                                if (borderSet.contains(parent)) break;
                            }
                            Collections.reverse(path);
                            int startX = path.isEmpty() ? borderCellList.get(0) >> 16 : path.get(0)[0];
                            int startY = path.isEmpty() ? borderCellList.get(0) & 0xFFFF : path.get(0)[1];
                            PathAgent agent = new PathAgent(aC, eC, (float) startX, (float) startY, targetX, targetY);
                            agent.path = path;
                            routes.add(agent);
                            routeCountries.add(aN);
                        }
                    }
                    if (!routes.isEmpty()) {
                        final ArrayList<PathAgent> fr = routes;
                        final ArrayList<String> frc = routeCountries;
                        // Agents are added and one ship is charged per route inside the runnable
                        // passed to ScenarioHost.log.o. The runnable drops all of them if
                        // cancelled was set meanwhile.
                        ScenarioHost.log.o(new Runnable() {
                            @Override
                            public void run() {
                                if (cancelled) return;
                                for (int i = 0; i < fr.size(); i++) {
                                    effects.add(fr.get(i));
                                    Country ac = GameManager.getInstance().countries.get(frc.get(i));
                                    if (ac != null) ac.addShips(-1L);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ScenarioHost.log.i("WarManager", "Async naval routes failed: " + e.getMessage());
                } finally {
                    finished = false;
                }
            }
        });
    }

}
