/*
 * Loads (action 0) or deletes (any other action) the save selected in the SaveLoadScreen. Loading
 * reads the save's metadata first, then disposes the current map and scenario screens, resets
 * global game state and shows a LoadingScreen for the save's scenario path. Deleting removes the
 * save folder and rebuilds the slot list.
 */
package app.ui;

import app.core.ScenarioHost;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.LoadingScreen;

import game.country.GameManager;
import game.country.SaveManager;
import game.country.SaveState;

public final class SaveActionRunnable implements Runnable {
	public final int action;
	public final SaveLoadScreen owner;
	public SaveActionRunnable(SaveLoadScreen owner, int action) { this.action = action; this.owner = owner; }
	@Override public final void run() {
		switch (action) {
		case 0: { SaveState selected = owner.selectedSave;
			if (selected != null) {
				GameContext game = owner.game;
				String saveName = selected.saveName;
				SaveState meta = SaveManager.loadSave(saveName);
				// Returns before any teardown, so a save whose metadata cannot be read leaves the
				// running game untouched.
				if (meta == null) {
					ScenarioHost.log.log("cgsGame", "Could not load save data metadata for " + saveName);
					break;
				}
				game.resetScreenState();
				// Dispose the old map screen before loading
				if (game.currentScreen instanceof GameScreen) {
					game.mapReady = false;
					game.mapVisible = false;
					game.screenTime = 0f;
					try { ((GameScreen) game.currentScreen).dispose(); }
					catch (Exception e) { ScenarioHost.log.error("cgsGame", "Error disposing old MapScreen (loadSave)", e); }
					game.gameInstance = null;
					game.setScreen(null);
				}
				if (game.scenarioScreen != null) {
					game.scenarioScreen.dispose();
					game.scenarioScreen = null;
				}
				// Game state is reset after the save metadata is read.
				GameManager.resetGame();
				System.gc();

				if (meta != null) {
					String scenarioPath = meta.scenarioPath;
					if (scenarioPath == null || scenarioPath.isEmpty()) {
						// A null or empty scenario path falls back to the main scenario folder.
						scenarioPath = "map/scenario_main/";
					}
					game.showScreen(new LoadingScreen(game, scenarioPath, saveName));
				} else {
					ScenarioHost.log.log("cgsGame", "Could not load save data metadata for " + saveName);
				}
			}
			break;
		} default: { if (owner.selectedSave != null) {
				// Removes the whole saves/<name> directory from local storage, then clears the
				// selection and its animation target before rebuilding the slots.
				ScenarioHost.files.local("saves/" + owner.selectedSave.saveName).deleteDirectory();
				owner.selectedSave = null;
				owner.selectAnimTarget = 0f;
				owner.rebuildSlots();
			}
			break;
		} }
	}
}
