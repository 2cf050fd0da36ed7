/*
 * Pairs a GameManager with a HashSet so both travel together as one value.
 */
package game.country;

import java.util.HashSet;

public final class CapturedSet {
    public CapturedSet(final GameManager owner, final HashSet set) {
        this.owner = owner;
        this.set = set;
    }

    public final GameManager owner;
    public final HashSet set;
}
