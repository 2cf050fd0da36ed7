/*
 * Runnable whose kind code picks one of three jobs, each casting the four untyped constructor
 * arguments to the types it needs. Kind 0 copies a libGDX file to a content URI for export. Kind 1
 * clones a scenario folder under a new id and selects the clone in the editor list. Any other kind
 * opens the next name prompt of the government naming flow. The export hands its success or
 * failure back to the render thread with postRunnable, while the clone only logs errors.
 */
package app.war;

import android.net.Uri;

import com.badlogic.gdx.backends.android.AndroidApplication;

import app.colorpicker.TextInputDialog;
import app.core.AppContext;
import app.war.GovernmentNameInputListener.NameStepListener;
import app.war.GovernmentNameInputListener.NameStepListener.RegimeChoiceStep;

import com.badlogic.gdx.files.FileHandle;

import game.country.LanguageManager;

import java.io.InputStream;
import java.io.OutputStream;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/** File export, scenario cloning and name prompting, selected by {@code kind}. */
public final class ScenarioTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Comparable third;
    public final Object fourth;

    /**
     * Argument order differs per kind: for 0, chooser, file, URI and export callback; for 1,
     * ConfirmIdListener, scenario entry, new id and new name; otherwise, NameStepListener, dialog
     * title and two strings for the next step.
     */
    public ScenarioTask(Object a, Object b, Comparable c, Object d, int variant) {
        this.kind = variant;
        this.first = a;
        this.second = b;
        this.third = c;
        this.fourth = d;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object a = this.first;
        Object b = this.second;
        Comparable c = this.third;
        Object d = this.fourth;
        switch (kind) {
            case 0:
                final FileHandle fh = (FileHandle) b;
                final Uri uri = (Uri) c;
                final PlatformFileChooser.ExportCallback callback = (PlatformFileChooser.ExportCallback) d;
                final AndroidFileChooser chooser = (AndroidFileChooser) a;

                // Try-with-resources closes both streams even when the copy fails; a null output
                // stream from the resolver ends in the catch below.
                try (final InputStream in = fh.read();
                     final OutputStream out = chooser.activity.getContentResolver().openOutputStream(uri)) {
                    // Copies in 8 KB chunks, writing only bytesRead bytes of each, so a final
                    // partial read adds no extra bytes.
                    final byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    final AndroidApplication log = AppContext.log;
                    // Success is reported only after the whole stream has been copied.
                    log.postRunnable(new ExportResultTask(callback, 0));
                } catch (Throwable e) {
                    AppContext.log.error("AndroidFileChooser",
                        "Failed to export file", e);
                    final AndroidApplication log = AppContext.log;
                    log.postRunnable(new UiCallbackTask(callback, 2, e));
                }
                break;
            case 1:
                final ScenarioData scenarioEntry = (ScenarioData) b;
                final String newId = (String) c;
                final String newName = (String) d;
                EditorSelectScreen editor = ((ConfirmIdListener) a).listener.screen;

                try {
                    String sourceFolder = scenarioEntry.folder;
                    String sourceId = scenarioEntry.id;
                    String sourceName = scenarioEntry.name;

                    // The source is found by its folder, while the destination path is built from
                    // the new id; for example, id "rome2" gives "scenarios/rome2/".
                    FileHandle srcDirFh = AppContext.findScenario(sourceFolder);
                    String newDirPath = "scenarios/" + newId + "/";
                    FileHandle destDir = AppContext.resolveScenario(newDirPath);
                    if (destDir.isDirectory()) {
                        destDir.mkdirs();
                    }

                    FileHandle[] children = srcDirFh.list();
                    // A folder with children is copied with copyTree, and an empty or unlistable
                    // one with copyScenarioFiles; both calls get the old and new ids.
                    boolean hasChildren = children != null && children.length != 0;
                    if (hasChildren) {
                        EditorSelectScreen.copyTree(
                            sourceId, newId, srcDirFh, destDir);
                    } else {
                        EditorSelectScreen.copyScenarioFiles(
                            sourceId, newId, srcDirFh, destDir);
                    }

                    // Writes a fresh scenario.txt of three key=value lines: the new name, a
                    // localized description naming the source, and the source year. The false
                    // argument replaces the file rather than appending.
                    String propsText = "name=" + newName + "\ndescription="
                        + LanguageManager.formatString("editor_cloned_from", sourceName) + "\nyear="
                        + scenarioEntry.year + "\n";
                    destDir.child("scenario.txt").writeString(propsText, false, "UTF-8");
                    // The two language files are overwritten with empty text.
                    destDir.child("scenario_Rus.txt").writeString("", false);
                    destDir.child("scenario_Eng.txt").writeString("", false);

                    // The new entry mirrors what was just written to disk, and the list is
                    // reloaded after it is set.
                    editor.selectedEntry = new ScenarioData(newId, newName,
                        LanguageManager.formatString("editor_cloned_from", sourceName), scenarioEntry.year,
                        "scenarios/" + newId + "/");
                    editor.reloadEntries();

                } catch (Exception e) {
                    // Failures are only logged, and files already copied stay in place.
                    AppContext.log.error("EditorSelectScreen",
                        "Cloning failed", e);
                }
                break;
            default:
            // Default kind: shows the shared text dialog with empty initial text and a localized
            // hint, passing the two strings on to RegimeChoiceStep for the following step.
            final NameStepListener flow = (NameStepListener) a;
            TextInputDialog dialog = flow.owner.screen.backgroundLayer;
            String hint = LanguageManager.getString("governmentseditorscreen_hint_russian_name");
            RegimeChoiceStep nextStep = new RegimeChoiceStep(flow, (String) c, (String) d);
            dialog.show((String) b, "", hint, nextStep);
            break;
        }
    }
}
