package app.war;

/**
 * "New country" on the game end dialog: the game screen goes back to country choice (setup panel
 * shown, game paused).
 */
public interface NewCountryCallback extends Runnable {
}
