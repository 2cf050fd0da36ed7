package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.ScenarioHost;
import app.growth.GrowthMapManager;
import game.country.Country;
import game.country.GameManager;
import game.country.GameSettings;

/**
 * Draws the countries' territories: the background map, one filled mesh per country polygon in the
 * colours of the current map mode ({@link ModeManager}), the selection highlight and the borders.
 * Borders come from a distance field (SDF) of the polygon edges, one texel per map cell, drawn with
 * a shader that turns the distance into the border line, the glow and the gradient the graphics
 * settings describe. When countries change hands, {@link #update(float)} starts a
 * {@link PartialRebuildTask} for them; its result is staged and swapped in over a few frames.
 *
 * Coordinates are map units with y up (row 0 of the owner grid is the top, y = mapHeight), as the
 * polygons of PolygonExtractor and MapTopology are. GL work happens on the render thread only; the
 * static builders run on any thread.
 */
public final class TerritoryRenderer {

    /** Distance (texels) the SDF encodes: 0 on an edge, 255 at this distance or more. */
    public static final int SDF_RANGE = 8;
    /** Edge smoothing used by {@link #build} and the partial rebuilds: depths and subdivision length. */
    public static final int SMOOTH_MAX_DEPTH = 3;
    public static final int SMOOTH_MIN_DEPTH = 0;
    public static final float SMOOTH_SUBDIV = 2.0f;
    /** Side of a culling / cross-fade tile, map units. */
    public static final int TILE_SIZE = 256;
    /** The palette texture holds PALETTE_W × PALETTE_H colour slots. */
    public static final int PALETTE_W = 256;
    public static final int PALETTE_H = 16;
    public static final int MAX_SLOTS = PALETTE_W * PALETTE_H;
    /** Meshes built per frame while a staged rebuild runs. */
    public static final int MESHES_PER_FRAME = 48;
    /** Seconds a changed tile's old borders take to fade out. */
    public static final float FADE_TIME = 0.35f;
    /** More changed tiles than this are swapped without a fade. */
    public static final int MAX_FADING_TILES = 32;

    // ------------------------------------------------------------------------------------------
    // Nested types
    // ------------------------------------------------------------------------------------------

    /** GPU meshes of one polygon: the filled triangles and the outline (line loop). */
    public static final class RegionMesh {
        public final int id;
        public Mesh glMesh;
        public Mesh glBorderMesh;
        /** The x,y vertex array the fill mesh was built from (shared with the polygon). */
        public float[] vertexData;

        public RegionMesh(int id) {
            this.id = id;
        }

        public void dispose() {
            if (glMesh != null) {
                glMesh.dispose();
                glMesh = null;
            }
            if (glBorderMesh != null) {
                glBorderMesh.dispose();
                glBorderMesh = null;
            }
            vertexData = null;
        }
    }

    /** One polygon as the renderer keeps it: geometry, bounds and its meshes once built. */
    public static final class PolygonData {
        public final int id;
        public final Color color;
        /** Smoothed outline, x,y pairs; the same array the topology holds, so it identifies the shape. */
        public final float[] points;
        public final short[] triangles;
        /** Unsmoothed outline (display vertices) used for the highlight line. */
        public final float[] outline;
        /** Hole contours bound an enclave of another country and are not filled. */
        public final boolean hole;
        public final float minX, minY, maxX, maxY;
        public final float area;
        /** Palette slot of {@link #id}, assigned on the render thread. */
        public int slot = -1;
        public RegionMesh mesh;

        public PolygonData(int id, Color color, float[] points, short[] triangles, float[] outline, boolean hole) {
            this.id = id;
            this.color = color;
            this.points = points;
            this.triangles = triangles;
            this.outline = outline != null ? outline : points;
            this.hole = hole;
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            double a = 0;
            int n = points.length / 2;
            for (int i = 0; i < n; i++) {
                float x = points[i * 2], y = points[i * 2 + 1];
                if (x < x0) x0 = x;
                if (y < y0) y0 = y;
                if (x > x1) x1 = x;
                if (y > y1) y1 = y;
                int j = (i + 1) % n;
                a += (double) x * points[j * 2 + 1] - (double) points[j * 2] * y;
            }
            minX = x0;
            minY = y0;
            maxX = x1;
            maxY = y1;
            area = (float) Math.abs(a * 0.5);
        }
    }

    /** What {@link #build} hands to the constructor: the shapes and the topology they came from. */
    public static final class BuildResult {
        /** PolygonExtractor.CountryPolygon list, smoothed. */
        public ArrayList shapes;
        /** The topology the shapes were built from; partial rebuilds continue from it. */
        public MapTopology topology;
        /** Copy of the owner grid the shapes describe. */
        public int[][] grid;
        /** Colour id → Color the build used. */
        public HashMap colors;
        /** Folder the SDF cache file lives in. */
        public String cacheFolder;
        /** True when there is no folder to cache in. */
        public boolean noCache;
    }

    /** A rebuilt part of the SDF: the pixmap and where it goes (top-left texel, y down). */
    public static final class PartialSdfResult {
        public Pixmap pixmap;
        public int x, y, width, height;
    }

    /**
     * Texture data of the SDF texture. The texels live in an int array (one int per texel, in the
     * byte order of a pixmap's int view), so the texture can be made again after a context loss and
     * saved without keeping a pixmap; a fresh pixmap is made for each upload and disposed after.
     */
    public static final class SdfTextureData implements TextureData {
        public final int width, height;
        public final int[] pixels;

        public SdfTextureData(Pixmap source) {
            Pixmap px = source;
            if (source.getFormat() != Pixmap.Format.RGBA8888) {
                px = new Pixmap(source.getWidth(), source.getHeight(), Pixmap.Format.RGBA8888);
                px.setBlending(Pixmap.Blending.None);
                px.drawPixmap(source, 0, 0);
            }
            width = px.getWidth();
            height = px.getHeight();
            pixels = new int[width * height];
            ByteBuffer buf = px.getPixels();
            buf.position(0);
            buf.asIntBuffer().get(pixels);
            buf.position(0);
            if (px != source) px.dispose();
        }

        @Override
        public TextureDataType getType() {
            return TextureDataType.Pixmap;
        }

        @Override
        public boolean isPrepared() {
            return true;
        }

        @Override
        public void prepare() {
        }

        @Override
        public Pixmap consumePixmap() {
            Pixmap px = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            ByteBuffer buf = px.getPixels();
            buf.position(0);
            buf.asIntBuffer().put(pixels);
            buf.position(0);
            return px;
        }

        @Override
        public boolean disposePixmap() {
            return true;
        }

