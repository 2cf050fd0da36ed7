/*
 * Resolves the game's user-visible text from a libGDX I18NBundle chosen by the language in
 * GameSettings, and resolves country display names from scenario text files. loadBundle must run
 * before lookups return translations; until then getString, formatString and their aliases return
 * the key itself, and hasKey returns false. Each string lookup first passes the key through
 * remapKeyForEra, using the current year from GameManager, so that modern unit and resource keys
 * read as era-appropriate ones; if the remapped key is missing, the unmapped key is tried. Country
 * names come first from a shared static map filled by loadScenarioCountryNames, then from country_
 * and cname_ bundle keys, then from the raw name. loadBundle refills that map because the file it
 * picks depends on the language.
 */
package game.country;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.Files;
import app.core.ScenarioHost;
import com.badlogic.gdx.utils.I18NBundle;
import util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lazily created singleton. The bundle and lang are per instance, while the scenario name map and
 * its path are static and shared by all callers.
 */
public final class LanguageManager {
    public static LanguageManager instance;
    /**
     * Null until loadBundle runs; every lookup checks it first and returns the key, or false,
     * while it is null.
     */
    public I18NBundle bundle;
    /** Language code of the loaded bundle ("ru", "en", ...); null until loadBundle has run. */
    public String lang;

    // Scenario-specific country names (loaded from country_names.txt)
    public static final ConcurrentHashMap scenarioCountryNames = new ConcurrentHashMap();
    /**
     * The last non-null path given to loadScenarioCountryNames; loadBundle rereads the names from
     * it so they follow a language change.
     */
    public static String scenarioPath;

    /**
     * Creates the instance on the first call. Every static lookup below reaches the bundle through
     * it, so all of them see whichever bundle the latest loadBundle stored.
     */
    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public final void loadBundle() {
        // Settings codes are matched ignoring case; any code not listed, including null, falls
        // through to English.
        String lang = GameSettings.getInstance().language;
        Locale locale;
        // ZH_TW produces a locale with the TW region, so the libGDX bundle search can prefer a
        // Bundle_zh_TW file over Bundle_zh and then the base Bundle.
        if ("RU".equalsIgnoreCase(lang)) locale = new Locale("ru");
        else if ("ZH_TW".equalsIgnoreCase(lang)) locale = new Locale("zh", "TW");
        else if ("ZH".equalsIgnoreCase(lang)) locale = new Locale("zh");
        else if ("FR".equalsIgnoreCase(lang)) locale = new Locale("fr");
        else if ("IT".equalsIgnoreCase(lang)) locale = new Locale("it");
        else if ("ES".equalsIgnoreCase(lang)) locale = new Locale("es");
        else if ("PT".equalsIgnoreCase(lang)) locale = new Locale("pt");
        else if ("TR".equalsIgnoreCase(lang)) locale = new Locale("tr");
        else if ("DE".equalsIgnoreCase(lang)) locale = new Locale("de");
        else if ("JA".equalsIgnoreCase(lang)) locale = new Locale("ja");
        else if ("KO".equalsIgnoreCase(lang)) locale = new Locale("ko");
        else if ("AR".equalsIgnoreCase(lang)) locale = new Locale("ar");
        else locale = new Locale("en");

        Files files = ScenarioHost.files;
        // The handle names i18n/Bundle inside internal assets; createBundle appends the locale
        // suffix and .properties, so for example RU looks for i18n/Bundle_ru.properties.
        FileHandle baseHandle = files.getFileHandle("i18n/Bundle", Files.FileType.Internal);

        // I18NBundle.createBundle walks the candidate locales of the requested locale, then those of the default locale.
        I18NBundle found = I18NBundle.createBundle(baseHandle, locale);
        // The bundle is replaced as a whole, and later lookups through getInstance use the new
        // language at once.
        this.bundle = found;
        // Only the language part is kept, so ZH_TW yields "zh" here and the region is dropped.
        this.lang = locale.getLanguage();
        
        // Log which bundle was loaded
        ScenarioHost.log.log("LanguageManager", "Loaded bundle for locale: " + locale.getLanguage());

        // Reload scenario country names if path still set
        if (scenarioPath != null) loadScenarioCountryNames(scenarioPath);
    }

