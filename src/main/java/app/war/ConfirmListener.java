package app.war;

/**
 * Runs when the player presses the diplomacy panel's ultimatum button with a country selected; the
 * game screen opens the ultimatum dialog.
 */
public interface ConfirmListener extends Runnable {
}
