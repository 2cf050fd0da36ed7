/*
 * Runs a territory war simulation on a grid of country colours. initMap copies a loaded colour
 * grid into the owner and base grids. It reads the scenario's tag and name files and builds one
 * CountryTemplate per colour, with cell sets, centroids, ocean bodies and neighbour caches. Each
 * frame, update turns army orders into combat waves, and the fixed-rate tick raises claim strength
 * until changeTileOwner flips cells, keeping cell sets, sizes and war counters in step. Peace,
 * capitulation and rebellion move cells between colours and hand heavier work to a two-thread
 * executor, while dirty 64x64 chunks and delta queues carry changes to redraw and multiplayer
 * sync.
 */
package app.war;

import app.core.AppContext;
import app.growth.TerrainManager;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongMap;
import util.LogUtil;
import util.MapLookup;
import com.badlogic.gdx.utils.IntSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;
import java.util.Collection;
import java.util.Iterator;
import app.growth.TerrainType;
import app.util.Accumulator;
import app.util.MathUtil;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import java.util.ArrayDeque;
import java.util.Arrays;
import com.badlogic.gdx.files.FileHandle;
import app.growth.GrowthMapManager;
import game.country.LanguageManager;
import app.util.LayoutUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.files.FileHandle;
import gfx.LogHelper;
import com.badlogic.gdx.graphics.Pixmap;
import app.audio.Statistics;
import util.TextHelper;
import app.audio.Game;
import app.core.ScenarioHost;
import app.random.RandomUtil;
import game.country.Technology;
import com.badlogic.gdx.utils.LongMap;
import game.country.PathAgent;
import game.country.TutorialManager;
import java.util.Deque;
import diag.ErrorLog;
import com.badlogic.gdx.utils.IntArray;
import game.country.HapticRandom;
import app.core.Platform;
import app.audio.SoundManager;

/** Holds the territory grids of the war map and updates them when wars end. */
/**
 * Owns the country ownership grid of a scenario, the country registry built
 * from it and the wars between those countries.
 */
/**
 * Holds the map grids, indexed [y][x], together with war, front and chunk-rebuild state.
 */
//světový správce válek
public final class WarManager {
    /**
     * cursor starts at 0 for a new capture.
     */
    // ── Inner types ─────────────────────────────────────
    public static final class Capture {
        /**
         * Cells of one encircled pocket, each packed as (x << 16) | y, as collected by
         * refillRegions. processEncirclements turns them over to the captor in batches, starting
         * at cursor, and checks each cell's owner again before moving it.
         */
        public final IntArray node;
        /**
         * fromId is the colour that takes the pocket and column is the colour it is taken from;
         * processEncirclements only moves cells whose current owner is still column.
         */
        public final int fromId, column;
        /**
         * Index of the first pixel in node not yet applied. processEncirclements advances it by at
         * most 500 per call and keeps the capture at the head of the queue until it reaches
         * node.size, so large pockets are spread over several frames.
         */
        public int cursor=0;
        public Capture(IntArray c, int f, int to) { node=c; fromId=f; column=to; }
    }

    /**
     * A prompt waiting for the player's answer, held in pendingTask. declareWar uses kind 0 when
     * an ally or puppet of the player is attacked; updateWars uses kind 1 when the player's side
     * is strategically losing and kind 2 for the choice offered before a rebellion wins. onAccept
     * or onCancel runs on the answer.
     */
    public static final class ActionEntry {

        /**
         * Text shown in the prompt: the attacked defender's display name for kind 0, a puppet's
         * name or a government form name for kind 2, and an empty string for kind 1.
         */
        public String label;

        /**
         * Second text for the prompt: the attacker's display name for kind 0, "release" or "gov"
         * for kind 2 to tell the two offers apart, and an empty string for kind 1.
         */
        public String tag;

        /**
         * Selects which prompt the UI shows; see the class comment above for the three values
         * used.
         */
        public int    kind;

        /**
         * Runs when the player accepts, for example an ally defence task or a puppet release task.
         */
        public Runnable onAccept;

        /**
         * Runs when the player declines; kind 1 prompts leave it null, so a caller must check
         * before running it.
         */
        public Runnable onCancel;

    }

    /**
     * Four orthogonal neighbour offsets as {dx, dy}, in the order y+1, y-1, x+1, x-1. Searches
     * that stop at the first match therefore prefer the cell below; changeTileOwner and
     * processEncirclements spell out their own left, right, up, down order instead.
     */
    public static final int[][] DIRECTIONS = {
        {0, 1},
        {0, -1},
        {1, 0},
        {-1, 0}
    };

    /**
     * Each thread starts with null here, so a caller must allocate the grid before first use.
     */
    // Per-thread 2D int grid, unset until a thread stores one
    public static final ThreadLocal<int[][]> INT_GRID_LOCAL = new ThreadLocal<int[][]>() {
        @Override
        public final int[][] initialValue() {
            // acquireVisitGrid replaces this null with a fresh grid, and also whenever the stored
            // grid's size no longer matches the map.
            return null;
        }
    };

    /**
     * Each thread starts with the value 1.
     */
    // Per-thread stamp that marks visited cells in the shared visit grid
    /**
     * Each thread gets its own value, starting at 1.
     */
    // метка, которой помечаются посещённые клетки в сетке посещений
    public static final ThreadLocal<Integer> ONE_LOCAL = new ThreadLocal<Integer>() {
        @Override
        public final Integer initialValue() {
            // acquireVisitGrid raises the stamp before every search, so the stamps it hands out
            // start at 2 and a grid of zeros shows no cell as visited.
            return 1;
        }
    };

    /**
     * When the delta counter passes this, makePeace clears the whole delta queue and restarts the
     * count instead of adding the change; changeTileOwner uses the same limit of 5000 written out.
     */
    private static final int DELTA_QUEUE_CAP = 5000;
    /**
     * update runs tick once each time combatTick reaches this many seconds, keeping the remainder,
     * so a frame of 0.25 s runs one tick and carries 0.15 s over.
     */
    private static final float COMBAT_TICK = 0.1f; // Fixed 10Hz combat rate

    /**
     * Set of front cells, updated one cell at a time through floodFrom. Its queue, queueSize,
     * queueIndex, visited and filledCount are read and spliced while holding a lock on the object
     * itself, so other threads see a consistent queue.
     */
    public FloodFill cells;

    /**
     * Claim strength per cell for the colour in claimGrid. Waves raise it, decay multiplies it
     * down, and 0.3 or more in a running war lets the claimant take the cell once the 3-tick hold
     * in contested has passed.
     */
    public float[][] strengths;

    /**
     * Reset to -1, together with a strength of 0, whenever the cell changes owner or a claim wears
     * down below 0.01.
     */
    public int[][] claimGrid;     // claim owner per pixel, -1 when unclaimed

    /**
     * Naval ownership layer, -1 when unowned, where water cells are held by a colour. Outside
     * initMap it is written only through setTileColor, which keeps borderCells and deltaQueueB in
     * step with it.
     */
    public int[][] ownerGrid;

    /**
     * Ocean body per cell from computeOceanBodies: a positive id for a neutral water body of at
     * least 3000 cells, -1 for smaller water bodies and 0 for land. It is null until that method
     * runs, so readers check it first.
     */
    public int[][] regionGrid;

    /**
     * Terrain lookup filled by loadTerrain; it is null when terrain files are missing or fail to
     * load, and the smoothing and capture code fall back to a weight of 1 then.
     */
    public TerrainManager mapData;

    //odkazy na mapu a ekonomiku
    public int width, height;

    /**
     * tickCount at which each cell last changed owner, 0 when never. A captured cell can flip
     * again only once at least 3 ticks have passed, which stops cells flipping back and forth
     * every tick.
     */
    public int[][] contested;

    // Current owner color per cell, -1 for neutral
    public int[][] ownerGrid2;    // current owner per pixel

    // Copy of the grid the map was loaded with
    public int[][] baseGrid;      // static colour layer

    /**
     * BFS queue reused by refillRegions, grown to at least 4096 entries or the defender's cell
     * count, whichever is larger.
     */
    public int[] floodQueue;

    // Country color -> CountryTemplate
    public HashMap<Integer, CountryTemplate> countries;

    /**
     * Work arrays for computeNavalRoutes, each at least width*height long: the BFS queue, parent
     * links and visit stamps compared against dirtyCount; dispose sets them to null.
     */
    public int[] reusableIds, routeParents, routeVisited;

    /**
     * Result buffer of buildOwnerGrid; every call returns this same array, so its contents are
     * overwritten by the next call.
     */
    public int[][] scratchGrid;
    /**
     * 1 on land and 0 on water, built by computeOceanBodies from the body grid; the client-side
     * wave step in update only applies land waves where it is 1.
     */
    public int[][] landMask;

    // Scenario folder, ending with '/' or empty
    public String name = "";

    // Six-digit hex color -> country tag
    public final HashMap byIndex = new HashMap<>();

    // Country color -> country tag
    public final HashMap byKey = new HashMap<>();

    // Country color -> {centroid x, centroid y}
    public HashMap centroids = new HashMap<>();
    // Packed G/B channels -> {tag, display name}
    public HashMap colorIndex = new HashMap<>();

    /**
     * Coastal cells per colour for naval orders, packed as (x << 16) | y. generateWaves stores an
     * empty IntArray for a colour before handing a BorderScanTask to the executor, so only one
     * scan starts for that colour.
     */
    public final HashMap borderMap = new HashMap<>();

    //centrální seznam aktivních válek
    public final ArrayList<War> wars = new ArrayList<>();
    /**
     * Wars waiting for a player decision or already offered peace; updateWars adds a war only when
     * contains is false, and resolveRebellionPeacefully removes it.
     */
    public final ArrayList<War> history;
    /** The same list as {@link #history}, the name the peace-offer queue has in the UI. */
    public final ArrayList<War> peaceOffers;
    /** The same list as {@link #history}, the name the multiplayer sync uses. */
    public final ArrayList<War> peaceConferences;

    /**
     * Raised once per tick call; it stamps captured cells in contested and paces naval route
     * planning and naval border rescans through modulo checks.
     */
    public int tickCount = 1;

    /**
     * War per unordered colour pair, keyed by packCoords. isActiveAt and the capture bookkeeping
     * look wars up here instead of scanning the list; an ended war's key may stay, so callers also
     * check enabled.
     */
    public final LongMap<War> warIndex = new LongMap<>();

    public int focusIndex = -1;

    /**
     * Colours controlled by players. Wars involving them skip AI auto-resolution and raise prompts
     * or offers instead.
     */
    public final HashSet<Integer> humanColors = new HashSet<>();

    /**
     * Land neighbours per colour from buildNeighborCache. The background build replaces the whole
     * map in one assignment, and volatile lets the render thread see the new reference.
     */
    public volatile HashMap bordersByNation = new HashMap<>();

    /**
     * update queues a FrontRebuildTask only while this is false, and sets it first so a second
     * rebuild is not queued meanwhile.
     */
    public volatile boolean rebuilding = false;
    /**
     * True while a neighbour cache build is queued or running; scheduleNeighborCacheBuild uses it
     * so only one build runs at a time, and getBorderSet does not request another while it is set.
     */
    public volatile boolean paused = false;

    /**
     * Refreshed every 5 seconds in update: true when any country holds nuclear weapons.
     * generateWaves only takes the radar strike branch while it is set.
     */
    public boolean animating = false;

    // ── War peripherals ───────────────────────────────────────
    public final ArrayList<CombatModifier> waves;

    /**
     * Seconds counted toward the next updateWars call, which runs every 2 seconds after the win
     * checks in update.
     */
    public float accumulatedTime = 0;

    /**
     * Colours whose cached connectivity grid in lruCache is out of date; generateWaves rebuilds
     * the grid for such a colour and then removes it from this set.
     */
    public final Set<Integer> activeCountries = ConcurrentHashMap.newKeySet();
    /**
     * Colours whose cells changed through peace, merges, transfers or rebellion, for consumers to
     * refresh.
     */
    public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();

    // ── Executor ───────────────────────────────────────────────────────────
    public final ExecutorService executor;

    /**
     * Set by signPeace when treaty work is queued; while it is true update skips the combat tick
     * and the win checks, and declareWar refuses new wars.
     */
    public volatile boolean busy;

    /**
     * Connected-component count per colour at war: declareWar and markAtWar seed 1,
     * ComponentCountTask refreshes it, and signPeace and resolveRebellionPeacefully remove both
     * sides.
     */
    public final HashMap armyMap;

    /**
     * The latest war declared by or against the player's country, set in declareWar.
     */
    public War activeWar;

    /**
     * The single prompt waiting for the player; declareWar and updateWars only raise a new prompt
     * while this is null, so prompts never stack.
     */
    public ActionEntry pendingTask;

    /**
     * Passed to every floodFrom call when cells around a capture are checked again as front cells.
     */
    public final RenderState renderContext;

    /**
     * Source of War.uniqueId, raised once per declared war.
     */
    public int nextId = 1;

    /**
     * Fort markers. The copy-on-write lists let tick, generateWaves and update iterate over a
     * snapshot while markers are being added.
     */
    public final CopyOnWriteArrayList<ClickMarker> armies;
    /**
     * Missile launchers, merged and capped by addClick and reloaded in update.
     */
    public final CopyOnWriteArrayList<Launcher> clickMarkersFallback;
    /**
     * Cannon sites, merged and capped by addClicks and counted down in update.
     */
    public final CopyOnWriteArrayList<Cannon> bases;
    /** The same list as {@link #armies}, the name the save loader uses. */
    public final CopyOnWriteArrayList<ClickMarker> fortifications;
    /** The same list as {@link #clickMarkersFallback}, the name the save loader uses. */
    public final CopyOnWriteArrayList<Launcher> missileSilos;
    /** The same list as {@link #bases}, the name the save loader uses. */
    public final CopyOnWriteArrayList<Cannon> airDefenses;

    /**
     * Scratch list of waves that expired in this step; they are flagged removed and then compacted
     * out of waves.
     */
    public final ArrayList<CombatModifier> cells2;

    /**
     * Seconds toward the 2-second AI cycle that may queue a FrontRebuildTask.
     */
    public float aiTimer;
    /**
     * Seconds toward the next DispatchTask. The interval is 1.5, 3 or 4.5 seconds, rising with the
     * war count in steps of three wars.
     */
    public float battleTimer;
    /**
     * Seconds toward the next refreshChunkStates call, run every 0.3 s on host and client.
     */
    public float chunkRefreshTimer;
    /**
     * Seconds toward the periodic status log, written every 2 seconds.
     */
    public float logTimer;
    /**
     * alpha is game time in seconds and the timestamp stored in peaceTimes; elapsed counts toward
     * the 3-second encirclement and marker sweep; combatTick counts toward the fixed combat step.
     */
    public float alpha, elapsed, combatTick;
    /**
     * Seconds toward the 5-second refresh of the animating flag.
     */
    public float animTime;

    /**
     * Packed colour pairs whose waves are skipped this step because their war has ended, is under
     * a peace offer or is in ceasefire.
     */
    public final HashSet<Long> blockedColors;

    /**
     * Fort markers grouped by owner colour, rebuilt at the start of each tick. Lists are cleared
     * and reused instead of reallocated, so an owner with no markers keeps an empty list.
     */
    public final HashMap<Integer, List<ClickMarker>> clusters;

    /**
     * Chunk keys returned by rebuildChunkSets; the set is valid while chunkIndexDirty is false and
     * is returned itself, not a copy.
     */
    public final HashSet chunkSetCache;

    /**
     * Scratch lists for retargetFront: the side's land orders here and all of its orders in
     * candidateFronts.
     */
    public final ArrayList landFronts;
    public final ArrayList candidateFronts;

    /**
     * Per war pair, {cells taken by the war's attacker, cells taken by its defender}. The entry's
     * presence tells changeTileOwner and processEncirclements to credit captures to that war.
     */
    public final LongMap<int[]> battleCounts;

    /**
     * Naval path agents; update moves each one and turns it into a wave when it reaches a cell of
     * its target colour.
     */
    public final ArrayList<PathAgent> effects;   // Path agents (effects)

    /**
     * Running total of captures since construction, while captureCount below is zeroed before each
     * tick.
     */
    public int capturedCount;
    /**
     * pendingAiRequests gates the AI front rebuild and is zeroed every 2 seconds; captureCount
     * counts captures since the last tick, and every 32nd capture checks both colours for a large
     * size change.
     */
    public int pendingAiRequests, captureCount;

    /**
     * Flips on every tick; claim decay runs only on ticks where it ends up true, so every other
     * tick.
     */
    public boolean decayPhase;

    /**
     * Reused list of candidate front cells for one army order in generateWaves; it is emptied by
     * setting size to 0 rather than by reallocating.
     */
    public final IntArray buffer;

    // ── Pending captures ────────────────────────────────────────────────
    public final ConcurrentLinkedQueue<Capture> encirclementQueue;

    /**
     * Packed (x << 16) | y cells of encirclement captures still pending, rebuilt at the start of
     * each update; generateWaves leaves these cells out so waves are not aimed at pockets already
     * being taken.
     */
    public final IntSet random;

    /**
     * Visit stamp for computeNavalRoutes; each route search raises it, and the visit array is
     * zeroed and the stamp reset before it can overflow.
     */
    public int dirtyCount;

    // Packed country pair -> time of the last connection increase
    public final HashMap peaceTimes;
    /** The same map as {@link #peaceTimes}, the name the save loader uses. */
    public final HashMap peaceCooldowns;
    /** The same map as {@link #peaceTimes}, the name the save writer uses. */
    public final HashMap borderCache;

    /**
     * Chunk keys whose pixels need redrawing; markTileDirty, markRectDirty, refreshChunkStates,
     * processEncirclements and the per-frame drain of chunkQueue fill it.
     */
    public final Set<Long> chunkChanges;

    /**
     * Round-robin start index into waves for tick, advanced by one after each tick.
     */
    public int generation;

    /**
     * Per colour, a boolean grid of the cells connected to its largest own region, built in
     * generateWaves; entries are removed when a war starts or ends for that colour.
     */
    public final LruGridCache lruCache;

    /**
     * Colours whose cells changed; generateWaves reruns the naval border scan for such a colour on
     * every 30th tick and removes it from the set.
     */
    public final Set<Integer> changedColors;

    /**
     * Per colour, the ocean body ids that its cells touch. sharesAlly tests two colours for a
     * shared body, and naval orders and invasions depend on it.
     */
    public final HashMap<Integer, Set<Integer>> adjacentRegions;

    /** The same map as {@link #adjacentRegions}: a colour present there touches the ocean. */
    public final HashMap<Integer, Set<Integer>> coastalCountries;

    /**
     * Colours to redraw or relabel; drainEnds takes the whole set and resets each colour's
     * baseline size.
     */
    public final Set<Integer> changedNations;

    /**
     * Round-robin position in the front queue for the 600-cell frontier pass in tick, wrapped to
     * zero when the queue shrinks below it.
     */
    public int lastTouchY;

    /**
     * Chunks that may still hold claim strength. Decay walks only these, drops chunks left without
     * any strength, and refreshChunkStates narrows the set.
     */
    public final Set<Long> dirtyChunks;

    /**
     * Chunk keys queued by peace, transfer and rebellion work; update moves at most 40 per frame
     * into chunkChanges.
     */
    public final ConcurrentLinkedDeque<Long> chunkQueue;

    /**
     * Cleared when a map loads and on dispose.
     */
    public final HashMap keyNames;

    // Country color -> set of packed cell coordinates
    public final HashMap cellsByColor;
    /** The same map as {@link #cellsByColor}. */
    public final HashMap pixelsByOwner;

    /**
     * Per colour, the packed cells it holds in the naval layer ownerGrid. setTileColor keeps it in
     * step, and rebuildFromGrid rebuilds it from the grid.
     */
    public final HashMap borderCells;
    /** The same map as {@link #borderCells}: owned water cells by owner, from {@link #ownerGrid}. */
    public final HashMap navalPixelsByOwner;

    /**
     * Scratch set reused by refreshChunkStates for chunks that have settled.
     */
    public final HashSet processedColors;

    /**
     * Set whenever borderCells may have changed; rebuildChunkSets rescans the sets only while it
     * is true and then clears it.
     */
    public boolean chunkIndexDirty;

    /**
     * Ownership changes of ownerGrid2 as (x, y, new owner) for multiplayer sync, filled by
     * changeTileOwner in client mode, by border smoothing and by transferTiles.
     */
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueue;
    /** The same queue as {@link #deltaQueue}. */
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> pendingDeltas;

    /**
     * Tracks the length of deltaQueue separately, because ConcurrentLinkedQueue.size walks the
     * whole queue; makePeace and changeTileOwner clear both once the count passes 5000.
     */
    public final AtomicInteger deltaCount;
    /** The same counter as {@link #deltaCount}. */
    public final AtomicInteger pendingDeltaCount;

    /**
     * Changes of the naval layer from setTileColor, not recorded while suppressDeltas is set.
     */
    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueueB;

    /**
     * Number of entries added to deltaQueueB.
     */
    public final AtomicInteger deltaCounterB;

    // Country color -> pixel count at load time
    public final HashMap<Integer, Integer> baselineStrength;
    /** The same map as {@link #baselineStrength}. */
    public final HashMap<Integer, Integer> colorCounters;

    /**
     * Redraw flag; update sets it, while a player colour is selected, to whether any running war
     * involves that colour.
     */
    public boolean dirty;

    /**
     * queued: a TaskRunnable for peace work has been started. finished: a naval route search is in
     * flight, cleared when the search ends or is cancelled.
     */
    public volatile boolean queued, finished;

    /**
     * Scratch set reused by refreshChunkStates for chunks still holding claims.
     */
    public final HashSet visitedChunks;

    /**
     * Random source for randomTileOf.
     */
    public final Random rng;

    /**
     * True on a client: update runs only the visual wave step and returns, resolveBattle does
     * nothing, and setTileColor and transferTiles record no deltas.
     */
    public boolean suppressDeltas;

    /** True while the player's country ({@link #selected}) is in a running war; set by {@link #update}. */
    public boolean atWar;

    /**
     * Set while the world is put aside because its screen is paused by the platform, cleared
     * when the screen resumes. Game time such as the autosave timer does not count meanwhile.
     */
    public volatile boolean suspended;

    public final ConcurrentHashMap sharedCache;

    /**
     * The player's colour: -1 for an observer, 0 right after initMap until a colour is set.
     */
    public int selected;

    /**
     * Set by dispose; update and the background tasks return early once it is true.
     */
    public volatile boolean cancelled;

    /**
     * Colours whose base grid sync is postponed; makePeace adds a pair when neither holds land
     * whose base owner is the other, and syncOriginalGrid takes them out.
     */
    public final Set<Integer> deferredColors;
    /** The same set as {@link #deferredColors}, the name the save loader uses. */
    public final Set<Integer> pendingCells;

    /**
     * Treaty work queued by signPeace, run by the TaskRunnable that signPeace starts on the
     * executor.
     */
    public final ConcurrentLinkedQueue<Runnable> taskQueue;

    /**
     * Set when a DispatchTask is queued, so update does not queue another battle dispatch while
     * one is pending.
     */
    public volatile boolean battleRunning; // background tick / async task guards


    /**
     * Only containers and timers are made here; the grids, the country registry and terrain wait
     * for initMap. Each alias field is assigned the same object as its partner, so writes through
     * either name are seen by both.
     */
    public WarManager() {
        // Two worker threads run neighbour caches, route searches, border scans, region merges,
        // grid syncs and peace work; dispose calls shutdownNow on the pool.
        executor = Executors.newFixedThreadPool(2, runnable -> new Thread(runnable));
        busy = false;
        armyMap = new HashMap<>();
        activeWar = null;
        pendingTask = null;
        renderContext = new RenderState(0, this);
        waves = new ArrayList<>();
        armies = new CopyOnWriteArrayList<>();
        clickMarkersFallback = new CopyOnWriteArrayList<>();
        bases = new CopyOnWriteArrayList<>();
        fortifications = armies;
        missileSilos = clickMarkersFallback;
        airDefenses = bases;
        cells2 = new ArrayList<>();
        battleTimer = 0.0F;
        logTimer = 0.0F;
        animTime = 0.0F;
        blockedColors = new HashSet<>();
        clusters = new HashMap<>();
        chunkSetCache = new HashSet<>();
        landFronts = new ArrayList<>();
        history = new ArrayList<>();
        peaceOffers = history;
        peaceConferences = history;
        candidateFronts = new ArrayList<>();
        aiTimer = 0.0F;
        battleCounts = new LongMap<>();
        effects = new ArrayList<>();
        capturedCount = 0;
        captureCount = 0;
        decayPhase = false;
        buffer = new IntArray(512);
        encirclementQueue = new ConcurrentLinkedQueue<>();
        random = new IntSet();
        dirtyCount = 0;
        peaceTimes = new HashMap<>();
        peaceCooldowns = peaceTimes;
        borderCache = peaceTimes;
        chunkChanges = ConcurrentHashMap.newKeySet();
        elapsed = 0.0F;
        chunkRefreshTimer = 0.0F;
        generation = 0;
        lruCache = new LruGridCache(16, 0.75F, true);
        changedColors = ConcurrentHashMap.newKeySet();
        adjacentRegions = new HashMap<>();
        coastalCountries = adjacentRegions;
        changedNations = ConcurrentHashMap.newKeySet();
        lastTouchY = 0;
        dirtyChunks = ConcurrentHashMap.newKeySet();
        chunkQueue = new ConcurrentLinkedDeque<>();
        keyNames = new HashMap<>();
        alpha = 0.0F;
        cellsByColor = new HashMap<>();
        borderCells = new HashMap<>();
        pixelsByOwner = cellsByColor;
        navalPixelsByOwner = borderCells;
        processedColors = new HashSet<>();
        // True so the first rebuildChunkSets call scans borderCells.
        chunkIndexDirty = true;
        deltaQueue = new ConcurrentLinkedQueue<>();
        deltaCount = new AtomicInteger(0);
        pendingDeltas = deltaQueue;
        pendingDeltaCount = deltaCount;
        deltaQueueB = new ConcurrentLinkedQueue<>();
        deltaCounterB = new AtomicInteger(0);
        baselineStrength = new HashMap<>();
        colorCounters = baselineStrength;
        dirty = false;
        accumulatedTime = 0.0F;
        queued = false;
        finished = false;
        visitedChunks = new HashSet<>();
        rng = new Random();
        suppressDeltas = false;
        sharedCache = new ConcurrentHashMap<>();
        // -1 until a map loads or a player colour is set.
        selected = -1;
        cancelled = false;
        deferredColors = ConcurrentHashMap.newKeySet();
        pendingCells = deferredColors;
        taskQueue = new ConcurrentLinkedQueue<>();
        paused = false;
        battleRunning = false;
    }

	/**
	 * Counts the 4-connected regions that a colour forms in ownerGrid2. Each of its cells in
	 * cellsByColor seeds a BFS unless an earlier BFS in this call already reached it, so every
	 * region is counted once. For example, a colour split over two islands returns 2, and a colour
	 * with no cells returns 0 without touching the visit grid.
	 */
	public static int floodFillCount(WarManager ctx, int nid) {
        Set<Long> cells=(Set<Long>) ctx.cellsByColor.getOrDefault(nid,Collections.emptySet());
        if(cells.isEmpty())return 0;

        int count=0;
        // acquireVisitGrid raises the per-thread stamp, so marks left by earlier searches read as
        // unvisited without clearing the grid.
        int[][] visit=ctx.acquireVisitGrid();
        int vid=ONE_LOCAL.get();

        // Each cell enters the queue at most once per search, so a queue as long as the colour's
        // cell count is enough when the set agrees with the grid; 1024 is the minimum size.
        int[] queue=new int[Math.max(1024,cells.size())];

        for(long packed:cells) {
            // The long key holds x in the high 32 bits and y in the low 32 bits.
            int sc=(int)(packed>>32);
            int sr=(int)(packed&0xFFFFFFFFL);

            //клетка уже попала в одну из найденных компонент
            if(visit[sr][sc]==vid) continue;

            visit[sr][sc]=vid;
            count++;

            int head=0, tail=0;
            // The int queue packs cells as (x << 16) | y, which works for coordinates below 65536.
            queue[tail++]=(sc<<16)|sr;

            while(head<tail) {
                int pc=queue[head++];
                int x=pc>>16;
                int y=pc&0xFFFF;

                // A neighbour is marked when it is enqueued, not when it is dequeued, so no cell
                // enters the queue twice within one search.
                if(x>0&&ctx.ownerGrid2[y][x-1]==nid) {
                    if(visit[y][x-1]!=vid) {visit[y][x-1]=vid; queue[tail++]=((x-1)<<16)|y;}
                }
                if(x<ctx.width-1&&ctx.ownerGrid2[y][x+1]==nid) {
                    if(visit[y][x+1]!=vid) {visit[y][x+1]=vid; queue[tail++]=((x+1)<<16)|y;}
                }
                if(y>0&&ctx.ownerGrid2[y-1][x]==nid) {
                    if(visit[y-1][x]!=vid) {visit[y-1][x]=vid; queue[tail++]=(x<<16)|(y-1);}
                }
                if(y<ctx.height-1&&ctx.ownerGrid2[y+1][x]==nid) {
                    if(visit[y+1][x]!=vid) {visit[y+1][x]=vid; queue[tail++]=(x<<16)|(y+1);}
                }
            }
        }

            return count;
    }

