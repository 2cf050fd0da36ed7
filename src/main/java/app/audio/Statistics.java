/*
 * Holds the player's lifetime counters and a play count per code. It loads them once from the
 * "CGS_Statistics" preferences into a shared instance and writes them back in save. load reads
 * every counter with a default of zero, then scans all preference keys for the "played_" prefix to
 * rebuild playCounts, deleting keys whose suffix contains anything but letters, digits and
 * underscore. All fields are public, and save persists whatever values they hold, flushes, then
 * asks CountryHistory to save as well. getMostPlayed and formatPlayTime build display strings from
 * the in-memory state only.
 */
package app.audio;

import app.core.ScenarioHost;

import com.badlogic.gdx.backends.android.AndroidPreferences;

import java.util.HashMap;

public final class Statistics {
    
    /**
     * Assigned only by load, after the whole read succeeds; it then stays set, so later loads
     * return the same object without rereading preferences.
     */
    public static Statistics instance;
    
    // Progress
    public float playTimeSeconds;
    public int gamesStarted;
    
    // Warfare
    public int warsWon;
    public int warsLost;
    public int provincesConquered;
    public int countriesCapitulated;
    /**
     * Stored with getLong and putLong, unlike the int counters, so values beyond the int range
     * round-trip.
     */
    public long casualtiesInflicted;
    
    // Territory & Power
    public int maxProvincesHeld;
    public long maxPopulation;
    public int upgradesPurchased;
    
    // Diplomacy
    public int friendsMade;
    public int enemiesMade;
    
    // Events & Survival
    public int revolutionsSuppressed;
    public int epidemicsSurvived;
    
    // Records
    public int maxPuppetsHeld;
    public int maxNukesBuilt;
    
    public int ticksWithoutWar;
    /**
     * Null until a path is stored; save writes it only when it is non-null.
     */
    public String lastScenarioPath;
    
    /**
     * Raw map from code String to Integer count; getMostPlayed and save cast keys and values to
     * these types, so any other type stored here throws ClassCastException.
     */
    public HashMap playCounts;
    /**
     * load sets pendingSeconds to 0 and dirty to false, and save resets them the same way; nothing
     * else in this class reads or changes them.
     */
    public float pendingSeconds;
    public boolean dirty;
    
    public static Statistics load() {
        if (instance == null) {
            Statistics s = new Statistics();
            s.playCounts = new HashMap();
            s.pendingSeconds = 0;
            s.dirty = false;
            
            // The cast requires the Android preferences implementation; any other implementation
            // returned here throws ClassCastException.
            AndroidPreferences prefs = (AndroidPreferences) ScenarioHost.log.getPreferences("CGS_Statistics");
            
            // Load primitives
            s.playTimeSeconds    = prefs.getFloat("playTimeSeconds", 0);
            s.gamesStarted       = prefs.getInteger("gamesStarted", 0);
            s.warsWon            = prefs.getInteger("warsWon", 0);
            s.warsLost           = prefs.getInteger("warsLost", 0);
            s.provincesConquered = prefs.getInteger("provincesConquered", 0);
            s.countriesCapitulated = prefs.getInteger("countriesCapitulated", 0);
            s.casualtiesInflicted = prefs.getLong("casualtiesInflicted", 0);
            s.maxProvincesHeld   = prefs.getInteger("maxProvincesHeld", 0);
            s.maxPopulation      = prefs.getLong("maxPopulation", 0);
            s.upgradesPurchased  = prefs.getInteger("upgradesPurchased", 0);
            s.friendsMade        = prefs.getInteger("friendsMade", 0);
            s.enemiesMade        = prefs.getInteger("enemiesMade", 0);
            s.revolutionsSuppressed = prefs.getInteger("revolutionsSuppressed", 0);
            s.epidemicsSurvived  = prefs.getInteger("epidemicsSurvived", 0);
            s.maxPuppetsHeld     = prefs.getInteger("maxPuppetsHeld", 0);
            s.maxNukesBuilt      = prefs.getInteger("maxNukesBuilt", 0);
            s.ticksWithoutWar    = prefs.getInteger("ticksWithoutWar", 0);
            s.lastScenarioPath   = prefs.getString("lastScenarioPath", null);
            
            // Load map data
            s.playCounts.clear();
            // Reading every entry finds the played_ keys without a list of known codes.
            java.util.Map<String, ?> all = prefs.get();
            boolean hadCorrupt = false;
            for (String key : all.keySet()) {
                if (key.startsWith("played_")) {
                    // substring(7) drops the seven-character prefix, so "played_ABC" becomes
                    // "ABC".
                    String code = key.substring(7);
                    // Sanitize key
                    if (!code.matches("[a-zA-Z0-9_]+")) {
                        prefs.remove(key);
                        hadCorrupt = true;
                        continue;
                    }
                    try {
                        // A value that does not parse as an int is skipped silently, and its key
                        // stays in preferences.
                        s.playCounts.put(code, Integer.parseInt(all.get(key).toString()));
                    } catch (Exception e) {}
                }
            }
            // Flushes only when keys were removed, so a clean load writes nothing.
            if (hadCorrupt) prefs.flush();
            
            instance = s;
        }
        return instance;
    }
    
