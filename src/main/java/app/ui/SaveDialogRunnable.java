/*
 * Opens the save-name dialog. With a save selected it targets that save's folder, prefilled with
 * its display name or else its folder name; otherwise it uses a new save_<timestamp> folder,
 * prefilled with the player country's localized name and the same timestamp.
 */
package app.ui;

public final class SaveDialogRunnable implements Runnable {
	public final SaveLoadScreen owner;
	public SaveDialogRunnable(SaveLoadScreen owner) { this.owner = owner; }
	@Override public final void run() {
		String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date());
		String defaultName = "Save";
		try {
			if (game.country.GameManager.getInstance() != null && game.country.GameManager.getInstance().playerCountry != null) {
				String coTag = game.country.GameManager.getInstance().playerCountry.getName();
				String localizedName = game.country.LanguageManager.getCountryName(coTag);
				// Any exception during this lookup keeps the plain Save prefix.
				defaultName = (localizedName != null) ? localizedName : coTag;
			}
		} catch (Exception ignored) {}

		boolean isOverwrite = (owner.selectedSave != null);
		String fileName = isOverwrite ? owner.selectedSave.saveName : "save_" + timestamp;
		String defaultEntry = isOverwrite ? (owner.selectedSave.displayName != null ? owner.selectedSave.displayName : owner.selectedSave.saveName) : defaultName + " " + timestamp;
		// The English title is used only when the lookup returns null.
		String title = game.country.LanguageManager.getString("menu_name_save") != null ? game.country.LanguageManager.getString("menu_name_save") : "Name your save";
		owner.overlay.show(title, defaultEntry, "", new SaveNameCallback(this, defaultEntry, fileName));
	}

}
