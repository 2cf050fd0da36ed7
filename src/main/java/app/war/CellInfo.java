package app.war;

import com.badlogic.gdx.graphics.Color;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

/**
 * One country of the map, keyed by its colour (the values of {@code WarManager.countries}; every
 * one is made as a {@link CountryTemplate}, the name most callers use). {@code id} is the colour
 * key, {@code key} the country's name (its key in {@code GameManager.countries}), {@code tag} its
 * short tag, used for flags too. {@code pixels} is the number of cells it owns now,
 * {@code originalPixels} the size its losses are measured against (set at the start, after a
 * peace or a rebellion, raised when it takes over a war), {@code rawPixels} and
 * {@code qualityPixels} its size at load before and after growth weighting, and
 * {@code controlRadius} the radius that follows from that tier. {@code capacity} is its starting
 * manpower and {@code strength} its base strength. {@code cachedName}, when set, is the name the
 * player gave it.
 */
public class CellInfo {
    public final int id;
    public final Color color;
    public String key, tag;
    public int strength = 50, minValue, maxValue, pixels;
    public long capacity = 50_000;
    public String cachedName = null;
    public boolean humanControlled = false;
    public int originalPixels, rawPixels, qualityPixels, controlRadius;
    /** 0 for a country released from another that has not been taken up yet. */
    public int status;
    /**
     * The country code (tag) a game played as this country counts under in the lifetime statistics'
     * favourite country; empty or null for none.
     */
    public String region;
    /** A side that makes no fronts or waves of its own in its wars. */
    public boolean passive;

    public CellInfo(int id, Color c, String k) {
        this.id = id;
        // The color is copied, so later changes to the caller's Color leave this cell unchanged.
        color = new Color(c);
        key = k;
    }

    /**
     * The cached name wins. Otherwise the live country's localized name is used, and the key
     * lookup is used if game state is missing or throws.
     */
    public final String getName() {
        if (cachedName != null) return cachedName;
        try {
            GameManager gm = GameManager.getInstance();
            if (gm != null && gm.countries != null) {
                Country c = (Country) gm.countries.get(key);
                if (c != null) return c.getLocalizedName();
            }
        } catch (Exception ignored) {}
        return LanguageManager.getCountryName(key);
    }

    /** Same as {@link #getName}. */
    public final String getDisplayName() {
        return getName();
    }

    /** Same as {@link #getName}. */
    public final String displayName() {
        return getName();
    }

    /**
     * Each threshold is an exclusive upper bound: 9,999 gives 2 and 10,000 gives 3. Negative
     * scores give 1.
     */
    public static final int levelForScore(int score) {
        if (score < 3_000) return 1;
        if (score < 10_000) return 2;
        if (score < 30_000) return 3;
        if (score < 80_000) return 4;
        return 5;
    }

    /**
     * Marks the country at war in the running world at once, before the declaration sent as an
     * action comes back.
     */
    public final void markAtWar() {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.world != null) gm.world.markAtWar(id);
    }
}
