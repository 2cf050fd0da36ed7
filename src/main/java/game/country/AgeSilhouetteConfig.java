/*
 * Loads per-language age silhouette ranges from the internal asset age_silhouettes/config.json and
 * reports which range covers a given age. The constructor treats each top-level JSON member as a
 * language key. It builds either a flat list of ranges or a list of sets through parseRanges and
 * stores the result in languageConfigs. findRange later looks up that map by key and, for
 * set-based languages, picks a set through the index kept in setIndexes. Parsing happens only in
 * the constructor, so findRange sees only what loading produced.
 */
package game.country;

import android.content.res.AssetManager;

import app.core.AppContext;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;

import com.badlogic.gdx.Files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AgeSilhouetteConfig {
    /**
     * One age bracket: ages from minAge to maxAge inclusive map to an image, a label, a tint and a
     * label position. imageId is the only field that can change after construction, and it starts
     * at -2.
     */
    public static final class SilhouetteRange {
          public final int minAge;
          public final int maxAge;
          public final String imagePath;
          public final String label;
          public final com.badlogic.gdx.graphics.Color color;
          public final float labelX;
          public final float labelY;
          public int imageId = -2;

          public SilhouetteRange(
                  final int minAge, final int maxAge, final String imagePath, final String label, final Color color, final float labelX, final float labelY) {
            this.minAge = minAge;
            this.maxAge = maxAge;
            this.imagePath = imagePath;
            this.label = label;
            this.color = color;
            this.labelX = labelX;
            this.labelY = labelY;
        }
    }

    // A single set of ranges
    public static final class SilhouetteSet {
          /**
           * Holds SilhouetteRange objects in JSON order; findRange returns the first one whose
           * bracket contains the age.
           */
          public final ArrayList ranges;

          public SilhouetteSet(final ArrayList ranges) {
            this.ranges = ranges;
        }
    }

    // Config for a language, can be simple or randomized
    public static final class LanguageConfig {
          /**
           * The constructor fills exactly one of ranges and sets: ranges when randomize is false,
           * sets when it is true, and the other stays null.
           */
          public final boolean randomize;
        // For non-randomized languages
          public final ArrayList ranges;
        // For randomized languages
          public final ArrayList sets;

          public LanguageConfig(final boolean randomize, final ArrayList ranges, final ArrayList sets) {
            this.randomize = randomize;
            this.ranges = ranges;
            this.sets = sets;
        }
    }

    public static AgeSilhouetteConfig instance;

      public final HashMap<String, LanguageConfig> languageConfigs = new HashMap<>();

    /**
     * Maps a language key to the Integer index of the set used for it; findRange stores 0 on first
     * use or when the stored index is out of range.
     */
    public final HashMap setIndexes = new HashMap<>();

    public AgeSilhouetteConfig() {
        try {
            final Files files = AppContext.ScenarioHost.files;
            final String jsonStr = files.getFileHandle("age_silhouettes/config.json", Files.FileType.Internal)
                    .readString("UTF-8");
            final JsonReader reader = new JsonReader();
            final char[] chars = jsonStr.toCharArray();
            final JsonValue root = reader.parse(chars, 0, chars.length);
            // Each child of the root object is one language, and its JSON name serves as the key.
            JsonValue langValue = root.child;
            while (langValue != null) {
                final String lang = langValue.name;
                // Only the presence of a randomize key matters, not its value, so even
                // "randomize": false selects the set-based branch.
                if (!langValue.has("randomize")) {
                    final ArrayList ranges = parseRanges(langValue.get("ranges"));
                    this.languageConfigs.put(lang, new LanguageConfig(false, ranges, null));
                } else {
                    final ArrayList sets = new ArrayList<>();
                    final JsonValue setsVal = langValue.get("sets");
                    if (setsVal != null) {
                        JsonValue setVal = setsVal.child;
                        while (setVal != null) {
                            setVal.getString("name", "Unknown");
                            final ArrayList ranges = parseRanges(setVal.get("ranges"));
                            sets.add(new SilhouetteSet(ranges));
                            setVal = setVal.next;
                        }
                    }
                    this.languageConfigs.put(lang, new LanguageConfig(true, null, sets));
                }
                langValue = langValue.next;
            }
            AppContext.ScenarioHost.log.log("AgeSilhouette", "Loaded config for " + this.languageConfigs.size() + " languages");
        } catch (final Exception e) {
            AppContext.ScenarioHost.log.error("AgeSilhouette", "Failed to load config", e);
        }
    }

    /**
     * Builds one SilhouetteRange per child of rangesVal and returns an empty list for a null
     * argument. Missing fields default to ages 0 to 99, an empty image and label, white, and a
     * label position of 0.5, 0.5.
     */
    public static ArrayList parseRanges(final JsonValue rangesVal) {
        final ArrayList list = new ArrayList<>();
        if (rangesVal != null) {
            JsonValue rangeVal = rangesVal.child;
            while (rangeVal != null) {
                final int min = rangeVal.getInt("min", 0);
                final int max = rangeVal.getInt("max", 99);
                final String img = rangeVal.getString("image", "");
                final String lbl = rangeVal.getString("label", "");
                final String hex = rangeVal.getString("color",
                        "#FFFFFF");
                Color color;
                try {
                    // Normalises "#RRGGBB" to "RRGGBBFF" so a six-digit colour gets full alpha;
                    // for example, "#FF8800" becomes "FF8800FF". Any string that fails to parse
                    // falls back to white.
                    String hex2 = hex;
                    if (hex2.startsWith("#")) hex2 = hex2.substring(1);
                    if (hex2.length() == 6) hex2 = hex2 + "FF";
                    color = Color.valueOf(hex2);
                } catch (final Exception e) {
                    color = Color.WHITE;
                }
                final float lx = rangeVal.getFloat("labelX", 0.5f);
                final float ly = rangeVal.getFloat("labelY", 0.5f);
                list.add(new SilhouetteRange(min, max, img, lbl, color, lx, ly));
                rangeVal = rangeVal.next;
            }
        }
        return list;
    }

    /**
     * Returns the first range whose inclusive bracket holds age, or null when the key is unknown,
     * has no ranges, or no bracket matches. With brackets 0 to 17 and 18 to 64, age 30 returns the
     * second and age 70 returns null.
     */
    public final SilhouetteRange findRange(int age, final String countryKey) {
        final LanguageConfig lc = (LanguageConfig) this.languageConfigs.get(countryKey);

        List rangesToSearch;
        if (lc == null) {
            rangesToSearch = new ArrayList();
        } else if (!lc.randomize) {
            rangesToSearch = lc.ranges != null ? lc.ranges : new ArrayList();
        } else {
            SilhouetteSet currentSet;
            if (lc.sets != null && !lc.sets.isEmpty()) {
                Integer currentIndex = (Integer) this.setIndexes.get(countryKey);
                // A missing index, or one past the end such as 3 when only 2 sets exist, is reset
                // to 0 and stored.
                if (currentIndex == null || currentIndex >= lc.sets.size()) {
                    currentIndex = 0;
                    this.setIndexes.put(countryKey, currentIndex);
                }
                currentSet = (SilhouetteSet) lc.sets.get(currentIndex);
            } else {
                currentSet = null;
            }
            rangesToSearch = currentSet != null ? currentSet.ranges : new ArrayList();
        }

        // Brackets are checked in list order, so where two overlap the earlier one wins.
        for (final Object obj : rangesToSearch) {
            final SilhouetteRange r = (SilhouetteRange) obj;
            if (age >= r.minAge && age <= r.maxAge) {
                return r;
            }
        }
        return null;
    }
}
