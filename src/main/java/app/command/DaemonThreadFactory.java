/*
 * Creates daemon handler threads named MCP-Handler-0, MCP-Handler-1 and so on, so they do not keep
 * the JVM running.
 */
package app.command;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public int threadCount;

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "MCP-Handler-" + threadCount++);
        t.setDaemon(true);
        return t;
    }
}
