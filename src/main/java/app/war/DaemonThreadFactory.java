/*
 * Creates daemon threads at minimum priority named "WM-BG-" plus a counter that goes up by one for
 * each thread; daemon threads do not keep the JVM running.
 */
package app.war;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public int threadCount = 0;

    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "WM-BG-" + this.threadCount++);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
