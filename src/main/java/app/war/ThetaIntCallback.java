/*
 * Sets a technology's theta from dialog text. Surrounding spaces are trimmed, and text that does
 * not parse as an int, such as "abc", leaves theta as it was.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import game.country.Technology;

public final class ThetaIntCallback implements TextInputDialog.Callback {

    @Override
    public void onConfirm(String text) {
        try {
            technology.theta = Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public final void onCancel() {

    }

    private Technology technology;

    public ThetaIntCallback(Technology tech) {
        technology = tech;
    }

}
