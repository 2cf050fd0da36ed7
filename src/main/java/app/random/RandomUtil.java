package app.random;

import app.util.MathUtil;

/**
 * Random helpers of the war simulation. Bounds are inclusive, as in libGDX
 * {@link com.badlogic.gdx.math.MathUtils#random(int, int)}; the numbers come from
 * {@link MathUtil#random}.
 */
public final class RandomUtil {
    private RandomUtil() {
    }

    /** Random int from {@code min} to {@code max}, both included. */
    public static int between(int min, int max) {
        return MathUtil.randomInt(min, max);
    }

    /** Random int from 0 to {@code max}, both included: {@code upTo(list.size() - 1)} is an index. */
    public static int upTo(int max) {
        return MathUtil.randomInt(max);
    }

    /** True with probability {@code p}. */
    public static boolean chance(float p) {
        return MathUtil.chance(p);
    }
}
