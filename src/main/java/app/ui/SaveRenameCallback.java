package app.ui;

import app.colorpicker.TextInputDialog;

/**
 * Callback of the save list's rename dialog. It carries the screen whose selected save is renamed:
 * the rename task it posts ({@code UiCallbackTask} kind 11) reads the save from there.
 */
public abstract class SaveRenameCallback implements TextInputDialog.Callback {
    public final SaveLoadScreen screen;

    public SaveRenameCallback(SaveLoadScreen screen) {
        this.screen = screen;
    }
}
