/*
 * Confirm-dialog callback that removes the selected growth entry, clears the selection and marks
 * the editor changed.
 */
package app.war;

import app.colorpicker.ConfirmDialog;

/** Removes the selected growth entry once confirmed. */
public final class GrowthEntryRemovedListener implements ConfirmDialog.ConfirmListener {
    public final MapEditorScreen editor;

    public GrowthEntryRemovedListener(MapEditorScreen editor) {
        this.editor = editor;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm() {
        final MapEditorScreen menu = this.editor;

        menu.colorEntries.remove(menu.selectedColorEntry);
        menu.selectedColorEntry = null;
        menu.dirty = true;

        // The scroll limit is recomputed as when an entry is added, then the offset is clamped
        // into 0 to maxScroll so the list does not stay scrolled past its new end.
        int totalRows = menu.colorEntries.size() + 1;
        menu.maxScroll = Math.max(0, totalRows * (menu.rowHeight + menu.rowGap) - menu.listHeight);
        menu.scrollOffset = Math.max(0f, Math.min(menu.scrollOffset, menu.maxScroll));
    }
}
