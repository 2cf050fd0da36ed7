/*
 * Static wrappers that call getOrDefault, removeIf and merge on raw collections with fixed
 * arguments. Missing keys read as 0 or false, and removal keeps only the elements the given filter
 * rejects.
 */
package app.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapUtils {
    public static Object getIntOrDefault(HashMap map, Integer key) {
        return map.getOrDefault(key, 0);
    }

    public static Object getBoolOrDefault(ConcurrentHashMap map, Integer key) {
        return map.getOrDefault(key, false);
    }

    public static void removeMatchingA(ArrayList list, EntryFilter filter) {
        list.removeIf(filter);
    }

    public static void removeMatchingC(ArrayList list, CountryChangeEvent filter) {
        list.removeIf(filter);
    }

    /**
     * An absent key is stored as 1. A present key gets merger applied to its old value and 1.
     */
    public static void mergeCount(HashMap map, Integer key, Adder merger) {
        map.merge(key, 1, merger);
    }

    public static void removeMatchingSet(Set set, EntryFilter filter) {
        set.removeIf(filter);
    }

    public static void removeMatchingCow(CopyOnWriteArrayList list, TerritoryPredicate filter) {
        list.removeIf(filter);
    }
}
