/*
 * Runnable that delivers the outcome of an export to its callback; ScenarioTask posts it with kind
 * 0 after a completed copy.
 */
package app.war;

import java.util.concurrent.CancellationException;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/** Reports an export result: success for kind 0, cancellation otherwise. */
public final class ExportResultTask implements Runnable {
    public final int kind;
    public final PlatformFileChooser.ExportCallback callback;

    public ExportResultTask(PlatformFileChooser.ExportCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.onSuccess();
                break;
            // Any kind other than 0 reports a CancellationException through onError, so the caller
            // receives cancellation on its error path, not as success.
            default:
            CancellationException cancelledEx = new CancellationException(
                "Export cancelled by user");
            callback.onError(cancelledEx);
        }
    }
}
