package app.war;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;

/**
 * Cancel does nothing. Confirm queues a UiCallbackTask with code 7, where MenuCloseCallback passes
 * 8.
 */
public final class MenuOpenCallback implements ConfirmDialog.ConfirmListener {
    public final EditorSelectScreen owner;
    public final C.a_2 callback;

    public MenuOpenCallback(EditorSelectScreen screen, C.a_2 handle) {
        this.owner = screen;
        this.callback = handle;
    }

    @Override
    public final void onCancel() {}

    @Override
    public final void onConfirm() {
        ScenarioHost.log.o(new UiCallbackTask(this, 7, callback));
    }
}
