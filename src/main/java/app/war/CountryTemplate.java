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
}