        @Override
        public void consumeCustomData(int target) {
            throw new UnsupportedOperationException("SDF data is a pixmap");
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public Pixmap.Format getFormat() {
            return Pixmap.Format.RGBA8888;
        }

        @Override
        public boolean useMipMaps() {
            return false;
        }

        /**
         * Not managed, so partial rebuilds can draw into the texture; after a context loss the
         * game screen's resume makes a new texture from {@link #pixels} (the renderer's idPixels).
         */
        @Override
        public boolean isManaged() {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    /** Set once the screen has released this renderer; nothing is drawn or rebuilt after. */
    public boolean disposed = false;

    /** Map size in map units (= owner grid cells). */
    public float mapWidth, mapHeight;
    /** The map being drawn; taken from {@link ModeManager#map} on the first update. */
    public WarManager mapData;

    /** Polygons currently drawn, and their meshes in the same order. */
    public ArrayList<PolygonData> polygonData;
    public final ArrayList<RegionMesh> meshes = new ArrayList<>();
    /** Indices into polygonData, larger areas first, so enclaves are filled over their surroundings. */
    public int[] drawOrder = new int[0];
    /** Colour id → its polygons, and colour id → {minX, minY, maxX, maxY} of all of them. */
    public final HashMap<Integer, ArrayList<PolygonData>> labelCache = new HashMap<>();
    public final HashMap<Integer, float[]> borderCache = new HashMap<>();

    /** Owner grid the current shapes were built from (rows top down); partial rebuilds write it. */
    public int[][] provinceIds;
    /** Topology kept between partial rebuilds (null until a build or the first rebuild made one). */
    public MapTopology sdfBuilder;
    /** Smoothing the partial rebuilds apply to new edges: max depth, min depth, subdivision length. */
    public int sdfSpread = SMOOTH_MAX_DEPTH;
    public int sdfStep = SMOOTH_MIN_DEPTH;
    public float sdfScale = SMOOTH_SUBDIV;

    /** The SDF: size in texels, its texture and the CPU copy of its texels (shared with the texture data). */
    public int sdfWidth, sdfHeight;
    public Texture sdfTexture;
    public int[] idPixels;
    /** When set, the SDF is neither read from nor written to {@link #sdfCachePath}. */
    public boolean noCache;
    public String sdfCachePath;
    /** Folder of the map's files (scenario or save); the background map is reloaded from it. */
    public String cachePrefix;
    /** Background map image, drawn under the territories (the landscape modes show only it). */
    public Texture cacheTexture;

    /** Shaders and batches. */
    public SpriteBatch batch;
    public ShaderProgram fillShader;
    public ShaderProgram borderShader;
    public SpriteBatch borderBatch;
    public ShaderProgram colorMapShader;
    /** Quad over the whole map for the cell-exact fill (low graphics quality, or no meshes yet). */
    public Mesh colorMapQuad;
    /** Grain the fill shader mixes in when the terrain shader setting is on. */
    public Texture noiseTexture;

    /**
     * Owner map: one texel per cell holding the owner's palette slot (red = low byte, green = high
     * byte, alpha 0 where nobody owns the cell). idPixmap is the freshly built pixmap waiting to be
     * uploaded into idTexture.
     */
    public volatile Pixmap idPixmap;
    public Texture idTexture;
    /** Colour id → palette slot, slot → colour id, slot → cells owned (last full owner map). */
    public Map<Integer, Integer> regionIds = new HashMap<>();
    public int[] worldData = new int[MAX_SLOTS];
    public int[] territoryData = new int[MAX_SLOTS];
    /** Slot → colour (RGBA8888) in the current map mode; the palette texture mirrors it. */
    public int[] regionColors = new int[MAX_SLOTS];
    public Pixmap colorMapPixmap;
    public Texture colorMapTexture;
    /** Set when the palette must be rebuilt before the next frame. */
    public boolean colorsDirty = true;
    /** Signature (mode, player, target, wars) the palette was built for; -1 forces a rebuild. */
    public int lastRegionFlag = -1;
    /** Set (e.g. after a resume) to rebuild the palette and the data overlay on the next update. */
    public boolean needsRedraw = false;

    /** Data overlay of the LAND_GROWTH (raw pixel) and RESOURCES modes, one texel per cell. */
    public Pixmap overlayPixels;
    public Texture overlayTexture;

    /** Culling and cross-fade tiles, the ones in view, and the ones drawn last frame. */
    public List<MapLayout.Cell> tiles;
    public final HashSet<Integer> visibleRegions = new HashSet<>();
    public final HashSet<Integer> renderedChunks = new HashSet<>();
    /** Tiles the last applied rebuild touched; the fading ones; their fade progress; their old borders. */
    public final HashSet<Integer> dirtyChunks = new HashSet<>();
    public final HashSet<Integer> fadingChunks = new HashSet<>();
    public final HashMap<Integer, Float> chunkAlpha = new HashMap<>();
    public final HashMap<Integer, Texture> chunkTextures = new HashMap<>();

    /** Colour ids changed on the map and not yet handed to a rebuild. */
    public final HashSet<Integer> pendingRegions = new HashSet<>();
    /** Set while a PartialRebuildTask runs or its result is being staged. */
    public volatile boolean rebuildInProgress = false;
    /** Staged rebuild: -1 idle, 0 building meshes, 1 swapping textures, 2 swapping lists. */
    public int stagedPhase = -1;
    public int stagedIndex;
    public ArrayList stagedPolygons;
    public ArrayList stagedColorSources;
    public MapTopology stagedSource;
    public Pixmap stagedPixmap;
    public PartialSdfResult stagedPartial;
    public Pixmap stagedOverlay;
    public int stagedOffsetX, stagedOffsetY;
    public HashSet stagedDirtyColors;
    /** Old polygons by their point array, so unchanged shapes keep their meshes. */
    public HashMap oldMeshes;

    /** Shared worker for the partial rebuilds, and the number of rebuilds queued or running on it. */
    public static ExecutorService meshExecutor;
    public static int pendingJobs;

    /** Name labels to refresh after a rebuild changed countries (may be null). */
    public SelectionHandler nameLayer;

    /*
     * Released by the game screen's dispose and resume together with the resources above; the
     * passes of this class do not allocate them, so they stay null or empty.
     */
    public FrameBuffer fillSurface, borderSurface, labelSurface, overlaySurface, highlightSurface, colorMapSurface;
    public SpriteBatch labelBatch, overlayBatch;
    public Texture ownerMapTexture;
    public Pixmap ownerMapPixels, colorMapPixels;
    public float[] borderData, heightData;
    public final HashMap<Integer, Texture> labelTextures = new HashMap<>();
    public final HashMap<Integer, Texture> flagTextures = new HashMap<>();
    public final HashMap<Integer, Texture> partialChunkTextures = new HashMap<>();

    // Per-frame scratch.
    private float viewMinX, viewMinY, viewMaxX, viewMaxY;
    private float paletteTimer;
    private float elapsed;
    private int overlayKind;
    private long lastUpdateFrame = -1L;
    private boolean overlayStale = true;
    private final Color tmpColor = new Color();

    // ------------------------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------------------------

    /**
     * Builds the GL resources for the given polygons. Runs on the render thread; computing the SDF
     * (unless the cache file has it) takes a moment on large maps.
     *
     * @param polygons    PolygonExtractor.CountryPolygon list
     * @param mapWidth    map width in cells
     * @param mapHeight   map height in cells
     * @param background  background map image, or null
     * @param cache       result of {@link #build}, or null
     * @param cachePrefix folder of the map (scenario or save) for the SDF cache and the background
     */
    public TerritoryRenderer(ArrayList polygons, float mapWidth, float mapHeight, Texture background,
                             BuildResult cache, String cachePrefix) {
        this.mapWidth = Math.max(1f, mapWidth);
        this.mapHeight = Math.max(1f, mapHeight);
        this.sdfWidth = Math.max(1, Math.round(this.mapWidth));
        this.sdfHeight = Math.max(1, Math.round(this.mapHeight));
        this.cacheTexture = background;
        this.cachePrefix = cachePrefix;
        this.noCache = cache == null || cache.noCache || cachePrefix == null;
        this.sdfCachePath = sdfCachePath(cachePrefix, sdfWidth, sdfHeight);
        if (cache != null) {
            sdfBuilder = cache.topology;
            provinceIds = cache.grid;
        }
        polygonData = buildPolygons(polygons != null ? polygons : new ArrayList());
        tiles = MapLayout.split(this.mapWidth, this.mapHeight, TILE_SIZE);

        batch = new SpriteBatch();
        fillShader = createFillShader();
        borderShader = createBorderShader();
        borderBatch = new SpriteBatch(1, borderShader);
        colorMapShader = createColorMapShader();
        rebuildColorMapQuad();
        noiseTexture = createNoiseTexture();

        reindex();
        buildMeshes();
        loadOrBuildSdf();
        if (provinceIds != null) {
            buildIdPixmap(provinceIds[0].length, provinceIds.length, cache != null ? cache.colors : null, provinceIds);
            uploadIdPixmap();
        }
        log("Renderer ready: " + polygonData.size() + " polygons, SDF " + sdfWidth + "x" + sdfHeight
                + (noCache ? " (no cache)" : ""));
    }

    /** Cache file of the SDF in folder: one per size and graphics quality, since smoothing depends on it. */
    public static String sdfCachePath(String folder, int width, int height) {
        int quality = GameSettings.getInstance().graphicsQuality;
        return (folder != null ? folder : "") + "sdf_" + width + "x" + height + "_q" + quality + ".png";
    }

    /**
     * Builds the smoothed country shapes for an owner grid (any thread): the shared-edge topology,
     * smoothed with the renderer's settings, and its render polygons. With invalidateCache the SDF
     * cache file of folder is deleted, because it belongs to an outdated map. Returns null if the
     * build fails.
     */
    public static BuildResult build(int[][] grid, int width, int height, HashMap colorIndex, String folder,
                                    boolean invalidateCache) {
        if (grid == null || width <= 0 || height <= 0) return null;
        try {
            long t0 = System.currentTimeMillis();
            MapTopology topology = new MapTopology();
            topology.rebuild(grid, width, height, colorIndex != null ? colorIndex : new HashMap(),
                    PolygonExtractor.getDetailScale());
            topology.smoothEdges(SMOOTH_MAX_DEPTH, SMOOTH_MIN_DEPTH, SMOOTH_SUBDIV);
            BuildResult result = new BuildResult();
            result.shapes = topology.buildRenderPolygons();
            result.topology = topology;
            result.grid = new int[height][];
            for (int y = 0; y < height; y++) result.grid[y] = Arrays.copyOf(grid[y], width);
            result.colors = colorIndex;
            result.cacheFolder = folder;
            result.noCache = folder == null || folder.isEmpty();
            if (invalidateCache && !result.noCache && ScenarioHost.files != null) {
                FileHandle stale = ScenarioHost.files.local(sdfCachePath(folder, width, height));
                if (stale.exists()) stale.delete();
            }
            log("Built " + result.shapes.size() + " shapes in " + (System.currentTimeMillis() - t0) + "ms");
            return result;
        } catch (Exception e) {
            if (ScenarioHost.log != null) ScenarioHost.log.error("TerritoryRenderer", "Shape build failed", e);
            return null;
        }
    }

    /** Wraps CountryPolygons (PolygonExtractor or MapTopology output) as PolygonData; keeps their arrays. */
    public static ArrayList buildPolygons(ArrayList polygons) {
        ArrayList<PolygonData> out = new ArrayList<>(polygons.size());
        for (Object o : polygons) {
            PolygonExtractor.CountryPolygon cp = (PolygonExtractor.CountryPolygon) o;
            if (cp == null || cp.vertices == null || cp.vertices.length < 6 || cp.triangles == null) continue;
            out.add(new PolygonData(cp.id, cp.color, cp.vertices, cp.triangles, cp.displayVertices, cp.clockwise));
        }
        return out;
    }

    /** Cells of each colour id in grid, packed (x << 32 | y), as MapTopology.partialRebuild takes them. */
    public static HashMap groupPixelsByCountry(int width, int height, int[][] grid) {
        HashMap<Integer, int[]> counts = new HashMap<>();
        for (int y = 0; y < height; y++) {
            int[] row = grid[y];
            for (int x = 0; x < width; x++) {
                int id = row[x];
                if (id == -1) continue;
                int[] c = counts.get(id);
                if (c == null) counts.put(id, c = new int[1]);
                c[0]++;
            }
        }
        HashMap<Integer, long[]> cells = new HashMap<>();
        HashMap<Integer, int[]> fill = new HashMap<>();
        for (Map.Entry<Integer, int[]> e : counts.entrySet()) {
            cells.put(e.getKey(), new long[e.getValue()[0]]);
            fill.put(e.getKey(), new int[1]);
        }
        for (int y = 0; y < height; y++) {
            int[] row = grid[y];
            for (int x = 0; x < width; x++) {
                int id = row[x];
                if (id == -1) continue;
                int[] n = fill.get(id);
                cells.get(id)[n[0]++] = ((long) x << 32) | (y & 0xFFFFFFFFL);
            }
        }
        return cells;
    }

    // ------------------------------------------------------------------------------------------
    // Shaders and GL resources
    // ------------------------------------------------------------------------------------------

    private static final String FILL_VERTEX =
            "attribute vec2 a_position;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec2 v_world;\n"
            + "void main() {\n"
            + "  v_world = a_position;\n"
            + "  gl_Position = u_projTrans * vec4(a_position, 0.0, 1.0);\n"
            + "}\n";

    private static final String FILL_FRAGMENT =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
            + "uniform vec4 u_color;\n"
            + "uniform sampler2D u_noise;\n"
            + "uniform float u_noiseAmount;\n"
            + "varying vec2 v_world;\n"
            + "void main() {\n"
            + "  float n = texture2D(u_noise, v_world / 64.0).r - 0.5;\n"
            + "  gl_FragColor = vec4(u_color.rgb * (1.0 + n * u_noiseAmount), u_color.a);\n"
            + "}\n";

    private static final String BORDER_VERTEX =
            "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "uniform vec2 u_mapSize;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "varying vec2 v_mapUV;\n"
            + "void main() {\n"
            + "  v_color = a_color;\n"
            + "  v_color.a = v_color.a * (255.0 / 254.0);\n"
            + "  v_texCoords = a_texCoord0;\n"
            + "  v_mapUV = vec2(a_position.x / u_mapSize.x, 1.0 - a_position.y / u_mapSize.y);\n"
            + "  gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    private static final String BORDER_FRAGMENT =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform sampler2D u_ids;\n"
            + "uniform sampler2D u_palette;\n"
            + "uniform float u_hasIds;\n"
            + "uniform float u_range;\n"
            + "uniform float u_line;\n"
            + "uniform float u_soft;\n"
            + "uniform float u_gradWidth;\n"
            + "uniform float u_glowWidth;\n"
            + "uniform vec4 u_lineColor;\n"
            + "uniform vec4 u_gradColor;\n"
            + "uniform vec4 u_glowColor;\n"
            + "uniform float u_gradOwn;\n"
            + "uniform float u_glowOwn;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "varying vec2 v_mapUV;\n"
            + "void main() {\n"
            + "  float d = texture2D(u_texture, v_texCoords).r * u_range;\n"
            + "  vec4 id = texture2D(u_ids, v_mapUV);\n"
            + "  float owned = u_hasIds * step(0.5, id.a);\n"
            + "  float slot = floor(id.r * 255.0 + 0.5) + floor(id.g * 255.0 + 0.5) * " + PALETTE_W + ".0;\n"
            + "  vec2 p = vec2((mod(slot, " + PALETTE_W + ".0) + 0.5) / " + PALETTE_W + ".0, (floor(slot / "
            + PALETTE_W + ".0) + 0.5) / " + PALETTE_H + ".0);\n"
            + "  vec3 own = texture2D(u_palette, p).rgb;\n"
            + "  float line = 1.0 - smoothstep(u_line, u_line + u_soft, d);\n"
            + "  float grad = owned * (1.0 - smoothstep(0.0, u_gradWidth, d)) * u_gradColor.a;\n"
            + "  float glow = owned * (1.0 - smoothstep(u_line, u_line + u_glowWidth, d)) * u_glowColor.a;\n"
            + "  vec3 gradRgb = mix(u_gradColor.rgb, own * 0.55, u_gradOwn);\n"
            + "  vec3 glowRgb = mix(u_glowColor.rgb, min(own * 1.35 + 0.15, vec3(1.0)), u_glowOwn);\n"
            + "  vec4 c = vec4(gradRgb, grad);\n"
            + "  c = vec4(mix(c.rgb, glowRgb, glow), max(c.a, glow));\n"
            + "  c = vec4(mix(c.rgb, u_lineColor.rgb, line), max(c.a, line * u_lineColor.a));\n"
            + "  gl_FragColor = vec4(c.rgb, c.a * v_color.a);\n"
            + "}\n";

    private static final String COLOR_MAP_VERTEX =
            "attribute vec2 a_position;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "  v_uv = a_texCoord0;\n"
            + "  gl_Position = u_projTrans * vec4(a_position, 0.0, 1.0);\n"
            + "}\n";

    private static final String COLOR_MAP_FRAGMENT =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
            + "uniform sampler2D u_ids;\n"
            + "uniform sampler2D u_palette;\n"
            + "uniform float u_alpha;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "  vec4 id = texture2D(u_ids, v_uv);\n"
            + "  if (id.a < 0.5) discard;\n"
            + "  float slot = floor(id.r * 255.0 + 0.5) + floor(id.g * 255.0 + 0.5) * " + PALETTE_W + ".0;\n"
            + "  vec2 p = vec2((mod(slot, " + PALETTE_W + ".0) + 0.5) / " + PALETTE_W + ".0, (floor(slot / "
            + PALETTE_W + ".0) + 0.5) / " + PALETTE_H + ".0);\n"
            + "  vec4 c = texture2D(u_palette, p);\n"
            + "  gl_FragColor = vec4(c.rgb, c.a * u_alpha);\n"
            + "}\n";

    /** Shader of the polygon fill meshes: flat colour, optionally grained by the noise texture. */
    public static ShaderProgram createFillShader() {
        return compile(FILL_VERTEX, FILL_FRAGMENT, "fill");
    }

    /** Shader of the border pass (a SpriteBatch shader over the SDF texture). */
    public static ShaderProgram createBorderShader() {
        return compile(BORDER_VERTEX, BORDER_FRAGMENT, "border");
    }

    /** Shader of the cell-exact fill: owner map texel → palette colour. */
    public static ShaderProgram createColorMapShader() {
        return compile(COLOR_MAP_VERTEX, COLOR_MAP_FRAGMENT, "color map");
    }

    private static ShaderProgram compile(String vertex, String fragment, String name) {
        ShaderProgram shader = new ShaderProgram(vertex, fragment);
        if (!shader.isCompiled() && ScenarioHost.log != null) {
            ScenarioHost.log.error("TerritoryRenderer", "The " + name + " shader did not compile:\n" + shader.getLog());
        }
        return shader;
    }

    /** Texture of an SDF pixmap; the pixmap is copied, so the caller may dispose it right away. */
    public static Texture createSdfTexture(Pixmap pixmap) {
        Texture texture = new Texture(new SdfTextureData(pixmap));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        return texture;
    }

    /**
     * Grain for the fill shader: 64×64 grey noise from a fixed seed. The texture data makes the
     * pixmap on each upload, so the texture is managed and comes back by itself after a context
     * loss.
     */
    private static Texture createNoiseTexture() {
        Texture texture = new Texture(new TextureData() {
            @Override
            public TextureDataType getType() {
                return TextureDataType.Pixmap;
            }

            @Override
            public boolean isPrepared() {
                return true;
            }

            @Override
            public void prepare() {
            }

            @Override
            public Pixmap consumePixmap() {
                Pixmap px = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
                java.util.Random random = new java.util.Random(0x5EEDL);
                ByteBuffer buf = px.getPixels();
                for (int i = 0; i < 64 * 64; i++) {
                    byte v = (byte) (96 + random.nextInt(64));
                    buf.put(i * 4, v);
                    buf.put(i * 4 + 1, v);
                    buf.put(i * 4 + 2, v);
                    buf.put(i * 4 + 3, (byte) 255);
                }
                return px;
            }

            @Override
            public boolean disposePixmap() {
                return true;
            }

            @Override
            public void consumeCustomData(int target) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getWidth() {
                return 64;
            }

            @Override
            public int getHeight() {
                return 64;
            }

            @Override
            public Pixmap.Format getFormat() {
                return Pixmap.Format.RGBA8888;
            }

            @Override
            public boolean useMipMaps() {
                return false;
            }

            @Override
            public boolean isManaged() {
                return true;
            }
        });
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        return texture;
    }

    /** (Re)creates the quad over the map the cell-exact fill is drawn with. */
    public void rebuildColorMapQuad() {
        if (colorMapQuad != null) {
            colorMapQuad.dispose();
        }
        colorMapQuad = new Mesh(true, 4, 6,
                new VertexAttribute(VertexAttributes.Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
        // Texel row 0 of the owner map is the top of the map, so v runs 1 → 0 from bottom to top.
        colorMapQuad.setVertices(new float[] {
                0f, 0f, 0f, 1f,
                mapWidth, 0f, 1f, 1f,
                mapWidth, mapHeight, 1f, 0f,
                0f, mapHeight, 0f, 0f });
        colorMapQuad.setIndices(new short[] {0, 1, 2, 2, 3, 0});
    }

    /** (Re)builds every polygon's meshes, e.g. after the GL context was lost. */
    public void buildMeshes() {
        for (RegionMesh m : meshes) {
            if (m != null) m.dispose();
        }
        meshes.clear();
        for (PolygonData pd : polygonData) {
            pd.mesh = createRegionMesh(pd);
            meshes.add(pd.mesh);
        }
    }

    private static RegionMesh createRegionMesh(PolygonData pd) {
        RegionMesh mesh = new RegionMesh(pd.id);
        int vertices = pd.points.length / 2;
        // Indices are shorts, so larger outlines cannot be drawn as one mesh.
        if (vertices > Short.MAX_VALUE || vertices < 3) return mesh;
        mesh.vertexData = pd.points;
        mesh.glMesh = new Mesh(true, vertices, pd.triangles.length,
                new VertexAttribute(VertexAttributes.Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE));
        mesh.glMesh.setVertices(pd.points);
        mesh.glMesh.setIndices(pd.triangles);
        int outlineVertices = pd.outline.length / 2;
        if (outlineVertices >= 2 && outlineVertices <= Short.MAX_VALUE) {
            mesh.glBorderMesh = new Mesh(true, outlineVertices, 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE));
            mesh.glBorderMesh.setVertices(pd.outline);
        }
        return mesh;
    }

    /** Rebuilds the draw order, the per-country indices and the palette slots of polygonData. */
    private void reindex() {
        final ArrayList<PolygonData> list = polygonData;
        Integer[] order = new Integer[list.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(list.get(b).area, list.get(a).area);
            }
        });
        int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++) result[i] = order[i];
        drawOrder = result;
        labelCache.clear();
        borderCache.clear();
        for (PolygonData pd : list) {
            pd.slot = slotFor(pd.id, pd.color);
            ArrayList<PolygonData> own = labelCache.get(pd.id);
            if (own == null) labelCache.put(pd.id, own = new ArrayList<>());
            own.add(pd);
            float[] b = borderCache.get(pd.id);
            if (b == null) {
                borderCache.put(pd.id, new float[] {pd.minX, pd.minY, pd.maxX, pd.maxY});
            } else {
                b[0] = Math.min(b[0], pd.minX);
                b[1] = Math.min(b[1], pd.minY);
                b[2] = Math.max(b[2], pd.maxX);
                b[3] = Math.max(b[3], pd.maxY);
            }
        }
    }

