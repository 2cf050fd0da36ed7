/*
 * Static helpers over raw maps of resource names to amounts: the add methods count one more of a
 * fixed resource, and the get methods look up a key with a chosen fallback. Because the maps are
 * raw, callers receive Object and must cast, and the fallback's type (Integer, Long, Float or
 * String) differs from getter to getter.
 */
package game.country;

import app.war.Adder;

import java.util.HashMap;
import java.util.Map;

public final class ResourceMaps {
    /**
     * Map.merge stores 1 when the key is absent and otherwise calls operation with the old value
     * and 1; a null result removes the key.
     */
    public static void addWood(Map into, Adder operation) {
        into.merge("wood", 1, operation);
    }

    public static void addRubber(Map into, Adder operation) {
        into.merge("rubber", 1, operation);
    }

    public static void addIron(Map into, Adder operation) {
        into.merge("iron", 1, operation);
    }

    public static void addCoal(Map into, Adder operation) {
        into.merge("coal", 1, operation);
    }

    public static Object getAmount(String n, Map resourceMap2) {
        return resourceMap2.getOrDefault(n, 0);
    }

    public static Object getAmountOrUnknown(HashMap resourceMap, Integer n) {
        // This getter takes an Integer key and falls back to the text "?" rather than a number.
        return resourceMap.getOrDefault(n, "?");
    }

    public static Object getObjectAmount(HashMap resourceMap, Object n) {
        return resourceMap.getOrDefault(n, 0);
    }

    public static Object getAmountOrNegative(HashMap resourceMap, String string) {
        // Returns -1 for a missing key, so absence reads differently from a stored zero.
        return resourceMap.getOrDefault(string, -1);
    }

    public static void addCopper(Map into, Adder operation) {
        into.merge("copper", 1, operation);
    }

    /**
     * Merges any Float amount into any key; when the key is absent the delta itself is stored.
     */
    public static void addAmount(Map into, String key, Float delta, Adder operation) {
        into.merge(key, delta, operation);
    }

    public static Object getLongAmount(String n, Map resourceMap2) {
        return resourceMap2.getOrDefault(n, 0L);
    }

    public static Object getIntAmount(HashMap resourceMap, String string) {
        return resourceMap.getOrDefault(string, 0);
    }

    public static void addOil(Map into, Adder operation) {
        into.merge("oil", 1, operation);
    }

    public static void addStone(Map into, Adder operation) {
        into.merge("stone", 1, operation);
    }

    public static void addGold(Map into, Adder operation) {
        into.merge("gold", 1, operation);
    }

    public static void addUranium(Map into, Adder operation) {
        into.merge("uranium", 1, operation);
    }

    /**
     * Targets the same "copper" key as addCopper; the coal, rubber, uranium and oil Stock variants
     * likewise share keys with their plain versions.
     */
    public static void addCopperStock(Map into, Adder operation) {
        into.merge("copper", 1, operation);
    }

    public static void addAluminum(Map into, Adder operation) {
        into.merge("aluminum", 1, operation);
    }

    public static void addCoalStock(Map into, Adder operation) {
        into.merge("coal", 1, operation);
    }

    public static Object getFloatAmount(String n, Map resourceMap2) {
        return resourceMap2.getOrDefault(n, Float.valueOf(0.0f));
    }

    public static Object getAmountOrOne(HashMap resourceMap, String string) {
        return resourceMap.getOrDefault(string, 1);
    }

    public static void addRubberStock(Map into, Adder operation) {
        into.merge("rubber", 1, operation);
    }

    public static Object getLongAmountOrZero(HashMap resourceMap, String string) {
        return resourceMap.getOrDefault(string, 0L);
    }

    public static void addWheat(Map into, Adder operation) {
        into.merge("wheat", 1, operation);
    }

    public static void addUraniumStock(Map into, Adder operation) {
        into.merge("uranium", 1, operation);
    }

    public static void addOilStock(Map into, Adder operation) {
        into.merge("oil", 1, operation);
    }
}
