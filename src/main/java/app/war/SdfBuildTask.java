/*
 * Runnable wrapper for one slice of the partial distance-field fill: the constructor stores the
 * row range, bounds, output and index arrays and the owner grid, and run passes them to
 * TerritoryRenderer.fillPartialSdfRows, which fills the shared float output.
 */
package app.war;

public final class SdfBuildTask implements Runnable {
    public final int cols, rows;
    public final int depth;
    public final int levels;
    public final float[] output;
    public final int[][] grid;
    public final int minX, minY;
    public final int[] indices;
    public final int maxX, maxY;

    // Пятый параметр не используется
    public SdfBuildTask(int cols, int rows, int depth, int levels, int ignored,
                 int minX, int minY, int maxX, int maxY,
                 float[] output, int[] indices, int[][] grid) {
        this.cols = cols; this.rows = rows; this.depth = depth;
        this.levels = levels;
        this.output = output;
        this.grid = grid;
        this.minX = minX; this.minY = minY;
        this.indices = indices;
        this.maxX = maxX; this.maxY = maxY;
    }

    @Override
    public void run() {
        TerritoryRenderer.fillPartialSdfRows(cols, rows, depth, levels,
            minX, minY, maxX, depth, maxY, output, indices, grid);
    }
}
