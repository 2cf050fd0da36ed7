/*
 * Maps country tags to flag image indices held in ImageManager. Flags come from three sources:
 * PNGs loaded from a scenario directory, custom flags built from bytes or pixmaps, and
 * solid-colour flags generated on demand. loadScenarioFlags releases the previous scenario's
 * images, resets flagsByCode and scenarioFlags to defaultFlags, and then fills both maps from the
 * names listInternalPngFiles finds. getFlagIndex and getScenarioFlagIndex resolve a tag through
 * these maps, prefer variants keyed by the country's current government form via regimeSuffixes,
 * and fall back to getOrCreateColorFlag. resetCustomFlags undoes custom registrations by restoring
 * flagsByCode from scenarioFlags and releasing the custom textures.
 */
package app.assets;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.files.FileHandle;

import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;

import com.badlogic.gdx.graphics.Color;

import app.core.ScenarioHost;
import app.util.LayoutUtil;

import text.TextUtil;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class CountryFlagManager {

    /**
     * Shared instance returned by getInstance. Because it is public it can be replaced or cleared
     * directly, and getInstance builds a new empty manager whenever it is null.
     */
    public static CountryFlagManager instance;

    /**
     * Maps an upper-cased tag, or a tag plus regime suffix such as GER_F, to an image index.
     * getFlagIndex reads this map, and registerFlag and colour flags write to it.
     */
    public final HashMap flagsByCode;
    /**
     * Baseline tag-to-index entries, copied into flagsByCode and scenarioFlags at the start of
     * every loadScenarioFlags.
     */
    public final HashMap defaultFlags;
    /**
     * Holds one generated solid-flag index per Color, so tags that share a colour share one
     * texture. Its images are released and the map is cleared on each scenario load.
     */
    public final HashMap colorFlags;
    /**
     * Tag-to-index bindings from the scenario and from colour flags only. resetCustomFlags
     * restores flagsByCode from it, and getScenarioFlagIndex reads nothing else.
     */
    public final HashMap scenarioFlags;
    /**
     * Indices created by loadCustomFlag and loadCustomFlagFromPixmap and released by
     * resetCustomFlags. getFlagIndex treats them as explicit flags that win over defaults.
     */
    public final ArrayList customFlags;
    /**
     * Indices of the PNGs loaded from the scenario directory, released at the next
     * loadScenarioFlags.
     */
    public final ArrayList scenarioFlagIds;
    public boolean initialized;

    /**
     * Creates an empty manager on first use. Its maps stay empty until loadScenarioFlags or other
     * registrations fill them.
     */
    public static CountryFlagManager getInstance() {
        if (instance == null) {
            instance = new CountryFlagManager();
        }
        return instance;
    }

    public CountryFlagManager() {
        initialized = false;
        flagsByCode = new HashMap();
        defaultFlags = new HashMap();
        colorFlags = new HashMap();
        scenarioFlags = new HashMap();
        customFlags = new ArrayList();
        scenarioFlagIds = new ArrayList();
    }

    // Lists PNG file names in an internal directory: via FileHandle, then a classpath scan, then a built-in flag list.
    public static ArrayList listInternalPngFiles(String dirPath) {
        String path = dirPath;
        ArrayList raw = new ArrayList();
        // Holds lower-cased names already accepted, so a file whose name differs only in case is
        // kept once.
        HashSet seen = new HashSet();
        try {
            // First stage resolves the directory through ScenarioHost and lists it. Any exception
            // is logged and the classpath scan runs instead.
            FileHandle dir = ScenarioHost.findScenario(dirPath);
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    FileHandle[] atlasResult = dir.list(".png");
                    // If the suffix filter yields nothing, everything is listed and filtered by
                    // lower-cased extension below, which also accepts names ending in upper-case
                    // .PNG.
                    if (atlasResult == null || atlasResult.length == 0) {
                        atlasResult = dir.list();
                    }
                    if (atlasResult != null && atlasResult.length > 0) {
                        int i = 0;
                        int len = atlasResult.length;
                        while (i < len) {
                            FileHandle fh = atlasResult[i];
                            String name = fh.file().getName();
                            if (name.toLowerCase().endsWith(".png") && seen.add(name.toLowerCase())) {
                                raw.add(name);
                            }
                            i = i + 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ScenarioHost.log.log("CountryFlagManager", LayoutUtil.concat("FileHandle.list() failed for ", dirPath, ": ").append(e.getMessage()).toString());
        }
        // Each stage returns as soon as it finds a PNG, so later stages run only when earlier ones
        // found none.
        if (raw.isEmpty() == false) {
            ScenarioHost.log.log("CountryFlagManager", LayoutUtil.concat("listInternalPngFiles(", dirPath, "): ").append(raw.size()).append(" via FileHandle").toString());
            return raw;
        }
        try {
            String prefix;
            prefix = path;
            // Class-loader resource names take no leading slash, and a trailing slash marks a
            // directory, so "/images/flags" becomes "images/flags/".
            if (path.startsWith("/")) {
               prefix = path.substring(1);
            }
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            Enumeration<URL> resources = CountryFlagManager.class.getClassLoader().getResources(prefix);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                String protocol = resource.getProtocol();
                if ("jar".equals(protocol)) {
                    // A directory inside a jar has a path like file:/path/app.jar!/images/flags/.
                    // The text between the 5-character "file:" prefix and the '!' (character 33)
                    // is the jar's file path, URL-decoded so that escaped characters such as %20
                    // become real ones.
                    String jarPath = resource.getPath();
                    int bang = jarPath.indexOf(33);
                    if (bang > 0) {
                        String filePath = URLDecoder.decode(jarPath.substring(5, bang), "UTF-8");
                        JarFile jar = new JarFile(filePath);
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String entryName = entry.getName();
                            // Keeps only entries directly under the prefix: the directory entry
                            // itself and anything in a subfolder are skipped, and the stored name
                            // is the part after the prefix.
                            if (entryName.startsWith(prefix) && !entryName.equals(prefix) && entryName.toLowerCase().endsWith(".png") && !entryName.substring(prefix.length()).contains("/")) {
                                String pngName = entryName.substring(prefix.length());
                                if (seen.add(pngName.toLowerCase())) {
                                    raw.add(pngName);
                                }
                            }
                        }
                        jar.close();
                    }
                }
                else if ("file".equals(protocol)) {
                    // A classpath directory on disk is listed directly, and only regular files
                    // ending in .png count.
                    File fileResult = new File(URLDecoder.decode(resource.getPath(), "UTF-8"));
                    if (fileResult.isDirectory()) {
                        File[] files = fileResult.listFiles();
                        if (files != null) {
                            int j = 0;
                            int fileLen = files.length;
                            while (j < fileLen) {
                                File f = files[j];
                                if (f.isFile() && f.getName().toLowerCase().endsWith(".png") && seen.add(f.getName().toLowerCase())) {
                                    raw.add(f.getName());
                                }
                                j = j + 1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ScenarioHost.log.log("CountryFlagManager", LayoutUtil.concat("JAR scan failed for ", dirPath, ": ").append(e.getMessage()).toString());
        }
        if (raw.isEmpty() == false) {
            ScenarioHost.log.log("CountryFlagManager", LayoutUtil.concat("listInternalPngFiles(", dirPath, "): ").append(raw.size()).append(" via JAR scan").toString());
            return raw;
        }
        // Last stage runs only for the flags directory: it probes a fixed list of 42 names one by
        // one and keeps those that exist. Any other directory returns an empty list here.
        if (dirPath.equals("images/flags") || dirPath.equals("images/flags/")) {
            String[] knownFlags = {"AFG", "ALB", "AUS", "BEL", "BUL", "CZE", "DAN", "DEN", "EGY", "ENG", "EST", "FIN", "FRA", "GER", "GRE", "HOL", "HUN", "ICE", "IRE", "IRQ", "ITA", "LAT", "LIE", "LIT", "LUX", "MON", "NOR", "PER", "POL", "POR", "ROM", "RUS", "SAN", "SAU", "SOV", "SPA", "SWE", "SWI", "TUR", "USA", "VAT", "YUG"};
            int idx = 0;
            while (idx < 42) {
                String flagName = knownFlags[idx] + ".png";
                String testPath = dirPath + "/" + flagName;
                FileHandle testFh = ScenarioHost.findScenario(testPath);
                if (testFh.exists() && seen.add(flagName.toLowerCase())) {
                    raw.add(flagName);
                }
                idx = idx + 1;
            }
            ScenarioHost.log.log("CountryFlagManager", LayoutUtil.concat("listInternalPngFiles(", dirPath, "): ").append(raw.size()).append(" via hardcoded fallback").toString());
        }
        // The list is empty when no stage found anything, and callers get bare file names rather
        // than paths.
        return raw;
    }

    /**
     * Decodes encoded image bytes into a linear-filtered texture stored in an ImageManager slot,
     * reusing a freed slot first, and records it as custom. Returns -1 and records nothing if
     * decoding or upload throws.
     */
    public final int loadCustomFlag(byte[] imageData) {
        try {
            Pixmap pixmap = new Pixmap(imageData, 0, imageData.length);
            Texture tex = new Texture(pixmap);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The pixels are already in the texture, so the decoded pixmap is no longer needed.
            pixmap.dispose();
            int index = ImageManager.addTexture(tex, 2);
            customFlags.add(Integer.valueOf(index));
            return index;
        } catch (Exception e) {
            ScenarioHost.log.error("CountryFlagManager", "Failed to load custom flag from bytes", e);
            return -1;
        }
    }

    /**
     * Works like loadCustomFlag but starts from an existing pixmap, which this method does not
     * dispose; the caller still owns it.
     */
    public final int loadCustomFlagFromPixmap(Pixmap pixmap) {
        try {
            Texture tex = new Texture(pixmap);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            int index = ImageManager.addTexture(tex, 2);
            customFlags.add(Integer.valueOf(index));
            return index;
        } catch (Exception e) {
            ScenarioHost.log.error("CountryFlagManager", "Failed to load custom flag from pixmap", e);
            return -1;
        }
    }

    /**
     * Returns the shared solid flag for a colour, creating it on first request. When a tag and a
     * real colour are given, it binds the tag in scenarioFlags, and also in flagsByCode unless the
     * tag already has a different explicit flag.
     */
    public final int getOrCreateColorFlag(String countryTag, Color color) {
        boolean isNull = false;
        if (color == null) {
            isNull = true;
        }
        if (color == null) {
            // A null colour maps to one mid-grey flag. isNull stops any tag from being bound to
            // that grey, so a later call with a real colour can still bind it.
            color = new Color(0.5f, 0.5f, 0.5f, 1.0f);
        }
        Integer colorKey = (Integer) colorFlags.get(color);
        if (colorKey != null) {
            if (countryTag != null && !isNull) {
                String tag = countryTag.toUpperCase();
                // flagsByCode is overwritten only when the tag has no entry or its entry still
                // equals the scenarioFlags one. An index set by registerFlag, which differs from
                // scenarioFlags, is kept.
                if (!flagsByCode.containsKey(tag) || (scenarioFlags.containsKey(tag) && ((Integer) flagsByCode.get(tag)).equals(scenarioFlags.get(tag)))) {
                    flagsByCode.put(tag, colorKey);
                }
                scenarioFlags.put(tag, colorKey);
            }
            return colorKey;
        } else {
            // Builds a new 64x42 flag filled with the colour and outlined with a 30% black border,
            // nearest-filtered to match ImageManager type 1.
            Pixmap pixmap = new Pixmap(64, 42, Pixmap.Format.RGBA8888);
            pixmap.setColor(color);
            pixmap.fill();
            pixmap.setColor(0.0f, 0.0f, 0.0f, 0.3f);
            pixmap.drawRectangle(0, 0, 64, 42);
            Texture tex = new Texture(pixmap);
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            pixmap.dispose();
            int index = ImageManager.addTexture(tex, 1);
            // The key is a copy, so later changes to the caller's Color object cannot alter it.
            colorFlags.put(new Color(color), Integer.valueOf(index));
            if (countryTag != null && !isNull) {
                String tag2 = countryTag.toUpperCase();
                if (!flagsByCode.containsKey(tag2) || (scenarioFlags.containsKey(tag2) && ((Integer) flagsByCode.get(tag2)).equals(scenarioFlags.get(tag2)))) {
                    flagsByCode.put(tag2, Integer.valueOf(index));
                }
                scenarioFlags.put(tag2, Integer.valueOf(index));
            }
            return index;
        }
    }

    /**
     * Resolves a tag in five steps: a custom or scenario flag for the bare tag; then a custom or
     * scenario flag for the tag plus a suffix of the country's current form; then any flagsByCode
     * entry for a suffixed tag; then any entry for the bare tag, such as a default; finally a
     * colour flag. For example, FRA under ABSOLUTE_MONARCHY tries FRA, then FRA_M,
     * FRA_ABSOLUTE_MONARCHY and FRA_ plus the regime name.
     */
    public final int getFlagIndex(String countryTag, Color color) {
        GovernmentForm form = null;
        if (countryTag == null) {
            // With no tag, only the colour flag is returned, and nothing is bound.
            return this.getOrCreateColorFlag(null, color);
        }
        String upper = countryTag.toUpperCase();
        Integer idx = (Integer) flagsByCode.get(upper);
        if (idx != null && (customFlags.contains(Integer.valueOf((int)idx)) || scenarioFlagIds.contains(idx))) {
            return idx;
        }
        // Finds the country's form by scanning all countries for a case-insensitive tag match. If
        // GameManager is absent or throws, form stays null and the suffix lookups are skipped.
        try {
            GameManager gm = GameManager.getInstance();
            if (gm != null && gm.countries != null) {
                Iterator it = gm.countries.values().iterator();
                while (it.hasNext()) {
                    Country c = (Country)it.next();
                    if (!upper.equalsIgnoreCase(c.getTag())) continue;
                    form = c.currentForm;
                    break;
                }
            }
        }
        catch (Exception exception) {}
        if (form != null) {
            ArrayList<String> suffixes = CountryFlagManager.regimeSuffixes(form);
            for (String suffix : suffixes) {
                String compositeKey = TextUtil.builder(upper).append(suffix.toUpperCase()).toString();
                Integer compositeIdx = (Integer) flagsByCode.get(compositeKey);
                if (compositeIdx == null || !customFlags.contains(Integer.valueOf((int)compositeIdx)) && !scenarioFlagIds.contains(compositeIdx)) continue;
                return compositeIdx;
            }
            // This second pass over the same suffixes accepts any entry, including defaults, in
            // suffix order.
            suffixes = CountryFlagManager.regimeSuffixes(form);
            for (String suffix : suffixes) {
                String compositeKey = TextUtil.builder(upper).append(suffix.toUpperCase()).toString();
                Integer compositeIdx = (Integer) flagsByCode.get(compositeKey);
                if (compositeIdx == null) continue;
                return compositeIdx;
            }
        }
        if (idx != null) {
            return idx;
        }
        // When nothing is found, the colour flag is created or reused and the tag is bound to it,
        // so later calls return it from flagsByCode.
        return this.getOrCreateColorFlag(upper, color);
    }

    /**
     * Uses the same search order as getFlagIndex but against scenarioFlags, and its first passes
     * accept only scenario-loaded indices. Custom flags and registerFlag bindings are ignored.
     */
    public final int getScenarioFlagIndex(String countryTag, Color color) {
        ArrayList<String> suffixes2;
        GovernmentForm form = null;
        if (countryTag == null) {
            return this.getOrCreateColorFlag(null, color);
        }
        String upper = countryTag.toUpperCase();
        Integer idx = (Integer) scenarioFlags.get(upper);
        if (idx != null && scenarioFlagIds.contains(idx)) {
            return idx;
        }
        try {
            GameManager gm = GameManager.getInstance();
            if (gm != null && gm.countries != null) {
                Iterator it = gm.countries.values().iterator();
                while (it.hasNext()) {
                    Country c = (Country)it.next();
                    if (!upper.equalsIgnoreCase(c.getTag())) continue;
                    form = c.currentForm;
                    break;
                }
            }
        }
        catch (Exception exception) {}
        if (form != null) {
            ArrayList<String> suffixes = CountryFlagManager.regimeSuffixes(form);
            for (String suffix : suffixes) {
                String compositeKey = TextUtil.builder(upper).append(suffix.toUpperCase()).toString();
                Integer compositeIdx = (Integer) scenarioFlags.get(compositeKey);
                if (compositeIdx == null || !scenarioFlagIds.contains(compositeIdx)) continue;
                return compositeIdx;
            }
            suffixes2 = CountryFlagManager.regimeSuffixes(form);
            for (String suffix : suffixes2) {
                String compositeKey = TextUtil.builder(upper).append(suffix.toUpperCase()).toString();
                Integer compositeIdx = (Integer) scenarioFlags.get(compositeKey);
                if (compositeIdx == null) continue;
                return compositeIdx;
            }
        }
        if (idx != null) {
            return idx;
        }
        return this.getOrCreateColorFlag(upper, color);
    }

    // Suffixes appended to a country tag to look up a flag for its government form.
    public static ArrayList regimeSuffixes(GovernmentForm form) {
        // Letter-coded variants come first in preference order; for example, PRESIDENTIAL_REPUBLIC
        // gives _I, _D, _R. Every form then adds _ plus its form name and _ plus its regime name,
        // and a form missing from the switch gets only those two. form and its regime must be
        // non-null.
        ArrayList suffixes = new ArrayList();
        String formName = form.name().toUpperCase();
        String regimeName = form.regime.name().toUpperCase();
        switch (formName) {
            case "AUTOCRACY":
            case "REBELS": {
                suffixes.add("_F");
                break;
            }
            case "OLIGARCHY": {
                suffixes.add("_O");
                suffixes.add("_M");
                break;
            }
            case "BONAPARTISM": {
                suffixes.add("_B");
                suffixes.add("_M");
                break;
            }
            case "TRIBAL": {
                suffixes.add("_T");
                break;
            }
            case "PARLIAMENTARY_REPUBLIC": {
                suffixes.add("_D");
                suffixes.add("_R");
                break;
            }
            case "PRESIDENTIAL_REPUBLIC": {
                suffixes.add("_I");
                suffixes.add("_D");
                suffixes.add("_R");
                break;
            }
            case "DICTATORSHIP_OF_PROLETARIAT": {
                suffixes.add("_C");
                break;
            }
            case "HORDE": {
                suffixes.add("_H");
                break;
            }
            case "ABSOLUTE_MONARCHY": {
                suffixes.add("_M");
                break;
            }
            case "ELECTIVE_MONARCHY": {
                suffixes.add("_E");
                suffixes.add("_M");
                break;
            }
            case "CONSTITUTIONAL_MONARCHY": {
                suffixes.add("_N");
                suffixes.add("_M");
                break;
            }
            case "DIRECT_DEMOCRACY": {
                suffixes.add("_D");
                break;
            }
            case "MIXED_REPUBLIC": {
                suffixes.add("_Q");
                suffixes.add("_D");
                suffixes.add("_R");
                break;
            }
            case "ANARCHISM": {
                suffixes.add("_A");
                break;
            }
            case "THEOCRACY": {
                suffixes.add("_Y");
                suffixes.add("_M");
                break;
            }
            case "CITY_STATE": {
                suffixes.add("_D");
                suffixes.add("_R");
                break;
            }
            case "TECHNOCRACY": {
                suffixes.add("_55TECHNOCRACY");
                suffixes.add("_D");
                break;
            }
        }
        suffixes.add("_".concat(formName));
        suffixes.add("_" + regimeName);
        return suffixes;
    }

    /**
     * Releases the previous scenario's loaded and colour flags and resets both tag maps to
     * defaultFlags. It then loads every PNG from scenarioName, using the file name without its
     * four-character extension, upper-cased, as the tag: ger_f.png becomes GER_F. Custom textures
     * survive, but their flagsByCode bindings are dropped by the reset.
     */
    public final void loadScenarioFlags(String scenarioName) {
        Iterator it = this.scenarioFlagIds.iterator();
        while (it.hasNext()) {
            // Released slots go back to ImageManager's free list. The id list is cleared right
            // after, so no index is released twice.
            ImageManager.releaseImage(((Integer)it.next()).intValue());
        }
        this.scenarioFlagIds.clear();
        Iterator cit = this.colorFlags.values().iterator();
        while (cit.hasNext()) {
            ImageManager.releaseImage(((Integer)cit.next()).intValue());
        }
        this.colorFlags.clear();
        this.flagsByCode.clear();
        this.flagsByCode.putAll(this.defaultFlags);
        this.scenarioFlags.clear();
        this.scenarioFlags.putAll(this.defaultFlags);
        try {
            int count = 0;
            ArrayList<String> pngNames = CountryFlagManager.listInternalPngFiles(scenarioName);
            Iterator it2 = pngNames.iterator();
            while (it2.hasNext()) {
                String fileName = (String)it2.next();
                String countryCode = fileName.substring(0, fileName.length() - 4).toUpperCase();
                String relPath = scenarioName + "/" + fileName;
                try {
                    // loadImage appends a new slot, and if the file is not found it returns a
                    // placeholder index rather than -1.
                    int imgIndex = ImageManager.loadImage(1, relPath);
                    if (imgIndex >= 0) {
                        this.flagsByCode.put(countryCode, Integer.valueOf(imgIndex));
                        this.scenarioFlags.put(countryCode, Integer.valueOf(imgIndex));
                        this.scenarioFlagIds.add(Integer.valueOf(imgIndex));
                        ++count;
                    }
                } catch (Exception e) {
                    // A failing file is logged and skipped, and the remaining files still load.
                    ScenarioHost.log.error("CountryFlagManager", "Failed to load scenario flag: " + fileName, e);
                }
            }
            ScenarioHost.log.log("CountryFlagManager", "Loaded " + count + " scenario flags from " + scenarioName);
        } catch (Exception e) {
            ScenarioHost.log.error("CountryFlagManager", "Error loading scenario flags: " + e.getMessage(), e);
        }
    }

    /**
     * Drops every flagsByCode key absent from scenarioFlags and overwrites the rest, which leaves
     * flagsByCode equal to scenarioFlags; it then releases all custom textures. The keys are
     * copied first because removing from a HashMap while iterating its key set would throw.
     */
    public final void resetCustomFlags() {
        ArrayList keys = new ArrayList(this.flagsByCode.keySet());
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (!this.scenarioFlags.containsKey(key)) {
                this.flagsByCode.remove(key);
            }
        }
        this.flagsByCode.putAll(this.scenarioFlags);
        Iterator dit = this.customFlags.iterator();
        while (dit.hasNext()) {
            int idx = ((Integer)dit.next()).intValue();
            if (idx >= 0) {
                ImageManager.releaseImage(idx);
            }
        }
        this.customFlags.clear();
    }

    /**
     * Binds an upper-cased tag to an existing image index in flagsByCode only. A null tag or a
     * negative index, such as -1 from a failed loadCustomFlag, is ignored.
     */
    public final void registerFlag(int index, String tag) {
        if (tag != null && index >= 0) {
            this.flagsByCode.put(tag.toUpperCase(), Integer.valueOf(index));
        }
    }
}
