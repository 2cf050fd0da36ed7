package app.war;

import java.util.HashMap;

/** The country name labels under the name the save preview uses; see {@link SelectionHandler}. */
public class WarRenderer extends SelectionHandler {
    public WarRenderer(int width, int height, HashMap countries, int[][] grid) {
        super(width, height, countries, grid);
    }
}
