/*
 * Runs cells.floodAll over the cell sets of owners A and B with the shared render context, then
 * marks both owners dirty with markOwnerDirty.
 */
package app.war;

import java.util.Set;

public final class RegionMergeTask implements Runnable {
    public final WarManager owner;
    public final int ownerA;
    public final int ownerB;

    public RegionMergeTask(WarManager warManager, int a, int b) {
        this.owner = warManager;
        this.ownerA = a;
        this.ownerB = b;
    }

    public final void run() {
        this.owner.cells.floodAll((Set) this.owner.cellsByColor.get(ownerA), (Set) this.owner.cellsByColor.get(ownerB), this.owner.renderContext);
        owner.markOwnerDirty(ownerA);
        owner.markOwnerDirty(ownerB);
    }
}