    /**
     * Formats a bundle message with args. It tries the era-remapped key, then the original key,
     * then two built-in tutorial texts, and finally returns the key unformatted.
     */
    public static String formatString(String key, Object... args) {
        // Before loadBundle the key comes back unchanged, and args are ignored.
        if (getInstance().bundle == null) return key;
        int scenId;
        try {
            // The current year picks the era. With no GameManager, or if reading the year throws,
            // 2024 is used, and remapKeyForEra leaves keys unmapped for that year.
            scenId = (GameManager.getInstance() != null) ? GameManager.getInstance().currentYear() : 2024;
        } catch (Exception ignored) { scenId = 2024; }
        final String remapped = remapKeyForEra(scenId, key);
        try {
            // bundle.format throws when the key is missing, which sends control to the
            // original-key attempt; in a year-800 game, mil_art first tries mil_siege_engines and
            // then mil_art.
            return getInstance().bundle.format(remapped, args);
        } catch (Exception e) {
            try {
                return getInstance().bundle.format(key, args);
            } catch (Exception ignored) {
                // Fallback for specific keys to avoid showing raw keys during tutorial
                if ("tut_dip_own_6_with_target".equals(key)) {
                    // These tutorial texts exist only in Russian and English inline; every
                    // language other than RU gets the English wording.
                    if ("RU".equalsIgnoreCase(GameSettings.getInstance().language)) {
                        return "С внутренними делами разобрались. Теперь кликните по стране " + args[0] + " на карте! За очки дипломатии вы улучшите с ней отношения.";
                    } else {
                        return "Internal affairs are sorted out. Now click on " + args[0] + " on the map! For diplomacy points you will improve relations with it.";
                    }
                }
                if ("tut_dip_select_target_only".equals(key)) {
                    if ("RU".equalsIgnoreCase(GameSettings.getInstance().language)) {
                        return "В обучении вы должны выбрать страну " + args[0] + "!";
                    } else {
                        return "In the tutorial, you must select " + args[0] + "!";
                    }
                }
                
                // Only log if it looks like a valid key
                if (key.matches("^[a-zA-Z0-9_]+$")) {
                    // The pattern admits only letters, digits and underscores. A caller passing
                    // ready text with spaces gets it back silently, while an identifier-like key
                    // is logged as missing.
                    ScenarioHost.log.error("LanguageManager", "Missing format key: " + key);
                }
                // The raw key is shown in place of text, with args ignored.
                return key;
            }
        }
    }

    /**
     * Returns translated text for a key, trying the era-remapped key and then the original, and
     * falls back to the key itself.
     */
    public static String getString(String key) {
        if (getInstance().bundle == null) {
            return key;
        }
        // A null key returns null. This check comes after the bundle test, but before loading a
        // null key also comes back as null.
        if (key == null) return key;
        
        int scenId;
        try {
            // Uses the same year fallback as formatString, so both methods pick the same era.
            scenId = (GameManager.getInstance() != null) ? GameManager.getInstance().currentYear() : 2024;
        } catch(Exception e) { scenId = 2024; }

        final String remapped = remapKeyForEra(scenId, key);

        try {
            // I18NBundle.get throws MissingResourceException for an absent key; catching Exception
            // also covers any other failure.
            return getInstance().bundle.get(remapped);
        } catch (Exception e) {
            // Fallback to original key if remapped key fails
            try {
                 // When remapping left the key unchanged, this repeats the same lookup, and a
                 // missing key lands in the inner catch.
                 return getInstance().bundle.get(key);
            } catch (Exception e2) {
                 // Only log if it looks like an intended key (no spaces/garbage), not if it is an English label
                 if (key.matches("^[a-zA-Z0-9_]+$")) {
                     // Text that is not identifier-like, such as an English label with spaces, is
                     // returned without a log entry.
                     ScenarioHost.log.error("LanguageManager", "Missing key: " + key);
                 }
                 return key;
            }
        }
    }

