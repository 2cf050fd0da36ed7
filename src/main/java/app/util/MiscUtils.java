package app.util;

/**
 * Pointer state and geometry helpers: the last tap position, distances, the zoom step curve and
 * the midpoint displacement that roughens country borders.
 */
public final class MiscUtils {
    /** X of the last tap on the UI, in screen pixels (set by the menu stack, read by tooltips). */
    public static int count;
    /** Y of the last tap on the UI, in screen pixels. */
    public static int limit;

    private MiscUtils() {
    }

    /** Distance between (x1, y1) and (x2, y2). */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Zoom step above a zoom ratio of 0.2: {@code scale * base * (ratio / 0.2)^exponent}. It
     * continues the linear step below 0.2, which ends at {@code scale * base}, and grows faster
     * the further the view is zoomed out.
     */
    public static float curve(float ratio, float exponent, float scale, float base) {
        return scale * base * (float) Math.pow(ratio / 0.2f, exponent);
    }

    /** See {@link MathUtil#rowY}. */
    public static int rowY(int size, int gap, int index, int start) {
        return MathUtil.rowY(size, gap, index, start);
    }

    /**
     * Fills the points strictly between {@code from} and {@code to} of {@code xs}/{@code ys} by
     * recursive midpoint displacement: each midpoint of two filled points is moved along the unit
     * normal (nx, ny) by up to {@code tension} times the distance of the two points, so the
     * largest offset of the whole run is {@code tension} times its length. {@code depth} levels
     * are filled ({@code to - from} is {@code 2^depth}). The offsets come from {@code seed} and
     * the point index only, so the same seed always gives the same line.
     *
     * @param count number of points in the arrays; indices outside it are left alone
     */
    public static void displaceMidpoints(float[] xs, float[] ys, int from, int to, float nx, float ny,
            float tension, int depth, long seed, int count) {
        if (depth <= 0 || to - from < 2 || from < 0 || to >= count) return;
        int mid = (from + to) >>> 1;
        float len = distance(xs[from], ys[from], xs[to], ys[to]);
        float offset = signedUnit(seed, mid) * tension * len;
        xs[mid] = (xs[from] + xs[to]) * 0.5f + nx * offset;
        ys[mid] = (ys[from] + ys[to]) * 0.5f + ny * offset;
        displaceMidpoints(xs, ys, from, mid, nx, ny, tension, depth - 1, seed, count);
        displaceMidpoints(xs, ys, mid, to, nx, ny, tension, depth - 1, seed, count);
    }

    /** A value in [-1, 1) from a seed and an index (splitmix64 finaliser). */
    private static float signedUnit(long seed, int index) {
        long h = seed + (index + 1) * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 40) / (float) (1 << 23) - 1f;
    }
}
