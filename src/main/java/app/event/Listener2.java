package app.event;

/**
 * Receives the int a {@link app.war.ValueApplier} carries (its modes other than the three screen
 * tabs).
 */
public interface Listener2 {
    void onValue(int value);
}
