/*
 * Static wrappers around getOrDefault, removeIf and merge on raw collections, following the same
 * pattern as MapUtils but with missing keys reading as 1 or 1.0F. Several removal methods differ
 * only in name and take the same filter type.
 */
package app.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoveUtils {
    /**
     * A key that is present but mapped to null returns null, not the default, because
     * HashMap.getOrDefault only falls back when the key is absent.
     */
    public static Object getIntOrDefault(HashMap map, Integer key) {
        return map.getOrDefault(key, 1);
    }

    public static Object getFloatOrDefault(HashMap map, String key) {
        return map.getOrDefault(key, 1.0F);
    }

    public static void removeMatchingB(ArrayList list, ListEntryFilter filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingC(ArrayList list, CountryChangeEvent filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingN(ArrayList list, EmptyListPredicate filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingQ(ArrayList list, ItemFilter filter) {
        list.removeIf(filter);
    }

    /**
     * Absent keys start at 1. Present values are combined with 1 through merger.
     */
    public static void mergeCount(HashMap map, Integer key, Adder merger) {
        map.merge(key, 1, merger);
    }

    public static void removeMatchingCow(CopyOnWriteArrayList list, TerritoryPredicate filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingBAlt(ArrayList list, ListEntryFilter filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingCAlt(ArrayList list, CountryChangeEvent filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingCowAlt(CopyOnWriteArrayList list, TerritoryPredicate filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingCWide(ArrayList list, CountryChangeEvent filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingCriteria(ArrayList list, MatchCriteria filter) {
        list.removeIf(filter);
    }
}
