/*
 * A Runnable whose run method does nothing.
 */
package app.war;

public final class NoOpTask implements Runnable {
    public final void run() {}
}
