/*
 * Runs the core simulation for one game session. A singleton, created on first use, owns the
 * country map, the local player's identity and levels, the link to the war map, and the game
 * clocks. update is called each frame: it tallies statistics and achievements, runs queued input
 * actions, paces the auto-clickers, and for every gathered second of real time calls tick. tick
 * advances the calendar and runs economy, tribute, alliance subsidies, the background AI turn,
 * prices, rebellions and epidemics. In networked play, processActions feeds actions and ticks on
 * the host, clients only replay feedback, and buildSnapshot drains pending changes for sending.
 * loadScenario, loadStartingDiplomacy and loadResourceMap prepare a map before play, and shutdown
 * clears this singleton together with its related singletons.
 */
package game.country;

import app.common.GameUtil;
import com.badlogic.gdx.graphics.Pixmap;
import app.core.ScenarioHost;
import app.audio.CountryHistory;
import app.audio.Game;
import app.feedback.LaserEffects;
import app.audio.SoundManager;
import app.audio.Statistics;
import com.badlogic.gdx.files.FileHandle;
import app.growth.GrowthMapManager;
import app.growth.GrowthRecalcTask;
import app.growth.ResourceMapManager;
import app.growth.TerrainManager;
import app.util.MathUtil;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.Json;
import app.util.LayoutUtil;
import com.badlogic.gdx.utils.LongArray;
import app.war.CollectionFactory;
import app.war.ComponentCountTask;
import app.war.CountryTemplate;
import app.war.ModeManager;
import app.war.CombatModifier;
import app.war.RemoveUtils;
import app.war.WarManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction;
import ru.nortarex.david.cgs.game.actions.LaunchLaserAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.game.actions.ManualClickAction;
import ru.nortarex.david.cgs.game.actions.PeaceAction;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Singleton holding the core game state and running the main game loop.
 */
public final class GameManager {
    /**
     * The shared manager. getInstance creates it on first use and shutdown sets it back to null,
     * so the next getInstance starts from a fresh game state.
     */
    public static GameManager instance;
    /**
     * Power scores at which the five building tiers start (the same bounds as
     * CellInfo.levelForScore); a new country's fractional tier is interpolated between them.
     */
    public static final float[] powerThresholds = { 1.0f, 3_000.0f, 10_000.0f, 30_000.0f, 80_000.0f };

    /**
     * Returns a value linearly interpolated between five per-tier values; the fractional tier is
     * the fourth argument, between l3 and l4. The tier is clamped to 1..5 and floored to pick the
     * lower tier, and the fraction blends toward the next tier before rounding. Example: values 1,
     * 2, 4, 8, 16 and tier 2.5 give lo 2 and hi 3, so (4 − 2) × 0.5 + 2 = 3. Tiers at or below 1
     * return l1, and tiers at or above 5 return l5.
     */
    public static int interpolate(int l1, int l2, int l3, float level, int l4, int l5) {
        int[] arr = { l1, l2, l3, l4, l5 };
        float clamped = Math.max(1.0f, Math.min(5.0f, level));
        int lo = (int) Math.floor(clamped);
        // At tier 5, lo and hi are both 5, so the blend term is zero and l5 comes back unchanged.
        int hi = Math.min(5, lo + 1);
        int low = arr[lo - 1];
        return Math.round((arr[hi - 1] - low) * (clamped - lo) + low);
    }

    /** Same as {@link #interpolate}: the starting level of a building for a fractional tier. */
    public static int scaleLevel(int l1, int l2, int l3, float level, int l4, int l5) {
        return interpolate(l1, l2, l3, level, l4, l5);
    }

    /**
     * Thread running the last AI turn. tick joins it before starting the next turn, so turns never
     * overlap, and shutdown interrupts it.
     */
    public Thread aiThread;
    /**
     * The war map: country templates keyed by colour key, cell ownership grids and the war list.
     * It is null until a map is attached, and the tick steps that use it check for null first.
     */
    public WarManager world;
    /**
     * Per-cell growth modifiers loaded by loadResourceMap. It is null when the scenario has none,
     * and then recalculateGrowth does nothing.
     */
    public GrowthMapManager growthMap;
    /**
     * For each country key, the value of countNonHostileNeighbors. tick rebuilds it on the first
     * tick and on every 15th tick, and passes each value to that country's trade step.
     */
    public HashMap<String, Integer> neighborCounts;
    /**
     * Map key of the country the local player controls. selectCountry sets it and renameCountry
     * keeps it in step with renames.
     */
    public String playerCountryTag;
    public TechTree techTree = null;
    public FormCatalog formCatalog = null;
    /**
     * Real seconds gathered by update since the last tick; one tick fires for each whole second
     * collected.
     */
    public float tickAccumulator = 0.0f;
    /**
     * Number of ticks run. Its remainders pick the territory sync (every 5th), the neighbour
     * refresh (every 15th) and the production bucket (modulo 30).
     */
    public int tickCount = 0;
    /**
     * Country keys sorted alphabetically. A country's index here decides which of the 30 buckets
     * its AI production and trade run in. The array is rebuilt whenever countryOrderDirty is set,
     * which addCountry and renameCountry do.
     */
    public String[] countryOrder = null;
    public boolean countryOrderDirty = true;

    // Autosave state
    public float autosaveTimer = 0.0f;
    /**
     * Last autosave slot used, cycling 0, 1, 2. Starting at −1 makes the first autosave use slot
     * 0.
     */
    public int autosaveRotation = -1;
    /**
     * Set by update when the autosave interval has passed. autosave() performs the save and clears
     * it, and update does not count the next interval while it is set.
     */
    public boolean autosavePending = false;
    /**
     * Slot that autosave() writes to; any value outside 0..2 is treated as slot 0 there.
     */
    public int autosaveSlot = -1;
    public int autosaveCounter = 0;

    /**
     * While set, update skips ticks, statistics and auto-clickers, and shifts running real-time
     * cooldowns forward so they do not run down.
     */
    public boolean paused = false;
    /**
     * Speed multiplier. Each tick advances gameSpeed × tributeTickSize days, and local
     * auto-clicker time scales with it. At 0 ticking stops without paused being set, and real-time
     * cooldowns are held as while paused.
     */
    public int gameSpeed = 1;
    /**
     * Days elapsed, where 1 means 1 January of startYear; formatDate and getGameYear turn it into
     * a date.
     */
    public int gameDays = 1;
    /**
     * Calendar year of day 1, read by loadScenario from the scenario file; 1 when the file gives
     * none.
     */
    public int startYear = 1;
    /**
     * Input actions waiting to run. update runs them directly outside networked play; in networked
     * play processActions runs them on the host and discards them on a client.
     */
    public final ActionQueue actionQueue;
    /**
     * Random source for rebellion and epidemic rolls, seeded from the wall clock in the
     * constructor, so runs differ.
     */
    public HapticRandom random;
    /**
     * Set for a networked session. update then returns before ticking and skips the local queue,
     * and ticks come only from processActions. tick and updateEpidemics ignore those calls unless
     * isHost is also set (for updateEpidemics, they always return).
     */
    public boolean clientMode;
    /**
     * When set, tick keeps the player's gold and raw resources topped up and skips reward goals,
     * the AI turn, rebellions and epidemics.
     */
    public boolean hostOnly;
    public boolean isHost;
    /**
     * Level snapshots keyed by country name for every human-controlled country. Whenever the map
     * is not empty, tick and updateEpidemics use membership here to decide human control. The
     * local player's entry is playerState itself, stored there by selectCountry.
     */
    public final HashMap<String, PlayerState> aiPlayerLevels;
    public float playerMilScale;
    /**
     * AI aggressiveness factor from the setup slider (1 is normal): scales how often the AI seeks
     * diplomacy and war. The field keeps the name its callers use.
     */
    public float addCountry;
    /**
     * Multiplies the passive income of AI countries in tick; 1 is normal.
     */
    public float aiIncomeScale;
    /**
     * When cleared, every call to updateEpidemics ends all running epidemics and pending warnings.
     */
    public boolean epidemicsEnabled;
    /**
     * Once set, tick starts no further AI turns.
     */
    public boolean gameOver;
    /**
     * Scales epidemic outbreak chance, length, severity, spread chance and the shown infection
     * chance; 0.5 by default.
     */
    public float epidemicSeverityScale;
    /**
     * Scales rebellion odds and rebel troops and manpower. At 0 or below, tick makes no rebellion
     * checks.
     */
    public float rebellionScale;
    /**
     * Days per tick at speed 1. update passes gameSpeed × this to tick, and processActions passes
     * it unchanged; 5 by default.
     */
    public int tributeTickSize;
    /**
     * Rebel countries created since the last snapshot. triggerRebellion adds to it and
     * buildSnapshot drains it, both while synchronized on the list.
     */
    public final ArrayList<WorldStateSnapshot.NewCountryInfo> pendingNewCountries;
    /**
     * Renames since the last snapshot, from old name to newest name. renameCountry chains entries
     * and buildSnapshot drains them, both while synchronized on the map.
     */
    public final HashMap<String, String> pendingRenames;
    /**
     * When set, the player country is simulated like any AI country, and player statistics,
     * achievements and reward goals are skipped.
     */
    public boolean aiOnlyMode;
    /**
     * Mirrors whether the player's military clicker is running. update sets it, and while it is
     * set tick pushes the player's war fronts and waves on every tick.
     */
    public boolean milClickerActive;
    public byte[] savedBytes;
    /**
     * Counts syncTerritories calls; every 40th call triggers recalculateGrowth.
     */
    public int territoryRecalcCounter;
    /**
     * Keys of countries whose cell count changed since the last growth recalculation.
     * recalculateGrowth hands a copy to its worker and clears this set.
     */
    public final HashSet<String> changedCountries;
    /**
     * Cell count last recorded for each country key, so syncTerritories can tell when a size has
     * changed.
     */
    public final HashMap<String, Integer> lastTerritorySizes;
    /**
     * Player id of this machine's player in networked play. processActions plays local feedback
     * only for actions carrying this id; −1 until set.
     */
    public int humanPlayerId;
    public Selection selection;
    /**
     * Wall-clock milliseconds at the previous update, 0 before the first. The gap between two
     * calls drives the cooldown shifting in update.
     */
    public long lastTickTime;
    /** Game speed saved when the game is paused from the keyboard, restored on resume. */
    public int speedMultiplier;
    /**
     * Set while a tutorial step holds the game paused (the tutorial's pause action sets it, its
     * resume action clears it); the speed controls are meant to leave gameSpeed alone meanwhile.
     */
    public boolean speedLocked;
    /**
     * Ticks to wait before the next rebellion check; set to 5 after each rebellion.
     */
    public int revolutionCooldown;
    /**
     * Ticks with no rebellion check at all, counted down before revolutionCooldown starts
     * counting.
     */
    public int rebellionDelay;
    /**
     * Rebuilt on every tick: for each country key, the number of ongoing wars it takes part in. It
     * feeds war exhaustion and the player's at-war check.
     */
    public final HashMap<String, Integer> coreSizeMap;
    /**
     * All countries by name; the registry every lookup in this class goes through. As a
     * ConcurrentHashMap, it can be iterated while entries are added or removed without throwing.
     */
    public final ConcurrentHashMap<String, Country> countries;
    /**
     * Levels of the local player's country as last copied by syncLevels; the same object is stored
     * in aiPlayerLevels under the player's key.
     */
    public PlayerState playerState;
    /**
     * Difficulty level, 3 by default. At 0, tick applies no difficulty factor to income.
     */
    public int difficulty;
    /**
     * Runs AI turns on the background thread and maps country names to ids for the military
     * clicker; shutdown sets it to null.
     */
    public AiController aiBrain;
    /**
     * Random identifier made once per manager, so a new game after shutdown gets a new one.
     */
    public String sessionId;
    public Country playerCountry;
    /**
     * Cells owned by any country on the map the scenario was loaded for (see loadScenario). A map
     * under 1,000 cells counts as small: its countries start with a third of the forces.
     */
    public int totalPixels;
    /**
     * When set, Country.autoResearchTechnologiesFromBuildings never grants advanced materials,
     * armour or aviation from buildings already standing. Off by default.
     */
    public boolean techRestrictionsEnabled;

    /**
     * Sets the defaults below and registers a country named GERMANY as the player country, so
     * playerCountry is set before any scenario selects one. selectCountry later changes the player
     * country, but the GERMANY entry stays in countries.
     */
    public GameManager() {
        ActionQueue queue = new ActionQueue();
        // The queue gets its backing list here, before any action can be added to it.
        queue.actions = new ArrayList<>();
        this.actionQueue = queue;
        this.random = new HapticRandom(System.currentTimeMillis());
        this.clientMode = false;
        this.hostOnly = false;
        this.isHost = false;
        this.aiPlayerLevels = new HashMap<>();
        this.playerMilScale = 1.0f;
        this.addCountry = 1.0f;
        this.aiIncomeScale = 1.0f;
        this.epidemicsEnabled = true;
        this.gameOver = false;
        this.epidemicSeverityScale = 0.5f;
        this.rebellionScale = 1.0f;
        this.tributeTickSize = 5;
        this.pendingNewCountries = new ArrayList<>();
        this.pendingRenames = new HashMap<>();
        this.aiOnlyMode = false;
        this.milClickerActive = false;
        this.savedBytes = null;
        this.territoryRecalcCounter = 0;
        this.changedCountries = new HashSet<>();
        this.lastTerritorySizes = new HashMap<>();
        this.humanPlayerId = -1;
        this.selection = null;
        this.lastTickTime = 0L;
        this.speedMultiplier = 1;
        this.revolutionCooldown = 0;
        this.rebellionDelay = 0;
        this.coreSizeMap = new HashMap<>();
        this.countries = new ConcurrentHashMap<>();
        this.playerState = new PlayerState();
        this.difficulty = 3;
        this.aiBrain = new AiController();
        this.sessionId = UUID.randomUUID().toString();
        this.addCountry(this.playerCountry = new Country("GERMANY"));
    }

    /**
     * Creates the manager on first use and again after shutdown.
     */
    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    /**
     * Ends the current session. It disposes the war map and growth map, interrupts a running AI
     * turn, and empties the country and level maps. It then clears the singletons this game shares
     * (this one, EpochState, AiTimers, ResourceEconomy and RewardGenerator), resets the Game's
     * pending list and accumulators, the mode map and the government forms. Without an instance it
     * still does the singleton and global resets.
     */
    public static void shutdown() {
        GameManager gm = instance;
        if (gm != null) {
            if (gm.world != null) {
                gm.world.dispose();
            }
            gm.world = null;
            // interrupt only asks the AI turn to stop; the thread is dropped without waiting for
            // it to finish.
            if (gm.aiThread != null) {
                if (gm.aiThread.isAlive())
                    gm.aiThread.interrupt();
                gm.aiThread = null;
            }
            gm.aiBrain = null;
            if (gm.growthMap != null) {
                gm.growthMap.dispose();
                gm.growthMap = null;
            }
            gm.countries.clear();
            gm.aiPlayerLevels.clear();
            gm.playerCountry = null;
            gm.playerState = null;
            gm.savedBytes = null;
        }
        instance = null;
        EpochState.instance = null;
        AiTimers.instance = null;
        ResourceEconomy.instance = null;
        RewardGenerator.instance = null;
        Game g = Game.getInstance();
        g.pending.clear();
        g.accumX = 0.0f;
        g.accumY = 0.0f;
        g.accumZ = 0.0f;
        ModeManager.getInstance().setMap(null);
        GovernmentForm.resetToDefaults();
    }

    /** Same as {@link #shutdown}. */
    public static void reset() {
        shutdown();
    }

    /** Same as {@link #shutdown}. */
    public static void resetGame() {
        shutdown();
    }

    /**
     * Turns a day count into a localized date. Day 1 is 1 January of the start year, and
     * GregorianCalendar handles month lengths and leap years. Example: day 32 of 1939 is 1
     * February 1939, and day 366 of 1940 is 31 December 1940. A start year below 1 is treated as
     * 1.
     */
    public static String formatDate(int totalDays, int startYear) {
        int actualStart = startYear < 1 ? 1 : startYear;
        Calendar cal = new GregorianCalendar(actualStart, Calendar.JANUARY, 1);
        cal.add(Calendar.DAY_OF_YEAR, totalDays - 1);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Localization keys for genitive month names, indexed by Calendar.MONTH, where 0 is
        // January.
        String[] genitiveKeys = {
                "month_jan_gen", "month_feb_gen", "month_mar_gen", "month_apr_gen",
                "month_may_gen", "month_jun_gen", "month_jul_gen", "month_aug_gen",
                "month_sep_gen", "month_oct_gen", "month_nov_gen", "month_dec_gen"
        };
        String monthName = LanguageManager.get(genitiveKeys[month]);

        // A missing translation comes back as null or as the key itself, and then the English
        // month name is used.
        if (monthName == null || monthName.startsWith("month_")) {
            String[] fallbackNames = { "January", "February", "March", "April", "May", "June", "July", "August",
                    "September", "October", "November", "December" };
            monthName = fallbackNames[month];
        }

        String format = LanguageManager.get("game_date_format");
        // Falls back to day, month, year (for example "1 February 1939") when the format is
        // untranslated or its text still contains a literal word for month.
        if (format == null || format.equals("game_date_format") || format.contains("Месяц") || format.contains("Month"))
            format = "{2} {1} {0}";

        // {0} is the year, {1} the month name and {2} the day of the month.
        return format.replace("{0}", String.valueOf(year))
                .replace("{1}", monthName)
                .replace("{2}", String.valueOf(day));
    }

    /** Same as {@link #formatDate}. */
    public static String formatGameDate(int totalDays, int startYear) {
        return formatDate(totalDays, startYear);
    }

