/*
 * Shows an animated loading screen while the map, armies and name labels are built, then finishes
 * the graphics setup in numbered steps and hands over to the game screen. The constructor picks a
 * random background and shape image, starts a daemon "MapLoader" thread running a LoadingTask for
 * this screen, and installs an input handler whose touch and key methods all return true,
 * consuming those events. The static loadMap fills the volatile handoff fields, raising progress
 * and statusText as it goes, and sets ready last. Each render call animates the screen; once ready
 * and the smoothed bar reaches 0.94, advanceStep runs phases 1 to 4, one per frame, and phase 4
 * restores a named save and switches screens.
 */
package app.war;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.CountryHistory;
import app.layout.ButtonLayout;
import app.core.ScenarioHost;
import app.util.Accumulator;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.HapticRandom;
import game.country.LanguageManager;
import game.country.SaveManager;
import game.country.SaveState;

/**
 * Driven by the libGDX screen lifecycle: render each frame, resize on window changes and dispose
 * when the screen is dropped.
 */
public final class LoadingScreen extends ScreenAdapter {

    /**
     * Opaque clear color used at the start of every frame.
     */
    public static final Color BLACK = new Color(0f, 0f, 0f, 1f);

    /**
     * Supplies the shared SpriteBatch and is used both to switch to the game screen and to show
     * the failure screen.
     */
    public final GameContext context;
    /**
     * Prefix for every scenario file path, such as loading shapes, cache.bin and flags; it is
     * concatenated directly into those paths.
     */
    public final String basePath;
    /**
     * Null for a fresh scenario; otherwise names the folder under saves/ that loadMap and
     * advanceStep restore from.
     */
    public final String saveName;
    public final SpriteBatch spriteBatch;
    /**
     * Orthographic matrix rebuilt by updateProjection with y growing downwards, so the drawing
     * code can use top-left screen coordinates.
     */
    public Matrix4 projection;

    /**
     * Country silhouette drawn above the progress bar; stays null when no shape file is found or
     * loading fails, and render then skips it.
     */
    public Texture shapeTexture;
    /**
     * Created in phase 1 only when hasFlag is true, then passed on to the TerritoryRenderer and
     * the game screen.
     */
    public Texture mapTexture;
    public TerritoryRenderer mapRenderer;

    /**
     * Kept so dispose can interrupt and join the loader if the screen is dropped early.
     */
    public Thread loaderThread;
    /**
     * Results published by loadMap; the volatile modifier makes writes from the loader thread
     * visible to the render thread. Holds either the render cache's shapes or the extracted
     * polygons.
     */
    public volatile ArrayList polygons;
    public volatile PolygonExtractor.MapData mapGrid;
    public volatile String flagPath;
    public volatile WarManager warManager;
    public volatile SelectionHandler labelLayer;
    /**
     * Prebuilt territory render data; it is handed to the TerritoryRenderer in phase 2 and cleared
     * there.
     */
    public volatile TerritoryRenderer.BuildResult renderCache;

    /**
     * Written last by loadMap. Under the Java memory model, a reader that sees ready as true also
     * sees every field written before it, such as polygons, mapGrid and warManager.
     */
    public volatile boolean ready = false;
    /**
     * Set when a graphics phase throws; render then shows the failure screen instead of drawing.
     */
    public volatile boolean failed = false;
    public volatile String statusText = "";
    /**
     * Target progress from 0 to 1; render eases smoothProgress towards it.
     */
    public volatile float progress = 0.0f;

    public String tipText;
    public int tipIndex;

    /**
     * Seconds since the screen appeared, capped at 0.4 and used as a global fade-in factor.
     */
    public float fadeTime = 0f;
    public float smoothProgress = 0f;
    public float spinAngle = 0f;

    /**
     * Image ids of the twelve backgrounds that the screen cross-fades through in order.
     */
    public final int[] shapeIds;
    public int currentShape = 0;
    public int nextShape = 1;
    /**
     * Seconds the current background has been held; a cross-fade starts after 6 seconds.
     */
    public float shapeTimer = 0f;
    /**
     * Seconds into the current 1.5 second cross-fade, used only while swapping is true.
     */
    public float shapeSwapTimer = 0f;
    public boolean swapping = false;

    /**
     * Seconds since the current tip appeared; each tip lasts 5 seconds.
     */
    public float tipTimer = 0f;
    /**
     * Tip text opacity, derived from tipTimer every frame.
     */
    public float alpha = 1f;

    /**
     * Pixel offsets of the slowly drifting background, recomputed each frame from wobblePhase.
     */
    public float wobbleX = 0f, wobbleY = 0f;
    public float wobblePhase = 0f;

    public float flashTimer = 0f;
    /**
     * Grows by 2% with every tap on the country shape and compounds, so ten taps give about 1.219.
     */
    public float mapScale = 1f;
    /**
     * Touch target around the drawn shape, padded by 20 pixels on each side.
     */
    public final Rectangle mapBounds = new Rectangle();
    /**
     * Set by loadMap when the scenario's background map file exists; phase 1 loads mapTexture only
     * in that case.
     */
    public volatile boolean hasFlag = false;

    /**
     * A "+1" popup spawned by tapping the shape; life counts seconds, and the popup rises and
     * fades until it is removed after one second.
     */
    public static final class FloatingText {
        public float x, y, life;
    }
    /**
     * Live popups; render updates, prunes and draws them every frame.
     */
    public ArrayList popups = new ArrayList<FloatingText>();

    /**
     * Becomes true once loading is ready and the bar has caught up; from then on render calls
     * advanceStep every frame.
     */
    public boolean phaseDone = false;
    /**
     * Next graphics step for advanceStep: 1 to 4 do work, and any other value makes advanceStep
     * return true without doing anything.
     */
    public int phase = 0;
    /**
     * Reused for every tinted draw so that render allocates no Color per frame.
     */
    public final Color scratchColor = new Color();

    /**
     * Runs on the thread that creates the screen. It prepares the visuals, starts the loader
     * thread and replaces the input processor, so events reach the consuming handler instead of
     * any earlier processor.
     */
    public LoadingScreen(GameContext context, String basePath, String saveName) {
        this.context = context;
        this.basePath = basePath;
        this.saveName = saveName;
        this.spriteBatch = context.batch;

        shapeIds = new int[] { GameImages.background0, GameImages.background1, GameImages.background2,
                GameImages.background3, GameImages.background4, GameImages.background5, GameImages.background6,
                GameImages.background7, GameImages.background8, GameImages.background9, GameImages.background10,
                GameImages.background11 };

        // Random start index from 0 to 11; the next background wraps around, so index 11 is
        // followed by 0.
        currentShape = (int) (Math.random() * shapeIds.length);
        nextShape = (currentShape + 1) % shapeIds.length;

        // The projection must exist before the first render call.
        updateProjection();
        rollTip();

        // MathUtils.random(0, 9) includes both ends, so one of shape_0.png to shape_9.png is
        // chosen at random.
        String countryShapePath = basePath + "loading_shapes/shape_" + MathUtils.random(0, 9) + ".png";
        // Looked up through the scenario first, then in local storage.
        FileHandle shapeFile = ScenarioHost.findScenario(countryShapePath);
        if (!shapeFile.exists()) {
            shapeFile = ScenarioHost.files.local(countryShapePath);
        }
        // If the random pick is missing, this scans shape_0 to shape_9 in order and takes the
        // first file found in either place.
        if (!shapeFile.exists()) {
            for (int i = 0; i < 10; i++) {
                countryShapePath = basePath + "loading_shapes/shape_" + i + ".png";
                shapeFile = ScenarioHost.findScenario(countryShapePath);
                if (!shapeFile.exists())
                    shapeFile = ScenarioHost.files.local(countryShapePath);
                if (shapeFile.exists())
                    break;
            }
        }
        // Without any shape file, shapeTexture stays null and the silhouette is never drawn.
        if (shapeFile.exists()) {
            try {
                shapeTexture = new Texture(shapeFile);
                // Nearest filtering keeps the pixel-art edges sharp when the shape is scaled up.
                shapeTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            } catch (Exception e) {
                // A failed load is only logged, and the screen carries on without the silhouette.
                ScenarioHost.log.error("LoadingScreen", "Could not load country shape", e);
            }
        }

        statusText = LanguageManager.getString("loading_generating");
        progress = 0.0f;

        // The LoadingTask gets this screen, and results come back through the volatile fields.
        loaderThread = new Thread(new LoadingTask(this), "MapLoader");
        // As a daemon, the loader does not keep the JVM running if the app exits mid-load.
        loaderThread.setDaemon(true);
        // One below normal priority, which hints to the scheduler that the render thread should
        // get the CPU first.
        loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        loaderThread.start();

        ScenarioHost.input.setInputProcessor(new LoadingInputHandler());
    }

