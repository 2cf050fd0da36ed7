package listeners;

import common.ListenerHandle;

/**
 * What a caller keeps of an added listener. Running {@code app.war.DispatchTask} (any kind but 0
 * and 1) on it removes the listener of {@link #handle} from its registry while holding
 * {@link #lock}.
 */
public final class ListenerRegistration {
    /** Held while the listener is removed. */
    public final Object lock = new Object();
    public final ListenerHandle handle;

    public ListenerRegistration(ListenerHandle handle) {
        this.handle = handle;
    }
}
