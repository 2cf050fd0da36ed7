package game.math;

import app.util.MathUtil;
import game.country.Country;

/**
 * Formulas of the country economy: resource collection, war exhaustion and the university
 * discount. They are the general helpers of {@link MathUtil} under the names these callers use.
 */
public final class UpgradeFormula {
    private UpgradeFormula() {
    }

    /**
     * Whole units of {@code resource} collected: {@code income * factor} times the country's
     * terrain multiplier for it.
     */
    public static long computeCollected(Country country, String resource, float income, float factor) {
        return MathUtil.resourceGain(country, resource, income, factor);
    }

    /** {@code max(1 - level * step, min)} for {@code (level, step, 1, min)}: 5% off per level, at most half. */
    public static float levelFactor(int level, float step, float one, float min) {
        return MathUtil.decay(level, step, one, min);
    }

    /** {@code min(value + amount * times, cap)}. */
    public static float increaseCapped(float amount, int times, float value, float cap) {
        return MathUtil.rise(amount, times, value, cap);
    }

    /** {@code max(value - times * amount, floor)}. */
    public static float decreaseFloored(int times, float amount, float value, float floor) {
        return MathUtil.decay(times, amount, value, floor);
    }
}