    /**
     * Publishes progress in steps 0.1, 0.3, 0.5, 0.7, 0.85, 0.9 and 0.95. First it gets the
     * polygons and grid from the cache or by extraction, then builds the WarManager, restores any
     * saved map grid, builds the render cache and label layer, and publishes everything before
     * setting ready.
     */
    public static void loadMap(LoadingScreen screen) {
        String mapPath = ScenarioData.politicalMapPath(screen.basePath);

        String cachePath = screen.basePath + "cache.bin";

        screen.statusText = LanguageManager.getString("loading_territories");
        screen.progress = 0.1f;

        long loadStartTime = System.currentTimeMillis();
        boolean tryCache = false;

        {
            // Both files are looked up through the scenario; the branch taken decides how far the
            // cache is checked.
            FileHandle internalCache = ScenarioHost.findScenario(cachePath);
            FileHandle internalMap = ScenarioHost.findScenario(mapPath);
            if (internalCache.exists() && internalMap.exists()) {
                // When both are packaged internal files, only the header is checked: the expected
                // magic value followed by version 7. Any other mix of file types goes through
                // MapCache.isCacheValid.
                if (internalCache.type() == Files.FileType.Internal
                        && internalMap.type() == Files.FileType.Internal) {
                    boolean valid = false;
                    try {
                        DataInputStream in = new DataInputStream(new BufferedInputStream(
                                new GZIPInputStream(internalCache.read())));
                        try {
                            int magic = in.readInt();
                            if (magic == 0x43475331) {
                                int ver = in.readInt();
                                if (ver == 7) valid = true;
                            }
                        } finally {
                            // The finally block closes the stream even when a read throws.
                            in.close();
                        }
                    } catch (Exception e) {
                        valid = false;
                        ScenarioHost.log.log("MapCache", "Header check failed for " + internalCache.path() + ": " + e.getMessage());
                    }
                    tryCache = valid;
                } else {
                    tryCache = MapCache.isCacheValid(internalCache, mapPath);
                }
            } else {
                // When either file is missing from the scenario lookup, only a cache in local
                // storage is considered.
                FileHandle extCache = ScenarioHost.files.local(cachePath);
                if (extCache.exists()) {
                    tryCache = MapCache.isCacheValid(extCache, mapPath);
                }
            }
        }

        ArrayList polygons;
        PolygonExtractor.MapData mapGrid;
        if (tryCache) {
            // Uses the same lookup order as the check above: scenario first, then local storage.
            FileHandle cacheFile = ScenarioHost.findScenario(cachePath);
            if (!cacheFile.exists())
                cacheFile = ScenarioHost.files.local(cachePath);
            long cacheLoadStartTime = System.currentTimeMillis();
            MapCache.CacheData cache = null;
            {
                try {
                    // Gzip-compressed data behind a 64 KiB buffer, which suits the many small
                    // primitive reads that follow.
                    DataInputStream in = new DataInputStream(
                            new BufferedInputStream(
                                    new GZIPInputStream(cacheFile.read()), 65536));
                    try {

                        // The header is checked again here; a mismatch throws, and the catch below
                        // falls back to recomputing the map.
                        int magic = in.readInt();
                        if (magic != 0x43475331) {
                            throw new RuntimeException("Invalid cache magic");
                        }
                        int ver = in.readInt();
                        if (ver != 7) {
                            throw new RuntimeException("Invalid cache version");
                        }
                        // Skips a string stored after the version that this loader does not need.
                        in.readUTF();

                        cache = new MapCache.CacheData();
                        // Each entry holds a color key, a color and a tint as four floats each, an
                        // edge flag, then vertex floats, triangle shorts and display vertices,
                        // each list preceded by its count.
                        int cacheCountryCount = in.readInt();
                        cache.entries = new ArrayList(cacheCountryCount);

                        for (int i = 0; i < cacheCountryCount; i++) {
                            int colorKey = in.readInt();
                            com.badlogic.gdx.graphics.Color color = new com.badlogic.gdx.graphics.Color(in.readFloat(),
                                    in.readFloat(), in.readFloat(), in.readFloat());
                            com.badlogic.gdx.graphics.Color tint = new com.badlogic.gdx.graphics.Color(in.readFloat(),
                                    in.readFloat(), in.readFloat(), in.readFloat());
                            boolean edgesReversed = in.readBoolean();

                            int vertCount = in.readInt();
                            float[] verts = new float[vertCount];
                            for (int j = 0; j < vertCount; j++)
                                verts[j] = in.readFloat();

                            int triCount = in.readInt();
                            short[] tris = new short[triCount];
                            for (int j = 0; j < triCount; j++)
                                tris[j] = in.readShort();

                            // -1 means the display vertices are the same as the outline vertices
                            int dispVertCount = in.readInt();
                            float[] dispVerts;
                            if (dispVertCount == -1) {
                                // The same array is shared, not copied, so the display vertices
                                // and the outline vertices are one object.
                                dispVerts = verts;
                            } else {
                                dispVerts = new float[dispVertCount];
                                for (int j = 0; j < dispVertCount; j++)
                                    dispVerts[j] = in.readFloat();
                            }

                            PolygonExtractor.CountryPolygon p = new PolygonExtractor.CountryPolygon(colorKey, color,
                                    verts, tris, edgesReversed);
                            p.tint = tint;
                            p.displayVertices = dispVerts;
                            cache.entries.add(p);
                        }

                        // The grid holds width and height followed by height times width ints in
                        // row order, with y as the outer loop; a 4 by 3 grid reads 12 ints.
                        cache.grid = new PolygonExtractor.MapData();
                        cache.grid.width = in.readInt();
                        cache.grid.height = in.readInt();
                        cache.grid.grid = new int[cache.grid.height][cache.grid.width];
                        for (int y = 0; y < cache.grid.height; y++) {
                            for (int x = 0; x < cache.grid.width; x++) {
                                cache.grid.grid[y][x] = in.readInt();
                            }
                        }

                        // The color index holds a count, then for each entry an int key followed
                        // by four float components.
                        int indexSize = in.readInt();
                        cache.grid.colorIndex = new HashMap<Integer, com.badlogic.gdx.graphics.Color>(indexSize);
                        for (int i = 0; i < indexSize; i++) {
                            cache.grid.colorIndex.put(
                                    in.readInt(),
                                    new com.badlogic.gdx.graphics.Color(in.readFloat(), in.readFloat(),
                                            in.readFloat(), in.readFloat()));
                        }

                        long cacheLoadTime = System.currentTimeMillis() - cacheLoadStartTime;
                        ScenarioHost.log.log("MapCache", "Loaded from cache in " + cacheLoadTime + "ms ("
                                + cacheCountryCount + " polygons, " + cache.grid.width + "x" + cache.grid.height
                                + " grid)");
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    ScenarioHost.log.log("MapCache", "Failed to load cache: " + e.getMessage());
                    cache = null;
                }
            }
            if (cache != null) {
                polygons = cache.entries;
                mapGrid = cache.grid;
                long totalTime = System.currentTimeMillis() - loadStartTime;
                ScenarioHost.log.log("LoadingScreen", "Map loaded from CACHE in " + totalTime + "ms");
            } else {
                // The map is re-extracted from the source map and the cache file is rewritten with
                // saveCache.
                ScenarioHost.log.log("LoadingScreen", "Cache corrupted, recomputing...");
                PolygonExtractor.ExtractResult result = PolygonExtractor.extractFromFile(mapPath);
                polygons = result.polygons;
                mapGrid = result.mapData;
                screen.progress = 0.3f;
                MapCache.saveCache(polygons, mapGrid, cachePath, mapPath);
            }
        } else {
            // Cache miss: the map is extracted from the source map, then the cache file is written
            // for next time.
            ScenarioHost.log.log("LoadingScreen", "Cache miss, computing polygons from scratch...");
            PolygonExtractor.ExtractResult result = PolygonExtractor.extractFromFile(mapPath);
            polygons = result.polygons;
            mapGrid = result.mapData;
            screen.progress = 0.3f;
            screen.statusText = LanguageManager.getString("loading_borders");
            MapCache.saveCache(polygons, mapGrid, cachePath, mapPath);

            long totalTime = System.currentTimeMillis() - loadStartTime;
            ScenarioHost.log.log("LoadingScreen", "Map computed and cached in " + totalTime + "ms");
        }

        screen.progress = 0.5f;

        // A hint to collect the large temporary buffers left from extraction before the next big
        // allocations.
        System.gc();

        screen.statusText = LanguageManager.getString("loading_armies");
        WarManager warManager = new WarManager();
        // An empty name is used when basePath is null.
        warManager.name = (screen.basePath != null ? screen.basePath : "");

        int[][] ownerGrid = mapGrid.grid;

        // The WarManager is seeded with the scenario's ownership grid and color index; the save
        // restore below overwrites its grids.
        warManager.initMap(mapGrid.width, mapGrid.height, mapGrid.colorIndex, ownerGrid);

        {
            GameManager gm = GameManager.getInstance();
            // A networked client that is not the host runs with suppressDeltas set, as the log
            // line states, with simulation disabled.
            if (gm.clientMode && !gm.isHost) {
                warManager.suppressDeltas = true;
                ScenarioHost.log.log("WarManager", "Network client mode: true");
                ScenarioHost.log.log("LoadingScreen",
                        "MP client: WarManager set to network client mode (simulation disabled)");
            }
        }

        if (screen.saveName != null) {
            // A save that fails to load (null) falls back to a plain scenario build with basePath.
            SaveState saveState = SaveManager.loadSave(screen.saveName);
            if (saveState != null) {
                // When the save has no map.png, renderCache stays null here and is built from the
                // scenario grid near the end of loadMap.
                FileHandle saveMap = ScenarioHost.files
                        .local("saves/" + screen.saveName + "/map.png");
                if (saveMap.exists()) {
                    try {
                        Pixmap pm = new Pixmap(saveMap);

                        // A saved map of a different size is resized with nearest-neighbour, which
                        // copies source pixels instead of blending them. Each scaled pixel
                        // therefore still carries a color that exists in the source image.
                        if (pm.getWidth() != mapGrid.width || pm.getHeight() != mapGrid.height) {
                            ScenarioHost.log.log("LoadingScreen",
                                    "Save map size mismatch (" + pm.getWidth() + "x" + pm.getHeight() + "), scaling to current map size (" + mapGrid.width + "x" + mapGrid.height + ").");

                            Pixmap scaled = new Pixmap(mapGrid.width, mapGrid.height,
                                    pm.getFormat());
                            scaled.setFilter(Pixmap.Filter.NearestNeighbour);
                            scaled.drawPixmap(pm, 0, 0, pm.getWidth(), pm.getHeight(), 0, 0,
                                    mapGrid.width, mapGrid.height);

                            pm.dispose();
                            pm = scaled;
                        }

                        int width = mapGrid.width;
                        int height = mapGrid.height;
                        // The decoded save writes straight into the WarManager's ownerGrid2,
                        // replacing the scenario ownership.
                        int[][] loadedGrid = warManager.ownerGrid2;

                        // Pixels are RGBA; the color key is the RGB part, fully white (-1) means no owner
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                int pixel = pm.getPixel(x, y);
                                if (pixel == -1) {
                                    loadedGrid[y][x] = -1;
                                } else {
                                    // The unsigned shift drops the alpha byte and keeps the key
                                    // non-negative, so pixel 0x12345678 gives key 0x123456.
                                    int colorKey = pixel >>> 8;
                                    loadedGrid[y][x] = colorKey;
                                }
                            }
                        }
                        pm.dispose();

                        // The naval map is optional; a decoding failure is logged without aborting
                        // the rest of the save restore.
                        FileHandle navalMapFile = ScenarioHost.files
                                .local("saves/" + screen.saveName + "/naval_map.png");
                        if (navalMapFile.exists()) {
                            try {
                                Pixmap navalPm = new Pixmap(navalMapFile);
                                if (navalPm.getWidth() != mapGrid.width
                                        || navalPm.getHeight() != mapGrid.height) {
                                    Pixmap scaledNaval = new Pixmap(mapGrid.width, mapGrid.height,
                                            navalPm.getFormat());
                                    scaledNaval.setFilter(Pixmap.Filter.NearestNeighbour);
                                    scaledNaval.drawPixmap(navalPm, 0, 0, navalPm.getWidth(), navalPm.getHeight(), 0, 0,
                                            mapGrid.width, mapGrid.height);
                                    navalPm.dispose();
                                    navalPm = scaledNaval;
                                }
                                // Decoded the same way as map.png, but into ownerGrid, and only
                                // when that grid exists.
                                int[][] loadedNavalGrid = warManager.ownerGrid;
                                if (loadedNavalGrid != null) {
                                    for (int y = 0; y < height; y++) {
                                        for (int x = 0; x < width; x++) {
                                            int pixel = navalPm.getPixel(x, y);
                                            if (pixel == -1) {
                                                loadedNavalGrid[y][x] = -1;
                                            } else {
                                                loadedNavalGrid[y][x] = pixel >>> 8;
                                            }
                                        }
                                    }
                                }
                                navalPm.dispose();
                            } catch (Exception e) {
                                ScenarioHost.log.error("LoadingScreen", "Failed to decode save naval_map.png", e);
                            }
                        }

                        // Keys are decimal color keys. A country named in the save but missing
                        // from the scenario gets a new template whose color comes from the key's
                        // RGB bytes, so 0xFF8000 gives r 1.0, g about 0.502 and b 0.
                        if (saveState.countryNameByColorKey != null) {
                            for (Map.Entry<String, String> entry : saveState.countryNameByColorKey.entrySet()) {
                                try {
                                    int ck = Integer.parseInt(entry.getKey());
                                    String customName = entry.getValue();
                                    if (!warManager.countries.containsKey(ck)) {
                                        com.badlogic.gdx.graphics.Color colorObj = new com.badlogic.gdx.graphics.Color(
                                                ((ck >> 16) & 0xFF) / 255f,
                                                ((ck >> 8) & 0xFF) / 255f,
                                                (ck & 0xFF) / 255f, 1f);
                                        CountryTemplate restoredCd = new CountryTemplate(
                                                ck, colorObj, customName);
                                        if (saveState.countries != null) {
                                            for (Country c : saveState.countries) {
                                                // The first saved Country with the same name and a
                                                // non-null tag supplies the template's tag.
                                                if (c.getName().equals(customName) && c.tag != null) {
                                                    restoredCd.tag = c.tag;
                                                    break;
                                                }
                                            }
                                        }
                                        warManager.countries.put(ck, restoredCd);
                                        ScenarioHost.log.log("LoadingScreen",
                                                "Restored missing CountryData from save: " + customName
                                                        + " (colorKey=" + ck + ")");
                                    }
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }

                        // The cached polygons describe the scenario map, so they are rebuilt from
                        // the loaded grid to match the saved borders.
                        ScenarioHost.log.log("LoadingScreen", "Re-extracting polygons from saved map grid...");
                        polygons = PolygonExtractor.extractFromGrid(width, height,
                                mapGrid.colorIndex, loadedGrid);
                        warManager.rebuildFromGrid();

                        String savePath = "saves/" + screen.saveName + "/";
                        // Render data for a save is built against the save folder rather than
                        // basePath.
                        screen.renderCache = TerritoryRenderer.build(loadedGrid, width, height,
                                mapGrid.colorIndex, savePath, false);
                    } catch (Exception e) {
                        // On failure renderCache stays null, so the fallback build near the end of
                        // loadMap still produces one.
                        ScenarioHost.log.error("LoadingScreen", "Failed to decode save map.png", e);
                    }
                }
            } else {
                // The last argument is true only when the polygons were computed fresh instead of
                // read from the cache.
                screen.renderCache = TerritoryRenderer.build(warManager.ownerGrid2,
                        mapGrid.width, mapGrid.height, mapGrid.colorIndex,
                        screen.basePath, !tryCache);
            }
        } else {
            screen.renderCache = TerritoryRenderer.build(warManager.ownerGrid2,
                    mapGrid.width, mapGrid.height, mapGrid.colorIndex,
                    screen.basePath, !tryCache);
        }

        screen.progress = 0.7f;

        System.gc();

        screen.statusText = LanguageManager.getString("loading_names");
        // Labels are computed from the final ownerGrid2, so restored save borders are reflected.
        SelectionHandler labelLayer = new SelectionHandler(mapGrid.width,
                mapGrid.height,
                warManager.countries, warManager.ownerGrid2);
        // When there is exactly one region, its key set is passed; otherwise null is passed.
        labelLayer.computeLabels(labelLayer.regions.size() == 1 ? labelLayer.regions.keySet() : null);

        screen.progress = 0.85f;

        // Checked on this thread so that phase 1 only has to create the texture, and only when the
        // file exists.
        screen.flagPath = ScenarioData.backgroundMapPath(screen.basePath);
        screen.hasFlag = ScenarioHost.findScenario(screen.flagPath).exists();

        // The render cache's shapes are preferred over the extracted polygons whenever both exist.
        screen.polygons = (screen.renderCache != null && screen.renderCache.shapes != null)
                ? screen.renderCache.shapes
                : polygons;
        screen.mapGrid = mapGrid;
        screen.warManager = warManager;
        screen.labelLayer = labelLayer;

        screen.progress = 0.9f;
        screen.statusText = LanguageManager.getString("loading_borders");

        // Covers the save paths that left renderCache null: a missing map.png or a decode failure.
        if (screen.renderCache == null) {
            screen.renderCache = TerritoryRenderer.build(warManager.ownerGrid2,
                    mapGrid.width, mapGrid.height, mapGrid.colorIndex,
                    screen.basePath, !tryCache);
            if (screen.renderCache != null && screen.renderCache.shapes != null) {
                screen.polygons = screen.renderCache.shapes;
            }
        }

        screen.progress = 0.95f;
        screen.statusText = LanguageManager.getString("loading_finishing");

        // Must stay the last write, so that render never sees ready before the data above.
        screen.ready = true;
    }

    @Override
    public final void dispose() {
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.interrupt();
            try {
                loaderThread.join(2000);
            } catch (InterruptedException e) {
                // shutting down anyway
            }
        }
        loaderThread = null;

        if (shapeTexture != null) {
            shapeTexture.dispose();
            shapeTexture = null;
        }

        polygons = null;
        mapGrid = null;
        warManager = null;
        labelLayer = null;
        renderCache = null;
        popups = null;
    }