    /**
     * Palette slot of a colour id, assigned on first use (seeded with seed, or the id's own RGB).
     * Past {@link #MAX_SLOTS} countries the last slot is shared.
     */
    public synchronized int slotFor(int id, Color seed) {
        Map<Integer, Integer> ids = regionIds;
        if (ids == null) return MAX_SLOTS - 1;
        Integer slot = ids.get(id);
        if (slot != null) return slot;
        int s = Math.min(ids.size(), MAX_SLOTS - 1);
        ids.put(id, s);
        worldData[s] = id;
        regionColors[s] = seed != null ? Color.rgba8888(seed) : (id << 8) | 0xFF;
        colorsDirty = true;
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // SDF
    // ------------------------------------------------------------------------------------------

    /** Loads the SDF from the cache file, or computes it (and writes the cache). */
    private void loadOrBuildSdf() {
        if (!noCache && ScenarioHost.files != null) {
            FileHandle file = ScenarioHost.files.internal(sdfCachePath);
            if (!file.exists()) file = ScenarioHost.files.local(sdfCachePath);
            if (file.exists()) {
                try {
                    Pixmap cached = new Pixmap(file);
                    if (cached.getWidth() == sdfWidth && cached.getHeight() == sdfHeight) {
                        setSdfTexture(createSdfTexture(cached));
                        cached.dispose();
                        log("SDF loaded from cache (" + sdfCachePath + ")");
                        return;
                    }
                    cached.dispose();
                    log("SDF cache size mismatch, recomputing");
                } catch (Exception e) {
                    log("SDF cache load failed: " + e.getMessage());
                }
            }
        }
        long t0 = System.currentTimeMillis();
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        Pixmap sdf = buildSdfPixmap(polygonData, sdfWidth, sdfHeight, threads, mapWidth, mapHeight);
        setSdfTexture(createSdfTexture(sdf));
        sdf.dispose();
        log("SDF computed in " + (System.currentTimeMillis() - t0) + "ms");
        if (!noCache && ScenarioHost.files != null) {
            Pixmap save = null;
            try {
                save = sdfTexture.getTextureData().consumePixmap();
                PixmapIO.writePNG(ScenarioHost.files.local(sdfCachePath), save);
            } catch (Exception e) {
                log("SDF cache save failed: " + e.getMessage());
            } finally {
                if (save != null) save.dispose();
            }
        }
    }

    private void setSdfTexture(Texture texture) {
        if (sdfTexture != null && sdfTexture != texture) sdfTexture.dispose();
        sdfTexture = texture;
        idPixels = ((SdfTextureData) texture.getTextureData()).pixels;
    }

    /**
     * Computes the SDF of the polygons' edges into a new width×height pixmap, with the rows split
     * over threads workers (MeshBuildTask). mapWidth/mapHeight is the map size the polygon
     * coordinates refer to; the texel grid is stretched over it.
     */
    public static Pixmap buildSdfPixmap(ArrayList polygons, int width, int height, int threads,
                                        float mapWidth, float mapHeight) {
        // Flatten the rings: ring r is coords[2 * ringStart[r] .. 2 * ringEnd[r]).
        int vertexCount = 0;
        int rings = 0;
        for (Object o : polygons) {
            PolygonData pd = (PolygonData) o;
            if (pd == null) continue;
            vertexCount += pd.points.length / 2;
            rings++;
        }
        float[] coords = new float[vertexCount * 2];
        int[] ringStart = new int[rings];
        int[] ringEnd = new int[rings];
        int v = 0, r = 0;
        for (Object o : polygons) {
            PolygonData pd = (PolygonData) o;
            if (pd == null) continue;
            ringStart[r] = v;
            System.arraycopy(pd.points, 0, coords, v * 2, pd.points.length / 2 * 2);
            v += pd.points.length / 2;
            ringEnd[r++] = v;
        }
        float scaleX = width / Math.max(1f, mapWidth);
        float scaleY = height / Math.max(1f, mapHeight);

        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        ByteBuffer bytes = pixmap.getPixels();
        bytes.position(0);
        IntBuffer out = bytes.asIntBuffer();

        int bands = Math.max(1, Math.min(threads, height / 16 + 1));
        int rowsPerBand = (height + bands - 1) / bands;
        ArrayList<Runnable> tasks = new ArrayList<>();
        for (int b = 0; b < bands; b++) {
            int from = b * rowsPerBand;
            int to = Math.min(height, from + rowsPerBand);
            if (from >= to) continue;
            tasks.add(new MeshBuildTask(width, height, SDF_RANGE, scaleX, scaleY, coords, ringStart, ringEnd,
                    from, to, out));
        }
        runAll(tasks, "SdfBuild");
        return pixmap;
    }

    /**
     * Fills rows rowFrom..rowTo-1 of a width×height SDF: for every texel the distance in texels to
     * the nearest polygon edge, as a grey level (0 on an edge, 255 at range texels or more) written
     * into out, one int per texel, row by row. Ring r is coords[2 * ringStart[r] .. 2 * ringEnd[r])
     * in map units, y up; scaleX/scaleY take map units to texels. Edges farther than spread texels
     * from a row are skipped.
     */
    public static void fillSdfRows(int width, int height, int spread, float scaleX, float scaleY,
                                   float[] coords, int[] ringStart, int[] ringEnd, int rowFrom, int rowTo,
                                   IntBuffer out, int range) {
        rowFrom = Math.max(0, rowFrom);
        rowTo = Math.min(height, rowTo);
        if (rowTo <= rowFrom || width <= 0) return;
        float[] best = new float[(rowTo - rowFrom) * width];
        Arrays.fill(best, range);
        for (int r = 0; r < ringStart.length; r++) {
            int first = ringStart[r];
            int n = ringEnd[r] - first;
            if (n < 2) continue;
            for (int i = 0; i < n; i++) {
                int p = first + i;
                int q = first + (i + 1) % n;
                // Texel space: x right, y down from the top row.
                float x0 = coords[p * 2] * scaleX, y0 = height - coords[p * 2 + 1] * scaleY;
                float x1 = coords[q * 2] * scaleX, y1 = height - coords[q * 2 + 1] * scaleY;
                if (Math.max(y0, y1) + spread < rowFrom || Math.min(y0, y1) - spread > rowTo) continue;
                splatSegment(x0, y0, x1, y1, spread, width, rowFrom, rowTo, best);
            }
        }
        for (int i = 0; i < best.length; i++) {
            out.put(rowFrom * width + i, encodeDistance(best[i], range));
        }
    }

    /**
     * The partial SDF of a box: rows rowFrom..rowTo-1 (box-relative) of a boxW×boxH box whose
     * top-left texel is (originX, originY) in the full SDF. Segments are x0,y0,x1,y1 quadruples in
     * full-SDF texels (y down); the first segCount entries of segIds name the ones to consider.
     * Results go into out[row][column] in the same encoding as {@link #fillSdfRows}.
     */
    public static void fillPartialSdfRows(int boxW, int boxH, int spread, int segCount, int originX, int originY,
                                          int rowFrom, int range, int rowTo, float[] segments, int[] segIds,
                                          int[][] out) {
        rowFrom = Math.max(0, rowFrom);
        rowTo = Math.min(boxH, rowTo);
        if (rowTo <= rowFrom || boxW <= 0) return;
        float[] best = new float[(rowTo - rowFrom) * boxW];
        Arrays.fill(best, range);
        for (int k = 0; k < segCount; k++) {
            int s = segIds[k] * 4;
            splatSegment(segments[s] - originX, segments[s + 1] - originY, segments[s + 2] - originX,
                    segments[s + 3] - originY, spread, boxW, rowFrom, rowTo, best);
        }
        for (int row = rowFrom; row < rowTo; row++) {
            int[] line = out[row];
            int base = (row - rowFrom) * boxW;
            for (int x = 0; x < boxW; x++) line[x] = encodeDistance(best[base + x], range);
        }
    }

    /** Lowers best[] (rows rowFrom..rowTo-1, width columns) to the distance from each texel centre to the segment. */
    private static void splatSegment(float x0, float y0, float x1, float y1, int spread, int width,
                                     int rowFrom, int rowTo, float[] best) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Long segments are split so their bounding boxes stay close to the segment.
        int pieces = Math.max(1, (int) Math.ceil(length / 8f));
        for (int piece = 0; piece < pieces; piece++) {
            float ax = x0 + dx * piece / pieces, ay = y0 + dy * piece / pieces;
            float bx = x0 + dx * (piece + 1) / pieces, by = y0 + dy * (piece + 1) / pieces;
            int minX = Math.max(0, (int) Math.floor(Math.min(ax, bx) - spread));
            int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, bx) + spread));
            int minY = Math.max(rowFrom, (int) Math.floor(Math.min(ay, by) - spread));
            int maxY = Math.min(rowTo - 1, (int) Math.ceil(Math.max(ay, by) + spread));
            if (minX > maxX || minY > maxY) continue;
            float ex = bx - ax, ey = by - ay;
            float lenSq = ex * ex + ey * ey;
            for (int ty = minY; ty <= maxY; ty++) {
                float py = ty + 0.5f;
                int rowBase = (ty - rowFrom) * width;
                for (int tx = minX; tx <= maxX; tx++) {
                    float px = tx + 0.5f;
                    float t = lenSq > 0f ? ((px - ax) * ex + (py - ay) * ey) / lenSq : 0f;
                    if (t < 0f) t = 0f;
                    else if (t > 1f) t = 1f;
                    float qx = ax + ex * t - px, qy = ay + ey * t - py;
                    float d = (float) Math.sqrt(qx * qx + qy * qy);
                    if (d < best[rowBase + tx]) best[rowBase + tx] = d;
                }
            }
        }
    }

    /** Grey level of a distance; all four bytes equal, so the int reads the same in any byte order. */
    private static int encodeDistance(float distance, int range) {
        int v = (int) (Math.min(distance, range) / range * 255f + 0.5f);
        return v * 0x01010101;
    }

    /**
     * Recomputes the SDF around a box of the map (map units, y up, one texel per unit as the
     * renderer's SDF is built). The box grows by {@link #SDF_RANGE}, since edges that moved inside
     * it change the field that far out, and every polygon edge within range of the grown box is
     * splatted, so the result matches a full build there. Null if the box is empty.
     */
    public static PartialSdfResult buildPartialSdf(ArrayList polygons, int width, int height,
                                                   int bx0, int by0, int bx1, int by1) {
        if (bx1 <= bx0 || by1 <= by0) return null;
        int range = SDF_RANGE;
        // Edges that moved inside the box change the field up to range texels outside it.
        int x0 = Math.max(0, bx0 - range), x1 = Math.min(width, bx1 + range);
        int top = Math.max(0, height - by1 - range), bottom = Math.min(height, height - by0 + range);
        if (x1 <= x0 || bottom <= top) return null;
        int boxW = x1 - x0, boxH = bottom - top;
        float exMinX = x0 - range, exMaxX = x1 + range;
        float exMinY = top - range, exMaxY = bottom + range;

        // Segments near the box, in full-SDF texels (y down).
        float[] segments = new float[1024];
        int count = 0;
        for (Object o : polygons) {
            PolygonData pd = (PolygonData) o;
            if (pd == null) continue;
            if (pd.maxX < exMinX || pd.minX > exMaxX || height - pd.minY < exMinY || height - pd.maxY > exMaxY) continue;
            float[] p = pd.points;
            int n = p.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float ax = p[i * 2], ay = height - p[i * 2 + 1];
                float bx = p[j * 2], by = height - p[j * 2 + 1];
                if (Math.max(ax, bx) < exMinX || Math.min(ax, bx) > exMaxX
                        || Math.max(ay, by) < exMinY || Math.min(ay, by) > exMaxY) continue;
                if ((count + 1) * 4 > segments.length) segments = Arrays.copyOf(segments, segments.length * 2);
                segments[count * 4] = ax;
                segments[count * 4 + 1] = ay;
                segments[count * 4 + 2] = bx;
                segments[count * 4 + 3] = by;
                count++;
            }
        }

        int[][] out = new int[boxH][boxW];
        int bands = Math.max(1, Math.min(4, Math.min(Runtime.getRuntime().availableProcessors() - 2, boxH / 32 + 1)));
        int rowsPerBand = (boxH + bands - 1) / bands;
        ArrayList<Runnable> tasks = new ArrayList<>();
        for (int b = 0; b < bands; b++) {
            int from = b * rowsPerBand;
            int to = Math.min(boxH, from + rowsPerBand);
            if (from >= to) continue;
            // Each band gets the segments that can reach its rows.
            float bandTop = top + from - range, bandBottom = top + to + range;
            int[] ids = new int[count];
            int n = 0;
            for (int s = 0; s < count; s++) {
                float ay = segments[s * 4 + 1], by = segments[s * 4 + 3];
                if (Math.max(ay, by) < bandTop || Math.min(ay, by) > bandBottom) continue;
                ids[n++] = s;
            }
            tasks.add(new SdfBuildTask(boxW, boxH, range, n, 0, x0, top, from, to, segments, ids, out));
        }
        runAll(tasks, "SdfPartial");

        Pixmap pixmap = new Pixmap(boxW, boxH, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        ByteBuffer bytes = pixmap.getPixels();
        bytes.position(0);
        IntBuffer ints = bytes.asIntBuffer();
        for (int row = 0; row < boxH; row++) {
            ints.position(row * boxW);
            ints.put(out[row]);
        }
        ints.position(0);
        PartialSdfResult result = new PartialSdfResult();
        result.pixmap = pixmap;
        result.x = x0;
        result.y = top;
        result.width = boxW;
        result.height = boxH;
        return result;
    }

    /** Runs the tasks, in parallel on short-lived daemon threads when there is more than one. */
    private static void runAll(List<Runnable> tasks, String name) {
        if (tasks.size() <= 1) {
            for (Runnable task : tasks) task.run();
            return;
        }
        final AtomicInteger number = new AtomicInteger();
        final String prefix = name;
        ExecutorService pool = Executors.newFixedThreadPool(tasks.size(), runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + number.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
        try {
            ArrayList<java.util.concurrent.Future<?>> futures = new ArrayList<>();
            for (Runnable task : tasks) futures.add(pool.submit(task));
            for (java.util.concurrent.Future<?> future : futures) future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } finally {
            pool.shutdownNow();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Owner map
    // ------------------------------------------------------------------------------------------

    /**
     * Builds the owner map pixmap of grid (rows top down) into {@link #idPixmap}, assigning palette
     * slots to new colour ids (seeded from palette: colour id → Color), and counts each slot's cells.
     * Any thread; the render thread uploads the pixmap.
     */
    public void buildIdPixmap(int width, int height, HashMap palette, int[][] grid) {
        if (grid == null || width <= 0 || height <= 0) return;
        int rows = Math.min(height, grid.length);
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        ByteBuffer buf = pixmap.getPixels();
        int[] counts = new int[MAX_SLOTS];
        // Neighbouring cells mostly share an owner, so the last lookup is kept.
        int lastId = Integer.MIN_VALUE, slot = 0;
        for (int y = 0; y < rows; y++) {
            int[] row = grid[y];
            int columns = Math.min(width, row.length);
            for (int x = 0; x < columns; x++) {
                int id = row[x];
                int i = (y * width + x) * 4;
                if (id == -1) {
                    buf.putInt(i, 0);
                    continue;
                }
                if (id != lastId) {
                    slot = slotFor(id, palette != null ? (Color) palette.get(id) : null);
                    lastId = id;
                }
                counts[slot]++;
                buf.put(i, (byte) (slot & 0xFF));
                buf.put(i + 1, (byte) (slot >> 8));
                buf.put(i + 2, (byte) 0);
                buf.put(i + 3, (byte) 255);
            }
        }
        territoryData = counts;
        Pixmap previous = idPixmap;
        idPixmap = pixmap;
        if (previous != null) previous.dispose();
    }

    /** The owner map of a box (map units, y up) of grid, encoded like {@link #buildIdPixmap}; null if empty. */
    public static Pixmap renderRegionPixmap(TerritoryRenderer renderer, int[][] grid, int bx0, int by0, int bx1, int by1) {
        int height = grid.length;
        int width = height > 0 ? grid[0].length : 0;
        int x0 = Math.max(0, bx0), x1 = Math.min(width, bx1);
        int top = Math.max(0, height - by1), bottom = Math.min(height, height - by0);
        if (x1 <= x0 || bottom <= top) return null;
        int boxW = x1 - x0, boxH = bottom - top;
        Pixmap pixmap = new Pixmap(boxW, boxH, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        ByteBuffer buf = pixmap.getPixels();
        int lastId = Integer.MIN_VALUE, slot = 0;
        for (int y = 0; y < boxH; y++) {
            int[] row = grid[top + y];
            for (int x = 0; x < boxW; x++) {
                int id = row[x0 + x];
                int i = (y * boxW + x) * 4;
                if (id == -1) {
                    buf.putInt(i, 0);
                    continue;
                }
                if (id != lastId) {
                    slot = renderer.slotFor(id, null);
                    lastId = id;
                }
                buf.put(i, (byte) (slot & 0xFF));
                buf.put(i + 1, (byte) (slot >> 8));
                buf.put(i + 2, (byte) 0);
                buf.put(i + 3, (byte) 255);
            }
        }
        return pixmap;
    }

    /** Uploads a pending {@link #idPixmap} into {@link #idTexture}. */
    private void uploadIdPixmap() {
        Pixmap pixmap = idPixmap;
        if (pixmap == null) return;
        idPixmap = null;
        if (idTexture != null && idTexture.getWidth() == pixmap.getWidth() && idTexture.getHeight() == pixmap.getHeight()) {
            idTexture.draw(pixmap, 0, 0);
        } else {
            if (idTexture != null) idTexture.dispose();
            idTexture = new Texture(pixmap);
            idTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            idTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }
        pixmap.dispose();
        overlayStale = true;
    }

    // ------------------------------------------------------------------------------------------
    // Per-frame update
    // ------------------------------------------------------------------------------------------

    /**
     * Advances the renderer by one frame (render thread): picks up countries the map marked as
     * changed and starts their partial rebuild, moves a staged rebuild on, advances the border
     * fades and rebuilds the palette when the map mode or the relations changed.
     */
    public void update(float delta) {
        if (disposed) return;
        if (Gdx.graphics != null) lastUpdateFrame = Gdx.graphics.getFrameId();
        elapsed += delta;
        if (mapData == null) {
            mapData = ModeManager.getInstance().map;
        }
        if (sdfTexture != null && sdfTexture.getTextureData() instanceof SdfTextureData) {
            // The screen's resume may have made a new SDF texture; share its texels again.
            int[] texels = ((SdfTextureData) sdfTexture.getTextureData()).pixels;
            if (texels != idPixels && texels.length == sdfWidth * sdfHeight) idPixels = texels;
        }
        if (needsRedraw) {
            needsRedraw = false;
            colorsDirty = true;
            overlayStale = true;
        }
        if (mapData != null) {
            if (provinceIds == null && mapData.ownerGrid2 != null && mapData.ownerGrid2.length > 0) {
                int h = mapData.ownerGrid2.length, w = mapData.ownerGrid2[0].length;
                provinceIds = new int[h][];
                for (int y = 0; y < h; y++) provinceIds[y] = Arrays.copyOf(mapData.ownerGrid2[y], w);
                buildIdPixmap(w, h, mapData.buildNameToValueMap(), provinceIds);
            }
            // Countries the map marked changed (a new colour or name, or land won or lost): the
            // palette takes their colours again and their name labels are laid out anew.
            if (mapData.hasPendingEvents()) {
                HashSet<Integer> changed = mapData.drainEnds();
                colorsDirty = true;
                if (nameLayer != null) nameLayer.invalidate(changed);
            }
            Set<Integer> dirty = mapData.dirtyColors;
            if (!dirty.isEmpty()) {
                Iterator<Integer> it = dirty.iterator();
                while (it.hasNext()) {
                    pendingRegions.add(it.next());
                    it.remove();
                }
            }
            if (!pendingRegions.isEmpty() && !rebuildInProgress && stagedPhase < 0) {
                startPartialRebuild();
            }
        }
        if (idPixmap != null && stagedPhase < 0 && !rebuildInProgress) {
            uploadIdPixmap();
        }
        if (stagedPhase >= 0) {
            advanceStagedRebuild();
        }
        updateFades(delta);
        updatePalette(delta);
        updateOverlay();
    }

    /** Hands the pending colour ids to a PartialRebuildTask on the shared worker. */
    private void startPartialRebuild() {
        final HashSet<Integer> ids = new HashSet<>(pendingRegions);
        pendingRegions.clear();
        rebuildInProgress = true;
        HashMap palette = mapData.buildNameToValueMap();
        // The task's scaleX/scaleY reach buildSdfPixmap as the map size the field is stretched
        // over; width/height are the SDF's size.
        final PartialRebuildTask task = new PartialRebuildTask(this, mapData, ids, palette, mapWidth, mapHeight,
                sdfWidth, sdfHeight);
        synchronized (TerritoryRenderer.class) {
            if (meshExecutor == null || meshExecutor.isShutdown()) {
                meshExecutor = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "TerritoryRebuild");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                });
            }
            pendingJobs++;
            meshExecutor.execute(() -> {
                try {
                    task.run();
                } finally {
                    synchronized (TerritoryRenderer.class) {
                        if (pendingJobs > 0) pendingJobs--;
                    }
                }
            });
        }
    }

    /** One step of the staged rebuild the PartialRebuildTask posted. */
    private void advanceStagedRebuild() {
        if (stagedPolygons == null) {
            cancelStaged();
            return;
        }
        if (stagedPhase == 0) {
            // Meshes: reuse the ones of unchanged shapes (same point array), build the others.
            int end = Math.min(stagedPolygons.size(), stagedIndex + MESHES_PER_FRAME);
            for (; stagedIndex < end; stagedIndex++) {
                PolygonData pd = (PolygonData) stagedPolygons.get(stagedIndex);
                PolygonData old = oldMeshes != null ? (PolygonData) oldMeshes.get(pd.points) : null;
                pd.mesh = old != null && old.mesh != null ? old.mesh : createRegionMesh(pd);
            }
            if (stagedIndex >= stagedPolygons.size()) stagedPhase = 1;
            return;
        }
        if (stagedPhase == 1) {
            applyStagedTextures();
            stagedPhase = 2;
            return;
        }
        // Phase 2: swap the lists and release the meshes no new shape kept.
        IdentityHashMap<RegionMesh, Boolean> kept = new IdentityHashMap<>();
        ArrayList<PolygonData> next = new ArrayList<>(stagedPolygons.size());
        for (Object o : stagedPolygons) {
            PolygonData pd = (PolygonData) o;
            next.add(pd);
            if (pd.mesh != null) kept.put(pd.mesh, Boolean.TRUE);
        }
        for (RegionMesh m : meshes) {
            if (m != null && !kept.containsKey(m)) m.dispose();
        }
        meshes.clear();
        for (PolygonData pd : next) meshes.add(pd.mesh);
        polygonData = next;
        if (stagedColorSources != null) {
            for (Object o : stagedColorSources) {
                PolygonExtractor.CountryPolygon cp = (PolygonExtractor.CountryPolygon) o;
                slotFor(cp.id, cp.color);
            }
        }
        reindex();
        if (stagedSource != null) sdfBuilder = stagedSource;
        HashSet changed = stagedDirtyColors;
        cancelStaged();
        colorsDirty = true;
        overlayStale = true;
        if (nameLayer != null && changed != null) nameLayer.invalidate(changed);
    }

    /** Puts the staged SDF and owner map into the textures, fading the changed tiles' old borders. */
    private void applyStagedTextures() {
        if (stagedPartial != null && stagedPartial.pixmap != null && sdfTexture != null && idPixels != null) {
            PartialSdfResult part = stagedPartial;
            snapshotTiles(part.x, part.y, part.width, part.height);
            IntBuffer ints = part.pixmap.getPixels().asIntBuffer();
            int[] row = new int[part.width];
            for (int y = 0; y < part.height; y++) {
                ints.position(y * part.width);
                ints.get(row);
                System.arraycopy(row, 0, idPixels, (part.y + y) * sdfWidth + part.x, part.width);
            }
            sdfTexture.draw(part.pixmap, part.x, part.y);
            part.pixmap.dispose();
            part.pixmap = null;
        } else if (stagedPixmap != null) {
            dirtyChunks.clear();
            setSdfTexture(createSdfTexture(stagedPixmap));
            stagedPixmap.dispose();
        }
        stagedPixmap = null;
        if (stagedOverlay != null) {
            if (idTexture != null && provinceIds != null) {
                int gridH = provinceIds.length;
                int top = gridH - stagedOffsetY - stagedOverlay.getHeight();
                idTexture.draw(stagedOverlay, Math.max(0, stagedOffsetX), Math.max(0, top));
            }
            stagedOverlay.dispose();
            stagedOverlay = null;
        } else {
            uploadIdPixmap();
        }
    }

    /** Marks the tiles over an SDF box (texels, y down) as changed and starts their fade. */
    private void snapshotTiles(int x, int y, int width, int height) {
        dirtyChunks.clear();
        float unitsX = mapWidth / sdfWidth, unitsY = mapHeight / sdfHeight;
        float minX = x * unitsX, maxX = (x + width) * unitsX;
        float maxY = mapHeight - y * unitsY, minY = mapHeight - (y + height) * unitsY;
        for (MapLayout.Cell cell : tiles) {
            if (cell.overlaps(minX, minY, maxX, maxY)) dirtyChunks.add(cell.index);
        }
        if (dirtyChunks.size() > MAX_FADING_TILES) return;
        for (int index : dirtyChunks) {
            // Only tiles on screen fade; a tile already fading keeps its older snapshot.
            if (!renderedChunks.contains(index)) continue;
            if (chunkTextures.containsKey(index)) {
                chunkAlpha.put(index, 0f);
                fadingChunks.add(index);
                continue;
            }
            MapLayout.Cell cell = tiles.get(index);
            int sx = Math.round(cell.x / unitsX), sw = Math.max(1, Math.round(cell.width / unitsX));
            int sh = Math.max(1, Math.round(cell.height / unitsY));
            int sy = Math.max(0, sdfHeight - Math.round((cell.y + cell.height) / unitsY));
            sw = Math.min(sw, sdfWidth - sx);
            sh = Math.min(sh, sdfHeight - sy);
            if (sw <= 0 || sh <= 0) continue;
            Pixmap old = new Pixmap(sw, sh, Pixmap.Format.RGBA8888);
            IntBuffer ints = old.getPixels().asIntBuffer();
            for (int r = 0; r < sh; r++) {
                ints.position(r * sw);
                ints.put(idPixels, (sy + r) * sdfWidth + sx, sw);
            }
            Texture texture = new Texture(old);
            old.dispose();
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            chunkTextures.put(index, texture);
            chunkAlpha.put(index, 0f);
            fadingChunks.add(index);
        }
    }

    private void cancelStaged() {
        stagedPhase = -1;
        stagedIndex = 0;
        stagedPolygons = null;
        stagedColorSources = null;
        stagedSource = null;
        if (stagedPixmap != null) stagedPixmap.dispose();
        stagedPixmap = null;
        if (stagedPartial != null && stagedPartial.pixmap != null) stagedPartial.pixmap.dispose();
        stagedPartial = null;
        if (stagedOverlay != null) stagedOverlay.dispose();
        stagedOverlay = null;
        stagedDirtyColors = null;
        oldMeshes = null;
        rebuildInProgress = false;
    }

    private void updateFades(float delta) {
        if (fadingChunks.isEmpty()) return;
        Iterator<Integer> it = fadingChunks.iterator();
        while (it.hasNext()) {
            int index = it.next();
            float a = chunkAlpha.containsKey(index) ? chunkAlpha.get(index) : 1f;
            // A tile out of view finishes at once; nobody sees the fade.
            a = renderedChunks.contains(index) ? a + delta / FADE_TIME : 1f;
            if (a >= 1f) {
                it.remove();
                chunkAlpha.remove(index);
                Texture old = chunkTextures.remove(index);
                if (old != null) old.dispose();
            } else {
                chunkAlpha.put(index, a);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Palette
    // ------------------------------------------------------------------------------------------

    private static boolean isLiveMode(ModeManager.GameMode mode) {
        switch (mode) {
            case DIPLOMACY:
            case MILITARY:
            case ECONOMY:
            case EPIDEMIC:
            case LAND_GROWTH:
            case GROWTH:
            case ALLIANCES:
                return true;
            default:
                return false;
        }
    }

    private int paletteSignature(ModeManager modes) {
        int player = mapData != null ? mapData.selected : -1;
        int wars = mapData != null ? mapData.wars.size() : 0;
        int h = modes.mode.ordinal();
        h = h * 31 + player;
        h = h * 31 + modes.diplomacyTarget;
        h = h * 31 + wars;
        return h & 0x7FFFFFFF;
    }

    private void updatePalette(float delta) {
        ModeManager modes = ModeManager.getInstance();
        paletteTimer += delta;
        int signature = paletteSignature(modes);
        boolean due = isLiveMode(modes.mode) && paletteTimer >= 1f;
        if (!colorsDirty && signature == lastRegionFlag && !due && colorMapTexture != null) return;
        paletteTimer = 0f;
        lastRegionFlag = signature;
        colorsDirty = false;
        rebuildPalette(modes.mode, modes);
    }

    /** Recolours every slot for the mode and uploads the palette texture. */
    private void rebuildPalette(ModeManager.GameMode mode, ModeManager modes) {
        int player = mapData != null ? mapData.selected : -1;
        HashSet<Integer> enemies = new HashSet<>();
        HashSet<Integer> atWar = new HashSet<>();
        if (mapData != null) {
            for (int i = 0; i < mapData.wars.size(); i++) {
                WarManager.War w = mapData.wars.get(i);
                // An enabled war has ended; the others are being fought.
                if (w == null || w.enabled || w.from == null || w.to == null) continue;
                atWar.add(w.from.id);
                atWar.add(w.to.id);
                if (w.from.id == player) enemies.add(w.to.id);
                if (w.to.id == player) enemies.add(w.from.id);
            }
        }
        long maxGold = 1;
        if (mode == ModeManager.GameMode.ECONOMY) {
            for (int s = 0; s < slotCount(); s++) {
                Country c = countryOf(worldData[s]);
                if (c != null && c.gold > maxGold) maxGold = c.gold;
            }
        }
        int slots = slotCount();
        for (int s = 0; s < slots; s++) {
            regionColors[s] = modeColor(mode, modes, worldData[s], regionColors[s], player, enemies, atWar, maxGold);
        }
        if (colorMapPixmap == null) {
            colorMapPixmap = new Pixmap(PALETTE_W, PALETTE_H, Pixmap.Format.RGBA8888);
            colorMapPixmap.setBlending(Pixmap.Blending.None);
        }
        ByteBuffer buf = colorMapPixmap.getPixels();
        for (int s = 0; s < MAX_SLOTS; s++) {
            int c = s < slots ? regionColors[s] : 0;
            int i = s * 4;
            buf.put(i, (byte) (c >>> 24));
            buf.put(i + 1, (byte) (c >>> 16));
            buf.put(i + 2, (byte) (c >>> 8));
            buf.put(i + 3, (byte) c);
        }
        if (colorMapTexture == null) {
            colorMapTexture = new Texture(colorMapPixmap);
            colorMapTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        } else {
            colorMapTexture.draw(colorMapPixmap, 0, 0);
        }
    }

    private int slotCount() {
        Map<Integer, Integer> ids = regionIds;
        return ids == null ? 0 : Math.min(ids.size(), MAX_SLOTS);
    }

    private Country countryOf(int id) {
        if (mapData == null || mapData.countries == null) return null;
        CellInfo cell = mapData.countries.get(id);
        if (cell == null || cell.key == null) return null;
        GameManager gm = GameManager.getInstance();
        if (gm == null || gm.countries == null) return null;
        Object c = gm.countries.get(cell.key);
        return c instanceof Country ? (Country) c : null;
    }

    /** Colour (RGBA8888) of country id in the mode; previous is the slot's current colour. */
    private int modeColor(ModeManager.GameMode mode, ModeManager modes, int id, int previous, int player,
                          Set<Integer> enemies, Set<Integer> atWar, long maxGold) {
        CellInfo cell = mapData != null && mapData.countries != null ? mapData.countries.get(id) : null;
        Color base = tmpColor;
        if (cell != null) base.set(cell.color);
        else base.set(((id >> 16) & 0xFF) / 255f, ((id >> 8) & 0xFF) / 255f, (id & 0xFF) / 255f, 1f);
        base.a = 1f;
        boolean isPlayer = id == player && player != -1;
        switch (mode) {
            case LANDSCAPE:
            case CINEMATIC:
                // Without a background image the landscape modes keep the country colours.
                return Color.rgba8888(base.r, base.g, base.b, cacheTexture != null ? 0f : 1f);
            case DIPLOMACY:
                if (isPlayer) return Color.rgba8888(0.95f, 0.78f, 0.2f, 1f);
                if (id == modes.diplomacyTarget) return Color.rgba8888(base.lerp(Color.WHITE, 0.35f));
                if (enemies.contains(id)) return Color.rgba8888(0.85f, 0.22f, 0.2f, 1f);
                if (player != -1 && mapData.sharesAlly(player, id)) return Color.rgba8888(0.25f, 0.55f, 0.95f, 1f);
                return muted(base, 0.75f);
            case MILITARY:
                if (isPlayer) return Color.rgba8888(0.95f, 0.78f, 0.2f, 1f);
                if (enemies.contains(id)) return Color.rgba8888(0.85f, 0.18f, 0.15f, 1f);
                if (atWar.contains(id)) return Color.rgba8888(0.92f, 0.55f, 0.2f, 1f);
                return muted(base, 0.8f);
            case ECONOMY: {
                Country c = countryOf(id);
                if (c == null) return muted(base, 0.9f);
                float t = (float) Math.sqrt(Math.max(0, c.gold) / (double) maxGold);
                return Color.rgba8888(MathUtils.lerp(0.25f, 1f, t), MathUtils.lerp(0.2f, 0.85f, t),
                        MathUtils.lerp(0.15f, 0.25f, t), 1f);
            }
            case EPIDEMIC: {
                Country c = countryOf(id);
                if (c == null || c.epidemicTicksLeft <= 0) return Color.rgba8888(0.82f, 0.86f, 0.8f, 1f);
                float t = MathUtils.clamp(c.epidemicSeverity, 0f, 1f);
                return Color.rgba8888(MathUtils.lerp(0.95f, 0.75f, t), MathUtils.lerp(0.75f, 0.05f, t),
                        MathUtils.lerp(0.55f, 0.1f, t), 1f);
            }
            case LAND_GROWTH:
            case GROWTH: {
                Country c = countryOf(id);
                float t = c == null ? 0.5f : MathUtils.clamp((c.growthModifier - 0.1f) / 1.0f, 0f, 1f);
                return Color.rgba8888(MathUtils.lerp(0.8f, 0.2f, t), MathUtils.lerp(0.25f, 0.75f, t),
                        MathUtils.lerp(0.2f, 0.3f, t), 1f);
            }
            case PLAYER_ONLY:
                if (isPlayer) return Color.rgba8888(base);
                return Color.rgba8888(0.3f, 0.3f, 0.32f, 1f);
            case RESOURCES:
                return muted(base, 0.7f);
            case ALLIANCES: {
                Set<Integer> groups = mapData != null && mapData.adjacentRegions != null ? mapData.adjacentRegions.get(id) : null;
                if (groups == null || groups.isEmpty()) return Color.rgba8888(0.62f, 0.62f, 0.62f, 1f);
                int key = Integer.MAX_VALUE;
                for (int g : groups) key = Math.min(key, g);
                float hue = ((key * 0x9E3779B1) >>> 8) % 360;
                Color c = new Color().fromHsv(hue, 0.65f, 0.9f);
                c.a = 1f;
                return Color.rgba8888(c);
            }
            case POLITICAL:
            default:
                return Color.rgba8888(base);
        }
    }

    /** base mixed towards a neutral grey by amount. */
    private static int muted(Color base, float amount) {
        return Color.rgba8888(MathUtils.lerp(base.r, 0.62f, amount), MathUtils.lerp(base.g, 0.62f, amount),
                MathUtils.lerp(base.b, 0.6f, amount), 1f);
    }

    // ------------------------------------------------------------------------------------------
    // Data overlay
    // ------------------------------------------------------------------------------------------

    /** Keeps {@link #overlayTexture} in step with the mode: growth cells or resource map, masked to land. */
    private void updateOverlay() {
        ModeManager modes = ModeManager.getInstance();
        int kind = 0;
        if ((modes.mode == ModeManager.GameMode.LAND_GROWTH || modes.mode == ModeManager.GameMode.GROWTH)
                && modes.rawPixelEnabled) kind = 1;
        else if (modes.mode == ModeManager.GameMode.RESOURCES) kind = 2;
        if (kind == overlayKind && !(kind != 0 && overlayStale)) return;
        overlayKind = kind;
        overlayStale = false;
        if (overlayTexture != null) {
            overlayTexture.dispose();
            overlayTexture = null;
        }
        if (overlayPixels != null) {
            overlayPixels.dispose();
            overlayPixels = null;
        }
        if (kind == 0 || provinceIds == null) return;
        Pixmap source = null;
        boolean ownSource = false;
        if (kind == 1) {
            GameManager gm = GameManager.getInstance();
            GrowthMapManager growth = gm != null ? gm.growthMap : null;
            if (growth != null && growth.loaded) source = growth.pixmap;
        } else if (mapData != null && ScenarioHost.files != null) {
            FileHandle file = ScenarioHost.findScenario(mapData.name + "resources.png");
            if (file != null && file.exists()) {
                try {
                    source = new Pixmap(file);
                    ownSource = true;
                } catch (Exception e) {
                    log("Resource map unreadable: " + e.getMessage());
                }
            }
        }
        if (source == null) return;
        overlayPixels = maskToLand(source, provinceIds);
        if (ownSource) source.dispose();
        overlayTexture = new Texture(overlayPixels);
        overlayTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    }

    /** source stretched over the grid, transparent where no country owns the cell. */
    private static Pixmap maskToLand(Pixmap source, int[][] grid) {
        int h = grid.length, w = h > 0 ? grid[0].length : 0;
        Pixmap out = new Pixmap(Math.max(1, w), Math.max(1, h), Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        ByteBuffer buf = out.getPixels();
        int sw = source.getWidth(), sh = source.getHeight();
        for (int y = 0; y < h; y++) {
            int sy = Math.min(sh - 1, y * sh / h);
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4;
                if (grid[y][x] == -1) {
                    buf.putInt(i, 0);
                    continue;
                }
                int c = source.getPixel(Math.min(sw - 1, x * sw / w), sy);
                buf.put(i, (byte) (c >>> 24));
                buf.put(i + 1, (byte) (c >>> 16));
                buf.put(i + 2, (byte) (c >>> 8));
                buf.put(i + 3, (byte) c);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------------------------

    /** Draws the map layers with the camera's own projection. */
    public void render(OrthographicCamera camera) {
        render(camera, null);
    }

    /**
     * Draws background, territories, data overlay, selection highlight and borders. projection
     * replaces camera.combined (e.g. the tilted projection of the zoom transition); the view for
     * culling still comes from the camera. Call with no batch begun.
     */
    public void render(OrthographicCamera camera, Matrix4 projection) {
        if (disposed || camera == null) return;
        // A screen that does not call update() itself still gets one update per frame.
        if (Gdx.graphics != null && Gdx.graphics.getFrameId() != lastUpdateFrame) {
            update(Gdx.graphics.getDeltaTime());
        }
        if (projection == null) projection = camera.combined;
        ModeManager modes = ModeManager.getInstance();
        GameSettings settings = GameSettings.getInstance();
        updateView(camera, projection != camera.combined ? 1.6f : 1f);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        boolean landscape = modes.isLandscape() && cacheTexture != null;
        if (cacheTexture != null) {
            batch.setProjectionMatrix(projection);
            batch.begin();
            batch.setColor(Color.WHITE);
            batch.draw(cacheTexture, 0f, 0f, mapWidth, mapHeight);
            batch.end();
        }
        if (!landscape) {
            float alpha = cacheTexture != null ? 0.88f : 1f;
            boolean cellExact = settings.graphicsQuality == -1 || meshes.isEmpty();
            if (cellExact) drawColorMap(projection, alpha);
            else drawFills(projection, alpha, settings);
            if (overlayTexture != null && overlayKind != 0) {
                batch.setProjectionMatrix(projection);
                batch.begin();
                batch.setColor(1f, 1f, 1f, 0.9f);
                batch.draw(overlayTexture, 0f, 0f, mapWidth, mapHeight);
                batch.setColor(Color.WHITE);
                batch.end();
            }
            drawHighlight(projection, modes);
        }
        if (!settings.bordersDisabled && sdfTexture != null) {
            drawBorders(camera, projection, modes, settings);
        }
        renderedChunks.clear();
        renderedChunks.addAll(visibleRegions);
    }

    private void updateView(OrthographicCamera camera, float margin) {
        float halfW = camera.viewportWidth * camera.zoom * 0.5f * margin;
        float halfH = camera.viewportHeight * camera.zoom * 0.5f * margin;
        viewMinX = camera.position.x - halfW;
        viewMaxX = camera.position.x + halfW;
        viewMinY = camera.position.y - halfH;
        viewMaxY = camera.position.y + halfH;
        visibleRegions.clear();
        for (MapLayout.Cell cell : tiles) {
            if (cell.overlaps(viewMinX, viewMinY, viewMaxX, viewMaxY)) visibleRegions.add(cell.index);
        }
    }

    private boolean inView(PolygonData pd) {
        return pd.maxX >= viewMinX && pd.minX <= viewMaxX && pd.maxY >= viewMinY && pd.minY <= viewMaxY;
    }

    private void drawFills(Matrix4 projection, float alpha, GameSettings settings) {
        ShaderProgram shader = fillShader;
        if (shader == null) return;
        shader.bind();
        setUniform(shader, "u_projTrans", projection);
        if (noiseTexture != null) {
            noiseTexture.bind(1);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
        setUniformi(shader, "u_noise", 1);
        setUniformf(shader, "u_noiseAmount", settings.terrainShaderEnabled ? 0.18f : 0f);
        int colorLoc = shader.fetchUniformLocation("u_color", false);
        ArrayList<PolygonData> list = polygonData;
        for (int index : drawOrder) {
            if (index >= list.size()) continue;
            PolygonData pd = list.get(index);
            if (pd.hole || pd.mesh == null || pd.mesh.glMesh == null || !inView(pd)) continue;
            int c = pd.slot >= 0 ? regionColors[pd.slot] : Color.rgba8888(pd.color);
            float a = (c & 0xFF) / 255f * alpha;
            if (a <= 0f) continue;
            if (colorLoc >= 0) {
                shader.setUniformf(colorLoc, ((c >>> 24) & 0xFF) / 255f, ((c >>> 16) & 0xFF) / 255f,
                        ((c >>> 8) & 0xFF) / 255f, a);
            }
            pd.mesh.glMesh.render(shader, GL20.GL_TRIANGLES);
        }
    }

    private void drawColorMap(Matrix4 projection, float alpha) {
        ShaderProgram shader = colorMapShader;
        if (shader == null || colorMapQuad == null || idTexture == null || colorMapTexture == null) return;
        idTexture.bind(1);
        colorMapTexture.bind(2);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        shader.bind();
        setUniform(shader, "u_projTrans", projection);
        setUniformi(shader, "u_ids", 1);
        setUniformi(shader, "u_palette", 2);
        setUniformf(shader, "u_alpha", alpha);
        colorMapQuad.render(shader, GL20.GL_TRIANGLES);
    }

    /** Outlines the selected country and the diplomacy target, with a pulsing tint over the target. */
    private void drawHighlight(Matrix4 projection, ModeManager modes) {
        int selected = modes.selectedCountry;
        int target = modes.diplomacyTarget;
        if ((selected == -1 && target == -1) || fillShader == null) return;
        ShaderProgram shader = fillShader;
        shader.bind();
        setUniform(shader, "u_projTrans", projection);
        setUniformf(shader, "u_noiseAmount", 0f);
        int colorLoc = shader.fetchUniformLocation("u_color", false);
        float pulse = 0.5f + 0.5f * MathUtils.sin(elapsed * 4f);
        for (int pass = 0; pass < 2; pass++) {
            int id = pass == 0 ? target : selected;
            if (id == -1 || (pass == 1 && id == target)) continue;
            ArrayList<PolygonData> own = labelCache.get(id);
            if (own == null) continue;
            for (PolygonData pd : own) {
                if (pd.mesh == null || !inView(pd)) continue;
                if (pass == 0 && !pd.hole && pd.mesh.glMesh != null && colorLoc >= 0) {
                    shader.setUniformf(colorLoc, 1f, 1f, 1f, 0.08f + 0.1f * pulse);
                    pd.mesh.glMesh.render(shader, GL20.GL_TRIANGLES);
                }
                if (pd.mesh.glBorderMesh != null && colorLoc >= 0) {
                    shader.setUniformf(colorLoc, 1f, 1f, 1f, 0.55f + 0.4f * pulse);
                    pd.mesh.glBorderMesh.render(shader, GL20.GL_LINE_LOOP);
                }
            }
        }
    }

    private void drawBorders(OrthographicCamera camera, Matrix4 projection, ModeManager modes, GameSettings settings) {
        ShaderProgram shader = borderShader;
        if (shader == null || borderBatch == null) return;
        int screenWidth = Gdx.graphics != null ? Math.max(1, Gdx.graphics.getWidth()) : 1;
        float unitsPerPixel = camera.zoom * camera.viewportWidth / screenWidth;
        float texelsPerUnit = sdfWidth / mapWidth;
        float pixel = unitsPerPixel * texelsPerUnit;
        float range = SDF_RANGE;
        float line = MathUtils.clamp(0.6f * settings.borderModifier * pixel, 0.12f, range * 0.5f);
        float soft = MathUtils.clamp(0.9f * pixel, 0.05f, range * 0.5f);
        boolean effects = !modes.overlayFlagJ && !modes.isLandscape();
        float gradWidth = Math.min(range, 9f * settings.sdfModifier * pixel);
        float glowWidth = Math.min(range - line, 3f * settings.glowModifier * pixel);
        Color lineColor = parse(settings.borderColorHex, Color.BLACK);
        Color gradColor = parse(settings.gradientColorHex, Color.BLACK);
        gradColor.a = effects ? settings.gradientAlpha : 0f;
        Color glowColor = parse(settings.glowColorHex, Color.WHITE);
        glowColor.a = effects ? 0.35f : 0f;

        boolean hasIds = idTexture != null && colorMapTexture != null;
        if (hasIds) {
            idTexture.bind(1);
            colorMapTexture.bind(2);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
        borderBatch.setProjectionMatrix(projection);
        borderBatch.begin();
        setUniformf(shader, "u_mapSize", mapWidth, mapHeight);
        setUniformi(shader, "u_ids", 1);
        setUniformi(shader, "u_palette", 2);
        setUniformf(shader, "u_hasIds", hasIds ? 1f : 0f);
        setUniformf(shader, "u_range", range);
        setUniformf(shader, "u_line", line);
        setUniformf(shader, "u_soft", soft);
        setUniformf(shader, "u_gradWidth", Math.max(0.01f, gradWidth));
        setUniformf(shader, "u_glowWidth", Math.max(0.01f, glowWidth));
        setUniformf(shader, "u_lineColor", lineColor.r, lineColor.g, lineColor.b, 1f);
        setUniformf(shader, "u_gradColor", gradColor.r, gradColor.g, gradColor.b, gradColor.a);
        setUniformf(shader, "u_glowColor", glowColor.r, glowColor.g, glowColor.b, glowColor.a);
        setUniformf(shader, "u_gradOwn", settings.coloredGradientMode ? 1f : 0f);
        setUniformf(shader, "u_glowOwn", settings.coloredGlowMode ? 1f : 0f);
        for (int index : visibleRegions) {
            MapLayout.Cell cell = tiles.get(index);
            int sx = Math.round(cell.x * texelsPerUnit);
            int sw = Math.max(1, Math.round(cell.width * texelsPerUnit));
            float texelsPerUnitY = sdfHeight / mapHeight;
            int sh = Math.max(1, Math.round(cell.height * texelsPerUnitY));
            int sy = Math.max(0, sdfHeight - Math.round((cell.y + cell.height) * texelsPerUnitY));
            Float fade = chunkAlpha.get(index);
            Texture old = fade != null ? chunkTextures.get(index) : null;
            if (old != null) {
                borderBatch.setColor(1f, 1f, 1f, 1f - fade);
                borderBatch.draw(old, cell.x, cell.y, cell.width, cell.height);
            }
            borderBatch.setColor(1f, 1f, 1f, fade != null ? fade : 1f);
            borderBatch.draw(sdfTexture, cell.x, cell.y, cell.width, cell.height, sx, sy, sw, sh, false, false);
        }
        borderBatch.setColor(Color.WHITE);
        borderBatch.end();
    }

    private static Color parse(String hex, Color fallback) {
        if (hex == null || hex.isEmpty()) return new Color(fallback);
        try {
            return Color.valueOf(hex);
        } catch (RuntimeException e) {
            return new Color(fallback);
        }
    }

    private static void setUniform(ShaderProgram shader, String name, Matrix4 matrix) {
        int location = shader.fetchUniformLocation(name, false);
        if (location >= 0) shader.setUniformMatrix(location, matrix);
    }

    private static void setUniformi(ShaderProgram shader, String name, int value) {
        int location = shader.fetchUniformLocation(name, false);
        if (location >= 0) shader.setUniformi(location, value);
    }

    private static void setUniformf(ShaderProgram shader, String name, float value) {
        int location = shader.fetchUniformLocation(name, false);
        if (location >= 0) shader.setUniformf(location, value);
    }

    private static void setUniformf(ShaderProgram shader, String name, float a, float b) {
        int location = shader.fetchUniformLocation(name, false);
        if (location >= 0) shader.setUniformf(location, a, b);
    }

    private static void setUniformf(ShaderProgram shader, String name, float a, float b, float c, float d) {
        int location = shader.fetchUniformLocation(name, false);
        if (location >= 0) shader.setUniformf(location, a, b, c, d);
    }

    /** Polygons of a country (empty if it has none on the map). */
    public List<PolygonData> polygonsOf(int id) {
        ArrayList<PolygonData> own = labelCache.get(id);
        return own != null ? own : new ArrayList<PolygonData>();
    }

    /** {minX, minY, maxX, maxY} of a country's polygons in map units, or null. */
    public float[] boundsOf(int id) {
        return borderCache.get(id);
    }

    private static void log(String message) {
        if (ScenarioHost.log != null) ScenarioHost.log.log("TerritoryRenderer", message);
    }
}