    /**
     * Maps a modern key to its era variant by year: below 1000 is antiquity, 1000 to 1499
     * medieval, 1500 to 1899 early modern, and from 1900 on every key is unchanged. Keys not
     * listed in an era's switch fall through unchanged. For example, mil_art becomes
     * mil_siege_engines in year 500, mil_early_cannons in 1200 and mil_cannons in 1700, and stays
     * mil_art in 1939.
     */
    public static String remapKeyForEra(int scenId, String key) {
        if (key == null) return null;
        // Negative years also land here, so any year before zero counts as antiquity.
        if (scenId < 1000) {
            // Antiquity
            switch (key) {
                // Tank keys become cavalry in all three pre-1900 eras.
                case "mil_tanks": return "mil_cavalry";
                case "ingame_tt_tank": return "ingame_tt_cavalry";
                case "ingame_tt_art": return "ingame_tt_siege_engines";
                case "mil_art": return "mil_siege_engines";
                case "res_ammo": return "res_ammo_antiquity";
                case "res_fuel": return "res_fuel_antiquity";
                case "res_wood": return "res_wood_antiquity";
                case "res_steel": return "res_steel_antiquity";
                case "res_artillery": return "res_siege_engines";
                case "res_artillery_desc": return "res_siege_engines_desc";
                case "sab_tank_factory": return "sab_cavalry_stable";
                case "sab_artillery_factory": return "sab_siege_workshop";
                case "upg_tank_f": return "upg_cavalry_stable";
                case "upg_tank_f_desc": return "upg_cavalry_stable_desc";
                case "upg_art_f": return "upg_siege_workshop";
                case "upg_art_f_desc": return "upg_siege_workshop_desc";
                case "tech_armor": return "tech_armor_antiquity";
                case "tech_armor_desc": return "tech_armor_desc_antiquity";
                case "dip_intel_tanks": return "dip_intel_cavalry";
                case "dip_intel_artillery": return "dip_intel_siege_engines";

                // In both antiquity and the medieval era, aircraft keys become war birds and
                // nuclear and uranium keys become Greek fire and alchemy.
                case "upg_air_f": return "upg_war_birds_aviary";
                case "res_aircraft": return "res_war_birds";
                case "upg_air_f_desc": return "upg_war_birds_aviary_desc";
                case "sab_aircraft_factory": return "sab_war_birds_aviary";
                case "mil_aircraft": return "mil_war_birds";
                case "res_electronics": return "res_electronics_antiquity";
                case "res_artillery_short": return "res_siege_engines_short";
                case "res_parts": return "res_parts_antiquity";
                case "res_nukes": return "res_greek_fire";
                case "res_aircraft_short": return "res_war_birds_short";
                case "res_tanks_short": return "res_cavalry_short";
                case "res_tanks_desc": return "res_cavalry_desc";
                case "res_tanks": return "res_cavalry";
                case "res_rubber": return "res_rubber_antiquity";
                case "res_uranium": return "res_greek_fire_oil";
                case "res_uranium_short": return "res_greek_fire_oil_short";
                case "res_uranium_resource": return "res_uranium_antiquity";
                case "res_oil": return "res_oil_antiquity";
                case "res_trucks": return "res_trucks_antiquity";
                case "res_consumer_goods": return "res_consumer_goods_antiquity";
                case "res_aluminum": return "res_aluminum_antiquity";
                case "res_rubber_short": return "res_rubber_antiquity_short";
                case "res_oil_short": return "res_oil_antiquity_short";
                case "upg_nuke_r": return "upg_greek_fire_alchemy";
                case "upg_uranium_mine": return "upg_alchemy_shaft";
                case "upg_uranium_mine_desc": return "upg_alchemy_shaft_desc";
                case "upg_nuke_r_desc": return "upg_greek_fire_alchemy_desc";
                case "sab_uranium_mine": return "sab_alchemy_shaft";
                case "sab_nuclear_reactor": return "sab_greek_fire_alchemy";
            }
        } else if (scenId < 1500) {
            // Medieval
            switch (key) {
                // Medieval mirrors antiquity, except that artillery becomes early cannons rather
                // than siege engines and resources get medieval suffixes.
                case "mil_tanks": return "mil_cavalry";
                case "ingame_tt_tank": return "ingame_tt_cavalry";
                case "ingame_tt_art": return "ingame_tt_early_cannons";
                case "mil_art": return "mil_early_cannons";
                case "res_ammo": return "res_ammo_medieval";
                case "res_fuel": return "res_fuel_medieval";
                case "res_wood": return "res_wood_medieval";

                case "res_artillery": return "res_early_cannons";
                case "res_artillery_desc": return "res_early_cannons_desc";
                case "sab_tank_factory": return "sab_cavalry_stable";
                case "sab_artillery_factory": return "sab_cannon_foundry";
                case "upg_tank_f": return "upg_cavalry_stable";
                case "upg_tank_f_desc": return "upg_cavalry_stable_desc";
                case "upg_art_f": return "upg_cannon_foundry";
                case "upg_art_f_desc": return "upg_cannon_foundry_desc";
                case "tech_armor": return "tech_armor_medieval";
                case "tech_armor_desc": return "tech_armor_desc_medieval";
                case "dip_intel_tanks": return "dip_intel_cavalry";
                case "dip_intel_artillery": return "dip_intel_early_cannons";
                case "upg_air_f": return "upg_war_birds_aviary";
                case "res_aircraft": return "res_war_birds";
                case "upg_air_f_desc": return "upg_war_birds_aviary_desc";
                case "sab_aircraft_factory": return "sab_war_birds_aviary";
                case "mil_aircraft": return "mil_war_birds";
                case "res_electronics": return "res_electronics_medieval";
                case "res_artillery_short": return "res_early_cannons_short";
                case "res_parts": return "res_parts_medieval";
                case "res_nukes": return "res_greek_fire";
                case "res_aircraft_short": return "res_war_birds_short";
                case "res_tanks_short": return "res_cavalry_short";
                case "res_tanks_desc": return "res_cavalry_desc";
                case "res_tanks": return "res_cavalry";
                case "res_rubber": return "res_rubber_medieval";
                case "res_uranium": return "res_greek_fire_oil";
                case "res_uranium_short": return "res_greek_fire_oil_short";
                case "res_uranium_resource": return "res_uranium_medieval";
                case "res_oil": return "res_oil_medieval";
                case "res_trucks": return "res_trucks_medieval";
                case "res_consumer_goods": return "res_consumer_goods_medieval";
                case "res_steel": return "res_steel_medieval";
                case "res_aluminum": return "res_aluminum_medieval";
                case "res_rubber_short": return "res_rubber_medieval_short";
                case "res_oil_short": return "res_oil_medieval_short";
                case "upg_nuke_r": return "upg_greek_fire_alchemy";
                case "upg_uranium_mine": return "upg_alchemy_shaft";
                case "upg_uranium_mine_desc": return "upg_alchemy_shaft_desc";
                case "upg_nuke_r_desc": return "upg_greek_fire_alchemy_desc";
                case "sab_uranium_mine": return "sab_alchemy_shaft";
                case "sab_nuclear_reactor": return "sab_greek_fire_alchemy";
            }
        } else if (scenId < 1900) {
            // Early Modern
             switch (key) {
                // Early modern remaps only cavalry, cannon and armour keys. Resources such as
                // res_ammo or res_oil, and the aircraft and nuclear keys, keep their modern text.
                case "mil_tanks": return "mil_cavalry";
                case "ingame_tt_tank": return "ingame_tt_cavalry";
                case "ingame_tt_art": return "ingame_tt_cannons";
                case "mil_art": return "mil_cannons";
                case "res_artillery": return "res_cannons";
                case "sab_tank_factory": return "sab_cavalry_stable";
                case "sab_artillery_factory": return "sab_cannon_foundry";
                case "upg_tank_f": return "upg_cavalry_stable";
                case "upg_tank_f_desc": return "upg_cavalry_stable_early_modern_desc";
                case "upg_art_f": return "upg_cannon_foundry";
                case "upg_art_f_desc": return "upg_cannon_foundry_desc";
                case "tech_armor": return "tech_armor_early_modern";
                case "tech_armor_desc": return "tech_armor_desc_early_modern";
                case "dip_intel_tanks": return "dip_intel_cavalry";
                case "dip_intel_artillery": return "dip_intel_cannons";
                 case "res_artillery_short": return "res_cannons_short";
                 case "res_tanks_short": return "res_cavalry_short";
                 case "res_tanks_desc": return "res_cavalry_desc";
                 case "res_artillery_desc": return "res_cannons_desc";
                 case "res_tanks": return "res_cavalry";

             }
        }
        // Reached by any key with no entry for its era and by every key from year 1900 on.
        return key;
    }

