package app.war;

import app.ui.UiWidget;
import game.country.Formable;

/**
 * Holds the map display state shared by the game screen, the menus and the map renderers: the
 * current map mode, the overlay switches the map tab toggles, the country the player has selected
 * and the flags the screen sets while a menu or the setup overlay is open. One instance per
 * process; {@link #setMap(WarManager)} resets it for a newly loaded map.
 */
public final class ModeManager {

    /** How the territories are coloured and which layers the map shows. */
    public enum GameMode {
        /** Country colours. */
        POLITICAL,
        /** Relations to the player: own country, allies, enemies, the current diplomacy target. */
        DIPLOMACY,
        /** Wars: the player's enemies and every country at war. */
        MILITARY,
        /** Treasury of each country relative to the richest. */
        ECONOMY,
        /** The background map image without territory fills. */
        LANDSCAPE,
        /** Like LANDSCAPE, with the UI hidden. */
        CINEMATIC,
        /** Population growth; with the raw pixel view, the per-cell growth map. */
        LAND_GROWTH,
        /** Countries with an epidemic, by severity. */
        EPIDEMIC,
        /** The player's country only; the others are dimmed. */
        PLAYER_ONLY,
        /** The scenario's resource map over dimmed country colours. */
        RESOURCES,
        /** One colour per alliance. */
        ALLIANCES,
        /** Growth layer of the editors (coloured like LAND_GROWTH). */
        GROWTH
    }

    private static ModeManager instance;

    /** Current map mode; change it through {@link #setMode(GameMode)}. */
    public GameMode mode = GameMode.POLITICAL;
    /** Mode before the last {@link #setMode(GameMode)} call. */
    public GameMode previousMode = GameMode.POLITICAL;
    /** Time of the last mode change (System.currentTimeMillis()). */
    public long modeChangedAt;

    /** In LAND_GROWTH: show the growth map cell by cell instead of per-country averages. */
    public boolean rawPixelEnabled = false;
    /** In PLAYER_ONLY: tilt the map (see transition.ZoomTransition). Cleared when leaving that mode. */
    public boolean tiltShift = false;
    /** Whether the tilt transition may run at all; screenToWorld follows it while it runs. */
    public boolean transitionEnabled = true;

    /*
     * Overlay switches of the map tab. Each button shows its flag as grayscale, so a set flag
     * means the layer is switched off: G country names, H buildings (silos and air defence),
     * I clouds, J the territory glow and gradient along the borders, K the screen-edge shading.
     */
    public boolean overlayFlagG = false;
    public boolean overlayFlagH = false;
    public boolean overlayFlagI = false;
    public boolean overlayFlagJ = false;
    public boolean overlayFlagK = false;

    /** The map of the running game; the renderers read it. */
    public WarManager map;
    /** True when the scenario has a background map image (LANDSCAPE shows it). */
    public boolean hasMarker = false;

    /** Colour key of the country the player last selected on the map, -1 for none. */
    public int selectedCountry = -1;
    /** Colour key of the country the diplomacy tab acts on, -1 for none. */
    public int diplomacyTarget = -1;
    /** Formable nation picked in the formables panel (its territory is highlighted), or null. */
    public Formable selectedFormable;
    /** Side menu currently slid in, or null. */
    public UiWidget activeMenu;

    /** Set while a full-screen menu (pause, setup) is open. */
    public boolean menuOpen = false;
    /** Set while the simulation is paused by a menu. */
    public boolean paused = false;

    private ModeManager() {
        modeChangedAt = System.currentTimeMillis();
    }

    public static synchronized ModeManager getInstance() {
        if (instance == null) {
            instance = new ModeManager();
        }
        return instance;
    }

    /**
     * Switches the map mode. A change of mode clears the raw pixel view (RawPixelToggle writes it
     * back when it wants to keep it) and, outside PLAYER_ONLY, the tilt.
     */
    public void setMode(GameMode newMode) {
        if (newMode == null) {
            newMode = GameMode.POLITICAL;
        }
        if (newMode != mode) {
            previousMode = mode;
            mode = newMode;
            modeChangedAt = System.currentTimeMillis();
            rawPixelEnabled = false;
        }
        if (newMode != GameMode.PLAYER_ONLY) {
            tiltShift = false;
        }
    }

    /** Attaches the map of a newly started game and resets the per-game state to its defaults. */
    public void setMap(WarManager warManager) {
        map = warManager;
        previousMode = GameMode.POLITICAL;
        mode = GameMode.POLITICAL;
        modeChangedAt = System.currentTimeMillis();
        rawPixelEnabled = false;
        tiltShift = false;
        selectedCountry = -1;
        diplomacyTarget = -1;
        selectedFormable = null;
        activeMenu = null;
        menuOpen = false;
        paused = false;
    }

    /** True in the modes that show the map without territory fills. */
    public boolean isLandscape() {
        return mode == GameMode.LANDSCAPE || mode == GameMode.CINEMATIC;
    }
}
