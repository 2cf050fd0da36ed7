/*
 * Names threads NetThread0, NetThread1 and so on from a shared counter, and marks them as daemons
 * so they never keep the JVM running.
 */
package net;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetThreadFactory implements ThreadFactory {

    public AtomicInteger threadCount;

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "NetThread" + threadCount.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
