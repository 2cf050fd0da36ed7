/*
 * Sets a technology's r from dialog text. " 12 " stores 12, while text that is not a whole int,
 * such as 1.5, leaves r unchanged.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.Technology;

public final class TechnologyIntCallback implements TextInputDialog.Callback {

    @Override
    public void onConfirm(String text) {
        try {
            technology.r = Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public final void onCancel() {

    }

    private Technology technology;

    public TechnologyIntCallback(Technology tech) {
        technology = tech;
    }

}
