/*
 * Maps an action index to one settings-screen change. The changes are: toggling a flag, stepping
 * FPS, autosave, language, graphics preset or volume, applying everything, or closing. Every
 * branch except 13 and 18 ends with refreshLabels, so the shown values follow the edit. Any index
 * outside 0–23 steps the target FPS down, the reverse of index 0.
 */
package app.ui;

import app.audio.AudioManager;
import app.core.ScenarioHost;
import app.war.Ui;
import game.country.GameSettings;
import game.country.LanguageManager;

/** Runs one of the settings screen's actions, chosen by index. */
public final class OptionAction implements Runnable{
	public final int action;
	public final SettingsScreen screen;
	
	public OptionAction(SettingsScreen screen, int action){
		this.action = action;
		this.screen = screen;
	}
	
	public final void run(){
		switch(action){
			case 0:{
				screen.settings.cycleTargetFps(1);
				screen.refreshLabels();
			}break;
			case 1:{
				screen.settings.notifications = !screen.settings.notifications;
				screen.refreshLabels();
			}break;
			case 2:{
				screen.settings.tutorialEnabled = !screen.settings.tutorialEnabled;
				screen.refreshLabels();
			}break;
			case 3:{
				screen.settings.adjustAutosave(-1);
				screen.refreshLabels();
			}break;
			case 4:{
				screen.settings.adjustAutosave(1);
				screen.refreshLabels();
			}break;
			case 5:{
				screen.settings.hapticEnabled = !screen.settings.hapticEnabled;
				screen.refreshLabels();
			}break;
			case 6:{
				// The language index wraps over 13 entries (0–12), so stepping back from 0 gives
				// 12.
				int idx = screen.settings.languageIndex() - 1;
				if (idx < 0)
					idx = 12;
				screen.settings.setLanguageIndex(idx);
				screen.refreshLabels();
			}break;
			case 7:{
				int idx = screen.settings.languageIndex() + 1;
				// Stepping forward from 12 wraps to 0.
				if (idx >= 13) idx = 0;
				screen.settings.setLanguageIndex(idx);
				screen.refreshLabels();
			}break;
			case 8:{
				// The preset steps down through 2, 1, 0 and -1, then wraps to 2. The value 99
				// counts as 2, so it steps to 1.
				int idx = (screen.settings.graphicsQuality == 99 ? 2 : screen.settings.graphicsQuality) - 1;
				if (idx < -1) idx = 2;
				screen.settings.setGraphicsPreset(idx);
				screen.refreshLabels();
			}break;
			case 9:{
				int idx = screen.settings.graphicsQuality;
				// The preset steps up through -1, 0, 1 and 2, then wraps to -1. The value 99
				// counts as -1, so it steps to 0.
				if (idx == 99) idx = -1;
				idx = idx + 1;
				if (idx > 2) idx = -1;
				screen.settings.setGraphicsPreset(idx);
				screen.refreshLabels();
			}break;
			case 10:{
				screen.settings.bordersDisabled = !screen.settings.bordersDisabled;
				// Toggling a single feature sets graphicsQuality to 99, which the preset steps
				// above handle. Only this toggle also rebuilds the screen.
				screen.settings.graphicsQuality = 99;
				screen.refreshLabels();
				screen.rebuild();
			}break;
			case 11:{
				// Cases 11 and 12 both flip coloredGradientMode, just as 14 and 15 both flip
				// coloredGlowMode.
				screen.settings.coloredGradientMode = !screen.settings.coloredGradientMode;
				screen.refreshLabels();
			}break;
			case 12:{
				screen.settings.coloredGradientMode = !screen.settings.coloredGradientMode;
				screen.refreshLabels();
			}break;
			case 13:{
				// Settings are persisted first, then everything derived from them is rebuilt.
				// onLanguageChanged and onApply run last, so they see the reloaded bundle, fonts,
				// skin and screen size.
				screen.settings.save();
				GameSettings.initHelper();
				ScenarioHost.graphics.setForegroundFPS(screen.settings.targetFps);
				LanguageManager.getInstance().loadBundle();
				Ui.reloadFonts();
				Ui.reloadSkin();
				Ui.screenWidth = ScenarioHost.graphics.getWidth();
				Ui.screenHeight = ScenarioHost.graphics.getHeight();
				screen.settings.stashSettings();
				screen.context.onLanguageChanged();
				if(this.screen.onApply != null) this.screen.onApply.run();
			}break;
			case 14:{
				screen.settings.coloredGlowMode = !screen.settings.coloredGlowMode;
				screen.refreshLabels();
			}break;
			case 15:{
				screen.settings.coloredGlowMode = !screen.settings.coloredGlowMode;
				screen.refreshLabels();
			}break;
			case 16:{
				screen.settings.cloudsEnabled = !screen.settings.cloudsEnabled;
				screen.settings.graphicsQuality = 99;
				screen.refreshLabels();
			}break;
			case 17:{
				screen.settings.terrainShaderEnabled = !screen.settings.terrainShaderEnabled;
				screen.settings.graphicsQuality = 99;
				screen.refreshLabels();
			}break;
			case 18:{
				// loadFromFields runs before applyVolume, so the audio manager uses the values it
				// loads; onClose runs afterwards if it is set.
				screen.settings.loadFromFields();
				AudioManager.getInstance().applyVolume();
				if (screen.onClose != null) screen.onClose.run();
			}break;
			case 19:{
				// Music volume changes in steps of 0.1 reach the audio manager at once; sound
				// volume (cases 21 and 22) only updates the settings and the labels.
				screen.settings.setMusicVolume(screen.settings.musicVolume - 0.1f);
				AudioManager.getInstance().applyVolume();
				screen.refreshLabels();
			}break;
			case 20:{
				screen.settings.setMusicVolume(screen.settings.musicVolume + 0.1f);
				AudioManager.getInstance().applyVolume();
				screen.refreshLabels();
			}break;
			case 21:{
				screen.settings.setSoundVolume(screen.settings.soundVolume - 0.1f);
				screen.refreshLabels();
			}break;
			case 22:{
				screen.settings.setSoundVolume(screen.settings.soundVolume + 0.1f);
				screen.refreshLabels();
			}break;
			case 23:{
				screen.settings.showFps = !screen.settings.showFps;
				screen.refreshLabels();
			}break;
			
			default:{
				screen.settings.cycleTargetFps(-1);
				screen.refreshLabels();
			}
		}
	}
}
