package war;

import app.war.CombatModifier;
import game.country.PathAgent;
import java.util.function.Predicate;

/**
 * Matches the war objects one country takes part in, on either side: kind 0 tests a path agent
 * (its owner or its target team), any other kind an attack wave (its attacker {@code width} or
 * defender {@code height}). Used to clear a country that no longer exists.
 */
public final class CountryEvent implements Predicate {
    public final int colorKey;
    public final int kind;

    public CountryEvent(int colorKey, int kind) {
        this.colorKey = colorKey;
        this.kind = kind;
    }

    @Override
    public final boolean test(Object o) {
        if (kind == 0) {
            PathAgent agent = (PathAgent) o;
            return agent.ownerColor == colorKey || agent.teamColor == colorKey;
        }
        CombatModifier wave = (CombatModifier) o;
        return wave.width == colorKey || wave.height == colorKey;
    }
}
