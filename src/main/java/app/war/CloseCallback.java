package app.war;

/**
 * Runs when the formables panel ({@link app.ui.FormablesPanel}) closes. The game screen brings its
 * menu bar back here.
 */
public interface CloseCallback extends Runnable {
}