    /**
     * Picks a display name from, in turn, the scenario map, a country_ code key, a cname_
     * full-name key, the raw name used as a key, and finally the raw name itself.
     */
    public static String getCountryName(String rawName) {
        // A null name gives "Unknown", which lookupCountryName in turn treats as no country.
        if (rawName == null) return "Unknown";
        // loadScenarioCountryNames stores map keys upper-cased, so the scenario lookup ignores the
        // case of rawName.
        String upper = rawName.toUpperCase();

        // 1) Scenario-specific names (if loaded)
        if (scenarioCountryNames.containsKey(upper)) {
            return (String) scenarioCountryNames.get(upper);
        }

        // 2) Short/ISO code translation via bundle
        // Only treat it as an ISO code if it's a "code-like" token (letters/digits/_) with sane length
        if (upper.length() >= 2 && upper.length() <= 15 && upper.matches("^[A-Z0-9_]+$")) {
            // For "usa" this tries country_USA; a name containing spaces or longer than 15
            // characters skips this step.
            String countryKey = "country_" + upper;
            if (hasKey(countryKey)) return getString(countryKey);
        }

        // 3) Full name translation via bundle
        String cnameKey = "cname_" + rawName.replace(" ", "_");
        // The cname_ key keeps the raw name's case and turns spaces into underscores, so "United
        // States" gives cname_United_States.
        if (hasKey(cnameKey)) return getString(cnameKey);
        // The last bundle attempt uses the raw name itself as a key; hasKey tests it unmapped,
        // while getString may return its era variant.
        if (hasKey(rawName)) return getString(rawName);

        // 4) Fallback to raw
        return rawName;
    }