    /**
     * Marks a country as human controlled by storing a copy of its current building levels in
     * aiPlayerLevels. Unknown names and names already registered are ignored, so an existing entry
     * is never overwritten, including the local player's shared playerState.
     */
    public final void registerHumanPlayer(String name) {
        Country country = this.countries.get(name);
        if (country == null) {
            return;
        }
        if (this.aiPlayerLevels.containsKey(name)) {
            return;
        }
        // Each registered player gets a new PlayerState. selectCountry, by contrast, stores the
        // shared playerState object.
        PlayerState levels = new PlayerState();
        levels.clickPowerLevel = country.getClickPowerLevel();
        levels.autoIncomeLevel = country.getAutoIncomeLevel();
        levels.financeLevel = country.getFinanceLevel();
        levels.taxOfficeLevel = country.getTaxOfficeLevel();
        levels.tradePostLevel = country.getTradePostLevel();
        levels.ironMineLevel = country.getIronMineLevel();
        levels.coalMineLevel = country.getCoalMineLevel();
        levels.oilWellLevel = country.getOilWellLevel();
        levels.sawmillLevel = country.getSawmillLevel();
        levels.rubberPlantationLevel = country.getRubberPlantationLevel();
        levels.aluminumMineLevel = country.getAluminumMineLevel();
        levels.uraniumMineLevel = country.getUraniumMineLevel();
        levels.copperMineLevel = country.getCopperMineLevel();
        levels.steelMillLevel = country.getSteelMillLevel();
        levels.oilRefineryLevel = country.getOilRefineryLevel();
        levels.munitionsFactoryLevel = country.getMunitionsFactoryLevel();
        levels.partsWorkshopLevel = country.getPartsWorkshopLevel();
        levels.railroadLevel = country.getRailroadLevel();
        levels.universityLevel = country.getUniversityLevel();
        levels.lightIndustryLevel = country.getLightIndustryLevel();
        levels.electronicsPlantLevel = country.getElectronicsPlantLevel();
        levels.autoPlantLevel = country.getAutoPlantLevel();
        levels.mechBarracksLevel = country.getMechBarracksLevel();
        levels.barracksLevel = country.getBarracksLevel();
        levels.weaponsFactoryLevel = country.getWeaponsFactoryLevel();
        levels.artilleryFactoryLevel = country.getArtilleryFactoryLevel();
        levels.tankFactoryLevel = country.getTankFactoryLevel();
        levels.aircraftFactoryLevel = country.getAircraftFactoryLevel();
        levels.navalShipyardLevel = country.getNavalShipyardLevel();
        levels.nuclearReactorLevel = country.getNuclearReactorLevel();
        levels.fortificationLevel = country.getFortificationLevel();
        levels.diplomatLevel = country.getDiplomatLevel();
        this.aiPlayerLevels.put(name, levels);
        ScenarioHost.log.log("GameManager", "Registered human player: " + name);
    }

    /**
     * Copies every building level of the country into playerState. Because selectCountry stores
     * playerState in aiPlayerLevels, this also refreshes the local player's entry there. tick
     * reads autoIncomeLevel from these copies rather than from the country, so income uses the
     * levels as of the last sync.
     */
    public final void syncLevels(Country c) {
        this.playerState.clickPowerLevel = c.getClickPowerLevel();
        this.playerState.autoIncomeLevel = c.getAutoIncomeLevel();
        this.playerState.financeLevel = c.getFinanceLevel();
        this.playerState.taxOfficeLevel = c.getTaxOfficeLevel();
        this.playerState.tradePostLevel = c.getTradePostLevel();
        this.playerState.ironMineLevel = c.getIronMineLevel();
        this.playerState.coalMineLevel = c.getCoalMineLevel();
        this.playerState.oilWellLevel = c.getOilWellLevel();
        this.playerState.sawmillLevel = c.getSawmillLevel();
        this.playerState.rubberPlantationLevel = c.getRubberPlantationLevel();
        this.playerState.aluminumMineLevel = c.getAluminumMineLevel();
        this.playerState.uraniumMineLevel = c.getUraniumMineLevel();
        this.playerState.copperMineLevel = c.getCopperMineLevel();
        this.playerState.steelMillLevel = c.getSteelMillLevel();
        this.playerState.oilRefineryLevel = c.getOilRefineryLevel();
        this.playerState.munitionsFactoryLevel = c.getMunitionsFactoryLevel();
        this.playerState.partsWorkshopLevel = c.getPartsWorkshopLevel();
        this.playerState.railroadLevel = c.getRailroadLevel();
        this.playerState.universityLevel = c.getUniversityLevel();
        this.playerState.lightIndustryLevel = c.getLightIndustryLevel();
        this.playerState.electronicsPlantLevel = c.getElectronicsPlantLevel();
        this.playerState.autoPlantLevel = c.getAutoPlantLevel();
        this.playerState.mechBarracksLevel = c.getMechBarracksLevel();
        this.playerState.barracksLevel = c.getBarracksLevel();
        this.playerState.weaponsFactoryLevel = c.getWeaponsFactoryLevel();
        this.playerState.artilleryFactoryLevel = c.getArtilleryFactoryLevel();
        this.playerState.tankFactoryLevel = c.getTankFactoryLevel();
        this.playerState.aircraftFactoryLevel = c.getAircraftFactoryLevel();
        this.playerState.navalShipyardLevel = c.getNavalShipyardLevel();
        this.playerState.nuclearReactorLevel = c.getNuclearReactorLevel();
        this.playerState.fortificationLevel = c.getFortificationLevel();
        this.playerState.diplomatLevel = c.getDiplomatLevel();
    }

    /** Same as {@link #syncLevels}. */
    public final void updateCountry(Country c) {
        syncLevels(c);
    }

    /**
     * Moves a country to a new name and updates every place keyed on the name: other countries'
     * references, map templates, human-player levels, the player tag and the list of renames for
     * clients. Nothing happens if no country has the old name.
     */
    public final void renameCountry(String oldName, String newName) {
        ConcurrentHashMap<String, Country> c = this.countries;
        Country country = c.remove(oldName);
        if (country != null) {
            // Another country already holds the new name. The renamed country takes over that
            // country's improvements, and the old holder is dropped from the map.
            Country existing = c.get(newName);
            if (existing != null && existing != country) {
                ScenarioHost.log.log("GameManager",
                        "RENAME COLLISION: '" + newName
                                + "' already exists (ghost entry from dead parent). Replacing with rebel state.");
                country.copyImprovementsFrom(existing);
                c.remove(newName);
            }
            country.setName(newName);
            c.put(newName, country);
            this.countryOrderDirty = true;

            // Covers every country, including the renamed one, so each country's references to the
            // old name follow the rename.
            for (Country other : c.values()) {
                other.renameCountryReference(oldName, newName);
            }

            WarManager wm = this.world;
            if (wm != null) {
                // Templates on the war map are keyed by colour but store the country name in key,
                // which must match the countries map.
                for (CountryTemplate t : (Collection<CountryTemplate>) wm.countries.values()) {
                    if (oldName.equals(t.key)) {
                        t.key = newName;
                    }
                }
            }

            // A human player's levels move to the new key, so tick still treats the country as
            // human controlled.
            if (this.aiPlayerLevels.containsKey(oldName)) {
                PlayerState levels = this.aiPlayerLevels.remove(oldName);
                this.aiPlayerLevels.put(newName, levels);
            }

            if (oldName.equals(this.playerCountryTag)) {
                this.playerCountryTag = newName;
            }

            // Only the host or a single-player game records renames for snapshots. If a pending
            // entry already points at the old name (A → B) and B is now renamed to C, that entry
            // becomes A → C. Clients that still know A then receive a single rename.
            if (!this.clientMode || this.isHost) {
                synchronized (this.pendingRenames) {
                    boolean found = false;
                    for (Map.Entry<String, String> e : this.pendingRenames.entrySet()) {
                        if (e.getValue().equals(oldName)) {
                            e.setValue(newName);
                            found = true;
                        }
                    }
                    if (!found) {
                        this.pendingRenames.put(oldName, newName);
                    }
                }
            }
        }
    }

