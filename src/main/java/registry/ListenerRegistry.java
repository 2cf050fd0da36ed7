package registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listeners.Listener;

/**
 * The listeners registered for one source. The list is copy-on-write, so listeners can be removed
 * from another thread while it is being walked.
 */
public final class ListenerRegistry {
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
}