    /** Same as {@link #load}. */
    public static Statistics getInstance() {
        return load();
    }
    
    /**
     * Uses a strict greater-than with a start of 0, so counts of zero or less never win, ties keep
     * the entry met first in HashMap order, and an empty map returns "Unknown".
     */
    public final String getMostPlayed() {
        String best = "Unknown";
        int bestCount = 0;
        java.util.Iterator it = playCounts.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            if ((Integer) entry.getValue() > bestCount) {
                bestCount = (Integer) entry.getValue();
                best = (String) entry.getKey();
            }
        }
        return best;
    }
    
    /**
     * Whole hours and leftover minutes with seconds dropped: 3725.5 seconds gives 1h 2m.
     */
    public final String formatPlayTime() {
        int hours = (int) (playTimeSeconds / 3600);
        int minutes = (int) ((playTimeSeconds % 3600) / 60);
        return hours + "h " + minutes + "m";
    }
    
    public final void save() {
        // Same preferences name as load, so the keys written here are the ones load reads back.
        AndroidPreferences prefs = (AndroidPreferences) ScenarioHost.log.getPreferences("CGS_Statistics");
        
        // Save primitives
        prefs.putFloat("playTimeSeconds", playTimeSeconds);
        prefs.putInteger("gamesStarted", gamesStarted);
        prefs.putInteger("warsWon", warsWon);
        prefs.putInteger("warsLost", warsLost);
        prefs.putInteger("provincesConquered", provincesConquered);
        prefs.putInteger("countriesCapitulated", countriesCapitulated);
        prefs.putLong("casualtiesInflicted", casualtiesInflicted);
        prefs.putInteger("maxProvincesHeld", maxProvincesHeld);
        prefs.putLong("maxPopulation", maxPopulation);
        prefs.putInteger("upgradesPurchased", upgradesPurchased);
        prefs.putInteger("friendsMade", friendsMade);
        prefs.putInteger("enemiesMade", enemiesMade);
        prefs.putInteger("revolutionsSuppressed", revolutionsSuppressed);
        prefs.putInteger("epidemicsSurvived", epidemicsSurvived);
        prefs.putInteger("maxPuppetsHeld", maxPuppetsHeld);
        prefs.putInteger("maxNukesBuilt", maxNukesBuilt);
        prefs.putInteger("ticksWithoutWar", ticksWithoutWar);
        // A null path is not written, so a path stored earlier stays in preferences.
        if (lastScenarioPath != null) prefs.putString("lastScenarioPath", lastScenarioPath);
        
        // Save map data
        java.util.Iterator it = playCounts.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            // Prefixing matches the scan in load; codes removed from playCounts keep their old
            // keys in preferences.
            String key = "played_" + (String) entry.getKey();
            prefs.putInteger(key, (Integer) entry.getValue());
        }
        // Nothing put above is written to storage until this flush.
        prefs.flush();
        
        dirty = false;
        // Both flags are reset only after the flush succeeds; an exception from the preferences
        // calls leaves them unchanged.
        pendingSeconds = 0;
        
        // Also update CountryHistory
        try { CountryHistory.getInstance().save(); } catch (Exception e) {}
    }
}