    @Override
    public final void render(float delta) {

        // Fade climbs from 0 to 1 over the first 0.4 seconds, so after 0.1 seconds it is 0.25.
        fadeTime = Math.min(fadeTime + delta, 0.4f);
        float fade = fadeTime / 0.4f;
        // The spinner turns at 200 degrees per second, kept within 0 to 360.
        spinAngle += 200f * delta;
        if (spinAngle >= 360f)
            spinAngle -= 360f;

        // Each frame closes delta times 3 of the gap, about 5% per frame at 60 frames per second.
        // The clamp stops overshoot when a long frame makes that factor greater than 1.
        smoothProgress = MathUtils.lerp(smoothProgress, progress, delta * 3f);
        if (smoothProgress > progress)
            smoothProgress = progress;

        // A flash decays from 1 to 0 in one third of a second.
        if (flashTimer > 0f)
            flashTimer = Math.max(0f, flashTimer - delta * 3f);
        // Iterates backwards so that remove(i) does not skip the next popup. Popups rise 50 pixels
        // per second, with smaller y meaning higher on screen.
        for (int i = popups.size() - 1; i >= 0; i--) {
            FloatingText p = (FloatingText) popups.get(i);
            p.life += delta;
            p.y -= delta * 50f;
            if (p.life > 1.0f)
                popups.remove(i);
        }

        // Each background is held for 6 seconds and then cross-faded over 1.5 seconds, a 7.5
        // second cycle.
        if (!swapping) {
            shapeTimer += delta;
            if (shapeTimer >= 6.0f) {
                shapeTimer = 0f;
                swapping = true;
                shapeSwapTimer = 0f;
                nextShape = (currentShape + 1) % shapeIds.length;
            }
        } else {
            shapeSwapTimer += delta;
            if (shapeSwapTimer >= 1.5f) {
                swapping = false;
                shapeSwapTimer = 0f;
                currentShape = nextShape;
                nextShape = (currentShape + 1) % shapeIds.length;
            }
        }

        wobblePhase += delta * 0.3f;
        // The x offset swings by up to 15 pixels and the y offset by up to 8 pixels, at different
        // rates so the motion does not repeat in a simple loop.
        wobbleX = (float) Math.sin(wobblePhase) * 15f;
        wobbleY = (float) Math.cos(wobblePhase * 0.7f) * 8f;

        tipTimer += delta;
        // A new tip every 5 seconds, fading in over the first half second and out over the last;
        // at 4.75 seconds alpha is 0.5.
        if (tipTimer >= 5.0f) {
            tipTimer = 0f;
            rollTip();
        }
        if (tipTimer < 0.5f)
            alpha = tipTimer / 0.5f;
        else if (tipTimer > 4.5f)
            alpha = (5.0f - tipTimer) / 0.5f;
        else
            alpha = 1.0f;

        // A true result means the screen was switched or all steps are done, so nothing more is
        // drawn this frame. Any Throwable from a step, including errors, turns into the failure
        // screen.
        if (phaseDone) {
            try {
                if (advanceStep())
                    return;
            } catch (Throwable t) {
                ScenarioHost.log.error("LoadingScreen", "GL phase failed: " + t.getMessage(), t);
                failed = true;
            }
        }

        // Waits until the bar has visibly reached 0.94. Until then progress is pinned at 0.95 so
        // the eased bar keeps moving towards it.
        if (!phaseDone && ready) {
            if (smoothProgress >= 0.94f) {
                phaseDone = true;
                phase = 1;

                // The silhouette is freed as soon as the graphics phases start, and later frames
                // simply skip it.
                if (shapeTexture != null) {
                    shapeTexture.dispose();
                    shapeTexture = null;
                }
            } else {
                progress = 0.95f;
            }
        }

        // Drawing is skipped entirely once the failure screen has been requested.
        if (failed) {
            this.context.showFailure();
            return;
        }

        com.badlogic.gdx.utils.ScreenUtils.clear(BLACK);

        spriteBatch.setProjectionMatrix(projection);
        spriteBatch.begin();
        // These dimensions come from ScreenMetrics, which resize keeps up to date.
        int w = ScreenMetrics.screenWidth;
        int h = ScreenMetrics.screenHeight;
        int vw = ScreenMetrics.screenWidth;
        int vh = ScreenMetrics.screenHeight;
        // The background is drawn 90 by 50 pixels larger and shifted by 45 and 25 pixels. Those
        // margins exceed the 15 and 8 pixel wobble, so no edge is ever exposed.
        if (!swapping) {
            spriteBatch.setColor(1f, 1f, 1f, fade);
            ImageManager.getImage(shapeIds[currentShape]).drawScaled(spriteBatch,
                    (int) (-45 + wobbleX), (int) (-25 + wobbleY), (int) (vw + 90),
                    (int) (vh + 50));
        } else {
            float st = shapeSwapTimer / 1.5f;
            // smoothstep cross-fade
            float ease = st * st * (3.0f - 2.0f * st);
            spriteBatch.setColor(1f, 1f, 1f, (1f - ease) * fade);
            ImageManager.getImage(shapeIds[currentShape]).drawScaled(spriteBatch,
                    (int) (-45 + wobbleX), (int) (-25 + wobbleY), (int) (vw + 90),
                    (int) (vh + 50));
            spriteBatch.setColor(1f, 1f, 1f, ease * fade);
            ImageManager.getImage(shapeIds[nextShape]).drawScaled(spriteBatch,
                    (int) (-45 + wobbleX), (int) (-25 + wobbleY), (int) (vw + 90),
                    (int) (vh + 50));
        }

        // A 65% dark overlay dims the background behind the panel.
        scratchColor.set(0f, 0f, 0.02f, 0.65f * fade);
        spriteBatch.setColor(scratchColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, 0, 0, w, h);

        scratchColor.set(0.75f, 0.7f, 0.63f, 0.15f * fade);
        spriteBatch.setColor(scratchColor);
        int grid = 16;

        // The dot grid moves at 0.8 of the wobble for a parallax effect. Java's % keeps the sign
        // of the dividend, so a positive remainder such as 12 becomes -4, starting the grid at or
        // left of the edge.
        int gx = (int) (wobbleX * 0.8f) % grid;
        int gy = (int) (wobbleY * 0.8f) % grid;
        if (gx > 0)
            gx -= grid;
        if (gy > 0)
            gy -= grid;

        for (int x = gx; x < w; x += grid) {
            for (int y = gy; y < h; y += grid) {
                ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, x, y, 2, 2);
            }
        }

