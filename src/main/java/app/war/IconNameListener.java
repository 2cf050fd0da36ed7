/*
 * Trims the confirmed text, stores it in form.iconName and then calls resetResolvedIcon. An
 * all-blank entry stores an empty name. Cancelling leaves the form as it was.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.GovernmentForm;

/** Set icon name; reset cached resolved icon on change. */
public final class IconNameListener implements TextInputDialog.Callback {
    public final GovernmentForm form;

    public IconNameListener(GovernmentForm form) {
        this.form = form;
    }

    @Override
    public void onConfirm(String newName) {
        form.iconName = newName.trim();
        form.resetResolvedIcon();
    }

    @Override
    public void onCancel() {
    }
}
