package ru.nortarex.david.cgs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

import app.core.ScenarioHost;
import app.war.ActionTask;
import app.war.AndroidFileChooser;
import app.war.CutoutMode;
import app.war.ExportResultTask;
import app.war.FileChooserTask;
import app.war.GameContext;
import app.war.NoAds;
import app.war.ScenarioTask;
import app.war.UiCallbackTask;
import app.war.UiTask;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

import splash.SplashScreenImpl;
import splash.SplashThemeHandler;

/**
 * The game's Android activity: installs the splash screen, publishes the Android context and the
 * libGDX services into {@link ScenarioHost}, creates the platform services and starts
 * {@link GameContext}. It also receives the results of the system dialogs the file chooser opens.
 */
public class AndroidLauncher extends AndroidApplication {

    /** Request code of the image picker ({@code FileChooserTask}). */
    public static final int REQUEST_PICK_IMAGE = 9001;
    /** Request code of the document creator an export opens ({@code ActionTask} mode 0). */
    public static final int REQUEST_EXPORT = 9002;
    /** Request code of the document opener an import opens ({@code UiCallbackTask} kind 5). */
    public static final int REQUEST_IMPORT = 9003;

    /** The settings the game keeps ({@code GameSettings}); read here before the game starts. */
    static final String SETTINGS_PREFS = "CGS_Settings";

    public AndroidFileChooser fileChooser;
    public NoAds adService;
    public OrientationController orientationController;

    /**
     * Turns the game's orientation setting into the activity's requested orientation:
     * 0 landscape, 1 portrait, 2 auto (follows the device unless the user locked rotation).
     */
    public static class OrientationController {
        public final Activity activity;

        public OrientationController(Activity activity) {
            this.activity = activity;
        }

        /** The activity orientation for a setting; unknown modes are landscape, as the settings label shows them. */
        public static int toRequestedOrientation(int mode) {
            switch (mode) {
                case 1:
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
        }

        /** May be called from the render thread; the change is made on the UI thread. */
        public void setOrientation(int mode) {
            final int requested = toRequestedOrientation(mode);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.getRequestedOrientation() != requested) {
                        activity.setRequestedOrientation(requested);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash must be installed before super.onCreate (androidx core-splashscreen); the
        // decor-view handler exists from API 31, below it only the post-splash theme is applied.
        SplashScreenImpl splash = Build.VERSION.SDK_INT >= 31 ? new SplashThemeHandler(this) : new SplashScreenImpl(this);
        splash.install();
        super.onCreate(savedInstanceState);

        ScenarioHost.appContext = getApplicationContext();
        File externalFiles = getExternalFilesDir(null);
        // Without external storage the scenarios come from the assets and local storage.
        ScenarioHost.scenarioRoot = externalFiles != null ? externalFiles.getAbsolutePath() : null;
        ScenarioHost.assets = getAssets();

        fileChooser = new AndroidFileChooser(this);
        adService = new NoAds();
        orientationController = new OrientationController(this);
        applySavedWindowSettings();

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // 8 bits a colour channel, so the map's gradients do not band; no alpha on the surface.
        config.r = 8;
        config.g = 8;
        config.b = 8;
        config.useGL30 = false;
        config.useImmersiveMode = true;
        // The menus tilt with the accelerometer; the compass is never read.
        config.useAccelerometer = true;
        config.useCompass = false;
        // The no-op ad service also answers the platform's ad calls.
        initialize(new GameContext(fileChooser, adService, adService, orientationController), config);

        publishServices();
        // The back key goes to the game's input processor instead of closing the activity.
        getInput().setCatchKey(Input.Keys.BACK, true);
    }

    /**
     * Publishes the libGDX services into {@link ScenarioHost}, the game's mirror of {@link Gdx}.
     * The GL objects exist only once the GL surface has been created (before the game's
     * {@code create()}), so they are taken when they are there.
     */
    public void publishServices() {
        ScenarioHost.log = this;
        ScenarioHost.files = getFiles();
        ScenarioHost.input = getInput();
        ScenarioHost.audio = getAudio();
        ScenarioHost.graphics = getGraphics();
        if (Gdx.gl != null) {
            ScenarioHost.gl = Gdx.gl;
            ScenarioHost.gl20 = Gdx.gl20;
            ScenarioHost.glExt = Gdx.gl30;
        }
    }

    /**
     * Applies the orientation and display-cutout settings stored by the game before the window is
     * shown; the settings screen changes the orientation at once and the cutout from the next start.
     */
    void applySavedWindowSettings() {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
        int orientationMode = prefs.contains("orientationMode") ? prefs.getInt("orientationMode", 0)
                : prefs.getBoolean("portraitMode", false) ? 1 : 0;
        setRequestedOrientation(OrientationController.toRequestedOrientation(orientationMode));
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            if (prefs.getBoolean("cutoutMode", false)) {
                CutoutMode.setShortEdgesCutout(attributes);
            } else {
                CutoutMode.setDefaultCutout(attributes);
            }
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Results of the chooser's system dialogs. The file work runs off the UI thread; the tasks hand
     * their results to the render thread themselves, and cancellations are posted there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidFileChooser chooser = fileChooser;
        if (chooser == null) return;
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (uri != null) {
                    runInBackground(new UiCallbackTask(chooser, 4, uri));
                } else if (chooser.dialogC != null) {
                    postRunnable(new FileChooserTask(chooser, 3));
                }
                break;
            case REQUEST_EXPORT: {
                // The pending export is taken over by its task, so a later result cannot reuse it.
                PlatformFileChooser.ExportCallback callback = chooser.exportCallback;
                FileHandle source = chooser.exportSource;
                chooser.exportCallback = null;
                chooser.exportSource = null;
                if (callback == null) break;
                if (uri != null && source != null) {
                    runInBackground(new ScenarioTask(chooser, source, uri, callback, 0));
                } else {
                    postRunnable(new ExportResultTask(callback, 1));
                }
                break;
            }
            case REQUEST_IMPORT: {
                PlatformFileChooser.ImportCallback callback = chooser.importCallback;
                chooser.importCallback = null;
                if (callback == null) break;
                if (uri != null) {
                    runInBackground(new ActionTask(chooser, uri, callback, 1));
                } else {
                    postRunnable(new UiTask(1, callback));
                }
                break;
            }
            default:
                break;
        }
    }

    /** Runs file work on its own thread, away from the UI and render threads. */
    static void runInBackground(Runnable task) {
        Thread worker = new Thread(task, "CGS-FileChooser");
        worker.setDaemon(true);
        worker.start();
    }
}
