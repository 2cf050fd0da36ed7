/*
 * Runs LoadingScreen.loadMap for one screen and reports failure by setting fields on that screen
 * instead of throwing. An OutOfMemoryError gets extra handling; any other Throwable is logged and
 * only sets failed.
 */
package app.war;

import app.core.ScenarioHost;

public final class LoadingTask implements Runnable {
    public final LoadingScreen screen;

    public LoadingTask(LoadingScreen ls) {
        screen = ls;
    }

    @Override
    public final void run() {
        try {
            LoadingScreen.loadMap(screen);
        } catch (OutOfMemoryError ome) {
            ScenarioHost.log.error("LoadingScreen", "OUT OF MEMORY during loading! " + ome.getMessage(), ome);
            // Dropping the screen's large references before System.gc lets that memory be
            // reclaimed; statusText then carries a message for display.
            screen.polygons = null;
            screen.mapGrid = null;
            screen.warManager = null;
            screen.labelLayer = null;
            screen.renderCache = null;
            // Request garbage collection
            System.gc();
            screen.statusText = "Out of Memory! Try closing other apps.";
            screen.failed = true;
        } catch (Throwable e) {
            ScenarioHost.log.error("LoadingScreen", "Background load failed: " + e.getMessage(), e);
            screen.failed = true;
        }
    }
}
