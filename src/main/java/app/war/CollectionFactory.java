/*
 * Supplies a fresh empty container as a Function suited to computeIfAbsent. The key it is given is
 * ignored, and the container type comes only from kind, which is fixed at construction. Every call
 * returns a new instance, so keys never share one container.
 */
package app.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

// kind selects which empty collection is created for a missing key
public final class CollectionFactory implements Function {
    private final int kind;

    public CollectionFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        // Kinds 0 to 6 give an ArrayList. Kinds 7, 8, 13, 15, 18, 22 and 24 to 27 give a
        // concurrent key set from ConcurrentHashMap. Kinds 9 to 12, 14, 16, 17 and 19 to 21 give a
        // plain HashSet.
        switch (kind) {
            case 0:
                return new ArrayList<>();
            case 1:
                return new ArrayList<>();
            case 2:
                return new ArrayList<>();
            case 3:
                return new ArrayList<>();
            case 4:
                return new ArrayList<>();
            case 5:
                return new ArrayList<>();
            case 6:
                return new ArrayList<>();
            case 7:
                return ConcurrentHashMap.newKeySet();
            case 8:
                return ConcurrentHashMap.newKeySet();
            case 9:
                return new HashSet<>();
            case 10:
                return new HashSet<>();
            case 11:
                return new HashSet<>();
            case 12:
                return new HashSet<>();
            case 13:
                return ConcurrentHashMap.newKeySet();
            case 14:
                return new HashSet<>();
            case 15:
                return ConcurrentHashMap.newKeySet();
            case 16:
                return new HashSet<>();
            case 17:
                return new HashSet<>();
            case 18:
                return ConcurrentHashMap.newKeySet();
            case 19:
                return new HashSet<>();
            case 20:
                return new HashSet<>();
            case 21:
                return new HashSet<>();
            case 22:
                return ConcurrentHashMap.newKeySet();
            case 23:
                // Kind 23 is the only one that is not a collection: a new long array holding three
                // zeros.
                return new long[3];
            case 24:
                return ConcurrentHashMap.newKeySet();
            case 25:
                return ConcurrentHashMap.newKeySet();
            case 26:
                return ConcurrentHashMap.newKeySet();
            case 27:
                return ConcurrentHashMap.newKeySet();
            case 28:
                return new HashMap<>();
            // Kind 28 and any other value, negative ones included, fall through to a new HashMap.
            default:
                return new HashMap<>();
        }
    }
}
