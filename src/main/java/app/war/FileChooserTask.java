/*
 * Runnable that does the UI-thread side of AndroidFileChooser requests, with an action code
 * choosing the work. Codes 0 to 3 cancel the pending image pick, and code 2 also shows a
 * read-error message. Code 4 opens the scenarios folder in an external app, and any other code
 * launches the system image picker. The task reads and clears the chooser's dialogC field, which
 * pickImage sets before posting action 5. Launch failures are caught here and become a message, a
 * log entry or a cancellation rather than being thrown.
 */
package app.war;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.badlogic.gdx.backends.android.AndroidApplication;

import app.core.AppContext;

import java.io.File;

import ru.nortarex.david.cgs.AndroidLauncher;

/** UI-thread work of {@link AndroidFileChooser}, selected by {@code action}. */
public final class FileChooserTask implements Runnable {
    public final int action;

    public final AndroidFileChooser chooser;

    public FileChooserTask(final AndroidFileChooser chooser, int action) {
        this.action = action;
        this.chooser = chooser;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                chooser.dialogC.onCancelled();
                break;
            case 1:
                // The null check plus clearing means a repeated post of action 1 calls onCancelled
                // at most once.
                if (chooser.dialogC != null) {
                    chooser.dialogC.onCancelled();
                    chooser.dialogC = null;
                }
                break;
            case 4:
            {
                final AndroidFileChooser que = chooser;
                try {
                    // When no scenario root is set, the else branch falls back to a scenarios
                    // folder under the app's external files directory.
                    final String scenariosPath = AppContext.scenarioRoot ==
                        null ? null : AppContext.scenarioRoot + "/scenarios";
                    final AndroidLauncher activity = que.activity;
                    final AndroidApplication log = AppContext.log;

                    if (scenariosPath != null) {
                        File scenariosDir = new File(scenariosPath);
                        // Created if absent, so there is a folder to show.
                        if (!scenariosDir.exists()) {
                            scenariosDir.mkdirs();
                        }
                        // The authority is the package name plus ".fileprovider", which has to
                        // match a provider declared for this app; getUriForFile throws for a path
                        // outside that provider's roots, and the outer catch takes it.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", scenariosDir);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "resource/folder");
                        // The read and write grants let the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        try {
                            activity.startActivity(Intent.createChooser(intent, "Открыть папку сценариев"));
                        } catch (final Exception e) {
                            // When no app accepts the intent, the folder path is shown to the user
                            // instead, posted to the render thread as UiTask action 0.
                            log.postRunnable(new UiTask(0, scenariosPath));
                        }
                    } else {
                        File scenariosDir = new File(activity.getExternalFilesDir(null), "scenarios");
                        if (!scenariosDir.exists()) {
                            scenariosDir.mkdirs();
                        }
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", scenariosDir);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "resource/folder");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        try {
                            activity.startActivity(Intent.createChooser(intent, "Открыть папку сценариев"));
                        } catch (final Exception e) {
                            // The fallback reports the absolute path of the external-files folder,
                            // as the other branch reports its configured path.
                            log.postRunnable(new UiTask(0, scenariosDir.getAbsolutePath()));
                        }
                    }
                } catch (Exception e) {
                    // Errors outside the launch, such as URI creation, are only logged.
                    AppContext.log.error("AndroidFileChooser", "Failed to open scenarios folder", e);
                }
                break;
            }
            case 3:
                // Unlike action 1, there is no null check here, so dialogC has to be set whenever
                // action 3 is posted.
                chooser.dialogC.onCancelled();
                chooser.dialogC = null;
                break;
            case 2: {
                final AndroidFileChooser que = chooser;

                try {
                    AndroidApplication log = AppContext.log;
                    Object game = log.getApplicationListener();
                    // The message is shown only when the libGDX listener is the GameContext; any
                    // exception here is swallowed so that the cancellation below still runs.
                    if (game instanceof GameContext) {
                        ((GameContext) game).showMessage("Ошибка чтения файла (Проверьте размер и формат фото)");
                    }
                } catch (Exception e) {
                }

                if (que.dialogC != null) {
                    que.dialogC.onCancelled();
                    que.dialogC = null;
                }
                break;
            }
            default:
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent picker = Intent.createChooser(intent, "Выберите изображение");
                // The picked image comes back through the activity's onActivityResult, tagged with
                // request code 9001.
                chooser.activity.startActivityForResult(picker, 9001);
            } catch (Exception e) {
                AppContext.log.error("AndroidFileChooser", "Failed to launch image picker", e);
                if (chooser.dialogC != null) {
                    // Cancellation is posted to the render thread as action 1, which checks
                    // dialogC again before using it.
                    AppContext.log.postRunnable(new FileChooserTask(chooser, 1));
                }
            }
        }
    }
}
