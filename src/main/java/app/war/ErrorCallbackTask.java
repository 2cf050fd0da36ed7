/*
 * Runs a stored exception into one of the file chooser's error callbacks, so a failure can be
 * reported wherever this Runnable is posted.
 */
package app.war;

public final class ErrorCallbackTask implements Runnable {
	public final int kind;
    public final AndroidFileChooser target;
    public final Exception error;

    public ErrorCallbackTask(AndroidFileChooser t, Exception e, int kind) { this.kind = kind; target = t; error = e; }

    @Override
    public void run() {
        // Kind 0 goes to the import callback and any other kind goes to the export callback.
        if (kind == 0) {
            target.importCallback.onError(error);
        } else {
            target.exportCallback.onError(error);
        }
    }
}
