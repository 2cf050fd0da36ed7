package app.ui;

/** Runs once the flag and colour dialog of a released country is confirmed or cancelled. */
public interface FlagEditDoneRunnable extends Runnable {
}
