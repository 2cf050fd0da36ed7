package app.war;

import java.util.function.Predicate;

/**
 * Matches the attack waves launched by one country from inside a box of cells (inclusive): used
 * to drop the waves of an encircled pocket once it is being captured.
 */
public final class MatchCriteria implements Predicate {
    public final int owner;
    public final int minX, maxX, minY, maxY;

    public MatchCriteria(int owner, int minX, int maxX, int minY, int maxY) {
        this.owner = owner;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public final boolean test(Object o) {
        CombatModifier wave = (CombatModifier) o;
        return wave.width == owner && wave.startX >= minX && wave.startX <= maxX
                && wave.startY >= minY && wave.startY <= maxY;
    }
}
