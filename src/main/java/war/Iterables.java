package war;

import java.util.Collection;
import java.util.HashMap;
import java.util.function.Predicate;

/**
 * Collection helpers of the war code.
 */
public final class Iterables {
    private Iterables() {
    }

    /** Removes from {@code effects} every element {@code filter} accepts. */
    public static <T> void removeMatchingEffects(Collection<T> effects, Predicate<? super T> filter) {
        effects.removeIf(filter);
    }

    /** Removes from {@code waves} every element {@code filter} accepts. */
    public static <T> void removeMatchingWaves(Collection<T> waves, Predicate<? super T> filter) {
        waves.removeIf(filter);
    }

    /**
     * The Float stored under {@code key}, or 1 (the neutral multiplier) when there is none.
     */
    public static Float getFloatOrDefault(HashMap map, Object key) {
        return (Float) map.getOrDefault(key, 1.0f);
    }
}
