/*
 * Opens the shared color picker on the current gradient color hex. Confirming stores the chosen
 * hex in gradientColorHex and refreshes the labels; cancelling keeps the old value.
 */
package app.ui;

import app.colorpicker.ColorPickerDialog;
import game.country.LanguageManager;

/** Opens the color picker for the gradient color. */
public final class OpenGradientColorAction implements Runnable{
	public final SettingsScreen screen;
	public OpenGradientColorAction(SettingsScreen screen){
		this.screen = screen;
	}
	public final void run(){
		screen.colorPicker.show(LanguageManager.getString("settings_gradient_select_color"), screen.settings.getGradientColorHex(), new ColorPickerDialog.Listener2() {
	    	public final void onCancel(){
	    		
	    	}
	    	public final void onConfirm(String hex){
	    		screen.settings.gradientColorHex = hex;
	    		screen.refreshLabels();
	    	}
	    });
	}
}
