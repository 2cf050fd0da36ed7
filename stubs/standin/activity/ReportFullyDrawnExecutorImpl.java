// Stand-in for androidx.activity.ComponentActivity.ReportFullyDrawnExecutorImpl (activity 1.9.3), which is package-private there and so cannot be named from app.war: the members UiTask kind 12 calls.
package standin.activity;

/**
 * Holds the runnable the activity's fully-drawn executor runs on the next draw; UiTask kind 12 is that
 * executor's run-once lambda (execute$lambda$0): run the current runnable, then clear it.
 */
public final class ReportFullyDrawnExecutorImpl {
    private Runnable currentRunnable;

    public final Runnable getCurrentRunnable() {
        return currentRunnable;
    }

    public final void setCurrentRunnable(Runnable runnable) {
        this.currentRunnable = runnable;
    }
}
