package app.war;

/**
 * Runs after the diplomacy panel switched espionage or intel on or off for the viewed country, with
 * the panel's state already updated.
 */
public interface ActionListener extends Runnable {
}
