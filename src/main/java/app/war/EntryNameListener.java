/*
 * Text-input callback that renames a map editor country and marks the editor as changed.
 */
package app.war;

import app.colorpicker.TextInputDialog;

/** Renames an entry to the sanitized input unless another entry already uses it. */
public final class EntryNameListener implements TextInputDialog.Callback {
    public final MapEditorScreen owner;
    public final MapEditorScreen.Country entry;

    public EntryNameListener(MapEditorScreen owner, MapEditorScreen.Country entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String name) {
        // Keeps only ASCII letters, digits and underscores, then lowercases, so "New York!"
        // becomes "newyork"; input with none of those is ignored.
        String sanitized = name.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase();
        if (sanitized.isEmpty()) {
            return;
        }
        // Compared case-insensitively against every other country; a clash leaves both the name
        // and the dirty flag untouched.
        for (Object item : owner.countries) {
            MapEditorScreen.Country other = (MapEditorScreen.Country) item;
            if (other != entry && other.name.equalsIgnoreCase(sanitized)) {
                return;
            }
        }
        entry.name = sanitized;
        owner.dirty = true;
    }
}
