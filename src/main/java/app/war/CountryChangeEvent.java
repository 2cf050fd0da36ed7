package app.war;

import game.country.PathAgent;
import java.util.function.Predicate;

/**
 * Matches the war objects that belong to one pair of countries, in either order. Kind 0 tests a
 * path agent ({@link PathAgent}: its owner and its target team); kinds 1 to 3 test an attack wave
 * ({@link CombatModifier}: its attacker {@code width} and defender {@code height}). Kind 1 is used
 * when peace is signed, kind 2 while a peace offer freezes the war, kind 3 when one country takes
 * over the other.
 */
public final class CountryChangeEvent implements Predicate {
    public final int first;
    public final int second;
    public final int kind;

    public CountryChangeEvent(int first, int second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    private boolean isPair(int a, int b) {
        return a == first && b == second || a == second && b == first;
    }

    @Override
    public final boolean test(Object o) {
        if (kind == 0) {
            PathAgent agent = (PathAgent) o;
            return isPair(agent.ownerColor, agent.teamColor);
        }
        CombatModifier wave = (CombatModifier) o;
        return isPair(wave.width, wave.height);
    }
}
