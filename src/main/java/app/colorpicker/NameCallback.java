/*
 * Writes the rename dialog's confirmed text into the owner's name; cancelling leaves the name
 * unchanged.
 */
package app.colorpicker;

public final class NameCallback implements ColorPickerDialog.Listener2 {
    public final ImageEditDialog owner;

    public NameCallback(ImageEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(String text) {
        owner.name = text;
    }

    @Override
    public void onCancel() {}
}
