package common;

import listeners.Listener;
import registry.ListenerRegistry;

/** One registered listener: the registry it was added to and the listener itself. */
public final class ListenerHandle {
    public final ListenerRegistry registry;
    public final Listener listener;

    public ListenerHandle(ListenerRegistry registry, Listener listener) {
        this.registry = registry;
        this.listener = listener;
    }
}
