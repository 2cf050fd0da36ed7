package app.war;

/**
 * "Main menu" on the game end dialog: the game screen leaves the match for the main menu.
 */
public interface MainMenuCallback extends Runnable {
}
