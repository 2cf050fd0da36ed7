/*
 * Loads formable nations from JSON and measures how far the player is toward forming one. load
 * fills formables from a scenario or bundled formables.json. When given a scenario path, it also
 * reads the first *_provinces.png in that folder into provinceGrid. findByClaimant filters
 * formables by claimant tag against the countries in GameManager. computeProgress uses
 * provinceGrid when it is loaded and country-level pixel counts otherwise. getInstance loads
 * without a path, so the grid stays empty until load is called with one.
 */
package game.country;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.files.FileHandle;

import app.core.AppContext;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SerializationException;
import app.war.CountryTemplate;
import app.war.WarManager;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import com.badlogic.gdx.Files;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class FormableManager {
    public static FormableManager getInstance() {
        if (instance == null) {
            instance = new FormableManager();
            instance.load(null);
        }
        return instance;
    }

    public static FormableManager instance;
    public final ArrayList<Formable> formables = new ArrayList<>();

    // ── Province grid for precise requirement checking ──
    public int[][] provinceGrid = null;  // provinceGrid[y][x] = packed RGB color, -1 where transparent
    /**
     * Both stay 0 whenever provinceGrid is null.
     */
    public int gridWidth = 0, gridHeight = 0;

    /** Returns the formables listing the given tag as claimant, except those whose tag
     *  already belongs to another existing country. */
    public final ArrayList<Formable> findByClaimant(final String claimantTag) {
        final ArrayList<Formable> out = new ArrayList<>();
        if (claimantTag == null) return out;
        // Tags are compared case-insensitively on both sides.
        final String upper = claimantTag.toUpperCase();
        for (final Formable f : formables) {
            for (final String c : f.claimants) {
                if (!c.toUpperCase().equals(upper)) continue;
                boolean tagTaken = false;
                try {
                    final GameManager m = GameManager.getInstance();
                    if (m != null) {
                        // The tag counts as taken if any country in GameManager.countries already
                        // carries the formable's tag. An exception during this scan is ignored,
                        // which keeps whatever had been found so far.
                        for (final Object o : m.countries.values()) {
                            final Country country = (Country) o;
                            if (country.getTag() != null && country.getTag().toUpperCase().equals(f.tag.toUpperCase())) {
                                tagTaken = true;
                                break;
                            }
                        }
                    }
                } catch (final Exception ignored) {}
                // A taken tag excludes the formable unless the tag equals the claimant tag itself.
                // Breaking after the first matching claimant adds each formable at most once.
                if (tagTaken && !f.tag.toUpperCase().equals(upper)) break;
                out.add(f);
                break;
            }
        }
        return out;
    }

    // ── Progress result ──
    public static final class FormableProgress {
          /**
           * True unless requiredGovernments is non-empty and the player's current form is not in
           * it.
           */
          public boolean governmentOk;
          public int ownedCount;
          public int totalCount;
          /**
           * Holds ownedCount divided by totalCount, or 0 when totalCount is 0.
           */
          public float ratio;
    }

    /** Computes how much of the formable's required territory the player owns.
     *  Uses the province grid when loaded, else country-level counts. */
    public final FormableProgress computeProgress(final Formable f, final WarManager ag, final int playerId) {
        final FormableProgress r = new FormableProgress();
        r.governmentOk = true;
        // With either argument null, the result has governmentOk true and zero counts.
        if (ag == null || f == null) return r;

        // ── Government form check ──
        if (f.requiredGovernments != null && !f.requiredGovernments.isEmpty()) {
            // The form is read from GameManager.playerCountry, not from playerId, and compared by
            // name ignoring case. A missing player or form leaves governmentOk false.
            r.governmentOk = false;
            final GameManager m = GameManager.getInstance();
            if (m != null) {
                final Country ps = m.playerCountry;
                if (ps != null && ps.currentForm != null) {
                    final String cg = ps.currentForm.name();
                    for (final String rg : f.requiredGovernments) {
                        if (rg.equalsIgnoreCase(cg)) { r.governmentOk = true; break; }
                    }
                }
            }
        }

        // ── Province grid check (if available) ──
        if (provinceGrid != null && f.requiredProvinces != null && !f.requiredProvinces.isEmpty()) {
            final HashSet<Integer> required = new HashSet<>(f.requiredProvinces);
            final int[][] og = ag.ownerGrid2;
            final int ogW = ag.width, ogH = ag.height;
            // Only the area covered by both grids is scanned, and both are indexed [y][x] here.
            final int w = Math.min(gridWidth, ogW);
            final int h = Math.min(gridHeight, ogH);
            int owned = 0, total = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    final int pc = provinceGrid[y][x];
                    // Each pixel with a required province colour adds to total, and pixels whose
                    // owner cell equals playerId also add to owned. For example, 50 owned of 200
                    // required pixels gives a ratio of 0.25.
                    if (pc == -1 || !required.contains(pc)) continue;
                    total++;
                    if (og[y][x] == playerId) owned++;
                }
            }
            r.ownedCount = owned;
            r.totalCount = total;
            r.ratio = total > 0 ? (float) owned / total : 0;
            // Returning here skips the country-level fallback entirely.
            return r;
        }

        // ── Fallback: country-level ──
        final HashSet<Integer> requiredIds = new HashSet<>();
        int playerOwnedRequired = 0, requiredTotal = 0;
        final HashSet<String> formableCountryVars = new HashSet<>();
        for (final String tag : f.required) formableCountryVars.add(tag.toUpperCase());
        // The total is the sum of rawPixels over every country whose key, ignoring case, appears
        // in f.required.
        for (final CountryTemplate c : (Collection<CountryTemplate>) ag.countries.values())
            if (c.key != null && formableCountryVars.contains(c.key.toUpperCase())) {
                requiredIds.add(c.id);
                requiredTotal += c.rawPixels;
            }
        final Set p = (Set) ag.cellsByColor.get(playerId);
        if (p != null) {
            final int[][] bg = ag.baseGrid;
            for (final Long _pk : (Set<Long>) p) {
                final long pk = _pk;
                // Each cell key packs x in the low 32 bits and y in the high 32 bits, so (3L <<
                // 32) | 7 decodes to x 7, y 3. baseGrid is indexed [x][y], unlike provinceGrid.
                final int x = (int)(pk & 0xFFFFFFFFL), y = (int)(pk >> 32);
                if (requiredIds.contains(bg[x][y])) playerOwnedRequired++;
            }
        }
        r.ownedCount = playerOwnedRequired;
        r.totalCount = requiredTotal;
        r.ratio = requiredTotal > 0 ? (float) playerOwnedRequired / requiredTotal : 0;
        return r;
    }

    public final void load(final String scenarioPath) {
        // Clearing first means a failed read leaves formables empty rather than holding the
        // previous list.
        formables.clear();

        // ── Load province grid if scenario path given ──
        provinceGrid = null;
        gridWidth = gridHeight = 0;
        if (scenarioPath != null && !scenarioPath.isEmpty()) {
            try {
                final String mapDir = scenarioPath.endsWith("/") ? scenarioPath : scenarioPath + "/";
                final FileHandle dh = AppContext.ScenarioHost.findScenario(mapDir);
                FileHandle pf = null;
                if (dh.exists() && dh.isDirectory()) {
                    for (final FileHandle child : dh.list()) {
                        // Only the first child whose name ends in _provinces.png is used.
                        if (child.file().getName().endsWith("_provinces.png")) { pf = child; break; }
                    }
                }
                if (pf != null && pf.exists()) {
                    final Pixmap pm = new Pixmap(pf);
                    final Pixmap _pixmap = pm;
                    gridWidth = _pixmap.getWidth();
                    gridHeight = _pixmap.getHeight();
                    provinceGrid = new int[gridHeight][gridWidth];
                    for (int y = 0; y < gridHeight; y++) {
                        for (int x = 0; x < gridWidth; x++) {
                            final int pc = _pixmap.getPixel(x, y);
                            // getPixel returns RGBA8888, and this repacks it with red in the low
                            // byte, so 0x112233FF becomes 0x332211. requiredProvinces entries must
                            // use the same packing to match.
                            final int c = ((pc >> 24) & 0xFF) | (((pc >> 16) & 0xFF) << 8) | (((pc >> 8) & 0xFF) << 16);
                            // Fully transparent pixels become -1, which computeProgress skips.
                            if ((pc & 0xFF) == 0) { provinceGrid[y][x] = -1; continue; }
                            provinceGrid[y][x] = c;
                        }
                    }
                    // The pixmap is disposed once its pixels are copied, because provinceGrid
                    // holds everything needed afterwards.
                    pm.dispose();
                    AppContext.ScenarioHost.log.log("FormableManager", "Loaded province grid: " + gridWidth + "x" + gridHeight);
                } else {
                    AppContext.ScenarioHost.log.log("FormableManager", "No provinces map found, falling back to country-level requirement");
                }
            } catch (final Exception e) {
                AppContext.ScenarioHost.log.error("FormableManager", "Failed to load province grid", e);
            }
        }

        // Try scenario-specific formables.json; fall back to the bundled one
        FileHandle h = null;
        if (scenarioPath != null && !scenarioPath.isEmpty()) {
            final String dir = scenarioPath.endsWith("/") ? scenarioPath : scenarioPath + "/";
            h = AppContext.ScenarioHost.findScenario(dir + "formables.json");
            // The scenario file is looked up through findScenario first, then files.internal, before
            // falling back to the bundled asset.
            if (!h.exists()) h = AppContext.ScenarioHost.files.internal(dir + "formables.json");
        }
        if (h == null || !h.exists()) {
            final Files files = AppContext.ScenarioHost.files;
            h = files.getFileHandle("formables.json", Files.FileType.Internal);
        }
        try {
            if (h.exists()) {
                final Json json = new Json();
                // Registers the GovernmentForm serializer on this Json instance before reading.
                GovernmentForm.registerSerializer(json);
                final ArrayList<Formable> loaded;
                try {
                    loaded = json.readValue(ArrayList.class, Formable.class, new JsonReader().parse(h));
                } catch (final Exception e) {
                    // Parse errors are rewrapped with the file name and caught by the outer
                    // handler, so they are only logged.
                    throw new SerializationException("Error reading file: " + h, e);
                }
                if (loaded != null) {
                    formables.addAll(loaded);
                    AppContext.ScenarioHost.log.log("FormableManager", "Loaded " + formables.size() + " formable nations from " + h.path());
                }
            } else {
                AppContext.ScenarioHost.log.error("FormableManager", "formables.json NOT found!");
            }
        } catch (final Exception e) {
            AppContext.ScenarioHost.log.error("FormableManager", "Failed to load formable nations", e);
        }
    }
}
