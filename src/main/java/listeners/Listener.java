package listeners;

/**
 * A listener kept in a {@link registry.ListenerRegistry}; a {@link ListenerRegistration} takes it
 * out again.
 */
public interface Listener {
}
