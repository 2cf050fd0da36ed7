/*
 * Compares ScenarioGroup objects by ascending order. Equal orders return 0, so a stable sort keeps
 * them in their existing relative order.
 */
package app.war;

import java.util.Comparator;

public final class PriorityOrderComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        ScenarioData.ScenarioGroup g1 = (ScenarioData.ScenarioGroup) obj1;
        ScenarioData.ScenarioGroup g2 = (ScenarioData.ScenarioGroup) obj2;
        return Integer.compare(g1.order, g2.order);
    }
}
