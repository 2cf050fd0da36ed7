package app.war;

import android.view.Window;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

import app.assets.GameImages;
import app.audio.AudioManager;
import app.audio.SoundManager;
import app.colorpicker.ConfirmDialog;
import app.command.McpHttpServer;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import game.country.GameManager;
import game.country.GameSettings;
import game.country.LanguageManager;
import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.platform.AdPlatform;
import ru.nortarex.david.cgs.platform.NoOpAdService;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * The libGDX {@link Game} of the application: loads the settings, language bundle, images, fonts
 * and sounds at start-up, owns the shared {@link #batch}, switches and caches the screens, runs the
 * start-up flow (splash, language select, age gate, main menu) and the main-menu actions, and
 * reports errors on the crash screen. Every screen gets this object in its constructor.
 *
 * <p>The screen shown is {@link #currentScreen}; {@link Game}'s own field is not used, because
 * callers outside libGDX's package read and clear the current screen directly.
 */
public class GameContext extends Game {

    private static final String TAG = "cgsGame";

    /** Scenario the tutorial is played on: the built-in 1936 scenario. */
    public static final String TUTORIAL_SCENARIO = "scenarios/1936/";

    /** Seconds a host toast stays on screen, as long as a game-screen toast. */
    private static final float TOAST_TIME = 3f;

    // ---- Platform services (given by the launcher) ----

    /** System file dialogs: export, import, scenarios folder, image pick. */
    public final PlatformFileChooser fileDialogs;
    /** The ad service; told the player's age once the age gate is passed. */
    public final NoOpAdService adService;
    /** Interstitials and the privacy options form. */
    public final AdPlatform platform;
    /** Applies the orientation setting to the activity; null where there is none. */
    public final AndroidLauncher.OrientationController orientationController;
    /** The JSON-RPC control server (port 8123, path /mcp); runs from create to dispose. */
    public final McpHttpServer controlServer = new McpHttpServer();
    /** The network session of the running multiplayer match; null in single player. */
    public MultiplayerManager multiplayer;

    /** The sprite batch every screen draws with (screens with their own batch aside). */
    public SpriteBatch batch;

    // ---- Screens ----

    /** The screen shown; callers that dispose it themselves set it to null before switching. */
    public Screen currentScreen;
    /** A screen that was left and is disposed at the start of the next frame. */
    public Screen previousScreen;
    /** The game screen of the running match; null when there is none. */
    public GameScreen gameInstance;
    /** The main menu. */
    public MainMenuScreen menuScreen;
    /** The settings screen (the main menu's Settings button opens it). */
    public Screen mainMenuScreen;
    /** The scenario carousel of New Game, created on first use. */
    public ScenarioSelectScreen scenarioScreen;
    /** The full-screen save list of Continue. */
    public MapEditorScreen2 continueScreen;
    /** The multiplayer lobby (the main menu's Multiplayer button opens it). */
    public Screen gameScreen;
    /** The loading screen of the match being loaded; null once it has handed over. */
    public LoadingScreen loadingScreen;
    /** The editors' scenario list (the main menu's Editor button opens it). */
    public EditorSelectScreen editorSelectScreen;
    /** The crash report waiting to be shown or shown; null otherwise. */
    public CrashScreen crashScreen;

    /** Screens left while {@link #previousScreen} was taken, disposed with it. */
    private final ArrayList<Screen> retired = new ArrayList<>();

    // ---- State ----

    /** Boot loading finished; until then Play, Tutorial and Multiplayer stay grey. */
    public boolean gameReady;
    /** The main menu is shown and takes its actions; false while a switch is under way. */
    public boolean active;
    /** Set by the main menu between show and hide. */
    public boolean menuActive;
    /** Colour the main menu asks the system bars to take while one of its popups is open. */
    public float tintR, tintG, tintB;
    public boolean tintActive;
    /** A match is loading or running. */
    public boolean running;
    /** Progress (0..1) of the match being loaded. */
    public float loadProgress;
    /** The game screen is built and shown; both are cleared when it goes. */
    public boolean mapReady, mapVisible;
    /** The game screen of the match is fully built (set by GameScreen.createScreen). */
    public boolean inGame;
    /** An editor opened from the editors' list is shown. */
    public boolean editorActive;
    /** Seconds since the last screen switch. */
    public float screenTime;
    /** An error was reported and its crash screen is shown at the next frame (any thread sets it). */
    public volatile boolean crashPending;
    /** The crash screen is shown. */
    public boolean crashShowing;

    /** The game manager is shut down once the screen of the match that ended is disposed. */
    private boolean shutdownPending;
    /** The system bar colour last applied; 0 before the first. */
    private int barColor;

    /** Message posted by {@link #showMessage}, taken over on the render thread. */
    private String pendingMessage;
    /** The host toast drawn over screens that draw none themselves, and its time left. */
    private String toastText;
    private float toastTime;
    private final Matrix4 uiProjection = new Matrix4();
    private final Color toastBack = new Color(0f, 0f, 0f, 0.75f);
    private final Color toastColor = new Color(Color.WHITE);

    public GameContext(PlatformFileChooser fileChooser, NoOpAdService adService, AdPlatform platform,
            AndroidLauncher.OrientationController orientationController) {
        this.fileDialogs = fileChooser;
        this.adService = adService;
        this.platform = platform;
        this.orientationController = orientationController;
    }

    // ------------------------------------------------------------------------------------------
    // Application life cycle
    // ------------------------------------------------------------------------------------------

    /**
     * Loads what the first screens read (settings, language bundle, images, fonts, sounds), then
     * shows the splash, which hands over to the language select on the first run, else to the
     * age gate while no age is set, else to the main menu.
     */
    @Override
    public void create() {
        // The GL objects exist from here on; the launcher publishes them into ScenarioHost.
        Application app = Gdx.app;
        if (app instanceof AndroidLauncher) ((AndroidLauncher) app).publishServices();
        batch = new SpriteBatch();
        if (!boot()) return;
        controlServer.start();
        try {
            setScreen(new SplashScreen(this, firstScreen()));
        } catch (Throwable t) {
            reportError(t);
        }
    }

    /** Boot loading; a failure is reported and leaves {@link #gameReady} false. */
    private boolean boot() {
        try {
            GameSettings settings = GameSettings.getInstance();
            LanguageManager.getInstance().loadBundle();
            GameImages.load();
            Ui.refresh();
            SoundManager.getInstance();
            AudioManager.getInstance().applyVolume();
            // The age gate tells the ad service on confirm; later starts tell it here.
            if (settings.ageSet && adService != null) adService.initializeAdsPrivacy(settings.playerAge);
            gameReady = true;
        } catch (Throwable t) {
            reportError(t);
        }
        return gameReady;
    }

    /** The screen after the splash. */
    private ScreenAdapter firstScreen() {
        GameSettings settings = GameSettings.getInstance();
        if (!settings.languageSet) return new LanguageSelectScreen(this);
        if (!settings.ageSet) return new AgeScreen(this);
        ensureMenuScreens();
        return menuScreen;
    }

    /**
     * One frame: disposes screens left in the last frame, shows a reported crash, renders the
     * screen (an exception from it is reported on the crash screen), steps the music and draws
     * the host toast.
     */
    @Override
    public void render() {
        float delta = ScenarioHost.graphics.getDeltaTime();
        disposeRetired();
        if (crashPending && crashScreen != null) {
            crashPending = false;
            crashShowing = true;
            showScreen(crashScreen);
        }
        String message = takeMessage();
        if (message != null) deliverMessage(message);

        Screen screen = currentScreen;
        if (screen != null) {
            try {
                screen.render(delta);
            } catch (RuntimeException | Error e) {
                // A crash screen that fails itself cannot report; the application stops instead.
                if (crashShowing) throw e;
                endBatch();
                reportError(e);
            }
        }
        screenTime += delta;
        if (screen instanceof LoadingScreen) loadProgress = ((LoadingScreen) screen).progress;
        if (gameReady) AudioManager.getInstance().update(delta);
        drawToast(delta);
        applyBarTint();
    }

    @Override
    public void resize(int width, int height) {
        if (currentScreen != null) currentScreen.resize(width, height);
    }

    @Override
    public void pause() {
        if (currentScreen != null) currentScreen.pause();
    }

    @Override
    public void resume() {
        if (currentScreen != null) currentScreen.resume();
    }

    /** Releases every screen, the network session and the shared batch. */
    @Override
    public void dispose() {
        // Screens left in the last frame first; the one shown is skipped there.
        disposeRetired();
        Screen shown = currentScreen;
        if (shown != null) shown.hide();
        currentScreen = null;
        disposeQuietly(shown);
        Screen[] kept = { menuScreen, mainMenuScreen, scenarioScreen, continueScreen, gameScreen, editorSelectScreen };
        for (Screen s : kept) {
            if (s != shown) disposeQuietly(s);
        }
        menuScreen = null;
        mainMenuScreen = null;
        scenarioScreen = null;
        continueScreen = null;
        gameScreen = null;
        editorSelectScreen = null;
        if (multiplayer != null) {
            multiplayer.shutdown();
            multiplayer = null;
        }
        controlServer.stop();
        GameManager.shutdown();
        if (SoundManager.instance != null) SoundManager.instance.dispose();
        if (batch != null) {
            batch.dispose();
            batch = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Screen switching
    // ------------------------------------------------------------------------------------------

    @Override
    public Screen getScreen() {
        return currentScreen;
    }

    /**
     * Shows next as libGDX does (hide the old screen, show and size the new one) and keeps the
     * host's state: the menu is active only while shown, a game screen marks the match running,
     * a loading screen is remembered until it hands over and is then disposed. The start-up
     * screens (splash, language select, age gate) are built for one use and are disposed once
     * left; any other screen left here stays alive.
     */
    @Override
    public void setScreen(Screen next) {
        Screen left = currentScreen;
        if (left != null) left.hide();
        if (left != null && left != next) {
            if (left == loadingScreen) {
                loadingScreen = null;
                retire(left);
            } else if (left instanceof SplashScreen || left instanceof LanguageSelectScreen || left instanceof AgeScreen) {
                retire(left);
            }
        }
        currentScreen = next;
        screenTime = 0f;
        active = next != null && next == menuScreen;
        if (next instanceof LoadingScreen) {
            loadingScreen = (LoadingScreen) next;
            running = true;
            loadProgress = 0f;
        } else if (next instanceof GameScreen) {
            gameInstance = (GameScreen) next;
            running = true;
            loadProgress = 1f;
            mapReady = true;
            mapVisible = true;
        }
        if (next != null) {
            next.show();
            next.resize(ScenarioHost.graphics.getWidth(), ScenarioHost.graphics.getHeight());
        }
    }

    /**
     * Shows next and lets the screen left go: it is disposed at the start of the next frame
     * unless the host keeps it (main menu, settings, scenario list, save list, lobby, editors'
     * list).
     */
    public void showScreen(Screen next) {
        Screen left = currentScreen;
        setScreen(next);
        if (left != null && left != next && !isKept(left)) retire(left);
    }

    /**
     * Shows next in place of the current screen, which is disposed even if the host kept it (a
     * new one is built when needed).
     */
    public void replaceScreen(Screen next) {
        Screen left = currentScreen;
        setScreen(next);
        if (left == null || left == next) return;
        forget(left);
        retire(left);
    }

    /**
     * Back from a screen opened from the main menu: an editor returns to the editors' list, any
     * other screen to the main menu.
     */
    public void goBack() {
        if (editorActive) {
            refresh();
            return;
        }
        showMainMenu();
    }

    /** After the age gate (and from the statistics screen): on to the main menu. */
    public void proceed() {
        showMainMenu();
    }

    /** Shows the main menu, building the screens its buttons open where missing. */
    private void showMainMenu() {
        ensureMenuScreens();
        showScreen(menuScreen);
    }

    /** The main menu and the screens its buttons open directly. */
    private void ensureMenuScreens() {
        if (menuScreen == null) menuScreen = new MainMenuScreen(this);
        if (mainMenuScreen == null) mainMenuScreen = new SettingsScreen(this);
        if (continueScreen == null) {
            MapEditorScreen2 saves = new MapEditorScreen2();
            saves.game = this;
            saves.spriteBatch = batch;
            saves.updateProjection();
            continueScreen = saves;
        }
        if (gameScreen == null) gameScreen = new Lobby(this);
    }

    private boolean isKept(Screen s) {
        return s == menuScreen || s == mainMenuScreen || s == scenarioScreen || s == continueScreen
                || s == gameScreen || s == editorSelectScreen;
    }

    /** Drops the host's reference to s, so a new screen is built when one is needed. */
    private void forget(Screen s) {
        if (s == menuScreen) menuScreen = null;
        if (s == mainMenuScreen) mainMenuScreen = null;
        if (s == scenarioScreen) scenarioScreen = null;
        if (s == continueScreen) continueScreen = null;
        if (s == gameScreen) gameScreen = null;
        if (s == editorSelectScreen) editorSelectScreen = null;
    }

    /**
     * Drops every kept screen except the one shown and disposes them at the next frame; used when
     * their texts or sizes are out of date (language, UI scale).
     */
    private void dropKeptScreens() {
        Screen[] kept = { menuScreen, mainMenuScreen, scenarioScreen, continueScreen, gameScreen, editorSelectScreen };
        for (Screen s : kept) {
            if (s == null || s == currentScreen) continue;
            forget(s);
            retire(s);
        }
    }

    /** Queues s for disposal at the start of the next frame. */
    private void retire(Screen s) {
        if (s == null || s == previousScreen || retired.contains(s)) return;
        if (previousScreen != null) retired.add(previousScreen);
        previousScreen = s;
    }

    /**
     * Disposes the screens left in the last frame, unless one of them is shown or kept again, and
     * then shuts the ended match's game manager down.
     */
    private void disposeRetired() {
        if (previousScreen != null) {
            retired.add(previousScreen);
            previousScreen = null;
        }
        for (int i = 0; i < retired.size(); i++) {
            Screen s = retired.get(i);
            if (s == currentScreen || isKept(s)) continue;
            if (s == gameInstance) {
                gameInstance = null;
                mapReady = false;
                mapVisible = false;
                inGame = false;
                // The match is over unless another one is already loading or shown.
                if (!(currentScreen instanceof LoadingScreen) && !(currentScreen instanceof GameScreen)) shutdownPending = true;
            }
            disposeQuietly(s);
        }
        retired.clear();
        // A game screen clears the host's flags as it goes; the menu shown stays active.
        active = currentScreen != null && currentScreen == menuScreen;
        if (shutdownPending) {
            shutdownPending = false;
            GameManager.shutdown();
        }
    }

    private void disposeQuietly(Screen s) {
        if (s == null) return;
        // A game screen may have been disposed by its caller already (loading a save).
        if (s instanceof GameScreen && ((GameScreen) s).disposed) return;
        try {
            s.dispose();
        } catch (RuntimeException e) {
            ScenarioHost.log.error(TAG, "Error disposing " + s.getClass().getSimpleName(), e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Start-up flow
    // ------------------------------------------------------------------------------------------

    /**
     * The age gate was passed (the age is saved and the ad service told): recorded in the log,
     * which is where this build reports its start-up events.
     */
    public void onAgeConfirmed() {
        ScenarioHost.log.log(TAG, "Age confirmed: " + GameSettings.getInstance().playerAge);
    }

    /**
     * The language changed (bundle and fonts already reloaded): the kept screens hold texts of the
     * old language and are built again when next needed.
     */
    public void onLanguageChanged() {
        dropKeptScreens();
    }

    /**
     * The tutorial's last message was closed (the tutorial is saved as passed): its match ends
     * and the main menu is shown, as when the tutorial is left from its set-up panel.
     */
    public void onTutorialComplete() {
        returnToMenu();
    }

    // ------------------------------------------------------------------------------------------
    // Main-menu actions
    // ------------------------------------------------------------------------------------------

    /** New Game: the scenario carousel. */
    public void openPanel() {
        if (scenarioScreen == null) scenarioScreen = new ScenarioSelectScreen(this);
        showScreen(scenarioScreen);
    }

    /** Tutorial: a fresh match on {@link #TUTORIAL_SCENARIO} with the tutorials switched on. */
    public void closePanel() {
        GameManager.shutdown();
        GameManager.getInstance().hostOnly = true;
        showScreen(new LoadingScreen(this, TUTORIAL_SCENARIO, null));
    }

    /** Editor: the editors' scenario list. */
    public void startNewGame() {
        showEditorList();
    }

    /** Settings applied: the kept screens are rebuilt for the new language and scale. */
    public void closeSettings() {
        dropKeptScreens();
        showMainMenu();
    }

    /** Settings left without applying. */
    public void cancelSettings() {
        showMainMenu();
    }

    // ------------------------------------------------------------------------------------------
    // Editors
    // ------------------------------------------------------------------------------------------

    /** Opens the map editor on a scenario of the editors' list. */
    public void openMapEditor(ScenarioData scenario) {
        editorActive = true;
        showScreen(new MapEditorScreen(this, scenario));
    }

    /** An editor closed (saved or not): back to the editors' list, read again from disk. */
    public void refresh() {
        editorActive = false;
        showEditorList();
    }

    private void showEditorList() {
        EditorSelectScreen list = editorSelectScreen;
        if (list == null) {
            list = new EditorSelectScreen();
            list.styles = this;
            list.batch = batch;
            list.dialog = new TextInputDialog();
            list.confirmDialog = new ConfirmDialog();
            list.backgroundFrames = new int[] {
                GameImages.background0, GameImages.background1, GameImages.background2, GameImages.background3,
                GameImages.background4, GameImages.background5, GameImages.background6, GameImages.background7,
                GameImages.background8, GameImages.background9, GameImages.background10, GameImages.background11
            };
            // A random first frame; the next one follows it and wraps.
            list.currentFrame = (int) (Math.random() * list.backgroundFrames.length);
            list.nextFrame = (list.currentFrame + 1) % list.backgroundFrames.length;
            list.nameLabels = new ArrayList();
            list.idLabels = new ArrayList();
            list.selectedIndex = -1;
            list.pressedIndex = -1;
            list.clickedIndex = -1;
            list.updateProjection();
            editorSelectScreen = list;
        }
        list.reloadEntries();
        showScreen(list);
    }

    // ------------------------------------------------------------------------------------------
    // Match life cycle
    // ------------------------------------------------------------------------------------------

    /**
     * Ends the match (its network session too) and shows the main menu. The game screen is
     * disposed, and the game manager shut down, at the start of the next frame.
     */
    public void returnToMenu() {
        running = false;
        loadProgress = 0f;
        editorActive = false;
        if (multiplayer != null) {
            multiplayer.shutdown();
            multiplayer = null;
        }
        Screen match = gameInstance;
        shutdownPending = true;
        showMainMenu();
        if (match != null) retire(match);
    }

    /**
     * Clears the host's state of the screen shown before a save is loaded over it (the caller
     * disposes a game screen itself and clears the map flags).
     */
    public void resetScreenState() {
        editorActive = false;
        inGame = false;
        toastText = null;
        toastTime = 0f;
    }

    /** The loading screen failed: its state goes on the crash screen, whose OK returns to the menu. */
    public void showFailure() {
        if (crashPending || crashShowing) return;
        LoadingScreen loading = currentScreen instanceof LoadingScreen ? (LoadingScreen) currentScreen : loadingScreen;
        StringBuilder report = new StringBuilder("=== CGS Loading Failure ===\n");
        if (loading != null) {
            report.append("Scenario: ").append(loading.basePath).append('\n');
            if (loading.saveName != null) report.append("Save: ").append(loading.saveName).append('\n');
            report.append("Stage: ").append(loading.statusText).append('\n');
        }
        report.append("\nThe error and its stack trace are in the log.");
        ScenarioHost.log.error(TAG, "Loading failed");
        crashScreen = new CrashScreen(this, report.toString());
        crashPending = true;
    }

    /**
     * Reports an error on the crash screen, at the next frame (safe from any thread and from a
     * screen's own code). While a report is pending or shown, later ones are only logged.
     */
    public void reportError(Throwable error) {
        ScenarioHost.log.error(TAG, "Unhandled error", error);
        if (crashPending || crashShowing) return;
        crashScreen = new CrashScreen(this, error);
        crashPending = true;
    }

    /**
     * The crash screen's OK: a match that was loading or running is ended and the main menu shown;
     * when the start-up itself failed, it is tried again.
     */
    public void resumeAfterCrash() {
        if (!gameReady) {
            if (!boot()) return;
            controlServer.start();
            try {
                showScreen(firstScreen());
            } catch (Throwable t) {
                reportError(t);
            }
            return;
        }
        if (running || gameInstance != null || loadingScreen != null) {
            returnToMenu();
        } else {
            showMainMenu();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Toasts and drawing
    // ------------------------------------------------------------------------------------------

    /**
     * Shows a short message: the game screen draws it as its toast, other screens get the host's
     * toast over them. May be called from any thread; the message appears at the next frame.
     */
    public void showMessage(String text) {
        if (text == null) return;
        synchronized (this) {
            pendingMessage = text;
        }
    }

    private synchronized String takeMessage() {
        String text = pendingMessage;
        pendingMessage = null;
        return text;
    }

    private void deliverMessage(String text) {
        if (currentScreen instanceof GameScreen) {
            ((GameScreen) currentScreen).showToast(text);
            return;
        }
        toastText = text;
        toastTime = TOAST_TIME;
    }

    /**
     * Sets the shared batch's projection to the screen's UI space: y down from the top-left corner,
     * sized by the UI metrics (the backbuffer while none are known).
     */
    public void updateProjectionFromMenu() {
        int w = Ui.screenWidth > 0 ? Ui.screenWidth : ScenarioHost.graphics.getWidth();
        int h = Ui.screenHeight > 0 ? Ui.screenHeight : ScenarioHost.graphics.getHeight();
        uiProjection.setToOrtho2D(0, 0, w, h);
        uiProjection.val[Matrix4.M11] = -2f / h;
        uiProjection.val[Matrix4.M13] = 1f;
        batch.setProjectionMatrix(uiProjection);
    }

    /** The host toast: a dark box at the bottom centre that fades out over its last half second. */
    private void drawToast(float delta) {
        if (toastText == null) return;
        toastTime -= delta;
        if (toastTime <= 0f || Ui.font == null || batch == null) {
            if (toastTime <= 0f) toastText = null;
            return;
        }
        float alpha = Math.min(1f, toastTime / 0.5f);
        int w = Ui.screenWidth > 0 ? Ui.screenWidth : ScenarioHost.graphics.getWidth();
        int h = Ui.screenHeight > 0 ? Ui.screenHeight : ScenarioHost.graphics.getHeight();
        String text = Ui.wrapText(Ui.font, toastText, (int) (w * 0.8f));
        Ui.layout.setText(Ui.font, text);
        float pad = Ui.dp(12);
        float boxW = Ui.layout.width + pad * 2f;
        float boxH = Ui.layout.height + pad * 2f;
        float cx = w / 2f;
        float cy = h - Ui.dp(80) - boxH / 2f;
        endBatch();
        updateProjectionFromMenu();
        batch.begin();
        toastBack.a = 0.75f * alpha;
        toastColor.a = alpha;
        Ui.fillRect(batch, cx - boxW / 2f, cy - boxH / 2f, boxW, boxH, toastBack);
        Ui.drawCenteredText(batch, text, cx, cy, toastColor);
        batch.end();
        batch.setColor(Color.WHITE);
    }

    /** A screen that failed between begin and end leaves the shared batch drawing. */
    private void endBatch() {
        if (batch != null && batch.isDrawing()) batch.end();
    }

    /**
     * Gives the system bars the main menu's popup colour while it asks for one, black otherwise.
     * The window is changed on the UI thread, only when the colour changes.
     */
    private void applyBarTint() {
        int color = menuActive && tintActive ? Color.argb8888(1f, tintR, tintG, tintB) : 0xFF000000;
        if (color == barColor) return;
        barColor = color;
        final AndroidApplication app = ScenarioHost.log;
        if (app == null) return;
        final int argb = color;
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = app.getWindow();
                if (window == null) return;
                window.setStatusBarColor(argb);
                window.setNavigationBarColor(argb);
            }
        });
    }
}
