package app.util2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

// Its kotlin-stdlib parent (InputHandler, a facade part package-private in kotlin.collections) cannot be
// extended from here.
public class MapUtilsKt {
    // Initial hash map capacity for the given number of entries (load factor 0.75).
    public static int hashCapacity(int size) {
        // Negative sizes are returned unchanged rather than clamped.
        if (size < 0) {
            return size;
        } else if (size < 3) {
            // Sizes 0 to 2 get one spare slot: 0 gives 1 and 2 gives 3.
            return size + 1;
        } else {
            // For example, 3 gives 5 and 12 gives 17. Sizes of 2^30 and above return
            // Integer.MAX_VALUE, so the float division cannot overflow the int.
            return size < 1073741824 ? (int)((float)size / 0.75F + 1.0F) : Integer.MAX_VALUE;
        }
    }

    /**
     * Each element must be a Pair, or the cast throws. Later pairs with an equal key overwrite
     * earlier ones, and insertion order is kept.
     */
    public static Map pairsToMap(ArrayList pairs) {
        int size = pairs.size();
        Map result;
        if (size != 0) {
            if (size != 1) {
                result = new LinkedHashMap(hashCapacity(pairs.size()));

                for (Iterator iterator = pairs.iterator(); iterator.hasNext(); ) {
                    Pair pair = (Pair)iterator.next();
                    result.put(pair.getFirst(), pair.getSecond());
                }
            } else {
                Pair pair = (Pair)pairs.get(0);
                Intrinsics.checkNotNullParameter(pair, "pair");
                // A single pair gives an immutable singleton map.
                result = Collections.singletonMap(pair.getFirst(), pair.getSecond());
                Intrinsics.checkNotNullExpressionValue(result, "singletonMap(pair.first, pair.second)");
            }
        } else {
            // No pairs gives ArmyMarker.EMPTY rather than a new map.
            // ArmyMarker.EMPTY is kotlin's EmptyMap.INSTANCE, package-private there; emptyMap() returns it.
            result = MapsKt.emptyMap();
        }

        return result;
    }
}
