package app.audio;

import app.assets.GameImages;
import app.core.ScenarioHost;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;

import game.country.Country;

import java.util.ArrayList;

/**
 * The player's achievements and their progress, kept across games in the "CGS_Achievements"
 * preferences. {@link #record(Country)} takes the player country's figures at the start of a game
 * as the baseline; {@code GameManager} then reports the gains since then with
 * {@link #updateProgress(String, long)}, and an achievement unlocks once its progress reaches its
 * target. Progress is the best value reached in any game.
 */
public final class CountryHistory {

    /** One achievement: its id is also its name key, and {@code id + "_desc"} its description. */
    public static final class Achievement {
        public final String id;
        public final String nameKey;
        public final String descKey;
        public final int iconId;
        /** Progress needed to unlock. */
        public final long target;
        public long progress;
        public boolean unlocked;
        public final Color color;

        public Achievement(String id, int iconId, long target, Color color) {
            this.id = id;
            this.nameKey = id;
            this.descKey = id + "_desc";
            this.iconId = iconId;
            this.target = target;
            this.color = color;
        }

        /** Theme colour of the achievement's row and icon. */
        public Color getColor() {
            return color;
        }
    }

    public static final String PREFS = "CGS_Achievements";

    public static CountryHistory instance;

    /** Every achievement, in display order. */
    public final ArrayList<Achievement> items = new ArrayList<>();
    /** Unlocked achievements, in the order they were unlocked. */
    public final ArrayList<Achievement> completed = new ArrayList<>();
    /** The same list as {@link #completed}, the name the main menu uses. */
    public final ArrayList<Achievement> countryList = completed;

    /** True once a game has started and its baseline is taken. */
    public boolean tracking;
    public long basePopulation;
    public int baseTerritory;
    public long baseGold;
    public int baseTechCount;

    /** Nuclear strikes the player launched, over all games, and the game day of the last one. */
    public int nukesLaunched;
    public int lastNukeDay;

    public CountryHistory() {
        items.add(new Achievement("ach_population_boom", GameImages.iconManpower, 100_000L, new Color(0.35f, 0.8f, 0.45f, 1f)));
        items.add(new Achievement("ach_empire_builder", GameImages.iconMap, 2_000L, new Color(0.85f, 0.55f, 0.25f, 1f)));
        items.add(new Achievement("ach_gold_hoarder", GameImages.iconGold, 100_000L, new Color(0.95f, 0.8f, 0.25f, 1f)));
        items.add(new Achievement("ach_economic_miracle", GameImages.menuMoney, 1_000_000L, new Color(1f, 0.9f, 0.45f, 1f)));
        items.add(new Achievement("ach_tech_genius", GameImages.materialScience, 20L, new Color(0.35f, 0.65f, 0.95f, 1f)));
        items.add(new Achievement("ach_global_alliance", GameImages.diplomacyAlliance, 5L, new Color(0.55f, 0.5f, 0.95f, 1f)));
        items.add(new Achievement("ach_bulgarian_front", GameImages.diplomacyWar, 1L, new Color(0.9f, 0.3f, 0.3f, 1f)));
    }

    /** The shared instance, read from the preferences on first use. */
    public static CountryHistory getInstance() {
        if (instance == null) {
            CountryHistory h = new CountryHistory();
            h.load();
            instance = h;
        }
        return instance;
    }

    public final void load() {
        if (ScenarioHost.log == null) return;
        Preferences prefs = ScenarioHost.log.getPreferences(PREFS);
        completed.clear();
        for (Achievement a : items) {
            a.progress = prefs.getLong(a.id + "_progress", 0L);
            a.unlocked = prefs.getBoolean(a.id + "_unlocked", false);
            if (a.unlocked) completed.add(a);
        }
        nukesLaunched = prefs.getInteger("nukesLaunched", 0);
        lastNukeDay = prefs.getInteger("lastNukeDay", 0);
    }

    /** Writes progress and unlocks to the preferences. */
    public final void save() {
        if (ScenarioHost.log == null) return;
        Preferences prefs = ScenarioHost.log.getPreferences(PREFS);
        for (Achievement a : items) {
            prefs.putLong(a.id + "_progress", a.progress);
            prefs.putBoolean(a.id + "_unlocked", a.unlocked);
        }
        prefs.putInteger("nukesLaunched", nukesLaunched);
        prefs.putInteger("lastNukeDay", lastNukeDay);
        prefs.flush();
    }

    /** The achievement with this id, or null when there is none. */
    public final Achievement findAchievement(String id) {
        for (Achievement a : items) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    /** Number of unlocked achievements: the badge on the main menu. */
    public final int count() {
        return countryList.size();
    }

    public final int getUnlockedCount() {
        int n = 0;
        for (Achievement a : items) {
            if (a.unlocked) n++;
        }
        return n;
    }

    /**
     * Takes the player country's current figures as the baseline that later gains are measured
     * from, and starts tracking. Called when a game starts or is loaded.
     */
    public final void record(Country player) {
        if (player == null) return;
        basePopulation = player.getTotalPopulation();
        baseTerritory = player.getTerritorySize();
        baseGold = player.getGold();
        baseTechCount = player.researchedTechs != null ? player.researchedTechs.size() : 0;
        tracking = true;
    }

    /** Counts a nuclear strike launched by the player on the given game day. */
    public final void record(int gameDay) {
        nukesLaunched++;
        lastNukeDay = gameDay;
        save();
    }

    /**
     * Raises an achievement's progress to {@code value} when that is more than it had; reaching
     * the target unlocks it and saves. Unknown ids and unlocked achievements are left alone.
     */
    public final void updateProgress(String id, long value) {
        Achievement a = findAchievement(id);
        if (a == null || a.unlocked) return;
        if (value > a.progress) a.progress = Math.min(value, a.target);
        if (a.progress >= a.target) {
            a.unlocked = true;
            completed.add(a);
            save();
            ScenarioHost.log.log("AchievementManager", "Achievement unlocked: " + id);
        }
    }
}
