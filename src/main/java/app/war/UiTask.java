/*
 * Runnable bundling short UI actions, chosen by kind and applied to one untyped payload. The
 * actions are showing a folder path, cancelling an import, flushing a ChangeBatcher, resetting the
 * save screen after a naming retry, routing input to a newly shown dialog, forwarding render and
 * activity hooks, and hiding the on-screen keyboard. Each case casts payload to its own type, so a
 * kind and its payload have to be posted together.
 */
package app.war;

import androidx.activity.ComponentActivity;

import android.view.inputmethod.InputMethodManager;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.DefaultAndroidInput;
import com.badlogic.gdx.Input;

import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.Dialog;
import app.colorpicker.FlagEditorDialog;
import app.colorpicker.ImageEditDialog;
import app.colorpicker.TextInputDialog;
import app.core.AppContext;
import app.ui.SaveLoadScreen;
import app.ui.SaveNameRetryTask;

import render.RenderHost;

import java.util.HashSet;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

import standin.activity.FullyDrawnReportRunnable;
import standin.activity.ReportFullyDrawnExecutorImpl;

/** Small UI actions on {@code payload}, selected by {@code kind}. */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object payload;

    public UiTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidApplication log = AppContext.log;
                Object game = log.getApplicationListener();
                // The path message appears only when the application listener is the GameContext;
                // otherwise nothing is shown.
                if (game instanceof GameContext) {
                    ((GameContext) game).showMessage(
                        "Папка: " + (String) payload);
                }
                break;
            case 1:
                ((PlatformFileChooser.ImportCallback) payload).onCancelled();
                break;
            case 2:
            ChangeBatcher holder = (ChangeBatcher) payload;
            HashSet snapshotPending = null;
            // The disposal check, the snapshot and the clearing all happen under the pending set's
            // lock, so a change added under that same lock lands in either this batch or the next.
            synchronized (holder.pending) {
                if (holder.isDisposed) {
                    return;  // Stop if we've been disposed
                }
                if (!holder.cleared && holder.pending.isEmpty()) {
                    return; // Nothing to do.
                }
                // Snapshot and clear inside the lock
                snapshotPending = holder.cleared ? null : new HashSet<>(holder.pending);
                holder.cleared = false;
                holder.pending.clear();
            }
            // Handle the snapshot outside the lock
            holder.dispatch(snapshotPending);
            break;

            case 3:
            // Reaches the save screen through the retry task's callback chain, ends the save in
            // progress and rebuilds the slot list.
            final SaveLoadScreen ui = ((SaveNameRetryTask) payload).callback.owner.owner;
            ui.saving = false;
            ui.selectedSave = null;
            ui.rebuildSlots();
            break;
            case 4:
            final Dialog dw0 = (Dialog) payload;
            final Input d0 = AppContext.input;
            // Cases 4 to 9 share one pattern: the current input processor is stored on the dialog
            // before the dialog becomes the processor, so the previous one is kept; only the field
            // name differs by dialog type.
            dw0.previousProcessor = d0.getInputProcessor();
            d0.setInputProcessor(dw0);
            break;
            case 5:
            final ColorPickerDialog dhue1 = (ColorPickerDialog) payload;
            final Input d1 = AppContext.input;
            dhue1.previousProcessor = d1.getInputProcessor();
            d1.setInputProcessor(dhue1);
            break;
            case 6:
            final ConfirmDialog dget2 = (ConfirmDialog) payload;
            final Input d2 = AppContext.input;
            dget2.previousInput = d2.getInputProcessor();
            d2.setInputProcessor(dget2);
            break;
            case 7:
            final FlagEditorDialog dflag3 = (FlagEditorDialog) payload;
            final Input d3 = AppContext.input;
            dflag3.previousProcessor = d3.getInputProcessor();
            d3.setInputProcessor(dflag3);
            break;
            case 8:
            final ImageEditDialog dImgEdit = (ImageEditDialog) payload;
            final Input dImgAudio = AppContext.input;
            dImgEdit.previousInput = dImgAudio.getInputProcessor();
            dImgAudio.setInputProcessor(dImgEdit);
            break;
            case 9:
            final TextInputDialog dtext4 = (TextInputDialog) payload;
            final Input d4 = AppContext.input;
            dtext4.previousInputProcessor = d4.getInputProcessor();
            d4.setInputProcessor(dtext4);
            break;
            case 10:
            final RenderHost host = (RenderHost) payload;
            // Hands the host's dispatcher a RenderState of kind 5 built around the host.
            host.dispatcher.dispatch(new RenderState(5, host));
            break;
            case 11:
            ((ComponentActivity) payload).invalidateOptionsMenu();
            break;
            case 12: {
                ReportFullyDrawnExecutorImpl entry = (ReportFullyDrawnExecutorImpl) payload;
                Runnable task = entry.getCurrentRunnable();
                // The pending runnable runs at most once, since it is cleared right after running;
                // nothing happens if none is set.
                if (task != null) {
                    task.run();
                    entry.setCurrentRunnable(null);
                }
            }
            break;
            case 13:
            FullyDrawnReportRunnable.run((androidx.activity.FullyDrawnReporter) payload);
            break;
            default:
            DefaultAndroidInput all = (DefaultAndroidInput) payload;
            // Any other kind treats payload as the libGDX Android input and hides the on-screen
            // keyboard.
            all.setOnscreenKeyboardVisible(false);
        }
    }
}
