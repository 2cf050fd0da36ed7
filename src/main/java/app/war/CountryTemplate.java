package app.war;

import com.badlogic.gdx.graphics.Color;

public class CountryTemplate extends CellInfo {
    public CountryTemplate(int id, Color c, String k) {
        super(id, c, k);
    }
}
