package app.war;

import java.util.HashSet;
import java.util.function.Consumer;

import app.core.ScenarioHost;

/**
 * Collects the ids that changed between two frames and hands them over in one batch on the render
 * thread (UiTask kind 2). {@code pending} is also the lock; {@code cleared} asks for everything
 * instead of a set, which reaches the handler as null.
 */
public final class ChangeBatcher {
    public final HashSet pending = new HashSet<>();
    public boolean cleared;
    public volatile boolean isDisposed;
    public final Consumer<HashSet> handler;

    public ChangeBatcher(Consumer<HashSet> handler) {
        this.handler = handler;
    }

    /** Adds a changed id and schedules a batch. */
    public final void add(Object id) {
        synchronized (pending) {
            pending.add(id);
        }
        ScenarioHost.log.postRunnable(new UiTask(2, this));
    }

    /** Asks for a batch that covers everything. */
    public final void markAllChanged() {
        synchronized (pending) {
            cleared = true;
        }
        ScenarioHost.log.postRunnable(new UiTask(2, this));
    }

    /** Hands one batch to the handler: the changed ids, or null for everything. */
    public final void dispatch(HashSet changed) {
        if (!isDisposed) handler.accept(changed);
    }

    public final void dispose() {
        isDisposed = true;
    }
}
