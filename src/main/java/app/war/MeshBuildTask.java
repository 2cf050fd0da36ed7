/*
 * Wraps one slice of the territory distance-field fill as a Runnable so it can be handed to a
 * worker thread. Every input is captured at construction, and run forwards them unchanged to
 * TerritoryRenderer.fillSdfRows, which writes its results into the shared IntBuffer.
 */
package app.war;

import java.nio.IntBuffer;

public final class MeshBuildTask implements Runnable {
    public final int cols, rows;
    public final int depth;
    public final float scaleX, scaleY;
    public final float[] coords;
    public final int[] xs, ys;
    public final int minX, minY;
    public final IntBuffer buffer;

    public MeshBuildTask(int cols, int rows, int depth,
                  float scaleX, float scaleY,
                  float[] coords, int[] xs, int[] ys,
                  int minX, int minY,
                  IntBuffer buffer) {
        this.cols = cols; this.rows = rows; this.depth = depth;
        this.scaleX = scaleX; this.scaleY = scaleY;
        this.coords = coords; this.xs = xs; this.ys = ys;
        this.minX = minX; this.minY = minY;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        TerritoryRenderer.fillSdfRows(cols, rows, depth, scaleX, scaleY, coords, xs, ys, minX, minY,
            buffer, depth);
    }
}
