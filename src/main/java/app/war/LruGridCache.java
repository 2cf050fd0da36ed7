/*
 * A LinkedHashMap that drops its eldest entry once it holds more than four grids; with accessOrder
 * true, the eldest entry is the least recently used one.
 */
package app.war;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruGridCache extends LinkedHashMap<Integer, boolean[][]> {

    public LruGridCache(int capacity, float loadFactor, boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
    }

    public final boolean removeEldestEntry(Map.Entry<Integer, boolean[][]> entry) {
        return size() > 4;
    }
}
