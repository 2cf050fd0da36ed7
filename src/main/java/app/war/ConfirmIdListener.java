/*
 * Handles the text confirmed in a text input dialog. It trims the text, ignores input that ends up
 * empty, and hands a ScenarioTask to ScenarioHost.log.postRunnable. That task is built from this
 * listener, the scenario, the suggested ID, the trimmed text and the constant 1. Cancelling does
 * nothing.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;

/** Callback for the confirm new ID dialog. Posts a task with the trimmed input. */
public final class ConfirmIdListener implements TextInputDialog.Callback {
    public final NewIdInputListener listener;
	public final ScenarioData scenario;
    public final String suggestedId;
    
    public ConfirmIdListener(NewIdInputListener listener, ScenarioData scenario, String suggestedId) {
        this.listener = listener;
        this.scenario = scenario;
        this.suggestedId = suggestedId;
    }

    @Override
    public final void onConfirm(String newId) {
        newId = newId.trim();
        // Whitespace-only input trims to empty, so nothing is posted for it.
        if (newId.isEmpty()) return;

        final String _SUG = this.suggestedId;
        final ScenarioData v = scenario;
        final String _FINAL = newId;
        
        ScenarioHost.log.postRunnable(new ScenarioTask(this, v, _SUG, _FINAL, 1));
    }

    @Override public final void onCancel() {}
}
