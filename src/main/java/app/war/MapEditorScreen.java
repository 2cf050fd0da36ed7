/*
 * Loads one scenario's political, landscape and growth images, its background image and its
 * country, terrain and growth definitions into memory, lets them be painted and edited, and writes
 * them back. The pixmaps hold the truth: painting changes pixels and flags the layer through
 * markLayerChanged, and render uploads stale textures once a frame before drawing the map, bars,
 * list panel, buttons and dialogs in top-left screen coordinates through a flipped projection.
 * Before each stroke or fill, undo copies the whole layer's bytes and the colours of that layer's
 * list. Saving writes only changed layers, rewrites text files only when their text differs, and
 * carries over entries of the loaded files that the editor does not show. MapEditorInputHandler
 * and the dialog callbacks drive it through its public methods and fields.
 */
package app.war;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.assets.CountryFlagManager;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.growth.TerrainManager;
import app.growth.TerrainType;
import game.country.GovernmentForm;
import game.country.LanguageManager;

/**
 * The scenario map editor, opened from the editors' list on one scenario
 * ({@link GameContext#openMapEditor}). It paints the three map layers of the scenario (political
 * map, landscape/terrain map, growth map), keeps its countries (tag, name, colour, starting
 * government, flag), its terrain types and its growth colours, shows picked images as reference
 * layers under the map, undoes paint steps, and saves everything into the files the game's
 * loaders read ({@link #rebuildMap}).
 *
 * <p>All layout values count downward from the top-left corner, as the dialogs it draws expect.
 */
public final class MapEditorScreen extends ScreenAdapter {

    /**
     * Log tag for this class's errors.
     */
    private static final String TAG = "MapEditorScreen";

    /** The map layer being painted; the ordinal is the index into the layer arrays. */
    public enum MapMode { POLITICAL, LANDSCAPE, GROWTH }

    /** What a touch on the map does. */
    public enum EditTool { BRUSH, ERASER, FILL, PICKER, PAN }

    /** A country of the scenario: one line of the tags, names and governments files. */
    public static final class Country {
        /** The tag, compared without case; written in capitals. */
        public String tag;
        /** The display name written to the country names file. */
        public String name;
        /** The colour of its provinces on the political map, "#RRGGBB". */
        public String color;
        /** The starting government form's id; null keeps the game's default. */
        public String government;
    }

    /** A growth colour: pixels of {@link #hex} on the growth map grow at {@link #value}. */
    public static final class ColorEntry {
        /**
         * "#RRGGBB" in capitals as loaded; the growth map pixels of this colour map to value.
         */
        public String hex;
        public float value;
    }

    /** A picked image shown under the map for tracing; it is never saved. */
    public static final class BackgroundLayer {
        public String name;
        public Pixmap pixmap;
        /**
         * The texture drawn in the map view; the pixmap is its source image. Both are disposed
         * when the layer is removed or the editor closes.
         */
        public Texture imageData;
        /** Opacity it is drawn with; 0 hides it. */
        public float alpha = 0.5f;
    }

    /** Short messages of the editor, shown by the host's toast. */
    public final class Toast {
        /**
         * Forwards to the host, so all editor toasts look like the game's messages.
         */
        public void show(String text) {
            game.showMessage(text);
        }
    }

    /** One undoable step: the pixels of one layer and the colours of that layer's list before it. */
    static final class UndoStep {
        MapMode mode;
        String label;
        /**
         * A full copy of the layer pixmap's byte buffer (width × height × 4 for RGBA8888).
         */
        byte[] pixels;
        /**
         * The list's objects at record time (countries, terrain types or growth entries, by mode).
         */
        Object[] owners;
        /**
         * Parallel to owners: a String colour for countries and growth entries, an Integer for
         * terrain types.
         */
        Object[] colors;
    }

    /** A button of the editor's bars and panel. */
    public static final class EditorButton {
        /**
         * id is one of the BTN_ constants; x and y are the top-left corner in screen pixels with y
         * pointing down.
         */
        public int id;
        public int x, y, width, height;
        public String label;
    }

    /**
     * Indices into layerPixmaps, layerTextures, layerDirty and textureStale; the first three equal
     * the MapMode ordinals, which paintDab and undo rely on.
     */
    public static final int LAYER_POLITICAL = 0, LAYER_LANDSCAPE = 1, LAYER_GROWTH = 2, LAYER_BACKGROUND = 3;

    /** Political pixels with no country (the loaders read near-white as "no country"). */
    public static final int NO_COUNTRY_PIXEL = 0xFFFFFFFF;
    /** Terrain and growth pixels with no value. */
    public static final int CLEAR_PIXEL = 0;

    // Button ids
    public static final int BTN_BACK = 1, BTN_SAVE = 2, BTN_UNDO = 3;
    /**
     * Ids are grouped by tens: top bar, mode tabs, tools, brush size, image layers, then the panel
     * actions of each mode.
     */
    public static final int BTN_MODE_POLITICAL = 10, BTN_MODE_LANDSCAPE = 11, BTN_MODE_GROWTH = 12;
    public static final int BTN_TOOL_BRUSH = 20, BTN_TOOL_ERASER = 21, BTN_TOOL_FILL = 22, BTN_TOOL_PICKER = 23, BTN_TOOL_PAN = 24;
    public static final int BTN_BRUSH_SMALLER = 30, BTN_BRUSH_BIGGER = 31;
    public static final int BTN_LAYER_ADD = 40, BTN_LAYER_NEXT = 41, BTN_LAYER_OPACITY = 42, BTN_LAYER_REMOVE = 43;
    public static final int BTN_COUNTRY_ADD = 50, BTN_COUNTRY_RENAME = 51, BTN_COUNTRY_COLOR = 52, BTN_COUNTRY_FLAG = 53, BTN_COUNTRY_GOVERNMENT = 54;
    public static final int BTN_TERRAIN_COLOR = 60, BTN_TERRAIN_ATTACK = 61, BTN_TERRAIN_DEFENSE = 62, BTN_TERRAIN_CAPTURE = 63, BTN_TERRAIN_MOVEMENT = 64;
    public static final int BTN_GROWTH_ADD = 70, BTN_GROWTH_COLOR = 71, BTN_GROWTH_VALUE = 72, BTN_GROWTH_REMOVE = 73;

