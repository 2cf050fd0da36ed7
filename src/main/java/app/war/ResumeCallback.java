package app.war;

/**
 * "Continue" on the game end dialog: the game screen closes the dialog and plays on, and the
 * player is not asked again for the same country.
 */
public interface ResumeCallback extends Runnable {
}
