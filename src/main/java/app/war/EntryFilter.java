package app.war;

import java.util.function.Predicate;

/**
 * A removal test for the list and set helpers of {@link RemoveUtils} and {@link MapUtils}; callers
 * pass a lambda.
 */
public interface EntryFilter extends Predicate {
}
