/*
 * On confirmation, deletes the scenario's governments_config.json if it exists and resets the
 * GovernmentForm registry. It then builds a default catalog and refills the screen's list from
 * GovernmentForm.values(). Finally it clears the selection and re-lays out the screen.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;
import game.country.FormCatalog;
import game.country.GovernmentForm;

/** Restore defaults — delete governments file for this scenario + reset in-memory registry. */
public final class GovernmentsConfigResetAction implements ConfirmDialog.ConfirmListener {
    public final GovernmentsEditorScreen screen;

    public GovernmentsConfigResetAction(GovernmentsEditorScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onConfirm() {
        GovernmentsEditorScreen s = screen;
        try {
            FileHandle fh = ScenarioHost.resolveScenario(s.profile.folder + "governments_config.json");
            if (fh.exists()) {
                fh.delete();
            }
        } catch (Exception e) {
            /* ignored */ }
        GovernmentForm.resetRegistry();
        s.governmentCatalog = FormCatalog.createDefaults();
        s.governments.clear();
        // values() is read after resetRegistry, so the list is refilled from the reset registry.
        for (GovernmentForm g : GovernmentForm.values()) {
            s.governments.add(g);
        }
        s.selectedIndex = -1;
        s.updateLayout();
    }

    @Override
    public void onCancel() {}
}
