/*
 * Opens the shared color picker on the current glow color hex, but does nothing while
 * coloredGlowMode is on. Confirming stores the hex in glowColorHex and refreshes the labels;
 * cancelling changes nothing.
 */
package app.ui;

import app.colorpicker.ColorPickerDialog;
import game.country.LanguageManager;

/** Opens the color picker for the glow color, unless colored glow mode is on. */
public final class OpenGlowColorAction implements Runnable{
	public final SettingsScreen screen;
	public OpenGlowColorAction(SettingsScreen screen){
		this.screen = screen;
	}
	public final void run(){
		if (screen.settings.coloredGlowMode) return;
		screen.colorPicker.show(LanguageManager.getString("settings_glow_select_color"), screen.settings.getGlowColorHex(), new ColorPickerDialog.Listener2() {
	    	public final void onCancel() {
	    		
	    	}
	    	public final void onConfirm(String hex) {
	    		screen.settings.glowColorHex = hex;
	    		screen.refreshLabels();
	    	}
	    });
	}
}
