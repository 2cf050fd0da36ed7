/*
 * Counts components for two regions with WarManager.floodFillCount and hands both results to
 * ScenarioHost.log.postRunnable, whose runnable stores them in war.armyMap under their region
 * keys. A cancelled war skips the task entirely.
 */
package app.war;

import app.core.ScenarioHost;
import app.util.MathUtil;

/** Async flood fill — counts connected components of two regions and stores them in armyMap. */
public final class ComponentCountTask implements Runnable {
    public final WarManager war;
    public final int regionA;
    public final int regionB;

    public ComponentCountTask(WarManager war, int regionA, int regionB) {
        this.war = war;
        this.regionA = regionA;
        this.regionB = regionB;
    }

    @Override
    public void run() {
        if (war.cancelled)
            return;
        try {
            final int armyMapA = WarManager.floodFillCount(war, regionA);
            final int armyMapB = WarManager.floodFillCount(war, regionB);
            // Both counts are finished before anything is posted, so armyMap gets the two entries
            // together. If either count throws, the error is logged and neither entry is written.
            ScenarioHost.log.postRunnable(new Runnable() {
                @Override
                public void run() {
                    war.armyMap.put(regionA, armyMapA);
                    war.armyMap.put(regionB, armyMapB);
                }
            });
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Async component count failed: "), ScenarioHost.log, "WarManager");
        }
    }
}
