package app.war;

/**
 * Something ranked by a weight: {@link SortComparator2} of kind 0 sorts these by {@code weight},
 * smallest first.
 */
public class Weighted {
    public float weight;
}
