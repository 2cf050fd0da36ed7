/*
 * Plain data holder for everything a saved game stores: metadata, player and scenario settings,
 * world state, map colours and placed structures. SaveTask serialises it to data.json with libGDX
 * Json. The transient per-war pixel arrays are written separately to wars.bin and then set to
 * null.
 */
package game.country;

import app.war.WarManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveState {
    // Metadata
    public String saveName;
    public String displayName;
    public String dateStr;
    public long creationTimeMs;
    public String sessionId;
    /**
     * Starts at 1 rather than 0, the same as playSpeed and scenarioStartYear.
     */
    public int gameDays = 1;
    public int playSpeed = 1;
    public String scenarioPath;
    public long randomSeed;

    // Player Info
    public String playerCountryTag;
    public String playerFlagTag;
    public String playerCountryName;
    public boolean observerMode = false;

    // Scenario Settings
    public int difficulty;
    public int scenarioStartYear = 1;
    public float aiAggressivenessModifier = 1.0f;
    public float aiBattleBuffModifier = 1.0f;
    public float aiDevelopmentBuffModifier = 1.0f;
    public boolean epidemicsEnabled = true;
    public boolean aiDisabled = false;
    public float epidemicStrengthModifier = 1.0f;

    // Time & Cycles
    public float gameTimeTotal;
    /**
     * Defaults to 5 in-game days for each tick.
     */
    public int daysPerTick = 5;

    // World State
    public List<Country> countries = new ArrayList<>();
    /**
     * SaveTask writes each war's uniqueId to wars.bin in this list's order, so the binary pixel
     * blocks line up with these entries by uniqueId.
     */
    public List<WarState> activeWars = new ArrayList<>();
    public int nextWarId = 1;
    /**
     * Keys are strings and values are float timers; the map starts empty, not null, so it
     * serialises as an empty object.
     */
    public Map<String, Float> peaceCooldowns = new HashMap<>();

    // Map State (colors)
    public Map<String, Integer> originalPixels = new HashMap<>();
    public Map<String, String> countryNameByColorKey = new HashMap<>();

    // Structures
    public List<WarManager.ClickMarker> activeFortifications = new ArrayList<>();
    public List<WarManager.Launcher> activeMissileSilos = new ArrayList<>();
    public List<WarManager.Cannon> activeAirDefenses = new ArrayList<>();

    public EpochData epochData;

    public float rebelStrengthModifier = 1.0f;

    public int aiBrainGameTick = 0;
    public int rebellionGlobalCooldown = 0;

    // Autosave metadata
    public boolean isAutosave = false;     // Whether this save is an autosave
    /**
     * Stays -1 unless the save is an autosave, together with isAutosave being false.
     */
    public int autosaveSlotIndex = -1;

    /**
     * Epoch progress grouped in one object; the epochData field has no initialiser, so it is null
     * until something assigns it.
     */
    public static class EpochData {
        public int completedEpochs[];
        public int activeSphere;
        public float epochMultiplier;
        public float epochTimer;
        public float epochDuration;
        public boolean epochActive;
        public float activity[];
    }

    public static class WarState {
        public int uniqueId;
        public String attackerName;
        public String defenderName;
        public long attackerCasualties;
        public long defenderCasualties;
        public long attackerEquipLoss;
        public long defenderEquipLoss;
        /**
         * These lists go into data.json; the large capture sets travel in the transient long
         * arrays below instead.
         */
        public List<Long> attackerCapturedPixels = new ArrayList<>();
        public List<Long> defenderCapturedPixels = new ArrayList<>();

        // Rebellion info
        public boolean isRebellion = false;
        /**
         * Both colour keys stay -1 when isRebellion is false.
         */
        public int rebelColorKey = -1;
        public int parentColorKey = -1;
        public String originalParentName = null;

        // Progress & Status
        public float progress;
        public float warDuration;
        public boolean ceasefireActive;
        public float ceasefireTimer;
        public String ceasefireStatus;
        public boolean peaceOffered;

        // Not serialized to JSON; written to wars.bin and cleared afterwards.
        public transient long[] attackerCapturedPixelsArr;
        public transient long[] defenderCapturedPixelsArr;
    }
}
