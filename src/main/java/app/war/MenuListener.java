package app.war;

/**
 * Runs when the player presses the diplomacy panel's alliance button for a country already in the
 * player's alliance; the game screen opens the alliance menu.
 */
public interface MenuListener extends Runnable {
}
