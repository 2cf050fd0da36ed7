/*
 * On confirmation, deletes a technology from the upgrades editor's configuration and strips its id
 * from every other technology's non-null prerequisite list. It then recomputes positions, clears
 * the selected row and lays the screen out again.
 */
package app.war;

import app.colorpicker.ConfirmDialog;
import game.country.Technology;

public final class TechnologyRemoveCallback implements ConfirmDialog.ConfirmListener {

    public TechnologyRemoveCallback(UpgradesEditorScreen editor, Technology tech) {
        this.editor = editor;
        this.technology = tech;
    }

    @Override
    public final void onCancel() {

    }

    @Override
    public void onConfirm() {
        editor.upgradesConfig.technologies.remove(technology);
        // drop the removed technology from the remaining prerequisite lists
        for (Technology tech : editor.upgradesConfig.technologies) {
            if (tech.prerequisites != null) {
                tech.prerequisites.remove(technology.id);
            }
        }
        // Positions are recomputed only after both edits, so the removed technology is no longer
        // among them.
        editor.computeTechPositions();
        editor.selectedUpgradeRow = -1;
        editor.layoutMain();
    }

    private final UpgradesEditorScreen editor;

    private final Technology technology;
}
