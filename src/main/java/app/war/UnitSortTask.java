/*
 * When run, builds a MatchCriteria from the five stored ints in constructor order and passes it
 * with war.waves to RemoveUtils.removeMatchingCriteria. The values are fixed at construction, so
 * each task applies exactly one criteria.
 */
package app.war;

/** Applies a {@link MatchCriteria} built from five values to the war's list. */
public final class UnitSortTask implements Runnable {
    public final WarManager war;
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;

    public UnitSortTask(WarManager war, int first, int second, int third, int fourth, int fifth) {
        this.war = war;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public void run() {
        RemoveUtils.removeMatchingCriteria(war.waves, new MatchCriteria(first, second, third, fourth, fifth));
    }
}
