/*
 * Handles the result of the image edit dialog for the country whose tag is flagTag. Confirming
 * registers the chosen flag index, copies the hex color onto the matching Country and onto the
 * matching map CountryTemplate, refreshes world colors, shows a toast and runs onDone; cancelling
 * only runs onDone. Tags match ignoring case, and each search stops at its first match.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.colorpicker.ImageEditDialog;
import app.war.CountryTemplate;
import app.war.GameScreen;
import app.war.WarManager;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;

import java.util.Collection;

public final class ColorChangeCallback implements ImageEditDialog.ImageEditListener {
	public final String flagTag; public final GameScreen map; public final FlagEditDoneRunnable onDone; public final ReleasePanel owner;
	public ColorChangeCallback(ReleasePanel owner, String flagTag, GameScreen map, FlagEditDoneRunnable onDone) { this.owner = owner; this.flagTag = flagTag; this.map = map; this.onDone = onDone; }
	@Override
	public final void onConfirm(int flagIndex, byte[] imageData, String hex) {
		// A negative flagIndex skips flag registration, but the color update below still runs.
		if (flagIndex >= 0) CountryFlagManager.getInstance().registerFlag(flagIndex, flagTag);
		// Apply the new color to the country and to its map template
		if (hex != null) {
			GameManager gm = GameManager.getInstance();
			if (gm != null) {
				for (Country country : (Collection<Country>) gm.countries.values()) {
					if (flagTag.equalsIgnoreCase(country.getTag())) {
						country.setColorHex(hex);
						break;
					}
				}
				WarManager world = gm.world;
				if (world != null) {
					for (CountryTemplate template : (Collection<CountryTemplate>) world.countries.values()) {
						if (!flagTag.equalsIgnoreCase(template.tag)) continue;
						try {
							// Strips any '#' and appends FF, so a six-digit hex becomes RRGGBBAA
							// with full alpha; if parsing throws, the template keeps its old color
							// and the loop still stops here.
							template.color.set(Color.valueOf(hex.replace("#", "") + "FF"));
						} catch (Exception ignored) {}
						break;
					}
					gm.world.refreshColors();
				}
			}
		}
		map.showToast(LanguageManager.hasKey("toast_flag_updated") ? LanguageManager.getString("toast_flag_updated") : "Country Updated!");
		onDone.run();
	}
	@Override public final void onCancel() { onDone.run(); }
}
