/*
 * Tracks which grid cells lie on an active border: a cell is recorded when one of its eight
 * neighbours has a different registered owner and the relations object reports that pair as
 * active. floodFrom re-evaluates one cell and either records it or hands it to unmark, while
 * floodAll runs floodFrom over sets of packed coordinates. Recorded cells are held three ways: in
 * visited, in the growable packed array queue, and in the reverse map queueIndex. Changes to all
 * three happen under the object's lock, and together they let a cell be removed in constant time.
 */
package app.war;

import java.util.Arrays;
import java.util.Set;

/**
 * 国境セルの集合を管理する。
 * 周囲８近傍に、関係判定を満たす別の国のセルを持つセルを記録する。
 */
public final class FloodFill {

    // 周囲８方向オフセット: 上下左右＋斜め
    public static final int[][] DIRECTIONS = {
        {0,1},{0,-1},{1,0},{-1,0},
        {1,1},{1,-1},{-1,1},{-1,-1}
    };

    public final int[][]     grid;
    public final int         width, height;
    public final boolean[][] visited;

    // 記録済みセルのパック座標リスト（x << 32 | y）と、各セルのリスト内位置（未登録は -1）
    public final int[][] queueIndex;
    /**
     * Each entry packs x into the high 32 bits and y into the low 32. For example (3,5) becomes
     * 3<<32|5, and floodAll decodes it with >>32 and the low mask.
     */
    public long[] queue     = new long[1024];
    public int    queueSize = 0;

    public int filledCount = 0;

    public FloodFill(int width, int height, int[][] grid) {
        this.grid    = grid;
        this.width   = width;
        this.height  = height;
        visited      = new boolean[height][width];
        queueIndex   = new int[height][width];
        for (int y = 0; y < height; y++) Arrays.fill(queueIndex[y], -1);
    }

    /**
     * (x,y) のセルを判定する。範囲外なら何もしない。
     * 周囲８近傍に、関係判定を満たす別の国のセルがあれば記録する（記録済みなら何もしない）。
     * セル自体が未登録（-1）の場合や、該当する近傍が無い場合は記録から外す。
     *
     * 記録の変更は同期ブロック内で行い、unmark() と競合しないようにする。
     */
    public void floodFrom(int x, int y, RenderState s) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        int p = grid[y][x];
        if (p == -1) {
            unmark(x, y);  // 未登録セルは記録から外す
            return;
        }

        for (int[] d : DIRECTIONS) {
            int nx = x + d[0], ny = y + d[1];
            if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
            int q = grid[ny][nx];
            if (q == p || q == -1) continue;   // 同じ国 or 未登録 → 判定対象外
            // The first neighbour whose owner pair is active records the cell and ends the scan. A
            // cell with no such neighbour falls through to unmark.
            if (((WarManager) s.relations).isActiveAt(p, q)) {
                synchronized (this) {
                    if (x < 0 || x >= width || y < 0 || y >= height || visited[y][x]) return;
                    visited[y][x] = true;
                    filledCount++;
                    int idx = queueSize;
                    // Capacity doubles when the array is full, for example from 1024 to 2048 on
                    // the 1025th recorded cell, copying only the used prefix.
                    if (idx >= queue.length) { long[] nq = new long[queue.length*2]; System.arraycopy(queue,0,nq,0,idx); queue=nq; }
                    queueIndex[y][x] = queueSize; queue[queueSize++] = ((long)x<<32)|(y&0xFFFFFFFFL);
                }
                return;
            }
        }
        unmark(x, y);  // 国境と判定されなければ記録から外す
    }

    /**
     * (x,y) の記録を外す（visited=false にする）。
     * 空いたリスト位置にはリスト末尾の要素を移し、その位置情報を更新する。
     */
    public synchronized void unmark(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        if (!visited[y][x]) return;
        visited[y][x] = false;
        filledCount--;
        int index = queueIndex[y][x];
        queueIndex[y][x] = -1;
        // This is a swap-remove. With queue [A,B,C], removing A moves C into slot 0, points C's
        // queueIndex at 0 and shrinks the size to 2, so list order is not kept.
        if (index < 0 || index >= queueSize) return;
        int last = queueSize - 1;
        if (index != last) {
            long back = queue[last];
            queue[index] = back;
            int bx = (int)(back>>32), by = (int)(back&0xFFFFFFFFL);
            if (bx>=0&&bx<width&&by>=0&&by<height) queueIndex[by][bx] = index;
        }
        queueSize--;
    }

    /**
     * touched と removed の各パック座標（x << 32 | y）について floodFrom を実行する。
     */
    public void floodAll(Set<Long> touched, Set<Long> removed, RenderState s) {
        if (touched != null) for (long p : touched) floodFrom((int)(p>>32),(int)(p&0xFFFFFFFFL),s);
        if (removed  != null) for (long p : removed)  floodFrom((int)(p>>32),(int)(p&0xFFFFFFFFL),s);
    }
}
