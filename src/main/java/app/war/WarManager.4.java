package app.war;

import core.AppContext;
import files.AssetFile;
import growth.GrowthMap;
import game.country.LanguageManager;
import math.MathUtil;
import app.util.KeyedSet;
import app.util.LayoutUtil;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the country ownership grid of a scenario, the country registry built
 * from it and the wars between those countries.
 */
public final class WarManager {

    /** Four-neighbour offsets as {dx, dy}. */
    public static final int[][] DIRECTIONS = {
            {0, 1}, {0, -1}, {1, 0}, {-1, 0}
    };

    /**
     * Each thread's slot starts as null, so a caller must create and set its own grid before using
     * it.
     */
    public static final class IntGridLocal extends ThreadLocal<int[][]> {
        @Override
        public final int[][] initialValue() {
            return null;
        }
    }

    public static final IntGridLocal scratchGrid = new IntGridLocal();

    public FloodFill floodFill;
    public float[][] controlGrid;
    public int[][] lastOwnerGrid;
    public int[][] claimGrid;
    public int[][] stateGrid;
    public int width;
    public int height;
    public int[][] regionGrid;

    // Current owner color per cell, -1 for neutral
    public int[][] targetGrid;

    // Copy of the grid the map was loaded with
    public int[][] explosionGrid;

    // Country color -> CountryTemplate
    public HashMap countries;

    public int[][] presenceGrid;

    // Scenario folder, ending with '/' or empty
    public String name = "";

    // Country color -> country tag
    public final HashMap byKey = new HashMap<>();

    // Six-digit hex color -> country tag
    public final HashMap byIndex = new HashMap<>();

    // Packed G/B channels -> {tag, display name}
    public HashMap colorIndex = new HashMap<>();

    public final HashMap keyNames = new HashMap<>();

    public final ArrayList warConflicts = new ArrayList<>();

    public final KeyedSet<War> moveTargets = new KeyedSet<>();

    public int tickHookToInterceptInput = -1;

    public final HashSet humanColors = new HashSet<>();

    public final ArrayList tickHook = new ArrayList<>();
    public float accumulatedTime = 0f;

    /**
     * Because the field is volatile, a write from one thread is seen by other threads without
     * locking.
     */
    public volatile boolean rebuilding;

    public final HashSet reservedCells;
    public final HashSet reservedNeutralCells;
    public final HashMap<Integer, List<Region>> regionsByCountry;
    public final HashSet blockedColors;
    public final ArrayList mapMarkers;
    public final ArrayList pendingActions;
    public final KeyedSet<int[]> battleCounts;

    // Country color -> {centroid x, centroid y}
    public final HashMap centroids;

    // Packed country pair -> time of the last connection increase
    public final HashMap lastConnectionTime;
    public float elapsedTime;

    // Country color -> set of packed cell coordinates
    public final HashMap cellsByColor;
    public final HashMap borderCells;
    public boolean initialized;

    // Country color -> pixel count at load time
    public final HashMap initialPixelCounts;

    public volatile boolean cancelled;

