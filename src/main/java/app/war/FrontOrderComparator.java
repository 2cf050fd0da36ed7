/*
 * Sorts ScenarioData by group order and then by year. A missing group counts as order 999, so an
 * ungrouped scenario sorts after groups with a lower order.
 */
package app.war;

import java.util.Comparator;

public final class FrontOrderComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        ScenarioData sd1 = (ScenarioData) obj1;
        ScenarioData sd2 = (ScenarioData) obj2;
        int orderA = (sd1.group != null) ? sd1.group.order : 999;
        int orderB = (sd2.group != null) ? sd2.group.order : 999;
        if (orderA != orderB)
            return Integer.compare(orderA, orderB);
        return Integer.compare(sd1.year, sd2.year);
    }
}