        spriteBatch.setColor(Color.WHITE);

        if (shapeTexture != null) {
            // The silhouette brightens from 0.05 to 1.0 as progress grows.
            float texBright = 0.05f + Math.max(0f, smoothProgress) * 0.95f;
            spriteBatch.setColor(texBright, texBright, texBright, fade);
            float fixedTexW = shapeTexture.getWidth();
            float fixedTexH = shapeTexture.getHeight();
            // At scale 1 the longer side is 69 pixels, and it grows to 1.4 times that at full
            // progress; a 200 by 100 texture at progress 0.5 draws as about 82.8 by 41.4 pixels.
            float baseZoom = (60f / Math.max(fixedTexW, fixedTexH)) * 1.15f;
            float tm = (smoothProgress * 0.4f + 1.0f) * baseZoom * mapScale;
            float tw = fixedTexW * tm, th = fixedTexH * tm;
            // The silhouette is centred over the bar's current fill point, since the bar spans
            // from x = 40 across w - 80 pixels. It is clamped to 20 pixel margins and sits 15
            // pixels above the bar.
            float tx = 40 + smoothProgress * (w - 80) - tw / 2f;
            float ty = h - 60 - th - 15f;
            if (tx < 20f)
                tx = 20f;
            if (tx + tw > w - 20)
                tx = w - 20 - tw;
            // The image is flipped vertically to counter the y-down projection, so it appears
            // upright.
            spriteBatch.draw(shapeTexture, tx, ty, tw, th, 0, 0, (int) fixedTexW, (int) fixedTexH, false, true);
            mapBounds.set(tx - 20f, ty - 20f, tw + 40f, th + 40f);
            // Polling justTouched works even though the input processor consumes the events. Input
            // coordinates have a top-left origin, which matches the y-down projection.
            if (ScenarioHost.input.justTouched()) {
                int touchX = ScenarioHost.input.getX();
                int touchY = ScenarioHost.input.getY();
                if (mapBounds.contains((float) touchX, (float) touchY)) {
                    flashTimer = 1f;
                    mapScale *= 1.02f;
                    FloatingText t = new FloatingText();
                    t.x = touchX;
                    t.y = touchY;
                    t.life = 0f;
                    popups.add(t);
                }
            }
        }

