/*
 * Raw Comparator whose mode selects the order. Mode 0 sorts technologies by id, mode 1 sorts
 * country templates by name ignoring case, mode 2 sorts saves by creation time newest first, and
 * any other mode uses the technology id order.
 */
package app.war;

import java.util.Comparator;

import game.country.SaveState;
import game.country.Technology;

/** Orders technologies by id, templates by name, or saves newest first, selected by {@code mode}. */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int type) {
        this.mode = type;
    }

    @Override
    public final int compare(Object a, Object b) {
        int kind = mode;
        switch (kind) {
            case 0:
                return ((Technology) a).id.compareTo(((Technology) b).id);
            case 1:
                CountryTemplate c1 = (CountryTemplate) a;
                CountryTemplate c2 = (CountryTemplate) b;
                return c1.getName().compareToIgnoreCase(c2.getName());
            case 2:
                // The arguments are swapped, so a save created at 2000 ms sorts before one created
                // at 1000 ms.
                return Long.compare(((SaveState) b).creationTimeMs, ((SaveState) a).creationTimeMs);
            default:
            return ((Technology) a).id.compareTo(((Technology) b).id);
        }
    }
}
