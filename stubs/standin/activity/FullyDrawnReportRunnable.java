// Stand-in for the report lambda of androidx.activity.FullyDrawnReporter (activity 1.9.3; the private static reportRunnable$lambda$2 behind its private reportRunnable field), which cannot be called from app.war: UiTask kind 13 runs it.
package standin.activity;

import androidx.activity.FullyDrawnReporter;

public final class FullyDrawnReportRunnable {
    private FullyDrawnReportRunnable() {
    }

    /**
     * The real lambda, under the reporter's lock, reports fully drawn once no reporter is left and it
     * was not reported yet. Its state is private, so this goes through the public API: addReporter
     * then removeReporter makes the reporter post its own reportRunnable to its executor when no
     * other reporter is active (nothing happens once fully drawn was reported).
     */
    public static void run(FullyDrawnReporter reporter) {
        reporter.addReporter();
        reporter.removeReporter();
    }
}
