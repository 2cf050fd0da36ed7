/*
 * Each test starts the game through GameHost and works on its launcher activity directly: the file
 * chooser it holds, the activity result it receives, and the SecurityUtils checks that take it.
 * Between steps, host.frames runs the game loop so work done across the activity and the game has
 * happened before the asserts. Results come back through the chooser's callbacks, written into
 * one-element arrays, or through the Robolectric shadow of the activity, which records the intents
 * it started.
 */
package ru.nortarex.david.cgs;

import android.app.Activity;
import android.content.Intent;

import app.war.AndroidFileChooser;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import host.GameHost;

import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The file bridge (a cancelled export or import reaches the chooser's callback, the scenarios folder opens) and the licence checks (they refuse). */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void cancelledExportAndImportReachTheirCallbacks() {
        GameHost host = GameHost.start();
        AndroidFileChooser chooser = host.activity.fileChooser;
        // Anonymous callbacks can only capture effectively final locals, so each result is written
        // into a one-element array the test reads afterwards.
        final Object[] exportResult = new Object[1];
        final int[] importCancels = new int[1];
        // The export copies an existing file, so one is written first to local storage; false
        // replaces any earlier content instead of appending.
        FileHandle source = Gdx.files.local("platform_test_export.txt");
        source.writeString("x", false);

        chooser.exportFile(source, "Export", "out.txt", new PlatformFileChooser.ExportCallback() {
            @Override public void onSuccess() { exportResult[0] = "success"; }
            @Override public void onError(Throwable error) { exportResult[0] = error; }
        });
        chooser.importFile("txt", new PlatformFileChooser.ImportCallback() {
            @Override public void onFileImported(FileHandle file) { fail("nothing was chosen"); }
            @Override public void onCancelled() { importCancels[0]++; }
            @Override public void onError(Throwable error) { fail("a cancel is no error: " + error); }
        });
        // Frames run before the results are sent, so both requests are under way when the cancels
        // arrive.
        host.frames(2);

        // A dismissed picker gives RESULT_CANCELED with no data, so null is passed as the intent.
        host.activity.onActivityResult(AndroidLauncher.REQUEST_EXPORT, Activity.RESULT_CANCELED, null);
        host.activity.onActivityResult(AndroidLauncher.REQUEST_IMPORT, Activity.RESULT_CANCELED, null);
        host.frames(3);

        // ExportCallback has no cancel method, so a cancelled export is expected in onError as a
        // CancellationException, while the import has onCancelled.
        assertTrue("export cancel reported as " + exportResult[0], exportResult[0] instanceof CancellationException);
        assertEquals(1, importCancels[0]);

        // The callbacks were handed over: a second result reports nothing more.
        host.activity.onActivityResult(AndroidLauncher.REQUEST_IMPORT, Activity.RESULT_CANCELED, null);
        host.frames(2);
        assertEquals(1, importCancels[0]);
    }

    /** The scenarios folder is opened as a folder view of its content URI. */
    @Test
    public void scenariosFolderOpensAsAFolderView() {
        GameHost host = GameHost.start();
        host.activity.fileChooser.openScenariosFolder();
        host.frames(2);
        // The activity started a chooser intent, and the folder view intent it wraps sits in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull("an activity was started", chooser);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("resource/folder", view.getType());
        assertEquals("content://ru.nortarex.david.cgs.fileprovider/files/scenarios", view.getData().toString());
    }

    @Test
    public void licenceChecksRefuse() {
        GameHost host = GameHost.start();
        // Both checks call into a native library that is not loaded under Robolectric, so the call
        // throws UnsatisfiedLinkError; getting there without the error fails the test.
        try {
            SecurityUtils.verifySignature(host.activity);
            fail("the signature check passed without its native library");
        } catch (UnsatisfiedLinkError expected) {
        }
        try {
            SecurityUtils.verifyInstaller(host.activity);
            fail("the installer check passed without its native library");
        } catch (UnsatisfiedLinkError expected) {
        }
    }
}
