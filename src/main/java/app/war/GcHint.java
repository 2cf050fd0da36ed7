package app.war;

/**
 * Asks the VM for a garbage collection off the render thread, after a screen change has dropped a
 * large amount of map data; the game screen starts it on a daemon thread named "GC-Hint".
 */
public final class GcHint implements Runnable {
    /** How many collections to ask for. */
    public final int passes;

    public GcHint(int passes) {
        this.passes = passes;
    }

    @Override
    public void run() {
        for (int i = 0; i < passes; i++) {
            System.gc();
        }
    }
}