        scratchColor.set(0f, 0f, 0.03f, fade * 0.4f);
        spriteBatch.setColor(scratchColor);
        ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(spriteBatch, 0, h / 3,
                w, h * 2 / 3);
        scratchColor.set(0f, 0f, 0.03f, fade * 0.3f);
        spriteBatch.setColor(scratchColor);
        ImageManager.getImage(GameImages.gradientVertical).drawScaled(spriteBatch, 0, 0, w, h / 3);

        // The panel is 360 pixels wide but never wider than w - 40; at w = 300 it is 260 pixels
        // wide and starts at x = 20.
        int px = Math.min(w - 40, 360);
        int cx = (w - px) / 2;
        int cy = h / 2;

        int shadowOff = 6;
        scratchColor.set(ScreenMetrics.shadowColor.r, ScreenMetrics.shadowColor.g, ScreenMetrics.shadowColor.b,
                0.8f * fade);
        spriteBatch.setColor(scratchColor);
        // The shadow is the panel rectangle offset by 6 pixels down and right.
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, cx + shadowOff, cy - 80 + shadowOff,
                px, 48);

        spriteBatch.setColor(1f, 1f, 1f, fade);
        ScreenMetrics.drawPanel(cx, cy - 80, px, 48, 3, ScreenMetrics.panelColor,
                ScreenMetrics.accentColor, spriteBatch);

        if (ScreenMetrics.titleFont != null) {
            ScreenMetrics.drawTitle(spriteBatch, LanguageManager.getString("loading_title"), cx + px / 2,
                    cy - 56, ScreenMetrics.accentColor);
        }

        int spinnerCX = w / 2;
        int spinnerCY = cy - 10;
        // Eight dots sit 45 degrees apart on a 20 pixel radius. The constant converts degrees to
        // radians, and the -3 centres a 6 pixel dot.
        for (int i = 0; i < 8; i++) {
            float a = (spinAngle + i * 45) * 0.017453292f;
            int dx = (int) (Math.cos(a) * 20) + spinnerCX - 3;
            int dy = (int) (Math.sin(a) * 20) + spinnerCY - 3;
            // Trailing dots shrink and fade; the last one has br 0.65, so it is 3 pixels wide with
            // alpha 0.3875.
            float br = 1f - i / 8f * 0.4f;
            int dotS = (int) (6 * br);

            spriteBatch.setColor(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g, ScreenMetrics.accentColor.b,
                    (1f - i / 8f * 0.7f) * fade);
            ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, dx, dy, dotS, dotS);
        }

        if (ScreenMetrics.bodyFont != null && statusText != null) {
            scratchColor.set(1f, 1f, 1f, fade);
            ScreenMetrics.drawBodyText(spriteBatch, statusText, spinnerCX, cy + 25, scratchColor);
        }

        // The bar is an accent frame 14 pixels tall with a panel-colored inset of 2 pixels. At w =
        // 800 the inner width is 716, so progress 0.5 fills 358 pixels.
        int barW = w - 80, barH = 10, barY = h - 60;
        spriteBatch.setColor(ScreenMetrics.accentColor.r, ScreenMetrics.accentColor.g,
                ScreenMetrics.accentColor.b, fade);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, 40, barY, barW, barH + 4);

        spriteBatch.setColor(ScreenMetrics.panelColor.r, ScreenMetrics.panelColor.g,
                ScreenMetrics.panelColor.b, fade);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, 40 + 2, barY + 2, barW - 4, barH);

        int fillW = (int) ((barW - 4) * smoothProgress);
        if (fillW > 0) {
            spriteBatch.setColor(ScreenMetrics.highlightColor.r, ScreenMetrics.highlightColor.g,
                    ScreenMetrics.highlightColor.b, fade);
            ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, 40 + 2, barY + 2, fillW, barH);
        }

        if (ScreenMetrics.smallFont != null) {
            // The percentage is truncated rather than rounded, so 0.999 shows as 99%. It is
            // right-aligned to x = w - 40 above the bar.
            String pctStr = ((int) (smoothProgress * 100)) + "%";
            scratchColor.set(1f, 1f, 1f, fade);
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, pctStr);
            ScreenMetrics.drawSmallText(spriteBatch, pctStr, w - 40 - (int) ScreenMetrics.glyphLayout.width, h - 74,
                    scratchColor);
        }

        if (ScreenMetrics.smallFont != null && tipText != null) {
            int tipY = h - 24;
            scratchColor.set(1f, 1f, 1f, fade * alpha);
            ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, tipText);
            int tw = (int) ScreenMetrics.glyphLayout.width;
            // Tips wider than the screen minus 40 pixels are left-aligned at x = 20 instead of
            // centred.
            if (tw > w - 40) {
                ScreenMetrics.drawSmallText(spriteBatch, tipText, 20, tipY, scratchColor);
            } else {
                ScreenMetrics.drawSmallText(spriteBatch, tipText, (w - tw) / 2, tipY, scratchColor);
            }
        }

        if (ScreenMetrics.smallFont != null) {
            for (int i = 0; i < popups.size(); i++) {
                FloatingText p = (FloatingText) popups.get(i);
                // A popup's opacity falls linearly to zero over its one second life.
                float a = Math.max(0f, 1.0f - p.life);
                scratchColor.set(ScreenMetrics.highlightColor.r, ScreenMetrics.highlightColor.g,
                        ScreenMetrics.highlightColor.b, a * fade);
                ScreenMetrics.glyphLayout.setText(ScreenMetrics.smallFont, "+1");
                ScreenMetrics.drawSmallText(spriteBatch, "+1", (int) (p.x - ScreenMetrics.glyphLayout.width / 2),
                        (int) p.y, scratchColor);
            }
        }

        // The batch tint is reset so later users of the shared batch are not tinted.
        spriteBatch.setColor(Color.WHITE);
        spriteBatch.end();
    }

    @Override
    public final void resize(int width, int height) {
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        updateProjection();
    }

    /**
     * Runs on the render thread because it creates textures and other graphics resources. It
     * returns false after phases 1 to 3 so a frame is drawn between steps, and true once phase 4
     * has switched screens or for any later phase.
     */
    public final boolean advanceStep() {
        switch (phase) {
            case 1:
                statusText = LanguageManager.getString("loading_finishing");
                progress = 0.96f;
                // The background map texture is created here rather than on the loader thread
                // because a texture needs the graphics context.
                if (hasFlag) {
                    mapTexture = new Texture(ScenarioHost.findScenario(flagPath));
                    mapTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                }
                CountryFlagManager.getInstance().loadScenarioFlags(basePath + "flags");
                LanguageManager.loadScenarioCountryNames(basePath);
                phase++;
                return false;

            case 2:
                progress = 0.97f;
                // The renderer gets the published polygons, texture and render cache, and the same
                // save-folder-or-basePath choice that loadMap used for the render cache.
                float gw = (float) mapGrid.width;
                float gh = (float) mapGrid.height;
                ArrayList polys = polygons;
                Texture tex = mapTexture;
                TerritoryRenderer.BuildResult cache = renderCache;
                String countryPath;
                if (saveName != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("saves/").append(saveName).append("/");
                    countryPath = builder.toString();
                } else
                    countryPath = basePath;
                mapRenderer = new TerritoryRenderer(polys, gw, gh, tex, cache, countryPath);

                // The render cache now belongs to the renderer, so it is dropped here.
                renderCache = null;
                phase++;
                return false;

            case 3:
                progress = 0.98f;
                // The label graphics are created on this thread for the same reason as the
                // textures.
                labelLayer.initGraphics();
                // Territory rebuilds tell the name labels which countries changed.
                if (mapRenderer != null) mapRenderer.nameLayer = labelLayer;
                phase++;
                return false;

            case 4:
                progress = 0.99f;
                // The game screen takes ownership of the map data, WarManager, labels, renderer
                // and texture.
                GameScreen ms = GameScreen.createScreen(this.context, basePath, this.mapGrid,
                        this.warManager, this.labelLayer, this.mapRenderer, this.mapTexture);
                // The restore of a save below sets up the menu bar and the panels, so they are built first.
                ms.refreshPanels();

                // The save is read again here to restore game state into the singletons and the
                // new screen.
                if (this.saveName != null) {
                    SaveState saveState = SaveManager.loadSave(this.saveName);
                    if (saveState != null) {

                        GameManager gmGlobal = GameManager.getInstance();
                        // The global manager and its AI are pointed at the loaded WarManager
                        // before any country or war is restored.
                        gmGlobal.world = this.warManager;
                        gmGlobal.aiBrain.world = this.warManager;
                        // The epoch singleton is cleared before restoring, and it is fetched again
                        // through getInstance further down.
                        EpochState.instance = null;

                        // A day count of zero or less is stored as 1.
                        int safeGameDays = saveState.gameDays > 0 ? saveState.gameDays : 1;

                        int safePlayerDate = saveState.scenarioStartYear > 0 ? saveState.scenarioStartYear : 1;
                        gmGlobal.startYear = safePlayerDate;
                        gmGlobal.loadScenario(saveState.scenarioPath);
                        // The save's difficulty indexes the first four preset values; an index
                        // outside 0 to 3 throws, and render turns that into the failure screen.
                        int[] difficultyValues = new int[4];
                        System.arraycopy(ButtonLayout.difficultyValues, 0, difficultyValues, 0, 4);
                        gmGlobal.difficulty = difficultyValues[saveState.difficulty];
                        // Both random generators are reseeded from the same saved seed.
                        gmGlobal.random = new HapticRandom(saveState.randomSeed);
                        if (gmGlobal.aiBrain != null) {
                            gmGlobal.aiBrain.random = new HapticRandom(saveState.randomSeed);
                        }
                        gmGlobal.gameDays = safeGameDays;
                        // Negative speeds are stored as 0.
                        gmGlobal.gameSpeed = Math.max(0, saveState.playSpeed);
                        gmGlobal.aiOnlyMode = saveState.observerMode;

                        // A blank or missing session id leaves the current one in place.
                        if (saveState.sessionId != null && !saveState.sessionId.isEmpty()) {
                            gmGlobal.sessionId = saveState.sessionId;
                        }

                        gmGlobal.addCountry = saveState.aiAggressivenessModifier;
                        gmGlobal.playerMilScale = saveState.aiBattleBuffModifier;
                        gmGlobal.aiIncomeScale = saveState.aiDevelopmentBuffModifier;
                        gmGlobal.epidemicsEnabled = saveState.epidemicsEnabled;
                        gmGlobal.gameOver = saveState.aiDisabled;
                        gmGlobal.epidemicSeverityScale = saveState.epidemicStrengthModifier;
                        gmGlobal.rebellionScale = saveState.rebelStrengthModifier;
                        // A tick size of zero or less defaults to 5.
                        gmGlobal.tributeTickSize = saveState.daysPerTick > 0 ? saveState.daysPerTick : 5;
                        gmGlobal.revolutionCooldown = saveState.rebellionGlobalCooldown;
                        gmGlobal.rebellionDelay = 120;
                        if (gmGlobal.aiBrain != null)
                            gmGlobal.aiBrain.tick = saveState.aiBrainGameTick;

                        // A modifier of zero or less falls back to its default: 0.5 for epidemic
                        // severity and 1.0 for the others.
                        if (gmGlobal.addCountry <= 0)
                            gmGlobal.addCountry = 1.0f;
                        if (gmGlobal.playerMilScale <= 0)
                            gmGlobal.playerMilScale = 1.0f;
                        if (gmGlobal.aiIncomeScale <= 0)
                            gmGlobal.aiIncomeScale = 1.0f;
                        if (gmGlobal.epidemicSeverityScale <= 0)
                            gmGlobal.epidemicSeverityScale = 0.5f;
                        if (gmGlobal.rebellionScale <= 0)
                            gmGlobal.rebellionScale = 1.0f;

                        // Timers are wall-clock based, so shift them by the time elapsed since the save
                        long timeOffset = 0;
                        // A save saved at time T and loaded one hour later gives an offset of
                        // 3,600,000 ms; only timers with a positive end time are shifted.
                        if (saveState.creationTimeMs > 0) {
                            long currentWorldTime = System.currentTimeMillis();
                            timeOffset = currentWorldTime - saveState.creationTimeMs;
                        }

                        // The country list is rebuilt from the save, so any earlier entries are
                        // removed first.
                        gmGlobal.countries.clear();
                        boolean hasUnformedNationFix = false;

                        // A template whose saved name differs from its current key is renamed, and
                        // the flag makes the names refresh afterwards.
                        if (this.warManager != null && saveState.countryNameByColorKey != null
                                && !saveState.countryNameByColorKey.isEmpty()) {
                            for (Map.Entry pixelCd : (Set<Map.Entry>) (Set) this.warManager.countries.entrySet()) {
                                int nationFixCk = ((Integer) pixelCd.getKey()).intValue();
                                CountryTemplate pixelCd2 = (CountryTemplate) pixelCd.getValue();
                                String savedName = saveState.countryNameByColorKey.get(String.valueOf(nationFixCk));
                                if (savedName != null && !savedName.equals(pixelCd2.key)) {
                                    ScenarioHost.log.log("GameManager", "LOAD SYNC: Restoring CountryData name '"
                                            + pixelCd2.key + "' " + '\u2192' + " '" + savedName + "' (colorKey="
                                            + nationFixCk + ") " + '\u2014' + " formed nation fix");
                                    pixelCd2.key = savedName;
                                    hasUnformedNationFix = true;
                                }
                            }
                        }

                        // Each saved country is added in save order, after auto-researching the
                        // technologies its buildings imply.
                        for (Country c : saveState.countries) {

                            c.autoResearchTechnologiesFromBuildings();
                            gmGlobal.addCountry(c);

                            // Old stockpile entries are moved into the unit fields: remove returns
                            // the stored amount, so 100 infantry plus an infantry_eq entry of 25
                            // gives 125, and the key is deleted.
                            if (c.customResourceStocks != null) {
                                if (c.customResourceStocks.containsKey("infantry_eq")) {
                                    c.infantry += c.customResourceStocks.remove("infantry_eq");
                                }
                                if (c.customResourceStocks.containsKey("artillery_eq")) {
                                    c.artillery += c.customResourceStocks.remove("artillery_eq");
                                }
                                if (c.customResourceStocks.containsKey("tank_eq")) {
                                    c.tanks += c.customResourceStocks.remove("tank_eq");
                                }
                                if (c.customResourceStocks.containsKey("aircraft_eq")) {
                                    c.aircraft += c.customResourceStocks.remove("aircraft_eq");
                                }
                                if (c.customResourceStocks.containsKey("naval_eq")) {
                                    c.ships += c.customResourceStocks.remove("naval_eq");
                                }
                            }

                            // Missing relation sets become empty sets, so later code can use them
                            // without null checks.
                            if (c.activeEnemies == null)
                                c.activeEnemies = new com.badlogic.gdx.utils.ObjectSet<>();
                            if (c.activeFriends == null)
                                c.activeFriends = new com.badlogic.gdx.utils.ObjectSet<>();

                            if (timeOffset != 0) {
                                if (c.autoclickerActiveEnd > 0)
                                    c.autoclickerActiveEnd += timeOffset;
                                if (c.autoclickerCooldownEnd > 0)
                                    c.autoclickerCooldownEnd += timeOffset;
                                if (c.diploClickerActiveEnd > 0)
                                    c.diploClickerActiveEnd += timeOffset;
                                if (c.diploClickerCooldownEnd > 0)
                                    c.diploClickerCooldownEnd += timeOffset;
                                if (c.milClickerActiveEnd > 0)
                                    c.milClickerActiveEnd += timeOffset;
                                if (c.milClickerCooldownEnd > 0)
                                    c.milClickerCooldownEnd += timeOffset;
                                if (c.rebellionCooldownEnd > 0)
                                    c.rebellionCooldownEnd += timeOffset;
                            }

                            // A custom name is copied to the first template whose key equals the
                            // country's name.
                            if (c.customName != null && this.warManager != null) {
                                for (CountryTemplate cd : (Collection<CountryTemplate>) this.warManager.countries
                                        .values()) {
                                    if (cd.key.equals(c.getName())) {
                                        cd.cachedName = c.customName;
                                        hasUnformedNationFix = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (hasUnformedNationFix && this.warManager != null)
                            this.warManager.refreshCountryNames();

                        // The resource map is loaded only after every country has been added.
                        gmGlobal.loadResourceMap(this.warManager);

                        // The player country is looked up by the saved name, and the tag is set to
                        // that same name.
                        gmGlobal.playerCountry = (Country) gmGlobal.countries.get(saveState.playerCountryName);
                        gmGlobal.playerCountryTag = saveState.playerCountryName;
                        if (gmGlobal.playerCountry != null) {

                            gmGlobal.syncLevels(gmGlobal.playerCountry);
                            ScenarioHost.log.log("GameManager",
                                    "Synced PlayerState after loading save for " + saveState.playerCountryName);
                        }

                        EpochState epochState = EpochState.getInstance();
                        // Four epoch counters of each kind are copied, but only when the saved
                        // activity data exists.
                        if (saveState.epochData != null && saveState.epochData.activity != null) {
                            System.arraycopy(saveState.epochData.activity, 0,
                                    epochState.epochPoints, 0, 4);
                            System.arraycopy(saveState.epochData.completedEpochs, 0,
                                    epochState.epochCounts, 0, 4);
                            epochState.active = saveState.epochData.epochActive;
                            epochState.activeEpoch = saveState.epochData.activeSphere;
                            epochState.durationLeft = saveState.epochData.epochTimer;
                            epochState.duration = saveState.epochData.epochDuration;
                            epochState.speedMultiplier = saveState.epochData.epochMultiplier;
                        }

                        if (this.warManager != null)
                            this.warManager.refreshCountryNames();

                        FileHandle customFlagFile = ScenarioHost.files
                                .local("saves/" + this.saveName + "/custom_flag.png");
                        if (customFlagFile.exists()) {
                            try {
                                // The flag is registered under the saved flag tag, or under the
                                // player country name if that is null; the raw bytes are also kept
                                // on the GameManager.
                                String flagTag = saveState.playerFlagTag != null ? saveState.playerFlagTag
                                        : saveState.playerCountryName;
                                byte[] bytes = customFlagFile.readBytes();
                                GameManager.getInstance().savedBytes = bytes;
                                int savedImageId = CountryFlagManager.getInstance().loadCustomFlag(bytes);
                                if (savedImageId >= 0 && flagTag != null) {
                                    CountryFlagManager.getInstance().registerFlag(savedImageId, flagTag);
                                    ScenarioHost.log.log("LoadingScreen", "Custom flag restored: tag=" + flagTag
                                            + " imageId=" + savedImageId);
                                } else {
                                    ScenarioHost.log.error("LoadingScreen", "Custom flag load failed: id=" + savedImageId
                                            + " tag=" + flagTag);
                                }
                            } catch (Exception e) {
                                ScenarioHost.log.error("LoadingScreen", "Failed to load custom flag", e);
                            }
                        } else {
                            ScenarioHost.log.log("LoadingScreen",
                                    "No custom flag file found, using default flag. playerFlagTag="
                                            + saveState.playerFlagTag + " playerCountryName="
                                            + saveState.playerCountryName);
                        }

                        // War state is replaced wholesale; the next war id is never below 1.
                        WarManager wm = this.warManager;
                        wm.alpha = saveState.gameTimeTotal;
                        wm.wars.clear();
                        wm.warIndex.clear();
                        wm.peaceOffers.clear();
                        wm.nextId = saveState.nextWarId > 0 ? saveState.nextWarId : 1;

                        wm.fortifications.clear();
                        wm.missileSilos.clear();
                        wm.airDefenses.clear();

                        if (saveState.activeFortifications != null)
                            wm.fortifications.addAll(saveState.activeFortifications);
                        if (saveState.activeMissileSilos != null)
                            wm.missileSilos.addAll(saveState.activeMissileSilos);
                        if (saveState.activeAirDefenses != null)
                            wm.airDefenses.addAll(saveState.activeAirDefenses);

                        for (SaveState.WarState sw : saveState.activeWars) {

                            CountryTemplate att = null;
                            CountryTemplate def = null;
                            // The attacker and defender are found by key over all templates. A war
                            // whose side is missing is dropped, and a saved id of zero or less
                            // takes a fresh id.
                            for (CountryTemplate cd : (Collection<CountryTemplate>) wm.countries.values()) {
                                if (cd.key.equals(sw.attackerName))
                                    att = cd;
                                if (cd.key.equals(sw.defenderName))
                                    def = cd;
                            }
                            if (att != null && def != null) {
                                WarManager.War war = new WarManager.War(
                                        att, def);
                                war.uniqueId = sw.uniqueId > 0 ? sw.uniqueId : wm.nextId++;
                                war.speed = sw.progress;
                                war.hovered = war.speed > 0;
                                war.angle = sw.warDuration;
                                war.attackerCasualties = sw.attackerCasualties;
                                war.defenderCasualties = sw.defenderCasualties;
                                war.attackerEquipLoss = sw.attackerEquipLoss;
                                war.defenderEquipLoss = sw.defenderEquipLoss;
                                war.ceasefireActive = sw.ceasefireActive;
                                war.ceasefireTimer = sw.ceasefireTimer;
                                war.ceasefireStatus = sw.ceasefireStatus != null ? sw.ceasefireStatus : "";
                                war.peaceOffered = sw.peaceOffered;
                                if (war.peaceOffered)
                                    wm.peaceOffers.add(war);

                                // Pixels are packed as (x << 32) | y
                                if (sw.attackerCapturedPixels != null) {
                                    // For x = 5 and y = 7 the packed value is 21474836487;
                                    // shifting right by 32 gives 5 and masking the low 32 bits
                                    // gives 7.
                                    for (Long packed : sw.attackerCapturedPixels) {
                                        war.hitCounter.add(packed.longValue());
                                        wm.markCapturedPixel(
                                                (int) (packed.longValue() >> 32),
                                                (int) (packed.longValue() & 0xffffffffL));
                                    }
                                }
                                if (sw.defenderCapturedPixels != null) {
                                    for (Long packed : sw.defenderCapturedPixels) {
                                        war.missCounter.add(packed.longValue());
                                        wm.markCapturedPixel(
                                                (int) (packed.longValue() >> 32),
                                                (int) (packed.longValue() & 0xffffffffL));
                                    }
                                }

                                war.selected = sw.isRebellion;
                                war.selectedIndex = sw.rebelColorKey;
                                war.targetIndex = sw.parentColorKey;
                                war.tag = sw.originalParentName;

                                wm.wars.add(war);
                                // Wars are indexed by the packed attacker and defender ids, and
                                // battleCounts records how many pixels each side has captured.
                                wm.warIndex.put(
                                        WarManager.packCoords(att.id,
                                                def.id),
                                        war);
                                wm.battleCounts.put(
                                        WarManager
                                                .packCoords(att.id,
                                                        def.id),
                                        new int[] { war.hitCounter.count, war.missCounter.count });

                                wm.registerWar(war, att.id, def.id);
                            }
                        }

                        {
                            if (saveState.originalPixels != null && !saveState.originalPixels.isEmpty()) {
                                // Keys are decimal color keys; unknown countries are ignored and
                                // keys that cannot be parsed are logged and skipped.
                                for (Map.Entry opEntry : saveState.originalPixels.entrySet()) {
                                    try {
                                        int ck = Integer.parseInt((String) opEntry.getKey());
                                        CountryTemplate cd = (CountryTemplate) wm.countries
                                                .get(ck);
                                        if (cd != null) {
                                            cd.originalPixels = ((Integer) opEntry.getValue()).intValue();
                                        }
                                    } catch (NumberFormatException e) {
                                        ScenarioHost.log.error("WarManager",
                                                "Failed to parse originalPixels key: "
                                                        + (String) opEntry.getKey(),
                                                e);
                                    }
                                }
                                ScenarioHost.log.log("WarManager",
                                        "Restored originalPixels for "
                                                + saveState.originalPixels.size()
                                                + " countries from save");
                            }
                            if (saveState.peaceCooldowns != null && !saveState.peaceCooldowns.isEmpty()) {
                                for (Map.Entry pcEntry : saveState.peaceCooldowns.entrySet()) {
                                    try {
                                        // Cooldown keys are stored as decimal strings of long
                                        // values.
                                        long pk = Long.parseLong((String) pcEntry.getKey());
                                        wm.peaceCooldowns.put(pk, (Float) pcEntry.getValue());
                                    } catch (NumberFormatException e) {
                                        ScenarioHost.log.error("WarManager",
                                                "Failed to parse peace cooldown key: "
                                                        + (String) pcEntry.getKey(),
                                                e);
                                    }
                                }
                                ScenarioHost.log.log("WarManager",
                                        "Restored " + saveState.peaceCooldowns.size()
                                                + " peace cooldowns from save");
                            }

                            // The base grid starts as a row-by-row copy of the current ownership.
                            if (wm.baseGrid != null && wm.ownerGrid2 != null) {
                                for (int y = 0; y < wm.height; y++) {
                                    System.arraycopy(wm.ownerGrid2[y], 0, wm.baseGrid[y], 0,
                                            wm.width);
                                }

                                wm.pendingCells.clear();

                                // Captured pixels still belong to their original owner in the original grid
                                if (wm.wars != null) {
                                    // For each war with enabled false, the attacker's captures go
                                    // back to the defender (to) and the defender's captures go
                                    // back to the attacker (from). Coordinates outside the map are
                                    // ignored.
                                    for (WarManager.War w : (ArrayList<WarManager.War>) wm.wars) {
                                        if (w.enabled)
                                            continue;
                                        Accumulator.LongCursor atkIt = w.hitCounter.cursor();
                                        while (atkIt.hasNext) {
                                            long key = atkIt.next();
                                            int x = (int) (key >> 32);
                                            int y = (int) (key & 0xFFFFFFFFL);
                                            if (x >= 0 && x < wm.width
                                                    && y >= 0
                                                    && y < wm.height) {
                                                wm.baseGrid[y][x] = w.to.id;
                                            }
                                        }
                                        Accumulator.LongCursor defIt = w.missCounter.cursor();
                                        while (defIt.hasNext) {
                                            long key = defIt.next();
                                            int x = (int) (key >> 32);
                                            int y = (int) (key & 0xFFFFFFFFL);
                                            if (x >= 0 && x < wm.width
                                                    && y >= 0
                                                    && y < wm.height) {
                                                wm.baseGrid[y][x] = w.from.id;
                                            }
                                        }
                                    }
                                }
                                ScenarioHost.log.log("WarManager",
                                        "Synced originalGrid to match loaded ownershipGrid (preserving active war captures)");
                            }

                            // Called only after the grids and wars have been brought into line
                            // with each other.
                            wm.finishLoading();
                        }

                        ms.observerMode = saveState.observerMode;

                        if (saveState.playerCountryTag != null || saveState.observerMode) {
                            try {
                                if (saveState.playerCountryTag != null) {
                                    // The tag is read as hexadecimal, so "FF8000" gives 16744448.
                                    // A malformed tag is caught below and skips the rest of the
                                    // interface setup.
                                    ms.playerCountryId = (int) Long.parseLong(saveState.playerCountryTag, 16);

                                    if (ms.mapData != null) {
                                        ms.mapData.setPlayerColor(ms.playerCountryId);

                                        CountryTemplate pd = ms.mapData.getNation(ms.playerCountryId);
                                        if (pd != null) {
                                            ms.menuScreen.setLabel(pd.key);
                                            GameManager.getInstance().selectCountry(pd.key);
                                        }
                                    }

                                    if (ms.dialogPanel != null) {
                                        ms.dialogPanel.playerCountryId = ms.playerCountryId;

                                        if (ms.dialogPanel.selectedCountry != null) {
                                            ms.dialogPanel.viewedCountry = (Country) GameManager.getInstance().countries
                                                    .get(ms.dialogPanel.selectedCountry.key);
                                        }

                                        ms.dialogPanel.refreshButtons();
                                        ScenarioHost.log.log("CGSDiplomacyMenu", "UI Refreshed post-load.");
                                    }

                                    if (ms.upgradesMenu != null) {
                                        ms.upgradesMenu.refresh(0);
                                    }

                                    if (ms.alliancePanel != null)
                                        ms.alliancePanel.clanId = ms.playerCountryId;

                                    Country pc = GameManager.getInstance().playerCountry;
                                    if (pc != null)
                                        CountryHistory.getInstance().record(pc);
                                } else {
                                    ms.playerCountryId = -1;
                                    if (ms.mapData != null)
                                        ms.mapData.setPlayerColor(-1);
                                    if (ms.menuScreen != null)
                                        ms.menuScreen.setLabel(LanguageManager.getString("ui_observer"));
                                }

                                // After a restore the game starts with the menu closed, unpaused,
                                // the map view hidden and the menu screen shown.
                                ms.autoSelectCountry = false;
                                ModeManager.getInstance().menuOpen = false;
                                ModeManager.getInstance().paused = false;
                                if (ms.mapView != null)
                                    ms.mapView.setShown(false);
                                if (ms.menuScreen != null)
                                    ms.menuScreen.setShown(true);
                            } catch (Exception e) {
                                ScenarioHost.log.error("MapScreen", "Failed to parse player color key from save", e);
                            }
                        }
                    }
                }

                progress = 1.0f;

                HapticRandom.getInstance().play(2);

                // The new screen now owns these objects, so this screen drops its references
                // before switching.
                polygons = null;
                mapGrid = null;
                warManager = null;
                labelLayer = null;
                mapRenderer = null;
                mapTexture = null;
                this.context.setScreen(ms);
                // Phase 5 has no case, so any later call returns true without doing anything.
                phase++;
                return true;
        }
        return true;
    }

    public final void rollTip() {
        // Picks a tip from 1 to 6, both included; the same tip can come up twice in a row.
        tipIndex = MathUtils.random(1, 6);
        tipText = LanguageManager.getString("loading_tip_" + tipIndex);
    }

    /**
     * Builds the standard 2D ortho projection and then overrides its y terms, so that y_ndc =
     * -2y/h + 1. At h = 600, y = 0 maps to the top (+1), y = 150 to 0.5 and y = 600 to the bottom
     * (-1).
     */
    public final void updateProjection() {
        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, (float) h);
        // flip the y axis so that y grows downwards
        projection.val[5] = -2f / h;
        projection.val[13] = 1f;
    }

}
