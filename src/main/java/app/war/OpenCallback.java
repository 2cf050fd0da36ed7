package app.war;

/**
 * Runs when the formables panel ({@link app.ui.FormablesPanel}) opens, after its entries are
 * rebuilt. The game screen hides its other panels here.
 */
public interface OpenCallback extends Runnable {
}
