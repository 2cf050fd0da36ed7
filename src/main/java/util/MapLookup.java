package util;

import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Map look-ups for values that must be there, or that read as zero when they are not.
 */
public final class MapLookup {
    private MapLookup() {
    }

    /**
     * The value stored under {@code key}. A key with no entry at all is an error: it throws
     * NoSuchElementException, while a key mapped to null returns null.
     */
    public static Object get(Map map, Object key) {
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    /** The Long amount stored under {@code key}, or 0 when there is none. */
    public static Long getValue(Object key, Map map) {
        Object value = map.get(key);
        return value != null ? (Long) value : Long.valueOf(0L);
    }
}
