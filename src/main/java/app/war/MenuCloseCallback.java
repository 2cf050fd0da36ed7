/*
 * A confirm-dialog listener whose confirm posts a UiCallbackTask built from this listener, the
 * code 8 and the stored file handle; cancel does nothing.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;

public final class MenuCloseCallback implements ConfirmDialog.ConfirmListener {
    public final EditorSelectScreen owner;
    public final FileHandle callback;

    public MenuCloseCallback(EditorSelectScreen screen, FileHandle handle) {
        this.owner = screen;
        this.callback = handle;
    }

    @Override
    public final void onCancel() {}

    @Override
    public final void onConfirm() {
        ScenarioHost.log.postRunnable(new UiCallbackTask(this, 8, callback));
    }
}
