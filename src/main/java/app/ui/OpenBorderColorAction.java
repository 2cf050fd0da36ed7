/*
 * Opens the shared color picker on the current border color hex. Confirming stores the chosen hex
 * in borderColorHex and refreshes the labels; cancelling leaves the setting unchanged.
 */
package app.ui;

import app.colorpicker.ColorPickerDialog;
import game.country.LanguageManager;

/** Opens the color picker for the border color. */
public final class OpenBorderColorAction implements Runnable{
	public final SettingsScreen screen;
	public OpenBorderColorAction(SettingsScreen screen){
		this.screen = screen;
	}
	public final void run(){
		screen.colorPicker.show(LanguageManager.getString("settings_border_select_color"), screen.settings.getBorderColorHex(), new ColorPickerDialog.Listener2(){
			public final void onCancel(){
				
			}
			public final void onConfirm(String hex){
				screen.settings.borderColorHex = hex;
				screen.refreshLabels();
			}
		});
	}
}
