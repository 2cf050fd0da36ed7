/*
 * Bundles one deferred UI or game action into a Runnable, with the argument objects cast back to
 * their expected types only when run() executes. Mode 0 opens Android's create-document picker, 1
 * copies a picked document into the app cache, 2 and 3 open name-entry dialogs, 4 ends a rebellion
 * peacefully and 5 starts a save. A launch failure in mode 0 and either outcome of mode 1 are
 * reported through tasks posted with postRunnable, which libGDX runs on its application thread.
 */
package app.war;

import app.war.GovernmentNameInputListener.NameStepListener;
import app.core.ScenarioHost;
import app.ui.SaveNameCallback;
import app.ui.SaveNameRetryTask;
import com.badlogic.gdx.utils.Timer;
import game.country.Country;
import game.country.LanguageManager;
import game.country.SaveManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/* Runnable whose work depends on mode; target, first and second hold that mode's arguments.
 */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch of run(); values 0 to 5 have their own cases and any other value goes to
     * the default branch.
     */
    public final int mode;
	public final Object target;
  public final Object second;
  public final Object first;

  /**
   * Fixes mode 2: target is the listener, second the scenario item whose name seeds the dialog,
   * and first a string handed on to ConfirmIdListener.
   */
  public ActionTask(NewIdInputListener outer, ScenarioData item, String name) {
    this.mode = 2;
    this.target = outer;
    this.second = item;
    this.first = name;
  }

  /**
   * The caller must pass objects whose runtime types match the casts of the chosen mode, or run()
   * fails with a ClassCastException.
   */
  public ActionTask(Object outer, Object first, Object second, int mode) {
	this.mode = mode;
    this.target = outer;
    this.first = first;
    this.second = second;
  }

  @Override
  public final void run() {
	Object second = this.second;
    Object first = this.first;
	Object target = this.target;
    switch(this.mode) {
    case 0:
      // Open the SAF document creator
        AndroidFileChooser chooser = (AndroidFileChooser)target;
        String mimeType = (String)first;
        String filename = (String)second;

        try {
            // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE lets the user choose where a new file
            // is created; first supplies its MIME type and second the suggested title.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, filename);
            // The user's choice comes back through the activity's result handling under request
            // code 9002.
            chooser.activity.startActivityForResult(intent, 9002);
        } catch (Exception e) {
            // When an export callback is pending, the error is also posted to the application
            // thread and the pending export state is dropped; with no callback, only the log entry
            // remains.
            ScenarioHost.log.error("AndroidFileChooser", "Failed to launch document creator", e);
            if (chooser.exportCallback != null) {
                ScenarioHost.log.postRunnable(new ErrorCallbackTask(chooser, e, 1));
                chooser.exportCallback = null;
                chooser.exportSource = null;
            }
        }
      return;
    case 1:
                // Copy the imported document into the cache directory and report the result
        final AndroidFileChooser chooser1 = (AndroidFileChooser)target;
        final PlatformFileChooser.ImportCallback callback = (PlatformFileChooser.ImportCallback)second;
        final Uri uri = (Uri)first;
        Context context = chooser1.activity;

        try {
            // The timestamp gives each import its own file name; the .zip suffix is applied
            // whatever the document holds.
            File outFile = new File(context.getCacheDir(), "imported_" + System.currentTimeMillis() + ".zip");
            // Try-with-resources closes both streams before the FileHandle is created, so the
            // callback only ever receives a fully written copy.
            try (InputStream is = context.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];

                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

            // The copy is wrapped as an absolute libGDX FileHandle; UiCallbackTask code 0 carries
            // this handle, code 1 carries the error.
            com.badlogic.gdx.files.FileHandle copiedFile = ScenarioHost.files.absolute(outFile.getAbsolutePath());
            ScenarioHost.log.postRunnable(new UiCallbackTask(callback, 0, copiedFile));
        } catch (Throwable e) {
            ScenarioHost.log.error("AndroidFileChooser", "Failed to import file", e);
            ScenarioHost.log.postRunnable(new UiCallbackTask(callback, 1, e));
        }

      return;
    case 2:
        // Opens the name dialog prefilled with the localized clone name built from item.name;
        // confirming is handled by ConfirmIdListener with the listener, the item and first.
        final NewIdInputListener listener = (NewIdInputListener) target;
        final ScenarioData item = (ScenarioData) second;
        // Trigger dialog to ask for name
        listener.screen.dialog.show(
                LanguageManager.getString("editor_enter_name"),
                LanguageManager.formatString("editor_clone_default_name", item.name),
                LanguageManager.getString("editor_hint_display_name"),
                new ConfirmIdListener(listener, item, (String) first)
        );
      return;
    case 3:
     // Prompt for the English name
        final GovernmentNameInputListener slotListener = (GovernmentNameInputListener)target;
        // first becomes the dialog title with empty starting text; second travels in
        // NameStepListener to the next naming step.
        slotListener.screen.backgroundLayer.show((String)first, "", LanguageManager.getString("governmentseditorscreen_hint_english_name"), new NameStepListener(slotListener, (String)second));
      return;
    case 4:
      // Drop puppet and ally status, then resolve the rebellion peacefully
        WarManager manager = (WarManager)target;
        Country country = (Country)first;
        // Puppet and ally links are cleared and liberty desire reset to zero before
        // resolveRebellionPeacefully runs on the war.
        country.setPuppet(false, (String)null);
        country.setAlly(false);
        country.setLibertyDesire(0.0F);
        manager.resolveRebellionPeacefully((WarManager.War)second);
      return;
    case 5:
      SaveNameCallback saveListener = (SaveNameCallback) target;
        app.ui.SaveLoadScreen loadScreen = saveListener.owner.owner;

        // The saving flag is raised before saveGame is called with slot -1 and the two strings;
        // SaveNameRetryTask then runs 0.15 seconds later on the libGDX Timer.
        loadScreen.saving = true;
        SaveManager.saveGame(-1, (String) first, (String) second, false);
        Timer.schedule(new SaveNameRetryTask(saveListener), 0.15F);
      return;
    default:
        final ArrayList listeners = (ArrayList)target;
        androidx.fragment.app.SpecialEffectsController.Operation callback1 = (androidx.fragment.app.SpecialEffectsController.Operation)first;
        if (listeners.contains(callback1)) {
            listeners.remove(callback1);
            throw null;
        } else {
        return;
        }
    }
  }
}