        /**
         * Splits the defender's cells into 4-connected components and keeps the largest as its
         * main region. Components with a large share of the defender's original land are left
         * alone; every other component is judged by what lies along its outer edge, and pockets
         * that look surrounded by the player are queued as captures for processEncirclements.
         */
        public static void refillRegions(WarManager ctx, int playerId, int defNid) {
        Set<Long> cells=(Set<Long>) ctx.cellsByColor.getOrDefault(defNid,Collections.emptySet());
        if(cells.isEmpty()) return;

        long[] arr;
        // The set is copied into an array first. If copying throws, the method gives up; if fewer
        // elements arrive than expected, the array is trimmed, and the bound on i keeps writes
        // inside the array.
        try{
            int s=cells.size();
            arr=new long[s];
            int i=0;
            for(long p:cells) {
                if(i>=s)break;
                arr[i++]=p;
            }
            if(i<s)arr=java.util.Arrays.copyOf(arr,i);
        } catch(Exception e) {
        return;
        }

        int[][] visit=ctx.acquireVisitGrid();
        int vid = ONE_LOCAL.get();

        java.util.ArrayList<IntArray> map=new java.util.ArrayList<>();

        // The shared floodQueue only grows, to at least 4096 entries or the defender's cell count,
        // so later calls reuse it without allocating.
        if(ctx.floodQueue==null||ctx.floodQueue.length<arr.length)ctx.floodQueue=new int[Math.max(4096,arr.length)];
        int[] queue=ctx.floodQueue;

        for(long packed:arr) {
            int sc=(int)(packed>>32);
            int sr=(int)(packed&0xFFFFFFFFL);

            //пропускаем клетки за пределами карты
            if(sc<0||sc>=ctx.width||sr<0||sr>=ctx.height)continue;
            
            // Cells already collected in an earlier component of this search are skipped, so each
            // component is built once.
            if(visit[sr][sc]==vid) continue;
            visit[sr][sc]=vid;

            // comp collects every packed cell of this component; its size later picks the main
            // region, and its cells become the capture list if it is taken.
            IntArray comp=new IntArray(128);
            int head=0, tail=0;
            queue[tail++]=(sc<<16)|sr;
            while(head<tail) {
                int pc=queue[head++];
                int x=pc>>16;
                int y=pc&0xFFFF; //обрабатываем ячейку
                comp.add(pc);

                // проверяем 4 смежных клетки
                // если принадлежит defNid и еще не посещена, помечаем в visit и ставим в очередь
                if(x>0&&ctx.ownerGrid2[y][x-1]==defNid) {if(visit[y][x-1]!=vid) {visit[y][x-1]=vid; queue[tail++]=((x-1)<<16)|y;}}
                if(x<ctx.width-1&&ctx.ownerGrid2[y][x+1]==defNid) { if(visit[y][x+1]!=vid) {visit[y][x+1]=vid; queue[tail++]=((x+1)<<16)|y;}}
                if(y>0&&ctx.ownerGrid2[y-1][x]==defNid) { if(visit[y-1][x]!=vid) {visit[y-1][x]=vid; queue[tail++]=(x<<16)|(y-1);}}
                if(y<ctx.height-1&&ctx.ownerGrid2[y+1][x]==defNid) { if(visit[y+1][x]!=vid)  {visit[y+1][x]=vid; queue[tail++]=(x<<16)|(y+1);}}
            } //конец блока обработки

            // Components are kept in discovery order, so the indexes in skipSet below refer to
            // positions in this list.
            if(comp.size>0) map.add(comp);

        }

         // Only a defender split into two or more components can have a pocket; a single component
         // means nothing is captured.
         if(map.size()>1) {
             // значение для defNid должно существовать
             ((Integer) MapLookup.get(ctx.armyMap, defNid)).intValue();

             //ищем самую большую компоненту
             int mainIdx=0; int maxSize=0;
             // The component with the most cells is the main region and is never captured; on a
             // tie the first one found stays main.
             for(int i=0; i<map.size(); i++) {
                 if(map.get(i).size>maxSize) {
                     maxSize=map.get(i).size;
                     mainIdx=i;
                 }
             }

             java.util.Set<Integer> skipSet = new java.util.HashSet<>();

             for(int i=0;i<map.size();i++) {
                 // пропускаем главную компоненту
                 if(i==mainIdx) continue;

                 IntArray comp=map.get(i);

                 // coreCells counts cells whose base owner is the defender, that is its own
                 // pre-war land rather than land it took during the war.
                 int  coreCells = 0;
                 for(int j=0;j<comp.size;j++) {
                     int packed=comp.get(j);
                     if(ctx.baseGrid[packed&0xFFFF][packed>>16]==defNid) coreCells++;
                 }

                 float coreRatio = comp.size>0 ? (float)coreCells/comp.size : 0;

                 CountryTemplate defTmpl = (CountryTemplate) ctx.countries.get(defNid);
                 // The defender template's strength field serves as the size limit here, and 1000
                 // is used when the defender has no template.
                 float degradation =  defTmpl != null ? defTmpl.strength : 1000;

                 //компоненты с заметным ядром защитника не захватываем
                 boolean hasSignificantCore =
                         (coreRatio>0.5f&&comp.size>1500)   // больше половины ядра и больше 1500 клеток
                         ||(coreCells>degradation*0.15f);  // или больше 15% от лимита страны
                 // Example: a 2000-cell pocket with 1200 core cells has a ratio of 0.6 and is
                 // kept; with strength 2000, a 500-cell pocket is kept too once its core cells
                 // exceed 300, 15% of 2000.
                 if(hasSignificantCore) {
                     
                     skipSet.add(i);
                 }
         }

             //проверка на окружение / encirclement на основе компоненты
             for(int i=0; i<map.size(); i++) {
               if(i==mainIdx || skipSet.contains(i)) continue;
                 
                 IntArray comp = map.get(i);
                 // Bounding box of the pocket, handed to UnitSortTask once a capture is queued.
                 int minX =ctx.width, minY=ctx.height, maxX=0, maxY=0;
                 int coreCount=0;
                 for(int j=0;j<comp.size;j++) {
                     int packed=comp.get(j);
                     int x=packed >> 16;
                     int y=packed&0xFFFF;
                     if(x<minX) minX=x;
                     if(x>maxX) maxX=x;
                     if(y<minY) minY = y;
                     if(y>maxY)  maxY = y;
                     if(ctx.baseGrid[y][x] == defNid) coreCount++;
                 }
                 float coreRatio = comp.size>0 ? (float)coreCount / comp.size : 0;
                 // Pockets made of under a quarter original land are judged with the first,
                 // shorter rule below; the rest go through the longer set of alternatives.
                 boolean IsSmallContested = coreRatio<0.25f;
                 int foe=0, sea=0, own=0;
                 boolean nuclear=false;
                 // Each cell checks its four neighbours, and neighbours of the same owner are
                 // ignored, so the tallies describe only the pocket's outer edge. A neighbour off
                 // the map counts as foe.
                 for(int j=0;j<comp.size;j++) {
                     int cellCode=comp.get(j);
                     int x2=cellCode>>16;
                     int y2=cellCode&0xFFFF;

                     int[][] DIRS=DIRECTIONS;

                     for(int[] dx:DIRS){
                         int nx=x2+dx[0];
                         int ny=y2+dx[1];
                         if(nx<0||nx>=ctx.width||ny<0||ny>=ctx.height) {foe++; 
                         continue;}

                         int o=ctx.ownerGrid2[ny][nx];

                         if(o==defNid){ //в компоненте

                         } else if(o==playerId) { // игрок

                             own++;
                         } else if(o == -1 || ctx.regionGrid[ny][nx] > 0) { // вода

                             // A neutral cell, or any cell with a positive ocean body id, counts
                             // as sea.
                             sea++;
                         } else if(ctx.ownerGrid[ny][nx]==playerId) { // клетку держит игрок

                             // A neighbour that the player holds in the naval layer counts as the
                             // player's even when its land owner is someone else.
                             own++;
                         } else { // другой

                             // Anything else counts as foe; if the naval layer holds such a cell
                             // for the defender itself, the nuclear flag is set and the pocket is
                             // not captured.
                             foe++;
                             int b=ctx.ownerGrid[ny][nx];
                             if(b==defNid) {nuclear = true;}
                         }
                     }
                 }

                 // A pocket with no edge neighbours is skipped rather than dividing by zero.
                 int total=own+foe+sea;
                  if(total==0) continue;
                 // Shares of the edge: for example own 40, foe 10 and sea 50 give pOwn 0.4, pFoe
                 // 0.1 and pSea 0.5.
                 float pOwn=(float)own/total;
                 float pFoe=(float)foe/total;
                 float pSea=(float)sea/total;

                 // решаем, окружена ли компонента игроком
                 boolean shouldCapt= IsSmallContested? (pOwn>=0.08f && (pFoe < 0.6f || comp.size < 100 && pOwn + pSea > 0.15f)) : (pOwn >= 0.08f && (pSea + pOwn > 0.4f && pFoe < 0.35f || pFoe < 0.15f && pSea + pOwn > 0.7f || pOwn > 0.45f && pFoe < 0.4f || comp.size < 150 && pSea + pOwn > 0.25f && pFoe < 0.5f || pSea + pOwn + pFoe > 0.99f && pFoe < 0.6f));

                 // рядом клетка, которую держит сам защитник — не захватываем
                 if(nuclear) {
                     shouldCapt = false;
                 }

                 // With those example shares and a core ratio of at least 0.25, pOwn 0.4 ≥ 0.08
                 // and pSea + pOwn 0.9 > 0.4 with pFoe 0.1 < 0.35, so the pocket is captured.
                 if(shouldCapt) {
                     // The capture is applied later in batches by processEncirclements, and
                     // UnitSortTask is posted to the render thread with the pocket's bounds.
                     Capture cap=new Capture(comp,playerId, defNid);
                     ctx.encirclementQueue.add(cap);
                     AppContext.log.postRunnable(new UnitSortTask(ctx, defNid, minX, maxX, minY, maxY));
                 }
             }

     }
 }



        /**
         * One pass over ownerGrid2 builds a map from each colour to the set of distinct colours
         * sharing an edge with it; neutral -1 cells are neither keys nor neighbours. Every cell
         * checks all four sides, so each neighbour pair appears under both colours.
         * scheduleNeighborCacheBuild runs it on the executor, and the time it took is logged.
         */
        public static HashMap buildNeighborCache(WarManager ctx) {
        long t0=System.currentTimeMillis();
        HashMap result=new HashMap<>();

        // Single pass over grid
        for(int y=0;y<ctx.height;y++) {
            for(int x=0;x<ctx.width;x++) {
                int o=ctx.ownerGrid2[y][x];
                if(o == -1) continue;
                // Check west, east, north, south for different owners
                if(x>0) {
                    int o2 = ctx.ownerGrid2[y][x-1];
                    // computeIfAbsent creates the colour's set on its first differing neighbour,
                    // so a colour bordering only neutral cells gets no entry.
                    if(o2 != o && o2 != -1) ((Set) result.computeIfAbsent(o,new CollectionFactory(9))).add(o2);
                }
                if(x<ctx.width-1) {
                    int o2 = ctx.ownerGrid2[y][x+1];
                    if(o2 != o && o2 != -1) ((Set) result.computeIfAbsent(o,new CollectionFactory(10))).add(o2);
                }
                if(y>0) {
                    int o2 = ctx.ownerGrid2[y-1][x];
                    if(o2 != o && o2 != -1) ((Set) result.computeIfAbsent(o,new CollectionFactory(11))).add(o2);
                }
                if(y<ctx.height-1) {
                    int o2 = ctx.ownerGrid2[y+1][x];
                    if(o2 != o && o2 != -1) ((Set) result.computeIfAbsent(o,new CollectionFactory(12))).add(o2);
                }
            }
        }
        long elapsed=System.currentTimeMillis()-t0;
        com.badlogic.gdx.backends.android.AndroidApplication app = AppContext.log;
        LogUtil.log(new StringBuilder("Neighbor cache built for ").append(result.size()).append(" countries in ").append(elapsed),
                "ms [BG]", app, "WarManager");
        return result;
    }


