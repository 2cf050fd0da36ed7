/*
 * Compares two objects by the rule kind selects. It sorts ascending by weight or by an int array
 * slot, or descending by save time or total strength.
 */
package app.war;

import java.util.Comparator;

import game.country.Country;
import game.country.SaveState;

public final class SortComparator2 implements Comparator {
    private final int kind;

    public SortComparator2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        // Kinds 1 and 3 compare slot 1, and kinds 2 and 4 compare slot 0. Kind 5 and the default
        // swap the operands, so a later save, or a country of strength 50 against one of 30, comes
        // first.
        switch (kind) {
            case 0:
                return Float.compare(((Weighted) obj1).weight, ((Weighted) obj2).weight);
            case 1:
                return Integer.compare(((int[]) obj1)[1], ((int[]) obj2)[1]);
            case 2:
                return Integer.compare(((int[]) obj1)[0], ((int[]) obj2)[0]);
            case 3:
                return Integer.compare(((int[]) obj1)[1], ((int[]) obj2)[1]);
            case 4:
                return Integer.compare(((int[]) obj1)[0], ((int[]) obj2)[0]);
            case 5:
                return Long.compare(((SaveState) obj2).creationTimeMs, ((SaveState) obj1).creationTimeMs);
            default:
                return Integer.compare(((Country) obj2).calculateTotalStrength(), ((Country) obj1).calculateTotalStrength());
        }
    }
}
