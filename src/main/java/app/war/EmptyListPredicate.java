package app.war;

import java.util.function.Predicate;

// Matches groups that have no entries.
public final class EmptyListPredicate implements Predicate {

	@Override
	public final boolean test(Object o) {
		// Any object other than a UnitGroup throws ClassCastException.
		return ((ArmyOrder) o).path.size() < 1;
	}
}