    public final void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
        ScenarioHost.log.log("GameManager", "Difficulty set to: ".concat(GameUtil.difficultyName(difficulty)));
    }

    public final void setPaused(boolean p) {
        this.paused = p;
    }

    public final void clearSelection() {
        this.selection = null;
    }

    /**
     * Makes the country under the given key the local player's; unknown keys are ignored.
     * Switching away from another country removes that country's aiPlayerLevels entry, so tick
     * treats it as AI controlled from then on. The new country's levels are then copied and
     * playerState itself is stored under the new key.
     */
    public final void selectCountry(String id) {
        ConcurrentHashMap<String, Country> c = this.countries;
        Country targetCountry = c.get(id);
        if (targetCountry != null) {
            if (this.playerCountryTag != null && !this.playerCountryTag.equals(id)) {
                this.aiPlayerLevels.remove(this.playerCountryTag);
            }
            this.playerCountry = targetCountry;
            if (!c.containsKey(targetCountry.getName())) {
                this.addCountry(targetCountry);
            }
            this.syncLevels(targetCountry);
            this.playerCountryTag = id;
            // Storing the shared object rather than a copy keeps this entry current on every later
            // syncLevels call.
            this.aiPlayerLevels.put(id, this.playerState);
        }
    }

    /** Same as {@link #selectCountry}. */
    public final void setPlayerCountry(String id) {
        selectCountry(id);
    }

    /**
     * Makes the country the local player by its name (its key in countries); for the current
     * player this re-applies it, copying its levels into playerState again.
     */
    public final void setPlayerCountry(Country country) {
        selectCountry(country.getName());
    }

    /** Same as {@link #syncLevels}. */
    public final void refreshCountry(Country c) {
        syncLevels(c);
    }

    /**
     * Pushes map cell counts into the countries. A country's core territory is its current cell
     * count minus what it gained in ongoing wars: the hit counter for wars it attacks in, the miss
     * counter for wars it defends in. Example: 500 cells with 120 gained gives a core of 380.
     * Countries whose count changed are added to changedCountries, and every 40th call starts a
     * growth recalculation for them.
     */
    public final void syncTerritories() {
        WarManager wm = this.world;
        if (wm == null) {
            return;
        }
        HashMap territories = wm.countries;
        IntIntMap gains = new IntIntMap();
        for (WarManager.War war : (ArrayList<WarManager.War>) this.world.wars) {
            // Wars with enabled set are skipped. buildSnapshot sends that flag as finished, so
            // only ongoing wars count toward gains.
            if (war.enabled) {
                continue;
            }
            int attackerId = war.from.id;
            gains.put(attackerId, gains.get(attackerId, 0) + war.hitCounter.count);
            int defenderId = war.to.id;
            gains.put(defenderId, gains.get(defenderId, 0) + war.missCounter.count);
        }
        for (CountryTemplate t : (Collection<CountryTemplate>) territories.values()) {
            Country c = this.countries.get(t.key);
            if (c != null) {
                c.setTerritorySize(t.pixels);
                Country player = this.playerCountry;
                if (player != null && player.getName().equals(t.key)) {
                    // Keeps the player's largest cell count as a lifetime statistic, saved only
                    // when the record grows.
                    Statistics stats = Statistics.load();
                    int pixels = t.pixels;
                    if (pixels > stats.maxProvincesHeld) {
                        stats.maxProvincesHeld = pixels;
                        stats.save();
                    }
                }
                int gained = gains.get(t.id, 0);
                // Clamped at 0 in case gains exceed the current cell count.
                c.coreTerritorySize = Math.max(0, t.pixels - gained);
                Integer lastSize = this.lastTerritorySizes.get(t.key);
                // The count is unchanged since it was last recorded, so the country stays out of
                // changedCountries.
                if (lastSize != null && lastSize.intValue() == t.pixels) {
                    continue;
                }
                this.changedCountries.add(t.key);
                this.lastTerritorySizes.put(t.key, t.pixels);
            }
        }
        if (++this.territoryRecalcCounter >= 40) {
            this.territoryRecalcCounter = 0;
            this.recalculateGrowth(this.world);
        }
    }

    /**
     * Advances the simulation by the given number of days. Steps run in this order: territory
     * sync, calendar, host top-up, reward goals, peace statistics, neighbour counts, per-country
     * economy, tribute and liberty desire, alliance subsidies, the background AI turn, military
     * clicker fronts, war exhaustion, market prices and stock, rebellions, and epidemics. A
     * networked client that is not the host returns at once.
     */
    public final void tick(int days) {
        if (this.clientMode && !this.isHost)
            return;

        WarManager wm = this.world;
        // Territories are synced on every tick while any war exists, and otherwise on every 5th
        // tick. The first tick, with tickCount 0, always syncs.
        if (wm != null && !wm.wars.isEmpty() || this.tickCount % 5 == 0) {
            this.syncTerritories();
        }

        this.gameDays += days;

        // Host-only mode keeps the player able to afford any upgrade. Gold is raised to 1.1 × the
        // highest effective gold cost among these upgrade keys, plus 10,000; a top cost of 50,000
        // gives 65,000. Each listed raw resource is raised to 999,999. Amounts already above the
        // targets are left as they are.
        if (this.hostOnly && this.playerCountry != null) {
            String[] phaseKeys = {
                    "clickpower", "autoincome", "finance",
                    "taxoffice", "tradepost", "ironmine",
                    "coalmine", "oilwell", "sawmill",
                    "rubberplantation", "aluminummine", "uraniummine",
                    "coppermine", "steelmill", "oilrefinery",
                    "munitionsfactory", "partsworkshop", "railroad",
                    "university", "lightindustry", "electronicsplant",
                    "autoplant", "mechbarracks", "barracks",
                    "weaponsfactory", "artilleryfactory",
                    "tankfactory", "aircraftfactory", "navalshipyard",
                    "nuclearreactor", "fortification", "diplomat"
            };

            long maxCost = 0;
            for (String key : phaseKeys) {
                ResourceCost cost = this.playerCountry.getResourceCostForUpgrade(key);
                // Null costs and costs of Long.MAX_VALUE gold are left out of the maximum.
                if (cost != null && cost.gold < Long.MAX_VALUE) {
                    long minGold = this.playerCountry.calculateEffectiveGoldCost(cost);
                    if (minGold > maxCost) {
                        maxCost = minGold;
                    }
                }
            }

            long targetGold = (long) (maxCost * 1.1) + 10_000;
            if (this.playerCountry.getGold() < targetGold) {
                this.playerCountry.addGold(targetGold - this.playerCountry.getGold());
            }

            long targetRes = 999_999;
            if (this.playerCountry.getIron() < targetRes)
                this.playerCountry.addIron(targetRes - this.playerCountry.getIron());
            if (this.playerCountry.getCoal() < targetRes)
                this.playerCountry.addCoal(targetRes - this.playerCountry.getCoal());
            if (this.playerCountry.getOil() < targetRes)
                this.playerCountry.addOil(targetRes - this.playerCountry.getOil());
            if (this.playerCountry.getTimber() < targetRes)
                this.playerCountry.addTimber(targetRes - this.playerCountry.getTimber());
            if (this.playerCountry.getRubber() < targetRes)
                this.playerCountry.addRubber(targetRes - this.playerCountry.getRubber());
            if (this.playerCountry.getAluminum() < targetRes)
                this.playerCountry.addAluminum(targetRes - this.playerCountry.getAluminum());
        }

        // Reward goals run only when a local human is playing. rewardType −1 means no goal:
        // interval counts days down to the next offer, after which pending is set and three
        // candidate values are rolled for the player country. While a goal is chosen, fixedIncome
        // counts down its remaining days.
        RewardGenerator rg = RewardGenerator.getInstance();
        if (!getInstance().aiOnlyMode && !getInstance().hostOnly) {
            int goal = rg.rewardType;
            if (goal == -1 && !rg.pending) {
                if ((rg.interval -= days) <= 0) {
                    rg.pending = true;
                    Country player = getInstance().playerCountry;
                    if (player != null) {
                        float firstTarget = rg.rollReward(0, player);
                        rg.values[0] = firstTarget;
                        rg.values[1] = rg.rollReward(1, player);
                        rg.values[2] = rg.rollReward(2, player);
                    }
                }
            } else if (goal != -1) {
                rg.fixedIncome -= days;

                Country player = getInstance().playerCountry;
                // Goal met: rewardType 0, 1 or 2 starts epoch 1, 2 or 3 with a random duration
                // from 240 to 480 and a 2.5× multiplier. A pending offer of the same epoch is
                // cleared with its points, and the next offer comes 300 days later.
                if (player != null && rg.getRewardValue(player) >= rg.bonus) {
                    int current = rg.rewardType;
                    int direction = 0;
                    if (current == 0) {
                        direction = 1;
                    }
                    if (current == 1) {
                        direction = 2;
                    }
                    if (current == 2) {
                        direction = 3;
                    }

                    float duration = (float) Math.random() * 240.0f + 240.0f;
                    EpochState epoch = EpochState.getInstance();
                    if (direction >= 0 && direction < 4) {
                        epoch.active = true;
                        epoch.activeEpoch = direction;
                        epoch.epochCounts[direction]++;
                        epoch.durationLeft = duration;
                        epoch.duration = duration;
                        epoch.speedMultiplier = 2.5f;
                        if (epoch.pending && epoch.pendingEpoch == direction) {
                            epoch.pending = false;
                            epoch.pendingEpoch = -1;
                            epoch.epochPoints[direction] = 0.0f;
                        }
                    }

                    rg.active = true;
                    rg.rewardType = -1;
                    rg.interval = 300;
                }

                // Goal ran out of time
                if (rg.rewardType != -1 && rg.fixedIncome <= 0) {
                    // The generator is flagged locked and the next offer comes 180 days later.
                    rg.locked = true;
                    rg.rewardType = -1;
                    rg.interval = 180;
                }
            }
        }

        // While the map is at war, the streak of war-free days resets to 0 and is saved at once.
        // Peaceful days add to the streak and only mark the statistics dirty, leaving the save to
        // update's batching.
        if (this.playerCountry != null && this.world != null) {
            Statistics stats = Statistics.load();
            if (this.world.atWar) {
                if (stats.ticksWithoutWar > 0) {
                    stats.ticksWithoutWar = 0;
                    stats.save();
                }
            } else {
                stats.ticksWithoutWar += days;
                stats.dirty = true;
            }
        }

        this.tickCount++;
        // Counts are rebuilt on the first tick and on every 15th tick; in between, tick reuses the
        // last counts.
        if (this.neighborCounts == null || (this.tickCount % 15 == 0)) {
            if (this.neighborCounts == null)
                this.neighborCounts = new HashMap<>();
            this.neighborCounts.clear();
            for (Map.Entry<String, Country> e : this.countries.entrySet()) {
                this.neighborCounts.put(e.getKey(), countNonHostileNeighbors(e.getValue()));
            }
        }
        HashMap<String, Integer> localNeighborCounts = this.neighborCounts;

        // Sorting the keys makes each country's bucket independent of the map's iteration order.
        // The order is rebuilt only when a country was added or renamed.
        if ((this.countryOrderDirty || this.countryOrder == null) && this.countries != null) {
            String[] order = ((Map<String, Country>) this.countries).keySet().toArray(new String[0]);
            Arrays.sort(order);
            this.countryOrder = order;
            this.countryOrderDirty = false;
            ScenarioHost.log.log("GameManager",
                    "OPT-BATCH: rebuilt country order, " + order.length + " countries, 30 buckets (~"
                            + (order.length / 30 + 1) + " per tick)");
        }

        // AI production and trade run only in the tick whose bucket equals the country's index
        // modulo 30, using 30 × days to make up for the skipped ticks. Example: 5 days per tick
        // and tickCount 47 give bucket 17. The countries at indices 17, 47, 77 and so on then
        // produce for 150 days, while the rest earn only passive income.
        int currentBucket = this.tickCount % 30;
        EpochState epoch = EpochState.getInstance();

        // An active epoch 0 speeds up the income of human-controlled countries only.
        float incomeMult = epoch.active && epoch.activeEpoch == 0 ? epoch.speedMultiplier : 1.0f;

        int daysPerBucket = days * 30;

        for (int i = 0; i < this.countryOrder.length; i++) {
            String countryId = this.countryOrder[i];
            Country c = this.countries.get(countryId);
            if (c == null)
                continue;

            // In AI-only mode the player country never counts as human. Otherwise membership in
            // aiPlayerLevels decides, or identity with playerCountry when no player is registered.
            boolean isHumanControlled;
            if (!this.aiOnlyMode || c != this.playerCountry && !countryId.equals(this.playerCountryTag)) {
                if (!this.aiPlayerLevels.isEmpty()) {
                    isHumanControlled = this.aiPlayerLevels.containsKey(countryId);
                } else {
                    isHumanControlled = (c == this.playerCountry);
                }
            } else {
                isHumanControlled = false;
            }

            if (!isHumanControlled) {
                // AI passive income is scaled by aiIncomeScale and by the difficulty's passive
                // factor, which is left out at difficulty 0.
                float aiMult = this.aiIncomeScale;
                float basePassive = c.getPassiveIncomeMultiplier()
                        * (this.difficulty != 0 ? GameUtil.difficultyPassive(this.difficulty) : 1.0f) * aiMult;

                // capturePreTick and capturePostTick bracket the tick with the days actually
                // simulated: 30 × days in the country's bucket, otherwise days.
                c.capturePreTick();
                c.generatePassiveIncome(basePassive, days);
                if (i % 30 == currentBucket) {
                    c.runProductionTick(basePassive, daysPerBucket);
                    c.runTradeTick((Integer) ResourceMaps.getIntAmount(localNeighborCounts, countryId), 1.0f,
                            daysPerBucket);
                    c.capturePostTick(daysPerBucket);
                } else {
                    c.capturePostTick(days);
                }
                c.runIncomeTickTracker();
                continue;
            }

            // The country's own entry supplies its levels; with no registered players, the local
            // playerState is used. A missing entry leaves the multiplier at 1.
            PlayerState lvls = aiPlayerLevels.isEmpty() ? playerState : aiPlayerLevels.get(countryId);
            float speedMultiplier = 1.0f;

            if (lvls != null) {
                // Each auto-income level above 1 adds 15%: level 5 gives 1 + 4 × 0.15 = 1.6, which
                // the difficulty factor then multiplies.
                float baseMult = (lvls.autoIncomeLevel - 1) * 0.15f + 1.0f;
                int diff = this.difficulty;
                speedMultiplier = baseMult * (diff != 0 ? GameUtil.difficultyFactor(diff) : 1.0f);
            }

            c.capturePreTick();
            float incomeMultFinal = speedMultiplier * incomeMult;
            c.generatePassiveIncome(incomeMultFinal, days);

            // Human-controlled countries produce on every tick with the real day count, not in
            // buckets.
            c.runProductionTick(incomeMultFinal, days);

            int neighbors = (Integer) ResourceMaps.getIntAmount(localNeighborCounts, countryId);
            Country player = this.playerCountry;
            // An active epoch 1 speeds up trade, but only for the local player's country.
            float tradeMult = countryId.equals(player != null ? player.getName() : "") && epoch.active
                    && epoch.activeEpoch == 1 ? epoch.speedMultiplier : 1.0f;

            c.runTradeTick(neighbors, tradeMult, days);

            // The local player's country earns epoch points: one per day toward epoch 0, and 0.5
            // toward epoch 1 on any tick with positive trade gold income.
            if (c == this.playerCountry) {
                epoch.addPoints(0, days * 1.0f);
                if (c.getTradeGoldIncome() > 0 && days > 0) {
                    long totalIncomePerTick = c.getTradeGoldIncome();
                    if (totalIncomePerTick > 0) {
                        epoch.addPoints(1, 0.5f);
                    }
                }
            }

            c.runIncomeTickTracker();

            c.capturePostTick(days);
        }

        // Tribute runs on every tick for each puppet. A puppet whose master no longer exists is
        // released instead.
        WarManager worldRef = this.world;
        if (worldRef != null) {
            for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
                Country vassal = entry.getValue();
                if (vassal.isPuppet() && vassal.getPuppetMasterName() != null) {
                    Country overlord = this.countries.get(vassal.getPuppetMasterName());
                    if (overlord == null) {
                        vassal.setPuppet(false, null);
                        continue;
                    }

                    // A positive percentage moves that share of the puppet's per-second gold
                    // income to the master; a negative one moves that share of the master's income
                    // to the puppet. The amount is rounded up, is at least 1 when the payer's
                    // income is positive, and never exceeds the gold the payer holds. Example: 25%
                    // of an income of 1,003 sends ceil(250.75) = 251.
                    int goldPct = vassal.getGoldTributePercent();
                    int resPct = vassal.getResourceTributePercent();

                    if (goldPct > 0) {
                        long income = Math.max(0L, vassal.getDynamicGoldIncomePerSec());
                        long send = (long) Math.ceil((goldPct / 100f) * income);
                        if (send == 0 && vassal.getDynamicGoldIncomePerSec() > 0)
                            send = 1;
                        send = Math.min(send, vassal.getGold());

                        if (send > 0) {
                            vassal.addGold(-send);
                            overlord.addGold(send);
                            vassal.tributeGoldPaid += send;
                            overlord.tributeGoldReceived += send;
                        }
                    } else if (goldPct < 0) {
                        long income = Math.max(0L, overlord.getDynamicGoldIncomePerSec());
                        long send = (long) Math.ceil((-goldPct / 100f) * income);
                        if (send == 0 && overlord.getDynamicGoldIncomePerSec() > 0)
                            send = 1;
                        send = Math.min(send, overlord.getGold());

                        if (send > 0) {
                            overlord.addGold(-send);
                            vassal.addGold(send);
                            overlord.tributeGoldPaid += send;
                            vassal.tributeGoldReceived += send;
                        }
                    }

                    // Resource tribute follows the same sign and rounding rules, using estimated
                    // production of each listed resource instead of income.
                    String[] resKeys = { "iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium" };
                    for (String key : resKeys) {
                        if (resPct > 0) {
                            long p = vassal.getEstimatedResourceProduction(key);
                            long sendRes = (long) Math.ceil((resPct / 100f) * p);
                            if (sendRes == 0 && p > 0)
                                sendRes = 1;
                            sendRes = Math.min(sendRes, vassal.getResourceAmount(key));
                            if (sendRes > 0) {
                                vassal.addResourceAmount(key, -sendRes);
                                overlord.addResourceAmount(key, sendRes);
                            }
                        } else if (resPct < 0) {
                            long p = overlord.getEstimatedResourceProduction(key);
                            long sendRes2 = (long) Math.ceil((-resPct / 100f) * p);
                            if (sendRes2 == 0 && p > 0)
                                sendRes2 = 1;
                            sendRes2 = Math.min(sendRes2, overlord.getResourceAmount(key));
                            if (sendRes2 > 0) {
                                overlord.addResourceAmount(key, -sendRes2);
                                vassal.addResourceAmount(key, sendRes2);
                            }
                        }
                    }

                    // Liberty desire
                    float diff;
                    // Every 100% of tribute paid adds 0.5 liberty desire per tick, and every 100%
                    // received removes 0.5. No tribute either way removes 0.2. Example: a puppet
                    // paying 50% gold and 20% resources gains 0.25 + 0.1 = 0.35.
                    if (goldPct > 0) {
                        diff = (goldPct / 100f) * 0.5f + 0.0f;
                    } else if (goldPct < 0) {
                        diff = 0.0f - (-goldPct / 100f) * 0.5f;
                    } else {
                        diff = 0.0f;
                    }
                    if (resPct > 0) {
                        diff += (resPct / 100f) * 0.5f;
                    } else if (resPct < 0) {
                        diff -= (-resPct / 100f) * 0.5f;
                    }

                    if (goldPct == 0 && resPct == 0) {
                        diff -= 0.2f;
                    }

                    // Strength adds pressure: a puppet stronger than its master gains 2 more, and
                    // one above half the master's strength gains 0.5 more. Starting from 0, a
                    // puppet gaining 0.35 + 0.5 each tick reaches 100 in about 118 ticks.
                    int parentStrength = overlord.calculateTotalStrength();
                    int puppetStrength = vassal.calculateTotalStrength();
                    if (puppetStrength > parentStrength) {
                        diff += 2.0f;
                    } else if (puppetStrength * 2 > parentStrength) {
                        diff += 0.5f;
                    }

                    vassal.setLibertyDesire(vassal.getLibertyDesire() + diff);

                    // At 100 the puppet breaks free. Puppet status and the alliance are dropped,
                    // relations both ways go to −100, desire resets to 0, and the freed country
                    // declares war on its former master once both colour keys are found on the
                    // map.
                    if (vassal.getLibertyDesire() >= 100f) {
                        vassal.setPuppet(false, null);
                        vassal.setAlly(false);
                        if (vassal.getAllyOfCountryName() != null
                                && vassal.getAllyOfCountryName().equals(overlord.getName())) {
                            vassal.setAllyOfCountryName(null);
                        }
                        vassal.setLibertyDesire(0f);

                        vassal.setAiRelation(overlord.getName(), -100);
                        overlord.setAiRelation(vassal.getName(), -100);

                        int vassalColorKey = -1;
                        int overlordColorKey = -1;
                        for (Map.Entry<Integer, CountryTemplate> e : ((Map<Integer, CountryTemplate>) this.world.countries)
                                .entrySet()) {
                            if (e.getValue().key.equals(vassal.getName()))
                                vassalColorKey = e.getKey();
                            if (e.getValue().key.equals(overlord.getName()))
                                overlordColorKey = e.getKey();
                        }
                        if (vassalColorKey != -1 && overlordColorKey != -1) {
                            this.world.declareWar(vassalColorKey, overlordColorKey, null);
                        }
                    }
                }
            }
        }

        // Alliance subsidies are driven from each alliance leader, a country whose alliance leader
        // name is its own, with a non-zero percentage. Only members weaker than the leader take
        // part. When positive, the leader pays each such member percent / 100 × 1% of its current
        // gold; 50% of 200,000 gold gives 1,000. When negative, each such member pays the leader
        // the same share of its own gold. A payment happens only if the payer keeps more than it
        // pays.
        for (Map.Entry<String, Country> leaderEntry : this.countries.entrySet()) {
            Country c = leaderEntry.getValue();
            if (!c.isAlly()) {
                continue;
            }
            String leaderName = c.getAllianceLeaderName();
            if (leaderName != null && leaderName.equals(c.getName())) {
                int splitRatio = c.getAllianceSubsidiesPercent();
                if (splitRatio == 0)
                    continue;
                float leaderPower = c.calculateTotalStrength();
                for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
                    Country ally = entry.getValue();
                    if (ally == c || !c.isInSameAlliance(entry.getKey(), this.countries)) {
                        continue;
                    }
                    float allyPower = ally.calculateTotalStrength();
                    if (splitRatio > 0 && leaderPower > allyPower) {
                        // Gold is read again for every member, so later members receive a share of
                        // an already reduced treasury.
                        long amt = (long) ((splitRatio / 100f) * c.getGold() * 0.01f);
                        if (amt > 0 && c.getGold() > amt) {
                            c.spendGold(amt);
                            ally.addGold(amt);
                            c.allianceSubsidyPaid += amt;
                            ally.allianceSubsidyReceived += amt;
                        }
                    } else if (splitRatio < 0 && leaderPower > allyPower) {
                        long amt = (long) ((-splitRatio / 100f) * ally.getGold() * 0.01f);
                        if (amt > 0 && ally.getGold() > amt) {
                            ally.spendGold(amt);
                            c.addGold(amt);
                            ally.allianceSubsidyPaid += amt;
                            c.allianceSubsidyReceived += amt;
                        }
                    }
                }
            }
        }

        // The previous AI turn is awaited before a new one starts, so AI turns never overlap.
        if (!this.hostOnly) {
            if (this.aiThread != null && this.aiThread.isAlive()) {
                try {
                    this.aiThread.join();
                } catch (InterruptedException e5) {
                    Thread.currentThread().interrupt();
                }
            }

            if (!this.gameOver) {
                Set<String> aiCountries;
                if (this.aiOnlyMode && this.playerCountryTag != null) {
                    HashSet<String> withoutPlayer = new HashSet<>(this.aiPlayerLevels.keySet());
                    aiCountries = withoutPlayer;
                    withoutPlayer.remove(this.playerCountryTag);
                } else {
                    aiCountries = this.aiPlayerLevels.keySet();
                }

                // The AI gets a copy of the country map and copies of the other inputs taken now,
                // but the Country objects themselves are shared with the game thread. In AI-only
                // mode the player country is passed as null and its key is left out of the set.
                final HashMap<String, Country> countriesSnapshot = new HashMap<>(this.countries);
                final Country playerCountryRef = this.aiOnlyMode ? null : this.playerCountry;
                final int difficultyRef = this.difficulty;
                final HashSet<String> aiCountriesCopy = new HashSet<>(aiCountries);
                final int daysRef = days;
                final int bucketRef = currentBucket;

                this.aiThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GameManager.this.aiBrain.runAiTurn(countriesSnapshot, playerCountryRef, difficultyRef,
                                    aiCountriesCopy, daysRef, bucketRef);
                        } catch (Exception e) {
                            ScenarioHost.log.error("AIBrainThread", "Error in background AI thread", e);
                        }
                    }
                },
                        "AIBrainThread");
                // A daemon thread, so a running AI turn does not keep the application alive;
                // exceptions inside it are logged rather than thrown.
                this.aiThread.setDaemon(true);
                this.aiThread.start();
            }
        }

        // While the military clicker runs, each ongoing war of the player's with no peace offer
        // and no ceasefire is pushed on every tick. The front is retargeted for the player's side
        // and attack waves are generated against the enemy. The player's colour key comes from the
        // AI controller, or failing that from a scan of the map templates.
        if (this.milClickerActive && this.playerCountry != null && this.aiBrain != null && this.world != null) {
            WarManager front = this.world;
            String capitalTag = this.playerCountry.getName();
            int userColor = this.aiBrain.getCountryId(capitalTag);
            if (userColor == -1) {
                HashMap territories = front.countries;
                if (territories != null) {
                    for (Map.Entry<Integer, CountryTemplate> e : ((Map<Integer, CountryTemplate>) territories)
                            .entrySet()) {
                        if (e.getValue().key.equals(capitalTag)) {
                            userColor = e.getKey();
                            break;
                        }
                    }
                }
            }
            if (userColor != -1) {
                for (WarManager.War war : (ArrayList<WarManager.War>) front.wars) {
                    if (war.enabled || war.peaceOffered || war.ceasefireActive) {
                        continue;
                    }
                    // The third argument of retargetFront is true when the player is the war's
                    // from side and false when it is the to side.
                    if (war.from.id != userColor) {
                        if (war.to.id == userColor) {
                            front.retargetFront(war, userColor, false, 1.0f);
                            front.generateWaves(war, userColor, war.from.id, 1.0f);
                        }
                    } else {
                        front.retargetFront(war, userColor, true, 1.0f);
                        front.generateWaves(war, userColor, war.to.id, 1.0f);
                    }
                }
            }
        }

        // Counts, for both sides of every ongoing war, how many wars each country key fights.
        this.coreSizeMap.clear();
        WarManager warWorld = this.world;
        if (warWorld != null) {
            for (WarManager.War war : (ArrayList<WarManager.War>) warWorld.wars) {
                if (!war.enabled) {
                    this.coreSizeMap.put(war.from.key,
                            ((Integer) ResourceMaps.getObjectAmount(this.coreSizeMap, war.from.key)).intValue() + 1);
                    this.coreSizeMap.put(war.to.key,
                            ((Integer) ResourceMaps.getObjectAmount(this.coreSizeMap, war.to.key)).intValue() + 1);
                }
            }
        }

        // War exhaustion grows with the number of wars a country fights at once; countries at
        // peace pass 0.
        for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
            Country c = entry.getValue();
            int concurrentWars = (Integer) ResourceMaps.getObjectAmount(this.coreSizeMap, entry.getKey());
            c.incrementWarExhaustion(concurrentWars, days);
        }

        ResourceEconomy econ = ResourceEconomy.getInstance();

        // Market prices drift back toward 1.0 by 0.01 per day without overshooting: 1.3 after a
        // 5-day tick becomes 1.25, and 0.995 becomes 1.0.
        for (String res : (ArrayList<String>) econ.getAllResourceNames()) {
            HashMap prices = econ.prices;
            float p = (Float) RemoveUtils.getFloatOrDefault(prices, res);
            if (p > 1.0f) {
                p -= days * 0.01f;
                if (p < 1.0f)
                    p = 1.0f;
            } else if (p < 1.0f) {
                p += days * 0.01f;
                if (p > 1.0f)
                    p = 1.0f;
            }
            prices.put(res, p);
        }

        // The market stock of each good grows by a fixed amount per day of the tick.
        econ.replenish("iron", 500L * days);
        econ.replenish("coal", 500L * days);
        econ.replenish("oil", 200L * days);
        econ.replenish("timber", 500L * days);
        econ.replenish("rubber", 100L * days);
        econ.replenish("aluminum", 100L * days);
        econ.replenish("copper", 100L * days);
        econ.replenish("steel", 200L * days);
        econ.replenish("fuel", 150L * days);
        econ.replenish("ammo", 250L * days);
        econ.replenish("mechParts", 80L * days);
        econ.replenish("electronics", 50L * days);
        econ.replenish("trucks", 30L * days);
        econ.replenish("consumerGoods", 80L * days);
        econ.replenish("uranium", 15L * days);
        econ.replenish("infantry", 150L * days);
        econ.replenish("artillery", 30L * days);
        econ.replenish("tanks", 15L * days);
        econ.replenish("aircraft", 10L * days);
        econ.replenish("ships", 2L * days);

        Country player = this.playerCountry;
        if (player != null && ((Integer) ResourceMaps.getIntAmount(this.coreSizeMap, player.getName())).intValue() > 0) {
            EpochState.getInstance().addPoints(2, 0.0f);
        }

        WarManager warMgr = this.world;
        // Rebellions are checked only on the host or in single play, outside host-only mode, and
        // while rebellionScale is positive. rebellionDelay is counted down first, then
        // revolutionCooldown, and checks resume once both reach 0.
        if (warMgr != null && !this.clientMode && !this.hostOnly && !(this.rebellionScale <= 0.0f)) {
            if (this.rebellionDelay > 0) {
                this.rebellionDelay--;
            } else if (this.revolutionCooldown > 0) {
                this.revolutionCooldown--;
            } else {
                // Countries in an ongoing war flagged selected, the flag triggerRebellion sets on
                // rebellion wars, cannot rebel again until that war ends.
                Set<String> warExemptions = null;
                if (warMgr.wars != null) {
                    for (WarManager.War w : (ArrayList<WarManager.War>) warMgr.wars) {
                        if (w.selected && !w.enabled) {
                            if (warExemptions == null)
                                warExemptions = new HashSet<>();
                            warExemptions.add(w.from.key);
                            warExemptions.add(w.to.key);
                        }
                    }
                }

                for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
                    Country c = entry.getValue();
                    // Countries with a core of 150 cells or fewer never rebel.
                    if (warExemptions != null && warExemptions.contains(entry.getKey()) || c.coreTerritorySize <= 150)
                        continue;

                    float chance = c.revolutionRisk;
                    if (chance <= 0.15f)
                        continue;

                    // A risk of 0.99 or more triggers a rebellion without a roll.
                    if (chance >= 0.99f) {
                        triggerRebellion(entry.getKey(), c);
                        this.revolutionCooldown = 5;
                        break;
                    }

                    // A risk above 0.85 rolls 50%, above 0.6 rolls 15%, above 0.3 rolls 5%, and
                    // otherwise 1%. The chance is raised by half for each past rebellion stage and
                    // scaled by rebellionScale: risk 0.7 at stage 2 with scale 1 gives 0.15 × 2 =
                    // 0.3. The loop stops after the first rebellion, so at most one happens per
                    // tick.
                    float rollChance = chance > 0.85f ? 0.5f
                            : chance > 0.6f ? 0.15f
                            : chance > 0.3f ? 0.05f : chance > 0.15f ? 0.01f : 0.0f;
                    float threshold = (c.rebellionStage * 0.5f + 1.0f) * this.rebellionScale * rollChance;

                    if (this.random.nextFloat() < threshold) {
                        triggerRebellion(entry.getKey(), c);
                        this.revolutionCooldown = 5;
                        break;
                    }
                }
            }
        }

        // Epidemics run last, after the rebellion check.
        this.updateEpidemics(days);
    }

    /**
     * Runs one networked step: the actions received for it, then locally queued actions, then one
     * tick of tributeTickSize days. The host executes every received action, while a client only
     * plays feedback for them. A failing action is logged and the rest still run.
     */
    public final void processActions(List<InputAction> initialActions) {
        if (this.isHost) {
            if (initialActions != null) {
                for (InputAction initialAction : initialActions) {
                    try {
                        initialAction.execute(this);
                    } catch (Exception e) {
                        ScenarioHost.log.log("GameManager",
                                "Error executing host action: " + e.getMessage());
                    }
                }
            }
        } else if (initialActions != null) {
            // On a client, nuke launches and laser shots are shown for every player. For this
            // machine's own actions, clicks are executed locally, attacks play a sound, upgrades
            // are counted in statistics, and an accepted peace vibrates.
            for (InputAction a : initialActions) {
                try {
                    if (a instanceof LaunchNukeAction) {
                        LaunchNukeAction nukeAction = (LaunchNukeAction) a;
                        Game.getInstance().launchNuke(
                                nukeAction.siloX, nukeAction.siloY,
                                nukeAction.targetX, nukeAction.targetY,
                                nukeAction.ownerColorKey, nukeAction.targetColorKey);
                        if (a.playerId == this.humanPlayerId) {
                            HapticRandom.getInstance().vibrate(8);
                            CountryHistory.getInstance().record(this.gameDays);
                        }
                    } else if (a instanceof LaunchLaserAction) {
                        LaunchLaserAction laserAction = (LaunchLaserAction) a;
                        // The laser effect is created on first use.
                        if (LaserEffects.instance == null) {
                            LaserEffects.instance = new LaserEffects();
                        }
                        LaserEffects.instance.fire(laserAction.targetX, laserAction.targetY, laserAction.ownerColorKey,
                                laserAction.targetColorKey);
                    } else if (a.playerId == this.humanPlayerId) {
                        if (a instanceof ManualClickAction || a instanceof ClickDiplomacyAction) {
                            a.execute(this);
                        } else if (a instanceof ClickAttackAction) {
                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                        } else if (a instanceof UpgradeBuildingAction) {
                            Statistics statistics = Statistics.load();
                            statistics.upgradesPurchased++;
                            statistics.save();
                        } else if (a instanceof PeaceAction) {
                            if (((PeaceAction) a).accept) {
                                HapticRandom.getInstance().vibrate(3);
                            }
                        }
                    }
                } catch (Exception e) {
                    ScenarioHost.log.log("GameManager",
                            "Error processing client action feedback: " + e.getMessage());
                }
            }
        }

        // The host runs its local queue, while a client empties it so nothing queued locally
        // changes the state.
        if (this.isHost) {
            for (InputAction action : (ArrayList<InputAction>) this.actionQueue.drain()) {
                try {
                    action.execute(this);
                } catch (Exception e) {
                    ScenarioHost.log.log("GameManager",
                            "Error executing local HOST action: " + e.getMessage());
                }
            }
        } else {
            this.actionQueue.drain();
        }

        // Unlike update, this ticks exactly once per call and applies no speed factor.
        tick(tributeTickSize);
    }

    /**
     * Splits part of a country's territory off into a new rebel country at war with it. The
     * parent's risk and exhaustion reset, a 90-second real-time cooldown starts (update shifts it
     * with game speed), and its rebellion stage rises, up to 3. Cells are carved out by a random
     * flood fill, the map's borders and caches are updated, and the rebel receives troops,
     * manpower, gold and the parent's technologies. If the parent has no template, or no cell
     * moves, no country is created.
     */
    public final void triggerRebellion(String parentTag, Country parentCountry) {
        int stage = parentCountry.rebellionStage;
        float riskVal = parentCountry.revolutionRisk;
        ScenarioHost.log.log("GameManager",
                "TRIGGERING REBELLION IN: " + parentTag + " (Risk: " + riskVal + ", Stage: " + stage + ")");

        parentCountry.revolutionRisk = 0.0f;
        parentCountry.warExhaustion = 0.0f;
        parentCountry.rebellionCooldownEnd = System.currentTimeMillis() + 90_000L;
        parentCountry.rebellionStage = Math.min(3, stage + 1);

        // Without a template for the parent on the map, the method stops after the resets above.
        int parentColorKey = -1;
        for (Map.Entry<Integer, CountryTemplate> e : ((Map<Integer, CountryTemplate>) this.world.countries)
                .entrySet()) {
            if (e.getValue().key.equals(parentTag)) {
                parentColorKey = e.getKey();
                break;
            }
        }
        if (parentColorKey == -1)
            return;

        // Random HSV colour: any hue, saturation 0.4–0.7 and value 0.45–0.8, which rules out greys
        // and very bright shades.
        float h = this.random.nextFloat() * 360f;
        float s = this.random.nextFloat() * 0.3f + 0.4f;
        float v = this.random.nextFloat() * 0.35f + 0.45f;
        Color rebColor = new Color();
        rebColor.fromHsv(h, s, v);
        rebColor.a = 1f;

        // Packs the colour as 0xRRGGBB, the form of the map's colour keys. If that key is already
        // taken, it is XORed with a fixed mask to get a different key.
        int rgb = (int) (rebColor.b * 255.0f) | ((int) (rebColor.r * 255.0f) << 16 | (int) (rebColor.g * 255.0f) << 8);
        if (this.world.countries.containsKey(rgb)) {
            rgb = rgb ^ 0xA0A0A;
        }

        // A mutiny needs both infantry and manpower. It is 70% likely when infantry exceeds 15% of
        // manpower and 20% likely otherwise. It decides the war cause and, at stages 0 and 1, the
        // rebel name key.
        long parentInfantry = parentCountry.getInfantry();
        long parentPop = parentCountry.manpower;
        boolean mutiny = parentInfantry > 0L && parentPop > 0L
                && (parentInfantry > parentPop * 0.15f ? this.random.nextFloat() < 0.7f
                        : this.random.nextFloat() < 0.2f);

        String causeKey = mutiny ? "reason_military_mutiny" : "reason_workers_rebellion";

        String rebelAdjKey;
        // Stage 0 picks among three worker names or the mutiny name, stage 1 among two or the
        // mutiny name, and later stages always use the sixth name.
        if (stage == 0) {
            if (mutiny) {
                rebelAdjKey = "rebel_name_5";
            } else {
                int pick = this.random.nextInt(3);
                if (pick == 0) {
                    rebelAdjKey = "rebel_name_1";
                } else if (pick == 1) {
                    rebelAdjKey = "rebel_name_4";
                } else {
                    rebelAdjKey = "rebel_name_2";
                }
            }
        } else if (stage == 1) {
            if (mutiny)
                rebelAdjKey = "rebel_name_5";
            else
                rebelAdjKey = (this.random.nextFloat() < 0.5f) ? "rebel_name_3" : "rebel_name_2";
        } else {
            rebelAdjKey = "rebel_name_6";
        }

        String rebelAdj = LanguageManager.get(rebelAdjKey);
        // An untranslated key comes back unchanged, and then "Rebels of {0}" is used. {0} becomes
        // the parent's map key.
        String rebCountryName = (rebelAdj.equals(rebelAdjKey) ? "Rebels of {0}" : rebelAdj).replace("{0}", parentTag);

        CountryTemplate parentTemplate = this.world.getNation(parentColorKey);

        CountryTemplate rebelTemplate = new CountryTemplate(rgb, rebColor, rebCountryName);
        if (parentTemplate != null) {
            rebelTemplate.tag = parentTemplate.tag;
        }
        // Rebels start 17% stronger than the parent's base strength.
        rebelTemplate.strength = (int) (parentCountry.getBaseStrength() * 1.17f);

        // Share of the parent's cells that rebel. After a revolution it is 5–10% when the regime
        // stayed the same, and otherwise 15% plus 0.65 × the old regime's support percentage, plus
        // up to 5%. The revolution flag is consumed here. Without a revolution the share grows
        // with risk and stage: 0.1, 0.25 or 0.45 × risk, plus a small random amount. The result is
        // clamped to 2–85%; risk 0.8 at stage 1 gives 0.2 to 0.25.
        float baseSplit;
        if (parentCountry.isRevolutionActive) {
            if (parentCountry.lastRevolutionSameRegime) {
                baseSplit = this.random.nextFloat() * 0.05f + 0.05f;
            } else {
                baseSplit = (parentCountry.lastRevolutionOldSupport / 100f) * 0.65f + 0.15f
                        + this.random.nextFloat() * 0.05f;
            }
            parentCountry.isRevolutionActive = false;
        } else {
            if (stage == 0)
                baseSplit = riskVal * 0.1f + this.random.nextFloat() * 0.02f;
            else if (stage == 1)
                baseSplit = riskVal * 0.25f + this.random.nextFloat() * 0.05f;
            else
                baseSplit = riskVal * 0.45f + this.random.nextFloat() * 0.1f;
        }

        float splitRatio = MathUtil.clamp(baseSplit, 0.02f, 0.85f);

        WarManager war = this.world;
        int rebelPixels;

        if (!war.countries.containsKey(parentColorKey)) {
            rebelPixels = 0;
        } else {
            // The rebel template is registered before any cells move, so its colour key is known
            // to the map while cells are assigned.
            war.countries.put(rgb, rebelTemplate);
            Set parentCells = (Set) war.cellsByColor.get(parentColorKey);
            if (parentCells != null && !parentCells.isEmpty()) {
                Set rebelCells = (Set) war.cellsByColor.computeIfAbsent(rgb, new CollectionFactory(18));
                int totalToMove = parentCells.size();
                // At least one cell moves: 2,000 parent cells at a share of 0.25 give a target of
                // 500.
                int targetToMove = Math.max(1, (int) (totalToMove * splitRatio));
                LongArray movedCoords = new LongArray();
                // A cell counts as visited when its grid entry equals the current visit number
                // from WarManager.ONE_LOCAL.
                int[][] visited = war.acquireVisitGrid();
                int currentVisit = (Integer) WarManager.ONE_LOCAL.get();
                LongArray frontier = new LongArray();
                long[] parentCellsArray = null;
                int minTileY = Integer.MAX_VALUE;
                int minTileX = Integer.MAX_VALUE;
                rebelPixels = 0;
                int maxTileX = 0;
                int maxTileY = 0;

                // Grows rebel territory until the target is reached or as many cells have moved as
                // the parent had. When the frontier runs dry a new seed is picked, so the rebels
                // can end up with several separate pockets.
                while (rebelPixels < targetToMove && movedCoords.size < totalToMove) {
                    if (frontier.size == 0) {
                        if (parentCellsArray == null) {
                            parentCellsArray = new long[parentCells.size()];
                            Iterator cellIterator = parentCells.iterator();
                            int idx = 0;
                            while (cellIterator.hasNext()) {
                                parentCellsArray[idx] = (Long) cellIterator.next();
                                idx++;
                            }
                        }
                        // Up to 50 random parent cells are tried as a seed. If all are already
                        // visited, the fill stops short of the target.
                        int attempts = 0;
                        long start;
                        while (true) {
                            if (attempts >= 50) {
                                start = -1L;
                                break;
                            }
                            start = parentCellsArray[MathUtil.randomIndex(parentCellsArray.length - 1)];
                            if (visited[(int) (start & 0xFFFFFFFFL)][(int) (start >> 32)] != currentVisit) {
                                break;
                            }
                            attempts++;
                        }
                        if (start == -1L)
                            break;
                        frontier.add(start);
                        // Cells are packed with x in the high 32 bits and y in the low 32 bits.
                        int startY = (int) (start & 0xFFFFFFFFL);
                        int startX = (int) (start >> 32);
                        visited[startY][startX] = currentVisit;
                        // Two to four extra start points, if owned by the parent and unvisited,
                        // are scattered around the seed within ±√target / 2 cells (±11 for a
                        // 500-cell target), so each pocket grows from several nearby points.
                        int numFragments = MathUtil.randomRange(2, 4);
                        int maxRadius = (int) (Math.sqrt(targetToMove) * 0.5);
                        for (int fragTries = 0; fragTries < numFragments; fragTries++) {
                            int nx = MathUtil.randomRange(-maxRadius, maxRadius) + startX;
                            int ny = MathUtil.randomRange(-maxRadius, maxRadius) + startY;
                            if (nx >= 0 && nx < war.width && ny >= 0 && ny < war.height
                                    && war.ownerGrid2[ny][nx] == parentColorKey) {
                                int[] visitRow = visited[ny];
                                if (visitRow[nx] != currentVisit) {
                                    visitRow[nx] = currentVisit;
                                    frontier.add(WarManager.packCell(nx, ny));
                                }
                            }
                        }
                    }

                    // Take a random frontier cell by swapping the last one into its slot
                    int pickIndex = MathUtil.randomIndex(frontier.size - 1);
                    // packed and last are read before the size shrinks, so picking the last slot
                    // also works: that slot is overwritten with itself and then cut off.
                    long packed = frontier.get(pickIndex);
                    long last = frontier.get(frontier.size - 1);
                    int frontierSize = frontier.size;
                    if (pickIndex >= frontierSize) {
                        throw new IndexOutOfBoundsException(
                                LayoutUtil.sizeError("index can't be >= size: ", " >= ", pickIndex)
                                        .append(frontier.size).toString());
                    }
                    long[] items = frontier.items;
                    items[pickIndex] = last;
                    if (frontierSize <= 0) {
                        throw new IllegalStateException("Array is empty.");
                    }
                    long popped = items[frontier.size = frontierSize - 1];

                    int px = (int) (packed >> 32);
                    int py = (int) (packed & 0xFFFFFFFFL);
                    // The cell goes to the rebels in both ownership grids and gets full strength.
                    war.ownerGrid2[py][px] = rgb;
                    war.claimGrid[py][px] = rgb;
                    war.strengths[py][px] = 1.0f;
                    // Tracks the 64-pixel tiles touched, so only that rectangle is marked for
                    // redraw.
                    int tileX = px / 64;
                    int tileY = py / 64;
                    if (tileX < minTileX)
                        minTileX = tileX;
                    if (tileX > maxTileX)
                        maxTileX = tileX;
                    if (tileY < minTileY)
                        minTileY = tileY;
                    if (tileY > maxTileY)
                        maxTileY = tileY;
                    movedCoords.add(packed);
                    rebelCells.add(packed);
                    rebelPixels++;
                    if (rebelPixels >= targetToMove)
                        break;
                    // Unvisited 4-neighbours still owned by the parent join the frontier, so cells
                    // of other countries are never taken.
                    for (int d = 0; d < 4; d++) {
                        int[] dir = WarManager.DIRECTIONS[d];
                        int nx = px + dir[0];
                        int ny = dir[1] + py;
                        if (nx >= 0 && nx < war.width && ny >= 0 && ny < war.height
                                && war.ownerGrid2[ny][nx] == parentColorKey) {
                            int[] visitRow = visited[ny];
                            if (visitRow[nx] != currentVisit) {
                                visitRow[nx] = currentVisit;
                                frontier.add(WarManager.packCell(nx, ny));
                            }
                        }
                    }
                }

                // The parent's cell set loses every moved cell only after the fill, so the seed
                // array built from it stays valid during the loop.
                for (int m = 0; m < movedCoords.size; m++) {
                    parentCells.remove(movedCoords.get(m));
                }

                // Both templates record their new size as their original size too.
                CountryTemplate pTemp = (CountryTemplate) war.countries.get(parentColorKey);
                pTemp.pixels = parentCells.size();
                pTemp.originalPixels = parentCells.size();
                int remaining = parentCells.size();
                rebelTemplate.originalPixels = rebelPixels;
                rebelTemplate.pixels = rebelPixels;
                // Both countries leave the LRU cache, are marked active, get an army entry, and
                // have a ComponentCountTask queued on the war map's executor.
                war.lruCache.remove(Integer.valueOf(parentColorKey));
                war.activeCountries.add(parentColorKey);
                war.lruCache.remove(Integer.valueOf(rgb));
                war.activeCountries.add(rgb);
                war.armyMap.put(parentColorKey, 1);
                war.armyMap.put(rgb, 1);
                ComponentCountTask timer = new ComponentCountTask(war, parentColorKey, rgb);
                war.executor.execute(timer);
                ScenarioHost.log.log("WarManager",
                        "Rebellion execution: Transferred " + rebelPixels + " pixels from "
                                + parentColorKey + " to " + rgb);
                war.markRectDirty(minTileX, minTileY, maxTileX, maxTileY, null);
                // The rebels border the parent and every other owner next to any of their cells,
                // and those owners gain the rebels as a neighbour in turn.
                if (war.bordersByNation != null && rebelPixels > 0) {
                    Set rco = (Set) war.bordersByNation.computeIfAbsent(rgb, new CollectionFactory(19));
                    rco.add(parentColorKey);
                    ((Set) war.bordersByNation.computeIfAbsent(parentColorKey, new CollectionFactory(20))).add(rgb);
                    for (Long pc : (Set<Long>) rebelCells) {
                        long cell = pc;
                        int cx = (int) (cell >> 32);
                        int cy = (int) (cell & 0xFFFFFFFFL);
                        for (int d = 0; d < 4; d++) {
                            int[] dir = WarManager.DIRECTIONS[d];
                            int nx = dir[0] + cx;
                            int ny = dir[1] + cy;
                            if (nx >= 0 && nx < war.width && ny >= 0 && ny < war.height) {
                                int no = war.ownerGrid2[ny][nx];
                                // −1 marks an unowned cell, which is not added as a neighbour.
                                if (no != rgb && no != -1) {
                                    rco.add(no);
                                    ((Set) war.bordersByNation.computeIfAbsent(no, new CollectionFactory(21))).add(rgb);
                                }
                            }
                        }
                    }
                }
                if (rebelPixels > 0) {
                    war.markOwnerDirty(parentColorKey);
                    war.markOwnerDirty(rgb);
                }
                war.updateNeighborColors(parentColorKey);
                war.updateNeighborColors(rgb);
            } else {
                rebelPixels = 0;
            }
        }

        if (rebelPixels > 0) {
            String countryName = rebCountryName;
            Country newC = new Country(countryName);
            this.addCountry(newC);

            if (parentCountry.researchedTechs != null) {
                newC.researchedTechs = new ArrayList<>(parentCountry.researchedTechs);
            }
            this.applyTechnologies(newC);

            // Queued so the next snapshot tells clients about the new country and its colour.
            synchronized (this.pendingNewCountries) {
                this.pendingNewCountries.add(new WorldStateSnapshot.NewCountryInfo(rgb, rebColor.r, rebColor.g,
                        rebColor.b, countryName, rebelTemplate.strength, rebelTemplate.tag));
            }

            newC.setPowerTier(parentCountry.getPowerTier());
            newC.setTerritorySize(rebelPixels);
            newC.coreTerritorySize = rebelPixels;

            // Share of the parent lost, capped at 0.9; 500 rebel cells out of 2,000 territory give
            // about 0.25. Rebels get (infantry × ratio × 1.5 + 10,000) × 1.17 infantry and
            // (manpower × ratio × 1.2 + 15,000) × 1.17 manpower, both times rebellionScale. With
            // 100,000 parent infantry and scale 1, that is about 55,550 rebel infantry, while the
            // parent loses about 24,990.
            float ratio = Math.min(0.9f, (float) rebelPixels / (parentCountry.getTerritorySize() + 1));
            float rInf = (parentCountry.getInfantry() * ratio * 1.5f + 10000.0f) * 1.17f;
            float scale = this.rebellionScale;
            long rMan = (long) ((parentCountry.manpower * ratio * 1.2f + 15000.0f) * 1.17f * scale);

            parentCountry.addInfantry(-(long) (parentCountry.getInfantry() * ratio));
            long pMan = parentCountry.manpower;
            parentCountry.manpower = pMan - (long) (pMan * ratio);

            newC.addInfantry((long) (rInf * scale));
            newC.manpower = rMan;

            // The rebels get ratio × the parent's gold plus 100,000, and the parent keeps all of
            // its own gold.
            newC.addGold((long) (parentCountry.getGold() * ratio + 100000.0f));

            ScenarioHost.log.log("GameManager", "Rebellion successful! Stage " + stage +
                    " → Created " + countryName + " with " + rebelPixels + " pixels.");

            // The rebel war is flagged selected and carries the rebel and parent keys and the
            // parent's name. buildSnapshot sends selected as the rebellion flag, and the rebellion
            // check uses it to exempt both sides.
            WarManager.War rw = this.world.declareWar(rgb, parentColorKey, causeKey);
            if (rw != null) {
                rw.selected = true;
                rw.selectedIndex = rgb;
                rw.targetIndex = parentColorKey;
                rw.tag = parentTag;
            }
        } else {
            // No cells moved, so the template registered earlier is removed again.
            this.world.countries.remove(Integer.valueOf(rgb));
        }
    }

    /**
     * Per-frame driver, given the frame time in seconds. It updates player statistics and
     * achievements and runs queued actions outside networked play. It also shifts real-time
     * cooldowns by game speed and queues auto-clicker actions. Outside networked play and pause,
     * it ticks once per gathered second and schedules autosaves.
     */
    public final void update(float delta) {
        long now = System.currentTimeMillis();
        if (this.lastTickTime == 0L) {
            this.lastTickTime = now;
        }
        // Real time since the last frame in milliseconds, never negative and 0 on the first frame.
        long elapsed = Math.max(0L, now - this.lastTickTime);
        this.lastTickTime = now;

        if (!this.paused && this.playerCountry != null && !this.aiOnlyMode) {
            Statistics stats = Statistics.load();
            stats.playTimeSeconds += delta;
            // Play time is saved once pendingSeconds reaches 10 while the statistics are dirty,
            // rather than on every frame.
            if (stats.dirty && (stats.pendingSeconds += delta) >= 10.0f) {
                stats.save();
            }
            Statistics popStats = Statistics.load();
            long totalPopulation = this.playerCountry.getTotalPopulation();
            if (totalPopulation > popStats.maxPopulation) {
                popStats.maxPopulation = totalPopulation;
            }

            CountryHistory history = CountryHistory.getInstance();
            Country player = this.playerCountry;
            // Achievement progress is measured against baselines taken when tracking began, and
            // losses count as 0.
            if (history.tracking && player != null) {
                history.updateProgress("ach_population_boom",
                        Math.max(0L, player.getTotalPopulation() - history.basePopulation));
                history.updateProgress("ach_empire_builder",
                        Math.max(0, player.getTerritorySize() - history.baseTerritory));
                long goldGain = Math.max(0L, player.getGold() - history.baseGold);
                history.updateProgress("ach_gold_hoarder", goldGain);
                history.updateProgress("ach_economic_miracle", goldGain);
                ArrayList<String> researchedTechs = player.researchedTechs;
                if (researchedTechs != null) {
                    history.updateProgress("ach_tech_genius",
                            Math.max(0, researchedTechs.size() - history.baseTechCount));
                }

                GameManager gm = getInstance();
                // Counts the other countries in the player's alliance. A country with the ally
                // flag but no leader name is taken as its own leader, which is how the leader
                // itself gets matched.
                int allyCount = 0;
                if (gm != null && gm.countries != null) {
                    String allianceLeaderName = player.getAllianceLeaderName();
                    if (allianceLeaderName == null && player.isAlly()) {
                        allianceLeaderName = player.getName();
                    }
                    if (allianceLeaderName != null) {
                        for (Country other : gm.countries.values()) {
                            if (other != player && other.isAlly()) {
                                String otherLeader = other.getAllianceLeaderName();
                                if (otherLeader == null) {
                                    otherLeader = other.getName();
                                }
                                if (otherLeader.equals(allianceLeaderName)) {
                                    allyCount++;
                                }
                            }
                        }
                    }
                }
                history.updateProgress("ach_global_alliance", allyCount);

                // Unlocks when the player, outside any alliance, fights at least four distinct
                // enemies in ongoing non-rebellion wars whose combined strength is at least six
                // times the player's. If the player's strength is 0 or less, any positive enemy
                // strength is enough. Example: a player of strength 1,000 needs enemies totalling
                // 6,000.
                CountryHistory.Achievement bulgarianFront = history.findAchievement("ach_bulgarian_front");
                if (bulgarianFront != null && !bulgarianFront.unlocked && gm != null) {
                    WarManager wm = gm.world;
                    if (wm != null && !player.isAlly()) {
                        HashSet<String> enemies = new HashSet<>();
                        String name = player.getName();
                        for (WarManager.War war : (ArrayList<WarManager.War>) wm.wars) {
                            if (war.enabled || war.selected) {
                                continue;
                            }
                            CountryTemplate attacker = (CountryTemplate) war.from;
                            if (attacker != null && war.to != null) {
                                if (name != null && name.equals(attacker.key)) {
                                    enemies.add(war.to.key);
                                    continue;
                                }
                                if (name != null && name.equals(war.to.key)) {
                                    enemies.add(war.from.key);
                                }
                            }
                        }
                        if (enemies.size() >= 4) {
                            int enemyStrength = 0;
                            for (String enemyName : enemies) {
                                Country enemy = gm.countries.get(enemyName);
                                if (enemy != null) {
                                    enemyStrength = enemy.calculateTotalStrength() + enemyStrength;
                                }
                            }
                            int playerStrength = player.calculateTotalStrength();
                            if (playerStrength <= 0 ? enemyStrength > 0 : enemyStrength >= playerStrength * 6) {
                                bulgarianFront.progress = 1L;
                                bulgarianFront.unlocked = true;
                                history.completed.add(bulgarianFront);
                                history.save();
                                ScenarioHost.log.log("AchievementManager",
                                        "BULGARIAN FRONT unlocked! Enemies: " + enemies.size() + " totalEnemyStr="
                                                + enemyStrength + " playerStr=" + playerStrength);
                            }
                        }
                    }
                }
            }

            // Lifetime records for nukes held and puppets controlled, each saved only when the
            // record grows.
            Statistics nukeStats = Statistics.load();
            int nukes = (int) this.playerCountry.getNuclearWeapons();
            if (nukes > nukeStats.maxNukesBuilt) {
                nukeStats.maxNukesBuilt = nukes;
                nukeStats.save();
            }

            int puppets = 0;
            for (Country c : this.countries.values()) {
                if (c.isPuppet && this.playerCountry.getName() != null
                        && this.playerCountry.getName().equals(c.puppetMasterName)) {
                    puppets++;
                }
            }
            Statistics puppetStats = Statistics.load();
            if (puppets > puppetStats.maxPuppetsHeld) {
                puppetStats.maxPuppetsHeld = puppets;
                puppetStats.save();
            }
        }

        // Outside networked play, queued actions run here on every frame, even while paused.
        if (!this.clientMode) {
            ArrayList queued = this.actionQueue.drain();
            if (!queued.isEmpty()) {
                for (InputAction action : (ArrayList<InputAction>) queued) {
                    action.execute(this);
                }
            }
        }

        // Shift running timers so that game speed also applies to real-time cooldowns
        if (elapsed > 0L) {
            // While paused or at speed 0, elapsed stays positive, so end times move forward and
            // the timers stand still. Speed 1 leaves them alone. Speed n > 1 moves them back by (n
            // − 1) × elapsed: 100 ms at speed 3 moves the ends 200 ms earlier, so a 30-second
            // cooldown ends after 10 real seconds.
            if (!this.paused) {
                int speed = this.gameSpeed;
                if (speed != 0) {
                    if (speed > 1) {
                        elapsed = -elapsed * (speed - 1);
                    } else {
                        elapsed = 0L;
                    }
                }
            }
            if (elapsed != 0L) {
                Country player = this.playerCountry;
                if (player != null) {
                    // Only timers still running are shifted; an end time already in the past stays
                    // as it is.
                    if (player.autoclickerActiveEnd > now) {
                        player.autoclickerActiveEnd += elapsed;
                    }
                    if (player.autoclickerCooldownEnd > now) {
                        player.autoclickerCooldownEnd += elapsed;
                    }
                    if (player.diploClickerActiveEnd > now) {
                        player.diploClickerActiveEnd += elapsed;
                    }
                    if (player.diploClickerCooldownEnd > now) {
                        player.diploClickerCooldownEnd += elapsed;
                    }
                    if (player.milClickerActiveEnd > now) {
                        player.milClickerActiveEnd += elapsed;
                    }
                    if (player.milClickerCooldownEnd > now) {
                        player.milClickerCooldownEnd += elapsed;
                    }
                }
                for (Country c : this.countries.values()) {
                    if (c.rebellionCooldownEnd > now) {
                        c.rebellionCooldownEnd += elapsed;
                    }
                }
            }
        }

        // Host in networked play: the auto-clickers advance by a fixed 1/60 s per call and queue
        // actions for processActions. The interval is 1 / (modifier × 30) seconds for the economic
        // clicker, 30 clicks per second at modifier 1, and 1 / (modifier × 20) for the diplomatic
        // one.
        if (this.clientMode && this.isHost && this.playerCountry != null && !this.paused) {
            long clickNow = System.currentTimeMillis();
            Country player = this.playerCountry;
            if (player.autoclickerActiveEnd > clickNow && !player.isAutoclickerPaused) {
                player.autoclickerTickAcc += 0.016666668f;
                float interval = 1.0f / (player.getAutoclickerSpeedModifier() * 30.0f);
                while (this.playerCountry.autoclickerTickAcc >= interval) {
                    this.playerCountry.autoclickerTickAcc -= interval;
                    this.actionQueue.add(new ManualClickAction(0, false, true));
                }
            }
            Country diplomat = this.playerCountry;
            if (diplomat.diploClickerActiveEnd > clickNow && !diplomat.isDiploClickerPaused) {
                diplomat.diploClickerTickAcc += 0.016666668f;
                float interval = 1.0f / (diplomat.getAutoclickerSpeedModifier() * 20.0f);
                while (this.playerCountry.diploClickerTickAcc >= interval) {
                    this.playerCountry.diploClickerTickAcc -= interval;
                    this.actionQueue.add(new ClickDiplomacyAction(0, false));
                }
            }
        }

        // Networked play stops here, because ticks there come from processActions.
        if (this.clientMode) {
            return;
        }
        if (this.paused) {
            return;
        }

        // Local auto-clicker time is gameSpeed × delta. At speed 2 and a 1/60 s frame that adds
        // 0.033 s, about one click per frame at the 1/30 s interval; speed 0 queues nothing.
        if (this.playerCountry != null) {
            long clickNow = System.currentTimeMillis();
            int speed = this.gameSpeed;
            if (speed > 0) {
                Country player = this.playerCountry;
                if (player.autoclickerActiveEnd > clickNow && !player.isAutoclickerPaused) {
                    player.autoclickerTickAcc = speed * delta + player.autoclickerTickAcc;
                    float interval = 1.0f / (player.getAutoclickerSpeedModifier() * 30.0f);
                    while (this.playerCountry.autoclickerTickAcc >= interval) {
                        this.playerCountry.autoclickerTickAcc -= interval;
                        this.actionQueue.add(new ManualClickAction(0, false, true));
                    }
                }
            }
            int diploSpeed = this.gameSpeed;
            if (diploSpeed > 0) {
                Country player = this.playerCountry;
                if (player.diploClickerActiveEnd > clickNow && !player.isDiploClickerPaused) {
                    player.diploClickerTickAcc = diploSpeed * delta + player.diploClickerTickAcc;
                    float interval = 1.0f / (player.getAutoclickerSpeedModifier() * 20.0f);
                    while (this.playerCountry.diploClickerTickAcc >= interval) {
                        this.playerCountry.diploClickerTickAcc -= interval;
                        this.actionQueue.add(new ClickDiplomacyAction(0, false));
                    }
                }
            }
            Country player = this.playerCountry;
            // milClickerActive follows the player's military clicker, and the expiry flag is set
            // once when a running clicker stops.
            if (this.gameSpeed > 0 && player.milClickerActiveEnd > clickNow && !player.isMilClickerPaused) {
                this.milClickerActive = true;
                player.milClickerExpiredNotified = false;
            } else {
                if (this.milClickerActive && !this.playerCountry.milClickerExpiredNotified) {
                    this.playerCountry.milClickerExpiredNotified = true;
                }
                this.milClickerActive = false;
            }
        }

        // One tick of gameSpeed × tributeTickSize days, 10 at speed 2 with the default of 5, fires
        // per gathered second. Only one tick fires per frame. If more than 4 seconds remain after
        // it, the backlog drops to 1, so a long stall does not build up many ticks.
        int speed = this.gameSpeed;
        if (speed > 0) {
            float accumulated = this.tickAccumulator + delta;
            this.tickAccumulator = accumulated;
            if (accumulated >= 1.0f) {
                this.tickAccumulator = accumulated - 1.0f;
                tick(speed * this.tributeTickSize);
                if (this.tickAccumulator > 4.0f) {
                    this.tickAccumulator = 1.0f;
                }
            }
        }

        // The timer counts only unpaused time with no autosave pending, no suspended world and no
        // save in progress; an interval of 0 turns autosave off. When it reaches
        // autosaveIntervalMinutes, the next slot in 0, 1, 2 is chosen and marked pending for
        // autosave().
        int autosaveMinutes = GameSettings.getInstance().autosaveIntervalMinutes;
        WarManager wm = this.world;
        boolean worldSuspended = wm != null && wm.suspended;
        boolean saving = SaveManager.saveInProgress;
        if (autosaveMinutes > 0 && !this.paused && !this.autosavePending && !worldSuspended && !saving
                && (this.autosaveTimer += delta) >= autosaveMinutes * 60.0f) {
            this.autosaveTimer = 0.0f;
            this.autosaveSlot = this.autosaveRotation = (this.autosaveRotation + 1) % 3;
            this.autosavePending = true;
            this.autosaveCounter = 0;
        }
    }

    /**
     * Sets each country's terrain resource multipliers from the scenario's resource map and
     * terrain, then loads the growth map. warManager.name is used as the path prefix, and an empty
     * name makes the whole method do nothing. If resources.png or resources.json is missing or
     * fails to load, no multipliers are set and only the growth map is handled.
     */
    public final void loadResourceMap(WarManager warManager) {
        if (warManager == null)
            return;
        String scenarioPath = warManager.name;
        if (scenarioPath.isEmpty())
            return;

        String resourcesPng = scenarioPath + "resources.png";
        String resourcesJson = scenarioPath + "resources.json";

        ResourceMapManager resourceMap = new ResourceMapManager();
        ArrayList definitions = resourceMap.resources = new ArrayList<>();
        resourceMap.resourcesByColor = new HashMap<>();
        resourceMap.loaded = false;
        FileHandle pngFile = ScenarioHost.findScenario(resourcesPng);
        FileHandle jsonFile = ScenarioHost.findScenario(resourcesJson);

        boolean loaded = false;
        // A parse or image error breaks out of the labelled block with loaded still false.
        readResources:
        if (pngFile.exists() && jsonFile.exists()) {
            try {
                resourceMap.load(jsonFile);
            } catch (Exception e) {
                GameUtil.logFailure(e, new StringBuilder("Failed to parse resources.json: "), ScenarioHost.log,
                        "ResourceMapManager");
                break readResources;
            }
            try {
                Pixmap pixmap = (resourceMap.image = new Pixmap(pngFile));
                resourceMap.width = pixmap.getWidth();
                resourceMap.height = pixmap.getHeight();
            } catch (Exception e) {
                GameUtil.logFailure(e, new StringBuilder("Failed to load resources.png: "), ScenarioHost.log,
                        "ResourceMapManager");
                break readResources;
            }
            resourceMap.loaded = true;
            ScenarioHost.log.log("ResourceMapManager",
                    "Loaded " + definitions.size() + " resource definitions, map " + resourceMap.width + "x"
                            + resourceMap.height);
            loaded = true;
        } else {
            ScenarioHost.log.log("ResourceMapManager", "Resource files not found: " + resourcesPng + " / " + resourcesJson);
        }

        if (!loaded) {
            ScenarioHost.log.log("GameManager",
                    "No resource map data for scenario — using default income");
        }

        if (loaded) {
            HashMap territories = warManager.countries;
            int[][] ownerGrid = warManager.ownerGrid2;
            HashMap<String, Map<String, Float>> countryTerrainBonuses = new HashMap<>();

            if (resourceMap.loaded && resourceMap.image != null) {
                int gridH = ownerGrid.length;
                int gridW = ownerGrid[0].length;
                // Only the overlap of the image and the owner grid is read, so a smaller image
                // leaves the remaining cells without map bonuses.
                int imgW = Math.min(resourceMap.width, gridW);
                int imgH = Math.min(resourceMap.height, gridH);

                HashMap<Integer, String> tagMap = new HashMap<>();
                for (Map.Entry<Integer, CountryTemplate> entry : ((Map<Integer, CountryTemplate>) territories).entrySet()) {
                    tagMap.put(entry.getKey(), entry.getValue().key);
                }

                for (int y = 0; y < imgH; y++) {
                    for (int x = 0; x < imgW; x++) {
                        String tag = tagMap.get(ownerGrid[y][x]);
                        if (tag == null)
                            continue;

                        int pixel = resourceMap.image.getPixel(x, y);

                        // Pixmap.getPixel returns RGBA8888, so the top three bytes are red, green
                        // and blue.
                        int r = pixel >>> 24 & 255;
                        int g = pixel >>> 16 & 255;
                        int b = pixel >>> 8 & 255;

                        ResourceMapManager.ResourceEntry resEntry =
                                (ResourceMapManager.ResourceEntry) resourceMap.resourcesByColor.get(r << 16 | g << 8 | b);

                        // A colour without an exact entry takes the nearest defined colour by
                        // squared RGB distance, accepted only below 675. Being 14 off in each
                        // channel (588) still matches, while 15 off in each (675) does not.
                        if (resEntry == null) {
                            int bestDist = Integer.MAX_VALUE;
                            for (ResourceMapManager.ResourceEntry e
                                    : (ArrayList<ResourceMapManager.ResourceEntry>) resourceMap.resources) {
                                int dr = r - (e.color >> 16 & 255);
                                int dg = g - (e.color >> 8 & 255);
                                int db = b - (e.color & 255);
                                int dist = db * db + (dg * dg + dr * dr);
                                if (dist < bestDist) {
                                    bestDist = dist;
                                    resEntry = e;
                                }
                            }
                            if (resEntry == null || bestDist >= 675) {
                                resEntry = null;
                            }
                        }

                        if (resEntry == null)
                            continue;

                        // Each country keeps the highest richness seen for each resource across
                        // its cells.
                        countryTerrainBonuses
                                .computeIfAbsent(tag, k -> new HashMap<>())
                                .merge(resEntry.name, resEntry.richness, Math::max);
                    }
                }

                for (Map.Entry<String, Map<String, Float>> ce : countryTerrainBonuses.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(ce.getKey()).append(": ");
                    for (Map.Entry<String, Float> re : ce.getValue().entrySet()) {
                        sb.append(re.getKey()).append("=").append(String.format("%.1f", re.getValue())).append(" ");
                    }
                    ScenarioHost.log.log("ResourceMapManager", sb.toString().trim());
                }
            }

            // The image is needed only for this pass and is disposed right after it.
            Pixmap image = resourceMap.image;
            if (image != null) {
                image.dispose();
                resourceMap.image = null;
            }

            TerrainManager terrainMgr = warManager.mapData;
            // Counts, per owner colour, the cells on terrain whose lower-cased name contains a
            // keyword. One terrain feeds several resources, and a name matching several keywords
            // adds to each of them.
            if (terrainMgr != null && terrainMgr.loaded) {
                int[][] terrainGrid = warManager.ownerGrid2;
                int gridH = terrainGrid.length;
                int gridW = 0;
                if (gridH > 0) {
                    gridW = terrainGrid[0].length;
                }

                HashMap<Integer, Map<String, Integer>> colorTerrainCounts = new HashMap<>();
                for (int y = 0; y < gridH; y++) {
                    for (int x = 0; x < gridW; x++) {
                        int colorKey = terrainGrid[y][x];
                        if (colorKey == -1)
                            continue;
                        String terrainName = terrainMgr.getTerrainAt(x, y).name;
                        String typeName = terrainName != null ? terrainName.toLowerCase() : "";
                        Map<String, Integer> cnt = colorTerrainCounts.computeIfAbsent(colorKey,
                                k -> new HashMap<>());

                        if (typeName.contains("desert")) {
                            cnt.merge("oil", 1, Integer::sum);
                        }

                        if (typeName.contains("forest") || typeName.contains("woods")
                                || typeName.contains("jungle")) {
                            cnt.merge("wood", 1, Integer::sum);
                            cnt.merge("rubber", 1, Integer::sum);
                        }

                        if (typeName.contains("mountain") || typeName.contains("highland")) {
                            cnt.merge("iron", 1, Integer::sum);
                            cnt.merge("coal", 1, Integer::sum);
                            cnt.merge("copper", 1, Integer::sum);
                            cnt.merge("gold", 1, Integer::sum);
                            cnt.merge("stone", 1, Integer::sum);
                            cnt.merge("uranium", 1, Integer::sum);
                        }

                        if (typeName.contains("hill")) {
                            cnt.merge("coal", 1, Integer::sum);
                            cnt.merge("copper", 1, Integer::sum);
                            cnt.merge("aluminum", 1, Integer::sum);
                        }

                        if (typeName.contains("marsh") || typeName.contains("swamp")
                                || typeName.contains("shallows")) {
                            cnt.merge("oil", 1, Integer::sum);
                            cnt.merge("rubber", 1, Integer::sum);
                        }

                        if (typeName.contains("steppe") || typeName.contains("grassland")
                                || typeName.contains("farm")) {
                            cnt.merge("wheat", 1, Integer::sum);
                        }

                        if (typeName.contains("wasteland") || typeName.contains("scorched")
                                || typeName.contains("ruin")) {
                            cnt.merge("uranium", 1, Integer::sum);
                        }
                    }
                }

                for (Map.Entry<Integer, Map<String, Integer>> colorEntry : colorTerrainCounts.entrySet()) {
                    CountryTemplate territory = (CountryTemplate) warManager.countries.get(colorEntry.getKey());
                    if (territory == null)
                        continue;
                    Map<String, Float> existing = countryTerrainBonuses.computeIfAbsent(territory.key,
                            k -> new HashMap<>());
                    for (Map.Entry<String, Integer> termEntry : colorEntry.getValue().entrySet()) {
                        // Counts under 100 give nothing. Above that the bonus is count / 1500, up
                        // to 2, merged with the resource-map bonus by maximum. Example: 600
                        // mountain cells give 0.4 for iron, coal, copper, gold, stone and uranium.
                        if (termEntry.getValue().intValue() >= 100) {
                            float bonus = Math.min(2.0f, termEntry.getValue().intValue() / 1500.0f);
                            existing.merge(termEntry.getKey(), bonus, Math::max);
                        }
                    }
                }
            }

            // Every country gets a multiplier for each key: 1 + 0.3 × bonus, up to 3 (a bonus of 2
            // gives 1.6), or 0.5 for a resource with no source on its land.
            String[] RESOURCE_KEYS = { "iron", "coal", "oil", "wood", "gold",
                    "uranium", "stone", "wheat", "copper", "aluminum", "rubber" };
            ConcurrentHashMap<String, Country> countries = this.countries;
            for (Map.Entry<String, Country> entry : countries.entrySet()) {
                String tag = entry.getKey();
                Country c = entry.getValue();
                Map<String, Float> bonuses = countryTerrainBonuses.get(tag);

                HashMap<String, Float> multipliers = new HashMap<>();
                for (int i5 = 0; i5 < RESOURCE_KEYS.length; i5++) {
                    String resource = RESOURCE_KEYS[i5];
                    float bonusValue = (bonuses != null && bonuses.containsKey(resource))
                            ? bonuses.get(resource)
                            : 0.0f;
                    if (bonusValue > 0) {
                        multipliers.put(resource, Math.min(3.0f, bonusValue * 0.3f + 1.0f));
                    } else {
                        multipliers.put(resource, 0.5f);
                    }
                }

                c.setTerrainResourceMultipliers(multipliers);

                StringBuilder sb = new StringBuilder(tag).append(" terrain resources: ");
                for (Map.Entry<String, Float> me : multipliers.entrySet()) {
                    if (me.getValue() > 0) {
                        sb.append(me.getKey()).append("=").append(String.format("%.1f", me.getValue())).append("x ");
                    }
                }
                ScenarioHost.log.log("GameManager", sb.toString().trim());
            }

            ScenarioHost.log.log("GameManager",
                    "Applied terrain resource bonuses for " + countries.size() + " countries");
        }

        // Growth files are named after the path's last folder: for "scenarios/europe/" they are
        // "scenarios/europe/europe_growth.png" and "scenarios/europe/europe_growth_data.txt". The
        // growth map loads only once; if one already exists, it is just recalculated.
        String growthPath = warManager.name;
        if (!growthPath.isEmpty()) {
            String clean = growthPath;
            if (clean.endsWith("/"))
                clean = clean.substring(0, clean.length() - 1);
            String scenarioFolder = clean.substring(clean.lastIndexOf('/') + 1);
            String growthPng = growthPath + scenarioFolder
                    + "_growth.png";
            String growthData = growthPath + scenarioFolder
                    + "_growth_data.txt";
            if (this.growthMap == null && !(this.growthMap = new GrowthMapManager()).load(growthPng, growthData)) {
                ScenarioHost.log.log("GameManager", "No growth map for scenario — all countries get 100% growth");
                this.growthMap = null;
            } else {
                this.recalculateGrowth(warManager);
            }
        }
    }

    /**
     * Grants every technology from an epoch earlier than the start year's that the country's tag
     * is allowed, applying each upgrade once. Ids already researched are skipped, so repeated
     * calls add only what is missing. The list is created if the country has none.
     */
    public final void applyTechnologies(Country country) {
        int currentEpoch = Technology.getEpochByYear(this.startYear);
        if (country.researchedTechs == null) {
            country.researchedTechs = new ArrayList<>();
        }
        for (Technology tech : Technology.ALL_TECHNOLOGIES) {
            if (tech.epoch < currentEpoch && tech.isCountryAllowed(country.getTag())
                    && !country.researchedTechs.contains(tech.id)) {
                country.researchedTechs.add(tech.id);
                country.applyTechUpgrade(tech.id);
            }
        }
    }

    /**
     * Starts, spreads, runs and ends epidemics over the given days. Networked clients do nothing
     * here. With epidemics off, or in host-only mode, every call clears each country's epidemic
     * and pending flags instead.
     */
    public final void updateEpidemics(int days) {
        if (this.clientMode) {
            return;
        }
        if (this.epidemicsEnabled && !this.hostOnly) {
            for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
                Country c = entry.getValue();
                // The cooldown counts down in days, not ticks.
                if (c.epidemicCooldownTicksLeft > 0) {
                    c.epidemicCooldownTicksLeft -= days;
                }

                // A country with more than 150 core cells, no epidemic and no cooldown breaks out
                // with chance days × 5.5e-5 × severity scale; 5 days at scale 0.5 give about
                // 0.014% per tick.
                if (this.epidemicsEnabled && !c.hasEpidemic && c.coreTerritorySize > 150
                        && c.epidemicCooldownTicksLeft <= 0
                        && this.random.nextFloat() < days * 5.5e-5f * this.epidemicSeverityScale) {
                    c.hasEpidemic = true;
                    c.epidemicEventNotified = false;

                    boolean isPlayerCountry;
                    if (this.aiOnlyMode && (c == this.playerCountry || entry.getKey().equals(this.playerCountryTag))) {
                        isPlayerCountry = false;
                    } else {
                        if (!this.aiPlayerLevels.isEmpty()) {
                            isPlayerCountry = this.aiPlayerLevels.containsKey(entry.getKey());
                        } else {
                            isPlayerCountry = (c == this.playerCountry);
                        }
                    }

                    // Only human-controlled countries get the start flag set; AI countries have it
                    // cleared.
                    if (isPlayerCountry) {
                        c.epidemicStartPending = true;
                    } else {
                        c.epidemicStartPending = false;
                    }

                    // Length is a draw from nextIntInRange(40, 144) times the scale, at least 1.
                    // Total severity is 0.025 to 0.1 times the scale, spread evenly over the
                    // ticks. maxManpowerDrained caps total deaths at that share of the population:
                    // 1,000,000 people and a total of 0.05 allow at most 50,000.
                    c.epidemicTicksLeft = Math.max(1,
                            (int) (this.random.nextIntInRange(40, 144) * this.epidemicSeverityScale));

                    float totalSev = (this.random.nextFloat() * 0.075f + 0.025f) * this.epidemicSeverityScale;
                    c.totalEpidemicSeverity = totalSev;
                    c.epidemicSeverity = totalSev / c.epidemicTicksLeft;

                    c.maxManpowerDrained = (long) (c.getTotalPopulation() * totalSev);
                    c.currentManpowerDrained = 0;
                    c.totalGoldLostToEpidemic = 0;

                    ScenarioHost.log.log("GameManager",
                            "EPIDEMIC START in " + entry.getKey()
                                    + " for " + c.epidemicTicksLeft
                                    + " ticks. Severity: " + c.epidemicSeverity);
                }

                if (c.hasEpidemic) {
                    // Cure speed shortens the epidemic: ticksLeft falls by (cure × 5 + 1) × days,
                    // truncated. A cure multiplier of 0.2 and 5 days remove 10 per tick.
                    float cureRate = c.getEffectiveCureSpeedMultiplier() * 5.0f + 1.0f;
                    float elapsedDays = days;
                    c.epidemicTicksLeft -= (int) (cureRate * elapsedDays);

                    if (c.epidemicTicksLeft > 0) {
                        // Spread chance per tick is per-tick severity × 40 × days × scale.
                        // Example: 0.0005 × 40 × 5 × 0.5 = 0.05.
                        float spreadChance = c.epidemicSeverity * 40.0f * elapsedDays * this.epidemicSeverityScale;
                        if (this.random.nextFloat() < spreadChance) {
                            String targetTag = null;
                            boolean isLandNeighbor = false;

                            if (this.world != null) {
                                int colorKey = this.world.findIdByName(c.getName());
                                if (colorKey != -1) {
                                    Set<Integer> neighbors = this.world.getBorderSet(colorKey);
                                    // 80% of spreads go to a random land neighbour from the border
                                    // set. Otherwise, or when there are no neighbours, the target
                                    // is any random country. Picking the source itself does
                                    // nothing.
                                    if (!neighbors.isEmpty() && this.random.nextFloat() < 0.8f) {
                                        int target = this.random.nextInt(neighbors.size());
                                        int idx = 0;
                                        for (Integer n : neighbors) {
                                            if (idx == target) {
                                                CountryTemplate nt = this.world.getNation(n);
                                                if (nt != null) {
                                                    targetTag = nt.key;
                                                    isLandNeighbor = true;
                                                }
                                                break;
                                            }
                                            idx++;
                                        }
                                    }
                                }
                            }

                            if (targetTag == null) {
                                List<String> keys = new ArrayList<>(
                                        ((Map<String, Country>) this.countries).keySet());
                                if (!keys.isEmpty()) {
                                    targetTag = keys.get(this.random.nextInt(keys.size()));
                                    isLandNeighbor = false;
                                }
                            }

                            if (targetTag != null && !targetTag.equals(entry.getKey())) {
                                Country targetCs = this.countries.get(targetTag);

                                if (targetCs != null && !targetCs.hasEpidemic && targetCs.epidemicCooldownTicksLeft <= 0) {
                                    // Human targets get a warning instead of an infection. The
                                    // shown chance is 50–79 × scale from a land neighbour and
                                    // 15–34 × scale from elsewhere, and the actual chance is half
                                    // the shown one. A warning already pending is left unchanged.
                                    boolean targetIsPlayer = this.aiPlayerLevels.containsKey(targetTag)
                                            || (this.playerCountry != null
                                                    && targetTag.equals(this.playerCountry.getName()));

                                    if (targetIsPlayer) {
                                        if (!targetCs.epidemicWarningPending) {
                                            targetCs.epidemicWarningPending = true;
                                            targetCs.epidemicSourceCountry = entry.getKey();
                                            targetCs.isEpidemicSourceNeighbor = isLandNeighbor;

                                            if (isLandNeighbor) {
                                                targetCs.displayInfectionChance = (this.random.nextInt(30) + 50.0f)
                                                        * this.epidemicSeverityScale;
                                            } else {
                                                targetCs.displayInfectionChance = (this.random.nextInt(20) + 15.0f)
                                                        * this.epidemicSeverityScale;
                                            }
                                            targetCs.actualInfectionChance = targetCs.displayInfectionChance / 2.0f;

                                            LayoutUtil.appendAndLog(
                                                    new StringBuilder("EPIDEMIC WARNING for Player from "),
                                                    entry.getKey(), ScenarioHost.log, "GameManager");
                                        }
                                    } else {
                                        // AI targets are infected at once, with the same random
                                        // length and severity as a fresh outbreak.
                                        targetCs.hasEpidemic = true;
                                        targetCs.epidemicEventNotified = false;
                                        targetCs.epidemicStartPending = false;
                                        targetCs.epidemicTicksLeft = Math.max(1,
                                                (int) (this.random.nextIntInRange(40, 144) * this.epidemicSeverityScale));

                                        float ts = (this.random.nextFloat() * 0.075f + 0.025f)
                                                * this.epidemicSeverityScale;
                                        targetCs.totalEpidemicSeverity = ts;
                                        targetCs.epidemicSeverity = ts / targetCs.epidemicTicksLeft;
                                        targetCs.maxManpowerDrained = (long) (targetCs.getTotalPopulation() * ts);
                                        targetCs.currentManpowerDrained = 0;
                                        targetCs.totalGoldLostToEpidemic = 0;

                                        LayoutUtil.appendAndLog(
                                                LayoutUtil.concat("EPIDEMIC SPREAD to AI: ", targetTag, " from "),
                                                entry.getKey(), ScenarioHost.log, "GameManager");
                                    }
                                }
                            }
                        }
                    }

                    // Deaths per tick are population × per-tick severity × days × (1 − cure
                    // progress), capped so the total stays within maxManpowerDrained. Manpower
                    // loses one tenth of the deaths and never goes below 0.
                    float growthFactor = c.epidemicSeverity * elapsedDays;
                    float drainFactor = (1.0f - c.getCureProgress()) * growthFactor;
                    long deaths = (long) (c.getTotalPopulation() * drainFactor);

                    if (c.currentManpowerDrained + deaths > c.maxManpowerDrained) {
                        deaths = c.maxManpowerDrained - c.currentManpowerDrained;
                    }

                    if (deaths > 0) {
                        c.totalCasualties += deaths;
                        long manpowerDeaths = deaths / 10;
                        if (c.manpower > manpowerDeaths) {
                            c.manpower -= manpowerDeaths;
                        } else {
                            c.manpower = 0;
                        }
                        c.currentManpowerDrained += deaths;
                    }

                    // At the end a cooldown of 500 days starts, 100 ticks at 5 days each. A human
                    // country also gets a summary flag and adds to the survived-epidemics
                    // statistic.
                    if (c.epidemicTicksLeft <= 0) {
                        c.hasEpidemic = false;

                        boolean playerCountry;
                        if (this.aiOnlyMode && (c == this.playerCountry || entry.getKey().equals(this.playerCountryTag))) {
                            playerCountry = false;
                        } else {
                            if (!this.aiPlayerLevels.isEmpty()) {
                                playerCountry = this.aiPlayerLevels.containsKey(entry.getKey());
                            } else {
                                playerCountry = (c == this.playerCountry);
                            }
                        }

                        if (playerCountry) {
                            c.epidemicSummaryPending = true;
                            Statistics globalStats = Statistics.load();
                            globalStats.epidemicsSurvived++;
                            globalStats.save();
                        }
                        c.epidemicCooldownTicksLeft = 500;
                        LayoutUtil.appendAndLog(new StringBuilder("EPIDEMIC END in "), entry.getKey(),
                                ScenarioHost.log, "GameManager");
                    }
                }
            }
            return;
        }
        for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
            Country c = entry.getValue();
            c.hasEpidemic = false;
            c.epidemicTicksLeft = 0;
            c.epidemicWarningPending = false;
            c.epidemicStartPending = false;
        }
    }

    /**
     * Counts every other country, minus those this one holds a negative relation toward that still
     * exist; geography plays no part. Example: 40 countries and 3 hostile relations give 36. The
     * result is never below 0.
     */
    public final int countNonHostileNeighbors(Country country) {
        ConcurrentHashMap<String, Country> allCountries = this.countries;
        int count = allCountries.size() - 1;
        for (Map.Entry<String, Integer> relEntry : country.getAiRelations().entrySet()) {
            if (relEntry.getValue().intValue() < 0 && allCountries.containsKey(relEntry.getKey())) {
                --count;
            }
        }
        return Math.max(0, count);
    }

    /**
     * Builds the state sent to clients for one tick. New countries, renames and territory deltas
     * are drained here, so each appears in exactly one snapshot.
     */
    public final WorldStateSnapshot buildSnapshot(int tick) {
        WorldStateSnapshot snapshot = new WorldStateSnapshot();
        snapshot.tickNumber = tick;
        snapshot.gameDays = this.gameDays;

        synchronized (this.pendingNewCountries) {
            snapshot.newCountries.addAll(this.pendingNewCountries);
            this.pendingNewCountries.clear();
        }
        synchronized (this.pendingRenames) {
            snapshot.renamedCountries.putAll(this.pendingRenames);
            this.pendingRenames.clear();
        }

        for (Map.Entry<String, Country> entry : this.countries.entrySet()) {
            snapshot.countries.add(entry.getValue().toSnapshot());
        }

        WarManager wm = this.world;
        if (wm != null) {
            for (WarManager.War war : (ArrayList<WarManager.War>) wm.wars) {
                WorldStateSnapshot.WarSnapshot ws = new WorldStateSnapshot.WarSnapshot();
                ws.uniqueId = war.uniqueId;
                ws.attackerColorKey = war.from.id;
                ws.defenderColorKey = war.to.id;
                // War fields are sent under the snapshot's names: enabled as finished, hovered as
                // attackerWon, and selected as the rebellion flag.
                ws.progress = war.speed;
                ws.finished = war.enabled;
                ws.attackerWon = war.hovered;
                ws.ceasefireActive = war.ceasefireActive;
                ws.peaceOffered = war.peaceOffered;
                ws.ceasefireTimer = war.ceasefireTimer;
                ws.ceasefireStatus = war.ceasefireStatus;
                ws.ceasefireFadeTimer = war.ceasefireFadeTimer;
                ws.isRebellion = war.selected;
                ws.rebelColorKey = war.selectedIndex;
                ws.parentColorKey = war.targetIndex;
                ws.originalParentName = war.tag;
                ws.attackerCasualties = war.attackerCasualties;
                ws.defenderCasualties = war.defenderCasualties;
                ws.attackerEquipLoss = war.attackerEquipLoss;
                ws.defenderEquipLoss = war.defenderEquipLoss;
                snapshot.wars.add(ws);
            }

            for (CombatModifier ex : (ArrayList<CombatModifier>) this.world.waves) {
                WorldStateSnapshot.WaveSnapshot es = new WorldStateSnapshot.WaveSnapshot();
                // CombatModifier fields map by position: width and height carry the owner and
                // enemy colours, and maxSpeed carries the maximum radius.
                es.centerX = ex.startX;
                es.centerY = ex.startY;
                es.ownerColor = ex.width;
                es.enemyColor = ex.height;
                es.radius = ex.radius;
                es.maxRadius = ex.maxSpeed;
                es.strength = ex.strength;
                es.age = ex.time;
                es.maxAge = ex.duration;
                es.isNaval = ex.isNaval;
                snapshot.activeWaves.add(es);
            }

            for (PathAgent ship : (ArrayList<PathAgent>) this.world.effects) {
                WorldStateSnapshot.ShipSnapshot ss = new WorldStateSnapshot.ShipSnapshot();
                ss.id = ship.id;
                ss.ownerColorKey = ship.ownerColor;
                ss.targetColorKey = ship.teamColor;
                ss.x = ship.posX;
                ss.y = ship.posY;
                ss.graceTimer = ship.lifeTimer;
                snapshot.ships.add(ss);
            }

            for (WarManager.ClickMarker cm : (CopyOnWriteArrayList<WarManager.ClickMarker>) this.world.armies) {
                WorldStateSnapshot.FortificationSnapshot fs = new WorldStateSnapshot.FortificationSnapshot();
                fs.x = cm.x;
                fs.y = cm.y;
                fs.ownerColorKey = cm.ownerColorKey;
                fs.clicks = cm.clicks;
                fs.demolishTimer = cm.demolishTimer;
                fs.planned = cm.planned;
                fs.plannedClicks = cm.plannedClicks;
                fs.building = cm.building;
                fs.buildTimer = cm.buildTimer;
                snapshot.fortifications.add(fs);
            }

            for (WarManager.Launcher s : (CopyOnWriteArrayList<WarManager.Launcher>) this.world.clickMarkersFallback) {
                WorldStateSnapshot.SiloSnapshot ss = new WorldStateSnapshot.SiloSnapshot();
                ss.x = s.x;
                ss.y = s.y;
                ss.ownerColorKey = s.ownerColorKey;
                ss.clicks = s.clicks;
                ss.demolishTimer = s.demolishTimer;
                ss.reloadTimer = s.reloadTimer;
                ss.launchesUsed = s.launchesUsed;
                snapshot.missileSilos.add(ss);
            }

            for (WarManager.Cannon aa : (CopyOnWriteArrayList<WarManager.Cannon>) this.world.bases) {
                WorldStateSnapshot.AirDefenseSnapshot as = new WorldStateSnapshot.AirDefenseSnapshot();
                as.x = aa.x;
                as.y = aa.y;
                as.ownerColorKey = aa.ownerColorKey;
                as.clicks = aa.clicks;
                as.demolishTimer = aa.demolishTimer;
                as.reloadTimer = aa.reloadTimer;
                snapshot.airDefenses.add(as);
            }

            WarManager landWorld = this.world;
            ArrayList<WorldStateSnapshot.TerritoryDelta> landDeltas = new ArrayList<>();
            // Both delta queues are polled until empty, and each counter is lowered once per delta
            // taken so it matches its queue.
            while (true) {
                WorldStateSnapshot.TerritoryDelta delta = landWorld.deltaQueue.poll();
                if (delta == null) {
                    break;
                }
                landDeltas.add(delta);
                landWorld.deltaCount.decrementAndGet();
            }
            snapshot.territoryDeltas = landDeltas;

            WarManager navalWorld = this.world;
            ArrayList<WorldStateSnapshot.TerritoryDelta> navalDeltas = new ArrayList<>();
            while (true) {
                WorldStateSnapshot.TerritoryDelta delta = navalWorld.deltaQueueB.poll();
                if (delta == null) {
                    break;
                }
                navalDeltas.add(delta);
                navalWorld.deltaCounterB.decrementAndGet();
            }
            snapshot.navalTerritoryDeltas = navalDeltas;

            // Templates are indexed by name so each country snapshot can get its current and
            // original cell counts.
            HashMap<String, CountryTemplate> byTag = new HashMap<>();
            for (CountryTemplate t : (Collection<CountryTemplate>) this.world.countries.values()) {
                byTag.put(t.key, t);
            }

            for (WorldStateSnapshot.CountrySnapshot cs : snapshot.countries) {
                CountryTemplate t = byTag.get(cs.name);
                if (t != null) {
                    cs.currentPixels = t.pixels;
                    cs.originalPixels = t.originalPixels;
                }
            }

            snapshot.humanPlayerColors = new ArrayList<>(this.world.humanColors);
        }

        AiController brain = this.aiBrain;
        if (brain != null) {
            snapshot.aiBrainGameTick = brain.tick;
        }
        return snapshot;
    }

    /**
     * Performs a pending autosave into the slot that update chose. The title is "Autosave N —
     * country", with N counted from 1 and the localized country name. The pending flag is cleared
     * even when there is no world to save.
     */
    public final void autosave() {
        if (!this.autosavePending)
            return;
        ScenarioHost.log.log("GameManager",
                "AUTOSAVE triggered! Slot=" + this.autosaveSlot);
        int slot = this.autosaveSlot;
        if (slot < 0 || slot > 2) {
            slot = 0;
        }
        GameManager gm = getInstance();
        if (gm != null && gm.world != null) {
            String name = LayoutUtil.prefixed(slot, "autosave_");
            String humanReadableName;
            Country pc = gm.playerCountry;
            if (pc != null) {
                humanReadableName = LanguageManager.getCountryName(pc.getName());
                if (humanReadableName == null)
                    humanReadableName = pc.getName();
            } else {
                humanReadableName = "Save";
            }
            String tFmt = LanguageManager.get("autosave_slot");
            if (tFmt == null || tFmt.equals("autosave_slot"))
                tFmt = "Autosave {0}";
            String title =
                    tFmt.replace("{0}", String.valueOf(slot + 1)) + " — " + humanReadableName;
            ScenarioHost.log.log("SaveManager", "Autosaving to slot: " + name);
            SaveManager.saveGame(slot, name, title, true);
        }
        this.autosavePending = false;
        this.autosaveCounter = 0;
    }

    /**
     * The tech tree read from upgrades_config.json, or null when the scenario has none.
     */
    public final TechTree getRuleset() {
        return this.techTree;
    }

    /**
     * Case-insensitive search by scenario tag rather than by map key. It returns the first match
     * in map iteration order, or null.
     */
    public final Country findByTag(String tag) {
        if (tag == null)
            return null;
        for (Country c : this.countries.values()) {
            String countryTag = c.getTag();
            if (countryTag != null && countryTag.equalsIgnoreCase(tag)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Same calendar rule as formatDate, but the start year is not clamped.
     */
    public final int getGameYear() {
        Calendar cal = new GregorianCalendar(this.startYear, Calendar.JANUARY, 1);
        cal.add(Calendar.DAY_OF_YEAR, this.gameDays - 1);
        return cal.get(Calendar.YEAR);
    }

    /**
     * {@link #getGameYear}, worked out again only when the day or the start year changed: image
     * and text lookups ask for the year on every draw.
     */
    public final int currentYear() {
        int days = this.gameDays, start = this.startYear;
        // The initial cached day of Integer.MIN_VALUE makes the first call compute the year.
        if (days != yearCacheDays || start != yearCacheStart) {
            yearCacheValue = getGameYear();
            yearCacheStart = start;
            yearCacheDays = days;
        }
        return yearCacheValue;
    }

    /** Day, start year and result of the last {@link #currentYear} computation. */
    private int yearCacheDays = Integer.MIN_VALUE, yearCacheStart, yearCacheValue;

    public final int getGameDays() {
        return this.gameDays;
    }

    public final Selection getSelection() {
        return this.selection;
    }

    public final int getGameSpeed() {
        return this.gameSpeed;
    }

    public final Country getPlayerCountry() {
        return this.playerCountry;
    }

    public final PlayerState getPlayerLevels() {
        return this.playerState;
    }

    /** Same as {@link #getPlayerLevels}. */
    public final PlayerState getPlayerState() {
        return getPlayerLevels();
    }

    public final WarManager getWorld() {
        return this.world;
    }

    public final ConcurrentHashMap<String, Country> getCountries() {
        return this.countries;
    }

    /**
     * Tells whether a country key is human controlled. With no registered players only the local
     * player's name counts; otherwise membership in aiPlayerLevels decides.
     */
    public final boolean isHost(String id) {
        if (this.aiPlayerLevels.isEmpty()) {
            Country player = this.playerCountry;
            return player != null && player.getName() != null && player.getName().equals(id);
        }
        return this.aiPlayerLevels.containsKey(id);
    }

    public final boolean isAiOnlyMode() {
        return this.aiOnlyMode;
    }

    public final boolean isHostOnly() {
        return this.hostOnly;
    }

    /**
     * Loads per-scenario rules before play: the start year, technologies and custom resources from
     * upgrades_config.json, government forms from governments_config.json, and formables.
     * Government forms and the start year reset first. totalPixels is taken from the map attached
     * at call time, so the map must be attached beforehand. A null or empty path loads only the
     * default technologies.
     */
    public final void loadScenario(String scenarioPath) {
        GovernmentForm.resetToDefaults();
        FileHandle scenarioFile = null;
        this.techTree = null;
        this.formCatalog = null;
        this.startYear = 1;
        this.totalPixels = countTotalPixels(this.world);

        if (scenarioPath == null || scenarioPath.isEmpty()) {
            Technology.loadDefaultTechnologies();
            return;
        }

        try {
            // A language-specific scenario file takes precedence over scenario.txt.
            String[] candidates = {
                    "scenario_" + LanguageManager.getLanguageSuffix() + ".txt",
                    "scenario.txt"
            };

            for (String candidate : candidates) {
                FileHandle candidateHandle = ScenarioHost.findScenario(scenarioPath + candidate);
                // A language file left empty (a clone writes them so) overrides nothing.
                if (candidateHandle.exists() && candidateHandle.length() == 0) continue;
                if (candidateHandle.exists()) {
                    scenarioFile = candidateHandle;
                    break;
                }
            }

            if (scenarioFile != null) {
                // Carriage returns and a byte-order mark are removed before splitting into lines.
                // Keys are lower-cased, only the first "year=" line counts, and an unparsable
                // value keeps year 1.
                String[] lines = scenarioFile.readString("UTF-8").replace("\r", "").replace("\ufeff", "").split("\n");
                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    if (line.isEmpty() || line.startsWith("//") || line.startsWith("#"))
                        continue;
                    int eq = line.indexOf('=');
                    if (eq >= 0) {
                        String key = line.substring(0, eq).trim().toLowerCase();
                        String val = line.substring(eq + 1).trim();
                        if ("year".equals(key)) {
                            try {
                                this.startYear = Integer.parseInt(val);
                            } catch (NumberFormatException e) {
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            GameUtil.logFailure(e, new StringBuilder("Failed to parse scenarioStartYear: "), ScenarioHost.log,
                    "GameManager");
        }

        try {
            FileHandle upgradeFile = ScenarioHost.findScenario(scenarioPath + "upgrades_config.json");
            if (upgradeFile.exists()) {
                Json json = new Json();
                GovernmentForm.registerSerializer(json);
                // The government serializer is registered so the config can contain government
                // forms.
                this.techTree = json.fromJson(TechTree.class, upgradeFile);
                ScenarioHost.log.log("GameManager", "Loaded custom upgrades config from: " + upgradeFile.path());
                if (this.techTree != null && this.techTree.customResourcesList != null) {
                    ResourceEconomy economy = ResourceEconomy.getInstance();
                    for (String res : this.techTree.customResourcesList) {
                        economy.registerResource(res);
                    }
                }
            }
        } catch (Exception e) {
            ScenarioHost.log.error("GameManager", "Failed to load upgrades config for scenario", e);
        }

        // Custom technologies replace the global list entirely. Null lists become empty ones, so
        // later iteration over them does not fail.
        if (this.techTree != null && this.techTree.technologies != null && !this.techTree.technologies.isEmpty()) {
            Technology.ALL_TECHNOLOGIES.clear();
            for (Technology tech : this.techTree.technologies) {
                if (tech.prerequisites == null)
                    tech.prerequisites = new ArrayList<>();
                if (tech.unlockedUpgrades == null)
                    tech.unlockedUpgrades = new ArrayList<>();
                if (tech.forbiddenCountries == null)
                    tech.forbiddenCountries = new ArrayList<>();
                if (tech.allowedCountries == null)
                    tech.allowedCountries = new ArrayList<>();
                Technology.ALL_TECHNOLOGIES.add(tech);
            }
            ScenarioHost.log.log("GameManager",
                    "Loaded " + Technology.ALL_TECHNOLOGIES.size() + " custom technologies from upgrades_config.json");
        } else {
            Technology.loadDefaultTechnologies();
        }

        try {
            FileHandle govFile = ScenarioHost.findScenario(scenarioPath + "governments_config.json");
            if (govFile.exists()) {
                Json chartJson = new Json();
                GovernmentForm.registerSerializer(chartJson);
                this.formCatalog = chartJson.fromJson(FormCatalog.class, govFile);
                ScenarioHost.log.log("GameManager", "Loaded custom governments config from: " + govFile.path());

                // The registry is reset before custom forms are added, so forms from a previous
                // scenario do not carry over.
                GovernmentForm.resetRegistry();

                if (this.formCatalog.forms != null) {
                    for (Map.Entry<String, FormCatalog.FormSettings> entry : this.formCatalog.forms.entrySet()) {
                        String fName = entry.getKey();
                        FormCatalog.FormSettings fData = entry.getValue();
                        boolean isVanilla = false;
                        for (GovernmentForm g : GovernmentForm.getDefaultForms()) {
                            if (g.name().equals(fName)) {
                                isVanilla = true;
                                break;
                            }
                        }
                        // Names not among the default forms become new custom forms with their
                        // limits, colour, icon and names.
                        if (!isVanilla) {
                            GovernmentForm.Regime r = GovernmentForm.Regime.fromString(fData.regime);
                            GovernmentForm custom = new GovernmentForm(fName,
                                    fData.displayName != null ? fData.displayName : fName, r,
                                    fData.minTaxes, fData.maxTaxes, fData.minMilitarySpending,
                                    fData.maxMilitarySpending, fData.minConscription, fData.maxConscription);
                            custom.displayNameRU = fData.displayNameRU;
                            custom.colorHex = fData.colorHex;
                            custom.iconName = fData.iconName;
                            GovernmentForm.registerCustomForm(custom);
                        }
                    }

                    // Unknown names in activeFormKeys are skipped.
                    if (this.formCatalog.activeFormKeys != null && !this.formCatalog.activeFormKeys.isEmpty()) {
                        ArrayList<GovernmentForm> activeForms = new ArrayList<>();
                        for (String fName : this.formCatalog.activeFormKeys) {
                            try {
                                activeForms.add(GovernmentForm.valueOf(fName));
                            } catch (Exception ignored) {
                            }
                        }
                        GovernmentForm.setActiveForms(activeForms);
                    }

                    // Every form then takes its limits from its own entry or, failing that, from
                    // its regime's entry. Colour, icon and names change only when the entry gives
                    // them.
                    for (GovernmentForm g : GovernmentForm.values()) {
                        FormCatalog.FormSettings fData = this.formCatalog.forms.get(g.name());
                        if (fData == null && this.formCatalog.regimes != null) {
                            fData = this.formCatalog.regimes.get(g.regime.name());
                        }
                        if (fData != null) {
                            g.minTaxes = fData.minTaxes;
                            g.maxTaxes = fData.maxTaxes;
                            g.minMilitarySpending = fData.minMilitarySpending;
                            g.maxMilitarySpending = fData.maxMilitarySpending;
                            g.minConscription = fData.minConscription;
                            g.maxConscription = fData.maxConscription;
                            if (fData.colorHex != null)
                                g.colorHex = fData.colorHex;
                            if (fData.iconName != null)
                                g.iconName = fData.iconName;
                            if (fData.displayName != null)
                                g.displayName = fData.displayName;
                            if (fData.displayNameRU != null)
                                g.displayNameRU = fData.displayNameRU;
                        }
                    }
                }
            } else {
                GovernmentForm.resetRegistry();
            }
        } catch (Exception e) {
            ScenarioHost.log.error("GameManager", "Failed to load governments config for scenario", e);
            GovernmentForm.resetRegistry();
        }

        FormableManager.getInstance().load(scenarioPath);
    }

    /** Same as {@link #loadStartingDiplomacy}. */
    public final void syncWithMap(WarManager wm) {
        loadStartingDiplomacy(wm);
    }

    /** Same as {@link #loadResourceMap}. */
    public final void finalizeSetup(WarManager warManager) {
        loadResourceMap(warManager);
    }

    /** Same as {@link #applyTechnologies}. */
    public final void setupCountry(Country country) {
        applyTechnologies(country);
    }

    /**
     * Applies starting relations from diplomacy.txt in the scenario folder, one
     * "TAG1=TAG2=relation" per line, with // or # comment lines. Tags are matched
     * case-insensitively by findByTag, and a relation is ally, war, vassal or a number. Unknown
     * tags and bad values are logged and the line is skipped.
     */
    public final void loadStartingDiplomacy(WarManager wm) {
        String scenarioPath = wm.name;
        if (scenarioPath.isEmpty()) {
            return;
        }

        FileHandle diplomacyFile = ScenarioHost.findScenario(scenarioPath + "diplomacy.txt");
        if (!diplomacyFile.exists()) {
            ScenarioHost.log.log("GameManager", "No starting diplomacy file found at: "
                    + scenarioPath + "diplomacy.txt");
            return;
        }

        ScenarioHost.log.log("GameManager",
                "Loading starting diplomacy from: " + diplomacyFile.path());

        try {
            String[] lines = diplomacyFile.readString("UTF-8").split("\\r?\\n");
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) {
                    continue;
                }

                // Text after a third "=" is ignored.
                String[] parts = line.split("=");
                if (parts.length < 3) {
                    ScenarioHost.log.log("GameManager", "Invalid diplomacy line: " + line);
                    continue;
                }

                String tag1 = parts[0].trim();
                String tag2 = parts[1].trim();
                String relation = parts[2].trim();

                Country c1 = this.findByTag(tag1);
                Country c2 = this.findByTag(tag2);

                if (c1 == null || c2 == null) {
                    ScenarioHost.log.log("GameManager",
                            "Could not find country for tags in diplomacy: "
                                    + tag1 + ", " + tag2);
                    continue;
                }

                // An alliance joins the first country's existing alliance, else the second's, else
                // makes the first the leader. "GER=ITA=ally" with neither allied makes GER the
                // leader and ITA its ally. Relations go to 100 both ways.
                if ("ally".equalsIgnoreCase(relation)) {
                    String leader;
                    if (c1.isAlly()) {
                        leader = c1.getAllianceLeaderName();
                    } else if (c2.isAlly()) {
                        leader = c2.getAllianceLeaderName();
                    } else {
                        leader = c1.getName();
                        c1.setAlly(true);
                        c1.setAllyOfCountryName(null);
                    }

                    if (leader != null) {
                        if (!c1.isAlly()) {
                            c1.setAlly(true);
                            c1.setAllyOfCountryName(leader.equals(c1.getName()) ? null : leader);
                        }
                        if (!c2.isAlly()) {
                            c2.setAlly(true);
                            c2.setAllyOfCountryName(leader.equals(c2.getName()) ? null : leader);
                        }
                    }

                    c1.setAiRelation(c2.getName(), 100);
                    c2.setAiRelation(c1.getName(), 100);

                    // When one side is the local player, the other country's relation toward the
                    // player is synced to the same value.
                    if (this.playerCountry != null) {
                        if (c1.getName().equals(this.playerCountry.getName())) {
                            c2.syncPlayerRelation(100);
                        } else if (c2.getName().equals(this.playerCountry.getName())) {
                            c1.syncPlayerRelation(100);
                        }
                    }

                    ScenarioHost.log.log("GameManager",
                            "Set alliance between " + c1.getName()
                                    + " and " + c2.getName() + " (leader: " + leader + ")");
                } else if ("war".equalsIgnoreCase(relation)) {
                    // A war needs map templates for both tags, found by a case-insensitive tag
                    // match.
                    CountryTemplate t1 = null;
                    CountryTemplate t2 = null;
                    for (CountryTemplate t : (Collection<CountryTemplate>) wm.countries.values()) {
                        if (t.tag != null) {
                            if (t.tag.equalsIgnoreCase(tag1))
                                t1 = t;
                            if (t.tag.equalsIgnoreCase(tag2))
                                t2 = t;
                        }
                    }

                    if (t1 != null && t2 != null) {
                        wm.declareWar(t1.id, t2.id, null);
                        ScenarioHost.log.log("GameManager",
                                "Set starting war between " + c1.getName()
                                        + " and " + c2.getName());
                    } else {
                        ScenarioHost.log.log("GameManager",
                                "Could not start war between " + tag1 + " and "
                                        + tag2 + " due to missing CountryData");
                    }
                } else if ("vassal".equalsIgnoreCase(relation)) {
                    // The second tag becomes the puppet of the first, and both join the first
                    // country's alliance, with the first leading a new one if it had none.
                    c2.setPuppet(true, c1.getName());

                    String leader = c1.getAllianceLeaderName();
                    if (leader == null)
                        leader = c1.getName();

                    c1.setAlly(true);
                    c1.setAllyOfCountryName(leader.equals(c1.getName()) ? null : leader);
                    c2.setAlly(true);
                    c2.setAllyOfCountryName(leader.equals(c2.getName()) ? null : leader);

                    c1.setAiRelation(c2.getName(), 100);
                    c2.setAiRelation(c1.getName(), 100);

                    if (this.playerCountry != null) {
                        if (c1.getName().equals(this.playerCountry.getName())) {
                            c2.syncPlayerRelation(100);
                        } else if (c2.getName().equals(this.playerCountry.getName())) {
                            c1.syncPlayerRelation(100);
                        }
                    }
                    ScenarioHost.log.log("GameManager",
                            "Set starting vassalage: " + c2.getName()
                                    + " is vassal of suzerain " + c1.getName());
                } else {
                    try {
                        // A plain number sets the relation both ways, so "GER=FRA=-50" makes the
                        // two hostile.
                        int relVal = Integer.parseInt(relation);
                        c1.setAiRelation(c2.getName(), relVal);
                        c2.setAiRelation(c1.getName(), relVal);

                        if (this.playerCountry != null) {
                            if (c1.getName().equals(this.playerCountry.getName())) {
                                c2.syncPlayerRelation(relVal);
                            } else if (c2.getName().equals(this.playerCountry.getName())) {
                                c1.syncPlayerRelation(relVal);
                            }
                        }
                        ScenarioHost.log.log("GameManager",
                                "Set relations between " + c1.getName() + " and "
                                        + c2.getName() + " to " + relVal);
                    } catch (NumberFormatException e) {
                        ScenarioHost.log.error("GameManager",
                                "Invalid relation value '" + relation
                                        + "' in line: " + line);
                    }
                }
            }
        } catch (Exception e) {
            ScenarioHost.log.error("GameManager", "Failed to load starting diplomacy", e);
        }
    }

    /**
     * Starts a low-priority background recalculation of growth for the countries in
     * changedCountries, or for all countries (a null set) when none were recorded. Nothing starts
     * while a run is in progress or when the growth map is disposed or not loaded.
     * changedCountries is cleared only when a run starts, so changes wait for the next run. The
     * worker gets a copy of the template map but the live owner grid.
     */
    public final void recalculateGrowth(WarManager warManager) {
        if (this.growthMap != null && warManager != null) {
            HashSet<String> changed = this.changedCountries.isEmpty() ? null : new HashSet<>(this.changedCountries);
            if (changed != null && changed.isEmpty()) {
                return;
            }
            GrowthMapManager growth = this.growthMap;
            HashMap territories = warManager.countries;
            int[][] ownerGrid = warManager.ownerGrid2;
            CapturedSet handler = new CapturedSet(this, changed);
            if (!growth.recalculating && !growth.disposed && growth.loaded && growth.growthModifiers != null) {
                growth.recalculating = true;
                this.changedCountries.clear();
                HashMap territoriesCopy = new HashMap<>(territories);
                Thread thread = new Thread(new GrowthRecalcTask(growth, territoriesCopy, ownerGrid, changed, handler));
                thread.setName("GrowthRecalc");
                thread.setDaemon(true);
                thread.setPriority(1);
                thread.start();
            }
        }
    }

    /**
     * Registers the country under its name, replacing any country with the same name, and marks
     * the bucket order for rebuilding.
     */
    public final void addCountry(Country country) {
        String name = country.getName();
        this.countries.put(name, country);
        this.countryOrderDirty = true;
    }

    /** Sum of the cells the map's countries own; 0 without a map. */
    private static int countTotalPixels(WarManager wm) {
        int total = 0;
        if (wm != null && wm.countries != null) {
            for (CountryTemplate t : wm.countries.values()) {
                total += t.pixels;
            }
        }
        return total;
    }

    public static final class Selection {
        public String countryName;
    }
}
