package app.war;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the map into square tiles, in map units with y pointing up. The territory renderer culls
 * and cross-fades its border layer per tile.
 */
public final class MapLayout {

    /** One tile of the map. */
    public static final class Cell {
        public final int index;
        public final int column, row;
        public final float x, y, width, height;

        public Cell(int index, int column, int row, float x, float y, float width, float height) {
            this.index = index;
            this.column = column;
            this.row = row;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public boolean overlaps(float minX, float minY, float maxX, float maxY) {
            return x < maxX && x + width > minX && y < maxY && y + height > minY;
        }
    }

    private MapLayout() {
    }

    /**
     * Tiles of size×size map units covering mapWidth×mapHeight, row by row from the bottom left;
     * the last column and row are cut to the map edge.
     */
    public static List<Cell> split(float mapWidth, float mapHeight, int size) {
        ArrayList<Cell> cells = new ArrayList<>();
        if (mapWidth <= 0 || mapHeight <= 0 || size <= 0) return cells;
        int columns = (int) Math.ceil(mapWidth / size);
        int rows = (int) Math.ceil(mapHeight / size);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                float x = c * (float) size;
                float y = r * (float) size;
                cells.add(new Cell(cells.size(), c, r, x, y, Math.min(size, mapWidth - x), Math.min(size, mapHeight - y)));
            }
        }
        return cells;
    }
}
