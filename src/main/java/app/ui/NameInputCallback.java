/*
 * Continues the custom release flow after a name is typed. A blank name shows an error toast;
 * otherwise a color picker opens, and a free color becomes a new selected PendingRelease appended
 * to the owner panel's list. Cancelling either dialog shows the owner panel again.
 */
package app.ui;

import app.colorpicker.ColorPickerDialog;
import app.colorpicker.TextInputDialog;
import app.war.GameScreen;
import app.war.WarManager;

import game.country.LanguageManager;

public final class NameInputCallback implements TextInputDialog.Callback {
	public final GameScreen map; public final ReleasePanel owner;
	public NameInputCallback(ReleasePanel owner, GameScreen map) { this.owner = owner; this.map = map; }
	@Override
	public final void onCancel() { owner.setVisible(true); }
	@Override
	public final void onConfirm(String name) {
		final String finalName = name.trim();
		// This return and the missing-picker return below do not call owner.setVisible, unlike the
		// cancel paths.
		if (finalName.isEmpty()) { map.showToast(LanguageManager.getString("dip_release_invalid_name")); return; }
		if (map.colorPickerDialog == null) return;
		// Open the custom color picker after naming
		map.colorPickerDialog.show(LanguageManager.getString("dip_release_custom_color_title"), "#FF0000", new ColorPickerDialog.Listener2() {
			@Override
			public final void onConfirm(String hex) {
				com.badlogic.gdx.graphics.Color customColor = com.badlogic.gdx.graphics.Color.RED;
				try { customColor = com.badlogic.gdx.graphics.Color.valueOf(hex.replace("#", "")); } catch (Exception ignored) {}
				// Packs the color into a 0xRRGGBB int, e.g. FF0000 gives 255 << 16 = 16711680;
				// this int is both the key checked against wm.countries and the new entry's
				// countryId.
				final int customColorInt = (int)(customColor.r * 255) << 16 | (int)(customColor.g * 255) << 8 | (int)(customColor.b * 255);
				// Check for conflicts with existing countries
				game.country.GameManager gm = game.country.GameManager.getInstance();
				WarManager wm = (gm != null) ? gm.world : null;
				// Taken by another country, or the forbidden 000000 or FFFFFF?
				boolean conflict = wm != null && (wm.countries.containsKey(customColorInt) || customColorInt == 0 || customColorInt == 16777215);
				if (conflict) {
					String err = LanguageManager.getString("dip_release_color_taken");
					if (err == null || err.equals("dip_release_color_taken")) err = "Color is already taken by another country!";
					map.showToast(err);
					// On conflict the picker reopens with the rejected hex and this same listener,
					// so the user keeps retrying until a free color is chosen or the picker is
					// cancelled.
					map.colorPickerDialog.show(LanguageManager.getString("dip_release_custom_color_title"), hex, this);
					return;
				}
				final com.badlogic.gdx.graphics.Color finalColor = customColor.cpy();
				ReleasePanel.PendingRelease entry = new ReleasePanel.PendingRelease();
				entry.target = null; entry.name = finalName; entry.color = finalColor; entry.countryId = customColorInt; entry.selected = true;
				owner.releaseEntries.add(entry); owner.updateScrollBounds(); owner.setVisible(true);
			}
			@Override public final void onCancel() { owner.setVisible(true); }
		});
	}
}