    /**
     * Resolve a country name from the scenario country_names file (if present),
     * trying the language-specific files first and then the files without a language suffix.
     *
     * If not found, falls back to LanguageManager.getCountryName(key).
     */
    public static String lookupCountryName(String key, String scenarioPath) {
        // A null key or the literal Unknown yields a dash instead of a name.
        if (key == null || key.equals("Unknown")) return "—";
        // File keys are lower-cased before comparison too, so the match ignores case on both
        // sides.
        String k = key.toLowerCase();

        if (scenarioPath != null) {
            // Candidate list (ordered): <scenario>_country_names_<lang>.txt, country_names_<lang>.txt, <scenario>_country_names.txt, country_names.txt
            String lang = getLanguageSuffix();
            // For a scenarioPath of scenarios/ww2/, the scenario part is ww2, so under Russian
            // ww2_country_names_Rus.txt comes first. Each name is appended directly to
            // scenarioPath.
            String[] candidates = new String[] {
                scenarioPath.replace("scenarios/", "").replace("/", "") + "_country_names_" + lang + ".txt",
                "country_names_" + lang + ".txt",
                scenarioPath.replace("scenarios/", "").replace("/", "") + "_country_names.txt",
                "country_names.txt"
            };

            // Unlike loadScenarioCountryNames, every call rereads the files. A key absent from an
            // earlier file is still searched for in the later ones.
            for (String name : candidates) {
                // Only the findScenario handle is checked here, without the internal-files retry
                // the loader does.
                FileHandle fh = ScenarioHost.findScenario(scenarioPath + name);
                if (fh.exists()) {
                    String content = fh.readString("UTF-8");
                    // Lines are not trimmed before splitting on '='; only the key and the value
                    // are trimmed.
                    String[] lines = content.split("\\r?\\n");
                    for (String line : lines) {
                        int eq = line.indexOf('=');
                        // Skips lines with no '=' and lines that start with one, since the key
                        // would be empty.
                        if (eq <= 0) continue;
                        String codeKey = line.substring(0, eq).trim().toLowerCase();
                        if (codeKey.equals(k)) {
                            // The first matching line wins, and later duplicates are never read.
                            return line.substring(eq + 1).trim();
                        }
                    }
                }
            }
        }

        // With no file or no match, this defers to getCountryName, which still consults the cached
        // map and the bundle.
        return getCountryName(key);
    }

