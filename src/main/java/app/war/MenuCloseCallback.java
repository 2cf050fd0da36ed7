package app.war;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;

/**
 * Same as MenuOpenCallback except confirm passes code 8 instead of 7; cancel does nothing.
 */
public final class MenuCloseCallback implements ConfirmDialog.ConfirmListener {
    public final EditorSelectScreen owner;
    public final C.a_2 callback;

    public MenuCloseCallback(EditorSelectScreen screen, C.a_2 handle) {
        this.owner = screen;
        this.callback = handle;
    }

    @Override
    public final void onCancel() {}

    @Override
    public final void onConfirm() {
        ScenarioHost.log.o(new UiCallbackTask(this, 8, callback));
    }
}
