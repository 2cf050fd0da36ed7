package app.colorpicker;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.war.GameContext;
import app.war.GameScreen;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.actions.BuyAutoclickerAction;
import ru.nortarex.david.cgs.platform.NoOpAdService;

/**
 * State of the auto-clicker window of the in-game menu: one of the three auto-clickers (0 economy,
 * 1 diplomacy, 2 military), its activate button and a close button. MenuStack draws it while it is
 * active and stores the button rectangles here; the touch methods act on them. Activating sends a
 * {@link BuyAutoclickerAction} for the shown auto-clicker through the game screen's action queue;
 * where a real ad service is present an ad is shown first.
 */
public final class AutoClickerDialog {

    public static final Color ecoColor = new Color(0.85f, 0.65f, 0.15f, 1f);
    public static final Color diploColor = new Color(0.2f, 0.45f, 0.8f, 1f);
    public static final Color milColor = new Color(0.75f, 0.2f, 0.15f, 1f);

    public boolean active = false;
    /** Seconds since the window opened; MenuStack advances it and fades the window in over 0.2 s. */
    public float elapsed = 0f;
    /** The auto-clicker shown: 0 economy, 1 diplomacy, 2 military. */
    public int selectedIndex = 0;

    // Layout as last drawn
    public int panelX, panelY, panelWidth, panelHeight;
    public int adButtonX, adButtonY, adButtonWidth, adButtonHeight;
    public int closeButtonX, closeButtonY, closeButtonWidth, closeButtonHeight;

    public boolean adPressed = false;
    public boolean closePressed = false;

    /** Scratch colour for the faded tints MenuStack draws with. */
    public final Color scratchColor = new Color();

    /** The text for key, or fallback when the language bundle does not have the key. */
    public static String localizedOr(String key, String fallback) {
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : fallback;
    }

    /** Opens the window on one auto-clicker (0 economy, 1 diplomacy, 2 military). */
    public final void open(int index) {
        selectedIndex = Math.max(0, Math.min(2, index));
        active = true;
        elapsed = 0f;
        adPressed = false;
        closePressed = false;
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    /**
     * Arms the button under the point. Returns true while the window is open, so nothing beneath it
     * takes the touch. Presses during the 0.2 s fade-in are ignored.
     */
    public final boolean touchDown(int x, int y) {
        if (!active) return false;
        if (elapsed < 0.2f) return true;
        adPressed = inside(x, y, adButtonX, adButtonY, adButtonWidth, adButtonHeight);
        closePressed = !adPressed && inside(x, y, closeButtonX, closeButtonY, closeButtonWidth, closeButtonHeight);
        return true;
    }

    /** Acts when the release lands on the armed button: close hides the window, activate activates. */
    public final boolean touchUp(int x, int y) {
        if (!active) return false;
        boolean ad = adPressed;
        boolean close = closePressed;
        adPressed = false;
        closePressed = false;
        if (close && inside(x, y, closeButtonX, closeButtonY, closeButtonWidth, closeButtonHeight)) {
            active = false;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        } else if (ad && inside(x, y, adButtonX, adButtonY, adButtonWidth, adButtonHeight)) {
            activate();
        }
        return true;
    }

    /**
     * Ready when the shown auto-clicker is neither running nor cooling down. This is the same test
     * MenuStack uses to colour the button; without a player country everything is ready.
     */
    public final boolean isReady(long now) {
        GameManager gm = GameManager.getInstance();
        Country c = gm != null ? gm.playerCountry : null;
        if (c == null) return true;
        long activeEnd = selectedIndex == 0 ? c.autoclickerActiveEnd : selectedIndex == 1 ? c.diploClickerActiveEnd : c.milClickerActiveEnd;
        long coolEnd = selectedIndex == 0 ? c.autoclickerCooldownEnd : selectedIndex == 1 ? c.diploClickerCooldownEnd : c.milClickerCooldownEnd;
        return activeEnd <= now && coolEnd <= now;
    }

    /** Sends the activation, after an ad where a real ad service exists; denied while not ready. */
    public final void activate() {
        if (!isReady(System.currentTimeMillis())) {
            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
            return;
        }
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        final int type = selectedIndex;
        Runnable grant = new Runnable() {
            @Override
            public void run() {
                GameScreen screen = GameScreen.instance;
                if (screen != null) {
                    screen.performAction(new BuyAutoclickerAction(0, type));
                }
            }
        };
        GameContext context = ScenarioHost.log.getApplicationListener() instanceof GameContext g ? g : null;
        if (context != null && context.adService != null && !(context.adService instanceof NoOpAdService) && context.platform != null) {
            context.platform.showInterstitial(grant);
        } else {
            grant.run();
        }
    }

    private static boolean inside(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
    }
}
