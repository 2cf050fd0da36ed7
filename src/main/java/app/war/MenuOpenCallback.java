/*
 * A confirm-dialog listener whose confirm posts a UiCallbackTask built from this listener, the
 * code 7 and the stored file handle; cancel does nothing.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;

public final class MenuOpenCallback implements ConfirmDialog.ConfirmListener {
    public final EditorSelectScreen owner;
    public final FileHandle callback;

    public MenuOpenCallback(EditorSelectScreen screen, FileHandle handle) {
        this.owner = screen;
        this.callback = handle;
    }

    @Override
    public final void onCancel() {}

    @Override
    public final void onConfirm() {
        ScenarioHost.log.postRunnable(new UiCallbackTask(this, 7, callback));
    }
}
