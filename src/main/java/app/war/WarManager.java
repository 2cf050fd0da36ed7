package app.war;

import core.AppContext;
import app.growth.TerrainManager;
import app.util.CellBuffer;
import app.util.KeyedSet;
import util.LogUtil;
import app.util.PolygonRebuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

public final class WarManager {
    /**
     * cursor starts at 0 for a new capture.
     */
    public static final class Capture {
        public final CellBuffer node;
        public final int fromId, toId;
        public int cursor=0;
        public Capture(CellBuffer c, int f, int to) { node=c; fromId=f; toId=to; }
    }

    public static final class ActionEntry {

        public String label;

        public String tag;

        public int    kind;

        public Runnable onAccept;

        public Runnable onCancel;

    }

    /**
     * An access-ordered LinkedHashMap makes reads refresh an entry. Once size exceeds maxEntries,
     * the least recently used entry is dropped after each insert.
     */
    public static class LruGridCache<K, V> extends LinkedHashMap<K, V> {

        private final int maxEntries;

        public LruGridCache(int maxEntries, float loadFactor, boolean accessOrder) {

            super(maxEntries, loadFactor, accessOrder);

            this.maxEntries = maxEntries;

        }

        @Override

        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {

            return size() > maxEntries;

        }
    }

    /**
     * Each pair is {dx, dy}, added as nx = x + d[0] and ny = y + d[1].
     */
    public static final int[][] DIRECTIONS = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };

    public static final ThreadLocal<int[][]> INT_GRID_LOCAL = ThreadLocal.withInitial(() -> null);

    // метка, которой помечаются посещённые клетки в сетке посещений
    public static final ThreadLocal<Integer> ONE_LOCAL = ThreadLocal.withInitial(() -> 1);

    public FloodFill cells;

    public float[][] strengths;

    public int[][] claimGrid;

    public int[][] controlGrid;

    public int[][] regionGrid;

    public TerrainManager mapData;

    public int width, height;

    public int[][] contested;

    public int[][] ownerGrid2;

    public int[][] baseGrid;

    public int[] floodQueue;

    public HashMap countries;

    public int[] reusableIds, routeParents, routeVisited;

    public int[][] terrainGrid;

    public String name = "";

    public final HashMap byIndex = new HashMap<>();

    public final HashMap byKey = new HashMap<>();

    public HashMap centroids = new HashMap<>();

    public final HashMap borderMap = new HashMap<>();

    public final ArrayList effects = new ArrayList<>();

    public int tickCount = 1;

    public final KeyedSet<War> warIndex = new KeyedSet<>();

    public int focusIndex = -1;

    public final HashSet activeWars = new HashSet<>();

    public volatile HashMap bordersByNation = new HashMap<>();

    public volatile boolean rebuilding = false;

    public boolean animating = false;

    public final ArrayList waves = new ArrayList<>();

    public float combatTick = 0f;

    public final Set<Integer> activeCountries = ConcurrentHashMap.newKeySet();

    public final ExecutorService executor;

    public volatile boolean busy;

    public final HashMap armyMap;

    public War currentWar;

    public ActionEntry pendingAction;

    public final RenderState renderContext;

    public int ownerGrid2Id;

    public final ArrayList clickMarkers;

    public final CopyOnWriteArrayList armies, clickMarkersFallback, bases;

    public final ArrayList cells2;

    public float panOffset, logTimer, animTime;

    public final HashSet hiddenIds, blockedColors;

    public final HashMap<Integer, List<ClickMarker>> markersByNation;

    public final HashSet chunkSetCache;

    public final ArrayList pendingB, history;

    public float aiTimer;

    public final KeyedSet<int[]> battleCounts;

    public final ArrayList mapMarkers;

    public int capturedCount, captureCount;

    public boolean decayPhase;

    public final CellBuffer buffer;

    public final ConcurrentLinkedQueue encirclementQueue;

    public final PolygonRebuilder polygonRebuilder;

    public int dirtyCount;

    public final HashMap blockedSea;

    public final Set<Long> chunkChanges;

    public float baseScale, zoom;

    public int lastClickPoolSize;

    public final LruGridCache lruCache;

    public final Set<Integer> changedColors;

    public final HashMap adjacentRegions;

    public final Set<Integer> changedNations;

    public int lastTouchY;

    public final HashMap borderCache;

    public final Set<Long> dirtyChunks;

    public final ConcurrentLinkedDeque<Long> chunkQueue;

    public final HashMap keyNames;

    public float deltaTimer;

    public final HashMap cellsByColor;

    public final HashMap colorIndex;

    public final HashSet processedColors;

    public boolean chunkIndexDirty;

    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueue;

    public final AtomicInteger deltaCount;

    public final ConcurrentLinkedQueue<WorldStateSnapshot.TerritoryDelta> deltaQueueB;

    public final AtomicInteger deltaCounterB;

    public final HashMap regionCache;

    public final Set<Integer> activeNations;

    public boolean dirty;

    public float snapshotTimer;

    public volatile boolean queued, finished;

    public final HashSet visitedChunks;

    public final Random rng;

    public boolean suppressDeltas;

    public final ConcurrentHashMap sharedCache;

    public int selected;

    public volatile boolean cancelled;

    public final Set<Integer> deferredColors;

    public final ConcurrentLinkedQueue<Runnable> taskQueue;

    public volatile boolean updatePending, resyncPending;

    public WarManager() {
        executor = Executors.newFixedThreadPool(2, runnable -> new Thread(runnable));
        busy = false;
        armyMap = new HashMap<>();
        currentWar = null;
        pendingAction = null;
        renderContext = new RenderState(0, this);
        ownerGrid2Id = 1;
        clickMarkers = new ArrayList<>();
        armies = new CopyOnWriteArrayList<>();
        clickMarkersFallback = new CopyOnWriteArrayList<>();
        bases = new CopyOnWriteArrayList<>();
        cells2 = new ArrayList<>();
        panOffset = 0.0F;
        logTimer = 0.0F;
        animTime = 0.0F;
        hiddenIds = new HashSet<>();
        blockedColors = new HashSet<>();
        markersByNation = new HashMap<>();
        chunkSetCache = new HashSet<>();
        pendingB = new ArrayList<>();
        history = new ArrayList<>();
        aiTimer = 0.0F;
        battleCounts = new KeyedSet<>();
        mapMarkers = new ArrayList<>();
        capturedCount = 0;
        captureCount = 0;
        decayPhase = false;
        buffer = new CellBuffer(512);
        encirclementQueue = new ConcurrentLinkedQueue<>();
        polygonRebuilder = new PolygonRebuilder();
        dirtyCount = 0;
        blockedSea = new HashMap<>();
        chunkChanges = ConcurrentHashMap.newKeySet();
        baseScale = 0.0F;
        zoom = 0.0F;
        lastClickPoolSize = 0;
        // Holds at most 16 entries, with access order enabled.
        lruCache = new LruGridCache<>(16, 0.75F, true);
        changedColors = ConcurrentHashMap.newKeySet();
        adjacentRegions = new HashMap<>();
        changedNations = ConcurrentHashMap.newKeySet();
        lastTouchY = 0;
        borderCache = new HashMap<>();
        dirtyChunks = ConcurrentHashMap.newKeySet();
        chunkQueue = new ConcurrentLinkedDeque<>();
        keyNames = new HashMap<>();
        deltaTimer = 0.0F;
        cellsByColor = new HashMap<>();
        colorIndex = new HashMap<>();
        processedColors = new HashSet<>();
        // Starts dirty so the chunk index is built on first use.
        chunkIndexDirty = true;
        deltaQueue = new ConcurrentLinkedQueue<>();
        deltaCount = new AtomicInteger(0);
        deltaQueueB = new ConcurrentLinkedQueue<>();
        deltaCounterB = new AtomicInteger(0);
        regionCache = new HashMap<>();
        activeNations = ConcurrentHashMap.newKeySet();
        dirty = false;
        snapshotTimer = 0.0F;
        queued = false;
        finished = false;
        visitedChunks = new HashSet<>();
        rng = new Random();
        suppressDeltas = false;
        sharedCache = new ConcurrentHashMap<>();
        selected = -1;
        cancelled = false;
        deferredColors = ConcurrentHashMap.newKeySet();
        taskQueue = new ConcurrentLinkedQueue<>();
        updatePending = false;
        resyncPending = false;
    }

	/**
	 * Counts the 4-connected components of cells owned by nid, in ownerGrid2, that contain at
	 * least one cell from cellsByColor. An empty or missing set returns 0.
	 */
	public static int floodFillCount(WarManager ctx, int nid) {
        Set<Long> cells=(Set<Long>) ctx.cellsByColor.getOrDefault(nid,Collections.emptySet());
        if(cells.isEmpty())return 0;

        int count=0;
        int[][] visit=ctx.acquireVisitGrid();
        int vid=ONE_LOCAL.get();

        // Capacity is at least 1024, or the seed count if that is larger.
        int[] queue=new int[Math.max(1024,cells.size())];

        for(long packed:cells) {
            // Seed keys hold the column in the high 32 bits and the row in the low 32 bits, unlike
            // the 16-bit int packing used in the queue.
            int sc=(int)(packed>>32);
            int sr=(int)(packed&0xFFFFFFFFL);

            //клетка уже попала в одну из найденных компонент
            if(visit[sr][sc]==vid) continue;

            // The cell is marked before it is queued, so each cell enters the queue at most once
            // and head never passes tail. The visit grid is marked here but never cleared.
            visit[sr][sc]=vid;
            count++;

            int head=0, tail=0;
            // Cells go into the queue as (x << 16) | y and come out with >> 16 and & 0xFFFF, so y
            // must stay below 65536 and x below 32768, or the arithmetic shift returns a negative
            // x. For example, x = 3 and y = 5 pack to 196613.
            queue[tail++]=(sc<<16)|sr;

            while(head<tail) {
                int pc=queue[head++];
                int x=pc>>16;
                int y=pc&0xFFFF;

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
         * Splits the defender's territory into 4-connected components. If there is more than one,
         * it keeps the largest, spares those with a large core, and queues the rest for capture by
         * playerId when the boundary test passes.
         */
        public static void refillRegions(WarManager ctx, int playerId, int defNid) {
        Set<Long> cells=(Set<Long>) ctx.cellsByColor.getOrDefault(defNid,Collections.emptySet());
        if(cells.isEmpty()) return;

        long[] arr;
        // The set is copied to an array first. The copy stops at the size read up front and is
        // trimmed if fewer elements arrive. Any exception during the copy returns without changes.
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

        java.util.ArrayList<CellBuffer> map=new java.util.ArrayList<>();

        // The shared queue grows only when a smaller set arrives, and is never below 4096 entries
        // once allocated.
        if(ctx.floodQueue==null||ctx.floodQueue.length<arr.length)ctx.floodQueue=new int[Math.max(4096,arr.length)];
        int[] queue=ctx.floodQueue;

        for(long packed:arr) {
            int sc=(int)(packed>>32);
            int sr=(int)(packed&0xFFFFFFFFL);

            //пропускаем клетки за пределами карты
            if(sc<0||sc>=ctx.width||sr<0||sr>=ctx.height)continue;
            
            if(visit[sr][sc]==vid) continue;
            visit[sr][sc]=vid;

            CellBuffer comp=new CellBuffer(128);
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

            if(comp.size>0) map.add(comp);

        }

         if(map.size()>1) {
             // значение для defNid должно существовать
             ((Integer) MapLookup.get(ctx.borderCache, defNid)).intValue();

             //ищем самую большую компоненту
             int mainIdx=0; int maxSize=0;
             for(int i=0; i<map.size(); i++) {
                 // Strict > means ties keep the first component found as the main one.
                 if(map.get(i).size>maxSize) {
                     maxSize=map.get(i).size;
                     mainIdx=i;
                 }
             }

             java.util.Set<Integer> skipSet = new java.util.HashSet<>();

             for(int i=0;i<map.size();i++) {
                 // пропускаем главную компоненту
                 if(i==mainIdx) continue;

                 CellBuffer comp=map.get(i);

                 int  coreCells = 0;
                 for(int j=0;j<comp.size;j++) {
                     int packed=comp.get(j);
                     // A core cell is one whose baseGrid entry is still defNid. baseGrid is
                     // indexed [y][x], like the unpacked values.
                     if(ctx.baseGrid[packed&0xFFFF][packed>>16]==defNid) coreCells++;
                 }

                 float coreRatio = comp.size>0 ? (float)coreCells/comp.size : 0;

                 CountryTemplate defTmpl = (CountryTemplate) ctx.countries.get(defNid);
                 float degradation =  defTmpl != null ? defTmpl.limit : 1000;

                 //компоненты с заметным ядром защитника не захватываем
                 boolean hasSignificantCore =
                         (coreRatio>0.5f&&comp.size>1500)   // больше половины ядра и больше 1500 клеток
                         ||(coreCells>degradation*0.15f);  // или больше 15% от лимита страны
                 if(hasSignificantCore) {
                     
                     skipSet.add(i);
                 }
         }

             //проверка на окружение / encirclement на основе компоненты
             for(int i=0; i<map.size(); i++) {
               if(i==mainIdx || skipSet.contains(i)) continue;
                 
                 CellBuffer comp = map.get(i);
                 // The bounding box starts inverted so the first cell sets all four limits. It is
                 // passed to UnitSortTask only when a capture is queued.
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
                 // Components with under a quarter core cells use the lenient rule below.
                 boolean IsSmallContested = coreRatio<0.25f;
                 int foe=0, sea=0, own=0;
                 boolean nuclear=false;
                 for(int j=0;j<comp.size;j++) {
                     int cellCode=comp.get(j);
                     int x2=cellCode>>16;
                     int y2=cellCode&0xFFFF;

                     int[][] DIRS=DIRECTIONS;

                     // Each cell is counted once per edge, so a cell touching the player on two
                     // sides adds 2 to own. The totals count boundary edges, not cells.
                     for(int[] dx:DIRS){
                         int nx=x2+dx[0];
                         int ny=y2+dx[1];
                         // Edges off the map count as foe.
                         if(nx<0||nx>=ctx.width||ny<0||ny>=ctx.height) {foe++; 
                         continue;}

                         int o=ctx.ownerGrid2[ny][nx];

                         // Edges into the defender's own territory are ignored and do not add to
                         // total.
                         if(o==defNid){ //в компоненте

                         } else if(o==playerId) { // игрок

                             own++;
                         } else if(o != -1 && ctx.terrainGrid[ny][nx] <= 0) { // вода

                             sea++;
                         } else if(ctx.controlGrid[ny][nx]==playerId) { // клетку держит игрок

                             own++;
                         } else { // другой

                             foe++;
                             int b=ctx.controlGrid[ny][nx];
                             // A foe edge controlled by the defender itself sets nuclear, which
                             // later vetoes the capture whatever the ratios.
                             if(b==defNid) {nuclear = true;}
                         }
                     }
                 }

                 int total=own+foe+sea;
                  // A component with no counted boundary edges is left alone, since the ratios
                  // would divide by zero.
                  if(total==0) continue;
                 float pOwn=(float)own/total;
                 float pFoe=(float)foe/total;
                 float pSea=(float)sea/total;

                 // решаем, окружена ли компонента игроком
                 boolean shouldCapt= IsSmallContested? (pOwn>=0.08f && (pFoe < 0.6f || comp.size < 100 && pOwn + pSea > 0.15f)) : (pOwn >= 0.08f && (pSea + pOwn > 0.4f && pFoe < 0.35f || pFoe < 0.15f && pSea + pOwn > 0.7f || pOwn > 0.45f && pFoe < 0.4f || comp.size < 150 && pSea + pOwn > 0.25f && pFoe < 0.5f || pSea + pOwn + pFoe > 0.99f && pFoe < 0.6f));

                 // рядом клетка, которую держит сам защитник — не захватываем
                 if(nuclear) {
                     shouldCapt = false;
                 }

                 if(shouldCapt) {
                     // fromId is the capturing player and toId the defender. The component's cells
                     // are shared with the queue, not copied.
                     Capture cap=new Capture(comp,playerId, defNid);
                     ctx.encirclementQueue.add(cap);
                     AppContext.app.o(new UnitSortTask(ctx, defNid, minX, maxX, minY, maxY));
                 }
             }

     }
 }



        /**
         * Maps each owner to the set of different owners touching it across an edge. Owner -1 is
         * skipped on both sides. Every pair is recorded from both cells, so the relation is
         * symmetric. Owners with no foreign neighbour get no entry.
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
        // Elapsed time is wall-clock milliseconds and is only logged.
        long elapsed=System.currentTimeMillis()-t0;
        com.badlogic.gdx.backends.android.b_2 app = AppContext.app;
        LogUtil.log(new StringBuilder("Neighbor cache built for ").append(result.size()).append(" countries in ").append(elapsed),
                "ms [BG]", app, "WarManager");
        return result;
    }
	

}
