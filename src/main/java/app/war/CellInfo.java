package app.war;

import com.badlogic.gdx.graphics.Color;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

public class CellInfo {
    public final int id;
    public final Color color;
    public String key, label;
    public int limit = 50, minValue, maxValue, count;
    public long cap = 50_000;
    public String cachedName = null;
    public boolean enabled = false;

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

}
