/*
 * Button whose caption follows the current language: each draw reloads the label from the
 * "upg_btn_expand" key, falling back to "Expand", then lets LabeledButton draw it.
 */
package app.ui;

import app.widget.LabeledButton;
import com.badlogic.gdx.graphics.Color;
import game.country.LanguageManager;

public final class ExpandButton extends LabeledButton {
	@Override
	public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch g, int fromX, int fromY) {
		// The label is replaced on every frame, so the label passed to the constructor is never
		// shown.
		label = LanguageManager.hasKey("upg_btn_expand") ? LanguageManager.getString("upg_btn_expand") : "Expand";
		super.draw(g, fromX, fromY);
	}
	public ExpandButton(int x, int y, int width, int height, String label, Color backgroundColor, Color textColor, Runnable action) {
		super(x, y, width, height, label, backgroundColor, textColor, action);
	}
}
