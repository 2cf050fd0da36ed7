package app.war;

/** Halts the process after a two-second delay. */
public final class ForceExitTask implements Runnable {
    @Override
    public void run() {
        try {
            // An interrupt only cuts the delay short; the halt still happens.
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {
        }
        // halt ends the JVM without running shutdown hooks.
        Runtime.getRuntime().halt(0);
    }
}