    /**
     * The grid is indexed [y][x] and must have at least height rows of width cells. Each cell
     * holds a packed RGB owner colour, or -1 for neutral. Names are loaded before the registry
     * because the registry looks them up, and the registry exists before growth tiers and
     * centroids.
     */
    public final void initFromCreateMap(int width, int height, HashMap colors, int[][] grid) {
        this.width = width;
        this.height = height;
        humanColors.clear();
        tickHookToInterceptInput = 0;
        warConflicts.clear();
        moveTargets.clear();

        // Both grids are separate copies, so later ownership changes in targetGrid leave
        // explosionGrid and the caller's grid unchanged.
        targetGrid = new int[height][width];
        explosionGrid = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                targetGrid[y][x] = grid[y][x];
                explosionGrid[y][x] = grid[y][x];
            }
        }
        System.gc();

        controlGrid = new float[this.height][this.width];
        lastOwnerGrid = new int[this.height][this.width];
        claimGrid = new int[this.height][this.width];
        stateGrid = new int[this.height][this.width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // -1 means no previous owner and no claim, matching the neutral marker in
                // targetGrid. controlGrid and stateGrid stay at zero.
                lastOwnerGrid[y][x] = -1;
                claimGrid[y][x] = -1;
            }
        }
        // FloodFill gets this targetGrid array. If the field is later assigned a new array,
        // floodFill keeps the old one.
        floodFill = new FloodFill(width, height, targetGrid);

        // ===================== Country names =====================

        HashMap rgbToName = new HashMap<>();
        byKey.clear();
        AppContext.app.m("WarManager", "=== loadCountryNames START === scenarioPath=[" + name + "]");

        // This gives the last path segment: "maps/europe/" and "maps/europe" both give "europe",
        // and an empty path gives "".
        String folder;
        if (name.endsWith("/")) {
            String trimmed = name.substring(0, name.length() - 1);
            folder = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        } else if (!name.isEmpty()) {
            folder = name.substring(name.lastIndexOf('/') + 1);
        } else {
            folder = "";
        }

        String tagsPath = name.concat("country_tags.txt");
        // The folder-prefixed file, such as "maps/europe/europe_country_tags.txt", is used only
        // when plain country_tags.txt is missing and the prefixed file exists.
        if (!folder.isEmpty() && !AppContext.file(tagsPath).exists()
                && AppContext.file(name + folder + "_country_tags.txt").exists()) {
            tagsPath = name + folder + "_country_tags.txt";
        }
        AssetFile tagsFile = AppContext.file(tagsPath);
        // Each fallback adds a prefix to the whole path: first "assets/", then "map/". If all
        // three are missing, the read below is skipped and no tags are loaded.
        if (!tagsFile.exists()) {
            tagsFile = AppContext.file("assets/" + tagsPath);
            AppContext.app.m("WarManager",
                    LayoutUtil.startBuilder("Tags file not found at [", tagsPath, "], trying assets/ prefix: exists=")
                            .append(tagsFile.exists()).toString());
        }
        if (!tagsFile.exists()) {
            tagsFile = AppContext.file("map/" + tagsPath);
            AppContext.app.m("WarManager", "Tags file not found, trying map/ prefix: exists=" + tagsFile.exists());
        }

        byIndex.clear();
        HashMap colorToTag = new HashMap<>();
        try {
            if (!tagsFile.exists()) {
                AppContext.app.i("WarManager", "country_tags.txt NOT FOUND at any path! scenarioPath=[" + name + "]");
            } else {
                AppContext.app.m("WarManager", "Reading tags from: " + tagsFile.path());
                // This strips carriage returns and a UTF-8 byte-order mark so CRLF files and a
                // leading BOM do not end up inside tags or colours.
                String[] lines = tagsFile.readString("UTF-8").replace("\r", "").replace("\ufeff", "").split("\n");
                AppContext.app.m("WarManager",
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
                            AppContext.app.m("WarManager", "  Skipped line (no hex found): " + line);
                            continue;
                        }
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
                        // byIndex keys are upper case and left-padded to six digits, so "ff00" is
                        // stored as "00FF00". Parsing the unpadded hex still gives the same
                        // integer.
                        String padded = hex.toUpperCase();
                        while (padded.length() < 6) {
                            padded = "0" + padded;
                        }
                        byIndex.put(padded, tag.toUpperCase());
                        int rgb = Integer.parseInt(hex, 16);
                        colorToTag.put(rgb, tag.toUpperCase());
                        byKey.put(rgb, tag.toUpperCase());
                    } catch (NumberFormatException e) {
                        AppContext.app.i("WarManager", "  Bad hex in tags: [" + hex + "]");
                    }
                }
            }
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Could not read country_tags.txt: "), AppContext.app, "WarManager");
        }
        AppContext.app.m("WarManager", "Loaded " + colorToTag.size() + " color\u2192tag entries");

        String language = LanguageManager.getLanguage();
        String localizedFolderFile;
        if (folder.isEmpty()) {
            localizedFolderFile = "";
        } else {
            localizedFolderFile = folder + "_country_names_" + language + ".txt";
        }
        // The files are tried in order: folder plus language, language only, folder only, then
        // plain. Each file is looked for directly, under assets/ and under map/ before the next
        // one is tried. An empty folder removes its two folder-based entries.
        String[] candidates = {localizedFolderFile, LayoutUtil.join("country_names_", language, ".txt"),
                folder.isEmpty() ? "" : folder.concat("_country_names.txt"), "country_names.txt"};
        AssetFile namesFile = null;
        for (String candidate : candidates) {
            if (candidate.isEmpty()) {
                continue;
            }
            String direct = name.concat(candidate);
            String inAssets = LayoutUtil.appendAll(name, candidate, new StringBuilder("assets/"));
            String inMap = LayoutUtil.appendAll(name, candidate, new StringBuilder("map/"));
            if (AppContext.file(direct).exists()) {
                namesFile = AppContext.file(direct);
                break;
            }
            if (AppContext.file(inAssets).exists()) {
                namesFile = AppContext.file(inAssets);
                break;
            }
            if (AppContext.file(inMap).exists()) {
                namesFile = AppContext.file(inMap);
                break;
            }
        }

        HashMap tagToName = new HashMap<>();
        try {
            if (namesFile != null && namesFile.exists()) {
                AppContext.app.m("WarManager", "Reading names from: " + namesFile.path());
                String[] lines = namesFile.readString("UTF-8").replace("\r", "").replace("\ufeff", "").split("\n");
                AppContext.app.m("WarManager", "Names file: " + lines.length + " lines");
                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    if (!line.isEmpty() && !line.startsWith("//")) {
                        int eq = line.indexOf('=');
                        if (eq >= 0) {
                            // Tags are upper-cased to match the tag file, but names keep their
                            // case. A repeated tag keeps its last name.
                            tagToName.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
                        }
                    }
                }
            } else {
                AppContext.app.i("WarManager", "country_names.txt NOT FOUND at any path! scenarioPath=[" + name + "]");
            }
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Could not read country_names.txt: "), AppContext.app, "WarManager");
        }
        AppContext.app.m("WarManager", "Loaded " + tagToName.size() + " tag\u2192name entries");

        HashMap channelIndex = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) colorToTag.entrySet()) {
            int rgb = (Integer) entry.getKey();
            String tag = (String) entry.getValue();
            int channelKey = rgb >> 8 & 0xff | (rgb >> 16 & 0xff) << 8;
            String countryName = (String) tagToName.get(tag);
            if (countryName == null) {
                if (LanguageManager.has("country_" + tag)) {
                    countryName = LanguageManager.get("country_" + tag);
                } else {
                    countryName = tag;
                }
            }
            channelIndex.put(channelKey, new String[]{tag, countryName});
        }
        for (Map.Entry entry : (Set<Map.Entry>) colorToTag.entrySet()) {
            String countryName = (String) entry.getValue();
            String named = (String) tagToName.get(countryName);
            if (named != null) {
                countryName = named;
            } else if (LanguageManager.has("country_" + countryName)) {
                countryName = LanguageManager.get("country_" + countryName);
            }
            rgbToName.put((Integer) entry.getKey(), countryName);
        }
        AppContext.app.m("WarManager", "Direct RGB match: " + rgbToName.size() + " entries (these match grid colors directly)");
        keyNames.clear();
        // The old lookup is replaced, not cleared, so entries from a previous map do not remain.
        colorIndex = channelIndex;
        AppContext.app.m("WarManager", "Built G,B channel lookup with " + channelIndex.size() + " entries for RGBA matching");
        AppContext.app.m("WarManager", "=== loadCountryNames END ===");

        // ===================== Country registry =====================

        countries = new HashMap<>();
        HashMap pixelCounts = new HashMap<>();
        cellsByColor.clear();
        borderCells.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int owner = targetGrid[y][x];
                // Neutral cells are neither counted nor indexed, so neutral never gets a country
                // entry.
                if (owner != -1) {
                    MapUtil.addCount(pixelCounts, owner, Integer::sum);
                    long packed = packCoords(x, y);
                    ((Set) cellsByColor.computeIfAbsent(owner, key -> new HashSet<>())).add(packed);
                }
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) pixelCounts.entrySet()) {
            Integer key = (Integer) entry.getKey();
            int rgb = key;
            Integer value = (Integer) entry.getValue();
            int pixels = value;
            Color color = (Color) colors.get(key);
            // Colours missing from the palette are rebuilt from their RGB bytes with full alpha.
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
                    AppContext.app.m("WarManager",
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
                // The squared distance must be at most 400. A difference of 11 in every channel
                // (363) matches, but 12 in every channel (432) does not. On a tie, the key seen
                // first in HashMap order wins.
                if (!(bestDistance <= 400.0F)) {
                    closest = rgb;
                }
                // Because the direct lookup missed, a known colour equal to rgb cannot exist, so
                // closest == rgb means nothing was near enough.
                if (closest != rgb) {
                    countryName = (String) rgbToName.get(closest);
                    LayoutUtil.appendAndLog(new StringBuilder("Mapped color #").append(String.format("%06X", key))
                            .append(" to closest known color #").append(String.format("%06X", Integer.valueOf(closest)))
                            .append(" (").append(countryName), ")", AppContext.app, "WarManager");
                }
            }

            if (countryName == null) {
                // With no match at all, the name becomes the hex colour, for example "Country
                // #00FF00".
                countryName = "Country #".concat(String.format("%06X", key));
                LayoutUtil.appendAndLog(new StringBuilder("UNMATCHED country: #").append(String.format("%06X", key))
                        .append(" (").append(pixels), " px)", AppContext.app, "WarManager");
            }

            CountryTemplate country = new CountryTemplate(rgb, color, countryName);
            country.tag = (String) byKey.get(key);
            country.rawPixels = pixels;
            country.pixels = pixels;
            country.qualityPixels = pixels;
            // Any tier outside 2 to 5 gets the smallest radius, 30.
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
            // Multiplying by a long literal keeps the product in 64 bits, so large pixel counts do
            // not overflow int.
            country.capacity = pixels * 3L;
            countries.put(key, country);
            initialPixelCounts.put(key, value);
        }
        AppContext.app.m("WarManager",
                "Initialized with " + countries.size() + " countries (control radius mode), pixel index: "
                        + cellsByColor.size() + " entries");

        // ===================== Growth-weighted tiers =====================

        HashMap loadedCountries = countries;
        // Growth weighting needs a scenario path to build the file names, so with an empty path
        // the raw-pixel radii set above are kept.
        if (loadedCountries != null && !loadedCountries.isEmpty() && !name.isEmpty()) {
            String scenarioFolder;
            if (name.endsWith("/")) {
                String trimmed = name.substring(0, name.length() - 1);
                scenarioFolder = trimmed.substring(trimmed.lastIndexOf('/') + 1);
            } else {
                scenarioFolder = name.substring(name.lastIndexOf('/') + 1);
            }
            String growthImage = name + scenarioFolder + "_growth.png";
            String growthData = name + scenarioFolder + "_growth_data.txt";
            GrowthMap growthMap = new GrowthMap();
            boolean loaded;
            try {
                loaded = growthMap.load(growthImage, growthData);
            } catch (Exception e) {
                MathUtil.logError(e, new StringBuilder("Growth-weighted tier calc failed to load growth map: "),
                        AppContext.app, "WarManager");
                loaded = false;
            }
            if (loaded) {
                HashMap averageGrowth;
                try {
                    // The growth map is disposed even if averaging throws.
                    averageGrowth = growthMap.averageGrowth(countries, targetGrid, null);
                } finally {
                    growthMap.dispose();
                }
                for (CountryTemplate country : (Collection<CountryTemplate>) countries.values()) {
                    Float growth = (Float) MapUtil.lookup(averageGrowth, country.name);
                    float growthValue = growth;
                    // Growth scales the size used for tiering. For example, 1000 raw pixels at
                    // growth 0.5 gives 500. The result is never below 1.
                    country.qualityPixels = Math.max(1, Math.round(country.rawPixels * growthValue));
                    // The control radius is recomputed from qualityPixels and replaces the one set
                    // from raw pixels. pixels and capacity keep the raw count.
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
                        AppContext.app.m("WarManager",
                                country.name + " growth-weighted tier: rawPixels=" + country.rawPixels + " avgGrowth="
                                        + String.format("%.2f", growth) + " qualityPixels=" + country.qualityPixels
                                        + " (rawTier=" + CountryTemplate.tierFor(country.rawPixels)
                                        + " -> qualityTier=" + tier + ")");
                    }
                }
            }
        }

        postProcessCountries();

        // ===================== Centroids =====================

        // Country color -> {sum of x, sum of y, cell count}
        HashMap sums = new HashMap<>();
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int owner = targetGrid[y][x];
                if (owner != -1) {
                    // Sums are kept as longs so large maps cannot overflow them. For example,
                    // cells (0,0), (2,0) and (4,3) give the centroid (2, 1).
                    long[] sum = (long[]) sums.computeIfAbsent(owner, key -> new long[3]);
                    sum[0] += (long) x;
                    sum[1] += (long) y;
                    sum[2] += 1L;
                }
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) sums.entrySet()) {
            long[] sum = (long[]) entry.getValue();
            // An entry exists only after one of its cells was counted, so the count is at least 1
            // and the division is defined.
            if (sum[2] > 0L) {
                float sumX = sum[0];
                float count = sum[2];
                centroids.put((Integer) entry.getKey(), new float[]{sumX / count, sum[1] / count});
            }
        }

        rebuildCaches();
        onMapReady();
        // This is set only after every step above has finished. An exception on the way leaves it
        // unchanged.
        initialized = true;
    }

    public final boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * True if {@code country} fights an active war against anyone other than {@code other}.
     */
    public final boolean isInOtherWar(int country, int other) {
        for (War war : (ArrayList<War>) warConflicts) {
            if (war.ended) {
                continue;
            }
            int fromId = war.from.id;
            // This skips wars between exactly these two countries, in either direction, and wars
            // that country is not part of. Any other war that has not ended returns true.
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
        // If the grids have not been built yet, the answer is always false.
        if (targetGrid != null && claimGrid != null) {
            // The area is the disc of radius cells around (cx, cy), edge included, cut to the map
            // bounds.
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
                        if (targetGrid[y][x] == owner) {
                            for (int[] dir : DIRECTIONS) {
                                int nx = dir[0] + x;
                                int ny = dir[1] + y;
                                // Neighbours outside the map do not count as neutral frontier.
                                if (nx >= 0 && nx < width && ny >= 0 && ny < height && targetGrid[ny][nx] == -1) {
                                    return true;
                                }
                            }
                        }
                        // A claim counts only on a cell that is still neutral.
                        if (targetGrid[y][x] == -1 && claimGrid[y][x] == owner) {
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
        if (x >= 0 && x < width && y >= 0 && y < height && targetGrid[y][x] == -1) {
            int[][] presence = presenceGrid;
            // With no presence grid, no neutral cell counts as occupied.
            if (presence != null && presence[y][x] > 0) {
                occupied = true;
            }
        }
        return occupied;
    }

    /**
     * True if the connection between the two countries was increased less than 90 seconds ago.
     */
    public final boolean isConnectionOnCooldown(int a, int b) {
        long low = Math.min(a, b);
        // The smaller id goes in the high 32 bits and the larger in the low 32, so (5, 3) and (3,
        // 5) both give 0x0000000300000005.
        long key = Math.max(a, b) & 0xffffffffL | low << 32;
        Float last = (Float) lastConnectionTime.get(key);
        if (last == null) {
            return false;
        }
        // The 90 is measured in the same units as elapsedTime. A pair that was never recorded is
        // never on cooldown.
        return elapsedTime - last.floatValue() < 90.0F;
    }
}
