/*
 * Receives the outcome of a platform file export, logs success or the error, and deletes the
 * stored file handle in both cases.
 */
package app.war;

import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ExportResultCallback implements PlatformFileChooser.ExportCallback {
    public final FileHandle screen;

    public ExportResultCallback(FileHandle handle) {
        this.screen = handle;
    }

    public final void onError(Throwable error) {
        ScenarioHost.log.error("EditorSelectScreen", "Export failed", error);
        screen.delete();
    }

    public final void onSuccess() {
        ScenarioHost.log.log("EditorSelectScreen", "Export succeeded");
        screen.delete();
    }
}