    /**
     * Gives the file-name suffix for the country_names files; unlisted or null settings give Eng.
     */
    public static String getLanguageSuffix() {
        String lang = GameSettings.getInstance().language;
        if ("RU".equalsIgnoreCase(lang)) return "Rus";
        if ("ZH_TW".equalsIgnoreCase(lang)) return "ZhTw";
        if ("ZH".equalsIgnoreCase(lang)) return "Zh";
        if ("FR".equalsIgnoreCase(lang)) return "Fr";
        if ("IT".equalsIgnoreCase(lang)) return "It";
        if ("ES".equalsIgnoreCase(lang)) return "Es";
        if ("PT".equalsIgnoreCase(lang)) return "Pt";
        if ("TR".equalsIgnoreCase(lang)) return "Tr";
        if ("DE".equalsIgnoreCase(lang)) return "De";
        if ("JA".equalsIgnoreCase(lang)) return "Ja";
        if ("KO".equalsIgnoreCase(lang)) return "Ko";
        if ("AR".equalsIgnoreCase(lang)) return "Ar";
        return "Eng";
    }

    /** getString under the short name that the game screen and its panels use. */
    public static String get(String key) {
        return getString(key);
    }

    /** formatString under the short name that the game screen and its panels use. */
    public static String format(String key, Object... args) {
        return formatString(key, args);
    }

    /** hasKey under the name that the game screen and the military panel use. */
    public static boolean has(String key) {
        return hasKey(key);
    }

    /** hasKey under the name that the diplomacy panel and the scenario list use. */
    public static boolean hasString(String key) {
        return hasKey(key);
    }

    /**
     * Answers by attempting a real lookup and treating any exception as absent. The key is not
     * era-remapped, so a key can pass here while getString returns its era variant.
     */
    public static boolean hasKey(String key) {
        // Returns false before loadBundle, even for keys that the bundle file holds.
        if (getInstance().bundle == null) return false;
        if (key == null) return false;
        try {
             getInstance().bundle.get(key);
             return true;
        } catch (Exception e) {
             return false;
        }
    }

    /**
     * Fills the shared map from the first candidate file that exists and reads without error;
     * later candidates are not merged in.
     */
    public static void loadScenarioCountryNames(String path) {
        // Clearing comes first, so a null path empties the map while scenarioPath keeps its
        // previous value.
        scenarioCountryNames.clear();
        if (path == null) return;
        // Stored so that loadBundle can refill the map in a new language.
        scenarioPath = path;

        String lang = getLanguageSuffix();

        // All slashes are removed after dropping scenarios/, so scenarios/ww2/ becomes ww2 and
        // scenarios/a/b/ becomes ab.
        String scenarioKey = scenarioPath.replace("scenarios/", "").replace("/", "");

        // Try specific:
        // 1. <Key>_country_names_<lang>.txt
        // 2. country_names_<lang>.txt
        // 3. <Key>_country_names.txt
        // 4. country_names.txt
        
        String[] candidates = new String[] {
            scenarioKey + "_country_names_" + lang + ".txt",
            "country_names_" + lang + ".txt",
            scenarioKey + "_country_names.txt",
            "country_names.txt"
        };

        for (String filename : candidates) {
            FileHandle fh = ScenarioHost.findScenario(scenarioPath + filename);
            // When the findScenario handle fails fh.exists(), the same path is tried through
            // ScenarioHost.files.internal.
            if (!fh.exists()) fh = ScenarioHost.files.internal(scenarioPath + filename);
            if (fh.exists()) {
                try {
                    String content = fh.readString("UTF-8");
                    // Carriage returns are stripped so that Windows line endings leave no trailing
                    // return on values.
                    String[] lines = content.replace("\r", "").split("\n");
                    for (String line : lines) {
                        line = line.trim();
                        // Blank lines and lines beginning with // are skipped as comments.
                        if (line.isEmpty() || line.startsWith("//")) continue;
                        int eq = line.indexOf('=');
                        if (eq > 0) {
                            // Keys are upper-cased to match getCountryName's lookup; a key
                            // repeated in the file keeps the value from its last line.
                            String k = line.substring(0, eq).trim().toUpperCase();
                            String v = line.substring(eq + 1).trim();
                            scenarioCountryNames.put(k, v);
                        }
                    }
                    ScenarioHost.log.log("LanguageManager", "Loaded " + scenarioCountryNames.size() + " scenario country names from " + fh.path());
                    // Returning here stops at the first readable file, so a language-specific file
                    // fully shadows the generic ones.
                    return; // Success
                } catch (Exception e) {
                     // On a read failure the loop goes on to the next candidate file.
                     LogUtil.logException(e, new StringBuilder("Failed to load scenario names: "), ScenarioHost.log, "LanguageManager");
                }
            }
        }
    }
}
