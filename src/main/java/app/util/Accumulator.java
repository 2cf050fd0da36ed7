package app.util;

import java.util.NoSuchElementException;

/**
 * An unordered set of primitive long keys (packed cell coordinates, x << 32 | y), with open
 * addressing and linear probing. A war keeps one per side for the pixels that side captured.
 */
public class Accumulator {
    /** Number of keys in the set. */
    public int count;

    /** Slots of the table; a slot holding 0 is empty, so the key 0 is kept apart in {@link #hasZeroValue}. */
    long[] keyTable = new long[32];
    boolean hasZeroValue;

    /** Adds the key. Returns true if it was not in the set already. */
    public boolean add(long key) {
        if (key == 0) {
            if (hasZeroValue) return false;
            hasZeroValue = true;
            count++;
            return true;
        }
        if (!insert(keyTable, key)) return false;
        count++;
        // The table is kept at most half full, so probing always finds an empty slot.
        if (count * 2 > keyTable.length) resize(keyTable.length * 2);
        return true;
    }

    public boolean contains(long key) {
        if (key == 0) return hasZeroValue;
        long[] table = keyTable;
        int mask = table.length - 1;
        for (int i = place(key, mask);; i = (i + 1) & mask) {
            long other = table[i];
            if (other == 0) return false;
            if (other == key) return true;
        }
    }

    /** Removes every key; the table keeps its capacity. */
    public void clear() {
        if (count == 0) return;
        java.util.Arrays.fill(keyTable, 0L);
        hasZeroValue = false;
        count = 0;
    }

    /** Returns a cursor over the keys; the set must not change while it is in use. */
    public LongCursor cursor() {
        return new LongCursor(this);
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

    /**
     * Walks the keys of an {@link Accumulator}: the key 0 first when present, then the table in
     * slot order. {@link #hasNext} is a field, kept current by {@link #next()}.
     */
    public static class LongCursor {
        public boolean hasNext;
        final Accumulator set;
        boolean zeroPending;
        int nextIndex;

        public LongCursor(Accumulator set) {
            this.set = set;
            this.zeroPending = set.hasZeroValue;
            this.nextIndex = findNext(0);
            this.hasNext = zeroPending || nextIndex < set.keyTable.length;
        }

        int findNext(int from) {
            long[] table = set.keyTable;
            int i = from;
            while (i < table.length && table[i] == 0) i++;
            return i;
        }

        public long next() {
            if (!hasNext) throw new NoSuchElementException();
            long key;
            if (zeroPending) {
                zeroPending = false;
                key = 0;
            } else {
                key = set.keyTable[nextIndex];
                nextIndex = findNext(nextIndex + 1);
            }
            hasNext = zeroPending || nextIndex < set.keyTable.length;
            return key;
        }
    }
}
