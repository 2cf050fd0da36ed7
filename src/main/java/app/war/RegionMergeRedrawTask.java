/*
 * Runs cells.floodAll over the cell sets of owners A and B from cellsByColor with the shared
 * render context, then calls issueAttackOrders for the war between those owners. The orders are
 * issued only after the flood has returned.
 */
package app.war;

import java.util.Set;

public final class RegionMergeRedrawTask implements Runnable {
    public final WarManager warManager;
    public final int ownerA;
    public final int ownerB;
    public final WarManager.War war;

    public RegionMergeRedrawTask(int a, int b, WarManager.War war, WarManager warManager) {
        this.warManager = warManager;
        this.ownerA = a;
        this.ownerB = b;
        this.war = war;
    }

    public final void run() {
        this.warManager.cells.floodAll((Set) this.warManager.cellsByColor.get(ownerA), (Set) this.warManager.cellsByColor.get(ownerB), this.warManager.renderContext);
        this.warManager.issueAttackOrders(this.war, this.ownerA, this.ownerB);
    }
}