    /**
     * Background behind the map view where no layer covers it.
     */
    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.10f, 1f);
    public static final Color BAR_COLOR = new Color(0.10f, 0.10f, 0.16f, 0.95f);
    public static final Color BUTTON_COLOR = Color.valueOf("2c6fa5ff");
    public static final Color BUTTON_ACTIVE_COLOR = Color.valueOf("2b823eff");
    public static final Color BUTTON_DISABLED_COLOR = new Color(0.35f, 0.35f, 0.38f, 1f);
    public static final Color DANGER_COLOR = Color.valueOf("a03b3bff");

    /** Undo keeps at most this many steps, and drops the oldest beyond this many bytes. */
    private static final int MAX_UNDO_STEPS = 10;
    /**
     * 64 MiB in all; a 4096×2048 layer takes 32 MiB per step, so only two such steps would be
     * kept.
     */
    private static final long MAX_UNDO_BYTES = 64L * 1024 * 1024;

    // ---- Host and scenario ----

    public final GameContext game;
    public final ScenarioData scenario;
    /** The scenario folder with its trailing slash, e.g. "scenarios/1936/". */
    public final String folder;
    /** The folder name that prefixes the scenario's own file names, e.g. "1936". */
    public final String prefix;
    /**
     * Borrowed from the host and not disposed here.
     */
    public SpriteBatch batch;
    /**
     * Built in updateProjection so y = 0 is the top edge.
     */
    public Matrix4 projection;
    /**
     * Created in show and installed as the only input processor.
     */
    public MapEditorInputHandler inputHandler;

    // ---- Dialogs ----

    public final TextInputDialog textInput = new TextInputDialog();
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    public final ColorPickerDialog colorPicker = new ColorPickerDialog();
    public final Toast toast = new Toast();

    // ---- Edited data ----

    public final ArrayList<Country> countries = new ArrayList<>();
    /**
     * Selecting goes through selectCountry, which also sets the political brush colour.
     */
    public Country selectedCountry;
    /** A country the list scrolls to at the next frame (a new one); cleared once shown. */
    public Country focusedCountry;
    public final ArrayList<TerrainType> terrains = new ArrayList<>();
    public TerrainType selectedTerrain;
    public final ArrayList<ColorEntry> colorEntries = new ArrayList<>();
    public ColorEntry selectedColorEntry;
    public final ArrayList<BackgroundLayer> layers = new ArrayList<>();
    public BackgroundLayer selectedLayer;
    /** Flags picked in the editor, by lower-case tag; saved as flags/TAG.png. */
    public final HashMap<String, Pixmap> customFlags = new HashMap<>();
    /** False until the flag textures of the list are (re)built from the flags of the countries. */
    public boolean flagLayoutDone;
    /**
     * Flag textures by upper-case tag; null values are stored too, so a tag without a flag is not
     * searched again every frame.
     */
    private final HashMap<String, Texture> flagTextures = new HashMap<>();

    /** Something differs from the files; leaving asks whether to save. */
    public boolean dirty;

    /** Political, landscape, growth and background map; all RGBA8888 with blending off. */
    public final Pixmap[] layerPixmaps = new Pixmap[4];
    /**
     * GPU copies of layerPixmaps, refreshed in render when textureStale is set.
     */
    public final Texture[] layerTextures = new Texture[4];
    /** The layer's pixels differ from its file and are written at the next save. */
    public final boolean[] layerDirty = new boolean[4];
    /** The layer's pixels changed since its texture was last uploaded. */
    private final boolean[] textureStale = new boolean[4];
    /** Size of the political map, the unit of the map view. */
    public int mapWidth, mapHeight;

    /** Brush colours of the political, growth and landscape layer. */
    public Color selectedColor, currentColor, pickerColor;
    public EditTool tool = EditTool.BRUSH;
    public MapMode mode = MapMode.POLITICAL;
    /** Brush radius in political-map pixels; 0 paints single pixels. */
    public int brushSize = 3;

    /**
     * Oldest step first; recordUndo trims from the front and undo takes from the end.
     */
    private final ArrayList<UndoStep> undoStack = new ArrayList<>();
    /**
     * strokeActive holds from beginStroke until endStroke or cancelStroke; strokeX/strokeY is the
     * last painted point in map pixels.
     */
    private boolean strokeActive;
    private float strokeX, strokeY;

    // ---- What the files were, so saving keeps what the editor does not show ----

    private String tagsFile;
    private String namesFile;
    /**
     * Names and governments exactly as read, by upper-case tag in file order, so a save keeps
     * entries for tags that have no country in the list.
     */
    private final LinkedHashMap<String, String> fileNames = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> fileGovernments = new LinkedHashMap<>();
    /**
     * The parsed terrain file, reused at save so keys the editor does not edit survive.
     */
    private JsonValue terrainConfig;
    private boolean terrainConfigFound;
    /**
     * A growth map or growth data file existed, or one was saved; saveGrowthData uses it to decide
     * whether an empty list still needs writing.
     */
    private boolean growthFound;

    // ---- Layout ----

    public int topBarHeight, toolBarWidth;
    public int panelX, panelY, panelWidth, panelHeight;
    public int listX, listY, listWidth, listHeight, rowHeight, rowGap;
    /**
     * scrollOffset is how far the list is scrolled in pixels; render recomputes maxScroll each
     * frame and clamps the offset to it.
     */
    public float scrollOffset, maxScroll;
    public int mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight;
    /** Screen position of the map's top-left corner and screen pixels per map pixel. */
    public float viewX, viewY, zoom = 1f;
    /**
     * The first resize fits the whole map; later ones only clamp, so the user's zoom and position
     * survive a resize.
     */
    private boolean viewFitted;
    public final ArrayList<EditorButton> buttons = new ArrayList<>();
    /**
     * Buttons are rebuilt only after a mode change or resize; the other layout sizes are
     * recomputed on every call.
     */
    private boolean layoutDirty = true;
    /**
     * The id of the button held down, or -1; drawButton draws it shifted as pressed.
     */
    public int pressedButton = -1;
    /**
     * -1 until the pointer has been seen; drawMap draws no brush outline before that.
     */
    public float hoverX = -1, hoverY = -1;
    /**
     * Reused for every button label so drawing allocates no colour per button.
     */
    private final Color tint = new Color();

    public MapEditorScreen(GameContext game, ScenarioData scenario) {
        this.game = game;
        this.scenario = scenario;
        this.batch = game.batch;
        // The folder gets a trailing slash so file names can be appended directly.
        this.folder = scenario.folder.endsWith("/") ? scenario.folder : scenario.folder + "/";
        // For "scenarios/1936/" this gives "1936".
        this.prefix = folder.replace("scenarios/", "").replace("/", "");
        // Loading comes first; the layout sizes stay zero until show calls resize.
        load();
        updateProjection();
    }

    // ------------------------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------------------------

    /** Reads the scenario the way the loaders do (same files, same order of candidates). */
    private void load() {
        Pixmap political = readPixmap(ScenarioData.politicalMapPath(folder));
        if (political == null) {
            // A scenario without a political map starts from an empty one.
            political = blankPixmap(1024, 512, NO_COUNTRY_PIXEL);
        }
        mapWidth = political.getWidth();
        mapHeight = political.getHeight();
        layerPixmaps[LAYER_POLITICAL] = political;

        Pixmap terrain = readPixmap(folder + "terrain.png");
        // The same order of candidates as the game's loaders: terrain.png, then the prefixed
        // landscape image, then landscape.png.
        if (terrain == null) terrain = readPixmap(folder + prefix + "_landscape.png");
        if (terrain == null) terrain = readPixmap(folder + "landscape.png");
        layerPixmaps[LAYER_LANDSCAPE] = terrain != null ? terrain : blankPixmap(mapWidth, mapHeight, CLEAR_PIXEL);

        Pixmap growth = readPixmap(folder + prefix + "_growth.png");
        growthFound = growth != null;
        layerPixmaps[LAYER_GROWTH] = growth != null ? growth : blankPixmap(mapWidth, mapHeight, CLEAR_PIXEL);

        Pixmap background = readPixmap(ScenarioData.backgroundMapPath(folder));
        // The background image is only drawn, never painted or saved.
        layerPixmaps[LAYER_BACKGROUND] = background != null ? background : blankPixmap(mapWidth, mapHeight, CLEAR_PIXEL);

        for (int i = 0; i < layerPixmaps.length; i++) {
            layerTextures[i] = new Texture(layerPixmaps[i]);
            // Nearest filtering keeps single pixels sharp at high zoom.
            layerTextures[i].setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }

        // Countries first, as their names depend on the tags just read; growthFound may be set by
        // the image above or by the data file.
        loadCountries();
        loadTerrainTypes();
        loadGrowthEntries();

        // The first entry of each list is selected so the brush has a colour at once.
        if (!countries.isEmpty()) selectCountry(countries.get(0));
        if (!terrains.isEmpty()) selectTerrain(terrains.get(0));
        if (!colorEntries.isEmpty()) selectColorEntry(colorEntries.get(0));
    }

    /** Tags (colour = tag), then names (tag = name) and starting governments (tag = form). */
    private void loadCountries() {
        tagsFile = "country_tags.txt";
        if (!ScenarioHost.findScenario(folder + tagsFile).exists()
                && ScenarioHost.findScenario(folder + prefix + "_country_tags.txt").exists()) {
            // The prefixed tags file is used only when the plain one is missing; when neither
            // exists, a later save creates country_tags.txt.
            tagsFile = prefix + "_country_tags.txt";
        }
        for (String[] pair : readPairs(folder + tagsFile)) {
            String hex = pair[0];
            String tag = pair[1];
            // Either side may hold the colour, as the game accepts both orders.
            if (!isHex(hex)) {
                if (!isHex(tag)) continue;
                String swap = hex;
                hex = tag;
                tag = swap;
            }
            // Examples: "#ff8000" → "ff8000"; "FF8000AA" → "FF8000"; "#ff00" → "00ff00"; the
            // result is stored as "#00FF00".
            if (hex.startsWith("#")) hex = hex.substring(1);
            if (hex.length() >= 8) hex = hex.substring(0, 6);
            while (hex.length() < 6) hex = "0" + hex;
            Country c = new Country();
            c.tag = tag;
            c.color = "#" + hex.toUpperCase();
            countries.add(c);
        }

        String lang = LanguageManager.getLanguageSuffix();
        // The first candidate that exists wins: the prefixed and plain files for the current
        // language, then the prefixed and plain files without a language.
        String[] candidates = {
            prefix + "_country_names_" + lang + ".txt",
            "country_names_" + lang + ".txt",
            prefix + "_country_names.txt",
            "country_names.txt"
        };
        namesFile = null;
        for (String candidate : candidates) {
            if (ScenarioHost.findScenario(folder + candidate).exists()) {
                namesFile = candidate;
                break;
            }
        }
        if (namesFile != null) {
            for (String[] pair : readPairs(folder + namesFile)) fileNames.put(pair[0].toUpperCase(), pair[1]);
        } else {
            // When no names file exists, a save creates the prefixed name without a language
            // suffix.
            namesFile = prefix + "_country_names.txt";
        }
        // Tags are upper-cased as keys so lookups ignore the case used in the files.
        for (String[] pair : readPairs(folder + "governments.txt")) fileGovernments.put(pair[0].toUpperCase(), pair[1]);

        for (Country c : countries) {
            String key = c.tag.toUpperCase();
            String named = fileNames.get(key);
            // Without a name in the file, the country shows the bundle's name or its tag in
            // capitals, the same value saveCountries treats as not worth writing.
            c.name = named != null ? named : defaultName(c.tag);
            c.government = fileGovernments.get(key);
        }
    }

    /** The name the game shows for a tag missing from the names file. */
    private static String defaultName(String tag) {
        String key = "country_" + tag.toUpperCase();
        // Example: tag "eng" looks up "country_ENG" and falls back to "ENG".
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : tag.toUpperCase();
    }

    /** terrain.json, else terrain_config.json; a scenario without either gets a plain default set. */
    private void loadTerrainTypes() {
        FileHandle config = ScenarioHost.findScenario(folder + "terrain.json");
        // terrain.json wins over terrain_config.json.
        if (!config.exists()) config = ScenarioHost.findScenario(folder + "terrain_config.json");
        if (config.exists()) {
            try {
                TerrainManager manager = new TerrainManager();
                // TerrainManager supplies the typed list and the raw JSON is parsed as well, so
                // keys the editor does not know can be written back.
                manager.load(config);
                terrains.addAll(Arrays.asList(manager.terrainTypes));
                terrainConfig = new JsonReader().parse(config);
                terrainConfigFound = true;
                return;
            } catch (Exception e) {
                ScenarioHost.log.error(TAG, "Failed to read terrain config " + config.path(), e);
                // A partly filled list is discarded so the default set below replaces it whole.
                terrains.clear();
            }
        }
        // Used only when no config exists or it failed to read; water is the only default with a
        // true flag.
        terrains.add(new TerrainType("plains", 0x8DB360, 1f, 10, 10, 1f, false, false));
        terrains.add(new TerrainType("forest", 0x2E6B30, 0.7f, 8, 15, 0.7f, false, false));
        terrains.add(new TerrainType("hills", 0x9C8A5A, 0.8f, 8, 18, 0.8f, false, false));
        terrains.add(new TerrainType("mountains", 0x7A7A7A, 0.5f, 5, 25, 0.5f, false, false));
        terrains.add(new TerrainType("desert", 0xE0C880, 0.9f, 10, 8, 0.8f, false, false));
        terrains.add(new TerrainType("marsh", 0x5E7F6A, 0.6f, 6, 12, 0.6f, false, false));
        terrains.add(new TerrainType("water", 0x3A6EA5, 1f, 10, 10, 1f, true, false));
    }

    /** Lines "#RRGGBB = value" of the growth data file. */
    private void loadGrowthEntries() {
        FileHandle data = ScenarioHost.findScenario(folder + prefix + "_growth_data.txt");
        // An existing data file counts even without a growth image, so saving keeps it up to date.
        if (data.exists()) growthFound = true;
        for (String[] pair : readPairs(folder + prefix + "_growth_data.txt")) {
            // Keys get a leading "#" and capitals; a value that is not a number is logged and the
            // line skipped.
            String hex = pair[0].startsWith("#") ? pair[0] : "#" + pair[0];
            try {
                ColorEntry e = new ColorEntry();
                e.value = Float.parseFloat(pair[1]);
                e.hex = hex.toUpperCase();
                colorEntries.add(e);
            } catch (NumberFormatException ex) {
                ScenarioHost.log.error(TAG, "Bad growth data line: " + pair[0] + " = " + pair[1]);
            }
        }
    }

    /** The "key = value" lines of a scenario file, comments and blank lines left out. */
    private static ArrayList<String[]> readPairs(String relPath) {
        ArrayList<String[]> pairs = new ArrayList<>();
        FileHandle fh = ScenarioHost.findScenario(relPath);
        if (!fh.exists()) return pairs;
        try {
            // Carriage returns and a UTF-8 byte order mark are removed so neither ends up inside a
            // key.
            String[] lines = fh.readString("UTF-8").replace("\r", "").replace("\uFEFF", "").split("\n");
            for (String raw : lines) {
                String line = raw.trim();
                // && binds tighter than ||, so a "#" line is skipped only when it has no "="; a
                // colour line such as "#FF0000 = ENG" is kept as a pair.
                if (line.isEmpty() || line.startsWith("//") || line.startsWith("#") && line.indexOf('=') < 0) continue;
                int eq = line.indexOf('=');
                // eq of 0 means an empty key, -1 means no "=" at all; both are skipped.
                if (eq <= 0) continue;
                // Splitting at the first "=" lets values contain "=".
                pairs.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() });
            }
        } catch (Exception e) {
            ScenarioHost.log.error(TAG, "Failed to read " + relPath, e);
        }
        return pairs;
    }

    private static boolean isHex(String s) {
        // Anything starting with "#" counts, otherwise exactly 6 or 8 hex digits in any case;
        // "ENG" is not a colour, but a tag made of six hex letters would be read as one.
        return s.startsWith("#") || s.matches("^(?i)[0-9A-F]{6}$") || s.matches("^(?i)[0-9A-F]{8}$");
    }

    /** The image as an RGBA8888 pixmap with blending off, or null when there is none. */
    private static Pixmap readPixmap(String relPath) {
        FileHandle fh = ScenarioHost.findScenario(relPath);
        if (!fh.exists()) return null;
        try {
            // Read failures are logged and treated like a missing file, so the caller falls back
            // to the next candidate or a blank layer.
            return toRgba(new Pixmap(fh));
        } catch (Exception e) {
            ScenarioHost.log.error(TAG, "Failed to read image " + relPath, e);
            return null;
        }
    }

    /** Pixel reads and writes stay exact only on RGBA8888 with blending off. */
    static Pixmap toRgba(Pixmap src) {
        if (src.getFormat() == Pixmap.Format.RGBA8888) {
            src.setBlending(Pixmap.Blending.None);
            // An RGBA8888 source is returned itself; otherwise it is copied and disposed, so
            // callers must use only the returned pixmap.
            return src;
        }
        Pixmap copy = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
        // Blending off makes drawPixmap copy the values exactly, alpha included.
        copy.setBlending(Pixmap.Blending.None);
        copy.drawPixmap(src, 0, 0);
        src.dispose();
        return copy;
    }

    private static Pixmap blankPixmap(int w, int h, int rgba) {
        Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        p.setBlending(Pixmap.Blending.None);
        p.setColor(rgba);
        p.fill();
        return p;
    }

    // ------------------------------------------------------------------------------------------
    // Colours
    // ------------------------------------------------------------------------------------------

    /**
     * "#RRGGBB" (or "RRGGBB", extra alpha digits ignored) as an opaque RGBA8888 pixel, the form
     * Pixmap.getPixel returns; 0 when the text is no colour.
     */
    public static int colorToRgb(String hex) {
        if (hex == null) return 0;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() > 6) h = h.substring(0, 6);
        if (h.isEmpty()) return 0;
        try {
            // Example: "#FF8000" → 0xFF8000 << 8 | 0xFF = 0xFF8000FF; "#12345678" → "123456" →
            // 0x123456FF; text that is not hex gives 0, which is also transparent black.
            return (Integer.parseInt(h, 16) << 8) | 0xFF;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The colour as an RGBA8888 pixel, rounded so a colour read from hex gives that hex back. */
    public static int toPixel(Color c) {
        // Example: r = 1, g = 0.5, b = 0, a = 1 → 255, 128 (127.5 rounds up), 0, 255 → 0xFF8000FF.
        return (Math.round(c.r * 255f) << 24) | (Math.round(c.g * 255f) << 16) | (Math.round(c.b * 255f) << 8)
                | Math.round(c.a * 255f);
    }

    public static String toHex(int rgb) {
        // Only the low 24 bits are formatted, so an RGBA pixel must be shifted right by 8 first.
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    private static Color parseColor(String hex) {
        try {
            // Color.valueOf takes the digits without "#"; any failure gives null, which callers
            // treat as no colour.
            return Color.valueOf(hex.replace("#", ""));
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatValue(float v) {
        // Whole numbers lose the ".0": 50f → "50", while 0.7f → "0.7".
        return v == Math.rint(v) ? String.valueOf((long) v) : Float.toString(v);
    }

    /** The bundle's text for key, or the fallback while the bundle lacks it. */
    public static String text(String key, String fallback) {
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : fallback;
    }

    // ------------------------------------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------------------------------------

    public void selectCountry(Country c) {
        selectedCountry = c;
        if (c != null) {
            Color col = parseColor(c.color);
            // An unparsable colour keeps the previous brush colour instead of clearing it.
            if (col != null) selectedColor = col;
        }
    }

    public void selectTerrain(TerrainType t) {
        selectedTerrain = t;
        // Terrain colours are ints, so they go through "#RRGGBB" text to become a Color.
        if (t != null) pickerColor = parseColor(toHex(t.color));
    }

    public void selectColorEntry(ColorEntry e) {
        selectedColorEntry = e;
        if (e != null) {
            Color col = parseColor(e.hex);
            if (col != null) currentColor = col;
        }
    }

    public Country countryByColor(String hex) {
        // The first country whose colour matches, ignoring case, wins.
        for (Country c : countries) if (c.color != null && c.color.equalsIgnoreCase(hex)) return c;
        return null;
    }

    /** Rows of the list the current mode shows. */
    public int listSize() {
        switch (mode) {
            case LANDSCAPE: return terrains.size();
            case GROWTH: return colorEntries.size();
            default: return countries.size();
        }
    }

    /** Selects the row's country, terrain or growth colour. */
    public void selectRow(int row) {
        // Out-of-range rows, including -1 from rowAt, are ignored.
        if (row < 0 || row >= listSize()) return;
        switch (mode) {
            case LANDSCAPE: selectTerrain(terrains.get(row)); break;
            case GROWTH: selectColorEntry(colorEntries.get(row)); break;
            default: selectCountry(countries.get(row)); break;
        }
        // Picking a row turns picker and pan back into the brush so the next touch paints; eraser
        // and fill stay.
        if (tool == EditTool.PICKER || tool == EditTool.PAN) tool = EditTool.BRUSH;
    }

    public void setMode(MapMode m) {
        if (m == mode) return;
        mode = m;
        // The list scrolls to the top, and the panel's buttons for the new mode are rebuilt on the
        // next layout.
        scrollOffset = 0;
        layoutDirty = true;
    }

    // ------------------------------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------------------------------

    /** The colour the current tool paints on the current layer; null when none is chosen. */
    public Integer paintPixel() {
        // The eraser works even with nothing selected: white on the political map, transparent on
        // the others.
        if (tool == EditTool.ERASER) return mode == MapMode.POLITICAL ? NO_COUNTRY_PIXEL : CLEAR_PIXEL;
        Color c;
        switch (mode) {
            case LANDSCAPE: c = pickerColor; break;
            case GROWTH: c = currentColor; break;
            default: c = selectedColor; break;
        }
        if (c == null) return null;
        // Alpha is forced opaque, so painted pixels always match colorToRgb of the entry's hex.
        return toPixel(c) | 0xFF;
    }

    public float toMapX(float screenX) {
        // The inverse of screen = view + map × zoom, in political-map pixels.
        return (screenX - viewX) / zoom;
    }

    public float toMapY(float screenY) {
        return (screenY - viewY) / zoom;
    }

    public boolean inMap(float screenX, float screenY) {
        // The right and bottom edges are excluded.
        return screenX >= mapAreaX && screenX < mapAreaX + mapAreaWidth && screenY >= mapAreaY && screenY < mapAreaY + mapAreaHeight;
    }

    /** Starts a brush or eraser stroke at the screen point; false when there is nothing to paint with. */
    public boolean beginStroke(float screenX, float screenY) {
        if (paintPixel() == null) {
            toast.show(text("editor_map_select_color", "Choose a colour from the list first"));
            return false;
        }
        // The step is recorded before the first dab, so a whole stroke undoes as one step.
        recordUndo(mode, tool == EditTool.ERASER ? "Erase" : "Brush");
        strokeActive = true;
        strokeX = toMapX(screenX);
        strokeY = toMapY(screenY);
        paintDab(strokeX, strokeY);
        return true;
    }

    /** Paints from the last stroke point to this one, one dab every half brush radius. */
    public void continueStroke(float screenX, float screenY) {
        if (!strokeActive) return;
        float mx = toMapX(screenX), my = toMapY(screenY);
        float dx = mx - strokeX, dy = my - strokeY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Dabs sit half a brush radius apart, but at least 0.5 map pixels. Example: brushSize 4
        // and a 10 px move give a step of 2, 5 steps, and dabs at 2, 4, 6, 8 and 10 px along the
        // line.
        float step = Math.max(0.5f, brushSize / 2f);
        int steps = Math.max(1, (int) Math.ceil(dist / step));
        // i starts at 1 because the previous point was already painted.
        for (int i = 1; i <= steps; i++) paintDab(strokeX + dx * i / steps, strokeY + dy * i / steps);
        strokeX = mx;
        strokeY = my;
    }

    public void endStroke() {
        strokeActive = false;
    }

    /** A second finger came down: the stroke so far is taken back. */
    public void cancelStroke() {
        if (!strokeActive) return;
        strokeActive = false;
        // Silent undo of the newest step, the one beginStroke recorded.
        undo(false);
    }

    private void paintDab(float mx, float my) {
        Integer color = paintPixel();
        if (color == null) return;
        int layer = mode.ordinal();
        Pixmap pix = layerPixmaps[layer];
        // Layers may differ in size from the political map, so map points are scaled to the layer;
        // a 512-wide landscape under a 1024-wide political map gives sx = 0.5.
        float sx = (float) pix.getWidth() / mapWidth, sy = (float) pix.getHeight() / mapHeight;
        int lx = (int) Math.floor(mx * sx), ly = (int) Math.floor(my * sy);
        // The radius is scaled the same way; with sx = 0.5 a radius of 1 rounds to 1 and a radius
        // of 3 rounds to 2.
        int r = Math.round(brushSize * sx);
        // Dabs whose circle cannot reach the layer are skipped; circles that reach it partly are
        // clipped by the pixmap.
        if (lx < -r || ly < -r || lx >= pix.getWidth() + r || ly >= pix.getHeight() + r) return;
        pix.setColor(color);
        // A radius of 0 paints one pixel.
        if (r <= 0) pix.drawPixel(lx, ly);
        else pix.fillCircle(lx, ly, r);
        markLayerChanged(layer);
    }

    /** Fills the area of one colour around the screen point with the tool's colour. */
    public void fillAt(float screenX, float screenY) {
        Integer color = paintPixel();
        if (color == null) {
            toast.show(text("editor_map_select_color", "Choose a colour from the list first"));
            return;
        }
        int layer = mode.ordinal();
        Pixmap pix = layerPixmaps[layer];
        int x = (int) Math.floor(toMapX(screenX) * pix.getWidth() / mapWidth);
        int y = (int) Math.floor(toMapY(screenY) * pix.getHeight() / mapHeight);
        if (x < 0 || y < 0 || x >= pix.getWidth() || y >= pix.getHeight()) return;
        // Filling an area that already has the colour records no undo step and changes nothing.
        if (pix.getPixel(x, y) == color) return;
        recordUndo(mode, "Fill");
        floodFill(pix, x, y, color);
        markLayerChanged(layer);
    }

    /** Scan-line fill of the 4-connected area of the start pixel's colour, on the raw RGBA bytes. */
    static void floodFill(Pixmap pix, int x, int y, int color) {
        int w = pix.getWidth(), h = pix.getHeight();
        ByteBuffer buf = pix.getPixels();
        // Pixels are compared on all four bytes, so an area is only pixels with exactly the same
        // RGBA.
        int target = pixelAt(buf, y * w + x);
        if (target == color) return;
        IntArray stack = new IntArray();
        // The stack holds linear indexes y × w + x.
        stack.add(y * w + x);
        while (stack.size > 0) {
            int p = stack.pop();
            int py = p / w;
            int lx = p % w;
            // A seed may already have been filled through another span; then it is skipped.
            if (pixelAt(buf, p) != target) continue;
            while (lx > 0 && pixelAt(buf, py * w + lx - 1) == target) lx--;
            // spanUp and spanDown push only the first pixel of each run of matching pixels above
            // and below, which keeps the stack small.
            boolean spanUp = false, spanDown = false;
            for (int cx = lx; cx < w && pixelAt(buf, py * w + cx) == target; cx++) {
                putPixel(buf, py * w + cx, color);
                if (py > 0) {
                    boolean match = pixelAt(buf, (py - 1) * w + cx) == target;
                    if (match && !spanUp) stack.add((py - 1) * w + cx);
                    spanUp = match;
                }
                if (py < h - 1) {
                    boolean match = pixelAt(buf, (py + 1) * w + cx) == target;
                    if (match && !spanDown) stack.add((py + 1) * w + cx);
                    spanDown = match;
                }
            }
        }
    }

    private static int pixelAt(ByteBuffer buf, int index) {
        int i = index * 4;
        // Bytes R, G, B, A packed high to low, the same layout Pixmap.getPixel returns for
        // RGBA8888.
        return (buf.get(i) & 0xFF) << 24 | (buf.get(i + 1) & 0xFF) << 16 | (buf.get(i + 2) & 0xFF) << 8 | (buf.get(i + 3) & 0xFF);
    }

    private static void putPixel(ByteBuffer buf, int index, int rgba) {
        int i = index * 4;
        // The inverse of pixelAt, written with absolute puts so the buffer position is left alone.
        buf.put(i, (byte) (rgba >>> 24));
        buf.put(i + 1, (byte) (rgba >>> 16));
        buf.put(i + 2, (byte) (rgba >>> 8));
        buf.put(i + 3, (byte) rgba);
    }

    /** The current layer's pixel under the screen point; 0 outside the map. */
    public int pixelUnder(float screenX, float screenY) {
        Pixmap pix = layerPixmaps[mode.ordinal()];
        // The same scaling from map to layer pixels as paintDab and fillAt.
        int x = (int) Math.floor(toMapX(screenX) * pix.getWidth() / mapWidth);
        int y = (int) Math.floor(toMapY(screenY) * pix.getHeight() / mapHeight);
        if (x < 0 || y < 0 || x >= pix.getWidth() || y >= pix.getHeight()) return 0;
        return pix.getPixel(x, y);
    }

    private void markLayerChanged(int layer) {
        // textureStale makes render upload the pixels, layerDirty makes the next save write the
        // layer, and dirty shows "*" in the title and makes leaving ask first.
        textureStale[layer] = true;
        layerDirty[layer] = true;
        dirty = true;
    }

    // ------------------------------------------------------------------------------------------
    // Undo
    // ------------------------------------------------------------------------------------------

    /**
     * Remembers the layer of mode and the colours of its list before a change; label names the
     * step in the undo message.
     */
    public void recordUndo(MapMode m, String label) {
        UndoStep step = new UndoStep();
        step.mode = m;
        step.label = label;
        ByteBuffer buf = layerPixmaps[m.ordinal()].getPixels();
        // The whole buffer is copied, so each step costs as much memory as the layer.
        step.pixels = new byte[buf.capacity()];
        // The position is reset before and after, since the relative get moves it and other pixmap
        // code reads the buffer from 0.
        buf.position(0);
        buf.get(step.pixels);
        buf.position(0);
        switch (m) {
            case POLITICAL:
                // Only colours are snapshot; names, values and entries added or removed later are
                // not restored by undo.
                step.owners = countries.toArray();
                step.colors = new Object[step.owners.length];
                for (int i = 0; i < step.owners.length; i++) step.colors[i] = ((Country) step.owners[i]).color;
                break;
            case LANDSCAPE:
                step.owners = terrains.toArray();
                step.colors = new Object[step.owners.length];
                for (int i = 0; i < step.owners.length; i++) step.colors[i] = ((TerrainType) step.owners[i]).color;
                break;
            default:
                step.owners = colorEntries.toArray();
                step.colors = new Object[step.owners.length];
                for (int i = 0; i < step.owners.length; i++) step.colors[i] = ((ColorEntry) step.owners[i]).hex;
                break;
        }
        undoStack.add(step);
        long bytes = 0;
        // The total is summed anew over all steps after each addition.
        for (UndoStep s : undoStack) bytes += s.pixels.length;
        // The newest step always stays, however large.
        while (undoStack.size() > 1 && (undoStack.size() > MAX_UNDO_STEPS || bytes > MAX_UNDO_BYTES)) {
            bytes -= undoStack.remove(0).pixels.length;
        }
    }

    /** Takes back the last step; report shows its name. */
    public void undo(boolean report) {
        if (undoStack.isEmpty()) {
            if (report) toast.show(text("editor_map_nothing_to_undo", "Nothing to undo"));
            return;
        }
        // Steps are undone newest first.
        UndoStep step = undoStack.remove(undoStack.size() - 1);
        int layer = step.mode.ordinal();
        ByteBuffer buf = layerPixmaps[layer].getPixels();
        buf.position(0);
        // The saved bytes overwrite the layer; this assumes the pixmap still has the size it had
        // when the step was recorded.
        buf.put(step.pixels);
        buf.position(0);
        // Colours are written back onto the same objects, even ones removed from the list since.
        for (int i = 0; i < step.owners.length; i++) {
            switch (step.mode) {
                case POLITICAL: ((Country) step.owners[i]).color = (String) step.colors[i]; break;
                case LANDSCAPE: ((TerrainType) step.owners[i]).color = (Integer) step.colors[i]; break;
                default: ((ColorEntry) step.owners[i]).hex = (String) step.colors[i]; break;
            }
        }
        // Reselecting refreshes the brush colours from the restored entry colours.
        selectCountry(selectedCountry);
        selectTerrain(selectedTerrain);
        selectColorEntry(selectedColorEntry);
        // An undo still counts as a change, so undoing back to the loaded state leaves the editor
        // dirty.
        markLayerChanged(layer);
        if (report) toast.show(text("editor_map_undone", "Undone") + ": " + step.label);
    }

    // ------------------------------------------------------------------------------------------
    // Saving
    // ------------------------------------------------------------------------------------------

    /**
     * Saves the scenario into the files the game loads: the changed map layers as PNG, the
     * countries (tags, names, starting governments), the terrain types, the growth colours and
     * the picked flags. A saved political map also drops the scenario's writable territory
     * cache, so the next load rebuilds the map from it.
     */
    public void rebuildMap() {
        // Read before saveLayers clears the flag.
        boolean politicalChanged = layerDirty[LAYER_POLITICAL];
        try {
            // Any exception stops the later steps and keeps dirty set; files written before the
            // failure stay written.
            saveLayers();
            saveCountries();
            saveTerrainConfig();
            saveGrowthData();
            saveFlags();
        } catch (Exception e) {
            ScenarioHost.log.error(TAG, "Saving scenario " + folder + " failed", e);
            toast.show(text("editor_map_save_failed", "Could not save the map"));
            return;
        }
        if (politicalChanged) {
            // An internal file is packaged and read-only in libGDX, so only a writable cache is
            // deleted.
            FileHandle cache = ScenarioHost.resolveScenario(folder + "cache.bin");
            if (cache.exists() && cache.type() != Files.FileType.Internal) cache.delete();
        }
        dirty = false;
        toast.show(text("editor_map_saved", "Map saved"));
    }

    private void saveLayers() {
        if (layerDirty[LAYER_POLITICAL]) {
            // The political map is always written under the prefixed name.
            PixmapIO.writePNG(ScenarioHost.resolveScenario(folder + prefix + "_political.png"), layerPixmaps[LAYER_POLITICAL]);
            layerDirty[LAYER_POLITICAL] = false;
        }
        if (layerDirty[LAYER_LANDSCAPE]) {
            // terrain.png wins over the landscape images when the game loads.
            String name = ScenarioHost.findScenario(folder + "terrain.png").exists() ? "terrain.png" : prefix + "_landscape.png";
            PixmapIO.writePNG(ScenarioHost.resolveScenario(folder + name), layerPixmaps[LAYER_LANDSCAPE]);
            layerDirty[LAYER_LANDSCAPE] = false;
        }
        if (layerDirty[LAYER_GROWTH]) {
            PixmapIO.writePNG(ScenarioHost.resolveScenario(folder + prefix + "_growth.png"), layerPixmaps[LAYER_GROWTH]);
            layerDirty[LAYER_GROWTH] = false;
            // The growth data file is now written too, even if its list is empty.
            growthFound = true;
        }
    }

    private void saveCountries() {
        // Lines are "RRGGBB = TAG", colour first, after a "//" header that readPairs skips.
        StringBuilder tags = new StringBuilder("// colour in the political map = country tag\n");
        for (Country c : countries) {
            tags.append(c.color.replace("#", "").toUpperCase()).append(" = ").append(c.tag.toUpperCase()).append('\n');
        }
        writeText(tagsFile, tags.toString());

        // Names already in the file stay, so names of countries not on the map are kept; a
        // name equal to the game's default is not written, so the bundle's translation stays.
        LinkedHashMap<String, String> names = new LinkedHashMap<>(fileNames);
        for (Country c : countries) {
            String key = c.tag.toUpperCase();
            if (names.containsKey(key) || !c.name.equals(defaultName(c.tag))) names.put(key, c.name);
        }
        StringBuilder nameText = new StringBuilder("// country tag = name\n");
        for (Map.Entry<String, String> e : names.entrySet()) nameText.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        // The file is written when it has names or already exists, so emptying it still reaches
        // disk.
        if (!names.isEmpty() || ScenarioHost.findScenario(folder + namesFile).exists()) writeText(namesFile, nameText.toString());

        // A null government removes the tag's line, so the game falls back to its default.
        LinkedHashMap<String, String> governments = new LinkedHashMap<>(fileGovernments);
        for (Country c : countries) {
            String key = c.tag.toUpperCase();
            if (c.government != null) governments.put(key, c.government);
            else governments.remove(key);
        }
        StringBuilder govText = new StringBuilder("// country tag = starting government form\n");
        for (Map.Entry<String, String> e : governments.entrySet()) govText.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        if (!governments.isEmpty() || ScenarioHost.findScenario(folder + "governments.txt").exists()) writeText("governments.txt", govText.toString());
    }

    /** The terrain types into the config the game reads; other keys of the file are kept. */
    private void saveTerrainConfig() {
        // With no config and no terrain image the default types are not written.
        if (!terrainConfigFound && !ScenarioHost.findScenario(folder + "terrain.png").exists()
                && !ScenarioHost.findScenario(folder + prefix + "_landscape.png").exists()
                && !ScenarioHost.findScenario(folder + "landscape.png").exists()) {
            // No terrain map: the default types mean nothing yet.
            return;
        }
        JsonValue root = terrainConfig;
        JsonValue array = root != null ? root.get("TERRAIN") : null;
        // The loaded JSON is reused only when its TERRAIN array has as many entries as the list;
        // otherwise a new object holding only TERRAIN replaces it, so other keys are lost.
        if (array == null || !array.isArray() || array.size != terrains.size()) {
            root = new JsonValue(JsonValue.ValueType.object);
            array = new JsonValue(JsonValue.ValueType.array);
            root.addChild("TERRAIN", array);
            for (int i = 0; i < terrains.size(); i++) array.addChild(new JsonValue(JsonValue.ValueType.object));
        }
        int i = 0;
        // Entries and terrain types are paired by position.
        for (JsonValue entry = array.child; entry != null; entry = entry.next, i++) {
            TerrainType t = terrains.get(i);
            putField(entry, "NAME", new JsonValue(t.name));
            putField(entry, "COLOR", new JsonValue(toHex(t.color)));
            // Going through the float's text writes 0.7f as 0.7 instead of 0.699999988079071.
            putField(entry, "CAPTURE_SPEED_MULTIPLIER", new JsonValue(Double.parseDouble(Float.toString(t.captureSpeed))));
            putField(entry, "ATTACK_BONUS", new JsonValue(t.attackBonus));
            putField(entry, "DEFENSE_BONUS", new JsonValue(t.defenseBonus));
            putField(entry, "MOVEMENT_SPEED_MULTIPLIER", new JsonValue(Double.parseDouble(Float.toString(t.movementSpeed))));
            putField(entry, "IS_WATER", new JsonValue(t.isWater));
            putField(entry, "TRANSPARENT", new JsonValue(t.transparent));
        }
        terrainConfig = root;
        terrainConfigFound = true;
        // Saves go to terrain.json when it exists, otherwise to terrain_config.json.
        String name = ScenarioHost.findScenario(folder + "terrain.json").exists() ? "terrain.json" : "terrain_config.json";
        writeText(name, root.prettyPrint(JsonWriter.OutputType.json, 0) + "\n");
    }

    private static void putField(JsonValue object, String name, JsonValue value) {
        JsonValue old = object.get(name);
        if (old == null) {
            object.addChild(name, value);
            return;
        }
        // Replaced in place, so the file keeps its key order.
        value.name = name;
        value.parent = object;
        value.prev = old.prev;
        value.next = old.next;
        if (old.prev != null) old.prev.next = value;
        else object.child = value;
        if (old.next != null) old.next.prev = value;
    }

    private void saveGrowthData() {
        // A scenario that never had growth data and has no entries gets no file.
        if (!growthFound && colorEntries.isEmpty()) return;
        StringBuilder sb = new StringBuilder("// colour in the growth map = growth value\n");
        for (ColorEntry e : colorEntries) sb.append(e.hex.toUpperCase()).append(" = ").append(formatValue(e.value)).append('\n');
        writeText(prefix + "_growth_data.txt", sb.toString());
        growthFound = true;
    }

    private void saveFlags() {
        for (Map.Entry<String, Pixmap> e : customFlags.entrySet()) {
            // Keys are lower-case in customFlags; the file name uses capitals.
            PixmapIO.writePNG(ScenarioHost.resolveScenario(folder + "flags/" + e.getKey().toUpperCase() + ".png"), e.getValue());
        }
    }

    /** Writes a scenario text file unless the file the game finds already holds this text. */
    private void writeText(String name, String text) {
        FileHandle current = ScenarioHost.findScenario(folder + name);
        if (current.exists()) {
            try {
                // Carriage returns are dropped so a CRLF copy of the same text counts as equal; a
                // read failure just leads to a write.
                if (current.readString("UTF-8").replace("\r", "").equals(text)) return;
            } catch (Exception ignored) {
            }
        }
        // The text replaces the whole file; findScenario decides what is compared, resolveScenario
        // where it is written.
        ScenarioHost.resolveScenario(folder + name).writeString(text, false, "UTF-8");
    }

    // ------------------------------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------------------------------

    /** Back: with unsaved changes asks to save first (ScreenRefreshCallback), else to leave. */
    public void requestClose() {
        // Both choices go through the confirm dialog, so the editor never closes on a single key
        // or tap.
        if (dirty) {
            confirmDialog.show(text("editor_map_unsaved_title", "Unsaved changes"),
                    text("editor_map_unsaved_message", "Save the map before leaving? Cancel leaves without saving."),
                    new ScreenRefreshCallback(this));
        } else {
            confirmDialog.show(text("editor_map_exit_title", "Leave the editor"),
                    text("editor_map_exit_message", "Return to the scenario list?"), new ScreenCloseCallback(this));
        }
    }

    public boolean isEnabled(int id) {
        switch (id) {
            case BTN_UNDO: return !undoStack.isEmpty();
            // Cycling needs at least two image layers.
            case BTN_LAYER_NEXT: return layers.size() > 1;
            case BTN_LAYER_OPACITY:
            case BTN_LAYER_REMOVE: return selectedLayer != null;
            case BTN_LAYER_ADD:
            // Both need the host's file dialogs; the flag also needs a selected country.
            case BTN_COUNTRY_FLAG: return game.fileDialogs != null && (id == BTN_LAYER_ADD || selectedCountry != null);
            case BTN_COUNTRY_RENAME:
            case BTN_COUNTRY_COLOR:
            case BTN_COUNTRY_GOVERNMENT: return selectedCountry != null;
            case BTN_TERRAIN_COLOR:
            case BTN_TERRAIN_ATTACK:
            case BTN_TERRAIN_DEFENSE:
            case BTN_TERRAIN_CAPTURE:
            case BTN_TERRAIN_MOVEMENT: return selectedTerrain != null;
            case BTN_GROWTH_COLOR:
            case BTN_GROWTH_VALUE:
            case BTN_GROWTH_REMOVE: return selectedColorEntry != null;
            // Ids not listed, such as mode, tool and add buttons, are always enabled.
            default: return true;
        }
    }

    /** Whether the button shows a state that is on (mode, tool). */
    public boolean isActive(int id) {
        switch (id) {
            case BTN_MODE_POLITICAL: return mode == MapMode.POLITICAL;
            case BTN_MODE_LANDSCAPE: return mode == MapMode.LANDSCAPE;
            case BTN_MODE_GROWTH: return mode == MapMode.GROWTH;
            case BTN_TOOL_BRUSH: return tool == EditTool.BRUSH;
            case BTN_TOOL_ERASER: return tool == EditTool.ERASER;
            case BTN_TOOL_FILL: return tool == EditTool.FILL;
            case BTN_TOOL_PICKER: return tool == EditTool.PICKER;
            case BTN_TOOL_PAN: return tool == EditTool.PAN;
            default: return false;
        }
    }

    public void onButton(int id) {
        // Disabled buttons ignore presses and keyboard shortcuts alike, for example Ctrl+Z with an
        // empty undo stack.
        if (!isEnabled(id)) return;
        String hint = text("editor_map_value_hint", "Number");
        switch (id) {
            case BTN_BACK: requestClose(); break;
            case BTN_SAVE: rebuildMap(); break;
            case BTN_UNDO: undo(true); break;
            case BTN_MODE_POLITICAL: setMode(MapMode.POLITICAL); break;
            case BTN_MODE_LANDSCAPE: setMode(MapMode.LANDSCAPE); break;
            case BTN_MODE_GROWTH: setMode(MapMode.GROWTH); break;
            case BTN_TOOL_BRUSH: tool = EditTool.BRUSH; break;
            case BTN_TOOL_ERASER: tool = EditTool.ERASER; break;
            case BTN_TOOL_FILL: tool = EditTool.FILL; break;
            case BTN_TOOL_PICKER: tool = EditTool.PICKER; break;
            case BTN_TOOL_PAN: tool = EditTool.PAN; break;
            // The size changes by 1 up to 10 and by 5 above it: 11 → 6, 10 → 9 going down; 9 → 10,
            // 10 → 15 going up; kept within 0..200.
            case BTN_BRUSH_SMALLER: brushSize = Math.max(0, brushSize - (brushSize > 10 ? 5 : 1)); break;
            case BTN_BRUSH_BIGGER: brushSize = Math.min(200, brushSize + (brushSize >= 10 ? 5 : 1)); break;
            case BTN_LAYER_ADD: game.fileDialogs.pickImage(new BackgroundImageCallback(this)); break;
            case BTN_LAYER_NEXT:
                // Wraps around; with no layer selected, indexOf gives -1 and the first layer is
                // chosen.
                selectedLayer = layers.get((layers.indexOf(selectedLayer) + 1) % layers.size());
                toast.show(selectedLayer.name);
                break;
            case BTN_LAYER_OPACITY:
                // 25, 50, 75, 100 percent, then hidden, then round again.
                selectedLayer.alpha = selectedLayer.alpha <= 0f ? 0.25f : selectedLayer.alpha >= 1f ? 0f : selectedLayer.alpha + 0.25f;
                toast.show(selectedLayer.name + ": " + Math.round(selectedLayer.alpha * 100) + "%");
                break;
            case BTN_LAYER_REMOVE: {
                BackgroundLayer layer = selectedLayer;
                layers.remove(layer);
                if (layer.imageData != null) layer.imageData.dispose();
                if (layer.pixmap != null) layer.pixmap.dispose();
                // After a removal the newest remaining layer is selected, or none.
                selectedLayer = layers.isEmpty() ? null : layers.get(layers.size() - 1);
                break;
            }
            case BTN_COUNTRY_ADD:
                textInput.show(text("editor_map_add_country_title", "New country"), "",
                        text("editor_map_add_country_hint", "Tag: letters, digits, _"), new CountryNameCallback(this));
                break;
            case BTN_COUNTRY_RENAME:
                textInput.show(text("editor_map_rename_country_title", "Country name"), selectedCountry.name,
                        text("editor_map_rename_country_hint", "Letters, digits, _"), new EntryNameListener(this, selectedCountry));
                break;
            case BTN_COUNTRY_COLOR:
                colorPicker.show(text("editor_map_country_color_title", "Country colour"), selectedCountry.color,
                        new CountryColorCallback(this, selectedCountry));
                break;
            case BTN_COUNTRY_FLAG: game.fileDialogs.pickImage(new ImagePickCallback(this)); break;
            case BTN_COUNTRY_GOVERNMENT: {
                GovernmentForm[] forms = GovernmentForm.values();
                if (forms.length == 0) break;
                // A government matching no form, null included, moves to the first form; otherwise
                // to the next in declaration order, wrapping at the end.
                int next = 0;
                for (int i = 0; i < forms.length; i++) {
                    if (forms[i].name().equalsIgnoreCase(selectedCountry.government)) {
                        next = (i + 1) % forms.length;
                        break;
                    }
                }
                selectedCountry.government = forms[next].name();
                // A government change sets dirty but records no undo step.
                dirty = true;
                toast.show(selectedCountry.tag.toUpperCase() + ": " + forms[next].getLocalizedName());
                break;
            }
            case BTN_TERRAIN_COLOR:
                colorPicker.show(text("editor_map_terrain_color_title", "Terrain colour"), toHex(selectedTerrain.color),
                        new TerrainColorListener(this, selectedTerrain));
                break;
            case BTN_TERRAIN_ATTACK:
                textInput.show(text("editor_map_terrain_attack", "Attack bonus"), String.valueOf(selectedTerrain.attackBonus), hint,
                        new IntInputListener(this, selectedTerrain));
                break;
            case BTN_TERRAIN_DEFENSE:
                textInput.show(text("editor_map_terrain_defense", "Defence bonus"), String.valueOf(selectedTerrain.defenseBonus), hint,
                        new IntegerInputListener(this, selectedTerrain));
                break;
            case BTN_TERRAIN_CAPTURE:
                textInput.show(text("editor_map_terrain_capture", "Capture speed"), formatValue(selectedTerrain.captureSpeed), hint,
                        new ScaleInputListener(this, selectedTerrain));
                break;
            case BTN_TERRAIN_MOVEMENT:
                textInput.show(text("editor_map_terrain_movement", "Movement speed"), formatValue(selectedTerrain.movementSpeed), hint,
                        new ValueInputListener(this, selectedTerrain));
                break;
            case BTN_GROWTH_ADD:
                // A new growth colour starts from the value 50 in the input box.
                textInput.show(text("editor_map_growth_value_title", "Growth value"), "50", hint, new GrowthValueListener(this));
                break;
            case BTN_GROWTH_COLOR:
                colorPicker.show(text("editor_map_growth_color_title", "Growth Color"), selectedColorEntry.hex,
                        new GrowthColorListener(this, selectedColorEntry));
                break;
            case BTN_GROWTH_VALUE:
                textInput.show(text("editor_map_growth_value_title", "Growth value"), formatValue(selectedColorEntry.value), hint,
                        new FloatValueListener(this, selectedColorEntry));
                break;
            case BTN_GROWTH_REMOVE:
                confirmDialog.show(text("editor_map_growth_remove_title", "Remove growth colour"),
                        selectedColorEntry.hex + " = " + formatValue(selectedColorEntry.value), new GrowthEntryRemovedListener(this));
                break;
        }
    }

    // ------------------------------------------------------------------------------------------
    // View
    // ------------------------------------------------------------------------------------------

    /** Shows the whole map centred in the map area. */
    public void fitView() {
        // Before the first layout the map area is empty, so fitting waits.
        if (mapAreaWidth <= 0 || mapAreaHeight <= 0) return;
        // Example: an 800×600 area and a 1024×512 map give zoom 0.78125, a 400 px tall map, and
        // 100 px of space above and below.
        zoom = Math.min((float) mapAreaWidth / mapWidth, (float) mapAreaHeight / mapHeight);
        viewX = mapAreaX + (mapAreaWidth - mapWidth * zoom) / 2f;
        viewY = mapAreaY + (mapAreaHeight - mapHeight * zoom) / 2f;
        viewFitted = true;
    }

    public float minZoom() {
        // Half the zoom that fits the map; the Math.max guards keep the ratios positive for an
        // empty area.
        return 0.5f * Math.min((float) Math.max(1, mapAreaWidth) / mapWidth, (float) Math.max(1, mapAreaHeight) / mapHeight);
    }

    /** Zooms by factor keeping the map point under the screen point in place. */
    public void zoomAt(float screenX, float screenY, float factor) {
        float mx = toMapX(screenX), my = toMapY(screenY);
        // The zoom stays between minZoom and 32 screen pixels per map pixel, so the factor
        // actually applied may be smaller than asked.
        zoom = Math.max(minZoom(), Math.min(32f, zoom * factor));
        // Solves screen = view + map × zoom for view, so the map point under the pointer stays
        // put.
        viewX = screenX - mx * zoom;
        viewY = screenY - my * zoom;
        clampView();
    }

    public void panBy(float dx, float dy) {
        viewX += dx;
        viewY += dy;
        clampView();
    }

    /** Keeps at least a margin of the map inside the map area. */
    public void clampView() {
        float margin = Ui.scale(40);
        float w = mapWidth * zoom, h = mapHeight * zoom;
        // Example: with a 40 px margin, viewX never passes the right edge minus 40 nor drops below
        // the left edge plus 40 minus the map width, so 40 px of map stay visible on each axis.
        viewX = Math.max(mapAreaX + margin - w, Math.min(mapAreaX + mapAreaWidth - margin, viewX));
        viewY = Math.max(mapAreaY + margin - h, Math.min(mapAreaY + mapAreaHeight - margin, viewY));
    }

    // ------------------------------------------------------------------------------------------
    // Screen
    // ------------------------------------------------------------------------------------------

    public void updateProjection() {
        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4();
        // setToOrtho2D gives y up from the bottom edge; the two entries below flip it.
        projection.setToOrtho2D(0, 0, w, h);
        // y grows downwards from the top edge.
        projection.val[Matrix4.M11] = -2f / h;
        // With the scale negated, the +1 translation puts y = 0 at the top of clip space and y = h
        // at the bottom.
        projection.val[Matrix4.M13] = 1f;
    }

    @Override
    public void show() {
        // Layout and the fitted view are ready before the handler can report touches.
        resize(ScenarioHost.graphics.getWidth(), ScenarioHost.graphics.getHeight());
        inputHandler = new MapEditorInputHandler(this);
        ScenarioHost.input.setInputProcessor(inputHandler);
    }

    @Override
    public void resize(int width, int height) {
        // The Ui statics are global, so this screen takes them over for its own layout.
        Ui.screenWidth = width;
        Ui.screenHeight = height;
        updateProjection();
        layoutDirty = true;
        // Layout runs before fitView, which needs the map area it computes.
        layout();
        if (!viewFitted) fitView();
        else clampView();
    }

    /** Places the bars, the panel, its list and the buttons of the current mode. */
    public void layout() {
        int w = Ui.screenWidth, h = Ui.screenHeight;
        topBarHeight = Ui.scale(56);
        toolBarWidth = Ui.scale(76);
        // The panel is at most 300 scaled pixels wide, and at most 38 % of the screen on narrow
        // screens.
        panelWidth = Math.min(Ui.scale(300), (int) (w * 0.38f));
        panelX = w - panelWidth;
        panelY = topBarHeight;
        panelHeight = h - topBarHeight;
        mapAreaX = toolBarWidth;
        mapAreaY = topBarHeight;
        // Kept at least 1 so fitView and minZoom never divide by zero.
        mapAreaWidth = Math.max(1, panelX - toolBarWidth);
        mapAreaHeight = Math.max(1, h - topBarHeight);
        rowHeight = Ui.scale(44);
        rowGap = Ui.scale(4);
        if (!layoutDirty) return;
        layoutDirty = false;
        buttons.clear();

        int pad = Ui.scale(6);
        int bh = topBarHeight - 2 * pad;
        // BACK is added first; drawBars takes buttons.get(0) as the back button.
        addButton(BTN_BACK, text("editor_back", "BACK"), pad, pad, Ui.scale(90), bh);
        int right = panelX - pad;
        addButton(BTN_SAVE, text("editor_save", "SAVE"), right - Ui.scale(90), pad, Ui.scale(90), bh);
        addButton(BTN_UNDO, text("editor_map_undo", "Undo"), right - Ui.scale(186), pad, Ui.scale(90), bh);
        int tabW = Ui.scale(96);
        // The three tabs are centred between the left edge and the panel, but start at least 100
        // scaled pixels in so they clear BACK.
        int tabX = Math.max(Ui.scale(100), (panelX - 3 * tabW - 2 * pad) / 2);
        addButton(BTN_MODE_POLITICAL, text("editor_map_mode_political", "Political"), tabX, pad, tabW, bh);
        addButton(BTN_MODE_LANDSCAPE, text("editor_map_mode_landscape", "Landscape"), tabX + tabW + pad, pad, tabW, bh);
        addButton(BTN_MODE_GROWTH, text("editor_map_mode_growth", "Growth"), tabX + 2 * (tabW + pad), pad, tabW, bh);

        int tx = pad, tw = toolBarWidth - 2 * pad, th = Ui.scale(40), ty = topBarHeight + pad;
        int[] tools = { BTN_TOOL_BRUSH, BTN_TOOL_ERASER, BTN_TOOL_FILL, BTN_TOOL_PICKER, BTN_TOOL_PAN };
        String[] toolNames = {
            text("editor_map_tool_brush", "Brush"), text("editor_map_tool_eraser", "Erase"), text("editor_map_tool_fill", "Fill"),
            text("editor_map_tool_picker", "Pick"), text("editor_map_tool_pan", "Move")
        };
        for (int i = 0; i < tools.length; i++) {
            addButton(tools[i], toolNames[i], tx, ty, tw, th);
            ty += th + pad;
        }
        int half = (tw - pad) / 2;
        addButton(BTN_BRUSH_SMALLER, "-", tx, ty, half, th);
        addButton(BTN_BRUSH_BIGGER, "+", tx + half + pad, ty, half, th);
        // The extra 28 scaled pixels leave room for the brush size text drawBars puts under the
        // -/+ buttons.
        ty += th + Ui.scale(28);
        addButton(BTN_LAYER_ADD, text("editor_map_layer_add", "Img+"), tx, ty, tw, th);
        ty += th + pad;
        addButton(BTN_LAYER_NEXT, text("editor_map_layer_next", "Img>"), tx, ty, tw, th);
        ty += th + pad;
        addButton(BTN_LAYER_OPACITY, text("editor_map_layer_opacity", "Img%"), tx, ty, tw, th);
        ty += th + pad;
        addButton(BTN_LAYER_REMOVE, text("editor_map_layer_remove", "Img-"), tx, ty, tw, th);

        int[] actions;
        String[] actionNames;
        switch (mode) {
            case LANDSCAPE:
                actions = new int[] { BTN_TERRAIN_COLOR, BTN_TERRAIN_ATTACK, BTN_TERRAIN_DEFENSE, BTN_TERRAIN_CAPTURE, BTN_TERRAIN_MOVEMENT };
                actionNames = new String[] {
                    text("editor_map_color", "Colour"), text("editor_map_attack", "Attack"), text("editor_map_defense", "Defence"),
                    text("editor_map_capture", "Capture"), text("editor_map_movement", "Movement")
                };
                break;
            case GROWTH:
                actions = new int[] { BTN_GROWTH_ADD, BTN_GROWTH_COLOR, BTN_GROWTH_VALUE, BTN_GROWTH_REMOVE };
                actionNames = new String[] {
                    text("editor_map_add", "Add"), text("editor_map_color", "Colour"), text("editor_map_value", "Value"),
                    text("editor_map_remove", "Remove")
                };
                break;
            default:
                actions = new int[] { BTN_COUNTRY_ADD, BTN_COUNTRY_RENAME, BTN_COUNTRY_COLOR, BTN_COUNTRY_FLAG, BTN_COUNTRY_GOVERNMENT };
                actionNames = new String[] {
                    text("editor_map_add", "Add"), text("editor_map_rename", "Rename"), text("editor_map_color", "Colour"),
                    text("editor_map_flag", "Flag"), text("editor_map_government", "Government")
                };
                break;
        }
        int aw = (panelWidth - 3 * pad) / 2, ah = Ui.scale(38);
        int rows = (actions.length + 1) / 2;
        // Two actions per row, aligned to the bottom: with 5 actions there are 3 rows, and the
        // last row ends one pad above the screen bottom.
        int ay = h - pad - rows * (ah + pad) + pad;
        for (int i = 0; i < actions.length; i++) {
            addButton(actions[i], actionNames[i], panelX + pad + (i % 2) * (aw + pad), ay + (i / 2) * (ah + pad), aw, ah);
        }
        listX = panelX + pad;
        listWidth = panelWidth - 2 * pad;
        // The list starts 36 scaled pixels below the panel top, leaving room for the header drawn
        // in drawPanel.
        listY = panelY + Ui.scale(36);
        // The list stays at least one row tall even when the actions fill the panel.
        listHeight = Math.max(rowHeight, ay - pad - listY);
    }

    private void addButton(int id, String label, int x, int y, int w, int h) {
        EditorButton b = new EditorButton();
        b.id = id;
        b.label = label;
        b.x = x;
        b.y = y;
        b.width = w;
        b.height = h;
        buttons.add(b);
    }

    public EditorButton buttonAt(float x, float y) {
        for (EditorButton b : buttons) {
            // Edges count as inside and the first match in list order wins.
            if (x >= b.x && x <= b.x + b.width && y >= b.y && y <= b.y + b.height) return b;
        }
        return null;
    }

    public boolean inList(float x, float y) {
        return x >= listX && x <= listX + listWidth && y >= listY && y <= listY + listHeight;
    }

    /** The list row under the screen y, or -1 (a gap between rows counts as none). */
    public int rowAt(float y) {
        // Example with rowHeight 44 and rowGap 4: offset 100 gives row 2 (100 / 48), inside since
        // 100 % 48 = 4 < 44; offset 140 has remainder 44, a gap, so -1.
        int offset = (int) (y - listY + scrollOffset);
        if (offset < 0) return -1;
        int row = offset / (rowHeight + rowGap);
        return row < listSize() && offset % (rowHeight + rowGap) < rowHeight ? row : -1;
    }

    @Override
    public void render(float delta) {
        ScreenUtils.clear(BACKGROUND_COLOR);
        textInput.update(delta);
        confirmDialog.update(delta);
        colorPicker.updateTimers(delta);
        for (int i = 0; i < layerTextures.length; i++) {
            if (textureStale[i]) {
                // Changed pixmaps are uploaded once per frame, however many dabs changed them.
                layerTextures[i].draw(layerPixmaps[i], 0, 0);
                textureStale[i] = false;
            }
        }
        // Clearing the flag drops every cached flag texture; flagTexture rebuilds them lazily as
        // rows are drawn.
        if (!flagLayoutDone) {
            for (Texture t : flagTextures.values()) if (t != null) t.dispose();
            flagTextures.clear();
            flagLayoutDone = true;
        }
        // layout runs every frame but rebuilds buttons only when layoutDirty is set.
        layout();
        // One row more than the entries, as the list callbacks count it.
        maxScroll = Math.max(0, (listSize() + 1) * (rowHeight + rowGap) - listHeight);
        if (focusedCountry != null) {
            int idx = countries.indexOf(focusedCountry);
            // The focused country's row is placed half a list height down; outside political mode
            // the request is just dropped.
            if (idx >= 0 && mode == MapMode.POLITICAL) scrollOffset = idx * (rowHeight + rowGap) - listHeight / 2f;
            focusedCountry = null;
        }
        // Clamped after the focus jump, so a row near the top or bottom cannot scroll past the
        // ends.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        SpriteBatch b = batch;
        b.setProjectionMatrix(projection);
        b.begin();
        // The fonts are shared, so their scale is reset before any text is drawn.
        if (Ui.smallFont != null) Ui.smallFont.getData().setScale(1f);
        if (Ui.font != null) Ui.font.getData().setScale(1f);
        drawMap(b);
        drawBars(b);
        drawPanel(b);
        // Buttons come after the panel and dialogs come last, so dialogs cover everything.
        for (EditorButton btn : buttons) drawButton(b, btn);

        textInput.render(b);
        confirmDialog.draw(b);
        colorPicker.render(b);
        b.setColor(Color.WHITE);
        b.end();
    }

    private void drawMap(SpriteBatch b) {
        // Flushing before the scissor test is turned on keeps earlier draws from being clipped.
        b.flush();
        GL20 gl = ScenarioHost.gl;
        gl.glEnable(GL20.GL_SCISSOR_TEST);
        // The scissor origin is the bottom-left corner.
        ScenarioHost.setScissor(mapAreaX, Ui.screenHeight - mapAreaY - mapAreaHeight, mapAreaWidth, mapAreaHeight);
        float w = mapWidth * zoom, h = mapHeight * zoom;
        // Drawing order: background image at full opacity, reference images, the active
        // non-political layer, then the political map on top.
        drawLayer(b, layerTextures[LAYER_BACKGROUND], w, h, 1f);
        for (BackgroundLayer layer : layers) {
            if (layer.alpha > 0f && layer.imageData != null) drawLayer(b, layer.imageData, w, h, layer.alpha);
        }
        boolean tracing = false;
        // Any reference image with alpha above 0 counts as tracing, even one without a texture.
        for (BackgroundLayer layer : layers) if (layer.alpha > 0f) tracing = true;
        int active = mode.ordinal();
        // The political map stays faintly visible over the other layers for orientation.
        if (active != LAYER_POLITICAL) drawLayer(b, layerTextures[active], w, h, tracing ? 0.7f : 1f);
        // The political map is opaque when painted alone, 0.6 while tracing and 0.3 over another
        // layer.
        drawLayer(b, layerTextures[LAYER_POLITICAL], w, h, active == LAYER_POLITICAL ? (tracing ? 0.6f : 1f) : 0.3f);

        if (hoverX >= 0 && inMap(hoverX, hoverY) && tool != EditTool.PAN) {
            // The outline has the brush radius in screen pixels: brushSize 3 at zoom 2 gives a 12
            // px square, and at least 2 px.
            float r = Math.max(1f, brushSize * zoom);
            float t = Math.max(1, Ui.scale(1));
            if (tool == EditTool.BRUSH || tool == EditTool.ERASER) {
                Ui.drawFrame(hoverX - r, hoverY - r, 2 * r, 2 * r, t, Color.WHITE, b);
            } else {
                // Fill and picker show a fixed 12-scaled-pixel marker instead.
                Ui.drawFrame(hoverX - Ui.scale(6), hoverY - Ui.scale(6), Ui.scale(12), Ui.scale(12), t, Color.WHITE, b);
            }
        }
        b.flush();
        gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    private void drawLayer(SpriteBatch b, Texture tex, float w, float h, float alpha) {
        b.setColor(1f, 1f, 1f, alpha);
        // flipY is needed because the projection points y down while the texture's rows start at
        // the top.
        b.draw(tex, viewX, viewY, w, h, 0, 0, tex.getWidth(), tex.getHeight(), false, true);
        b.setColor(Color.WHITE);
    }

    private void drawBars(SpriteBatch b) {
        Ui.fillRect(b, 0, 0, Ui.screenWidth, topBarHeight, BAR_COLOR);
        Ui.fillRect(b, 0, topBarHeight, toolBarWidth, Ui.screenHeight - topBarHeight, BAR_COLOR);
        String title = scenario.name + (dirty ? " *" : "");
        // Relies on BACK being the first button added in layout.
        EditorButton back = buttons.isEmpty() ? null : buttons.get(0);
        int titleX = back != null ? back.x + back.width + Ui.scale(10) : Ui.scale(10);
        EditorButton firstTab = null;
        for (EditorButton btn : buttons) if (btn.id == BTN_MODE_POLITICAL) firstTab = btn;
        // The title fills the space between BACK and the first mode tab and is dropped when that
        // space is 30 scaled pixels or less.
        int titleW = (firstTab != null ? firstTab.x : panelX) - titleX - Ui.scale(8);
        if (titleW > Ui.scale(30) && Ui.font != null) {
            Ui.drawText(b, Ui.truncate(Ui.font, title, titleW), titleX, topBarHeight / 2f - Ui.scale(9), Color.WHITE);
        }
        // Brush size between its buttons' row and the image buttons.
        for (EditorButton btn : buttons) {
            if (btn.id == BTN_BRUSH_SMALLER) {
                Ui.drawTextCenteredSmall(b, text("editor_map_brush_size", "Size") + " " + brushSize, toolBarWidth / 2f,
                        btn.y + btn.height + Ui.scale(14), Color.WHITE);
            }
        }
    }

    private void drawPanel(SpriteBatch b) {
        Ui.drawPanel(b, panelX, panelY, panelWidth, panelHeight);
        String header;
        switch (mode) {
            case LANDSCAPE: header = text("editor_map_terrains", "Terrain types"); break;
            case GROWTH: header = text("editor_map_growth_entries", "Growth colours"); break;
            default: header = text("editor_map_countries", "Countries"); break;
        }
        Ui.drawText(b, header + " (" + listSize() + ")", listX, panelY + Ui.scale(10), Ui.textColor);

        b.flush();
        GL20 gl = ScenarioHost.gl;
        gl.glEnable(GL20.GL_SCISSOR_TEST);
        ScenarioHost.setScissor(listX, Ui.screenHeight - listY - listHeight, listWidth, listHeight);
        int count = listSize();
        // Rows scrolled fully above the list are skipped.
        int first = Math.max(0, (int) (scrollOffset / (rowHeight + rowGap)));
        for (int i = first; i < count; i++) {
            float y = listY + i * (rowHeight + rowGap) - scrollOffset;
            // Drawing stops at the first row starting below the list.
            if (y > listY + listHeight) break;
            drawRow(b, i, y);
        }
        b.flush();
        gl.glDisable(GL20.GL_SCISSOR_TEST);

        if (maxScroll > 0) {
            int barW = Ui.scale(4);
            // The thumb is the visible share of the content, at least 20 scaled pixels: a list 400
            // px high with maxScroll 400 gets a 200 px thumb.
            int barH = Math.max(Ui.scale(20), (int) ((float) listHeight / (maxScroll + listHeight) * listHeight));
            // The thumb runs from the top at offset 0 to the bottom at maxScroll.
            float y = listY + scrollOffset / maxScroll * (listHeight - barH);
            Ui.fillRect(b, listX + listWidth - barW, y, barW, barH, Ui.neutralColor);
        }
    }

    private void drawRow(SpriteBatch b, int i, float y) {
        boolean selected;
        String title, detail;
        Color swatch;
        Texture flag = null;
        switch (mode) {
            case LANDSCAPE: {
                TerrainType t = terrains.get(i);
                selected = t == selectedTerrain;
                // "~" marks water terrain in the list.
                title = t.name + (t.isWater ? " ~" : "");
                detail = toHex(t.color) + "  A " + t.attackBonus + "  D " + t.defenseBonus + "  C " + formatValue(t.captureSpeed)
                        + "  M " + formatValue(t.movementSpeed);
                swatch = parseColor(toHex(t.color));
                break;
            }
            case GROWTH: {
                ColorEntry e = colorEntries.get(i);
                selected = e == selectedColorEntry;
                title = e.hex;
                detail = text("editor_map_growth_value", "Growth") + " " + formatValue(e.value);
                swatch = parseColor(e.hex);
                break;
            }
            default: {
                Country c = countries.get(i);
                selected = c == selectedCountry;
                title = c.tag.toUpperCase() + "  " + c.name;
                detail = c.color + (c.government != null ? "  " + c.government : "");
                swatch = parseColor(c.color);
                flag = flagTexture(c);
                break;
            }
        }
        Ui.fillRect(b, listX, y, listWidth, rowHeight, selected ? Ui.selectedColor : Ui.rowColor);
        int sw = Ui.scale(28);
        float sx = listX + Ui.scale(6), sy = y + (rowHeight - sw) / 2f;
        if (flag != null) {
            float fw = sw * 1.5f;
            // The flag is drawn 1.5 by 0.7 swatch sizes, flipped for the y-down projection, and
            // pushes the swatch to the right.
            b.draw(flag, sx, sy + sw * 0.15f, fw, sw * 0.7f, 0, 0, flag.getWidth(), flag.getHeight(), false, true);
            sx += fw + Ui.scale(4);
        }
        if (swatch != null) {
            Ui.drawBox(sx, sy, sw, sw, Math.max(1, Ui.scale(1)), swatch, Ui.outlineColor, b);
        }
        float textX = sx + sw + Ui.scale(8);
        int textW = (int) (listX + listWidth - textX - Ui.scale(6));
        if (Ui.font != null) Ui.drawText(b, Ui.truncate(Ui.font, title, textW), textX, y + Ui.scale(5), Ui.textColor);
        if (Ui.smallFont != null) Ui.drawSmallText(b, Ui.truncate(Ui.smallFont, detail, textW), textX, y + Ui.scale(25), Ui.mutedColor);
    }

    /** The country's flag: a picked one, else the scenario's flags/TAG.png; null when it has none. */
    private Texture flagTexture(Country c) {
        String key = c.tag.toUpperCase();
        // A cached null means the tag has no flag and is returned as is.
        if (flagTextures.containsKey(key)) return flagTextures.get(key);
        Texture tex = null;
        try {
            // A picked flag wins; otherwise flags/TAG.png is tried in capitals, then in lower
            // case.
            Pixmap custom = customFlags.get(c.tag.toLowerCase());
            if (custom != null) {
                tex = new Texture(custom);
            } else {
                FileHandle file = ScenarioHost.findScenario(folder + "flags/" + key + ".png");
                if (!file.exists()) file = ScenarioHost.findScenario(folder + "flags/" + c.tag.toLowerCase() + ".png");
                if (file.exists()) tex = new Texture(file);
            }
            if (tex != null) tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        } catch (Exception e) {
            ScenarioHost.log.error(TAG, "Failed to load the flag of " + key, e);
        }
        // Cached even when null or after a failure, so the lookup is not retried every frame.
        flagTextures.put(key, tex);
        return tex;
    }

    private void drawButton(SpriteBatch b, EditorButton btn) {
        boolean enabled = isEnabled(btn.id);
        // The colour is chosen in order of priority: disabled, active, red for removing a growth
        // colour, then the normal colour.
        Color color = !enabled ? BUTTON_DISABLED_COLOR
                : isActive(btn.id) ? BUTTON_ACTIVE_COLOR
                : btn.id == BTN_GROWTH_REMOVE ? DANGER_COLOR : BUTTON_COLOR;
        // A held, enabled button and its label are shifted 2 px as pressed.
        int press = pressedButton == btn.id && enabled ? 2 : 0;
        Ui.drawButton(btn.x, btn.y, btn.width, btn.height, press, color, b);
        tint.set(1f, 1f, 1f, enabled ? 1f : 0.6f);
        String label = Ui.font != null ? Ui.truncate(Ui.font, btn.label, btn.width - Ui.scale(6)) : btn.label;
        Ui.drawCenteredText(b, label, btn.x + btn.width / 2f + press, btn.y + btn.height / 2f + press, tint);
    }

    @Override
    public void dispose() {
        // Textures and pixmaps are disposed and nulled, so a second dispose does nothing for them.
        for (int i = 0; i < layerPixmaps.length; i++) {
            if (layerTextures[i] != null) layerTextures[i].dispose();
            if (layerPixmaps[i] != null) layerPixmaps[i].dispose();
            layerTextures[i] = null;
            layerPixmaps[i] = null;
        }
        for (BackgroundLayer layer : layers) {
            if (layer.imageData != null) layer.imageData.dispose();
            if (layer.pixmap != null) layer.pixmap.dispose();
        }
        layers.clear();
        for (Texture t : flagTextures.values()) if (t != null) t.dispose();
        flagTextures.clear();
        // The flags registered while picking belong to this editor session only.
        if (!customFlags.isEmpty()) CountryFlagManager.getInstance().resetCustomFlags();
        for (Pixmap p : customFlags.values()) p.dispose();
        customFlags.clear();
        // The undo copies are plain byte arrays and are only dropped here.
        undoStack.clear();
    }
}
