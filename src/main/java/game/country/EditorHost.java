package game.country;

import app.colorpicker.ImageEditDialog;

/**
 * Ties a flag editor session to the image dialog that opened it: when the editor saves a drawing,
 * the new image is handed back to this dialog.
 */
public final class EditorHost {
    public final ImageEditDialog dialog;

    public EditorHost(ImageEditDialog dialog) {
        this.dialog = dialog;
    }
}
