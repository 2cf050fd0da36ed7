/*
 * Runs WarManager.makePeace for two owners and sets a "calculating" status on the war first.
 * Whatever the outcome, it then posts a task that marks the treaty signed and sets
 * ceasefireFadeTimer to 3.
 */
package app.war;

import app.core.ScenarioHost;

public final class PeaceTreatyTask implements Runnable {
    public final WarManager warManager;
    public final WarManager.War war;
    public final int ownerA;
    public final int ownerB;

    public PeaceTreatyTask(int a, int b, WarManager.War war, WarManager warManager) {
        this.warManager = warManager;
        this.war = war;
        this.ownerA = a;
        this.ownerB = b;
    }

    public final void run() {
        try {
            this.war.ceasefireStatus = "\u2696 Calculating new borders...";
            WarManager.makePeace(this.warManager, this.ownerA, this.ownerB);
        } catch (Exception e) {
            ScenarioHost.log.error("WarManager", "Deferred peace work failed: " + e.getMessage());
        } finally {
            ScenarioHost.log.postRunnable(new Runnable() {

                public final void run() {
                    war.ceasefireStatus = "\u2696 Peace treaty signed!";
                    war.ceasefireFadeTimer = 3.0f;
                }
            });
        }
    }
}
