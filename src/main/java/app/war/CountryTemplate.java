package app.war;

import com.badlogic.gdx.graphics.Color;

/**
 * The per-colour country of the map as it is created: every value of {@code WarManager.countries}
 * is one (members in {@link CellInfo}).
 */
public class CountryTemplate extends CellInfo {
    public CountryTemplate(int id, Color c, String k) {
        super(id, c, k);
    }

    /** Same as {@link CellInfo#levelForScore}: the size tier, 1 to 5, of a cell count. */
    public static int tierFor(int pixels) {
        return levelForScore(pixels);
    }
}
