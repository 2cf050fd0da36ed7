/*
 * A modal dialog for changing an image and its name, reported through an ImageEditListener. Pick
 * hands a file chooser an ImagePickCallback, which loads the chosen bytes and updates
 * selectedIndex, pngBytes and imageChanged. Edit copies the selected image into the nested
 * FlagEditorDialog's cell grid and opens it. Rename opens the nested ColorPickerDialog, whose text
 * comes back through a NameCallback. While a nested popup is open or a pick is pending, this
 * dialog ignores input and updateInputProcessor routes events to the topmost popup. confirm passes
 * the result to the listener; close releases any image loaded during this session and cancels.
 */
package app.colorpicker;

import com.badlogic.gdx.graphics.Pixmap;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.war.GameContext;
import app.war.UiTask;
import game.country.EditorHost;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ImageEditDialog extends InputAdapter {

    public interface ImageEditListener {
        void onConfirm(int newImageIndex, byte[] pngBytes, String name);
        void onCancel();
    }

    public boolean active = false;
    public String title = "";
    public String message = "";
    public String name = null;
    public ImageEditListener listener;
    /**
     * Nothing in this class assigns this field; close and confirm restore it only while this
     * dialog is still the current processor.
     */
    public InputProcessor previousInput;

    public int previewX, previewY, previewWidth, previewHeight;
    /** The flag preview area inside the dialog, laid out by the menu renderer each frame. */
    public int flagX, flagY, flagWidth, flagHeight;
    /**
     * These rectangles are read by the hit tests but never assigned in this class, so they stay
     * zero until something else lays out the buttons.
     */
    public int pickX, pickY, pickW, pickH;
    public int editX, editY, editW, editH;
    public int renameX, renameY, renameW, renameH;
    public int confirmX, confirmY, confirmW, confirmH;
    public int closeX, closeY, closeW, closeH;

    /**
     * Each flag arms one button in touchDown, and touchUp acts only if the release lands on that
     * same armed button.
     */
    public boolean confirmPressed = false;
    public boolean closePressed = false;
    public boolean pickPressed = false;
    public boolean editPressed = false;
    public boolean renamePressed = false;

    public float animTime = 0f;

    public final Color tint = new Color();

    /**
     * Both fields hold the index passed to open. They differ only after a successful pick, in
     * which case selectedIndex points at the newly loaded image.
     */
    public int originalIndex = -1;
    public int selectedIndex = -1;

    /**
     * These are the bytes of the last successful pick, and stay null until one succeeds.
     */
    public byte[] pngBytes = null;
    public boolean imageChanged = false;
    /**
     * This flag is set just before the file chooser starts and cleared by ImagePickCallback. While
     * it is set, touches are not handled.
     */
    public boolean pickerBusy = false;

    public final FlagEditorDialog flagEditor = new FlagEditorDialog();
    public final ColorPickerDialog renameDialog = new ColorPickerDialog();

    @Override
    public boolean keyDown(int keycode) {
        if (!active) return false;

        // While a popup is open, keys are left unconsumed so the popup can receive them.
        if (hasOpenPopup()) {
            return false;
        }

        // Enter confirms, Escape closes
        if (keycode == 66) {
            confirm();
        } else if (keycode == 111) {
            close();
        }

        return true;
    }

    public boolean hasOpenPopup() {
        // True when either nested popup is showing; the same test gates keyDown, touchDown and
        // touchUp.
        return (flagEditor != null && flagEditor.visible) || (renameDialog != null && renameDialog.active);
    }

    public void updateInputProcessor() {
        // Routes input to the innermost visible layer: the flag editor's color picker if open,
        // else the flag editor, else the rename dialog, else this dialog. The flag editor wins if
        // both popups are showing.
        if (flagEditor != null && flagEditor.visible) {
            if (flagEditor.isPickerOpen()) {
                ScenarioHost.input.setInputProcessor(flagEditor.colorPicker);
            } else {
                ScenarioHost.input.setInputProcessor(flagEditor);
            }
        } else if (renameDialog != null && renameDialog.active) {
            ScenarioHost.input.setInputProcessor(renameDialog);
        } else {
            ScenarioHost.input.setInputProcessor(this);
        }
    }

    /**
     * Resets every flag and drops any earlier pick, so each session starts with imageChanged false
     * and pngBytes null.
     */
    public void open(String title, int currentImageIndex, String currentName,
                     String message, ImageEditListener listener) {
        this.title = title;
        this.originalIndex = currentImageIndex;
        this.selectedIndex = currentImageIndex;
        this.name = currentName;
        this.message = message;
        this.imageChanged = false;
        this.pickerBusy = false;
        this.listener = listener;
        this.active = true;
        this.animTime = 0;
        this.confirmPressed = false;
        this.closePressed = false;
        this.pickPressed = false;
        this.editPressed = false;
        this.renamePressed = false;
        this.pngBytes = null;
        ScenarioHost.log.postRunnable(new UiTask(8, this));
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    public void close() {
        active = false;

        if (ScenarioHost.input.getInputProcessor() == this) {
            ScenarioHost.input.setInputProcessor(previousInput);
        }

        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);

        // Drop a newly picked image that is not kept
        if (imageChanged && selectedIndex != originalIndex) {
            int index = selectedIndex;
            if (index >= 0) {
                ImageManager.releaseImage(index);
            }
        }

        // onCancel is called even after a pick or rename, and the new name is discarded with the
        // dialog.
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Unlike close, this releases nothing, so a newly loaded image stays loaded when it is
     * reported to the listener.
     */
    public void confirm() {
        active = false;
        if (ScenarioHost.input.getInputProcessor() == this) {
            ScenarioHost.input.setInputProcessor(previousInput);
        }
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        if (listener != null) {
            // -1 means no new image was chosen. For example, opening with 5 and picking 12 reports
            // (12, bytes, name), while confirming without a pick reports (-1, null, name).
            int result = imageChanged ? selectedIndex : -1;
            listener.onConfirm(result, pngBytes, name);
        }
    }

    public void update(float delta) {
        if (!active) return;
        animTime += delta;
        // Only one popup's timers advance per frame, and the flag editor, with its color picker,
        // takes precedence over the rename dialog.
        if (flagEditor != null && flagEditor.visible) {
            flagEditor.fadeTime += delta;
            ColorPickerDialog picker = flagEditor.colorPicker;
            if (picker != null && picker.active) {
                picker.updateTimers(delta);
            }
        } else if (renameDialog != null && renameDialog.active) {
            renameDialog.updateTimers(delta);
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returning false while a pick is pending or a popup is open leaves the touch unconsumed.
        if (!active || pickerBusy) return false;
        if (hasOpenPopup()) return false;

        // Buttons are tested in this order, so where rectangles overlap the first match wins.
        // Touches that hit no button are still consumed.
        if (screenX >= closeX && screenX <= closeX + closeW
                && screenY >= closeY && screenY <= closeY + closeH) {
            closePressed = true;
            return true;
        }
        if (screenX >= confirmX && screenX <= confirmX + confirmW
                && screenY >= confirmY && screenY <= confirmY + confirmH) {
            confirmPressed = true;
            return true;
        }
        if (screenX >= pickX && screenX <= pickX + pickW
                && screenY >= pickY && screenY <= pickY + pickH) {
            pickPressed = true;
            return true;
        }
        if (screenX >= editX && screenX <= editX + editW
                && screenY >= editY && screenY <= editY + editH) {
            editPressed = true;
            return true;
        }
        if (screenX >= renameX && screenX <= renameX + renameW
                && screenY >= renameY && screenY <= renameY + renameH) {
            renamePressed = true;
            return true;
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active || pickerBusy) return false;
        if (hasOpenPopup()) return false;

        // Each action fires only when the release is on the same button that was pressed.
        if (closePressed
                && screenX >= closeX && screenX <= closeX + closeW
                && screenY >= closeY && screenY <= closeY + closeH) {
            close();
            closePressed = false;
            confirmPressed = false;
            pickPressed = false;
            editPressed = false;
            renamePressed = false;
            return true;
        }
        if (confirmPressed
                && screenX >= confirmX && screenX <= confirmX + confirmW
                && screenY >= confirmY && screenY <= confirmY + confirmH) {
            confirm();
            confirmPressed = false;
            closePressed = false;
            pickPressed = false;
            editPressed = false;
            renamePressed = false;
            return true;
        }
        if (pickPressed
                && screenX >= pickX && screenX <= pickX + pickW
                && screenY >= pickY && screenY <= pickY + pickH) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            // The chooser is only reachable when the application listener is a GameContext that
            // has fileDialogs. Otherwise an error is logged and nothing opens.
            GameContext gc = (ScenarioHost.log.getApplicationListener() instanceof GameContext) ? (GameContext)ScenarioHost.log.getApplicationListener() : null;
            PlatformFileChooser fileChooser = gc != null ? gc.fileDialogs : null;
            if (fileChooser == null) {
                ScenarioHost.log.error("UI", "PlatformFileChooser not available");
            } else {
                // The flag is set before pickImage so that no other button works until the
                // callback clears it.
                pickerBusy = true;
                fileChooser.pickImage(new ImagePickCallback(this));
            }
            pickPressed = false;
            confirmPressed = false;
            closePressed = false;
            editPressed = false;
            renamePressed = false;
            return true;
        }
        if (editPressed
                && screenX >= editX && screenX <= editX + editW
                && screenY >= editY && screenY <= editY + editH) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (flagEditor != null) {
                // The editor starts from selectedIndex, so it shows a freshly picked image rather
                // than the original when one was picked.
                int editIdx = selectedIndex;
                String imgName = message;
                EditorHost host = new EditorHost(this);
                flagEditor.subtitle = imgName;
                flagEditor.savedIndex = editIdx;
                flagEditor.pendingIndex = editIdx;
                flagEditor.hasPending = false;
                flagEditor.modified = false;
                flagEditor.backupDirty = false;
                flagEditor.host = host;
                flagEditor.visible = true;
                flagEditor.fadeTime = 0f;
                flagEditor.tool = 0;
                // The grid size must match the 192 by 126 scaling and copy loops below, and
                // flagEditor.cells and backupCells must be at least that large.
                flagEditor.gridCols = 192;
                flagEditor.gridRows = 126;
                flagEditor.brushSize = 3;
                flagEditor.currentColor.set(Color.RED);
                // Hue, saturation and brightness are derived from the starting red color so the
                // editor's sliders agree with currentColor.
                float[] hsl = ColorPickerDialog.colorToHsl(flagEditor.currentColor);
                flagEditor.hue = hsl[0];
                flagEditor.saturation = hsl[1];
                flagEditor.brightness = hsl[2];
                // -1 marks that no cell has been painted yet.
                flagEditor.lastCellX = -1;
                flagEditor.lastCellY = -1;
                flagEditor.savePressed = false;
                flagEditor.cancelPressed = false;
                flagEditor.gridPressed = false;
                flagEditor.colorPressed = false;
                flagEditor.brushPressed = false;
                flagEditor.eraserPressed = false;
                flagEditor.fillPressed = false;
                flagEditor.clearPressed = false;

                // Copy the current image, scaled to the editor grid, into the editor cells
                ImageEntry entry = ImageManager.getImage(editIdx);
                if (entry != null && entry.texture != null) {
                    try {
                        // prepare must come before consumePixmap so the texture's pixel data is
                        // available on the CPU side.
                        entry.texture.getTextureData().prepare();
                        Pixmap srcPixmap = entry.texture.getTextureData().consumePixmap();
                        Pixmap nearestPixmap = new Pixmap(192, 126, Pixmap.Format.RGBA8888);
                        // Nearest-neighbour scaling copies source pixels without blending them, so
                        // each editor cell takes one source color.
                        nearestPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
                        nearestPixmap.drawPixmap(srcPixmap, 0, 0, srcPixmap.getWidth(), srcPixmap.getHeight(), 0, 0, 192, 126);
                        for (int x = 0; x < 192; x++) {
                            for (int y = 0; y < 126; y++) {
                                int pixel = nearestPixmap.getPixel(x, y);
                                Color c = new Color();
                                Color.rgba8888ToColor(c, pixel);
                                // Each cell gets its own Color, and the backup holds a separate
                                // copy, so painting a cell does not change its backup.
                                flagEditor.cells[x][y] = c;
                                flagEditor.backupCells[x][y] = new Color(c);
                            }
                        }
                        nearestPixmap.dispose();
                        // Under libGDX's TextureData contract, disposePixmap reports whether the
                        // caller owns the consumed pixmap and must dispose it.
                        if (entry.texture.getTextureData().disposePixmap()) {
                            srcPixmap.dispose();
                        }
                    } catch (Exception e) {
                        // If reading the texture throws, or there is no texture, the editor starts
                        // with a gray canvas instead.
                        flagEditor.fillCanvas(Color.GRAY);
                    }
                } else {
                    flagEditor.fillCanvas(Color.GRAY);
                }
                ScenarioHost.log.postRunnable(new UiTask(7, flagEditor));
                SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
            }
            editPressed = false;
            confirmPressed = false;
            closePressed = false;
            pickPressed = false;
            renamePressed = false;
            return true;
        }
        if (renamePressed
                && screenX >= renameX && screenX <= renameX + renameW
                && screenY >= renameY && screenY <= renameY + renameH) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (renameDialog != null) {
                // The rename dialog starts from the current name; NameCallback writes the result
                // back into name.
                renameDialog.show(title, name, new NameCallback(this));
            }
            renamePressed = false;
            confirmPressed = false;
            closePressed = false;
            pickPressed = false;
            editPressed = false;
            return true;
        }
        // A release that matches no armed button clears every flag, cancelling the press.
        confirmPressed = false;
        closePressed = false;
        pickPressed = false;
        editPressed = false;
        renamePressed = false;
        return true;
    }
}
