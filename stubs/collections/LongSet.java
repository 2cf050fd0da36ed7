// Stand-in for a long-keyed hash set (an IntSet for long keys), which libGDX 1.11.0 lacks; only the members LoadingScreen calls.
package collections;

import java.util.NoSuchElementException;

/** An unordered set of primitive long keys, with open addressing and linear probing. */
public class LongSet {
    /** Number of keys in the set. */
    public int size;

    /** Slots of the table; a slot holding 0 is empty, so the key 0 is kept apart in {@link #hasZeroValue}. */
    long[] keyTable = new long[32];
    boolean hasZeroValue;

    /** Adds the key. Returns true if it was not in the set already. */
    public boolean add(long key) {
        if (key == 0) {
            if (hasZeroValue) return false;
            hasZeroValue = true;
            size++;
            return true;
        }
        if (!insert(keyTable, key)) return false;
        size++;
        // The table is kept at most half full, so probing always finds an empty slot.
        if (size * 2 > keyTable.length) resize(keyTable.length * 2);
        return true;
    }

    /** Returns an iterator over the keys; the set must not change while it is in use. */
    public LongIterator iterator() {
        return new LongIterator(this);
    }

    static int place(long key, int mask) {
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32)) & mask;
    }

    /** Puts a non-zero key into the table; false if it was there already. */
    static boolean insert(long[] table, long key) {
        int mask = table.length - 1;
        for (int i = place(key, mask);; i = (i + 1) & mask) {
            long other = table[i];
            if (other == 0) {
                table[i] = key;
                return true;
            }
            if (other == key) return false;
        }
    }

    void resize(int newSize) {
        long[] old = keyTable;
        long[] table = new long[newSize];
        for (long key : old) {
            if (key != 0) insert(table, key);
        }
        keyTable = table;
    }

    /** Walks the keys of a {@link LongSet}: the key 0 first when present, then the table in slot order. */
    public static class LongIterator {
        final LongSet set;
        boolean zeroPending;
        int nextIndex;

        public LongIterator(LongSet set) {
            this.set = set;
            this.zeroPending = set.hasZeroValue;
            this.nextIndex = findNext(0);
        }

        int findNext(int from) {
            long[] table = set.keyTable;
            int i = from;
            while (i < table.length && table[i] == 0) i++;
            return i;
        }

        public boolean hasNext() {
            return zeroPending || nextIndex < set.keyTable.length;
        }

        public long next() {
            if (zeroPending) {
                zeroPending = false;
                return 0;
            }
            if (nextIndex >= set.keyTable.length) throw new NoSuchElementException();
            long key = set.keyTable[nextIndex];
            nextIndex = findNext(nextIndex + 1);
            return key;
        }
    }
}