    /**
     * Background work after peace between two colours: clears their claims in dirty chunks, syncs the base grid,
     * smooths their shared border and rebuilds their cell sets, counts and centroids.
     */
    public static void makePeace(WarManager warManager, int colorA, int colorB) {
        HashMap warManagercellsByColor = warManager.cellsByColor;
        long startMs = System.currentTimeMillis();


        // Colours in any other running war, where a war runs while enabled is false. Cells whose
        // owner or base owner is one of these are left untouched below, so this peace cannot move
        // land still being fought over.
        HashSet<Integer> colorsAtWarWithOthers = new HashSet<Integer>();
        try {
            for (int i = 0; i < warManager.wars.size(); i++) {
                War war = (War) warManager.wars.get(i);
                if (war != null && !war.enabled) {
                    int a = war.from.id;
                    int b = war.to.id;
                    if (!(a == colorA && b == colorB) && !(a == colorB && b == colorA)) {
                        colorsAtWarWithOthers.add(Integer.valueOf(a));
                        colorsAtWarWithOthers.add(Integer.valueOf(b));
                    }
                }
            }
        } catch (Exception e) {
        }


        // 64x64 chunk keys of every cell either colour holds, with chunk x in the high half and
        // chunk y in the low half.
        HashSet<Long> affectedChunks = new HashSet<Long>();
        List<Long> colorAListSnapshot;
        List<Long> colorBListSnapshot;
        try {
            // Copies of both colours' sets are iterated instead of the live sets; if copying
            // fails, both lists are empty and no chunk is cleaned.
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
            // Only chunks still in dirtyChunks can hold claims, so other chunks are skipped
            // without scanning their cells.
            if (!warManager.dirtyChunks.contains(chunkKey)) continue;

            int cx = (int) (ck >> 32);
            int cy = (int) (ck & 0xFFFFFFFFL);
            int x0 = cx * 64;
            int y0 = cy * 64;
            int xMax = Math.min(warManager.width, x0 + 64);
            int yMax = Math.min(warManager.height, y0 + 64);

            boolean cleaned = false;
            for (int y = y0; y < yMax; y++) {
                for (int x = x0; x < xMax; x++) {
                    int c = warManager.claimGrid[y][x];
                    // Claims by either colour are cleared along with strength and the contest
                    // stamp, unless the cell's owner or base owner is a third colour still at war.
                    if (c == colorA || c == colorB) {

                        int owner   = warManager.ownerGrid2[y][x];
                        int base    = warManager.baseGrid[y][x];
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
            // A chunk is queued for redraw only if at least one claim in it was cleared.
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


            // Stale set entries whose cell now has another owner are not counted in size or
            // centroid.
            if (warManager.ownerGrid2[y][x] != colorA) continue;

            aCount++;
            aSumX += x;
            aSumY += y;
            if (y < aMinY) aMinY = y;
            if (y > aMaxY) aMaxY = y;
        }
        Iterator<Long> bIter = ((Set) warManagercellsByColor.getOrDefault(colorB, Collections.emptySet())).iterator();
        while (bIter.hasNext()) {
            long key = bIter.next().longValue();
            int x = (int) (key >> 32);
            int y = (int) (key & 0xFFFFFFFFL);


            if (warManager.ownerGrid2[y][x] != colorB) continue;

            bCount++;
            bSumX += x;
            bSumY += y;
            // The row bounds take the rows of both colours' cells, so the smoothing band below
            // covers both countries.
            if (y < aMinY) aMinY = y;
            if (y > aMaxY) aMaxY = y;
        }

       // Isolated means neither colour holds land whose base owner is the other. Then the base
       // grid sync is deferred to syncOriginalGrid; otherwise both colours' cells are synced at
       // once.
       boolean isolated = !warManager.hasBlockingEdge(colorA, colorB) && !warManager.hasBlockingEdge(colorB, colorA);

         if (isolated) {
            warManager.deferredColors.add(Integer.valueOf(colorA));
            warManager.deferredColors.add(Integer.valueOf(colorB));
            AppContext.log.log("WarManager", "Deferring originalGrid sync for colors " + String.format("%06X", new Object[]{Integer.valueOf(colorA)}) + ", " + String.format("%06X", new Object[]{Integer.valueOf(colorB)}) + " until polygon rebuild completes");
        } else {

            // Each cell's base owner becomes its current owner, except where either one is a third
            // colour still at war.
            Iterator<Long> aIter2 = ((Set) warManagercellsByColor.getOrDefault(colorA, Collections.emptySet())).iterator();
                while (aIter2.hasNext()) {
                    long key = aIter2.next().longValue();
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

        // Counts from the scan become both the live and the original size of each side, so later
        // loss ratios are measured from this settled border.
        CellInfo faction1AtWar = (CellInfo) warManager.countries.get(Integer.valueOf(colorA));
        CellInfo faction2AtWar = (CellInfo) warManager.countries.get(Integer.valueOf(colorB));
            if (faction1AtWar != null) {
                faction1AtWar.pixels = aCount;
                faction1AtWar.originalPixels = aCount;
            }
            if (faction2AtWar != null) {
                faction2AtWar.pixels = bCount;
                faction2AtWar.originalPixels = bCount;
            }
            // Centroid is the mean cell position, set only for a side that still has cells.
            if (aCount > 0) {
                warManager.centroids.put(Integer.valueOf(colorA), new float[]{(float) aSumX / aCount, (float) aSumY / aCount});
            }
            if (bCount > 0) {
                warManager.centroids.put(Integer.valueOf(colorB), new float[]{(float) bSumX / bCount, (float) bSumY / bCount});
            }


            // BLEND is the smoothing half-width: each border pixel looks at a 7x7 window, and the
            // row band is widened by 3 on both ends.
            int BLEND = 3;
            int snapMinY = Math.max(0, aMinY - BLEND);
            int snapMaxY = Math.min(warManager.height - 1, aMaxY + BLEND);

        // Isolated peace keeps a copy of the owner rows so the base grid is not synced yet
        int[][] snapshot = null;
        // In the isolated case the current owner rows of the band are copied here and later used
        // as the before state in place of baseGrid.
        if (isolated) {
            snapshot = new int[snapMaxY - snapMinY + 1][];
                for (int y = snapMinY; y <= snapMaxY; y++) {
                    snapshot[y - snapMinY] = new int[warManager.width];
                    System.arraycopy(warManager.ownerGrid2[y], 0, snapshot[y - snapMinY], 0, warManager.width);
                }
            }

       long smoothStart = System.currentTimeMillis();
            int minY = Math.max(0, aMinY - BLEND);
            int maxY = Math.min(warManager.height - 1, aMaxY + BLEND);
            int regionH = maxY - minY + 1;
            
            if (regionH > 0) {
                // Marks every cell of either colour that lies within 3 cells of a cell of one
                // colour touching the other; borderCount counts each marked cell once.
                boolean[][] isBorderPixel = new boolean[regionH][warManager.width];
                int borderCount = 0;
                
                
                for (int y = minY; y <= maxY; y++) {
                    for (int x = 0; x < warManager.width; x++) {
                        int owner = warManager.ownerGrid2[y][x];
                        if (owner != colorA && owner != colorB) continue;
                        
                        int base = warManager.baseGrid[y][x];
                        // Cells whose base owner is a third colour still at war do not seed
                        // smoothing.
                        if (!colorsAtWarWithOthers.isEmpty()) {
                            boolean baseAtWar = colorsAtWarWithOthers.contains(base) && base != colorA && base != colorB;
                            if (baseAtWar) continue;
                        }
                        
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
                    AppContext.log.log("WarManager", "Border smoothing: no border pixels found");
                } else {
                    
                    int[] candidateX = new int[borderCount];
                    int[] candidateY = new int[borderCount];
                    int[] candidateNewColor = new int[borderCount];
                    int candidateCount = 0;
                    
                    
                    // Second pass: each marked pixel gets a target colour from a weighted count of
                    // A and B cells in its 7x7 window. All decisions read ownerGrid2 before any
                    // change, because the changes are applied in a later loop.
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
                                int[] originalRow = warManager.ownerGrid2[sy];
                                for (int sx = searchMinX; sx <= searchMaxX; sx++) {
                                    int nc = originalRow[sx];
                                    if (nc != colorA && nc != colorB) continue;
                                    
                                    float terrainWeight = 1.0f;
                                    // Terrain weighting only applies once terrain is loaded;
                                    // without it every cell in the window weighs 1.
                                    if (warManager.mapData != null && warManager.mapData.loaded) {
                                        TerrainType borderTerrain = warManager.mapData.getTerrainAt(x, y);
                                        TerrainType neighborTerrain = warManager.mapData.getTerrainAt(sx, sy);
                                        
                                        int midX = (x + sx) / 2;
                                        int midY = (y + sy) / 2;
                                        TerrainType midTerrain = (midX == x && midY == y) ? borderTerrain : warManager.mapData.getTerrainAt(midX, midY);
                                        
                                         // A terrain counts as a barrier when its defence bonus is
                                         // above 12, its capture speed is below 0.8, or its name
                                         // contains river or mountain.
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
                                            // Example: a plain border pixel counting a neighbour
                                            // on a mountain adds 0.15 for it instead of 1, as does
                                            // a plain pair with a mountain midway.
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
                                
                                // A pixel flips only when at least 80% of the weighted window
                                // belongs to the other colour. Example: A 20 and B 4 give aRatio
                                // 0.83, so a B pixel turns A; A 15 and B 9 give 0.63 and nothing
                                // changes.
                                if (aRatio >= 0.8f && currentOwner != colorA) {
                                    targetColor = colorA;
                                } else if (bRatio >= 0.8f && currentOwner != colorB) {
                                    targetColor = colorB;
                                }
                            }
                            
                            
                            // Every marked pixel is recorded whether or not its colour changes;
                            // unchanged ones are filtered out when the results are applied.
                            candidateX[candidateCount] = x;
                            candidateY[candidateCount] = y;
                            candidateNewColor[candidateCount] = targetColor;
                            candidateCount++;
                        }
                    }
                    
                    
                    int changedCount = 0;
                    for (int i = 0; i < candidateCount; i++) {
                        int x = candidateX[i];
                        int y = candidateY[i];
                        if (candidateNewColor[i] != warManager.ownerGrid2[y][x]) {
                            // Each change is queued as a territory delta; once the counter passes
                            // DELTA_QUEUE_CAP the queue is cleared and the count restarted, and
                            // that change itself is not queued.
                            int newCount = warManager.deltaCount.incrementAndGet();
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
                    AppContext.log.log("WarManager", "Border smoothing complete: " + changedCount + " pixels adjusted in " + smoothElapsed + "ms (" + candidateCount + " candidates, SAT-based)");
                }
            }

        HashSet<Long> chunksAffected = new HashSet<>();

        int aDelta = 0, bDelta = 0;
        long aDeltaX = 0, aDeltaY = 0, bDeltaX = 0, bDeltaY = 0;

        final int CHUNK = 64;
        // Final pass over the band: each cell's before owner, from the snapshot or the base grid,
        // is compared with its current owner. The base grid is synced when not isolated, and the
        // changes to both colours' counts and coordinate sums are tracked.
        for (int y = minY; y <= maxY; y++) {
            // Columns
            for (int x = 0; x < warManager.width; x++) {
                int before;
                if (isolated) {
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
                    // Example: a cell that went from A to B subtracts its x and y from A's sums
                    // and adds them to B's, lowering aDelta by 1 and raising bDelta by 1.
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

     // In the isolated case no chunks are queued here; the deferred sync handles the base grid
     // later.
     if (!isolated) {
            warManager.chunkQueue.addAll(chunksAffected);
        }

         // The counts and coordinate sums from the first scan are corrected by the deltas and
         // written back as each side's size and centroid.
         int newACount = aCount + aDelta;
        int newBCount = bCount + bDelta;
        long newASumX  = aSumX  + aDeltaX;
        long newASumY  = aSumY  + aDeltaY;
        long newBSumX  = bSumX  + bDeltaX;
        long newBSumY  = bSumY  + bDeltaY;

        if (faction1AtWar != null) { faction1AtWar.pixels = newACount; faction1AtWar.originalPixels = newACount; }
        if (faction2AtWar != null) { faction2AtWar.pixels = newBCount; faction2AtWar.originalPixels = newBCount; }
        if (newACount > 0) {
            warManager.centroids.put(Integer.valueOf(colorA), new float[]{(float)newASumX / newACount, (float)newASumY / newACount});
        }
        if (newBCount > 0) {
            warManager.centroids.put(Integer.valueOf(colorB), new float[]{(float)newBSumX / newBCount, (float)newBSumY / newBCount});
        }

        // New cell sets: entries outside the band are carried over as they are, and the band
        // itself is rebuilt from the grid, so inside it the sets match ownerGrid2 exactly.
        Set<Long> keepA = ConcurrentHashMap.newKeySet();
        Set<Long> keepB = ConcurrentHashMap.newKeySet();

        Set<Long> oldA = (Set<Long>) warManagercellsByColor.getOrDefault(colorA, Collections.emptySet());
        Set<Long> oldB = (Set<Long>) warManagercellsByColor.getOrDefault(colorB, Collections.emptySet());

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

        // Both colours now map to concurrent key sets, whatever set type they held before.
        warManagercellsByColor.put(Integer.valueOf(colorA), keepA);
        warManagercellsByColor.put(Integer.valueOf(colorB), keepB);

        // Chunks handled here leave dirtyChunks, so decay and refreshChunkStates no longer walk
        // them.
        warManager.dirtyChunks.removeAll(chunksAffected);

        // The land neighbour cache is rebuilt in the background, and a RegionMergeTask for the
        // pair is posted to the render thread.
        warManager.scheduleNeighborCacheBuild();

        warManager.dirtyColors.add(Integer.valueOf(colorA));
        warManager.dirtyColors.add(Integer.valueOf(colorB));

        AppContext.log.postRunnable(new RegionMergeTask(warManager, colorA, colorB));

        long totalMs = System.currentTimeMillis() - startMs;
        AppContext.log.log("WarManager",
                "Peace background work done in " + totalMs + "ms (" + chunksAffected.size() + " chunks marked dirty)");
    }


    /** Packs pixel coordinates into one key, x in the high 32 bits. */
    public static long packCell(int x, int y) {
        // Example: (3, 5) gives 0x0000000300000005; y is masked to 32 bits so it never spills into
        // the x half.
        return (y & 0xFFFFFFFFL) | ((long) x << 32);
    }

    /**
     * Copies every long from an Accumulator into the set through the accumulator's cursor; values
     * already in the set are merged.
     */
    public static void addAllFrom(HashSet target, Accumulator accumulator) {
        Accumulator.LongCursor cursor = accumulator.cursor();
        while (cursor.hasNext) {
            target.add(cursor.next());
        }
    }


    // Groups points that lie within 3 cells of each other, using a bucket grid of 3x3 cells.
    public static ArrayList clusterRegions(ArrayList regions) {
        if (regions.isEmpty()) {
            return new ArrayList();
        } else {
            LongMap<IntArray> grid = new LongMap();

            for (int i = 0; i < regions.size(); i++) {
                int[] p = (int[]) regions.get(i);
                // Bucket key: point (7, 10) goes to bucket (2, 3). Two points within 3 cells on
                // both axes always lie in the same or adjacent buckets, so only nine buckets need
                // checking.
                long key = (long)(p[0] / 3) << 32 | (long)(p[1] / 3) & 4294967295L;
                IntArray buf = (IntArray) grid.get(key);
                if (buf == null) {
                    buf = new IntArray();
                    grid.put(key, buf);
                }

                buf.add(i);
            }

            ArrayList result = new ArrayList();
            boolean[] visited = new boolean[regions.size()];

            // Each unvisited point starts a group, and any point within 3 cells on both axes of a
            // member joins it, so a chain of close points forms one group even when its ends are
            // far apart.
            for (int i = 0; i < regions.size(); i++) {
                if (!visited[i]) {
                    visited[i] = true;
                    ArrayList group = new ArrayList();
                    ArrayDeque<Integer> stack = new ArrayDeque();
                    stack.add(i);
                    group.add((int[]) regions.get(i));

                    while (!stack.isEmpty()) {
                        // poll takes from the head of the deque, so the walk is breadth-first.
                        int idx = (Integer) stack.poll();
                        int[] cur = (int[]) regions.get(idx);
                        int gridX = cur[0] / 3;
                        int gridY = cur[1] / 3;

                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                long key = (long)(gridX + dx) << 32 | (long)(gridY + dy) & 4294967295L;
                                IntArray buf = (IntArray) grid.get(key);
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
        // Example: (5, 2) and (2, 5) both give (2 << 32) | 5, so a war is found whichever side is
        // named first.
        return (long)minX << 32 | (long)maxX & 4294967295L;
    }

    /**
     * Ends a war in which loserId gave up. Its cells go to winnerId first. A rebellion war then
     * closes with plain peace, after a possible rename when the rebels won; any other war closes
     * with peace kind 0, or with a puppet outcome chosen for a democratic winner.
     */
    public final void handleCapitulation(War war, int winnerId, int loserId) {
        CountryTemplate winner = (CountryTemplate) this.countries.get(winnerId);
        CountryTemplate loser = (CountryTemplate) this.countries.get(loserId);
        if (winner != null && loser != null) {
            AppContext.log.log("WarManager", "CAPITULATION: " + loser.key + " surrendered to " + winner.key);
        }

        // All of the loser's cells pass to the winner at once, except those whose base owner is a
        // third colour still at war.
        this.transferPixels(war, winnerId, loserId);
        // war.selected marks a rebellion war; selectedIndex is the rebel colour and targetIndex
        // the parent.
        if (war.selected) {
            // The rebels won: their template takes the parent's old name and the loser's region,
            // its cached name is cleared, and the game registry renames the entry.
            if (winnerId == war.selectedIndex) {
                if (winner != null && war.tag != null) {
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
                            // Every other running war of the old parent passes to the rebel
                            // template, and its warIndex and battleCounts entries move to the new
                            // pair key.
                            War w = (War) this.wars.get(i);
                            if (w != war && !w.enabled) {
                                int wFromId = w.from.id;
                                int wToId = w.to.id;
                                boolean isAttacker = wFromId == deadParentId;
                                boolean isDefender = wToId == deadParentId;
                                if (isAttacker || isDefender) {
                                    long oldKey = packCoords(wFromId, wToId);
                                    if (isAttacker) {
                                        AppContext.log.log("WarManager", "WAR TRANSFER: war vs " + w.to.key + " — attacker " + Integer.toHexString(deadParentId) + " → " + Integer.toHexString(newOwnerId));
                                        w.from = newEntity;
                                    } else {
                                        AppContext.log.log("WarManager", "WAR TRANSFER: war vs " + w.from.key + " — defender " + Integer.toHexString(deadParentId) + " → " + Integer.toHexString(newOwnerId));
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
                                        // The new side's original size is raised to at least its
                                        // current size, so its loss ratio does not start out
                                        // negative.
                                        w.from.originalPixels = Math.max(w.from.pixels, w.from.originalPixels);
                                    } else {
                                        w.to.originalPixels = Math.max(w.to.pixels, w.to.originalPixels);
                                    }

                                    ++transferredCount;
                                }
                            }
                        }

                        if (transferredCount > 0) {
                            AppContext.log.log("WarManager", "WAR TRANSFER COMPLETE: " + transferredCount + " wars moved from dead parent " + Integer.toHexString(deadParentId) + " to new entity " + Integer.toHexString(newOwnerId));
                        }
                    }

                    AppContext.log.log("WarManager", "REBELLION SUCCESS: " + war.tag + " regime overthrown!");
                }
            } else {
                AppContext.log.log("WarManager", "REBELLION CRUSHED: " + (loser != null ? loser.key : "Rebels") + " defeated.");
            }

            // Rebellion wars always end with event 0, which moves no contested cells and makes no
            // puppet.
            this.signPeace(war, 0);
            return;
        }

        // A democratic winner may puppet the loser instead of annexing it
        int ROB = 0;
        // ROB is the outcome passed to signPeace: 0 for annexation, 1 or 2 for making the loser a
        // puppet.
        if (winner != null && loser != null) {
            Country wrapWinner = (Country) GameManager.getInstance().countries.get(winner.key);
            Country wrapLoser = (Country) GameManager.getInstance().countries.get(loser.key);
            if (wrapWinner != null && wrapLoser != null) {
                GovernmentForm form = wrapWinner.currentForm;
                if (form != null && form.regime == GovernmentForm.Regime.DEMOCRACY) {
                    // A loser that started under 1500 cells or now holds under 1000, or a winner
                    // more than four times the loser's size, is annexed. Example: winner 5000
                    // against loser 1200 gives a ratio of 4.17, so annexed.
                    boolean tooRisky = loser.originalPixels < 1500 || loser.pixels < 1000;
                    float sizeRatio = (float)winner.pixels / (float)Math.max(1, loser.pixels);
                    boolean overconfident = sizeRatio > 4.0F;
                    if (!tooRisky && !overconfident) {
                        // About 80% of rolls give option 2 and the rest option 1.
                        float roll = MathUtil.randomFloat(1.0F);
                        ROB = roll < 0.80F ? 2 : 1;
                        AppContext.log.log("WarManager", "Democratic winner " + winner.key + " chose to puppet " + loser.key + " (option " + ROB + ")");
                    } else {
                        ROB = 0;
                        AppContext.log.log("WarManager", "Democratic winner " + winner.key + " chose to annex " + loser.key + " due to size/ratio constraints");
                    }
                }
            }
        }

        this.signPeace(war, ROB);
    }

    /**
     * Adds fort clicks near a cell the owner holds: the nearest own fort within 12 cells gains the
     * clicks, capped at 1200, and its planned target rises to match. With none near, a new marker
     * is placed with the clicks as both current and planned value. A cell of another owner does
     * nothing.
     */
    public final void addPlannedClicks(int owner, int logicX, int logicY, int amount) {
        if (this.ownerGrid2[logicY][logicX] == owner) {
            ClickMarker target = null;
            float minDistSq = Float.MAX_VALUE;

            for (ClickMarker c : (CopyOnWriteArrayList<ClickMarker>) this.armies) {
                if (c.ownerColorKey == owner) {
                    float dx = c.x - (float)logicX;
                    float dy = c.y - (float)logicY;
                    float distSq = dx * dx + dy * dy;
                    // The squared distance is compared with 12 squared, so no square root is
                    // needed.
                    if (distSq <= 12.0F * 12.0F && distSq < minDistSq) {
                        minDistSq = distSq;
                        target = c;
                    }
                }
            }

            if (target != null) {
                target.clicks += amount;
                if (target.clicks > 1200) {
                    target.clicks = 1200;
                }

                if (target.clicks > target.plannedClicks) {
                    target.plannedClicks = target.clicks;
                }
            } else {
                ClickMarker marker = new ClickMarker(logicX, logicY, owner, amount);
                marker.plannedClicks = amount;
                this.armies.add(marker);
            }
        }
    }

    /**
     * Returns the live list of path agents, not a copy.
     */
    public final ArrayList getRegions() {
        return this.effects;
    }

    /**
     * Returns the live list of combat waves, not a copy.
     */
    public final ArrayList getProvinces() {
        return this.waves;
    }

    /**
     * Linear search of the registry by template key. Returns -1 when there is no registry, the
     * name is null or nothing matches; if two templates share a key, the first in hash order wins.
     */
    public final int findIdByName(String name) {
        if (this.countries != null && name != null) {
            for (Map.Entry e : (Set<Map.Entry>) (Set) this.countries.entrySet()) {
                if (name.equals(((CountryTemplate) e.getValue()).key)) {
                    return (Integer) e.getKey();
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Maps each template's id to its color.
     */
    public final HashMap buildNameToValueMap() {
        HashMap col = new HashMap();

        for (CountryTemplate b : (Collection<CountryTemplate>) this.countries.values()) {
            col.put(b.id, b.color);
        }

        return col;
    }

    /**
     * Gives -1 for cells off the map as well as for neutral cells, so callers cannot tell the two
     * apart.
     */
    public final int getTileOwner(int x, int y) {
        return x < 0 || x >= this.width || y < 0 || y >= this.height ? -1 : this.ownerGrid2[y][x];
    }

    /**
     * null before initMap, after dispose, or for a colour with no template.
     */
    public final CountryTemplate getNation(int id) {
        return this.countries != null ? (CountryTemplate) this.countries.get(id) : null;
    }

    /** Same as {@link #getNation}. */
    public final CountryTemplate getCountry(int id) {
        return getNation(id);
    }

    /** Same as {@link #getNation}. */
    public final CountryTemplate getCell(int id) {
        return getNation(id);
    }

    /** Same as {@link #getNation}. */
    public final CountryTemplate getTemplate(int id) {
        return getNation(id);
    }

    /** Same as {@link #getTileOwner}: the colour key of the country owning cell (x, y), or -1. */
    public final int countryIndexAt(int x, int y) {
        return getTileOwner(x, y);
    }

    /** Same as {@link #findIdByName}. */
    public final int findCountryId(String name) {
        return findIdByName(name);
    }

    /** Same as {@link #isActiveAt}: a war between the two countries is running. */
    public final boolean isAtWar(int a, int b) {
        return isActiveAt(a, b);
    }

    /** Same as {@link #sharesAlly}: both countries touch one of the navigable ocean bodies. */
    public final boolean hasSeaBorder(int a, int b) {
        return sharesAlly(a, b);
    }

    /**
     * Same as {@link #findAllyWarSide}: the enemy of {@code colorKey} that an invasion across the
     * sea at cell (x, y) would reach, or -1.
     */
    public final int findNavalTarget(int colorKey, int x, int y) {
        return findAllyWarSide(colorKey, x, y);
    }

    /** The countries bordering {@code id} on land, as a copy of {@link #getBorderSet}. */
    public final List<Integer> getNeighbors(int id) {
        return new ArrayList<>(getBorderSet(id));
    }

    /**
     * True when {@code b} is {@code a} itself or in its alliance: the one-pair form of
     * {@link #getCoalition}. Colours without a country are allied with none but themselves.
     */
    public final boolean areAllied(int a, int b) {
        // A colour is always allied with itself, even without a country.
        if (a == b) return true;
        CellInfo self = countries != null ? countries.get(a) : null;
        CellInfo other = countries != null ? countries.get(b) : null;
        if (self == null || other == null) return false;
        GameManager gm = GameManager.getInstance();
        Country leader = gm != null && gm.countries != null ? gm.countries.get(self.key) : null;
        // The alliance test asks a's country whether b's name is in the same alliance.
        return leader != null && leader.isInSameAlliance(other.key, gm.countries);
    }

    /**
     * The colour the player plays, as {@link #setPlayerColor}; -1 (an observer, who plays no
     * country) only gives the previous colour back to the AI.
     */
    public final void setPlayerCountry(int colorKey) {
        if (colorKey != -1) {
            setPlayerColor(colorKey);
            return;
        }
        // The old colour is handed back to the AI only when one was set; 0 is the value initMap
        // leaves.
        if (selected != 0 && selected != -1) {
            removeHumanColor(selected);
        }
        selected = -1;
    }

    /** Same as {@link #setPlayerCountry}. */
    public final void selectCountry(int colorKey) {
        setPlayerCountry(colorKey);
    }

    /** Same as {@link #dispose}. */
    public final void release() {
        dispose();
    }

    /**
     * Land neighbours of a colour from the cached map, or a new empty set when it has none. An
     * empty cache with no build running starts one, so calls right after a reset return empty sets
     * until the build finishes.
     */
    public final Set<Integer> getBorderSet(int id) {
        Set s = (Set) this.bordersByNation.get(id);
        if (s != null) {
            return s;
        } else {
            if (this.bordersByNation.isEmpty() && !this.paused) {
                this.scheduleNeighborCacheBuild();
            }

            return new HashSet();
        }
    }

    /**
     * Finds an ocean body at or next to (gx, gy), then returns the first running-war enemy of
     * defenderColor whose coast also touches that body. Returns -1 off the map, with no body
     * nearby, or when the defender's coast does not touch that body.
     */
    public final int findAllyWarSide(int defenderColor, int gx, int gy) {
        if (gx >= 0 && gx < this.width && gy >= 0 && gy < this.height) {
            // A neutral cell gives its own body; for any other cell the four neighbours are tried
            // in DIRECTIONS order and the first positive body wins.
            int attackerColor = this.ownerGrid2[gy][gx] == -1 && this.regionGrid != null ? this.regionGrid[gy][gx] : 0;
            if (attackerColor == 0 && this.regionGrid != null) {
                for (int[] d : DIRECTIONS) {
                    int nx = d[0] + gx;
                    int ny = d[1] + gy;
                    if (nx >= 0 && nx < this.width && ny >= 0 && ny < this.height) {
                        int pixel = this.regionGrid[ny][nx];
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
                        int x = (int)(packed >> 32);
                        // Example: cell (130, 70) lies in chunk (2, 1).
                        int y = (int)(packed & 4294967295L);
                        int cx = x / 64;
                        int cy = y / 64;
                        this.chunkSetCache.add((long)cx << 32 | (long)cy & 4294967295L);
                    }
                }
            }

            this.chunkIndexDirty = false;
        }

        return this.chunkSetCache;
    }

    /**
     * The first entry of the review list, or null when it is empty.
     */
    public final War firstWar() {
        return this.history.isEmpty() ? null : (War) this.history.get(0);
    }

    /**
     * Samples up to min(200, max(30, area / country size)) random cells and returns the first
     * owned by the colour, or null. Example: a 1000x500 map and a 5000-cell country give 100
     * tries; a small country can get null even though it has cells.
     */
    public final int[] randomTileOf(int colorCode) {
        if (this.ownerGrid2 != null && this.width > 0 && this.height > 0) {
            CountryTemplate c = (CountryTemplate) this.countries.get(colorCode);
            if (c != null && c.pixels > 0) {
                int expectedArea = this.width * this.height / Math.max(1, c.pixels);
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
        // A new grid is allocated when this thread has none or the map size changed; maps over 50
        // million cells only log an error and still allocate.
        if (grid == null || grid.length != this.height || grid[0].length != this.width) {
            long size = (long)this.height * (long)this.width;
            if (size > 50000000L) {
                AppContext.log.error("WarManager", "FATAL: Map size " + this.width + "x" + this.height + " is too large for fast BFS matrices! Potential OOM.");
            }

            grid = new int[this.height][this.width];
            INT_GRID_LOCAL.set(grid);
        }

        // The stamp rises by one per search; when it reaches Integer.MAX_VALUE the grid is zeroed
        // and the stamp restarts at 1.
        int gen = (Integer) ONE_LOCAL.get() + 1;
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
        if (this.scratchGrid == null || this.scratchGrid.length != this.height || this.scratchGrid[0].length != this.width) {
            this.scratchGrid = new int[this.height][this.width];
        }

        int[][] out = this.scratchGrid;

        // The output starts as a row-by-row copy of the base grid; with no changed colours that
        // copy is the result.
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
                            // A cell keeps its base owner when the drawn or logical owner is at
                            // war and is not itself among the changed colours.
                            boolean currentMatchesEnemy = activeWarColors.contains(currentDrawnOwner) && !changedColors.contains(currentDrawnOwner);
                            boolean logicalMatchesEnemy = activeWarColors.contains(logicalOwner) && !changedColors.contains(logicalOwner);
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

    /**
     * True while changedNations holds colours that drainEnds has not yet taken.
     */
    public final boolean hasPendingEvents() {
        return !this.changedNations.isEmpty();
    }

    /**
     * True on a cell of one of the navigable ocean bodies ({@link #computeOceanBodies}), where ships
     * sail; cells off the map or before the bodies are computed are not.
     */
    public final boolean isPassage(int x, int y) {
        return regionGrid != null && x >= 0 && x < width && y >= 0 && y < height && regionGrid[y][x] > 0;
    }

    /**
     * True when any of the four neighbours of (x, y) has colorCode in ownerGrid2. The cell itself
     * is not checked, and (x, y) must be on the map.
     */
    public final boolean isAdjacentTo(int x, int y, int colorCode) {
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


    /**
     * Builds the whole world from a loaded colour grid. It copies the grid into ownerGrid2 and
     * baseGrid, allocates the other grids, reads tags and names, and creates a template per colour
     * with size, tier and control radius. Tiers are reweighted by growth data when available, then
     * centroids, ocean bodies, neighbour caches and terrain follow. Wars and player colours are
     * cleared first, and selected is left at 0.
     */
    public final void initMap(int width, int height, HashMap colors, int[][] grid) {
        this.width = width;
        this.height = height;
        humanColors.clear();
        selected = 0;
        wars.clear();
        warIndex.clear();

        // Both grids are fresh copies, so later changes to the caller's grid do not affect the
        // simulation.
        ownerGrid2 = new int[height][width];
        baseGrid = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                ownerGrid2[y][x] = grid[y][x];
                baseGrid[y][x] = grid[y][x];
            }
        }
        System.gc();

        strengths = new float[this.height][this.width];
        claimGrid = new int[this.height][this.width];
        ownerGrid = new int[this.height][this.width];
        contested = new int[this.height][this.width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // -1 means no claim and no naval owner; the strength and contested grids start at
                // zero.
                claimGrid[y][x] = -1;
                ownerGrid[y][x] = -1;
            }
        }
        // The front-cell set is built over ownerGrid2 itself, so it reads the live owner grid.
        cells = new FloodFill(width, height, ownerGrid2);

        // ===================== Country names =====================

        HashMap rgbToName = new HashMap<>();
        byKey.clear();
        AppContext.log.log("WarManager", "=== loadCountryNames START === scenarioPath=[" + name + "]");

        String folder;
        // Example: "maps/europe/" and "maps/europe" both give the folder name "europe", and an
        // empty path gives "".
        if (name.endsWith("/")) {
            String trimmed = name.substring(0, name.length() - 1);
            folder = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        } else if (!name.isEmpty()) {
            folder = name.substring(name.lastIndexOf('/') + 1);
        } else {
            folder = "";
        }

        // Tags file: country_tags.txt in the scenario folder, or <folder>_country_tags.txt when
        // only that exists; then the same path under assets/ and under map/.
        String tagsPath = name.concat("country_tags.txt");
        if (!folder.isEmpty() && !AppContext.findScenario(tagsPath).exists()
                && AppContext.findScenario(name + folder + "_country_tags.txt").exists()) {
            tagsPath = name + folder + "_country_tags.txt";
        }
        FileHandle tagsFile = AppContext.findScenario(tagsPath);
        if (!tagsFile.exists()) {
            tagsFile = AppContext.findScenario("assets/" + tagsPath);
            AppContext.log.log("WarManager",
                    LayoutUtil.startBuilder("Tags file not found at [", tagsPath, "], trying assets/ prefix: exists=")
                            .append(tagsFile.exists()).toString());
        }
        if (!tagsFile.exists()) {
            tagsFile = AppContext.findScenario("map/" + tagsPath);
            AppContext.log.log("WarManager", "Tags file not found, trying map/ prefix: exists=" + tagsFile.exists());
        }

        byIndex.clear();
        HashMap colorToTag = new HashMap<>();
        try {
            if (!tagsFile.exists()) {
                AppContext.log.error("WarManager", "country_tags.txt NOT FOUND at any path! scenarioPath=[" + name + "]");
            } else {
                AppContext.log.log("WarManager", "Reading tags from: " + tagsFile.path());
                // Carriage returns and a byte order mark are removed before the text is split into
                // lines.
                String[] lines = tagsFile.readString("UTF-8").replace("\r", "").replace("\ufeff", "").split("\n");
                AppContext.log.log("WarManager",
                        new StringBuilder("Tags file: ").append(lines.length).append(" lines").toString());
                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    if (line.isEmpty() || line.startsWith("//")) {
                        continue;
                    }
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String hex = line.substring(0, eq).trim();
                    String tag = line.substring(eq + 1).trim();
                    // Accept both "color = TAG" and "TAG = color"
                    if (!hex.startsWith("#") && !hex.matches("^(?i)[0-9A-F]{6}$")
                            && !hex.matches("^(?i)[0-9A-F]{8}$")) {
                        if (!tag.startsWith("#") && !tag.matches("^(?i)[0-9A-F]{6}$")
                                && !tag.matches("^(?i)[0-9A-F]{8}$")) {
                            AppContext.log.log("WarManager", "  Skipped line (no hex found): " + line);
                            continue;
                        }
                        // The line had the tag on the left, so the two sides are swapped; a line
                        // with hex on neither side has already been skipped.
                        String swap = hex;
                        hex = tag;
                        tag = swap;
                    }
                    if (hex.startsWith("#")) {
                        hex = hex.substring(1);
                    }
                    // RRGGBBAA -> RRGGBB
                    if (hex.length() >= 8) {
                        hex = hex.substring(0, 6);
                    }
                    try {
                        // byIndex gets the upper-case hex padded to six digits, so "ff00" is
                        // stored as "00FF00"; the integer parse below gives the same value either
                        // way.
                        String padded = hex.toUpperCase();
                        while (padded.length() < 6) {
                            padded = "0" + padded;
                        }
                        byIndex.put(padded, tag.toUpperCase());
                        int rgb = Integer.parseInt(hex, 16);
                        colorToTag.put(rgb, tag.toUpperCase());
                        byKey.put(rgb, tag.toUpperCase());
                    } catch (NumberFormatException e) {
                        AppContext.log.error("WarManager", "  Bad hex in tags: [" + hex + "]");
                    }
                }
            }
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Could not read country_tags.txt: "), AppContext.log, "WarManager");
        }
        AppContext.log.log("WarManager", "Loaded " + colorToTag.size() + " color\u2192tag entries");

        String language = LanguageManager.getLanguageSuffix();
        String localizedFolderFile;
        if (folder.isEmpty()) {
            localizedFolderFile = "";
        } else {
            localizedFolderFile = folder + "_country_names_" + language + ".txt";
        }
        // Name files are tried in this order: <folder>_country_names_<lang>.txt,
        // country_names_<lang>.txt, <folder>_country_names.txt and country_names.txt, each
        // directly, then under assets/, then under map/; empty candidates are skipped.
        String[] candidates = {localizedFolderFile, LayoutUtil.join("country_names_", language, ".txt"),
                folder.isEmpty() ? "" : folder.concat("_country_names.txt"), "country_names.txt"};
        FileHandle namesFile = null;
        for (String candidate : candidates) {
            if (candidate.isEmpty()) {
                continue;
            }
            String direct = name.concat(candidate);
            String inAssets = LayoutUtil.appendAll(name, candidate, new StringBuilder("assets/"));
            String inMap = LayoutUtil.appendAll(name, candidate, new StringBuilder("map/"));
            if (AppContext.findScenario(direct).exists()) {
                namesFile = AppContext.findScenario(direct);
                break;
            }
            if (AppContext.findScenario(inAssets).exists()) {
                namesFile = AppContext.findScenario(inAssets);
                break;
            }
            if (AppContext.findScenario(inMap).exists()) {
                namesFile = AppContext.findScenario(inMap);
                break;
            }
        }

        HashMap tagToName = new HashMap<>();
        try {
            if (namesFile != null && namesFile.exists()) {
                AppContext.log.log("WarManager", "Reading names from: " + namesFile.path());
                String[] lines = namesFile.readString("UTF-8").replace("\r", "").replace("\ufeff", "").split("\n");
                AppContext.log.log("WarManager", "Names file: " + lines.length + " lines");
                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    if (!line.isEmpty() && !line.startsWith("//")) {
                        int eq = line.indexOf('=');
                        if (eq >= 0) {
                            // Tags are upper-cased so lookups match the upper-cased tags from the
                            // tags file.
                            tagToName.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
                        }
                    }
                }
            } else {
                AppContext.log.error("WarManager", "country_names.txt NOT FOUND at any path! scenarioPath=[" + name + "]");
            }
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Could not read country_names.txt: "), AppContext.log, "WarManager");
        }
        AppContext.log.log("WarManager", "Loaded " + tagToName.size() + " tag\u2192name entries");

        HashMap channelIndex = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) colorToTag.entrySet()) {
            int rgb = (Integer) entry.getKey();
            String tag = (String) entry.getValue();
            // channelKey takes the tag colour's top two bytes: 0x123456 gives 0x1234. The RGBA
            // match below takes a grid colour's low two bytes, so a grid colour 0xAA1234 finds
            // this entry.
            int channelKey = rgb >> 8 & 0xff | (rgb >> 16 & 0xff) << 8;
            String countryName = (String) tagToName.get(tag);
            // The name falls back to a localized country_<TAG> string, then to the tag itself.
            if (countryName == null) {
                if (LanguageManager.hasKey("country_" + tag)) {
                    countryName = LanguageManager.getString("country_" + tag);
                } else {
                    countryName = tag;
                }
            }
            channelIndex.put(channelKey, new String[]{tag, countryName});
        }
        // rgbToName maps each tag colour to a display name with the same fallbacks; grid colours
        // that equal a tag colour exactly are named from it.
        for (Map.Entry entry : (Set<Map.Entry>) colorToTag.entrySet()) {
            String countryName = (String) entry.getValue();
            String named = (String) tagToName.get(countryName);
            if (named != null) {
                countryName = named;
            } else if (LanguageManager.hasKey("country_" + countryName)) {
                countryName = LanguageManager.getString("country_" + countryName);
            }
            rgbToName.put((Integer) entry.getKey(), countryName);
        }
        AppContext.log.log("WarManager", "Direct RGB match: " + rgbToName.size() + " entries (these match grid colors directly)");
        keyNames.clear();
        colorIndex = channelIndex;
        AppContext.log.log("WarManager", "Built G,B channel lookup with " + channelIndex.size() + " entries for RGBA matching");
        AppContext.log.log("WarManager", "=== loadCountryNames END ===");

        // ===================== Country registry =====================

        countries = new HashMap<>();
        HashMap pixelCounts = new HashMap<>();
        // One pass counts each colour's cells and fills cellsByColor with packed keys; -1 cells
        // are neutral and skipped.
        cellsByColor.clear();
        borderCells.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int owner = ownerGrid2[y][x];
                if (owner != -1) {
                    MapUtils.mergeCount(pixelCounts, owner, new Adder(0));
                    long packed = packCell(x, y);
                    ((Set) cellsByColor.computeIfAbsent(owner, key -> new HashSet<>())).add(packed);
                }
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) pixelCounts.entrySet()) {
            Integer key = (Integer) entry.getKey();
            int rgb = key;
            Integer value = (Integer) entry.getValue();
            int pixels = value;
            // Colour from the caller's palette, otherwise rebuilt from the key's RGB bytes with
            // full alpha.
            Color color = (Color) colors.get(key);
            if (color == null) {
                color = new Color((rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F,
                        (rgb & 0xff) / 255.0F, 1.0F);
            }
            String countryName = (String) rgbToName.get(key);

            // Grid colors that came from RGBA tags match on their G,B channels
            if (countryName == null && !colorIndex.isEmpty()) {
                String[] match = (String[]) colorIndex.get(rgb & 0xff | (rgb >> 8 & 0xff) << 8);
                if (match != null) {
                    countryName = match[1];
                    byKey.put(key, match[0]);
                    AppContext.log.log("WarManager",
                            "RGBA match: #" + String.format("%06X", key) + " \u2192 tag " + match[0] + " \u2192 " + countryName);
                }
            }

            // Otherwise take the nearest known color within a squared RGB distance of 400
            if (countryName == null && !rgbToName.isEmpty()) {
                int r = rgb >> 16 & 0xff;
                int g = rgb >> 8 & 0xff;
                int b = rgb & 0xff;
                float bestDistance = Float.MAX_VALUE;
                int closest = rgb;
                // Example: grid 0x102030 against known 0x1A2030 differs by 10 in red, a distance
                // of 100, within 400, so it takes that name; a difference of 21 in one channel
                // gives 441, which is too far.
                for (Object known : rgbToName.keySet()) {
                    int knownRgb = (Integer) known;
                    int dr = r - (knownRgb >> 16 & 0xff);
                    int dg = g - (knownRgb >> 8 & 0xff);
                    int db = b - (knownRgb & 0xff);
                    float distance = db * db + (dg * dg + dr * dr);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        closest = knownRgb;
                    }
                }
                if (!(bestDistance <= 400.0F)) {
                    closest = rgb;
                }
                if (closest != rgb) {
                    countryName = (String) rgbToName.get(closest);
                    LayoutUtil.appendAndLog(new StringBuilder("Mapped color #").append(String.format("%06X", key))
                            .append(" to closest known color #").append(String.format("%06X", Integer.valueOf(closest)))
                            .append(" (").append(countryName), ")", AppContext.log, "WarManager");
                }
            }

            if (countryName == null) {
                countryName = "Country #".concat(String.format("%06X", key));
                LayoutUtil.appendAndLog(new StringBuilder("UNMATCHED country: #").append(String.format("%06X", key))
                        .append(" (").append(pixels), " px)", AppContext.log, "WarManager");
            }

            CountryTemplate country = new CountryTemplate(rgb, color, countryName);
            // tag comes from byKey, which holds exact and RGBA matches; a nearest-colour match
            // leaves it null.
            country.tag = (String) byKey.get(key);
            country.region = country.tag;
            country.rawPixels = pixels;
            country.pixels = pixels;
            country.qualityPixels = pixels;
            // Control radius by size tier from CountryTemplate.tierFor: tiers 2 to 5 get 70, 112,
            // 155 and 210, and any other tier gets 30.
            switch (CountryTemplate.tierFor(pixels)) {
                case 2:
                    country.controlRadius = 70;
                    break;
                case 3:
                    country.controlRadius = 112;
                    break;
                case 4:
                    country.controlRadius = 155;
                    break;
                case 5:
                    country.controlRadius = 210;
                    break;
                default:
                    country.controlRadius = 30;
                    break;
            }
            // capacity is three times the starting cell count, kept as a long.
            country.capacity = pixels * 3L;
            countries.put(key, country);
            // baselineStrength starts at the loaded size, for markStrengthChange and drainEnds to
            // compare against.
            baselineStrength.put(key, value);
        }
        AppContext.log.log("WarManager",
                "Initialized with " + countries.size() + " countries (control radius mode), pixel index: "
                        + cellsByColor.size() + " entries");

        // ===================== Growth-weighted tiers =====================

        HashMap loadedCountries = countries;
        if (loadedCountries != null && !loadedCountries.isEmpty() && !name.isEmpty()) {
            String scenarioFolder;
            if (name.endsWith("/")) {
                String trimmed = name.substring(0, name.length() - 1);
                scenarioFolder = trimmed.substring(trimmed.lastIndexOf('/') + 1);
            } else {
                scenarioFolder = name.substring(name.lastIndexOf('/') + 1);
            }
            // Growth files sit in the scenario folder as <folder>_growth.png and
            // <folder>_growth_data.txt; if either fails to load, tiers stay as counted from raw
            // cells.
            String growthImage = name + scenarioFolder + "_growth.png";
            String growthData = name + scenarioFolder + "_growth_data.txt";
            GrowthMapManager growthMap = new GrowthMapManager();
            boolean loaded;
            try {
                loaded = growthMap.load(growthImage, growthData);
            } catch (Exception e) {
                MathUtil.logError(e, new StringBuilder("Growth-weighted tier calc failed to load growth map: "),
                        AppContext.log, "WarManager");
                loaded = false;
            }
            if (loaded) {
                HashMap averageGrowth;
                try {
                    // The growth map is disposed even when computing the modifiers throws.
                    averageGrowth = growthMap.computeGrowthModifiers(countries, ownerGrid2, null);
                } finally {
                    growthMap.dispose();
                }
                for (CountryTemplate country : (Collection<CountryTemplate>) countries.values()) {
                    // qualityPixels is the raw size times the country's average growth, at least
                    // 1, and the tier and radius are recomputed from it. Example: 4000 cells at
                    // growth 0.5 count as 2000.
                    Float growth = (Float) RemoveUtils.getFloatOrDefault(averageGrowth, country.key);
                    float growthValue = growth;
                    country.qualityPixels = Math.max(1, Math.round(country.rawPixels * growthValue));
                    int tier = CountryTemplate.tierFor(country.qualityPixels);
                    switch (tier) {
                        case 2:
                            country.controlRadius = 70;
                            break;
                        case 3:
                            country.controlRadius = 112;
                            break;
                        case 4:
                            country.controlRadius = 155;
                            break;
                        case 5:
                            country.controlRadius = 210;
                            break;
                        default:
                            country.controlRadius = 30;
                            break;
                    }
                    if (country.qualityPixels != country.rawPixels) {
                        AppContext.log.log("WarManager",
                                country.key + " growth-weighted tier: rawPixels=" + country.rawPixels + " avgGrowth="
                                        + String.format("%.2f", growth) + " qualityPixels=" + country.qualityPixels
                                        + " (rawTier=" + CountryTemplate.tierFor(country.rawPixels)
                                        + " -> qualityTier=" + tier + ")");
                    }
                }
            }
        }

        // Sets each template's original size from the counts above, before centroids and caches
        // are built.
        postProcessCountries();

        // ===================== Centroids =====================

        // Country color -> {sum of x, sum of y, cell count}
        HashMap sums = new HashMap<>();
        // Sums x, y and the cell count per colour in one pass; each centroid is sum divided by
        // count.
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int owner = ownerGrid2[y][x];
                if (owner != -1) {
                    long[] sum = (long[]) sums.computeIfAbsent(owner, key -> new long[3]);
                    sum[0] += (long) x;
                    sum[1] += (long) y;
                    sum[2] += 1L;
                }
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) sums.entrySet()) {
            long[] sum = (long[]) entry.getValue();
            if (sum[2] > 0L) {
                float sumX = sum[0];
                float count = sum[2];
                centroids.put((Integer) entry.getKey(), new float[]{sumX / count, sum[1] / count});
            }
        }

        // rebuildCaches needs ownerGrid2 and cellsByColor filled; onMapReady then loads terrain
        // and marks every colour for redraw.
        rebuildCaches();
        onMapReady();
        chunkIndexDirty = true;
    }

    public final boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * True if {@code country} fights an active war against anyone other than {@code other}.
     */
    public final boolean isInOtherWar(int country, int other) {
        // Skips ended wars, the war against other, and wars not involving country; the first
        // remaining war gives true.
        for (War war : (ArrayList<War>) wars) {
            if (war.enabled) {
                continue;
            }
            int fromId = war.from.id;
            if (fromId == country && war.to.id == other || fromId == other && war.to.id == country
                    || fromId != country && war.to.id != country) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * True if, within {@code radius} of (cx, cy), a cell of {@code owner} touches a neutral cell
     * or a neutral cell is claimed by {@code owner}.
     */
    public final boolean hasNeutralFrontierNear(int owner, int cx, int cy, int radius) {
        // Scans the disc of the given radius around (cx, cy) and returns false while the grids are
        // not built. Example: radius 3 covers cells with dx² + dy² ≤ 9.
        if (ownerGrid2 != null && ownerGrid != null) {
            int radiusSq = radius * radius;
            int minX = Math.max(0, cx - radius);
            int maxX = Math.min(width - 1, cx + radius);
            int minY = Math.max(0, cy - radius);
            int maxY = Math.min(height - 1, cy + radius);
            for (int y = minY; y <= maxY; y++) {
                int dy = y - cy;
                for (int x = minX; x <= maxX; x++) {
                    int dx = x - cx;
                    if (dy * dy + dx * dx <= radiusSq) {
                        if (ownerGrid2[y][x] == owner) {
                            for (int[] dir : DIRECTIONS) {
                                int nx = dir[0] + x;
                                int ny = dir[1] + y;
                                if (nx >= 0 && nx < width && ny >= 0 && ny < height && ownerGrid2[ny][nx] == -1) {
                                    return true;
                                }
                            }
                        }
                        if (ownerGrid2[y][x] == -1 && ownerGrid[y][x] == owner) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if (x, y) is a neutral cell with a positive presence value.
     */
    public final boolean isOccupiedNeutral(int x, int y) {
        boolean occupied = false;
        // True only for a neutral cell inside a counted ocean body; small water bodies (-1) and
        // land give false.
        if (x >= 0 && x < width && y >= 0 && y < height && ownerGrid2[y][x] == -1) {
            int[][] presence = regionGrid;
            if (presence != null && presence[y][x] > 0) {
                occupied = true;
            }
        }
        return occupied;
    }

    /** Same as {@link #isPeaceCooldownActive}. */
    public final boolean isRecentlyConnected(int a, int b) {
        return isPeaceCooldownActive(a, b);
    }

    /** Same as {@link #isPeaceCooldownActive}. */
    public final boolean isInTruce(int a, int b) {
        return isPeaceCooldownActive(a, b);
    }

    /** Same as {@link #isPeaceCooldownActive}. */
    public final boolean isCoolingDown(int a, int b) {
        return isPeaceCooldownActive(a, b);
    }

    /**
     * True if the connection between the two countries was increased less than 90 seconds ago.
     */
    public final boolean isPeaceCooldownActive(int a, int b) {
        // The key is built like packCoords. Example: peace signed at alpha 100 blocks a new war
        // until alpha 190.
        long low = Math.min(a, b);
        long key = Math.max(a, b) & 0xffffffffL | low << 32;
        Float last = (Float) peaceTimes.get(key);
        if (last == null) {
            return false;
        }
        return alpha - last.floatValue() < 90.0F;
    }


    /**
     * Tells whether centerId's waves may reach (tx, ty): a neighbour it owns, claims with strength
     * above 0.1, or holds as water in the naval layer counts. Failing that, a neighbouring ocean
     * body touched by centerId's coast counts too. regionGrid must exist.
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
     * Looks in the scenario folder for terrain.png or a landscape image, and for terrain.json or
     * terrain_config.json. It parses the JSON into a new TerrainManager and builds its grid from
     * the image. mapData ends null when a file is missing or either step fails, and loaded becomes
     * true only after both succeed.
     */
    public final void loadTerrain() {
        try {
            if (name.isEmpty()) {
                AppContext.log.log("WarManager", "No scenario path set — skipping terrain loading");
                return;
            }

            // scenario folder name
            String folderName = name.endsWith("/")
                    ? name.substring(0, name.length() - 1).substring(name.substring(0, name.length() - 1).lastIndexOf('/') + 1)
                    : name.substring(name.lastIndexOf('/') + 1);

            // Look for terrain.png, then the landscape images
            String pngPath = name.concat("terrain.png");
            if (!AppContext.findScenario(pngPath).exists()) {
                if (AppContext.findScenario(name + folderName + "_landscape.png").exists()) {
                    pngPath = name + folderName + "_landscape.png";
                } else {
                    pngPath = name.concat("landscape.png");
                }
            }

            // Look for terrain.json
            String jsonPath = name.concat("terrain.json");
            if (!AppContext.findScenario(jsonPath).exists()) {
                jsonPath = name.concat("terrain_config.json");
            }

            TerrainManager manager = new TerrainManager();
            manager.loaded = false;
            // mapData is set before loading, so each failure path below resets it to null.
            mapData = manager;
            FileHandle png = AppContext.findScenario(pngPath);
            FileHandle json = AppContext.findScenario(jsonPath);

            if (png.exists() && json.exists()) {
                try {
                    manager.load(json);
                } catch (Exception e) {
                    AndroidApplication log = AppContext.log;
                    LogHelper.logException(e, new StringBuilder("Failed to parse terrain.json: "), log, "TerrainManager");
                    mapData = null;
                    AppContext.log.log("WarManager", "No terrain data for scenario ".concat(name));
                    return;
                }

                // Load grid from the terrain image
                Pixmap pixmap = null;
                boolean gridLoaded = false;
                try {
                    pixmap = new Pixmap(png);
                    Pixmap raw = pixmap;
                    manager.width = raw.getWidth();
                    manager.height = raw.getHeight();
                    manager.buildGrid(pixmap);
                    gridLoaded = true;
                } catch (Exception e) {
                    AppContext.log.error("TerrainManager", "Failed to load terrain.png: " + e.getMessage());
                } finally {
                    if (pixmap != null) {
                        // The pixmap is disposed whether or not the grid was built.
                        pixmap.dispose();
                    }
                }

                if (!gridLoaded) {
                    mapData = null;
                    AppContext.log.log("WarManager", "No terrain data for scenario ".concat(name));
                    return;
                }

                manager.loaded = true;
                AppContext.log.log("TerrainManager", "Loaded " + manager.terrainTypes.length +
                        " terrain types, grid " + manager.width + "x" + manager.height);
                AppContext.log.log("WarManager", "Terrain data loaded for scenario ".concat(name));
                return;
            }

            AppContext.log.log("TerrainManager", "Terrain files not found: " + pngPath + " / " + jsonPath);
            mapData = null;
            AppContext.log.log("WarManager", "No terrain data for scenario ".concat(name));
        } catch (Throwable undeclared) {
            // Any other throwable is rethrown, unchecked ones as they are and checked ones
            // wrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * Ends a running war; a war already ended is ignored. It records player statistics and, for
     * events 1 to 5, moves contested cells between the sides. It then applies the outcome: 1 and 2
     * make a puppet, 3 and 4 change government. Reparations are moved, countries left without
     * cells are erased, fronts and caches are cleared, relations are reset, and the remaining
     * treaty work is queued on the executor.
     */
    public final void signPeace(War wFrom, int event) {
        if (wFrom.enabled) return;
        wFrom.enabled = true;
        // hovered records the winner: the attacker when progress is positive, otherwise the
        // defender.
        wFrom.hovered = wFrom.speed > 0;
        // Player statistics are loaded, changed and saved here; any failure is ignored so peace
        // still goes ahead.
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
                            AppContext.log.log("WarManager", "Statistics: Player suppressed rebellion in " + wFrom.tag);
                        }
                    } else {
                        stats.warsLost++;
                        stats.save();
                    }
                }
            }
        } catch (Exception ignored) {}
        // Starts the treaty overlay; update later removes the ended war when ceasefireFadeTimer
        // runs out.
        wFrom.ceasefireActive = true;
        wFrom.ceasefireTimer = 0;
        wFrom.ceasefireStatus = "⚖ Signing peace treaty...";

        // data capture for background work
        int fromId = wFrom.from.id, toId = wFrom.to.id;
        String fromKey = wFrom.from.key, toKey = wFrom.to.key;
        float progSnap = wFrom.speed;
        boolean hovSnap = wFrom.hovered;

        int winnerId = hovSnap ? fromId : toId;
        int loserId = hovSnap ? toId : fromId;
        String winnerKey = hovSnap ? fromKey : toKey;
        String loserKey = hovSnap ? toKey : fromKey;

        // Events 1 to 5 move contested cells; event 0 leaves every cell where it is.
        if (event == 1 || event == 2 || event == 3 || event == 4 || event == 5) {
            // Split the contested cells between both sides according to the outcome.
            HashSet<Long> winFinal = new HashSet<>();
            HashSet<Long> loseFinal = new HashSet<>();

            // Event 5: the loser's cells on its original land (visitedIds) and everything the
            // loser captured go to the winner; the winner's captures outside that original land go
            // back to the loser.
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
                // Event 2: targetIds go back to the loser and the loser's captures go to the
                // winner; the winner's other captures stay.
                winFinal.addAll(wFrom.targetIds);
                addAllFrom(loseFinal, hovSnap ? wFrom.missCounter : wFrom.hitCounter);
            }

            HashSet<Long> pendingChunks = new HashSet<>();
            for (long packed : winFinal) {
                int px = (int) (packed >> 32), py = (int) (packed & 0xFFFFFFFFL);
                if (ownerGrid2[py][px] == winnerId) {
                    // changeTileOwner takes the new owner first, so cells in winFinal still held
                    // by the winner pass to the loser and cells in loseFinal still held by the
                    // loser pass to the winner.
                    changeTileOwner(px, py, loserId, winnerId, null);
                    contested[py][px] = 0;
                    pendingChunks.add(((long) (px / 64) << 32) | ((py / 64) & 0xFFFFFFFFL));
                }
            }
            for (long packed : loseFinal) {
                int px = (int) (packed >> 32), py = (int) (packed & 0xFFFFFFFFL);
                if (ownerGrid2[py][px] == loserId) {
                    changeTileOwner(px, py, winnerId, loserId, null);
                    contested[py][px] = 0;
                    pendingChunks.add(((long) (px / 64) << 32) | ((py / 64) & 0xFFFFFFFFL));
                }
            }
            chunkQueue.addAll(pendingChunks);
        }

        CellInfo loseCi = (CellInfo) countries.get(loserId);
        CellInfo winCi = (CellInfo) countries.get(winnerId);

        Country loserC = (Country) GameManager.getInstance().countries.get(loserKey);
        Country winnerC = (Country) GameManager.getInstance().countries.get(winnerKey);
        if (loserC != null && winnerC != null && loseCi != null) {
            CellInfo originalLoseCi = loseCi;
            // Loss share from the loser's current and original size. Example: 3000 of 4000
            // original cells left gives territoryLost 0.25; below 1% nothing is transferred.
            float originalTerritory = Math.max(1, originalLoseCi.originalPixels);
            float stillRemaining = originalLoseCi.pixels / originalTerritory;
            float territoryLost = 1.0f - stillRemaining;

            if (territoryLost > 0.01f) {
                // Transfer reparations from the loser to the winner
                Map<String, Long> transferredUpgrades = loserC.applyWarReparations(territoryLost);

                // The winner receives whatever upgrades the loser's reparations returned, and
                // their total value is logged.
                winnerC.receiveWarReparations(transferredUpgrades);

                long totalValue = 0;
                for (long v : transferredUpgrades.values()) totalValue += v;

                AndroidApplication log = AppContext.log;
                StringBuilder builder = TextHelper.builderOf("REPARATIONS: ", loserKey, " lost ");
                int lostPercent = (int) (territoryLost * 100);
                log.log("WarManager", builder.append(lostPercent).append("% territory → ")
                        .append(transferredUpgrades.size()).append(" upgrade types transferred (total value: ")
                        .append(totalValue).append("g) to ").append(winnerKey).toString());

                // Update PlayerState to reflect player's upgrades if affected
                GameManager gm = GameManager.getInstance();
                Country playerCountry = gm.playerCountry;
                if (playerCountry != null && (playerCountry.getName().equals(winnerKey) || playerCountry.getName().equals(loserKey))) {
                    gm.syncLevels(playerCountry);
                    AppContext.log.log("WarManager", "Synced PlayerState after reparations for " + playerCountry.getName());
                }

                // population reduction based on territory loss:
                // if the loser lost X% of territory, they lose X% of the total pool
                float poolMult = Math.max(0.0f, 1.0f - territoryLost);
                // Example: a loss of 25% scales casualties, population bonus and manpower to 75%.
                loserC.totalCasualties *= poolMult;
                loserC.populationBonus *= poolMult;
                loserC.manpower *= poolMult;

                AppContext.log.log("WarManager", "POPULATION ADJUSTMENT: " + loserKey + " lost " + lostPercent +
                                          "% territory. Scaled casualties to " + loserC.totalCasualties +
                                          ", popBonus to " + loserC.populationBonus + ", manpower to " + loserC.manpower);
            }
        }

        if (event == 1 || event == 2) {
            // A loser that still holds cells becomes a puppet of the winner
            Set<Long> loserFinalCells = (Set<Long>) cellsByColor.get(loserId);
            // Only a loser that still holds cells becomes a puppet; it and its master both join
            // the master's alliance leader, or the master itself when it leads none.
            if (loserFinalCells != null && !loserFinalCells.isEmpty()) {
                Country loserC2 = (Country) GameManager.getInstance().countries.get(loserKey);
                if (loserC2 != null) {
                    loserC2.setPuppet(true, winnerKey);
                    Country winnerC2 = (Country) GameManager.getInstance().countries.get(winnerKey);
                    if (winnerC2 != null) {
                        // When a country becomes a puppet, it joins the lead faction of its master
                        String masterLeadFaction = winnerC2.getAllianceLeaderName();
                        if (masterLeadFaction == null) masterLeadFaction = winnerKey;

                        // The puppeteer also becomes an ally of this faction
                        winnerC2.setAlly(true);
                        winnerC2.setAllyOfCountryName(masterLeadFaction);

                        loserC2.setAlly(true);
                        loserC2.setAllyOfCountryName(masterLeadFaction);
                    }
                    AppContext.log.log("WarManager", loserKey + " became a puppet of " + winnerKey);
                }
            }
        } else if (event == 3) {
            Country loserC2 = (Country) GameManager.getInstance().countries.get(loserKey);
            Country winnerC2 = (Country) GameManager.getInstance().countries.get(winnerKey);
            if (loserC2 != null && winnerC2 != null) {
                // Event 3 copies the winner's government form and sets support to 100 for that
                // form and 0 for every other before normalizing.
                loserC2.currentForm = winnerC2.currentForm;
                loserC2.targetCourse = winnerC2.currentForm;
                if (loserC2.supportForms != null) loserC2.supportForms.clear();
                else loserC2.supportForms = new HashMap<>();
                for (GovernmentForm gf : GovernmentForm.values()) {
                    loserC2.supportForms.put(gf.name(), gf == winnerC2.currentForm ? 100.0f : 0.0f);
                }
                loserC2.normalizeSupportForms();
                AppContext.log.log("WarManager",
                        new StringBuilder(loserKey).append(" changed government form to ")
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
                // A loser already under the winner's regime keeps its form; otherwise it gets the
                // listed form for that regime, and a regime not listed leaves newForm null and
                // changes nothing.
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
                    AndroidApplication log = AppContext.log;
                    TextHelper.appendAndLog(new StringBuilder().append(loserKey).append(" changed ideology/regime to ")
                            .append(winnerRegime).append(" (forced by ").append(winnerKey), ")", log, "WarManager");
                }
            }
        }

        // Erase countries that have no cells left
        int[] checkRemove = {fromId, toId};
        // Checked after the cell moves above, so a side that lost its last cell here is erased
        // too.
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
                    AppContext.log.log("WarManager", key + " has 0 territories left and was fully erased.");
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

        // The war leaves the active list; its warIndex entry stays but reads as ended because
        // enabled is set.
        RemoveUtils.removeMatchingC(effects, new CountryChangeEvent(fromId, toId, 0));
        wars.remove(wFrom);
        battleCounts.remove(packCoords(fromId, toId));
        wFrom.events.clear();
        wFrom.hitCounter.clear();
        wFrom.missCounter.clear();
        wFrom.targetIds.clear();
        armyMap.remove(Integer.valueOf(fromId));
        armyMap.remove(Integer.valueOf(toId));
        lruCache.remove(Integer.valueOf(fromId));
        lruCache.remove(Integer.valueOf(toId));
        // Both sides are flagged for a connectivity grid rebuild.
        activeCountries.add(fromId);
        activeCountries.add(toId);
        // Starts the 90-second cooldown that blocks a new war between the pair.
        peaceTimes.put(((long) Math.min(fromId, toId) << 32) | (Math.max(fromId, toId) & 0xFFFFFFFFL), alpha);

        // Reset the AI relations to 0 after the war ends
        Country fromCountry = (Country) GameManager.getInstance().countries.get(fromKey);
        // Both sides' relations to each other reset to 0, and the player's view is synced when one
        // side is the player.
        Country toCountry = (Country) GameManager.getInstance().countries.get(toKey);
        if (fromCountry != null && toCountry != null) {
            // Set neutral relations (0)
            fromCountry.setAiRelation(toKey, 0);
            toCountry.setAiRelation(fromKey, 0);

            // Sync with player
            Country player = GameManager.getInstance().playerCountry;
            String playerKey = player != null ? player.getName() : null;
            if (playerKey != null) {
                if (fromKey.equals(playerKey)) toCountry.syncPlayerRelation(0);
                else if (toKey.equals(playerKey)) fromCountry.syncPlayerRelation(0);
            }
            AppContext.log.log("WarManager", "Peace relations reset: " + fromKey + " ↔ " + toKey + " (0)");
        }

        // Clear the border cells of both countries
        Set<Long> fromBorder = (Set<Long>) borderCells.get(fromId);
        // Every naval-layer cell of both sides is released; a copy of the set is iterated because
        // setTileColor removes from it.
        if (fromBorder != null) {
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

        RemoveUtils.removeMatchingC(waves, new CountryChangeEvent(fromId, toId, 1));

        AppContext.log.log("WarManager", "PEACE SIGNED: " + fromKey + " & " + toKey +
              " (progress was " + String.format("%.2f", progSnap) + ") — bg work queued...");

        // PeaceTreatyTask carries the rest of the treaty work; busy is set here, which blocks
        // combat ticks and new declarations.
        taskQueue.add(new PeaceTreatyTask(fromId, toId, wFrom, this));

        // The lock makes the check and set of queued one step, so two calls cannot start two
        // runners.
        synchronized (this) {
            if (!queued) {
                queued = true;
                busy = true;
                executor.execute(new TaskRunnable(3, this));
            }
        }
    }

    // Marks the tile's chunk dirty, plus the right/lower chunk when the tile sits on a chunk edge.
    public final void markTileDirty(int tx, int ty) {
        int chunkX = tx / 64;
        int chunkY = ty / 64;
        // Example: tile (63, 10) is in chunk (0, 0) and also marks chunk (1, 0) for redraw; only
        // its own chunk goes into dirtyChunks.
        long chunkKey = ((long) chunkX << 32) | chunkY & 0xFFFFFFFFL;
        chunkChanges.add(chunkKey);
        dirtyChunks.add(chunkKey);
        int rightChunk = (tx + 1) / 64;
        int downChunk  = (ty + 1) / 64;
        if (rightChunk != chunkX) chunkChanges.add(((long) rightChunk << 32) | chunkY & 0xFFFFFFFFL);
        if (downChunk  != chunkY) chunkChanges.add(((long) chunkX << 32) | downChunk & 0xFFFFFFFFL);
    }

    /**
     * Marks every chunk in the inclusive chunk rectangle: into out when given, otherwise into
     * chunkChanges, and always into dirtyChunks. Coordinates are chunk indexes, not cells; an
     * inverted rectangle does nothing.
     */
    public final void markRectDirty(int x0, int y0, int x1, int y1, ConcurrentLinkedDeque<Long> out) {
        if (x1 < x0 || y1 < y0) return;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            long key = ((long) x << 32) | (y & 0xFFFFFFFFL);
            if (out != null) out.add(key); else chunkChanges.add(key);
            dirtyChunks.add(key);
        }
    }

    /** Same as {@link #markRectDirty}. */
    public final void xform(int x0, int y0, int x1, int y1, ConcurrentLinkedDeque<Long> out) {
        markRectDirty(x0, y0, x1, y1, out);
    }


    //převede pixely poražené země (fromId) na vítěze (toId) a zapíše je do války
    public final void transferPixels(final War w, final int toId, final int fromId) {

        // Nothing moves when the loser has no cells.
        final Set fromSet = (Set) cellsByColor.get(fromId);
        if (fromSet == null || fromSet.isEmpty()) {
            return;
        }

        //země zapojené do jiných neukončených válek
        final Set<Integer> blockedColors = new HashSet<>();
        // Colours of other running wars; the two parties themselves are removed, so only third
        // parties can block a cell through its base owner.
        for (int a = 0; a < wars.size(); a++) {
            final War other = (War) wars.get(a);
            if (other != null && !other.enabled && other != w) {
                blockedColors.add(other.from.id);
                blockedColors.add(other.to.id);
            }
        }
        blockedColors.remove(toId);
        blockedColors.remove(fromId);

        // A copy is iterated because fromSet is changed after the loop.
        final ArrayList cells = new ArrayList<>(fromSet);
        final Set toSet = (Set) cellsByColor.computeIfAbsent(toId, k -> new HashSet<>());
        int minRX = Integer.MAX_VALUE, minRY = Integer.MAX_VALUE;
        int maxRX = 0, maxRY = 0;
        int transferred = 0;

        for (Iterator it = cells.iterator(); it.hasNext();) {
            //x v horních 32 bitech, y v dolních
            final long c = ((Long) it.next()).longValue();
            final int x = (int) (c >> 32);
            final int y = (int) (c & 0xffffffffL);
            if (ownerGrid2[y][x] != fromId) {
                continue;
            }
            if (!blockedColors.isEmpty() && blockedColors.contains(baseGrid[y][x])) {
                continue;
            }

            // Moved cells lose their claims and contest stamps, and each one is recorded in
            // targetIds and in the winner's set.
            ownerGrid2[y][x] = toId;
            strengths[y][x] = 0;
            claimGrid[y][x] = -1;
            contested[y][x] = 0;

            w.targetIds.add(c);
            toSet.add(c);
            transferred++;

            // Tracks the chunk bounds of all moved cells for one rectangular redraw.
            final int _cx = x / 64;
            final int _cy = y / 64;
            if (_cx < minRX) {
                minRX = _cx;
            }
            if (_cx > maxRX) {
                maxRX = _cx;
            }
            if (_cy < minRY) {
                minRY = _cy;
            }
            if (_cy > maxRY) {
                maxRY = _cy;
            }
        }

        if (transferred > 0) {
            // The whole chunk rectangle is queued, which can include chunks where nothing moved.
            markRectDirty(minRX, minRY, maxRX, maxRY, chunkQueue);
        }

        // Second pass removes moved cells from the loser's set; cells that stayed with the loser
        // are kept.
        for (Iterator it2 = cells.iterator(); it2.hasNext();) {
            final long c2 = ((Long) it2.next()).longValue();
            final int x2 = (int) (c2 >> 32);
            final int y2 = (int) (c2 & 0xffffffffL);
            if (ownerGrid2[y2][x2] == toId) {
                fromSet.remove(Long.valueOf(c2));
            }
        }

        final CountryTemplate fromCT = (CountryTemplate) countries.get(fromId);
        final CountryTemplate toCT = (CountryTemplate) countries.get(toId);
        if (fromCT != null) {
            fromCT.pixels = Math.max(0, fromCT.pixels - transferred);
        }
        if (toCT != null) {
            toCT.pixels += transferred;
        }
        activeCountries.add(toId);
        activeCountries.add(fromId);
        changedColors.add(toId);
        changedColors.add(fromId);

        // visitedIds is filled once per war with every cell whose base owner is the loser;
        // signPeace event 5 treats it as the loser's original land.
        if (w.visitedIds.isEmpty()) {
            for (int oy = 0; oy < height; oy++) {
                for (int ox = 0; ox < width; ox++) {
                    if (baseGrid[oy][ox] == fromId) {
                        w.visitedIds.add(packCell(ox, oy));
                    }
                }
            }
            AppContext.log.debug("WarManager", "Pre-populated demandedPixels with " + w.visitedIds.size() + " original loser pixels for paint mode");
        }
    }


    /**
     * Spawns combat waves for one side of a war. Combat power, wave radius and total strength come
     * from the side's country, and a much larger defender raises resistance and slows spawning.
     * Each of the side's orders counts a timer; when due, it picks front cells touching the enemy
     * and checks they connect to the side's main region or the sea. It then adds waves, or now and
     * then a fort, launcher or cannon click. A small chance per second fires a missile.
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

        // Combat power is capped at 6, and the radius multiplier is soft-clamped to the range 0.2
        // to 1.5.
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
        if (defender != null && pixels > 0 && defender.pixels > 0) {
            final float ratio = (float)defender.pixels / pixels;
            // Example: a defender 2.6 times larger gives ratio/1.3 = 2 and ln 3 ≈ 1.10, so
            // resistance is multiplied by about 1.71 and spawn intervals by about 1.55.
            if (ratio >= 1.3f) {
                defenseRes *= Math.min(1f + 0.65f * (float) Math.log(ratio / 1.3f + 1f), 4f);
                speedPressure = Math.min(1f + 0.5f * (float) Math.log(ratio / 1.3f + 1f), 3f);
            }
        }
        final Country atkNuke = attacker != null ? (Country) GameManager.getInstance().countries.get(attacker.key) : null;
        // The chance is 0.1·dt per call, about one launch attempt per 10 seconds, and needs a
        // ready launcher of this side.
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
                // Targets are any of the defender's markers, otherwise a point within 50 cells of
                // its centroid.
                if (!defTargets.isEmpty()) {
                    final int[] bt = defTargets.get(RandomUtil.upTo(defTargets.size() - 1));
                    targetX = bt[0];
                    targetY = bt[1];
                } else {
                    final float[] defCenter = (float[]) centroids.get(to);
                    if (defCenter != null) {
                        targetX = (int) defCenter[0] + RandomUtil.between(-50, 50);
                        targetY = (int) defCenter[1] + RandomUtil.between(-50, 50);
                    }
                }
                // A target with a negative coordinate, from no markers and no centroid or an
                // offset past the edge, cancels the launch and keeps the missile.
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
            // No more orders are processed once 800 waves exist.
            if (waves.size() >= 800) break;
            if (fe.ownerId != from) { skipNotOwner++; continue; }
            if (fe.type == ArmyOrder.OrderType.DEFEND) { skipDefend++; continue; }
            myFrontCount++;
            if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) navalFrontCount++;
            else landFrontCount++;
            fe.strength = totalStrength;
            final boolean isAttacker = (from == war.from.id);
            final float fromX_val = war.minSpeed;
            final float fromY_val = war.maxSpeed;
            final float toX_val = war.minRange;
            final float toY_val = war.maxRange;
            // The side's current front anchor, set by retargetFront; orders more than 120 cells
            // from it spawn 3.5 times slower, and an unset anchor counts as near.
            final float ep_x = isAttacker ? fromX_val : toX_val;
            final float ep_y = isAttacker ? fromY_val : toY_val;
            final boolean nearBorder = ep_x == -1f || ep_y == -1f ||
                (fe.x - ep_x) * (fe.x - ep_x) + (fe.y - ep_y) * (fe.y - ep_y) <= 120f * 120f;

            fe.progress += dt;
            // Spawn interval by order type position; most types shrink it as total strength grows
            float interval;
            // Example for ordinal 0 with strength 1000: log10 is 3, (1 + 0.54)·1.4 = 2.156, so the
            // interval is 0.42 / 2.156 · 0.85 ≈ 0.166 s.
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
            interval *= speedPressure;

            // progress is clamped to the interval, so a long frame fires an order once, not
            // several times.
            fe.progress = Math.min(fe.progress, interval);
            if (fe.progress < interval) { skipTimer++; continue; }
            fe.progress = 0f;

            buffer.size = 0;
            // Naval orders take coastal cells from borderMap and naval-layer cells that touch sea
            // not held by this side.
            if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                IntArray myPixels = (IntArray) borderMap.get(from);
                if (myPixels == null) {
                    myPixels = new IntArray(0);
                    borderMap.put(from, myPixels);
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
                        if (regionGrid[ny][nx] > 0 && ownerGrid[ny][nx] != from) {
                            buffer.add(sp);
                            break;
                        }
                    }
                }
                for (long cl : (Set<Long>) borderCells.getOrDefault(from, Collections.emptySet())) {
                    int bx = (int)(cl >> 32), by = (int)(cl & 0xFFFFFFFFL);
                    for (int d = 0; d < 4; d++) {
                        int ex = bx + DIRECTIONS[d][0], ey = by + DIRECTIONS[d][1];
                        if (ex < 0 || ex >= width || ey < 0 || ey >= height) continue;
                        if (regionGrid[ey][ex] > 0 && ownerGrid[ey][ex] != from) {
                            buffer.add((bx << 16) | by);
                            break;
                        }
                    }
                }
            } else {
                // Land orders take cells on their path that are still owned by this side, touch
                // the enemy, and are not in a pending encirclement.
                for (int p : (ArrayList<Integer>) fe.path) {
                    // y is read through a short, which holds while coordinates stay below 32768.
                    int px = p >> 16; short py = (short)(p & 0xFFFF);
                    if (px < 0 || px >= width || py < 0 || py >= height) continue;
                    if (ownerGrid2[py][px] == from && isAdjacentTo(px, py, to) && !random.contains(p)) {
                        buffer.add(p);
                    }
                }
            }
            // A land order whose path gives no usable cell falls back to the whole front queue.
            if (buffer.size == 0 && fe.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                long[] snap;
                synchronized (cells) {
                    snap = cells.queue;
                }
                final int grid = cells.queueSize;
                for (int i = 0; i < grid; i++) {
                    final long packed = snap[i];
                    int x = (int)(packed >> 32), y = (int)(packed & 0xFFFFFFFFL);
                    if (ownerGrid2[y][x] != from || !isAdjacentTo(x, y, to)) continue;
                    final int cell = (x << 16) | (y & 0xFFFF);
                    if (!random.contains(cell)) buffer.add(cell);
                }
            }
            if (buffer.size == 0) { skipPixels++; continue; }
            if (fe.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                // Cells connected to the country's largest own region, rebuilt when missing or marked stale
                boolean[][] gates;
                // The connectivity grid is rebuilt when the colour is flagged in activeCountries
                // or missing from lruCache; the cache lookup only runs when the flag is clear.
                if (activeCountries.contains(from) || (gates = lruCache.get(from)) == null) {
                    Set<Long> pixels2 = (Set<Long>) cellsByColor.getOrDefault(from, Collections.emptySet());
                    if (pixels2.isEmpty()) {
                        gates = new boolean[height][width];
                        lruCache.put(from, gates);
                        activeCountries.remove(from);
                    } else {
                        final int[][] visitGrid = acquireVisitGrid();
                        final int token = ONE_LOCAL.get();
                        int[] bfsQueue = new int[Math.max(1024, pixels2.size())];
                        int bestSeed = -1, bestSize = 0;
                        // A first BFS sizes every region of the colour to find a seed in the
                        // largest; a second BFS marks that region's cells true in gates.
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
                                if (cx > 0 && ownerGrid2[cy][cx - 1] == from && visitGrid[cy][cx - 1] != token) { visitGrid[cy][cx - 1] = token; bfsQueue[tail++] = ((cx - 1) << 16) | cy; }
                                if (cx < width - 1 && ownerGrid2[cy][cx + 1] == from && visitGrid[cy][cx + 1] != token) { visitGrid[cy][cx + 1] = token; bfsQueue[tail++] = ((cx + 1) << 16) | cy; }
                                if (cy > 0 && ownerGrid2[cy - 1][cx] == from && visitGrid[cy - 1][cx] != token) { visitGrid[cy - 1][cx] = token; bfsQueue[tail++] = (cx << 16) | (cy - 1); }
                                if (cy < height - 1 && ownerGrid2[cy + 1][cx] == from && visitGrid[cy + 1][cx] != token) { visitGrid[cy + 1][cx] = token; bfsQueue[tail++] = (cx << 16) | (cy + 1); }
                            }
                            if (compSize > bestSize) { bestSize = compSize; bestSeed = sp; }
                        }
                        gates = new boolean[height][width];
                        if (bestSeed < 0) {
                            lruCache.put(from, gates);
                            activeCountries.remove(from);
                        } else {
                            boolean[][] reachable = gates;
                            bfsQueue[0] = bestSeed;
                            reachable[bestSeed & 0xFFFF][bestSeed >> 16] = true;
                            int tail = 1;
                            for (int head = 0; head < tail; head++) {
                                int cp = bfsQueue[head]; int cx = cp >> 16, cy = cp & 0xFFFF;
                                if (cx > 0 && !reachable[cy][cx - 1] && ownerGrid2[cy][cx - 1] == from) { reachable[cy][cx - 1] = true; bfsQueue[tail++] = ((cx - 1) << 16) | cy; }
                                if (cx < width - 1 && !reachable[cy][cx + 1] && ownerGrid2[cy][cx + 1] == from) { reachable[cy][cx + 1] = true; bfsQueue[tail++] = ((cx + 1) << 16) | cy; }
                                if (cy > 0 && !reachable[cy - 1][cx] && ownerGrid2[cy - 1][cx] == from) { reachable[cy - 1][cx] = true; bfsQueue[tail++] = (cx << 16) | (cy - 1); }
                                if (cy < height - 1 && !reachable[cy + 1][cx] && ownerGrid2[cy + 1][cx] == from) { reachable[cy + 1][cx] = true; bfsQueue[tail++] = (cx << 16) | (cy + 1); }
                            }
                            lruCache.put(from, gates);
                            activeCountries.remove(from);
                        }
                    }
                }
                // A front passes if any buffered cell lies in the main region, otherwise if enough
                // of them touch sea that is free or held by this side. Example: 400 buffered cells
                // need min(15, 400/200 + 3) = 5 such cells.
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
                        if (regionGrid[ny][nx] > 0 && (ownerGrid[ny][nx] <= 0 || ownerGrid[ny][nx] == from)) { reachCount++; break; }
                    }
                }
                final int minConnected = Math.min(15, buffer.size / 200 + 3);
                if (!reachesMainland && reachCount < minConnected) { skipPixels++; continue; }
            }

            if (buffer.size < 1) continue;
            if (fe.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                int formX = (int) fe.x, formY = (int) fe.y, gx1 = Math.max(0, formX - 15), gx2 = Math.min(width - 1, formX + 15);
                int gy1 = Math.max(0, formY - 15), gy2 = Math.min(height - 1, formY + 15);
                int ownedPixels = 0;
                for (int py_ = gy1; py_ <= gy2; py_++)
                    for (int px_ = gx1; px_ < gx2; px_++)
                        if (ownerGrid2[py_][px_] == from) ownedPixels++;
                if (ownedPixels < 0) continue;
            }
            // Combat power below 0.02 spawns nothing for this order.
            if (cbm < 0.02f) continue;
            final int typeIndex = fe.type.ordinal();
            int wavesPerTick;
            // Waves per spawn by order type position; a path of 75 cells or more adds one.
            switch (typeIndex) {
                case 0:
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
            // Base radius and strength per type position; strength is scaled by combat power over
            // defence resistance and kept at least 0.005. Example: cbm 1.5, resistance 1.2 and
            // base 0.2 give 0.25.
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
            float baseStrengthFinal = Math.max(0.005f, cbm / defenseRes * baseStrength);
            // The radius is at least 1.275 cells.
            float radius = Math.max(1.275f, baseSpeed * wrm);

            for (int k = 0; k < wavesPerTick; k++) {
                // About 9% of land spawns become a strike instead: a launcher, cannon or fort
                // click at a random front cell, depending on techs and further chances.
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
                        boolean fortOk = (atkNuke == null || fortTechGate == null || atkNuke.hasTech(fortTechGate));
                        if (fortOk) {
                            final int n = RandomUtil.between(16, 30);
                            addPlannedClicks(from, sx, sy, n);
                        }
                    }
                } else {
                    int target;
                    if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                        // Naval target: the closest to the order's position among max(15, size/5)
                        // random samples, starting from one random cell.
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
                    // Target cell unpacked; y is read through a short as above.
                    int cx = target >> 16; short cy = (short)(target & 0xFFFF);
                    // Decay is at least 0.4; a radius of 14 gives 0.1 + 0.5 = 0.6.
                    float waveDecay = Math.max(0.4f, 0.1f + radius / 28f);
                    final CombatModifier wave = new CombatModifier(cx, cy, from, to, radius, baseStrengthFinal, waveDecay);
                    // A naval spawn adds a second wave marked naval at the same cell, next to the
                    // normal one.
                    if (fe.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                        final CombatModifier landingWave = new CombatModifier(cx, cy, from, to, radius, baseStrengthFinal, waveDecay);
                        landingWave.isNaval = true;
                        waves.add(landingWave);
                    }
                    waves.add(wave);
                    newWaveCount++;
                }
            }
        }

        // Logs once each time the war's duration crosses a multiple of 5.
        if (newWaveCount > 0 && war.angle > 0 && (int)(war.angle / 5f) != (int)((war.angle - dt) / 5f)) {
            final String fName = attacker != null ? attacker.key : "#" + Integer.toHexString(from);
            final String tName = defender != null ? defender.key : "#" + Integer.toHexString(to);
            ScenarioHost.log.log("AI_WAVES",
                "[" + fName + " vs " + tName + "] totalBF=" + war.events.size() +
                " myFronts=" + myFrontCount + " (land=" + landFrontCount + " naval=" + navalFrontCount + ")" +
                " skip: notOwner=" + skipNotOwner + " defend=" + skipDefend + " timer=" + skipTimer + " noPixels=" + skipPixels +
                " | waves=" + newWaveCount + " str=" + totalStrength +
                " px=" + pixels + " combatMul=" + String.format("%.2f", cbm) +
                " defRes=" + String.format("%.2f", defenseRes) +
                " warDur=" + String.format("%.1f", war.angle) +
                " isAtkPlayer=" + war.from.humanControlled +
                " isDefPlayer=" + war.to.humanControlled);
        }
    }


	/**
	 * Adds a player colour and flags its template; before the registry exists only the flag is
	 * skipped.
	 */
	public final void registerHumanColor(int colorKey) {
		humanColors.add(colorKey);
		CellInfo ci = (countries != null) ? countries.get(colorKey) : null;
		if (ci != null) ci.humanControlled = true;
		AppContext.log.log("WarManager", "Registered human player color: #" + Integer.toHexString(colorKey) + " (total: " + humanColors.size() + ")");
	}

	/**
	 * Queues fort clicks without building. The nearest own fort within 12 cells gets its plan
	 * raised, starting from its current clicks if it was not already planned, and capped at 1200.
	 * Otherwise a new planned marker with 0 clicks is placed; startPlannedBuilds later starts
	 * building it.
	 */
	public final void planClicks(int team, int mx, int my, int clicks) {
		if (ownerGrid2[my][mx] != team) return;
		ClickMarker nearest = null;
		float dmin = Float.MAX_VALUE;
		// Nearest own army within 12 cells
		for (ClickMarker a : armies) {
			if (a.ownerColorKey != team) continue;
			float dx = a.x - mx, dy = a.y - my;
			float d = dx * dx + dy * dy;
			if (d <= 144 && d < dmin) { dmin = d; nearest = a; }
		}
		if (nearest != null) {
			if (nearest.planned) nearest.plannedClicks += clicks;
			else {
				if (nearest.plannedClicks < nearest.clicks) nearest.plannedClicks = nearest.clicks;
				nearest.plannedClicks += clicks;
			}
			if (nearest.plannedClicks > 1200) nearest.plannedClicks = 1200;
		}
		else {
			ClickMarker a = new ClickMarker(mx, my, team, 0);
			a.planned = true;
			a.plannedClicks = clicks;
			armies.add(a);
		}
	}

	/**
	 * Resolves casualties between two countries.
	 */
	public final void resolveBattle(War br, boolean attackerFirst, int attackerKey, int defenderKey, CombatModifier mod) {
		// Clients do not resolve battles, and missing templates or countries skip the battle.
		if (suppressDeltas) return;
		CellInfo attCi = countries.get(attackerKey);
		CellInfo defCi = countries.get(defenderKey);
		if (attCi == null || defCi == null) return;
		Country attC = GameManager.getInstance().countries.get(attCi.key);
		Country defC = GameManager.getInstance().countries.get(defCi.key);
		if (attC == null || defC == null) return;

		long ai = attC.getInfantry(), aa = attC.getArtillery();
		long at = attC.getTanks(), ap = attC.getAircraft();
		long di = defC.getInfantry(), da = defC.getArtillery();
		long dt = defC.getTanks(), dp = defC.getAircraft();

		// After the game's tick count reaches 1500, a second set of weights applies.
		final boolean isPostApoc = GameManager.getInstance().tickCount >= 1500;

		// o*Raw: attacker's strength against each enemy unit type, d*Raw: defender's strength against each
		float oInfRaw, oArtRaw, oTankRaw, oAirRaw;
		float dInfRaw, dArtRaw, dTankRaw, dAirRaw;
		if (!isPostApoc) {
			// Wartime power
			oInfRaw = 0.000225f * Math.max(0, ai) + 0.0225f * Math.max(0, aa) + 0.0009f * Math.max(0, at);
			oTankRaw = 0.0009f * Math.max(0, ap) + 0.000225f * Math.max(0, at) + 0.00225f * Math.max(0, aa) + 2.25e-05f * Math.max(0, ai);
			oArtRaw = 0.0009f * Math.max(0, ap) + 0.00045f * Math.max(0, at) + 0.0045f * Math.max(0, aa) + 4.5e-05f * Math.max(0, ai);
			oAirRaw = 0.00045f * Math.max(0, ap);

			// Example: 100000 infantry, 100 artillery and 50 tanks give 22.5 + 2.25 + 0.045 ≈ 24.8
			// of power against infantry.
			dInfRaw = 0.000225f * Math.max(0, di) + 0.0225f * Math.max(0, da) + 0.0009f * Math.max(0, dt);
			dTankRaw = 0.0009f * Math.max(0, dp) + 0.000225f * Math.max(0, dt) + 0.00225f * Math.max(0, da) + 2.25e-05f * Math.max(0, di);
			dArtRaw = 0.0009f * Math.max(0, dp) + 0.00045f * Math.max(0, dt) + 0.0045f * Math.max(0, da) + 4.5e-05f * Math.max(0, di);
			dAirRaw = 0.00045f * Math.max(0, dp);
		} else {
			// Post-apocalyptic power
			oInfRaw = 0.000225f * Math.max(0, ai) + 0.01f * Math.max(0, aa) + 0.004f * Math.max(0, at);
			oTankRaw = 0.009f * Math.max(0, ap) + 0.00225f * Math.max(0, at) + 0.00225f * Math.max(0, aa) + 2.25e-05f * Math.max(0, ai);
			oArtRaw = 0.009f * Math.max(0, ap) + 0.0045f * Math.max(0, at) + 0.0045f * Math.max(0, aa) + 4.5e-05f * Math.max(0, ai);
			oAirRaw = 0.0045f * Math.max(0, ap);

			dInfRaw = 0.000225f * Math.max(0, di) + 0.01f * Math.max(0, da) + 0.004f * Math.max(0, dt);
			dTankRaw = 0.009f * Math.max(0, dp) + 0.00225f * Math.max(0, dt) + 0.00225f * Math.max(0, da) + 2.25e-05f * Math.max(0, di);
			dArtRaw = 0.009f * Math.max(0, dp) + 0.0045f * Math.max(0, dt) + 0.0045f * Math.max(0, da) + 4.5e-05f * Math.max(0, di);
			dAirRaw = 0.0045f * Math.max(0, dp);
		}

		Country ap2 = null;
		try { ap2 = GameManager.getInstance().playerCountry; } catch (Exception ignored) {}
		boolean hOff = ap2 != null && ap2.getName().equals(attCi.key);
		boolean hDef = ap2 != null && ap2.getName().equals(defCi.key);

		// Loss rates depend on whether the player's country is involved
		float rateOff = hOff ? 0.85f : 0.72f;
		// Player sides take higher loss rates: an attacker 0.85 against 0.72, a defender 0.765
		// against 0.648.
		float rateDef = hDef ? 0.765f : 0.648f;

		// Losses of the defender
		final long lossOnDInf = (long)(Math.max(0f, Math.min(370.0f, MathUtil.randomRange(0.8f, 1.2f) * oInfRaw * 2.5f)) * rateDef);
		// Each loss is the raw power times a random 0.8 to 1.2, times 2.5 for infantry or 4 for
		// equipment, capped, then times the side's rate and truncated. Example: infantry power
		// 24.8 at roll 1.0 against an AI defender gives min(370, 62)·0.648 ≈ 40.
		final long lossOnDTnk = (long)(Math.max(0f, Math.min(14.0f, MathUtil.randomRange(0.8f, 1.2f) * oTankRaw * 4.0f)) * rateDef);
		final long lossOnDArt = (long)(Math.max(0f, Math.min(25.0f, MathUtil.randomRange(0.8f, 1.2f) * oArtRaw * 4.0f)) * rateDef);
		final long lossOnDAir = (long)(Math.max(0f, Math.min(4.0f, MathUtil.randomRange(0.8f, 1.2f) * oAirRaw * 4.0f)) * rateDef);

		// Losses of the attacker
		float modFactor = (mod != null && mod.defenseSupport > 0) ? (1.0f + mod.defenseSupport * 3.0f) : 1.0f;
		// Attacker infantry losses also grow with the wave's fort support: support 0.5 gives a
		// factor of 1 + 0.5·3 = 2.5.
		float lossOnAInf = Math.max(0f, Math.min(455.1f, MathUtil.randomRange(0.8f, 1.2f) * dInfRaw * 2.5f * 1.23f)) * rateOff * modFactor;
		float lossOnATnk = Math.max(0f, Math.min(17.220001f, MathUtil.randomRange(0.8f, 1.2f) * dTankRaw * 4.0f * 1.23f)) * rateOff;
		float lossOnAArt = Math.max(0f, Math.min(30.75f, MathUtil.randomRange(0.8f, 1.2f) * dArtRaw * 4.0f * 1.23f)) * rateOff;
		final long lossOnAAir = (long)(Math.max(0f, Math.min(4.92f, MathUtil.randomRange(0.8f, 1.2f) * dAirRaw * 4.0f * 1.23f)) * rateOff);

		// Apply Caps and Losses
		final long dInf2 = Math.max(0L, Math.min(defC.getInfantry(), lossOnDInf));
		// Losses are capped by what each side still has, so unit counts never go negative.
		final long dTnk2 = Math.max(0L, Math.min(defC.getTanks(), lossOnDTnk));
		final long dArt2 = Math.max(0L, Math.min(defC.getArtillery(), lossOnDArt));
		final long dAir2 = Math.max(0L, Math.min(defC.getAircraft(), lossOnDAir));

		final long aInf2 = Math.max(0L, Math.min(attC.getInfantry(), (long)lossOnAInf));
		final long aTnk2 = Math.max(0L, Math.min(attC.getTanks(), (long)lossOnATnk));
		final long aArt2 = Math.max(0L, Math.min(attC.getArtillery(), (long)lossOnAArt));
		final long aAir2 = Math.max(0L, Math.min(attC.getAircraft(), lossOnAAir));

		defC.addCasualties(dInf2, dArt2, dTnk2, dAir2);
		attC.addCasualties(aInf2, aArt2, aTnk2, aAir2);

		// Accumulate battle result
		if (attackerFirst) {
			// attackerFirst false means the capture went to the war's defender, so the two sides'
			// totals are swapped in the war record.
			br.attackerCasualties  += aInf2;
			br.attackerEquipLoss      += aTnk2 + aArt2 + aAir2;
			br.defenderCasualties += dInf2;
			br.defenderEquipLoss     += dTnk2 + dArt2 + dAir2;
		} else {
			br.defenderCasualties += aInf2;
			br.defenderEquipLoss     += aTnk2 + aArt2 + aAir2;
			br.attackerCasualties  += dInf2;
			br.attackerEquipLoss      += dTnk2 + dArt2 + dAir2;
		}

		// Update global statistics
		try {
			// Only the player's side adds casualties inflicted to the statistics, marked dirty
			// rather than saved here.
			final Country player = GameManager.getInstance().playerCountry;
			if (player != null) {
				if (player.getName().equals(attCi.key)) {
					var g = Statistics.load();
					g.casualtiesInflicted += dInf2;
					g.dirty = true;
				} else if (player.getName().equals(defCi.key)) {
					var g = Statistics.load();
					g.casualtiesInflicted += aInf2;
					g.dirty = true;
				}
			}
		} catch (Exception ignored) {}
	}


    // ============================================================
    // Public methods
    // ============================================================

    // ============================================================
    // ============================================================
    public final void tick() {
        // Fixed-rate combat step, called from update about every 0.1 s. It applies each live wave
        // to the cells around it, flips cells whose claim reached 0.3 in a running war,
        // re-examines up to 600 front cells, and decays claim strength on every other call. With
        // no wars it returns at once.
        ArrayList wars = this.wars;
        if (wars.isEmpty()) {
            return;
        }

        // Colour pairs whose war is frozen, in ceasefire or halted: their waves skip this tick.
        HashSet blocked = blockedColors;
        blocked.clear();
        for (War war : (ArrayList<War>) wars) {
            if (!war.peaceOffered && !war.ceasefireActive && !war.enabled) {
                continue;
            }
            blocked.add(packCoords(war.from.id, war.to.id));
        }

        tickCount++;

        ArrayList waveRemains = cells2;
        waveRemains.clear();
        // Index once per tick: ownerColorKey -> markers of that colour.
        HashMap<Integer, List<ClickMarker>> cannonsByOwner = clusters;
        for (List<ClickMarker> li : cannonsByOwner.values()) {
            li.clear();
        }
        // Marker lists per owner are reused, so owners with no markers now keep an empty list.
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
            // The index wraps with modulo, so every wave is visited exactly once per tick.
            CombatModifier wave = (CombatModifier) waves.get((startGen + gi) % waveRemain);
            // advance returning false means the wave expired; it is collected for removal and not
            // applied.
            boolean stillAlive = wave.advance();

            if (!stillAlive) {
                waveRemains.add(wave);
                continue;
            }

            // A wave's width field holds its owner colour and height its target colour.
            int waveOwnerKey = wave.width;
            int waveTargetKey = wave.height;

            if (blocked.contains(packCoords(waveOwnerKey, waveTargetKey))) {
                continue;
            }

            List<ClickMarker> defenders = cannonsByOwner.get(waveTargetKey);
            int waveOriginY = wave.startY;
            int waveOriginX = wave.startX;
            // Strongest defender marker within 80 cells of the wave origin weakens the wave.
            float supportRadius = 0f;
            if (defenders != null) {
                for (int ci = 0; ci < defenders.size(); ci++) {
                    ClickMarker arm = defenders.get(ci);
                    float dx = arm.x - waveOriginX;
                    float dy = arm.y - waveOriginY;
                    float defDist = dy * dy + dx * dx;
                    // 6400 is 80 squared, and only the strongest marker counts, not the sum.
                    // Example: a level 5 fort gives 0.48, shrinking the wave's radius and strength
                    // to 52%.
                    if (defDist <= 6400f) {
                        float armSupport = arm.getDefensePower();
                        if (armSupport > supportRadius) {
                            supportRadius = armSupport;
                        }
                    }
                }
            }

            float localRadius = wave.radius;
            float capFactor = 1f - supportRadius;
            float effectiveRadius = localRadius * capFactor;
            wave.defenseSupport = supportRadius;

            int maxDist = (int) Math.ceil(effectiveRadius);
            int minX = Math.max(0, waveOriginX - maxDist);
            int maxX = Math.min(width - 1, waveOriginX + maxDist);
            int minY = Math.max(0, waveOriginY - maxDist);
            int maxY = Math.min(height - 1, maxDist + waveOriginY);

            // Cells beyond the reduced radius are skipped before any other work.
            float radiusSq = effectiveRadius * effectiveRadius;
            // Inner plateau: fully claimed cells well inside the radius are skipped.
            float plateauStart = effectiveRadius - 2.5f;
            float innerRadiusSq = (plateauStart > 0f) ? (plateauStart * plateauStart) : -1f;

            boolean checkActive = isActiveAt(waveOwnerKey, waveTargetKey);

            for (int yi = minY; yi <= maxY; yi++) {
                for (int xi = minX; xi <= maxX; xi++) {
                    int targetKey = ownerGrid2[yi][xi];

                    float dxf = xi - waveOriginX;
                    float dyf = yi - waveOriginY;
                    float distSq = dyf * dyf + dxf * dxf;
                    if (distSq > radiusSq) continue;

                    if (innerRadiusSq > 0f && distSq < innerRadiusSq
                            && strengths[yi][xi] >= 0.95f
                            && claimGrid[yi][xi] == waveOwnerKey) {
                        continue;
                    }
                    // Falloff is strength·(1 − d²/core²)², zero beyond the core radius. Example:
                    // halfway to the core edge d²/core² is 0.25, giving 0.5625 of the strength.
                    float alongDist = wave.coreRadiusSq;
                    float coneVal;
                    float waveStrength;
                    if (distSq > alongDist) {
                        coneVal = 0f;
                    } else {
                        float nd = 1f - (distSq / alongDist);
                        coneVal = nd * (wave.strength * nd);
                    }
                    waveStrength = coneVal * capFactor;

                    if (waveStrength < 0.001f) continue;

                    // Naval waves act only on cells with a nonzero body id, so small water bodies
                    // (-1) count and land does not.
                    if (wave.isNaval) {

                        // Offense: only cells that belong to a region
                        if (regionGrid[yi][xi] == 0) continue;

                        // The naval layer's owner decides between attacking foreign water and
                        // defending own water.
                        int cellOwner = ownerGrid[yi][xi];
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
                                // A new claim starts at the hit times 1.5.
                                strengthRow[xi] = waveStrength * 0.1f * 15f;
                            } else {
                                // Different claim — wear it down, flip when exhausted
                                float remaining = stepPrePct - waveStrength * 0.1f * 15f;
                                strengthRow[xi] = remaining;
                                // A claim worn below zero flips to this side, with the excess as
                                // its new strength. Example: 0.2 left and a hit of 0.3 give 0.1
                                // for the attacker.
                                if (remaining <= 0f) {
                                    claimRow[xi] = waveOwnerKey;
                                    strengthRow[xi] = Math.abs(remaining);
                                }
                            }

                            if (Math.abs(strengths[yi][xi] - stepPrePct) > 0.01f) markTileDirty(xi, yi);

                            // Water claimed at 0.3 or more in a running war passes to the attacker
                            // in the naval layer, unless it changed hands within the last 3 ticks.
                            if (checkActive
                                    && strengths[yi][xi] >= 0.3f
                                    && claimGrid[yi][xi] == waveOwnerKey) {
                                int contestedAt = contested[yi][xi];
                                if ((contestedAt <= 0 || tickCount - contestedAt >= 3)
                                        && regionGrid[yi][xi] != 0
                                        && ownerGrid[yi][xi] != waveOwnerKey) {
                                    setTileColor(xi, yi, waveOwnerKey);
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
                        // Land claims need the cell to touch the attacker or already be claimed by
                        // it, so fronts advance cell by cell.
                        if (defClaim != waveOwnerKey && !touchesOwner(xi, yi, waveOwnerKey)) continue;

                        float stepPrePct = strengths[yi][xi];
                        // The terrain's movement multiplier scales land claim gain, at 1.2 per
                        // unit of strength against 1.5 for draining claims.
                        float cellEfficiency = (mapData != null) ? mapData.getMovementMultiplier(xi, yi) : 1f;
                        if (defClaim == waveOwnerKey) {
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
                                && claimGrid[yi][xi] == wave.width) {
                            int contestedAt = contested[yi][xi];
                            // contestedAt 0 means the cell was never captured; otherwise 3 ticks
                            // must pass since its last flip.
                            if (contestedAt <= 0 || tickCount - contestedAt >= 3) {
                                changeTileOwner(xi, yi, wave.width, wave.height, wave);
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
        // Expired waves are flagged removed, then the list is compacted in one pass that keeps
        // order, and the tail is trimmed from the end.
        if (!waveRemains.isEmpty()) {
            Iterator defeated = waveRemains.iterator();

            while (defeated.hasNext()) {
                CombatModifier wave = (CombatModifier) defeated.next();

                wave.removed = true;
            }

            // Compact the wave list in place, keeping order
            int wi = 0;

            int wrk = 0;

            while (wrk < waves.size()) {
                if (!((CombatModifier) waves.get(wrk)).removed) {
                    if (wi != wrk) waves.set(wi, (CombatModifier) waves.get(wrk));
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
        FloodFill frontier = this.cells;
        // The front queue array is taken while holding the FloodFill lock.
        long[] fields;
        synchronized (frontier) {
            fields = frontier.queue;
        }
        int fn = this.cells.queueSize;
        int budget = Math.min(fn, 600);
        if (lastTouchY >= fn) lastTouchY = 0;
        int fp = lastTouchY;
        // Example: with 1000 queued cells and position 900, this tick visits indices 900 to 999
        // and 0 to 499, and the next one starts at 500.
        for (int fstep = 0; fstep < budget; fstep++) {
            long pk = fields[(fp + fstep) % fn];
            int hx = (int) (pk >> 32);
            int hy = (int) (pk & 0xffffffffL);
            if (hx < 0 || hx >= width || hy < 0 || hy >= height) continue;
            for (int di = 0; di < 4; di++) {
                int[] offset = DIRECTIONS[di];
                int nx = offset[0] + hx;
                int ny = hy + offset[1];
                if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                int oC = ownerGrid2[ny][nx];
                if (oC != -1 && strengths[ny][nx] >= 0.3f) {
                    int tC = claimGrid[ny][nx];
                    // A neighbour flips to its claimant when the claim is at least 0.3, the
                    // claimant differs from the owner, and the two are at war.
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
        if (decayPhase) {
            Iterator<Long> chunksIt = dirtyChunks.iterator();
            while (chunksIt.hasNext()) {
                Long chunkKey = chunksIt.next();
                int cx = (int) (chunkKey >> 32);
                int cy = (int) (chunkKey & 0xFFFFFFFFL);
                int x0 = cx * 64;
                int y0 = cy * 64;
                int x1 = Math.min(x0 + 64, width);
                int y1 = Math.min(y0 + 64, height);
                boolean anyAlive = false;
                for (int yi = y0; yi < y1; yi++) {
                    for (int xi = x0; xi < x1; xi++) {
                        float sv = strengths[yi][xi];
                        // Strength above 1 is clamped, then multiplied by 0.97022504 on each
                        // decaying tick; below 0.01 the claim is dropped. Example: 0.5 falls under
                        // 0.01 after about 130 decay ticks.
                        if (sv > 1.0f) sv = 1.0f;
                        if (sv > 0.001f) {
                            sv *= 0.97022504f;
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
                // A chunk with no live claim leaves dirtyChunks through the iterator, which the
                // concurrent set allows during iteration.
                if (!anyAlive) chunksIt.remove();
            }
        }
    }

    /**
     * Hands deferred colours to a GridSyncTask on the executor: all of them when colors is null,
     * otherwise only listed colours that were deferred. Each colour is taken out of deferredColors
     * once; colours with no cells are passed in scan but get no entry in the cell map.
     */
    public final void syncOriginalGrid(HashSet colors) {
        if (deferredColors.isEmpty()) return;
        HashSet scan = new HashSet();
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
            Set cells = (Set) cellsByColor.getOrDefault(cid, Collections.emptySet());
            if (!cells.isEmpty()) {
                pendingBySumColor.put(cid, cells);
            }
        }

        GridSyncTask task = new GridSyncTask(this, pendingBySumColor, scan);
        executor.execute(task);
        AppContext.log.log("WarManager", "Deferred originalGrid sync queued (bg) for " + scan.size() + " colors");
    }

    /**
     * Starts at most one neighbour cache build at a time, with paused as the in-progress flag. The
     * new map replaces bordersByNation whole, so readers see either the old map or the new one,
     * and the flag clears on success, failure or cancellation.
     */
    public final void scheduleNeighborCacheBuild() {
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
                    bordersByNation = fresh;
                } catch (Exception e) {
                    AppContext.log.error("WarManager", "Async neighbor cache build failed: " + e.getMessage());
                } finally {
                    paused = false;
                }
            }
        });
    }

    /**
     * A running war between two colours, in either order; a pair with no indexed war, or an ended
     * one, gives false.
     */
    public final boolean isActiveAt(int c1, int c2) {
        long key = packCoords(c1, c2);
        War war = warIndex.get(key);
        return war != null && !war.enabled;
    }

    /**
     * Recomputes the ocean bodies touched by one colour's cells. A colour with no cells, or
     * touching no body, ends with no entry, and nothing happens before ocean bodies exist.
     */
    public final void updateNeighborColors(int color) {
        if (regionGrid == null) return;
        adjacentRegions.remove(Integer.valueOf(color));
        Set cells = (Set) cellsByColor.get(color);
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
        // Only a cell owned by the colour takes cannon clicks, and a merged cannon is capped at
        // 3200.
        if (ownerGrid2[y][x] != color) return;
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
            // 400 is 20 squared.
            if (d > 400f) continue;
            if (d < bestDist) { bestDist = d; best = c; }
        }
        if (best != null) {
            int nc = best.clicks + amount;
            best.clicks = nc;
            if (nc > 3200) best.clicks = 3200;
        } else {
            cl.add(new Cannon(x, y, color, amount));
        }
    }

    /**
     * Colour 0 is skipped like -1 here, unlike in initMap, so cells of colour 0 get no cell set
     * after this rebuild.
     */
    public final void rebuildFromGrid() {
        // Recompute country sizes and the per-colour cell index from one grid pass.
        Iterator sIt = countries.values().iterator();
        while (sIt.hasNext()) ((CountryTemplate) sIt.next()).pixels = 0;
        cellsByColor.clear();
        for (int yi = 0; yi < height; yi++) {
            for (int xi = 0; xi < width; xi++) {
                int o = ownerGrid2[yi][xi];
                if (o != 0 && o != -1) {
                    CountryTemplate s = (CountryTemplate) countries.get(o);
                    if (s != null) s.pixels++;
                    Set os = (Set) cellsByColor.computeIfAbsent(o, new CollectionFactory(13));
                    os.add(packCell(xi, yi));
                }
            }
        }
        // Same index over the original ownership grid.
        borderCells.clear();
        if (ownerGrid != null) {
            for (int yi = 0; yi < height; yi++) {
                for (int xi = 0; xi < width; xi++) {
                    int c = ownerGrid[yi][xi];
                    if (c != 0 && c != -1) {
                        Set cb = (Set) borderCells.computeIfAbsent(c, new CollectionFactory(14));
                        cb.add(packCell(xi, yi));
                    }
                }
            }
        }
        // The chunk index is rebuilt on its next use.
        chunkIndexDirty = true;
    }

    /** Same as {@link #issueAttackOrders}. */
    public final void buildBattleFronts(War war, int from, int to) {
        issueAttackOrders(war, from, to);
    }


    /**
     * Builds a war's army orders. Each side's border cells touching the other are grouped into
     * clusters of nearby cells, sorted along the cluster's longer axis and cut into pieces of
     * about 100 cells. Each piece becomes a PUSH, THRUST or ENCIRCLE order in turn, aimed at the
     * enemy centroid. Sides sharing an ocean body also get naval invasion orders, and if nothing
     * was made, one PUSH order per side covers all its border cells.
     */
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
        // A side with no centroid is aimed at the map centre.
        float[] cFrom = (float[]) centroids.getOrDefault(from, new float[]{(float) this.width / 2, (float) this.height / 2});
        float[] cTo = (float[]) centroids.getOrDefault(to, new float[]{(float) this.width / 2, (float) this.height / 2});
        HashSet human = this.humanColors;
        boolean fromIsHuman = human.contains(from);
        boolean toIsHuman = human.contains(to);
        // Naval orders: a side's cells next to an ocean body both sides touch become the enemy's
        // invasion targets.
        if (this.sharesAlly(from, to)) {
            HashMap adjacents = this.adjacentRegions;
            HashSet sharedRegion = new HashSet((Collection) adjacents.getOrDefault(from, Collections.emptySet()));
            sharedRegion.retainAll((Collection) adjacents.getOrDefault(to, Collections.emptySet()));
            if (!sharedRegion.isEmpty()) {
                // Defender tiles bordering a region both sides touch
                ArrayList<int[]> invasionTiles = new ArrayList<>();
                for (long packed : (Set<Long>) byColor.getOrDefault(to, Collections.emptySet())) {
                    int x = (int) (packed >> 32), y = (int) (packed & 0xFFFFFFFFL);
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
                    ArmyOrder seaOrderFrom = new ArmyOrder(to, from, ArmyOrder.OrderType.NAVAL_INVASION);
                    seaOrderFrom.humanControlled = toIsHuman;
                    for (int[] tile : invasionFromTiles) seaOrderFrom.addTile(tile[0], tile[1]);
                    seaOrderFrom.build();
                    seaOrderFrom.setTarget(cFrom[0], cFrom[1]);
                    war.events.add(seaOrderFrom);
                }
            }
            // With a sea link and no land border, only the naval orders are made.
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
            rT.sort(maxX - minX > maxY - minY ? new SortComparator2(4) : new SortComparator2(1));
            // Split the front into pieces of about 100 tiles each
            int nF = Math.max(1, rT.size() / 100), cs = rT.size() / nF;
            for (int f = 0; f < nF; ++f) {
                int s = f * cs, e = f == nF - 1 ? rT.size() : s + cs;
                // Types rotate PUSH, THRUST, ENCIRCLE across all pieces of one side, restarting
                // for the other side.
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
            rT.sort(maxX - minX > maxY - minY ? new SortComparator2(2) : new SortComparator2(3));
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
        // The fallback only runs when no order at all was made, including naval ones.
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
        CellInfo info = this.countries != null ? (CellInfo) this.countries.get(color) : null;
        if (info != null) {
            info.humanControlled = false;
        }
        AppContext.log.log("WarManager", "Removed human player color: #" + Integer.toHexString(color) + " (total: " + this.humanColors.size() + ")");
    }

    /**
     * Launcher clicks are merged into the nearest own launcher within 20 cells and capped at 2700;
     * a cell of another owner does nothing.
     */
    public final void addClick(int colorKey, int clickCol, int clickRow, int clicks) {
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
            if (!(dist <= 400.0f) || !(dist < nearestDist)) {
                continue;
            }
            nearest = marker;
            nearestDist = dist;
        }
        if (nearest != null) {
            nearest.clicks += clicks;
            if (nearest.clicks > 2700) {
                nearest.clicks = 2700;
            }
        } else {
            markers.add(new Launcher(clickCol, clickRow, colorKey, clicks));
        }
    }

    /**
     * Ends a rebellion without fighting: every cell of the colour in selectedIndex passes to the
     * colour in targetIndex, the first colour's country is removed from the game registry, and all
     * of the war's bookkeeping is cleared. A war already ended is ignored.
     */
    public final void resolveRebellionPeacefully(War war) {
        if (war.enabled) {
            return;
        }
        war.enabled = true;
        int oldCountryId = war.selectedIndex;
        int newCountryId = war.targetIndex;
        CellInfo oldInfo = (CellInfo) this.countries.get(oldCountryId);
        CellInfo newInfo = (CellInfo) this.countries.get(newCountryId);
        String gameScreen = oldInfo != null ? oldInfo.key : null;
        String newCountryName = newInfo != null ? newInfo.key : null;
        if (oldInfo != null && newInfo != null) {
            HashMap byColor = this.cellsByColor;
            Set oldCountryTiles = (Set) byColor.get(oldCountryId);
            if (oldCountryTiles != null && !oldCountryTiles.isEmpty()) {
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
                // The old colour is left with no cells and the new one's size is taken from its
                // set.
                oldInfo.pixels = 0;
                newInfo.pixels = newCountryTiles.size();
                this.chunkQueue.addAll(dirtyChunks);
                this.dirtyColors.add(newCountryId);
                this.dirtyColors.add(oldCountryId);
            }
        }
        if (gameScreen != null) {
            GameManager cm = GameManager.getInstance();
            cm.countries.remove(gameScreen);
            cm.autosavePending = true;
        }
        // Waves between the two colours are removed and the war leaves the review list, the active
        // list and the index.
        RemoveUtils.removeMatchingCAlt(this.waves, new CountryChangeEvent(oldCountryId, newCountryId, 3));
        this.history.remove(war);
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
        this.activeCountries.add(oldCountryId);
        this.activeCountries.add(newCountryId);
        this.wars.remove(war);
        long pairKey = WarManager.packCoords(oldCountryId, newCountryId);
        this.warIndex.remove(pairKey);
        AppContext.log.log("WarManager", "REBELLION RESOLVED PEACEFULLY: " + gameScreen + " vs " + newCountryName);
    }

    /**
     * Central cell capture: moves (x, y) from oldCountry to newCountry only if oldCountry still
     * owns it. It then updates cell sets, coastal bodies, claims, the naval layer, sizes, war
     * capture counters with a chance of battle, deltas, size-change flags and the front around the
     * cell. A wave, when given, makes the battle certain, once per wave.
     */
    public final void changeTileOwner(int x, int y, int newCountry, int oldCountry, CombatModifier modifier) {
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
            // The new owner gains that coast's ocean body in adjacentRegions; bodies are added
            // here, not removed.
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
        // The captured cell's naval-layer owner is cleared.
        this.setTileColor(x, y, -1);
        // Stamps the capture tick, which holds the cell for 3 ticks.
        this.contested[y][x] = this.tickCount;
        CellInfo oldInfo = (CellInfo) this.countries.get(oldCountry);
        CellInfo newInfo = (CellInfo) this.countries.get(newCountry);
        if (oldInfo != null) {
            --oldInfo.pixels;
        }
        if (newInfo != null) {
            ++newInfo.pixels;
        }
        try {
            Country hc = GameManager.getInstance().playerCountry;
            if (hc != null && newInfo != null && hc.getName().equals(newInfo.key)) {
                Statistics sp = Statistics.load();
                ++sp.provincesConquered;
                sp.dirty = true;
            }
        } catch (Exception ex) {
            // ignore
        }
        // Capture credit goes to the side that took the cell: attacker gains to hitCounter and
        // defender gains to missCounter, but a cell already credited to the other side is not
        // added again.
        long pair = WarManager.packCoords(newCountry, oldCountry);
        int[] counts = this.battleCounts.get(pair);
        if (counts != null) {
            War war = this.warIndex.get(pair);
            if (war != null && !war.enabled) {
                int country1 = war.from.id;
                Accumulator hitCounter = war.hitCounter;
                Accumulator missCounter = war.missCounter;
                if (country1 == newCountry && war.to.id == oldCountry) {
                    counts[0]++;
                    if (!missCounter.contains(key)) {
                        hitCounter.add(key);
                    }
                    // Without a wave a battle is resolved on a quarter of captures; with one, only
                    // on that wave's first capture.
                    if (modifier == null) {
                        if (MathUtil.chance(0.25f)) {
                            this.resolveBattle(war, true, newCountry, oldCountry, null);
                        }
                    } else if (!modifier.used) {
                        this.resolveBattle(war, true, newCountry, oldCountry, modifier);
                        modifier.used = true;
                    }
                } else if (country1 == oldCountry && war.to.id == newCountry) {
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
        // Deltas are queued here only in client mode.
        if (GameManager.getInstance().clientMode) {
            // Drop the backlog if it grows too large
            int deltaCnt = this.deltaCount.incrementAndGet();
            if (deltaCnt > 5000) {
                this.deltaQueue.clear();
                this.deltaCount.set(0);
            } else {
                this.deltaQueue.add(new WorldStateSnapshot.TerritoryDelta(x, y, newCountry));
            }
        }
        // Every 32nd capture checks both colours for a large size change.
        if ((this.captureCount & 0x1F) == 0) {
            this.markStrengthChange(newCountry);
            this.markStrengthChange(oldCountry);
        }
        this.activeCountries.add(newCountry);
        this.activeCountries.add(oldCountry);
        this.changedColors.add(newCountry);
        this.changedColors.add(oldCountry);
        // Every cell in the 5x5 block around the capture is checked again as a front cell.
        FloodFill rt = this.cells;
        for (int dy = -2; dy <= 2; ++dy) {
            for (int dx = -2; dx <= 2; ++dx) {
                rt.floodFrom(x + dx, y + dy, this.renderContext);
            }
        }
        this.markTileDirty(x, y);
    }

    /**
     * Sets the naval-layer owner of a cell, -1 to clear it, and keeps borderCells, deltaQueueB,
     * the chunk index flag and dirty chunks in step; setting the same owner again does nothing.
     */
    public final void setTileColor(int x, int y, int k) {
        int old = this.ownerGrid[y][x];
        if (old == k) {
            return;
        }
        this.ownerGrid[y][x] = k;
        long key = WarManager.packCell(x, y);
        HashMap byColor = this.borderCells;
        if (old != -1) {
            Set oldSet = (Set) byColor.get(old);
            if (oldSet != null) {
                oldSet.remove(key);
            }
        }
        if (k != -1) {
            ((Set) byColor.computeIfAbsent(k, c -> new HashSet<Long>())).add(key);
        }
        if (!this.suppressDeltas) {
            this.deltaQueueB.add(new WorldStateSnapshot.TerritoryDelta(x, y, k));
            this.deltaCounterB.incrementAndGet();
        }
        this.chunkIndexDirty = true;
        this.markTileDirty(x, y);
    }


    /**
     * War review, every 2 seconds from update. It ends stagnant wars, raises player prompts,
     * decides capitulation once a side's strategic loss reaches 0.75, and settles AI stalemates.
     * Each side's score is half its war exhaustion plus the larger of its land-loss ratio and a
     * capture ratio: hitCounter for the attacker, missCounter for the defender, over that side's
     * original size.
     */
    public final void updateWars() {
        for (int i = 0; i < wars.size(); i++) {
            War w = wars.get(i);
            if (w.enabled || w.peaceOffered) continue;

            // Auto-peace if the war drags on for 90+ days with no captures on either side (stalemate)
            float daysAtWar = w.angle;
            HashSet<Integer> capitalColors = humanColors;
            int hCount = w.hitCounter.count;
            int mCount = w.missCounter.count;
            // Example: a war 90 days old with both counters empty ends with peace kind 0, plus a
            // toast when a player is involved.
            if (daysAtWar >= 90f && hCount == 0 && mCount == 0) {
                // No pixels captured in 90 days → stalemate
                ScenarioHost.log.log("WarManager", "Auto-peace triggered for " + w.from.key + " vs " + w.to.key + " due to 90 days of stagnation with zero captures");
                signPeace(w, 0);
                if (capitalColors.contains(w.from.id) || capitalColors.contains(w.to.id)) {
                    GameContext ah = (GameContext) ScenarioHost.log.getApplicationListener();
                    if (ah != null && ah.currentScreen instanceof GameScreen) {
                        String msg = LanguageManager.getString("toast_war_stagnation_peace");
                        ((GameScreen) ah.currentScreen).showToast(msg);
                    }
                }
                continue;
            }
            // While a war's peace cooldown runs, it drops by 2 each review and the war is skipped
            // unless a side has no cells left.
            if (w.peaceCooldown > 0f) {
                w.peaceCooldown -= 2f;
                if (w.from.pixels > 0 && w.to.pixels > 0) {
                    continue;
                }
            }
            boolean hitCounter = capitalColors.contains(w.from.id);
            boolean missCounter = capitalColors.contains(w.to.id);
            boolean humanWar = hitCounter || missCounter;
            boolean atCapital = w.selected;
            CellInfo fromCountry = w.from;
            // Example: 3000 of 4000 original cells gives a loss ratio of 0.25.
            float fromRatio = 1f - (float) fromCountry.pixels / Math.max(1, fromCountry.originalPixels);
            CellInfo toRatio = w.to;
            float toRatioF = 1f - (float) toRatio.pixels / Math.max(1, toRatio.originalPixels);
            float fromCaptured = (float) w.hitCounter.count / Math.max(1, w.from.originalPixels);
            float toCaptured = (float) w.missCounter.count / Math.max(1, w.to.originalPixels);
            Country fct = GameManager.getInstance().countries.get(w.from.key);
            Country tct = GameManager.getInstance().countries.get(w.to.key);
            float fromExh = fct != null ? fct.getWarExhaustion() : 0f;
            float toExh = tct != null ? tct.getWarExhaustion() : 0f;
            float fromStrategic = fromExh * 0.5f + Math.max(fromRatio, fromCaptured);
            float toStrategic = toExh * 0.5f + Math.max(toRatioF, toCaptured);
            // A player side at 0.6 or more gets a kind 1 prompt once; all player wars are marked
            // dirty, so it is raised again only after the score falls below 0.5.
            if (humanWar && !w.dirty && pendingTask == null) {
                boolean playerSiedge = hitCounter && fromStrategic >= 0.6f || missCounter && toStrategic >= 0.6f;
                if (playerSiedge) {
                    // Mark all player wars so the offer can't re-trigger
                    for (int j = 0; j < wars.size(); j++) {
                        War pw = wars.get(j);
                        boolean playerInvolved = capitalColors.contains(pw.from.id) || capitalColors.contains(pw.to.id);
                        if (playerInvolved) {
                            pw.dirty = true;
                        }
                    }
                    ActionEntry e = new ActionEntry();
                    e.kind = 1;
                    e.label = "";
                    e.tag = "";
                    e.onAccept = new MessageRunnable(0);
                    e.onCancel = null;
                    pendingTask = e;
                }
            } else if (humanWar && w.dirty) {
                if (hitCounter && fromStrategic < 0.5f || !capitalColors.contains(w.from.id) && missCounter && toStrategic < 0.5f) {
                    w.dirty = false;
                }
            }
            // The side whose score reaches 0.75 loses, the attacker checked first; fatalCap means
            // that loser has no cells left.
            if (fromStrategic >= 0.75f || toStrategic >= 0.75f) {
                int winner = (fromStrategic >= 0.75f ? w.to : w.from).id;
                int loser = (fromStrategic >= 0.75f ? w.from : w.to).id;
                boolean fatalCap = fromStrategic >= 0.75f && w.from.pixels <= 0 || toStrategic >= 0.75f && w.to.pixels <= 0;
                boolean playerAtCapital = w.selected && winner == w.selectedIndex;
                boolean playerLosing = capitalColors.contains(loser);
                // A rebellion winning against the player gives the player a choice to release a
                // puppet or change government instead of capitulating at once; with no player
                // country the capitulation happens immediately.
                if (playerAtCapital && playerLosing && !fatalCap) {
                    if (!w.peaceOffered && pendingTask == null) {
                        w.peaceOffered = true;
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
                            // Liberation is picked about half the time when the player has
                            // puppets.
                            final boolean isLiberation = !puppets.isEmpty() && MathUtil.random.nextBoolean();
                            ActionEntry entry = new ActionEntry();
                            entry.kind = 2;
                            if (isLiberation) {
                                Country targetPuppet = puppets.get(MathUtil.randomInt(puppets.size() - 1));
                                entry.label = targetPuppet.getName();
                                entry.tag = "release";
                                entry.onAccept = new ActionTask(this, targetPuppet, w, 4);
                            } else {
                                java.util.List<GovernmentForm> forms = new java.util.ArrayList<GovernmentForm>();
                                for (GovernmentForm gf : GovernmentForm.values()) {
                                    if (gf != playerC.currentForm && !"REBELS".equalsIgnoreCase(gf.name())) {
                                        forms.add(gf);
                                    }
                                }
                                forms.sort(new SupportFormComparator(playerC));
                                final GovernmentForm acceptForm = forms.size() > 1 ? forms.get(MathUtil.randomInt(1)) : (forms.isEmpty() ? GovernmentForm.getDefault() : forms.get(0));
                                entry.label = acceptForm.name();
                                entry.tag = "gov";
                                entry.onAccept = new RevolutionTask(this, playerC, acceptForm, gm, w);
                            }
                            final int fWinner = winner;
                            final int fLoser = loser;
                            entry.onCancel = new AllyDefenseTask(fWinner, fLoser, w, this);
                            pendingTask = entry;
                        }
                    }
                } else if (humanWar && !fatalCap) {
                    // Other player wars move the cells at once and wait in history for the
                    // player's decision, unless host-only tutorial mode forces capitulation.
                    if (!history.contains(w)) {
                        boolean isTutorial = GameManager.getInstance().hostOnly;
                        if (isTutorial) {
                            TutorialManager.getInstance().requestTutorial("TUTORIAL_COMPLETE");
                            // Force the war over immediately for tutorial
                            handleCapitulation(w, winner, loser);
                        } else {
                            transferPixels(w, winner, loser);
                            // Disable the war immediately after transfer
                            w.paused = true;
                            w.peaceOffered = true;
                            w.hovered = winner == w.from.id;
                            if (!history.contains(w)) {
                                history.add(w);
                            }
                            ScenarioHost.log.log("WarManager", "CAPITULATION UI TRIGGERED: " + w.from.key + " vs " + w.to.key);
                        }
                    }
                } else {
                    // AI-only wars, and losers with no cells left, capitulate at once.
                    handleCapitulation(w, winner, loser);
                }
            } else {
                boolean stalemate = false;
                boolean playerOffersAfter = false;
                // AI stalemate needs at least 30 days and a scaled minimum of 180 days when the
                // smaller side started under 3000 cells, 135 under 8000, else 90, with progress
                // under 0.2. A side that lost 30% also counts, unless a side captured 3% while
                // losing little.
                if (!humanWar && !atCapital) {
                    int minCap = Math.min(w.from.originalPixels, w.to.originalPixels);
                    float multiplier = minCap < 3000 ? 2.0f : (minCap < 8000 ? 1.5f : 1.0f);
                    float STALEMATE_MIN_ELAPSED = 90f * multiplier;
                    stalemate = w.angle >= 30f && w.angle >= STALEMATE_MIN_ELAPSED && Math.abs(w.speed) < 0.2f;
                    if (fromRatio >= 0.3f || toRatioF >= 0.3f) {
                        stalemate = true;
                    }
                    if (stalemate) {
                        if (fromCaptured >= 0.03f && fromRatio < 0.3f && fromStrategic < 0.4f) stalemate = false;
                        if (toCaptured >= 0.03f && toRatioF < 0.3f && toStrategic < 0.4f) stalemate = false;
                    }
                } else {
                    // A player war is offered peace after the player's side lost 30% or progress
                    // swung 0.5 against it, provided the other side gained little or itself lost
                    // 30%.
                    playerOffersAfter = humanWar && !atCapital
                            && (hitCounter && (fromRatio >= 0.3f || w.speed <= -0.5f)
                            ? (toCaptured < 0.03f || toRatioF >= 0.3f)
                            : missCounter && (toRatioF >= 0.3f || w.speed >= 0.5f)
                            && (fromCaptured < 0.03f || fromRatio >= 0.3f));
                }
                if (!humanWar && stalemate) {
                    int winner = (w.speed > 0 ? w.from : w.to).id;
                    int loser = (w.speed > 0 ? w.to : w.from).id;
                    CellInfo wCi = countries.get(winner), lCi = countries.get(loser);
                    if (wCi != null && lCi != null) {
                        boolean isFromWinner = winner == w.from.id;
                        float loserRatio = isFromWinner ? toRatioF : fromRatio;
                        boolean opponentTooBig = lCi.originalPixels >= 1500 && lCi.pixels >= 1000;
                        boolean unequal = (float) wCi.pixels / Math.max(1, lCi.pixels) > 4.0f;
                        // A small or heavily outmatched loser that lost enough land is annexed instead of making peace
                        if (opponentTooBig && !unequal || loserRatio < 0.35f) {
                            // Example: a loser that started at 2000 cells and holds 1200, against
                            // a winner of 3000, is too big and the ratio is 2.5, so peace; a loser
                            // at 900 cells that lost 40% is annexed.
                            signPeace(w, 0);
                            ScenarioHost.log.log("WarManager", "AUTO-PEACE (AI): " + w.from.key + " & " + w.to.key);
                        } else {
                            handleCapitulation(w, winner, loser);
                            ScenarioHost.log.log("WarManager", "AUTO-PEACE (AI) -> FORCED CAPITULATION of small/unequal opponent: " + lCi.key + " annexed by " + wCi.key);
                        }
                    } else {
                        signPeace(w, 0);
                        ScenarioHost.log.log("WarManager", "AUTO-PEACE (AI): " + w.from.key + " & " + w.to.key);
                    }
                } else if (playerOffersAfter) {
                    if (!history.contains(w)) {
                        history.add(w);
                        w.peaceOffered = true;
                        w.finished = true;
                        w.hovered = w.speed > 0;
                        ScenarioHost.log.log("WarManager", "PEACE OFFERED to player: " + w.from.key + " vs " + w.to.key);
                    }
                }
            }
        }
    }

    /**
     * Switches the player colour: the old one, unless 0 or the same, goes back to the AI, then the
     * new one is registered.
     */
    public final void setPlayerColor(int newColor) {
        if (selected != 0 && selected != newColor) {
            humanColors.remove(selected);
            CellInfo ci = countries != null ? countries.get(selected) : null;
            if (ci != null) {
                ci.humanControlled = false;
                ScenarioHost.log.log("WarManager", "Unregistered old player color: #" + Integer.toHexString(selected) + " (AI will now control it)");
            }
        }
        this.selected = newColor;
        registerHumanColor(newColor);
    }

    /**
     * Flags a colour once its size moved from the baseline by at least 2% of its original size,
     * with a minimum of 20 cells. Example: an original size of 5000 gives a threshold of 100.
     */
    public final void markStrengthChange(int c) {
        if (changedNations.contains(c)) return;
        CellInfo ci = countries.get(c);
        if (ci == null) return;
        Integer base = baselineStrength.get(c);
        if (base == null) return;
        int diff = Math.abs(ci.pixels - base);
        int thresh = (int) (ci.originalPixels * 0.02f);
        if (thresh < 20) thresh = 20;
        if (diff >= thresh) {
            changedNations.add(c);
        }
    }

    /**
     * A colour with no coast has no entry in adjacentRegions and never shares a body.
     */
    public final boolean sharesAlly(int a, int b) {
        Set<Integer> allyA = adjacentRegions.get(a), allyB = adjacentRegions.get(b);
        if (allyA == null || allyB == null) return false;
        for (Integer x : allyA) if (allyB.contains(x)) return true;
        return false;
    }

    /**
     * Plans naval landings for sea-linked wars. Each side with ships and fewer than 4 agents
     * against the enemy gets a BFS on the executor from its naval-layer cells, crossing counted
     * water that is free or its own, until it meets enemy land. The traced path becomes a
     * PathAgent added on the render thread at a cost of one ship, and finished blocks overlapping
     * searches.
     */
    public final void computeNavalRoutes() {
        if (finished) return;
        final ArrayList<Object[]> attackList = new ArrayList<>();
        final ArrayList<java.util.List<Integer>> borderList = new ArrayList<>();
        for (War w : wars) {
            if (w.enabled || w.peaceOffered) continue;
            if (!sharesAlly(w.from.id, w.to.id)) continue;
            int[][] pairs = {{w.from.id, w.to.id}, {w.to.id, w.from.id}};
            for (int[] pair : pairs) {
                int aColor = pair[0], eColor = pair[1];
                CellInfo aCi = countries.get(aColor);
                if (aCi == null) continue;
                Country ac = GameManager.getInstance().countries.get(aCi.key);
                if (ac == null || ac.getShips() <= 0) continue;
                int navalAttackCount = 0;
                for (PathAgent p : effects) {
                    if (p.ownerColor == aColor && p.teamColor == eColor) navalAttackCount++;
                }
                if (navalAttackCount >= 4) continue;
                ArrayList<Integer> borderCells = new ArrayList<>();
                Set<Long> fromBorder = (Set<Long>) this.borderCells.getOrDefault(aColor, Collections.emptySet());
                for (long packed : fromBorder) {
                    int bx = (int) (packed >> 32);
                    int by = (int) (packed & 0xFFFFFFFFL);
                    // Naval-layer cells that border the side's own land are the start points.
                    if (isAdjacentTo(bx, by, aColor)) {
                        borderCells.add((bx << 16) | by);
                    }
                }
                if (!borderCells.isEmpty()) {
                    attackList.add(new Object[]{aColor, eColor, aCi.key});
                    borderList.add(borderCells);
                }
            }
        }
        if (attackList.isEmpty()) return;
        finished = true;
        final int w = this.width, h = this.height;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    finished = false;
                    return;
                }
                try {
                    int cellCount = w * h;
                    int[] prevArr, visitedArr, queueArr;
                    // The arrays are shared across runs and grown to the map size.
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
                        // A fresh stamp per search means visitedArr need not be cleared between
                        // searches.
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
                            for (int[] d : DIRECTIONS) {
                                int nx = cx + d[0], ny1 = cy + d[1];
                                if (nx < 0 || nx >= w || ny1 < 0 || ny1 >= h) continue;
                                int nidx = ny1 * w + nx;
                                if (visitedArr[nidx] == v) continue;
                                visitedArr[nidx] = v;
                                prevArr[nidx] = cur;
                                // The search expands only through counted water that is free or
                                // held by the attacker; land cells are checked as targets but not
                                // expanded, and every touched cell gets a parent.
                                if (regionGrid[ny1][nx] > 0) {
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
                            // Follows parents back from the target until a start cell or -1;
                            // reversed, the path runs from coast to target.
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
                        ScenarioHost.log.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (cancelled) return;
                                for (int i = 0; i < fr.size(); i++) {
                                    effects.add(fr.get(i));
                                    Country ac = GameManager.getInstance().countries.get(frc.get(i));
                                    // Each route spawned costs its country one ship.
                                    if (ac != null) ac.addShips(-1L);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ScenarioHost.log.error("WarManager", "Async naval routes failed: " + e.getMessage());
                } finally {
                    finished = false;
                }
            }
        });
    }


    /**
     * Starts building every planned or under-target fort of a colour that is not already building,
     * and resets its build timer.
     */
    public final void startPlannedBuilds(int ownerColor) {
        Iterator it = this.armies.iterator();
        while (it.hasNext()) {
            ClickMarker marker = (ClickMarker) it.next();
            if (marker.ownerColorKey == ownerColor && (marker.planned || marker.plannedClicks > marker.clicks) && !marker.building) {
                marker.building = true;
                marker.planned = false;
                marker.buildTimer = 0.0F;
                AppContext.log.log("WarManager", "Started building planned fort at " + marker.x + "," + marker.y + " clicks=" + marker.clicks + " target=" + marker.plannedClicks + " clicks");
            }
        }
    }

    /// Claims unowned water cells within the radius that connect to the player's coast or existing water claims
    public final void claimRadius(int playerId, int centerX, int centerY, int radius) {
        if (this.ownerGrid2 == null || this.ownerGrid == null || this.countries == null || !this.countries.containsKey(playerId)) return;
        // If the centre or one of its neighbours is neutral water, the claim is limited to that
        // one ocean body and requires the player's coast to touch it; otherwise any water in the
        // disc qualifies.
        int oceanId = 0;
        if (centerX >= 0 && centerX < width && centerY >= 0 && centerY < height) {
            if (ownerGrid2[centerY][centerX] == -1 && this.regionGrid != null) {
                oceanId = this.regionGrid[centerY][centerX];
            }
            if (oceanId == 0 && this.regionGrid != null) {
                for (int[] dir : DIRECTIONS) {
                    int nx = centerX + dir[0];
                    int ny = centerY + dir[1];
                    if (nx >= 0 && nx < width && ny >= 0 && ny < height && ownerGrid2[ny][nx] == -1) {
                        int oid = this.regionGrid[ny][nx];
                        if (oid > 0) {
                            oceanId = oid;
                            break;
                        }
                    }
                }
            }
        }
        if (oceanId != 0) {
            Set adj = (Set) this.adjacentRegions.get(playerId);
            if (adj == null || !adj.contains(oceanId)) return;
        }
        int radiusSq = radius * radius;
        int minX = Math.max(0, centerX - radius);
        int maxX = Math.min(width - 1, centerX + radius);
        int minY = Math.max(0, centerY - radius);
        int maxY = Math.min(height - 1, centerY + radius);

        ArrayDeque queue = new ArrayDeque();
        HashSet visited = new HashSet();

        // Seeds are free water next to the player's coastal land in the disc, and free water next
        // to water the player already holds.
        for (int y = minY; y <= maxY; y++) {
            int dy = y - centerY;
            for (int x = minX; x <= maxX; x++) {
                int dx = x - centerX;
                if (dx * dx + dy * dy <= radiusSq && (oceanId == 0 || this.regionGrid == null || this.regionGrid[y][x] == oceanId)) {
                    if (ownerGrid2[y][x] == playerId) {
                        for (int[] dir : DIRECTIONS) {
                            int nx = x + dir[0];
                            int ny = y + dir[1];
                            if (nx >= 0 && nx < width && ny >= 0 && ny < height && ownerGrid2[ny][nx] == -1) {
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

        // Flood fill from the seeds inside the disc; each claimed cell seeds its free neighbours.
        while (!queue.isEmpty()) {
            int[] pos = (int[]) queue.poll();
            int x = pos[0], y = pos[1];
            int dx = x - centerX, dy = y - centerY;
            if (dx * dx + dy * dy > radiusSq) continue;
            if (oceanId != 0 && this.regionGrid != null && this.regionGrid[y][x] != oceanId) continue;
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
        // Ended wars are skipped, and keep and remove themselves never block a cell.
        for (War w : (ArrayList<War>) wars) {
            if (w.enabled) continue;
            neighbors.add(w.from.id);
            neighbors.add(w.to.id);
        }
        neighbors.remove(keep);
        neighbors.remove(remove);

        Set<Long> aTiles = (Set<Long>) cellsByColor.getOrDefault(keep, Collections.emptySet());
        for (Long key : aTiles) {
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
        // Nothing to do without a running war and with no dirty chunks.
        if (!hasEnemies && this.dirtyChunks.isEmpty()) return;

        // Only check dirty chunks (incremental)
        HashSet toRemove = this.visitedChunks;
        toRemove.clear();
        HashSet inactive = this.processedColors;
        inactive.clear();

        // Only iterate on dirty chunks, not all chunks
        for (Long coord : this.dirtyChunks) {
            int cx = (int)(coord >> 32), cy = (int)(coord & 0xFFFFFFFF);
            int startX = cx * 64, endX = Math.min(startX + 64, width);
            int startY = cy * 64, endY = Math.min(startY + 64, height);
            boolean hasContested = false;
            for (int y = startY; y < endY && !hasContested; y++) {
                for (int x = startX; x < endX; x++) {
                    // A chunk stays dirty while any cell holds a claim above 0.01 or has a naval
                    // owner; settled chunks get one more redraw through chunkChanges and are
                    // dropped.
                    if ((this.strengths[y][x] > 0.01F && this.claimGrid[y][x] != -1) || this.ownerGrid[y][x] != -1) { hasContested = true; break; }
                }
            }
            if (hasContested) toRemove.add(coord); else inactive.add(coord);
        }
        this.chunkChanges.addAll(inactive);
        this.dirtyChunks.clear();
        this.dirtyChunks.addAll(toRemove);
    }

    /// Moves the given cells from one colour to another and updates centroids, cell counts and dirty state.
    public final void transferTiles(int to, int from, Set<Long> tiles) {
        if (tiles == null || tiles.isEmpty()) return;
        Set<Long> fromTiles = (Set<Long>) cellsByColor.get(from);
        if (fromTiles == null) return;
        Set<Long> toTiles = (Set<Long>) cellsByColor.computeIfAbsent(to, k -> new HashSet<>());
        float[] near = (float[]) centroids.get(to);
        long sumX = 0, sumY = 0, count = 0;
        // The new owner's centroid sums are rebuilt from its centroid times its current size
        // before each moved cell is added. Example: centroid (10, 20) over 100 cells gives sums of
        // 1000 and 2000.
        if (near != null) {
            CountryTemplate c = (CountryTemplate) countries.get(to);
            if (c != null) { count = c.pixels; sumX = (long)(near[0] * count); sumY = (long)(near[1] * count); }
        }
        int moved = 0, minCX = Integer.MAX_VALUE, minCY = Integer.MAX_VALUE, maxCX = 0, maxCY = 0;

        for (Long key : tiles) {
            int x = (int)(key >> 32), y = (int)(key & 0xFFFFFFFF);
            if (ownerGrid2[y][x] != from) continue;
            ownerGrid2[y][x] = to;
            // Unlike changeTileOwner, the base grid moves too, so the move counts as settled.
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
            markRectDirty(minCX, minCY, maxCX, maxCY, this.chunkQueue);
            if (count > 0) this.centroids.put(to, new float[]{sumX / (float) count, sumY / (float) count});
            long sumX2 = 0, sumY2 = 0, cnt = 0;
            // The old owner's centroid is recomputed from all of its remaining cells, and removed
            // when none are left.
            for (Long t : fromTiles) { sumX2 += (int)(t >> 32); sumY2 += (int)(t & 0xFFFFFFFF); cnt++; }
            if (cnt > 0) this.centroids.put(from, new float[]{sumX2 / (float)cnt, sumY2 / (float)cnt});
            else this.centroids.remove(from);
            CountryTemplate fromCon = (CountryTemplate) this.countries.get(from), toCon = (CountryTemplate) this.countries.get(to);
            if (fromCon != null) fromCon.pixels = Math.max(0, fromCon.pixels - moved);
            if (toCon != null) toCon.pixels += moved;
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

    /** Same as {@link #markAllOwnersDirty}. */
    public final void refreshAll() {
        markAllOwnersDirty();
    }

    /** A country's colour changed: every country is redrawn with its current colour. */
    public final void refreshColors() {
        markAllOwnersDirty();
        dirty = true;
    }

    /**
     * Country names changed (a loaded save renamed templates or set their cached names): every
     * country is marked changed, so the next rebuild hands them all to the name labels.
     */
    public final void refreshCountryNames() {
        markAllOwnersDirty();
        dirty = true;
    }

    /// Maps each colour to the ocean bodies that touch its cells.
    public final void rebuildNeighbours() {
        HashMap result = this.adjacentRegions;
        result.clear();
        for (Map.Entry entry : (Set<Map.Entry>) cellsByColor.entrySet()) {
            int color = (Integer) entry.getKey();
            HashSet neighbors = new HashSet<>();
            for (Long key : (Set<Long>) entry.getValue()) {
                int x = (int)(key >> 32), y = (int)(key & 0xFFFFFFFF);
                // Needs regionGrid; rebuildCaches runs computeOceanBodies first.
                if (x > 0) { int r = this.regionGrid[y][x - 1]; if (r > 0) neighbors.add(r); }
                if (x < width - 1) { int r = this.regionGrid[y][x + 1]; if (r > 0) neighbors.add(r); }
                if (y > 0) { int r = this.regionGrid[y - 1][x]; if (r > 0) neighbors.add(r); }
                if (y < height - 1) { int r = this.regionGrid[y + 1][x]; if (r > 0) neighbors.add(r); }
            }
            if (!neighbors.isEmpty()) result.put(color, neighbors);
        }
    }

    public final void markOwnerDirty(int color) {
        changedNations.add(color);
    }

    /** Same as {@link #markOwnerDirty}. */
    public final void refreshTemplate(int color) {
        markOwnerDirty(color);
    }

    /** Whether the player's country ({@link #selected}) is a side of a running war. */
    public final boolean isPlayerAtWar() {
        for (int i = 0; i < wars.size(); i++) {
            War war = wars.get(i);
            if (!war.enabled && (war.from.id == selected || war.to.id == selected)) {
                return true;
            }
        }
        return false;
    }

    /// Only ocean cells form bodies.
    public final void computeOceanBodies() {
        int[][] bodies = new int[this.height][width];
        this.regionGrid = bodies;
        Deque q = new ArrayDeque();
        List tmp = new ArrayList();
        int next = 1;
        for (int sy = 0; sy < this.height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                // Each neutral cell not yet labelled seeds a new body, and every neutral cell
                // reached is labelled at once.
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
                    for (int[] c : (List<int[]>) tmp) bodies[c[1]][c[0]] = -1;
                    // The id is reused by the next body, so counted bodies are numbered 1, 2, 3
                    // without gaps.
                    next--;
                }
            }
        }
        AppContext.log.log("WarManager", "Computed " + (next - 1) + " distinct navigable ocean bodies.");
        // The land mask follows the same split: every cell that is not water (body id 0) is land.
        int[][] land = new int[this.height][width];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < width; x++) {
                if (bodies[y][x] == 0) land[y][x] = 1;
            }
        }
        this.landMask = land;
    }


	/**
	 * Per-frame driver. It advances game time, refreshes pending encirclement cells, removes faded
	 * wars, drains chunk keys and applies encirclement batches. A client then runs only the visual
	 * wave step. The host advances war durations and orders, generates waves, and runs the AI
	 * cycle, the combat tick, battle dispatch, naval routes, path agents, periodic sweeps and
	 * timers, ending with the win checks.
	 */
	public final void update(float dt) {
		if (cancelled) return;
		atWar = isPlayerAtWar();
		alpha += dt;
		// Reset the rebuilder before re-adding the cells of pending captures
		if (random.size != 0) {
			random.clear();
		}
		if (!encirclementQueue.isEmpty()) {
			// Only pixels from each capture's cursor onward are still pending.
			for (Capture ec : encirclementQueue) {
				IntArray nl = ec.node;
				for (int i = ec.cursor; i < nl.size; i++)
					random.add(nl.get(i));
			}
		}

		boolean changed = false;
		for (int i = wars.size() - 1; i >= 0; i--) {
			War war = wars.get(i);
			if (war.ceasefireActive) {
				war.ceasefireTimer += dt;
				if (war.ceasefireFadeTimer >= 0) war.ceasefireFadeTimer -= dt;
			}
			// An ended war is dropped once its ceasefire fade has run out; -1 means no fade was
			// started.
			if (war.enabled && war.ceasefireFadeTimer != -1 && war.ceasefireFadeTimer <= 0) {
				warIndex.remove(packCoords(war.from.id, war.to.id));
				wars.remove(i);
			} else if (!war.enabled) {
				// changed becomes true when any running war involves the player's colour.
				if (changed || (selected != -1 &&
						(war.from.id == selected || war.to.id == selected)))
					changed = true;
			}
		}
		if (selected != -1) dirty = changed;

		// Drain chunkQueue into chunkChanges
		ConcurrentLinkedDeque<Long> cq = chunkQueue;
		if (!cq.isEmpty()) {
			int drained = 0;
			// At most 40 chunk keys per frame move to chunkChanges, spreading redraw work across
			// frames.
			while (drained < 40 && !cq.isEmpty()) {
				Long key = cq.poll();
				if (key != null) { chunkChanges.add(key); drained++; }
			}
		}
		animTime += dt;
		if (animTime >= 5f) {
			animTime = 0;
			animating = false;
			try {
				ConcurrentHashMap countryMap = GameManager.getInstance().countries;
				if (countryMap != null) {
					for (Object o : countryMap.values()) {
						Country cd = (Country)o;
						if (cd != null && cd.nuclearWeapons > 0) { animating = true; break; }
					}
				}
			} catch (Exception ignored) {}
		}

		processEncirclements();

		// ── Local visual simulation (suppressDeltas == true) ──
		if (suppressDeltas) {
			combatTick += dt;
			// Clients run the wave step on the same 0.1 s clock, but land gains use 0.5 per unit
			// of strength and sea gains 0.8, capped at 1, and owners never change here.
			if (combatTick >= 0.1f && !busy) {
				combatTick %= 0.1f;
				if (!wars.isEmpty()) {
					blockedColors.clear();
					for (War war : wars) {
						if (war.peaceOffered || war.ceasefireActive || war.enabled) {
							int fId = war.from.id;
							int tId = war.to.id;
							blockedColors.add(packCoords(fId, tId));
						}
					}

					cells2.clear();

					for (CombatModifier wave : waves) {
						if (!wave.advance()) {
							cells2.add(wave);
							continue;
						}
						int fId5 = wave.width;
						int tId5 = wave.height;
						if (blockedColors.contains(packCoords(fId5, tId5))) {
							continue; // Skip waves whose war pair is blocked
						}
						float r5 = wave.radius;
						int c = (int)Math.ceil(r5);
						int x0 = Math.max(0, wave.startX - c);
						int x1 = Math.min(width - 1, wave.startX + c);
						int y0 = Math.max(0, wave.startY - c);
						int y1 = Math.min(height - 1, wave.startY + c);
						float r5sq = r5 * r5;
						float b5sc = wave.strength;
						for (int y = y0; y <= y1; y++) {
							for (int x = x0; x <= x1; x++) {
								// t is the naval-layer owner, which naval waves test against the
								// two sides.
								int t = ownerGrid[y][x];
								float dx5 = x - wave.startX, dy5 = y - wave.startY;
								float d2;
								if ((d2 = dx5 * dx5 + dy5 * dy5) <= r5sq) {
									// Falloff: full strength at the centre, zero beyond the core radius
									float floll;
									if (d2 > wave.coreRadiusSq) floll = 0;
									else {
										float soll1 = 1.0f - d2 / wave.coreRadiusSq;
										floll = soll1 * (b5sc * soll1);
									}
									if (floll < 0.001f) continue;

									if (!wave.isNaval) {
										// ── LAND targets ──
										if (landMask[y][x] != 0) {
											int ow = ownerGrid2[y][x];
											if (ow != fId5) {
												if (touchesOwner(x, y, fId5)) {
													float o = strengths[y][x];
													int cl = claimGrid[y][x];
													if (cl == fId5) {
														strengths[y][x] = Math.min(1.0f, o + floll * 0.1f * 5.0f);
													} else if (cl == -1) {
														claimGrid[y][x] = fId5;
														strengths[y][x] = Math.min(1.0f, floll * 0.1f * 5.0f);
													} else {
														strengths[y][x] -= floll * 0.1f * 5.0f;
														if (strengths[y][x] <= 0) {
															claimGrid[y][x] = fId5;
															strengths[y][x] = Math.abs(strengths[y][x]);
														}
													}
													if (Math.abs(strengths[y][x] - o) > 0.02f) {
														markTileDirty(x, y);
													}
												}
											} else if (ow == fId5 && claimGrid[y][x] == tId5) {
												float o = strengths[y][x];
												if (o > 0.01f) {
													// Fast drain of the enemy's claim
													strengths[y][x] = Math.max(0, o - floll * 0.1f * 15.0f);
													if (strengths[y][x] < 0.01f) {
														strengths[y][x] = 0;
														claimGrid[y][x] = -1;
													}
													if (Math.abs(strengths[y][x] - o) > 0.02f) {
														markTileDirty(x, y);
													}
												}
											}
										}
									} else {
										// ── WATER filling ──
										if (t == tId5) {
											// Enemy water target
											int claim = claimGrid[y][x];
											if (claim != fId5 && !touchesOwner(x, y, fId5)) continue;
											float o = strengths[y][x];
											
											float bMod = mapData != null ? mapData.getMovementMultiplier(x, y) : 1.0f;
											if (claim == fId5) {
												strengths[y][x] = Math.min(1.0f, strengths[y][x] + floll * 0.1f * 8.0f * bMod);
											} else if (claim == -1) {
												claimGrid[y][x] = fId5;
												strengths[y][x] = Math.min(1.0f, floll * 0.1f * 8.0f * bMod);
											} else {
												strengths[y][x] -= floll * 0.1f * 8.0f * bMod;
												if (strengths[y][x] <= 0) {
													claimGrid[y][x] = fId5;
													strengths[y][x] = Math.abs(strengths[y][x]);
												}
											}
											if (Math.abs(strengths[y][x] - o) > 0.02f) {
												markTileDirty(x, y);
											}
										} else if (t == fId5 && claimGrid[y][x] == tId5) {
											float o = strengths[y][x];
											if (o > 0.01f) {
												// Fast water drain
												strengths[y][x] = Math.max(0, o - floll * 0.1f * 15.0f);
												if (strengths[y][x] < 0.01f) {
													strengths[y][x] = 0;
													claimGrid[y][x] = -1;
												}
												if (Math.abs(strengths[y][x] - o) > 0.02f) {
													markTileDirty(x, y);
												}
											}
										}
									}
								}
							}
						}
					}
					if (!cells2.isEmpty()) {
						for (CombatModifier wave : cells2) wave.removed = true;
						int w = 0;
						for (int w1 = 0; w1 < waves.size(); w1++) {
							if (!waves.get(w1).removed) {
								if (w != w1) waves.set(w, waves.get(w1));
								w++;
							}
						}
						while (waves.size() > w) waves.remove(waves.size() - 1);
					}

					// ── Natural decay of control in dirty chunks ──
					for (Long chunkKey : dirtyChunks) {
						int ddX15 = (int) (chunkKey >> 32); // Upper 32 bits
						int ddY15 = (int) (chunkKey & 0xffffffffL); // Lower 32 bits
						int sx = ddX15 * 64, sy = ddY15 * 64;
						int ex5 = Math.min(sx + 64, width);
						int ey5 = Math.min(sy + 64, height);

						for (int y = sy; y < ey5; y++) {
							for (int x = sx; x < ex5; x++) {
								float s = strengths[y][x];
								// Client decay is 0.985 per combat step, and claims under 0.01 are
								// dropped.
								if (s > 0.001f && (strengths[y][x] = s * 0.985f) < 0.01f) {
									strengths[y][x] = 0;
									claimGrid[y][x] = -1;
								}
							}
						}
					}
				}
			}
			// Client agents move but never spawn waves.
			for (PathAgent agent : effects) {
				agent.move(dt, this, width, height);
			}

			// ── Dirty chunk change detection ──
			chunkRefreshTimer += dt;
			if (chunkRefreshTimer >= 0.3f) {
				chunkRefreshTimer = 0;
				refreshChunkStates();
			}

			// Periodic diagnostic logging
			int metricsSuppress = ScreenMetrics.stamp;
			logTimer += dt;
			if (logTimer >= 2.0f) {
				logTimer = 0;
				AppContext.log.log("WarManager", "[CLIENT] active wars: " + wars.size() + ", active waves: " + waves.size() + ", chunks with control: " + dirtyChunks.size());
			}
			return;
		}
		// ── Normal host-side simulation (suppressDeltas == false) ──
		int metricsStats8 = ScreenMetrics.stamp;
		long currentTime1 = System.nanoTime();
		// angle grows by dt each frame; updateWars and the win checks read it as the war's
		// duration.
		for (int i2 = 0; i2 < wars.size(); i2++) {
			War war = wars.get(i2);
			if (war.enabled) continue;
			war.angle += dt;
			// While a peace offer is open, the war's waves are removed every frame.
			if (war.peaceOffered) {
				int fId3 = war.from.id;
				int tId3 = war.to.id;
				RemoveUtils.removeMatchingC(waves, new CountryChangeEvent(fId3, tId3, 2));
			} else {
				// Update army orders
				for (ArmyOrder event : war.events) {
					if (event.done) continue;
					// An order rerolls its type when its timer runs out, then waits 8 to 16
					// seconds. Example for a path of 5 or more cells: a roll of 0.5 gives ENCIRCLE
					// and 0.97 gives DEFEND; shorter paths never get DEFEND.
					if ((event.timer -= dt) > 0) continue;
					int engaged = event.path.size();
					float rng = MathUtil.random.nextFloat();
					ArmyOrder.OrderType t = engaged >= 5 ?
							(rng < 0.05f ? ArmyOrder.OrderType.PUSH : rng < 0.35f ? ArmyOrder.OrderType.THRUST
									: rng < 0.95f ? ArmyOrder.OrderType.ENCIRCLE : ArmyOrder.OrderType.DEFEND)
							: (rng < 0.05f ? ArmyOrder.OrderType.PUSH : rng < 0.4f ? ArmyOrder.OrderType.THRUST : ArmyOrder.OrderType.ENCIRCLE);
					event.type = t;
					event.timer = 12 + MathUtil.randomRange(-4.0f, 4.0f);
				}
				// Advance wave fronts only if not paused
				boolean peaceDeal = GameManager.getInstance() != null ? GameManager.getInstance().hostOnly : false;
				// Passive sides and host-only mode generate no waves.
				if (!war.from.passive && !peaceDeal) {
					retargetFront(war, war.from.id, true, dt);
					generateWaves(war, war.from.id, war.to.id, dt);
				}
				if (!war.to.passive && !peaceDeal) {
					retargetFront(war, war.to.id, false, dt);
					generateWaves(war, war.to.id, war.from.id, dt);
				}
			}
		}
		int metricsStats81 = ScreenMetrics.stamp;
		long metricsStart12 = System.nanoTime();
		// AI pipeline — runs on a fixed 2-second cycle
		aiTimer += dt;
		if (aiTimer >= 2.0f) {
			aiTimer = 0;
			// The AI rebuild gets copies of each running war's pair and orders, so the task works
			// on its own lists.
			if (pendingAiRequests > 0 && !rebuilding) {
				rebuilding = true;
				ArrayList<int[]> localWarPairs = new ArrayList<>();
				HashMap<Long, ArrayList<ArmyOrder>> localWarEvents = new HashMap<>();
				for (War war : wars) {
					if (war.enabled) continue;
					int rfId = war.from.id, rtId = war.to.id;
					localWarPairs.add(new int[]{rfId, rtId});
					localWarEvents.put(packCoords(rfId, rtId), new ArrayList<>(war.events));
				}
				executor.execute(new FrontRebuildTask(this, localWarPairs, localWarEvents));
			}
			pendingAiRequests = 0;
		}
		// Battle simulation tick
		combatTick += dt;
		// Combat ticks wait while peace work is busy, and the remainder of combatTick carries
		// over.
		if (combatTick >= COMBAT_TICK && !busy) {
			combatTick %= COMBAT_TICK;
			captureCount = 0;
			tick();
		}

		// Diagnostic: Measure tick execution time
		int metricsStats144 = ScreenMetrics.stamp;
		long metricsTick = System.nanoTime();
		// Async battles
		battleTimer += dt;
		// Example: 7 wars give max(1, 2) = 2, so battles every 3 seconds.
		float battleInterval = Math.min(3, Math.max(1, wars.size() / 3)) * 1.5f;
		if (battleTimer >= battleInterval) {
			battleTimer = 0;
			if (!battleRunning) {
				ArrayList<int[]> embedded = new ArrayList<>();
				for (War war : wars)
					if (!war.enabled && !war.peaceOffered && !war.ceasefireActive)
						embedded.add(new int[]{war.from.id, war.to.id});
				if (!embedded.isEmpty()) {
					battleRunning = true;
					executor.execute(new DispatchTask(this, 0, embedded));
				}
			}
		}
		// Naval routes, interval scales with war count
		int navInterval = 30 + (wars.size() * 5);
		// Example: 4 wars give an interval of 50 ticks.
		if (tickCount % navInterval == 0) {
			computeNavalRoutes();
		}
		{
			// Path agents tick
			Iterator<PathAgent> agentIt = effects.iterator();
			while (agentIt.hasNext()) {
				PathAgent agent = agentIt.next();
				// move returning false drops the agent; otherwise it reached its target, and on a
				// cell of the target colour it becomes a wave there, scaled by the attacker's
				// multipliers and the terrain's defence bonus.
				if (!agent.move(dt, this, width, height)) {
					agentIt.remove();
					continue;
				}
				// Agent reached its target: spawn a wave there
				int lX = (int) agent.posX;
				int lY = (int) agent.posY;
					int ht = getTileOwner(lX, lY);
				if (ht == agent.teamColor) {
					CellInfo attStats = (CellInfo) countries.get(agent.ownerColor);
				float aSc = 1.0f; // scale
				float rSc = 1.0f; // range
				if (attStats != null) {
					Country attD = (Country) GameManager.getInstance().countries.get(attStats.key);
					if (attD != null) {
						aSc = attD.getCombatPowerMultiplier();
						rSc = attD.getWaveRadiusMultiplier();
					}
				}
				float scale = aSc * 0.092f * 1.4f;
				float range = rSc * 1.955f;
				if (mapData != null) {
					// A defence bonus of 20 halves both scale and range; bonuses below 5 are
					// treated as 5, which doubles them.
					float fm = mapData.getTerrainAt(lX, lY).defenseBonus / 10f;
					scale /= Math.max(0.5f, fm);
					range /= Math.max(0.5f, fm);
				}
				waves.add(new CombatModifier(lX, lY, agent.ownerColor, agent.teamColor, range, scale, 5.0f));
				agentIt.remove();
				}
			}
		}
		// Periodic recompute every 3 seconds
			if ((elapsed += dt) >= 3) {
			elapsed = 0;
			// Every 3 seconds component counts are refreshed, and markers matching
			// TerritoryPredicate are removed from each marker list.
			captureEncircled();
			RemoveUtils.removeMatchingCow(armies, new TerritoryPredicate(this, 0));
			RemoveUtils.removeMatchingCow(clickMarkersFallback, new TerritoryPredicate(this, 1));
			RemoveUtils.removeMatchingCow(bases, new TerritoryPredicate(this, 2));
		}
		// Simple launcher timers
		for (int i2 = 0; i2 < clickMarkersFallback.size(); i2++) {
			Launcher l = clickMarkersFallback.get(i2);
			// A launcher regains one launch per 30 seconds while any are used.
			if (l.launchesUsed > 0) {
				l.reloadTimer += dt;
				if (l.reloadTimer >= 30f) {
					l.reloadTimer -= 30f;
					l.launchesUsed--;
				}
			} else {
				l.reloadTimer = 0;
			}
		}
		for (int i2 = 0; i2 < bases.size(); i2++) {
			Cannon cnn = bases.get(i2);
			if (cnn.reloadTimer > 0) {
				cnn.reloadTimer -= dt;
				if (cnn.reloadTimer < 0f) cnn.reloadTimer = 0f;
			}
		}

		// ── Dirty chunk change detection ──
		chunkRefreshTimer += dt;
		if (chunkRefreshTimer >= 0.3f) {
			chunkRefreshTimer = 0;
			refreshChunkStates();
		}

		// Diagnostic: Measure total update time
		int metricsStats233 = ScreenMetrics.stamp;
		long metricsEnd = System.nanoTime();
		long updateMs = (metricsEnd - currentTime1) / 1_000_000;
		long aiMs = (metricsStart12 - currentTime1) / 1_000_000;
		long battleMs = (metricsTick - metricsStart12) / 1_000_000;
		long moveMs = (metricsEnd - metricsTick) / 1_000_000;

		// Periodic diagnostic logging
		logTimer += dt;
		if (logTimer >= 2.0f) {
			logTimer = 0;
			FloodFill front = cells;
			int frontSize;
			synchronized (front) {
				frontSize = front.queueSize;
			}
			AppContext.log.log("WarManager", "Active front: " + frontSize + ", waves: " + waves.size() + ", captures last tick: " + captureCount + ", deltas pending: " + deltaCount.get() + ", active wars: " + wars.size() + ", chunks: " + dirtyChunks.size() + " [HOST]");
		}
		if (updateMs >= 4) {
			AppContext.log.log("WarManager", "SLOW update: " + updateMs + "ms (AI=" + aiMs + "ms, battles=" + battleMs + "ms, rest=" + moveMs + "ms) waves=" + waves.size() + " chunks=" + dirtyChunks.size());
		}

		// ── Win condition / auto-peace ─────────────────
		if (busy) return;
		try {
			for (int i2 = 0; i2 < wars.size(); i2++) {
				War war = wars.get(i2);
				if (war.enabled || war.peaceOffered) continue;
				int toReg = Math.max(1, war.to.originalPixels);
				int fromReg = Math.max(1, war.from.originalPixels);
				// Progress is the attacker's captures over the defender's original size, minus the
				// defender's captures over the attacker's. Example: 600 of 2000 and 100 of 1000
				// give 0.3 − 0.1 = 0.2.
				float progress = (float) war.hitCounter.count / toReg
						- (float) war.missCounter.count / fromReg;
				war.speed = progress;
				war.hovered = progress > 0;
				// No auto-resolution during the first 15 days or in player wars.
				if (war.angle < 15f) continue;

				// If either country is player-controlled, do NOT auto-resolve
				if (humanColors.contains(war.from.id) || humanColors.contains(war.to.id)) continue;
				// Require a 60% advantage to trigger auto-resolution
				if (progress >= 0.6f || progress <= -0.6f) {
					signPeace(war, 0);
					CellInfo winning = war.speed > 0 ? war.from : war.to;
					CellInfo losing = war.speed > 0 ? war.to : war.from;
					AppContext.log.log("WarManager", winning.tag + " WINS vs " + losing.tag);
				}
			}
			if ((accumulatedTime += dt) >= 2f) {
				accumulatedTime = 0;
				updateWars();
			}
		} catch (Exception e) {
			ErrorLog.report(e, new StringBuilder("Win condition / auto-peace check failed: "), AppContext.log, "WarManager");
		}
	}

	/**
	 * Returns a snapshot of all dirty nations since last drain, and resets the tracker.
	 */
	public final HashSet<Integer> drainEnds() {
		HashSet<Integer> dirty = new HashSet<>(changedNations);
		changedNations.clear();
		// Record the current values as the new baseline
		for (Integer nid : dirty) {
			CellInfo d = (CellInfo) countries.get(nid);
			// A colour without a template keeps its old baseline.
			if (d != null) baselineStrength.put(nid, d.pixels);
		}
		return dirty;
	}


    // Counts down the side's retarget timer and, once it runs out, picks a new front target for that side.
    public final void retargetFront(War w, int countryId, boolean attacker, float interval) {
        // interval is the frame time taken off the side's timer.
        float t = (attacker ? w.attackerRetargetTimer : w.defenderRetargetTimer) - interval;
        if (t <= 0.0F) {
            ArrayList land = landFronts;
            land.clear();
            ArrayList candidates = candidateFronts;
            candidates.clear();

            for (ArmyOrder o2 : (ArrayList<ArmyOrder>) w.events) {
                if (o2.ownerId == countryId) {
                    candidates.add(o2);
                    if (o2.type != ArmyOrder.OrderType.NAVAL_INVASION) {
                        land.add(o2);
                    }
                }
            }
            // 90% pick land-only if any, 10% pick any (including naval)
            ArrayList pool = land;
            if (pool.isEmpty() || !(MathUtil.random.nextFloat() < 0.9F)) {
                pool = candidates;
            }
            if (!pool.isEmpty()) {
                // 60% min-path bias, else uniform
                ArmyOrder best;
                // The shortest non-empty path wins in the min-path case.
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
                    w.minSpeed = best.x;
                    w.maxSpeed = best.y;
                } else {
                    w.minRange = best.x;
                    w.maxRange = best.y;
                }
            }

            // schedule next retarget
            t = MathUtil.randomRange(8.0F, 12.0F);
        }
        if (attacker) {
            w.attackerRetargetTimer = t;
        } else {
            w.defenderRetargetTimer = t;
        }
    }

    // Drops naval pixels that touch no own land, border enemy-controlled sea and have at most one friendly neighbour.
    public final void pruneExposedNavalPixels() {
        List list = null;
        for (Map.Entry entry : (Set<Map.Entry>) borderCells.entrySet()) {
            int countryId = (Integer) entry.getKey();
            Set pixels = (Set) entry.getValue();
            if (pixels != null && !pixels.isEmpty()) {
                pixelLoop:
                for (Long key : (Set<Long>) pixels) {
                    long packed = key;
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
                            if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                                int zone = regionGrid[ny][nx];
                                // A naval cell next to this side's own land is kept at once.
                                if (zone == 0 && ownerGrid2[ny][nx] == countryId) {
                                    continue pixelLoop;
                                }
                                if (zone > 0 && ownerGrid[ny][nx] != countryId) {
                                    exposed = true;
                                }
                                // friendly counts neighbours this side holds in the naval layer or
                                // as own land.
                                if (ownerGrid[ny][nx] == countryId || zone == 0 && ownerGrid2[ny][nx] == countryId) {
                                    friendly++;
                                }
                            }
                        }
                        if (exposed && friendly <= 1) {
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            list.add(Long.valueOf((long) x << 32 | y & 0xffffffffL));
                        }
                    }
                }
            }
        }
        // Cells are collected first and cleared afterwards, because setTileColor edits the sets
        // being walked.
        if (list != null) {
            for (Long key : (List<Long>) list) {
                long packed = key;
                int x = (int) (packed >> 32);
                int y = (int) (packed & 0xffffffffL);
                setTileColor(x, y, -1);
                markTileDirty(x, y);
            }
        }
    }

    /**
     * Starts a war and returns it, or null when the colours are equal or -1, peace work is busy,
     * either lacks a template, they share an alliance, a war between them is listed, or the
     * cooldown runs. A puppet and its master are separated first. The war is registered, both
     * sides flagged, fronts started through RegionMergeTask and RegionMergeRedrawTask, relations
     * set to -100, and the player may be asked to join.
     */
    public final War declareWar(int attackerId, int defenderId, String reason) {
        if (attackerId == defenderId) {
            return null;
        }
        if (attackerId != -1 && defenderId != -1) {
            if (busy) {
                Platform.log.log("WarManager", "Cannot declare war \u2014 peace work in progress");
                return null;
            }
            CountryTemplate attacker = (CountryTemplate) countries.get(attackerId);
            CountryTemplate defender = (CountryTemplate) countries.get(defenderId);
            if (attacker != null && defender != null) {
                Country attackerCountry = (Country) GameManager.getInstance().countries.get(attacker.key);
                Country defenderCountry = (Country) GameManager.getInstance().countries.get(defender.key);
                if (attackerCountry != null && defenderCountry != null) {
                    // A war between a puppet and its master ends the puppet relation first
                    boolean defenderIsPuppet = defenderCountry.isPuppet()
                            && attacker.key.equals(defenderCountry.getPuppetMasterName());
                    boolean attackerIsPuppet = attackerCountry.isPuppet()
                            && defender.key.equals(attackerCountry.getPuppetMasterName());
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
                        && attackerCountry.isInSameAlliance(defender.key, GameManager.getInstance().countries)) {
                    Platform.log.log("WarManager", "Cannot declare war \u2014 countries are in the same alliance");
                    return null;
                }
                // Ended wars still in the list also block a new declaration.
                for (War existing : (ArrayList<War>) wars) {
                    int existingAttackerId = existing.from.id;
                    if (existingAttackerId == attackerId && existing.to.id == defenderId
                            || existingAttackerId == defenderId && existing.to.id == attackerId) {
                        return null;
                    }
                }
                if (isPeaceCooldownActive(attackerId, defenderId)) {
                    Platform.log.log("WarManager", "Cannot declare war \u2014 peace cooldown active");
                    return null;
                }
                getCoalition(attackerId);
                War war = new War(attacker, defender);
                war.uniqueId = nextId++;
                war.label = reason;
                wars.add(war);
                long pair = packCoords(attackerId, defenderId);
                warIndex.put(pair, war);
                refreshCountry(attackerId);
                refreshCountry(defenderId);
                if (!armyMap.containsKey(attackerId)) {
                    armyMap.put(attackerId, 1);
                }
                if (!armyMap.containsKey(defenderId)) {
                    armyMap.put(defenderId, 1);
                }
                RegionMergeTask task = new RegionMergeTask(this, attackerId, defenderId);
                executor.execute(task);
                lruCache.remove(Integer.valueOf(attackerId));
                lruCache.remove(Integer.valueOf(defenderId));
                activeCountries.add(attackerId);
                activeCountries.add(defenderId);
                Platform.log.postRunnable(new RegionMergeRedrawTask(attackerId, defenderId, war, this));
                battleCounts.put(pair, new int[]{0, 0});
                Country defenderState = (Country) GameManager.getInstance().countries.get(defender.key);
                if (attackerCountry != null && defenderState != null) {
                    attackerCountry.setAiRelation(defender.key, -100);
                    defenderState.setAiRelation(attacker.key, -100);
                    Country player = GameManager.getInstance().playerCountry;
                    String playerName;
                    if (player != null) {
                        playerName = player.getName();
                    } else {
                        playerName = null;
                    }
                    if (playerName != null) {
                        if (attacker.key.equals(playerName)) {
                            defenderState.syncPlayerRelation(-100);
                            activeWar = war;
                            // A war involving the player drops game speed back to 1.
                            if (GameManager.getInstance().gameSpeed > 1) {
                                GameManager.getInstance().gameSpeed = 1;
                            }
                        } else if (defender.key.equals(playerName)) {
                            attackerCountry.syncPlayerRelation(-100);
                            activeWar = war;
                            if (GameManager.getInstance().gameSpeed > 1) {
                                GameManager.getInstance().gameSpeed = 1;
                            }
                            SoundManager.getInstance().play(SoundManager.SoundType.WAR_DECLARE);
                            HapticRandom.getInstance().vibrate(1);
                        } else if (selected != -1) {
                            // The player is asked to join when an ally or puppet of theirs is attacked
                            boolean isAlly = playerName.equals(defenderState.allyOfCountryName);
                            boolean isPuppet;
                            if (defenderState.isPuppet && playerName.equals(defenderState.puppetMasterName)) {
                                isPuppet = true;
                            } else {
                                isPuppet = false;
                            }
                            // The join prompt only appears when no other prompt is pending.
                            if ((isAlly || isPuppet) && pendingTask == null) {
                                ActionEntry prompt = new ActionEntry();
                                prompt.kind = 0;
                                prompt.label = defender.getDisplayName();
                                prompt.tag = attacker.getDisplayName();
                                int playerId = selected;
                                prompt.onAccept = new AllyDefenseTask(this, playerId, attackerId, defender);
                                prompt.onCancel = new BreakAllianceTask(defender, isAlly, isPuppet);
                                pendingTask = prompt;
                            }
                        }
                    }
                }
                com.badlogic.gdx.backends.android.AndroidApplication log = Platform.log;
                StringBuilder builder = new StringBuilder("WAR: ").append(attacker.key).append(" vs ")
                        .append(defender.key).append(" (");
                FloodFill front = cells;
                int activeFrontPixels;
                synchronized (front) {
                    activeFrontPixels = front.filledCount;
                }
                log.log("WarManager",
                        builder.append(activeFrontPixels).append(" active front pixels, ").append(war.events.size())
                        .append(" front segments)").toString());
                int attackerLand = 0;
                int attackerNaval = 0;
                int defenderLand = 0;
                int defenderNaval = 0;
                for (ArmyOrder order : (ArrayList<ArmyOrder>) war.events) {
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
                Platform.log.log("WarManager",
                        "  FRONTS: attacker(" + attacker.key + ") land=" + attackerLand + " naval=" + attackerNaval
                        + " | defender(" + defender.key + ") land=" + defenderLand + " naval=" + defenderNaval
                        + " | attacker.isPlayer=" + attacker.humanControlled + " defender.isPlayer=" + defender.humanControlled);
                return war;
            }
        }
        return null;
    }

    /**
     * Cancels background work, stops the executor and releases every grid and cache; the object
     * cannot run again because its grids are null. The thread-local grids are removed only for the
     * calling thread.
     */
    public final void dispose() {
        cancelled = true;
        executor.shutdownNow();
        deferredColors.clear();
        INT_GRID_LOCAL.remove();
        ONE_LOCAL.remove();
        cellsByColor.clear();
        borderCells.clear();
        lruCache.clear();
        activeCountries.clear();
        borderCells.clear();
        changedColors.clear();
        wars.clear();
        warIndex.clear();
        cells2.clear();
        history.clear();
        battleCounts.clear();
        peaceTimes.clear();
        waves.clear();
        dirtyColors.clear();
        chunkQueue.clear();
        encirclementQueue.clear();
        centroids.clear();
        adjacentRegions.clear();
        bordersByNation = new HashMap<>();
        rebuilding = false;
        armyMap.clear();
        baselineStrength.clear();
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
        floodQueue = null;
        routeParents = null;
        routeVisited = null;
        reusableIds = null;
        scratchGrid = null;
        ownerGrid2 = null;
        baseGrid = null;
        strengths = null;
        claimGrid = null;
        ownerGrid = null;
        contested = null;
        regionGrid = null;
        countries = null;
        mapData = null;
        cells = null;
    }

    // Applies queued encirclement captures, at most 500 pixels per call, spread over several frames.
    public final void processEncirclements() {
        if (encirclementQueue.isEmpty()) {
            return;
        }
        int budget = 500;
        while (budget > 0) {
            Capture capture = (Capture) encirclementQueue.peek();
            if (capture == null) {
                break;
            }
            IntArray pixels = capture.node;
            // Example: a 1200-pixel pocket is applied as 500, 500 and 200 over three calls.
            int end = Math.min(capture.cursor + budget, pixels.size);
            int minX = width;
            int minY = height;
            int idx = capture.cursor;
            int maxX = 0;
            int maxY = 0;
            for (; idx < end; idx++) {
                int packed = pixels.get(idx);
                int px = packed >> 16;
                int py = packed & 0xffff;
                int captorId = capture.fromId;
                int victimId = capture.column;
                int[] row = ownerGrid2[py];
                // Pixels no longer held by the victim are skipped but still widen the box.
                if (row[px] == victimId) {
                    row[px] = captorId;
                    long key = packCell(px, py);
                    HashMap byCountry = cellsByColor;
                    Set victimPixels = (Set) byCountry.get(victimId);
                    if (victimPixels != null) {
                        victimPixels.remove(key);
                    }
                    ((Set) byCountry.computeIfAbsent(captorId, id -> new HashSet<>())).add(key);
                    int[][] zones = regionGrid;
                    if (zones != null) {
                        // First neighbouring sea zone, checked left, right, up, down
                        int zone = -1;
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
                            HashMap adjacency = adjacentRegions;
                            Set captorZones = (Set) adjacency.get(captorId);
                            if (captorZones == null) {
                                captorZones = new HashSet<>();
                                adjacency.put(captorId, captorZones);
                            }
                            captorZones.add(zone);
                        }
                    }
                    strengths[py][px] = 0.0F;
                    claimGrid[py][px] = -1;
                    setTileColor(px, py, -1);
                    contested[py][px] = tickCount;
                    CountryTemplate victim = (CountryTemplate) countries.get(victimId);
                    CountryTemplate captor = (CountryTemplate) countries.get(captorId);
                    if (victim != null) {
                        victim.pixels--;
                    }
                    if (captor != null) {
                        captor.pixels++;
                    }
                    try {
                        Country player = GameManager.getInstance().playerCountry;
                        if (player != null && captor != null && player.getName().equals(captor.key)) {
                            Statistics stats = Statistics.load();
                            stats.provincesConquered++;
                            stats.dirty = true;
                        }
                    } catch (Exception ignored) {}
                    long pair = packCoords(captorId, victimId);
                    int[] counts = battleCounts.get(pair);
                    if (counts != null) {
                        War war = warIndex.get(pair);
                        if (war != null && !war.enabled) {
                            int warAttackerId = war.from.id;
                            Accumulator attackerGains = war.hitCounter;
                            Accumulator defenderGains = war.missCounter;
                            if (warAttackerId == captorId && war.to.id == victimId) {
                                counts[0]++;
                                if (!defenderGains.contains(key)) {
                                    attackerGains.add(key);
                                }
                            } else if (warAttackerId == victimId && war.to.id == captorId) {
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
                    Set<Integer> recolor = changedColors;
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
                    int[] owningRow = claimGrid[row];
                    // Victim claims inside the widened box are cleared.
                    if (owningRow[col] == capture.column) {
                        strengths[row][col] = 0.0F;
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
                cells.floodFrom(col, fromY, renderContext);
                int second = fromY + 1;
                if (second <= toY) {
                    cells.floodFrom(col, second, renderContext);
                }
                cells.floodFrom(col, toY, renderContext);
                int beforeLast = toY - 1;
                if (beforeLast > second) {
                    cells.floodFrom(col, beforeLast, renderContext);
                }
            }
            int innerFromY = fromY + 2;
            int innerToY = toY - 2;
            for (int row = innerFromY; row <= innerToY; row++) {
                cells.floodFrom(fromX, row, renderContext);
                int second = fromX + 1;
                if (second <= toX) {
                    cells.floodFrom(second, row, renderContext);
                }
                cells.floodFrom(toX, row, renderContext);
                int beforeLast = toX - 1;
                if (beforeLast > second) {
                    cells.floodFrom(beforeLast, row, renderContext);
                }
            }
            FloodFill front = cells;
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
                        boolean[] flags = front.visited[row];
                        if (flags[col]) {
                            flags[col] = false;
                            front.filledCount--;
                            int[][] indices = front.queueIndex;
                            int[] indexRow = indices[row];
                            int slot = indexRow[col];
                            indexRow[col] = -1;
                            if (slot >= 0) {
                                int size = front.queueSize;
                                if (slot < size) {
                                    // Swap-remove: the last queue entry moves into the freed slot
                                    // and its index is updated, which keeps the queue dense.
                                    if (slot != --size) {
                                        long[] list = front.queue;
                                        long moved = list[size];
                                        list[slot] = moved;
                                        int movedX = (int) (moved >> 32);
                                        int movedY = (int) (moved & 0xffffffffL);
                                        if (movedX >= 0 && movedX < front.width && movedY >= 0 && movedY < front.height) {
                                            indices[movedY][movedX] = slot;
                                        }
                                    }
                                    front.queueSize = size;
                                }
                            }
                        }
                    }
                }
            }
            budget -= end - capture.cursor;
            capture.cursor = end;
            // An unfinished capture stays at the head of the queue, so the next call resumes it.
            if (end < pixels.size) {
                return;
            }
            // A finished capture leaves the queue, and its result is logged.
            encirclementQueue.poll();
            CountryTemplate captor = (CountryTemplate) countries.get(capture.fromId);
            CountryTemplate victim = (CountryTemplate) countries.get(capture.column);
            long pair = packCoords(capture.fromId, capture.column);
            War war = warIndex.get(pair);
            if (war != null && !war.enabled) {
                Platform.log.log("WarManager",
                        "ENCIRCLEMENT surrender \u2014 no battle casualties for " + pixels.size + " px pocket");
            }
            Platform.log.log("WarManager",
                    new StringBuilder("ENCIRCLEMENT: ").append(captor != null ? captor.key : "?").append(" captured ")
                    .append(pixels.size).append(" encircled pixels from ").append(victim != null ? victim.key : "?")
                    .append(" (batched over ").append((pixels.size + 499) / 500).append(" frames)").toString());
        }
    }



    // ===================== Map set-up, caches and war bookkeeping =====================

    /**
     * Rethrows a Throwable unchanged when it is unchecked, or wrapped in a RuntimeException when
     * it is checked. Written as {@code throw rethrow(t)} so the compiler sees the method end.
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new RuntimeException(t);
    }

    /**
     * True when a cell owned by {@code owner} lies on land whose base (pre-war) colour is
     * {@code baseOwner}, that is when the owner still holds land taken from the other. If the set
     * changes while it is scanned, the answer is true so that the caller syncs at once.
     */
    public final boolean hasBlockingEdge(int owner, int baseOwner) {
        Set cells = (Set) cellsByColor.get(owner);
        int[][] base = baseGrid;
        if (cells == null || base == null) return false;
        try {
            for (Object o : cells) {
                long k = (Long) o;
                int x = (int) (k >> 32), y = (int) (k & 0xFFFFFFFFL);
                // Cells outside the grid are skipped.
                if (y >= 0 && y < height && x >= 0 && x < width && base[y][x] == baseOwner) return true;
            }
        } catch (java.util.ConcurrentModificationException e) {
            return true;
        }
        return false;
    }

    /**
     * Last step of the country registry: each country's starting size, which its losses are
     * measured against, is the pixel count it was created with.
     */
    public final void postProcessCountries() {
        for (CellInfo c : countries.values()) {
            c.originalPixels = c.pixels;
        }
    }

    /**
     * Rebuilds what is derived from the owner grid and the sea: the ocean bodies, each colour's
     * adjacent bodies and, in the background, the neighbour cache. The chunk index is rebuilt on
     * next use.
     */
    public final void rebuildCaches() {
        computeOceanBodies();
        rebuildNeighbours();
        bordersByNation = new HashMap<>();
        scheduleNeighborCacheBuild();
        chunkIndexDirty = true;
    }

    /** Called once the map is built: loads the scenario's terrain and asks for a full redraw. */
    public final void onMapReady() {
        loadTerrain();
        markAllOwnersDirty();
        dirty = true;
    }

    /**
     * Called by the loader after a saved game's grids, wars and captures are restored: the caches
     * follow the restored ownership and every country is redrawn. Terrain was loaded with the map.
     */
    public final void finishLoading() {
        rebuildCaches();
        markAllOwnersDirty();
        dirty = true;
    }

    /**
     * Marks a cell taken in a war that is still running (restored from a save): it counts as
     * captured in this tick, and its chunk is redrawn.
     */
    public final void markCapturedPixel(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height || contested == null) return;
        contested[y][x] = tickCount;
        markTileDirty(x, y);
    }

    /**
     * Bookkeeping for a war added from outside declareWar (a loaded save): both sides count as at
     * war, and the war's fronts are flooded and its attack orders issued on the render thread.
     */
    public final void registerWar(War war, int attackerId, int defenderId) {
        markAtWar(attackerId);
        markAtWar(defenderId);
        AppContext.log.postRunnable(new RegionMergeRedrawTask(attackerId, defenderId, war, this));
    }

    /**
     * Periodic refresh of the connected-component counts of both sides of every running war; the
     * counting runs on the executor and the counts land in armyMap on the render thread.
     */
    public final void captureEncircled() {
        if (cancelled) return;
        // Ended wars and wars missing a side are skipped.
        for (int i = 0; i < wars.size(); i++) {
            War war = wars.get(i);
            if (war.enabled || war.from == null || war.to == null) continue;
            executor.execute(new ComponentCountTask(this, war.from.id, war.to.id));
        }
    }

    /**
     * The colour keys of the countries in {@code colorKey}'s alliance, itself included. A colour
     * without a country gives just itself.
     */
    public final Set<Integer> getCoalition(int colorKey) {
        HashSet<Integer> coalition = new HashSet<>();
        coalition.add(colorKey);
        CellInfo self = countries != null ? countries.get(colorKey) : null;
        if (self == null) return coalition;
        GameManager gm = GameManager.getInstance();
        Country leader = gm.countries.get(self.key);
        if (leader == null) return coalition;
        for (Map.Entry<Integer, CountryTemplate> e : countries.entrySet()) {
            if (e.getKey() == colorKey) continue;
            if (leader.isInSameAlliance(e.getValue().key, gm.countries)) coalition.add(e.getKey());
        }
        return coalition;
    }

    /** A country whose war state changed: it is redrawn and the military view refreshes. */
    public final void refreshCountry(int colorKey) {
        markOwnerDirty(colorKey);
        dirty = true;
    }

    /**
     * Drops the country's cached connectivity grid and flags it for a rebuild, after its cells
     * changed owner outside the simulation (a host's territory delta).
     */
    public final void invalidateCountry(int colorKey) {
        lruCache.remove(Integer.valueOf(colorKey));
        activeCountries.add(colorKey);
    }

    /** After a batch of ownership changes: the chunk index and the neighbour cache follow it. */
    public final void onTerritoryChanged() {
        chunkIndexDirty = true;
        scheduleNeighborCacheBuild();
    }

    /**
     * Stops the fighting between two colours (a ceasefire or a war that ended on the host): their
     * waves and path agents go, in either direction.
     */
    public final void stopFighting(int a, int b) {
        RemoveUtils.removeMatchingC(waves, new CountryChangeEvent(a, b, 1));
        RemoveUtils.removeMatchingC(effects, new CountryChangeEvent(a, b, 0));
    }

    /**
     * A country that entered a war: it gets a component count if it has none, its connectivity
     * grid is rebuilt, and it is redrawn.
     */
    public final void markAtWar(int colorKey) {
        if (!armyMap.containsKey(colorKey)) {
            armyMap.put(colorKey, 1);
        }
        invalidateCountry(colorKey);
        markOwnerDirty(colorKey);
    }

    /**
     * One war between two countries: {@code from} is the attacker, {@code to} the defender.
     * speed is the war's progress (positive while the attacker leads), angle its duration in
     * days, hovered whether the attacker won (or leads), enabled that the war has ended.
     * peaceOffered freezes the fighting while a peace offer is open, finished marks an offer the
     * player has to review, and ceasefireActive/ceasefireTimer/ceasefireStatus/ceasefireFadeTimer
     * drive the treaty overlay after peace is signed. selected marks a rebellion, with the rebel
     * colour in selectedIndex, the parent colour in targetIndex and the parent's old name in tag.
     * hitCounter and missCounter hold the pixels the attacker and the defender captured, events
     * the war's battle fronts (ArmyOrders). minSpeed/maxSpeed and minRange/maxRange are the
     * attacker's and the defender's current front anchor (x, y), -1 when none is chosen.
     * label is the i18n key of the reason the war was declared for, or null.
     */
    public static final class War {
        public int uniqueId;
        public String label;
        public CellInfo from, to;
        public float speed;
        /**
         * The front anchors start at -1, meaning no anchor is chosen yet.
         */
        public float minSpeed = -1f, maxSpeed = -1f;
        public float minRange= -1f, maxRange = -1f;
        public float attackerRetargetTimer = 0f;
        public boolean enabled, hovered;
        public float angle, peaceCooldown = 0f;

        public float defenderRetargetTimer = 0f;
        /**
         * Casualty and equipment totals added by resolveBattle.
         */
        public long attackerCasualties = 0L, defenderCasualties = 0L, attackerEquipLoss = 0L, defenderEquipLoss = 0L;
        public final ArrayList<ArmyOrder> events = new ArrayList<>();
        public final Accumulator hitCounter  = new Accumulator();
        public final Accumulator missCounter = new Accumulator();
        /**
         * targetIds holds cells moved by transferPixels; visitedIds holds cells whose base owner
         * was the loser at the first transfer.
         */
        public final HashSet targetIds  = new HashSet<>();
        public final HashSet visitedIds = new HashSet<>();
        public boolean peaceOffered=false, finished=false, paused=false, dirty=false, ceasefireActive=false, selected=false;

        public float ceasefireTimer=0f, ceasefireFadeTimer=-1f; public String ceasefireStatus=""; public int selectedIndex=-1;
        public int targetIndex=-1; public String tag=null;

        public War(CellInfo from, CellInfo to) { this.from = from; this.to = to; this.speed = 0f; this.enabled = false; this.hovered = false; this.angle = 0f; }
    }

    /**
     * Fort marker: clicks set its level and plannedClicks the target while planned or building;
     * its level sets the defence fraction that shrinks enemy waves in tick.
     */
    public static class ClickMarker {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float demolishTimer = 0f;
        public boolean planned = false;
        public int plannedClicks;
        public boolean building;
        public float buildTimer;
        public static final float DEMOLISH_DURATION = 5.0f;

        public ClickMarker() {
            this.plannedClicks = 0;
            this.building = false;
            this.buildTimer = 0f;
        }

        public ClickMarker(int x, int y, int ownerColorKey, int clicks) {
            this.building = false; this.buildTimer = 0f;
            this.x = x; this.y = y; this.ownerColorKey = ownerColorKey; this.clicks = clicks;
            this.plannedClicks = clicks;
        }

        /**
         * Example: 120 clicks is level 4.
         */
        public int getLevel() {
            if (clicks >= 1000) return 10;
            if (clicks >= 800)  return 9;
            if (clicks >= 600)  return 8;
            if (clicks >= 400)  return 7;
            if (clicks >= 250)  return 6;
            if (clicks >= 150)  return 5;
            if (clicks >= 100)  return 4;
            if (clicks >= 60)   return 3;
            if (clicks >= 30)   return 2;
            if (clicks >= 10)   return 1;
            return 0;
        }

        public int getPlannedLevel() {
            if (plannedClicks >= 1000) return 10;
            if (plannedClicks >= 800)  return 9;
            if (plannedClicks >= 600)  return 8;
            if (plannedClicks >= 400)  return 7;
            if (plannedClicks >= 250)  return 6;
            if (plannedClicks >= 150)  return 5;
            if (plannedClicks >= 100)  return 4;
            if (plannedClicks >= 60)   return 3;
            if (plannedClicks >= 30)   return 2;
            if (plannedClicks >= 10)   return 1;
            return 0;
        }

        /** Progression de construction 0.0-1.0 */
        public float getBuildProgress() {
            // Progress is clicks over the planned target, capped at 1, and 0 when not building.
            if (!building || plannedClicks <= 0) return 0f;
            return Math.min(1f, (float) clicks / plannedClicks);
        }

        public boolean isDemolishing() { return demolishTimer > 0f; }
        public float getDemolishProgress() { return Math.min(demolishTimer / DEMOLISH_DURATION, 1f); }

        /** Pouvoir défensif 0.0 à 0.65 */
        public float getDefensePower() {
            // A fort that is still only planned gives no defence.
            if (planned) return 0f;
            switch (getLevel()) {
                case 0:  return 0.00f;
                case 1:  return 0.15f;
                case 2:  return 0.25f;
                case 3:  return 0.35f;
                case 4:  return 0.42f;
                case 5:  return 0.48f;
                case 6:  return 0.53f;
                case 7:  return 0.57f;
                case 8:  return 0.60f;
                case 9:  return 0.63f;
                default: return 0.65f; // niveau 10
            }
        }
    }

    /**
     * Missile site: its level from clicks sets the launches allowed per reload cycle, at least 1.
     */
    public static class Launcher {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float demolishTimer = 0f;
        public float reloadTimer = 0f;
        public int launchesUsed = 0;
        public static final float RELOAD_TIME = 30f;
        public static final float DEMOLISH_DURATION = 5.0f;

        public Launcher() {}

        public Launcher(int x, int y, int ownerColorKey, int clicks) {
            this.x = x; this.y = y; this.ownerColorKey = ownerColorKey; this.clicks = clicks;
        }

        /**
         * Example: 300 clicks is level 4, allowing 4 launches.
         */
        public int getLevel() {
            if (clicks >= 2500) return 10;
            if (clicks >= 2000) return 9;
            if (clicks >= 1500) return 8;
            if (clicks >= 1000) return 7;
            if (clicks >= 625)  return 6;
            if (clicks >= 375)  return 5;
            if (clicks >= 250)  return 4;
            if (clicks >= 150)  return 3;
            if (clicks >= 75)   return 2;
            if (clicks >= 25)   return 1;
            return 0;
        }

        public int getMaxLaunches() { int l = getLevel(); return l <= 0 ? 1 : l; }
        public int getLaunchesRemaining() { return Math.max(0, getMaxLaunches() - launchesUsed); }
        public boolean isDemolishing() { return demolishTimer > 0f; }
        public float getDemolishProgress() { return Math.min(demolishTimer / DEMOLISH_DURATION, 1f); }
        /**
         * Ready while launches remain; update returns one used launch per 30 seconds.
         */
        public boolean isReady() { return getLaunchesRemaining() > 0; }
    }

    /**
     * Cannon site with a level from clicks and a reload timer counted down in update.
     */
    public static class Cannon {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float demolishTimer = 0f;
        public float reloadTimer = 0f;
        public static final float RELOAD_TIME = 45f;
        public static final float DEMOLISH_DURATION = 5.0f;

        public Cannon() {}

        public Cannon(int x, int y, int ownerColorKey, int clicks) {
            this.x = x; this.y = y; this.ownerColorKey = ownerColorKey; this.clicks = clicks;
        }

        public int getLevel() {
            if (clicks >= 3000) return 10;
            if (clicks >= 2400) return 9;
            if (clicks >= 1800) return 8;
            if (clicks >= 1200) return 7;
            if (clicks >= 750)  return 6;
            if (clicks >= 450)  return 5;
            if (clicks >= 300)  return 4;
            if (clicks >= 180)  return 3;
            if (clicks >= 90)   return 2;
            if (clicks >= 30)   return 1;
            return 0;
        }

        /**
         * Example: level 4 gives 36 + 24·(1 − 1/2) = 48.
         */
        public float getRadius() {
            int lvl = getLevel();
            if (lvl <= 0) return 36f;
            // niveau 1 → rayon 36, niveau 10 → rayon ≈52
            return 36f + 24f * (1f - 1f / (float)Math.sqrt(lvl));
        }

        public boolean isDemolishing() { return demolishTimer > 0f; }
        public float getDemolishProgress() { return Math.min(demolishTimer / DEMOLISH_DURATION, 1f); }
        /**
         * Ready once update has counted the reload timer down to 0.
         */
        public boolean isReady() { return reloadTimer <= 0f; }
    }
}
