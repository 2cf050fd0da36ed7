/*
 * Finds every cell of one region that has a 4-way neighbour with a positive value in
 * owner.regionGrid, and returns them as the region's border. Each cell key in owner.cellsByColor
 * is a long holding x in the high 32 bits and y in the low 32. Each border cell is stored in an
 * IntArray as x<<16|y. The array is handed to ScenarioHost.log.postRunnable, and the posted task
 * stores it in owner.borderMap under regionKey. owner.cancelled is checked before the scan and
 * again before the store, so a cancelled manager gets no new entry.
 */
package app.war;

import app.core.ScenarioHost;
import com.badlogic.gdx.utils.IntArray;
import java.util.Iterator;
import java.util.Set;

public final class BorderScanTask implements Runnable {
    public final WarManager owner;
    public final int regionKey;

    public BorderScanTask(WarManager warManager, int i) {
        this.owner = warManager;
        this.regionKey = i;
    }

    public final void run() {
        if (owner.cancelled) {
            return;
        }
        final IntArray buffer = new IntArray(1024);
        Set cells = (Set) owner.cellsByColor.get(this.regionKey);
        // A region with no cell set still posts an empty array, so borderMap gets an entry for
        // every key that is scanned.
        if (cells != null) {
            Iterator iterator = cells.iterator();

            // collect the region's cells that touch a marked cell
            while (iterator.hasNext()) {
                long key = ((Long) iterator.next()).longValue();
                int x = (int) (key >> 32);
                int y = (int) (key & 0xFFFFFFFFL);
                int[][] directions = WarManager.DIRECTIONS;

                for (int d = 0; d < 4; ++d) {
                    int[] offset = directions[d];
                    int nx = x + offset[0];
                    int ny = y + offset[1];
                    if (nx >= 0 && nx < owner.width && ny >= 0 && ny < owner.height && owner.regionGrid[ny][nx] > 0) {
                        // Packs the cell into one int, which holds only while x and y stay below
                        // 65536; for example x=3, y=5 gives 3*65536+5 = 196613.
                        buffer.add(x << 16 | y);
                        // Stops at the first marked neighbour, so a cell is added once even if
                        // several of its neighbours qualify.
                        break;
                    }
                }
            }
        }

        ScenarioHost.log.postRunnable(new Runnable() {

            public final void run() {
                if (!owner.cancelled) {
                    owner.borderMap.put(regionKey, buffer);
                }
            }
        });
    }
}
