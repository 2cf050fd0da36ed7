package app.war;

import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;

/** Callback for the new ID prompt. Strips disallowed characters and posts a task with the result. */
public final class NewIdInputListener implements TextInputDialog.Callback {

	public final EditorSelectScreen screen;
    public final ScenarioData scenario;

    public NewIdInputListener(EditorSelectScreen screen, ScenarioData scenario) {
    	this.screen = screen;
        this.scenario = scenario;
    }

    @Override
    public final void onConfirm(String input) {
        // Keeps only ASCII letters, digits and underscores, so "my map-2" becomes "mymap2".
        input = input.replaceAll("[^a-zA-Z0-9_]", "").trim();
        // Input with nothing valid left is dropped and no task is posted.
        if (input.isEmpty()) return;
        
        ScenarioHost.log.postRunnable(new ActionTask(this, this.scenario, input));
    }

    @Override public final void onCancel() {}
}
