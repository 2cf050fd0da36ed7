package app.war;

/**
 * "Observe" on the game end dialog: the game screen keeps running with no country played.
 */
public interface ObserveCallback extends Runnable {
}
