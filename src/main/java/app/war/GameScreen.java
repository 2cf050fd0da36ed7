/*
 * Runs the in-game map screen. createScreen builds the world from the region grid and the war
 * manager: it registers each map country with its starting buildings, research, forces, relations
 * and governments, then sets up the camera, shaders and input. show builds the menu bar, the
 * panels and the modal dialogs. render advances the simulation each frame and draws the map in
 * world space, then the UI in y-down screen space. Taps reach handleClick through the gesture
 * listener, which offers them to open dialogs first, then to the menu stack, then to the map,
 * where the mode and the current tab decide what a tap does. Player choices such as attacks,
 * upgrades, war declarations and strikes go out as InputActions through performAction. The camera
 * is driven by a zoom target (brushScale), a pan velocity (cameraTarget), fling inertia
 * (dragVelocity) and an anchor it eases toward, all clamped to the map bounds.
 */
package app.war;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.Game;
import app.audio.MenuStack;
import app.core.ScenarioHost;
import app.ui.AllianceMenu;
import app.ui.EpidemicEndPanel;
import app.ui.EventDialog;
import app.ui.FormablesPanel;
import app.ui.MissionResultDialog;
import app.ui.PauseMenuScreen;
import app.ui.PeaceConferencePanel;
import app.ui.ReleasePanel;
import app.ui.UiWidget;
import app.ui.UltimatumDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.menus.MenuScreen;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import viewport.Viewport;
import com.badlogic.gdx.ScreenAdapter;
import app.audio.SoundManager;
import app.ui.AllianceRequestDialog;
import app.ui.ConfirmDialog;
import app.ui.CountrySelectPanel;
import app.ui.CrisisDialog;
import app.ui.DiplomacyPanel;
import app.ui.EpidemicStartPanel;
import app.ui.EpidemicWarningDialog;
import app.ui.EpochDialog;
import app.ui.EventPanel;
import app.ui.MenuTab;
import app.ui.MissionEventDialog;
import app.ui.TimingBar;
import app.ui.WarDeclarationPanel;
import app.util.MathUtil;
import game.country.TutorialStep;
import game.country.EpochState;
import game.country.AiTimers;
import game.country.RewardGenerator;
import game.country.PlayerState;
import game.country.TutorialManager;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildAirDefenseAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildSiloAction;
import ru.nortarex.david.cgs.game.actions.ClickFortifyAction;
import ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.DiplomacyAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.game.actions.ManualClickAction;
import ru.nortarex.david.cgs.game.actions.NavalInvasionAction;
import ru.nortarex.david.cgs.game.actions.SendGoldAction;
import app.ui.GovernmentScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.nortarex.david.cgs.menus.CGSGameMenu;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import app.ui.CountryStatisticsPanel;
import app.ui.GameEndDialog;
import app.ui.MilitaryPanel;
import app.ui.ResearchPanel;
import ui.ScreenType;
import app.ui.SettingsScreen;
import app.ui.TradePanel;
import app.ui.WarReportWindow;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import ru.nortarex.david.cgs.game.actions.PeaceAction;
import ru.nortarex.david.cgs.game.actions.ProxyWarAction;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;
import game.country.TutorialOverlay;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.graphics.Texture;
import gfx.LogHelper;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Disposable;
import java.util.concurrent.ExecutorService;
import app.core.Platform;
import ru.nortarex.david.cgs.menus.BuildMenu;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import transition.ZoomTransition;
import ui.ButtonBackground;
import ui.MenuCategory;
import ui.PanelBackground;
import viewport.FitViewport;
import viewport.Viewport;
import java.util.Iterator;
import com.badlogic.gdx.graphics.OrthographicCamera;
import ru.nortarex.david.cgs.menus.LayoutConfig;
import app.ui.Panel;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.war.EditorInputHandler;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.GovernmentForm;
import core.NuclearStrikeState;
import core.StrikeEffect;
import com.badlogic.gdx.files.FileHandle;
import game.util.Helpers;
import com.badlogic.gdx.graphics.Pixmap;
import java.util.Random;
import app.audio.AudioManager;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import utils.StringHelpers;
import android.content.res.AssetManager;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.Files;
import app.colorpicker.ImageEditDialog;
import app.colorpicker.TextInputDialog;
import app.assets.CountryFlagManager;
import app.assets.ImageEntry;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import app.war.HudOverlay;
import panels.MenuSection;
import app.core.Services;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import com.badlogic.gdx.graphics.GL20;
import game.country.TextureAsset;
import app.feedback.LaserEffects;

// Map screen: paint-mode cell selection, the paint panel, the on-screen stick and tooltip texts.
/**
 * Main map screen: holds the map renderers, the UI panels and the paint mode state.
 */
public final class GameScreen extends ScreenAdapter {

    // --- interaction callback (optional) --------------------------------

    /** Receives the result of the paint mode. */
    /* ---- Static nested types ---- */
    public interface EditorListener {
        void onClear();

        void onApply(HashSet countryIds);
    }

    // --- pause menu callbacks (buildPanels creates them, PauseMenuScreen runs them) ----------

    /** "Resume" on the pause menu: closes the menu and unpauses the map. */
    public interface MenuListener extends Runnable {
    }

    /** "Main menu" on the pause menu: leaves the match (after the interstitial) for the main menu. */
    public interface SaveListener extends Runnable {
    }

    /** "Options" on the pause menu: swaps the pause menu for the settings panel. */
    public interface OptionsListener extends Runnable {
    }

    /** One particle of the click burst. */
    /* ---- nested: Particle ---- */
    public static final class Particle {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public float life;
        /**
         * maxLife keeps the starting life, so drawParticles can fade and shrink each particle by
         * life / maxLife without a second field counting up.
         */
        public final float maxLife;
        public final float size;
        public final Color color;

        public Particle(float x, float y, float vx, float vy, float life, float size, Color color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.life = life;
            this.maxLife = life;
            this.size = size;
            this.color = color;
        }
    }
    /**
     * Set by createScreen and set again by show, so it points at the screen most recently created
     * or shown.
     */
    public static GameScreen instance;
    public ru.nortarex.david.cgs.menus.MenuBar menuScreen;
    public TutorialOverlay aiState;
    public FormablesPanel formablesPanel;
    public PeaceConferencePanel peaceConferencePanel;
    public ConfirmDialog confirmDialog;
    public SoundManager soundManager;
    public ResearchPanel checkBox;
    public LayoutConfig layoutConfig;
    public UltimatumDialog ultimatumDialog;
    public WarReportWindow warReportWindow;
    public HintController hintController;
    public Panel panel;
    public SelectionHandler selectionHandler;
    public EditorListener listener;
    public ShaderProgram borderShader;
    /**
     * Paint-mode flag, set by startPainting. While it holds, drawPaintPanel and drawBrushCursor
     * draw, panStop turns no short pan into a map click, a pan that has not started yet is
     * refused, and pollGameEvents holds back the peace conference.
     */
    public boolean dirty = false;
    // ==================== EDITOR STATE ====================
    public int brushSize = 15;
    /**
     * "brush" or "fill"; drawPaintPanel lights the matching tool button independently of the
     * draw/erase choice.
     */
    public String brushMode = "brush";
    /**
     * "draw" makes applyBrush add cells, and any other value makes it remove them; "none" is the
     * pan state, in which the panel also shows the arrow hint.
     */
    public String drawMode = "none";
    // Packed (x, y) cells selected in paint mode
    public final HashSet selectedCountries = new HashSet<>();
    // ==================== GAMEPLAY STATE ====================
    public int hoverIndex = -1;
    /**
     * In paint mode, hoverIndex (above) is the country whose cells the brush may take, and
     * drawPaintPanel measures the selection against its pixels. selectedId only matters in release
     * painting: when it is a key of the map's countries, applyBrush takes only cells whose base
     * grid value equals it.
     */
    public int selectedId = -1;
    /**
     * Stick state. While dragging, the offset touch minus dragStart moves the knob drawn by
     * drawBrushCursor and also moves the camera in updateCamera.
     */
    public boolean dragging = false;
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;
    public float touchX = 0.0F;
    public float touchY = 0.0F;
    public int activeLayer = -1;
    public boolean isPaused = false;
    public boolean isObserver = false;
    /**
     * Cache of the summed pixel count of all countries, filled by updateFocus on its first run; -1
     * means not counted yet.
     */
    public int focusedId = -1;
    public boolean disposed = false;
    /**
     * Advanced in render while isObserver is set: minZoom2 adds up seconds and maxZoom2 is that
     * time over 0.2 s, capped at 1.
     */
    public float minZoom2 = 0.0F;
    public float maxZoom2 = 0.0F;
    public int clickCount = 0;
    public int dayCount = 0;
    public int lastClickedId = -1;
    /** ID страны текущего игрока */
    public int playerCountryId = -1;
    /**
     * The player country the enemy set (highlightedIds) was last built for. MIN_VALUE never equals
     * a country id, so the first updateInput call always rebuilds the set.
     */
    public int lastHoveredId = Integer.MIN_VALUE;
    /**
     * With bonusMode a click uses 100 times the base income or the diplomacy per click, and skips
     * the worker-efficiency cut (see handleClick).
     */
    public boolean bonusMode = false;
    public boolean clickLocked = false;
    public float pressure = 0.0F;
    public int activeGroup = -1;
    // text of the toast currently shown
    public String pendingName = null;
    public float maxScroll = 0.0F;
    public float startY = 0.0F;
    public boolean scrolling = false;
    public boolean isStatsShown = false;
    public float zoomVelocity = 0.0F;
    /**
     * Starting values only; updateZoomLimits replaces both from the map and screen sizes in
     * createScreen and on every resize.
     */
    public float minZoom = 0.1F;
    public float maxZoom = 2.0F;
    /* ---- Cell size ---- */
    public final float cellSize;
    /**
     * This is a velocity, not a position: updateCamera adds cameraTarget times delta to the camera
     * each frame. Keyboard panning and inertia feed it, and it is capped at 12000 world units per
     * second.
     */
    public final Vector2 cameraTarget;
    /**
     * Fling inertia in world units. TouchHandler.fling adds to it, and updateCamera feeds it into
     * the pan velocity and decays it while no finger pan runs.
     */
    public final Vector2 dragVelocity;
    /**
     * The position the camera eases toward, 30% of the gap per frame, while no finger pan is
     * running. clampCameraTarget keeps it inside the map, and pans, flights and the stick move it
     * along with the camera.
     */
    public final Vector2 anchorPoint;
    /**
     * Map size in grid cells with its origin at 0,0. World y counts up and grid rows count down,
     * so grid row = height - world y everywhere in this class.
     */
    public final Rectangle bounds;
    /**
     * Scratch vector returned by drawPaintLayer. Each call overwrites it, so callers copy what
     * they need before converting another point.
     */
    public final Vector3 cursorPosition;
    /**
     * handleClick also uses this as a scratch colour for attack and naval indicators, setting it
     * in place before handing it to showIndicator.
     */
    public final Color borderColor;
    public final Color highlightColor;
    public final Color fillColor;
    public final Matrix4 modelMatrix;
    /**
     * Room for four vertices of five floats each (see writeVertex), one quad of drawOutline at a
     * time.
     */
    public final float[] vertexBuffer;
    /**
     * Click-burst particles in screen pixels, added by onCountryTouched, moved and culled by
     * updateParticles and drawn by drawParticles.
     */
    public final ArrayList<Particle> clickEffects;
    public float warReportCooldown;
    public boolean internalOverlayOpen;
    public float animTime;
    public float buildLabelAlpha;
    public float cgsInitAnimTimer;
    public boolean cgsLayoutMode;
    public float layoutOffsetX;
    public float layoutOffsetY;
    public int cgsLayoutOrbit;
    public int cgsLayoutAngle;
    public LayoutConfig.BuildingType selectedMenuTab;
    public float panelScroll;
    public float panelScrollTarget;
    public boolean epidemicWarningShown;
    /**
     * Queued ShotRequests of a nuclear salvo. launchNukeSalvo adds them and firePendingShots fires
     * them against the fadeAlpha clock.
     */
    public final ArrayList pendingActions;
    public WarManager mapData;
    public GameContext gameContext;
    public PauseMenuScreen pauseMenu;
    public ShapeRenderer shapeRenderer;
    /**
     * In paint mode, the mode string startPainting received. It names the paint_title_ key of the
     * panel and toast, and the value "release" makes applyBrush match the owner grid.
     */
    public String diplomacyMode = "";
    public static EventPanel defaultSkin;
    public AllianceMenu alliancePanel;
    public Game camera;
    public EventPanel eventPanel;
    public CountrySelectPanel mapView;
    public TimingBar aimPanel;

    public EpochDialog bottomBar2;
    public CrisisDialog flashEffect;
    public WarDeclarationPanel chatPanel2;
    public MissionEventDialog resourcePanel;
    public MissionResultDialog cursorTrail;
    public EventDialog blastEffect;
    public EpidemicEndPanel nukePanel;
    public EpidemicStartPanel blastEffect2;
    public EpidemicWarningDialog dialogBox;

    public MenuStack hitTester;
    public DiplomacyPanel dialogPanel;
    public AllianceRequestDialog animationLayer;

    /**
     * While set, a tap on another country launches one warhead from a random cell of the player's
     * own land toward the tapped cell, declaring war first when needed (see handleClick).
     */
    public boolean isMapLocked = false;

    /**
     * Set by input handlers that used a press for something else (the tutorial), so the release
     * is not taken as a map click; GameInputProcessor clears it on every release.
     */
    public boolean animating = false;

    public float elapsed2 = 0f;

    /** Авто-выбор страны при клике */
    public boolean autoSelectCountry = true;
    public int anchorIndex = -1;   // страна под прицелом
    public boolean dipOwnTutorialShown = false;

    /**
     * The zoom the camera eases toward in updateCamera. Pinches set it, clamped to
     * minZoom..maxZoom, and createScreen starts it at maxZoom, so a match opens fully zoomed out.
     */
    public float brushScale = 1f;

    private static final int UNUSED_GUARD = 0;
    public TradePanel        buttonRow;
    public GovernmentScreen    pausePanel;
    public SettingsScreen     chatPanel;
    public Panel countryInfoPanel;
    public panels.MapStyle mapStyle;
    public MenuStack panelStack;
    public CameraController cameraController;
    public app.colorpicker.ColorPickerDialog colorPickerDialog;
    public GameSession session;
    public fx.Effect primaryEffect;
    public fx.Effect secondaryEffect;
    public fx.Effect tertiaryEffect;
    public fx.Effect cursorEffect;
    public boolean sabotageActive = false;
    public boolean intelActive = false;
    public boolean observerMode = false;
    /** Waiting for the target of a proxy war */
    public boolean proxyWarTargeting = false;
    /**
     * proxyWarTarget is the country the proxy war is aimed at, picked in the diplomacy panel.
     * proxyWarProxy is the country then tapped on the map to fight it. Both are -1 when none is
     * chosen.
     */
    public int proxyWarTarget = -1;
    public int proxyWarProxy = -1;

    public ZoomTransition zoomTransition;
    public ReleasePanel diplomacy;
    public FitViewport viewport;
    public Matrix4 projectionMatrix;
    public UiWidget newsPanel;
    public TerritoryRenderer territoryRenderer;
    public UnitRenderer unitRenderer;
    public HudOverlay backdrop;
    /**
     * Counts down to zero in seconds in updateCamera; startPainting clears it.
     */
    public float zoomLevel = 0.0F;
    // remaining display time of the toast, in seconds
    public float elapsed = 0.0F;
    public BuildMenu.BuildingType buildingType;
    /** The column's selection that buildingType was last set from. */
    public BuildMenu.BuildingType columnChoice;

	public OrthographicCamera camera2;

	public boolean needsRedraw;

	/**
	 * Clock of the salvo queue in seconds. firePendingShots advances it while shots are queued and
	 * resets it to 0 once the queue is empty.
	 */
	public float fadeAlpha;
    public GestureDetector cameraView;
    public InputMultiplexer inputHandler;
    public NuclearStrikeState nuclearStrikeMode;
    public SpriteBatch batch;
    public String fileName;
    public CountryStatisticsPanel statisticsPanel;
    public SpriteBatch overlayBatch;
    public ShaderProgram nukeShader;
    public ShaderProgram laserBeamShader;
    public ShaderProgram laserImpactShader;
    public Texture blankTexture;
  /* ---- Rendering / world state ---- */
  public boolean started = false;
  /* ---- Overlays / panels ---- */
  public MilitaryPanel bottomBar;
  public GameEndDialog confirmPanel;
  /**
   * Player country ids whose game-end dialog has already been shown. updateFocus opens the dialog
   * only for an id not in this set, and Continue adds the current id.
   */
  public final HashSet<Integer> dirtyRegions = new HashSet<>();
  /* ---- UI / components ---- */
  public CGSUpgradesMenu upgradesMenu;
  public CountryStatisticsPanel diplomacyOverlay;
  public TextInputDialog textInputDialog;

  /* ---- Highlight state ---- */
  public final HashSet<Integer> highlightedIds = new HashSet<>();
  /* ---- Camera controller ---- */
  private static final float INERTIA_MULT = 1500f;
  /**
   * Scale from fling speed in screen pixels per second to added inertia in world units, used in
   * TouchHandler.fling together with the zoom.
   */
  private static final float DRAG_SCALE = 0.04f;
  /* ---- Input ---- */
  public int focusIndex, focusRow;

    /**
     * Only allocates and zeroes state. The world, the renderers, the camera and the input are
     * attached by createScreen, and the panels and dialogs by show.
     */
    public GameScreen() {
        cellSize = 0.064F;
        cameraTarget = new Vector2();
        dragVelocity = new Vector2();
        anchorPoint = new Vector2();
        new Vector2();
        needsRedraw = false;
        bounds = new Rectangle();
        cursorPosition = new Vector3();
        borderColor = new Color();
        highlightColor = new Color();
        fillColor = new Color();
        modelMatrix = new Matrix4();
        vertexBuffer = new float[20];
        clickEffects = new ArrayList<>();
        warReportCooldown = 0.0F;
        internalOverlayOpen = false;
        animTime = 0.0F;
        buildLabelAlpha = 0.0F;
        cgsInitAnimTimer = 0.0F;
        cgsLayoutMode = false;
        layoutOffsetX = 0.0F;
        layoutOffsetY = 0.0F;
        cgsLayoutOrbit = -1;
        cgsLayoutAngle = -1;
        selectedMenuTab = LayoutConfig.BuildingType.FORTIFICATION;
        panelScroll = 0.0F;
        panelScrollTarget = 0.0F;
        epidemicWarningShown = false;
        focusIndex = -1;
        focusRow = -1;
        pendingActions = new ArrayList<>();
        fadeAlpha = 0.0F;
    }



/**
 * Table value for index 0 to 9, and -1 for any other index. getDuration and getPrice use the same
 * index range. At each index the duration is 1.2 times the capacity and the price 0.4 times it;
 * for example, index 3 gives 250, 300 and 100.
 */
public static int getCapacity(int index) {
    return switch (index) {
        case 0 -> 25;
        case 1 -> 75;
        case 2 -> 150;
        case 3 -> 250;
        case 4 -> 375;
        case 5 -> 625;
        case 6 -> 1000;
        case 7 -> 1500;
        case 8 -> 2000;
        case 9 -> 2500;
        default -> -1;
    };
}

/**
 * Same indices as getCapacity; -1 outside 0..9.
 */
public static int getDuration(int index) {
    return switch (index) {
        case 0 -> 30;
        case 1 -> 90;
        case 2 -> 180;
        case 3 -> 300;
        case 4 -> 450;
        case 5 -> 750;
        case 6 -> 1200;
        case 7 -> 1800;
        case 8 -> 2400;
        case 9 -> 3000;
        default -> -1;
    };
}

/**
 * Same indices as getCapacity; -1 outside 0..9.
 */
public static int getPrice(int index) {
    return switch (index) {
        case 0 -> 10;
        case 1 -> 30;
        case 2 -> 60;
        case 3 -> 100;
        case 4 -> 150;
        case 5 -> 250;
        case 6 -> 400;
        case 7 -> 600;
        case 8 -> 800;
        case 9 -> 1000;
        default -> -1;
    };
}

/**
 * x fills the high 32 bits and y the low 32. The mask keeps a negative y from spreading ones into
 * the high half. Example: (3, 5) packs to 3 * 2^32 + 5, and unpackX and unpackY give back 3 and 5.
 */
public static long packCoords(int x, int y) {
    return ((long) x << 32) | (y & 0xFFFFFFFFL);
}

// Five floats per vertex: x, y, packed color, u, v
public static void writeVertex(float[] buffer, int index, float x, float y, float color, float u, float v) {
    // Vertex index 2 starts at float 10. A batch quad takes four such vertices, 20 floats, which
    // is why drawOutline passes 20 as the count.
    int offset = index * 5;
    buffer[offset] = x;
    buffer[offset + 1] = y;
    buffer[offset + 2] = color;
    buffer[offset + 3] = u;
    buffer[offset + 4] = v;
}

/**
 * Arithmetic shift, so a negative x packed by packCoords comes back negative.
 */
public static int unpackX(long packed) {
    return (int) (packed >> 32);
}

/**
 * The int cast keeps the low 32 bits, so y = -1, stored as 0xFFFFFFFF, returns as -1.
 */
public static int unpackY(long packed) {
    return (int) (packed & 0xFFFFFFFFL);
}

/**
 * Adds or removes the grid cells under a circular brush centred on a screen point. The point goes
 * through drawPaintLayer to world space and its y is flipped to a grid row. Only cells inside the
 * clamped bounding square, within brushSize of the centre and belonging to the painted country are
 * touched. Example: brushSize 15 gives radius squared 225; a cell 10 right and 11 down (100 + 121
 * = 221) is in, and one 11 and 11 away (242) is out.
 */
public static void applyBrush(GameScreen screen, int screenX, int screenY) {
    WarManager cs = screen.mapData;
    // Nothing can be matched without both grids, so the stroke is dropped.
    if (cs == null || cs.baseGrid == null || cs.ownerGrid2 == null) return;
    Vector3 center = screen.drawPaintLayer(screenX, screenY);
    int cx = (int) center.x;
    // World y counts up from the map's bottom, while grid rows count down from its top.
    int cy = (int) (screen.bounds.height - center.y);
    int effectiveBrush = screen.brushSize;
    int effectiveRadiusSq = effectiveBrush * effectiveBrush;
    int[][] base = cs.baseGrid;
    int[][] owner = cs.ownerGrid2;
    // Width and height come from the base grid, and the owner grid is indexed with the same
    // bounds.
    int H = base.length, W = base[0].length;
    boolean isDraw = "draw".equals(screen.drawMode);
    // Release painting matches the owner grid, so cells the hovered country currently holds count
    // even when their base value belongs to someone else.
    boolean isRelease = "release".equals(screen.diplomacyMode);
    // When selectedId is one of the map's countries, release painting is further limited to cells
    // whose base value is selectedId.
    boolean releaseBase = isRelease && cs.countries.containsKey(screen.selectedId);
    // The square around the brush is clamped to the grid, so px and py always stay valid indices
    // near the edges.
    int startX = Math.max(0, cx - effectiveBrush);
    int endX = Math.min(W - 1, cx + effectiveBrush);
    int startY = Math.max(0, cy - effectiveBrush);
    int endY = Math.min(H - 1, cy + effectiveBrush);
    for (int py = startY; py <= endY; py++) {
        for (int px = startX; px <= endX; px++) {
            int dx = px - cx, dy = py - cy;
            if (dx * dx + dy * dy > effectiveRadiusSq) continue;
            boolean match = isRelease
                ? owner[py][px] == screen.hoverIndex && (!releaseBase || base[py][px] == screen.selectedId)
                : base[py][px] == screen.hoverIndex;
            if (match) {
                long packed = packCoords(px, py);
                HashSet sel = screen.selectedCountries;
                // Set semantics make repeated strokes harmless: adding a cell already present or
                // removing an absent one changes nothing.
                if (isDraw) sel.add(packed);
                else sel.remove(packed);
            }
        }
    }
}

/**
 * True while the formables panel, the ultimatum dialog or the alliance panel is visible, or the
 * event dialog is active. TouchHandler.panStop then does not turn a short pan into a map click
 * under them.
 */
public static boolean hasPendingLock(GameScreen screen) {
    UiWidget formables = screen.formablesPanel;
    UiWidget ultimatum = screen.ultimatumDialog;
    UiWidget alliance = screen.alliancePanel;
    EventDialog event = screen.blastEffect;
    return (formables != null && formables.visible)
        || (ultimatum != null && ultimatum.visible)
        || (alliance != null && alliance.visible)
        || (event != null && event.active);
}

/**
 * Epidemic tooltip: the country name, then either the infection line with the skull icon tag, the
 * remaining ticks and the severity, or the healthy text. {0} in each localized string is replaced
 * by the number.
 */
public static String buildEpidemicTooltip(Country c) {
    StringBuilder sb = new StringBuilder();
    sb.append(c.getLocalizedName());
    sb.append("\n");
    if (c.hasEpidemic) {
        sb.append("[I:").append(GameImages.statSkull).append("] ").append(LanguageManager.getString("epidemic_infected")).append("\n");
        sb.append(LanguageManager.getString("epidemic_days_left").replace("{0}", String.valueOf(c.epidemicTicksLeft))).append("\n");
        sb.append(LanguageManager.getString("epidemic_severity").replace("{0}", String.valueOf(c.epidemicSeverity)));
    } else {
        sb.append(LanguageManager.getString("epidemic_healthy"));
    }
    return sb.toString();
}

/**
 * Draws a frame of image 0 around the map rectangle in world units, as four trapezoid quads. Their
 * outer corners reach out diagonally, so neighbouring strips share a mitred edge. The frame width
 * is 1.5% of the longer map side, kept between 24 and 64. Example: a 2000 x 1000 map gives width
 * 30, and along the top the texture repeats 2000 / 240, about 8.3 times.
 */
public final void drawOutline(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
    Texture tex = ImageManager.getImage(0).texture;
    // No texture loaded yet, so nothing is drawn.
    if (tex == null) return;
    tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
    float w = bounds.width, h = bounds.height;
    // An empty map gets no frame, which also keeps uScale and vScale from being zero.
    if (w <= 0 || h <= 0) return;
    float tuSize = Math.max(24.0F, Math.min(64.0F, Math.max(w, h) * 0.015F));
    float z = Color.WHITE.toFloatBits();
    // The border texture repeats once every eight border widths along each edge
    float uScale = w / (8.0F * tuSize), vScale = h / (8.0F * tuSize);
    // Bottom strip below the map. v is 0 on the outer edge and 1 against the map edge.
    writeVertex(vertexBuffer, 0, -tuSize, -tuSize, z, 0, 0);
    writeVertex(vertexBuffer, 1, 0, 0, z, 0, 1);
    writeVertex(vertexBuffer, 2, w, 0, z, uScale, 1);
    writeVertex(vertexBuffer, 3, w + tuSize, -tuSize, z, uScale, 0);
    batch.draw(tex, vertexBuffer, 0, 20);
    // Top strip, mirrored so that v is again 1 against the map.
    writeVertex(vertexBuffer, 0, 0, h, z, 0, 1);
    writeVertex(vertexBuffer, 1, -tuSize, h + tuSize, z, 0, 0);
    writeVertex(vertexBuffer, 2, w + tuSize, h + tuSize, z, uScale, 0);
    writeVertex(vertexBuffer, 3, w, h, z, uScale, 1);
    batch.draw(tex, vertexBuffer, 0, 20);
    // Left strip: u runs along the edge with vScale repeats, and v is still 0 outside and 1 at the
    // map.
    writeVertex(vertexBuffer, 0, -tuSize, -tuSize, z, 0, 0);
    writeVertex(vertexBuffer, 1, -tuSize, h + tuSize, z, vScale, 0);
    writeVertex(vertexBuffer, 2, 0, h, z, vScale, 1);
    writeVertex(vertexBuffer, 3, 0, 0, z, 0, 1);
    batch.draw(tex, vertexBuffer, 0, 20);
    // Right strip, with the same u and v layout as the left one.
    writeVertex(vertexBuffer, 0, w, 0, z, 0, 1);
    writeVertex(vertexBuffer, 1, w, h, z, vScale, 1);
    writeVertex(vertexBuffer, 2, w + tuSize, h + tuSize, z, vScale, 0);
    writeVertex(vertexBuffer, 3, w + tuSize, -tuSize, z, 0, 0);
    batch.draw(tex, vertexBuffer, 0, 20);
}

/**
 * Draws the paint panel while paint mode runs. It shows a title from paint_title_ plus the mode,
 * the share of the country selected, a row of tools (draw, erase, brush, fill, minus, size, plus)
 * and a row with select all, clear, confirm and cancel. Every position is computed here from the
 * panel's corner in y-down screen pixels (updateProjection), so the panel sits 20 dp above the
 * bottom edge, centred horizontally.
 */
public final void drawPaintPanel(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
    if (!dirty) {
        return;
    }
    int W = ScreenMetrics.dp(620), H = ScreenMetrics.dp(200);
    int x = (ScreenMetrics.screenWidth - W) / 2;
    int y = ScreenMetrics.screenHeight - H - ScreenMetrics.dp(20);
    ScreenMetrics.drawPanel(batch, x, y, W, H);
    ScreenMetrics.fillRect(batch, x + ScreenMetrics.dp(4), y + ScreenMetrics.dp(4), W - ScreenMetrics.dp(8), ScreenMetrics.dp(36), ScreenMetrics.darkColor);
    String title = LanguageManager.getString("paint_title_" + diplomacyMode).toUpperCase();
    ScreenMetrics.drawTitle(batch, title, x + W / 2, y + ScreenMetrics.dp(22), Color.WHITE);
    CellInfo cs = mapData != null ? mapData.getNation(hoverIndex) : null;
    // Percent of the hovered country's pixels that are selected. total falls back to 1, so an
    // unknown or empty country cannot divide by zero. Example: 150 selected of 600 gives 25.0.
    int total = cs != null && cs.pixels > 0 ? cs.pixels : 1;
    int selCount = selectedCountries.size();
    float pct = (float) selCount / total * 100;
    // Locale.US keeps the decimal separator a dot, whatever the device language.
    String pctStr = String.format(Locale.US, "%.1f", pct);
    String info = LanguageManager.getString("paint_selected_info")
        .replace("{0}", pctStr)
        .replace("{1}", String.valueOf(selCount));
    ScreenMetrics.drawCenteredText(batch, info, x + W / 2, y + ScreenMetrics.dp(56), ScreenMetrics.darkColor);
    int btnH = ScreenMetrics.dp(36), btnY = y + ScreenMetrics.dp(80);
    int bDrawW = ScreenMetrics.dp(96), bEraseW = ScreenMetrics.dp(96), bBrushW = ScreenMetrics.dp(96), bFillW = ScreenMetrics.dp(96);
    int bMinusW = ScreenMetrics.dp(32), bValW = ScreenMetrics.dp(36), bPlusW = ScreenMetrics.dp(32);
    int g1 = ScreenMetrics.dp(10), g2 = ScreenMetrics.dp(24), g3 = ScreenMetrics.dp(10), g4 = ScreenMetrics.dp(24), g5 = ScreenMetrics.dp(6), g6 = ScreenMetrics.dp(6);
    // In dp this is four 96-wide tool buttons with gaps of 10, 24, 10 and 24, then 32 + 6 + 36 + 6
    // + 32 for the size control, 564 dp in all, centred in the 620 dp panel with 28 dp on each
    // side.
    int totalW = bDrawW + g1 + bEraseW + g2 + bBrushW + g3 + bFillW + g4 + bMinusW + g5 + bValW + g6 + bPlusW;
    int row1Start = x + (W - totalW) / 2;
    int dX = row1Start;
    int eX = dX + bDrawW + g1;
    int bX = eX + bEraseW + g2;
    int fX = bX + bBrushW + g3;
    int mX = fX + bFillW + g4;
    int vX = mX + bMinusW + g5;
    int pX = vX + bValW + g6;
    // dSel marks the active tool, dOff the inactive ones, and dHint colours the pan hint.
    Color dSel = ScreenMetrics.accentColor, dHint = new Color(0.25f, 0.55f, 0.9f, 1), dOff = new Color(0.75f, 0.7f, 0.63f, 1);
    // With no draw tool chosen, the stick pans the camera, and the hint row explains that.
    boolean isPan = "none".equals(drawMode);
    ScreenMetrics.drawButton(dX, btnY, bDrawW, btnH, ScreenMetrics.dp(2), "draw".equals(drawMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_draw"), dX + bDrawW / 2, btnY + btnH / 2, "draw".equals(drawMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(eX, btnY, bEraseW, btnH, ScreenMetrics.dp(2), "erase".equals(drawMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_erase"), eX + bEraseW / 2, btnY + btnH / 2, "erase".equals(drawMode) ? Color.WHITE : ScreenMetrics.darkColor);
    // Brush and fill are the brushMode choice, lit independently of draw and erase.
    ScreenMetrics.drawButton(bX, btnY, bBrushW, btnH, ScreenMetrics.dp(2), "brush".equals(brushMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_brush"), bX + bBrushW / 2, btnY + btnH / 2, "brush".equals(brushMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(fX, btnY, bFillW, btnH, ScreenMetrics.dp(2), "fill".equals(brushMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_bucket"), fX + bFillW / 2, btnY + btnH / 2, "fill".equals(brushMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(mX, btnY, bMinusW, btnH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, "-", mX + bMinusW / 2, btnY + btnH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(vX, btnY, bValW, btnH, ScreenMetrics.dp(2), ScreenMetrics.fieldColor, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, String.valueOf(brushSize), vX + bValW / 2, btnY + btnH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(pX, btnY, bPlusW, btnH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, "+", pX + bPlusW / 2, btnY + btnH / 2, ScreenMetrics.darkColor);
    if (isPan) {
        ScreenMetrics.drawCenteredText(batch, MathUtil.appendLocalized("paint_hint_pan", new StringBuilder("\u2190\u2191\u2192\u2193 ")), x + W / 2, btnY + btnH + ScreenMetrics.dp(6), dHint);
    }
    int bW = ScreenMetrics.dp(130), gb = ScreenMetrics.dp(18), rowY2 = y + ScreenMetrics.dp(132), aH = ScreenMetrics.dp(44);
    // Four 130 dp buttons with three 18 dp gaps make 574 dp, centred in the panel.
    int aSX = x + (W - (3 * gb + 4 * bW)) / 2, clX = aSX + bW + gb, conX = clX + bW + gb, canX = conX + bW + gb;
    ScreenMetrics.drawButton(aSX, rowY2, bW, aH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_select_all"), aSX + bW / 2, rowY2 + aH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(clX, rowY2, bW, aH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_clear"), clX + bW / 2, rowY2 + aH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(conX, rowY2, bW, aH, ScreenMetrics.dp(2), ScreenMetrics.confirmColor, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_confirm"), conX + bW / 2, rowY2 + aH / 2, Color.WHITE);
    ScreenMetrics.drawButton(canX, rowY2, bW, aH, ScreenMetrics.dp(2), dSel, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_cancel"), canX + bW / 2, rowY2 + aH / 2, Color.WHITE);
}

/**
 * Draws the on-screen stick in the bottom-right corner: a base circle, a knob offset by the
 * current drag, and a cross through the base. The knob's offset is capped at base radius minus
 * knob radius. Example: radii 52 and 20 dp allow 32 dp, so a drag of (60, 80), length 100, is
 * scaled down to (19.2, 25.6).
 */
public final void drawBrushCursor() {
    int szBase = ScreenMetrics.dp(52), szKnob = ScreenMetrics.dp(20);
    float bX = ScreenMetrics.screenWidth - szBase - ScreenMetrics.dp(24), bY = ScreenMetrics.screenHeight - szBase - ScreenMetrics.dp(24), kX = 0, kY = 0;
    if (dragging) {
        kX = touchX - dragStartX;
        kY = touchY - dragStartY;
        float mag = (float) Math.sqrt(kX * kX + kY * kY), maxOff = szBase - szKnob;
        if (mag > maxOff) {
            kX = kX / mag * maxOff;
            kY = kY / mag * maxOff;
        }
    }
    float cX = bX + kX, cY = bY + kY;
    // Built on each call with the same y-down flip as updateProjection, so the stick uses top-left
    // screen coordinates like the rest of the UI.
    Matrix4 proj = new Matrix4();
    proj.setToOrtho2D(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    // Flip the y axis so the origin is at the top of the screen
    proj.val[5] = -2.0f / ScreenMetrics.screenHeight;
    proj.val[13] = 1.0f;
    shapeRenderer.setProjectionMatrix(proj);
    ScenarioHost.gl.glEnable(3042);
    ScenarioHost.gl.glBlendFunc(770, 771);
    shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
    shapeRenderer.setColor(0.08f, 0.1f, 0.16f, 0.7f);
    shapeRenderer.circle(bX, bY, szBase, 40);
    // The knob turns brighter and bluer while it is dragged.
    shapeRenderer.setColor(dragging ? 0.5f : 0.35f, dragging ? 0.68f : 0.5f, dragging ? 1 : 0.8f, 0.9f);
    shapeRenderer.circle(cX, cY, szKnob, 32);
    shapeRenderer.end();
    shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
    shapeRenderer.setColor(0.4f, 0.6f, 1, 0.8f);
    shapeRenderer.circle(bX, bY, szBase, 40);
    shapeRenderer.setColor(0.65f, 0.82f, 1, 0.9f);
    shapeRenderer.circle(cX, cY, szKnob, 32);
    shapeRenderer.setColor(0.4f, 0.6f, 1, 0.3f);
    float ch = szBase * 0.6f;
    shapeRenderer.line(bX - ch, bY, bX + ch, bY);
    shapeRenderer.line(bX, bY - ch, bX, bY + ch);
    shapeRenderer.end();
    ScenarioHost.gl.glDisable(3042);
}


  /* ---- nested: ResourceIncome ---- */
  public static final class ResourceIncome implements Comparable<ResourceIncome> {
    /**
     * One resource line of the production tooltip; compareTo orders the largest amount first.
     */
    public final String label;
    public final int icon;
    public final long amount;

    public ResourceIncome(int icon, String label, long amount) {
      this.label = label;
      this.icon = icon;
      this.amount = amount;
    }

    @Override
    public final int compareTo(ResourceIncome other) {
      // The arguments are swapped to give descending order, so 50 sorts before 30.
      return Long.compare(other.amount, this.amount);
    }
  }

/**
 * Tooltip with the name and the growth modifier as a whole percent, truncated; 1.257 shows as
 * 125%.
 */
public static String buildGrowthTooltip(Country c) {
        String name = c.getLocalizedName();
        int growthPct = (int)(c.getGrowthModifier() * 100);
        String growthLabel = LanguageManager.getString("growth_modifier");
        String growthDesc = LanguageManager.getString("growth_modifier_desc");
        return name + "\n"
                     + "[I:" + GameImages.iconMap + "] " + growthLabel + ": " + growthPct + "%\n"
                     + growthDesc;
}

/**
 * Tooltip listing the country's top three incomes. Each income is the resource rate times its
 * terrain multiplier, truncated to a long, and the list is sorted largest first.
 */
public static String buildProductionTooltip(Country c) {
        java.util.ArrayList<ResourceIncome> incomes = new java.util.ArrayList<>();
        incomes.add(new ResourceIncome(GameImages.iconIron, LanguageManager.getString("res_iron"), (long)(c.getIronIncome() * c.getTerrainResourceMul("iron"))));
        incomes.add(new ResourceIncome(GameImages.iconCoal, LanguageManager.getString("res_coal"), (long)(c.getCoalIncome() * c.getTerrainResourceMul("coal"))));
        incomes.add(new ResourceIncome(GameImages.iconOil, LanguageManager.getString("res_oil"), (long)(c.getOilIncome() * c.getTerrainResourceMul("oil"))));
        incomes.add(new ResourceIncome(GameImages.resourceGeneric, LanguageManager.getString("res_wood"), (long)(c.getTimberIncome() * c.getTerrainResourceMul("wood"))));
        incomes.add(new ResourceIncome(GameImages.iconRubber, LanguageManager.getString("res_rubber"), (long)(c.getRubberIncome() * c.getTerrainResourceMul("rubber"))));
        incomes.add(new ResourceIncome(GameImages.resourceGeneric, LanguageManager.getString("res_aluminum"), (long)(c.getAluminumIncome() * c.getTerrainResourceMul("aluminum"))));
        incomes.add(new ResourceIncome(GameImages.resourceUranium, LanguageManager.getString("res_uranium"), (long)(c.getUraniumIncome() * c.getTerrainResourceMul("uranium"))));
        incomes.add(new ResourceIncome(GameImages.resourceGeneric, LanguageManager.getString("res_copper"), (long)(c.getCopperIncome() * c.getTerrainResourceMul("copper"))));
        // Collections.sort is stable, so equal amounts keep the order they were added in, iron
        // first.
        Collections.sort(incomes);
        
        StringBuilder sb = new StringBuilder();
        sb.append(c.getLocalizedName()).append("\n");
        sb.append(LanguageManager.getString("top_production")).append(":\n");
        
        int shown = 0;
        for (ResourceIncome inc : incomes) {
            // Amounts of zero or less are skipped once one line is shown, so a country with no
            // income still gets its first line. Example: iron 50, coal 30 and everything else 0
            // shows only iron and coal.
            if (inc.amount <= 0 && shown > 0) continue;
            sb.append("[I:").append(inc.icon).append("] ").append(inc.label).append(": +").append(ScreenMetrics.formatNumber(inc.amount));
            shown++;
            // Two spaces follow each of the first two entries; the loop stops after the third.
            if (shown < 3) sb.append("  ");
            if (shown >= 3) break;
        }
        return sb.toString();
    }

/**
 * Sends a player action. In a multiplayer match it goes to the multiplayer manager's queue,
 * otherwise straight into GameManager's action queue, which GameManager.update works through in
 * render. Callers only build the action and leave its effect to the queue.
 */
public final void performAction(InputAction action) {
        MultiplayerManager mm = gameContext.multiplayer;
        if (mm != null && mm.isMultiplayer()) {
            mm.enqueueAction(action);
        } else {
            GameManager.getInstance().actionQueue.add(action);
        }
    }


    /**
     * Handles one tap or click at screen point (rawX, rawY). An open dialog takes it first, then
     * the menu stack, then the map. On the map the tapped grid cell selects a country, and the
     * outcome depends, in this order, on map lock, proxy war targeting, nuke targeting, the setup
     * phase and the current menu tab. mode picks the attack kind (2 is a naval invasion, 1 or
     * above 2 a land attack), and button 0 is left, 1 right.
     */
    public final void handleClick(float rawX, float rawY, int mode, int button) {
        SoundManager.SoundType attackMissSound = SoundManager.SoundType.ATTACK_MISS;
        SoundManager.SoundType attackPerfectSound = SoundManager.SoundType.ATTACK_PERFECT;
        
        MenuTab militaryTab = MenuTab.eMILITARY;
       
        TutorialStep.StepType analyticsIncome = TutorialStep.StepType.ATTACK_ENEMY;
        // The UI widgets work in integer pixels, while the float point is kept for the world
        // conversion and the indicators.
        int ix = (int)rawX; int iy = (int)rawY;

        // 1. Overlays / Dialogs
        if (confirmDialog != null && confirmDialog.visible) {
            // Dialogs are checked in a fixed order, and the first open one takes the tap and ends
            // it, even when another dialog is also open.
            confirmDialog.touchDown(ix, iy); confirmDialog.touchUp(ix, iy);
            return;
        }
        if (defaultSkin != null && defaultSkin.visible) {
            // Only the press is sent to this panel, unlike the dialogs below, which get a press
            // and a release.
            defaultSkin.touchDown(ix, iy);
            // Still open after the touch: reset its button states
            if (defaultSkin.visible) { defaultSkin.pressedFirst = false; defaultSkin.pressedSecond = false; defaultSkin.pressedThird = false; }
            return;
        }
        if (blastEffect != null && blastEffect.active) {
            blastEffect.touchDown(ix, iy); blastEffect.touchUp(ix, iy);
            return;
        }
        if (resourcePanel != null && resourcePanel.visible) {
            resourcePanel.touchDown(ix, iy); resourcePanel.touchUp(ix, iy);
            return;
        }
        if (cursorTrail != null && cursorTrail.active) {
            cursorTrail.touchDown(ix, iy); cursorTrail.touchUp(ix, iy);
            return;
        }
        if (chatPanel2 != null && chatPanel2.active) {
            chatPanel2.touchDown(ix, iy); chatPanel2.touchUp(ix, iy);
            return;
        }
        if (flashEffect != null && flashEffect.visible) {
            flashEffect.touchDown(ix, iy); flashEffect.touchUp(ix, iy);
            return;
        }
        if (animationLayer != null && animationLayer.active) {
            // This dialog takes the pointer through its own two methods instead of touchDown and
            // touchUp.
            animationLayer.updatePointer(ix, iy); animationLayer.onTouchUp(ix, iy);
            return;
        }

        // ── Epidemic dialogs ──
        if (nukePanel != null && nukePanel.active) {
            nukePanel.touchDown(ix, iy); nukePanel.touchUp(ix, iy);
            return;
        }
        if (blastEffect2 != null && blastEffect2.active) {
            blastEffect2.touchDown(ix, iy); blastEffect2.touchUp(ix, iy);
            return;
        }
        if (dialogBox != null && dialogBox.visible) {
            dialogBox.touchDown(ix, iy); dialogBox.touchUp(ix, iy);
            return;
        }
        if (bottomBar2 != null && bottomBar2.visible) {
            bottomBar2.touchDown(ix, iy); bottomBar2.touchUp(ix, iy);
            return;
        }

        // 2. Menu stack
        if (hitTester.handleTap(ix, iy)) return;

        // 3. Map Interaction
        Vector3 worldPoint = drawPaintLayer(rawX, rawY);
        // drawPaintLayer returns the shared cursorPosition, so its values are copied to ints at
        // once.
        int mapX = (int) worldPoint.x;
        // Flip to a grid row, because world y counts up and rows count down from the top.
        int mapY = (int) ((this.bounds.height) - worldPoint.y);

        if (mapData == null) return;

        int cidx = mapData.countryIndexAt(mapX, mapY);
        // A null hitCountry is treated as "no country" below: ocean taps, the empty-space branch
        // and the right-click toast.
        CountryTemplate hitCountry = mapData.getCell(cidx);
        
        // The burst plays for every map tap, whatever the tap goes on to do.
        onCountryTouched(rawX, rawY, cidx);
        // The selection before this tap. The upgrades tab compares against it to recognise a
        // second tap on the same country.
        int prevAnchor = anchorIndex;
        MenuTab diplomacyMenu = MenuTab.eDIPLOMACY;

        // --- RMB CONTEXT MENU ---
        if (button == 1) { // Right Click
            // A right-click on a foreign country that is not at war with the player opens the
            // diplomacy panel for it and switches mode and tab. At war, it falls through and is
            // handled like a left click.
            if (hitCountry != null && cidx != playerCountryId) {
                // If NOT at war, RMB opens the diplomacy panel for that country
                if (!mapData.isAtWar(playerCountryId, cidx)) {
                    hideAllPanels();
                    anchorIndex = cidx;
                    ModeManager.getInstance().selectedCountry = anchorIndex;
                    dialogPanel.setCountry(hitCountry);
                    dialogPanel.setVisible(true);
                    ModeManager.getInstance().diplomacyTarget = anchorIndex;
                    ModeManager.getInstance().setMode(ModeManager.GameMode.DIPLOMACY);
                    menuScreen.showTab(diplomacyMenu);
                    return;
                }
                // At war: RMB is handled like a regular click below
            } else {
                // A right-click on the player's own country or on no country only shows an
                // explaining toast.
                if (cidx == playerCountryId) {
                    showToast(LanguageManager.getString("toast_own_country"));
                } else {
                    showToast(LanguageManager.getString("toast_clicked_ocean"));
                }
                return;
            }
        }
        
        // Only the left and right buttons go on to the map handling.
        if (button != 0 && button != 1) return;

        // Map lock launches one warhead per tap toward the tapped cell; a tap on the player's own
        // country is refused.
        if (isMapLocked) {
            if (cidx == playerCountryId) { showToast(LanguageManager.getString("nuke_self_target")); return; }
            GameManager gm = GameManager.getInstance();
            Country pCountryAction = gm != null ? gm.getPlayerCountry() : null;
            if (pCountryAction != null) {
                // A stock of zero or less is refilled to 10 before the launch.
                if (pCountryAction.nuclearWeapons <= 0) pCountryAction.nuclearWeapons = 10;
                // The launch point is a random cell of the player's own land, not a silo.
                int[] spread = pickSpreadTarget(playerCountryId);
                if (spread != null) {
                    int sx = spread[0], sy = spread[1];
                    // Auto-declare war if not at war
                    if (cidx != playerCountryId && !mapData.isAtWar(playerCountryId, cidx)) {
                        performAction(new DeclareWarAction(0, playerCountryId, cidx));
                    }
                    performAction(new LaunchNukeAction(0, sx, sy, mapX, mapY, playerCountryId, cidx));
                    showToast(LanguageManager.getString("nuke_launched"));
                } else { showToast("Error: No launch source found in your country"); }
            }
            return;
        }

        // Proxy War target selection overrides everything
        if (proxyWarTargeting) {
            // A third country must be picked, one that is neither the player nor the war's target.
            // The menu bar then asks for confirmation, and onProxyConfirm in buildPanels turns
            // that into a ProxyWarAction.
            if (hitCountry != null && cidx != playerCountryId && cidx != proxyWarTarget) {
                proxyWarProxy = cidx;
                ModeManager.getInstance().selectedCountry = proxyWarProxy;
                if (menuScreen != null) {
                    String aggrName = mapData.getCell(proxyWarTarget) != null ? mapData.getCell(proxyWarTarget).key : "?";
                    menuScreen.showProxyWarConfirm(aggrName, hitCountry.key, cidx);
                }
            } else if (hitCountry != null && cidx == playerCountryId) {
                showToast(LanguageManager.getString("proxy_war_self_target"));
            } else if (hitCountry != null && cidx == proxyWarTarget) {
                showToast(LanguageManager.getString("proxy_war_aggressor_target"));
            }
            // Any tap while proxy targeting is on ends here, including one on the ocean.
            return; 
        }

        SoundManager.SoundType deniedSound = SoundManager.SoundType.DENIED;

        // Nuke target selection in MenuScreen
        if (menuScreen != null && menuScreen.nukeSelected) {
            // Targeting the player's own country is refused and also ends targeting.
            if (cidx == playerCountryId) { showToast(LanguageManager.getString("nuke_self_target")); menuScreen.cancelNukeTargeting(); return; }
            // With the reactor choice, a tap on a country fires a salvo (launchNukeSalvo).
            // Otherwise one warhead goes from the nearest ready silo to the tapped cell.
            if (menuScreen.reactorSelected && hitCountry != null) {
                GameManager gm = GameManager.getInstance();
                Country pCountryStrike = gm != null ? gm.getPlayerCountry() : null;
                if (pCountryStrike != null && pCountryStrike.nuclearWeapons > 0) {
                    // The salvo only needs some ready silo to exist now; firePendingShots picks a
                    // silo for each shot as it fires.
                    WarManager.Launcher bestLauncher = findReadyLauncher();
                    if (bestLauncher == null) { showToast(LanguageManager.getString("nuke_no_silo")); menuScreen.cancelNukeTargeting(); return; }
                    
                    boolean isInvasion = mapData.isAtWar(playerCountryId, cidx);

                    // Striking a country not yet at war with the player needs a casus belli or at
                    // least 100 diplomacy points. A refused attempt keeps targeting on, so another
                    // target can be picked.
                    if (!isInvasion) {
                        if (!pCountryStrike.hasCasusBelli() && pCountryStrike.getDiplomacyPoints() < 100) {
                            showToast(LanguageManager.getString("nuke_need_diplo_for_war"));
                            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                            return;
                        }
                        if (menuScreen.confirmPopup != null) {
                            String targetName = hitCountry.key;
                            Country targetC = gm.getCountries().get(targetName);
                            String displayName = targetC != null ? targetC.getLocalizedName() : targetName;
                            String warMsg = LanguageManager.getString("nuke_mass_war_confirm") + displayName + "!\n" + LanguageManager.getString("nuke_mass_war_warning");
                            // The salvo waits for the confirmation popup; DeferredActionCallback
                            // is given the player, the target index and the cell to run it with.
                            menuScreen.confirmPopup.show(LanguageManager.getString("nuke_title_apocalypse"), warMsg, new DeferredActionCallback(this, pCountryStrike, cidx, hitCountry));
                        }
                        // Targeting ends whether or not the popup was available to ask.
                        menuScreen.cancelNukeTargeting();
                        return;
                    }
                    launchNukeSalvo(pCountryStrike, cidx, hitCountry);
                    menuScreen.cancelNukeTargeting();
                    return;
                }
                 else { showToast(LanguageManager.getString("nuke_no_weapons")); menuScreen.cancelNukeTargeting(); return; }
            } else {
                GameManager gm = GameManager.getInstance();
                Country pCountryS = gm != null ? gm.getPlayerCountry() : null;
            if (pCountryS != null && pCountryS.nuclearWeapons > 0) {
                // Nearest ready launcher of the player to the target point
                float bestDist = Float.MAX_VALUE;
                WarManager.Launcher bestLauncher = null;
                java.util.List<WarManager.Launcher> launchers = mapData.clickMarkersFallback;
                for (int i = 0; i < launchers.size(); i++) {
                    WarManager.Launcher m = launchers.get(i);
                    // A silo counts only if it belongs to the player and is ready. Squared
                    // distances are enough to find the nearest one, so no square root is taken.
                    if (m.ownerColorKey == playerCountryId && m.isReady()) {
                        float dx = m.x - mapX;
                        float dy = m.y - mapY;
                        float dist = dx * dx + dy * dy;
                        if (dist < bestDist) { bestDist = dist; bestLauncher = m; }
                    }
                }
                // With no ready silo, the player is told and targeting ends.
                if (bestLauncher == null) {
                    showToast(LanguageManager.getString("nuke_no_silo"));
                    menuScreen.cancelNukeTargeting();
                    return;
                }
                
                    boolean IsInvasion2 = mapData.isAtWar(playerCountryId, cidx);

                    // A country not yet at war goes through the same diplomacy check, then a
                    // confirmation whose DeclareWarCallback carries the chosen silo and cell. A
                    // tap on no country skips this and launches at once.
                    if (!IsInvasion2 && hitCountry != null) {
                        if (!pCountryS.hasCasusBelli() && pCountryS.getDiplomacyPoints() < 100) {
                            showToast(LanguageManager.getString("nuke_need_diplo_for_war"));
                            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                            return;
                        }
                        if (menuScreen.confirmPopup != null) {
                            String targetName = hitCountry.key;
                            Country targetC = gm.getCountries().get(targetName);
                            String displayName = targetC != null ? targetC.getLocalizedName() : targetName;
                            String warMsg = LanguageManager.getString("nuke_declare_war") + displayName + "!\n" + LanguageManager.getString("nuke_confirm_launch");
                            menuScreen.confirmPopup.show(LanguageManager.getString("nuke_title_strike"), warMsg, new DeclareWarCallback(this, cidx, pCountryS, bestLauncher, mapX, mapY));
                        }
                        // Targeting stays on here, unlike in the salvo path.
                        return;
                    }
                    launchNuke(bestLauncher, mapX, mapY, cidx);
                    // Targeting stays on for more single launches until the stock reads zero. It
                    // is checked right after the launch is queued.
                    if (pCountryS.nuclearWeapons <= 0) menuScreen.cancelNukeTargeting();
                    return;
            }
                 else { showToast(LanguageManager.getString("nuke_no_weapons")); menuScreen.cancelNukeTargeting(); return; }
            }
        } else if (hitCountry != null) {
            // A tap on a country becomes the selection, which is shared through ModeManager.
            anchorIndex = cidx;
            ModeManager.getInstance().selectedCountry = anchorIndex;
            // ── AUTO-SELECT: кликнул по стране → открывается CountrySelectPanel ──
            if (autoSelectCountry) {
                SoundManager.getInstance().play(SoundManager.SoundType.COUNTRY_SELECT_CONFIRM);
                mapView.setCountry(hitCountry);
                return;
            }
            
            GameManager gm = GameManager.getInstance();
            // In observerMode a tap takes the tapped country as the player's own, registering it
            // with GameManager first if needed.
            boolean isFilling = this.observerMode;
            SoundManager.SoundType selectSound = SoundManager.SoundType.SELECT;

            if (isFilling) {
                // Auto-register new country into game manager
                if (!gm.getCountries().containsKey(hitCountry.key)) {
                    // A country unknown to GameManager is added with infantry equal to the map
                    // cell's capacity.
                    Country p = new Country(hitCountry.key);
                    p.addInfantry(hitCountry.capacity);
                    gm.getCountries().put(hitCountry.key, p);
                }

                gm.selectCountry(hitCountry.key);
                this.playerCountryId = cidx;
                mapData.setPlayerCountry(cidx);

                // Panels that track the player index keep their own copy, so each one is updated
                // here.
                if (dialogPanel != null) dialogPanel.playerCountryId = this.playerCountryId;
                if (alliancePanel != null) alliancePanel.clanId = this.playerCountryId;

                menuScreen.onCountrySelected(hitCountry.key);
                SoundManager.getInstance().play(SoundManager.SoundType.SELECT);
                return;
            }

            // The same registration as above, for ordinary taps.
            if (!gm.getCountries().containsKey(hitCountry.key)) {
                Country p = new Country(hitCountry.key);
                p.addInfantry(hitCountry.capacity);
                gm.getCountries().put(hitCountry.key, p);
            }

            // relationStatus only feeds the log line below. A score of 100 or more reads Ally,
            // above 0 Friendly, below 0 Hostile, and exactly 0 Neutral; a score of 35 logs
            // "Friendly (35)".
            String relationStatus = "";
            if (cidx == this.playerCountryId) {
                relationStatus = "Your Country";
            } else if (mapData.isAtWar(playerCountryId, cidx)) {
                relationStatus = "At War";
            } else {
                Country targetC = gm.getCountries().get(hitCountry.key);
                Country playerC = gm.getPlayerCountry();
                String pName = playerC != null ? playerC.getName() : null;
                if (targetC != null && pName != null) {
                    int score = targetC.getAiRelation(pName);
                    if (score >= 100) relationStatus = "Ally";
                    else if (score > 0) relationStatus = "Friendly (" + score + ")";
                    else if (score < 0) relationStatus = "Hostile (" + score + ")";
                    else relationStatus = "Neutral";
                } else { relationStatus = "Neutral"; }
            }

            System.out.println("[SELECT] " + hitCountry.key + " (" + relationStatus + ")");

            // Refresh the diplomacy panel if it is open
            MenuTab currentBottom = menuScreen.getCurrentTab();
            GameManager gameMgr = GameManager.getInstance();
            PlayerState player = gameMgr.getPlayerState();
            Country pCountry = gameMgr.getPlayerCountry();

            // An open diplomacy panel follows the new selection.
            if (dialogPanel.visible) {
                dialogPanel.setCountry(hitCountry);
            }
            if (currentBottom == diplomacyMenu) {
                ModeManager.getInstance().diplomacyTarget = cidx;
            }
            // While paused or at speed 0, a tap only selects: it earns no money or diplomacy and
            // makes no attack.
            if (gameMgr.paused || gameMgr.getGameSpeed() == 0) return;
            // --- STATE SYNC & VISUAL FEEDBACK ---
            MenuTab upgradeMenu = MenuTab.eUPGRADES;
            TutorialStep.StepType analyticsClick = TutorialStep.StepType.CLICK_MAP;
            SoundManager.SoundType coinsSound = SoundManager.SoundType.COINS;
            // Upgrades tab: the player's own country earns a click of income; another country is
            // selected on the first tap and financed on the second.
            if (currentBottom == upgradeMenu) {
                if (cidx == this.playerCountryId) {
                    // Display figure: the income, or 100 times the base income with bonusMode,
                    // times the epoch multiplier while an epoch runs, times worker efficiency when
                    // not in bonusMode. Example: income 200, no epoch and efficiency 0.4 give 80,
                    // shown with the workers note because the efficiency is below 0.5.
                    long income = player.getIncome();
                    // DIAMONDS BONUS: 100x base income; EPOCH BONUS
                    income = (long) ((bonusMode ? player.baseIncome * 100L : income) * (EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0F));
                    
                    // WORKER EFFICIENCY MODIFIER (Affects base econ)
                    float ece = pCountry.getWorkerEfficiency();
                    if (!bonusMode) income = (long)(income * ece);
                    
                    SoundManager.getInstance().play(coinsSound);
                    // The action carries only bonusMode. The number shown is the estimate computed
                    // here plus the resources the click is estimated to sell.
                    performAction(new ManualClickAction(0, bonusMode));
                    TutorialManager.getInstance().recordClick(analyticsClick, "map_eco_own");
                    long resValue = pCountry.estimateClickResourceSaleValue(income);
                    long totalDisplayed = income + resValue;
                    String incomeStr = "+" + totalDisplayed;
                    Color incomeColor = new Color(1f, 0.85f, 0.2f, 1f);
                    if (ece < 0.5f && !bonusMode) {
                        incomeStr += " (" + LanguageManager.getString("dip_workers") + " " + (int)(ece*100) + "%)";
                        incomeColor.set(1f, 0.5f, 0.2f, 1f);
                    } else if (bonusMode) {
                        incomeStr += " \ud83d\udc8e";
                    }
                    menuScreen.showIndicator(rawX, rawY, incomeStr, incomeColor, GameImages.menuAttachMoney);
                } else if (cidx != prevAnchor) {
                    SoundManager.getInstance().play(selectSound);
                } else {
                    // Second click on the same country: send gold unless at war with it
                    if (mapData != null && mapData.isAtWar(this.playerCountryId, cidx)) {
                        showToast(LanguageManager.getString("toast_cannot_finance_enemy"));
                        SoundManager.getInstance().play(deniedSound);
                        return;
                    }
                    Country target = gm.getCountries().get(hitCountry.key);
                    if (target != null) {
                        // Each finance level costs 100 gold and raises relations by level / 2 + 1;
                        // level 3 costs 300 and gives 2.
                        int econLevel = player.financeLevel;
                        long cost = econLevel * 100;
                        int relGain = econLevel / 2 + 1;
                        if (pCountry.getGold() >= cost) {
                            SoundManager.getInstance().play(SoundManager.SoundType.PURCHASE);
                            performAction(new SendGoldAction(0, hitCountry.key, cost, relGain, 1));
                            menuScreen.showIndicator(rawX, rawY, "-" + cost + "G, +" + relGain + " Rel", new Color(0.3f, 1f, 0.3f, 1f), GameImages.diplomacyRelations);
                            TutorialManager.getInstance().recordClick(analyticsClick, "map_eco_other");
                        } else {
                            SoundManager.getInstance().play(deniedSound);
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("indicator_no_gold"), new Color(1f, 0.3f, 0.3f, 1f), GameImages.menuAttachMoney);
                        }
                    }
                }
            } else if (currentBottom == diplomacyMenu) {
                // Diplomacy Mode (selection or AI relation)
                if (cidx == this.playerCountryId) {
                    // Clicked self - grant diplomacy points
                    long dpPerSec = player.diplomacyPerClick;
                    // DIAMONDS BONUS: 100x
                    long finalDp = bonusMode ? (long)dpPerSec * 100L : (long)dpPerSec;
                    
                    // EPOCH BONUS: doubled while the multiplier is above 1
                    float epochMult = EpochState.getInstance().getSpeedMultiplier();
                    // Example: 4 points with epoch multiplier 1.5 become 4 x 3.0 = 12. At or below
                    // 1 the multiplier is used as is, and the result is never below 1.
                    finalDp = Math.max(1L, (long) (finalDp * (epochMult > 1.0f ? epochMult * 2.0f : epochMult)));
                    SoundManager.getInstance().play(SoundManager.SoundType.DIPLOMACY_POINT);
                    performAction(new ClickDiplomacyAction(0, bonusMode));
                    menuScreen.showIndicator(rawX, rawY, "+" + finalDp + " Diplomacy", new Color(0.0f, 0.85f, 1.0f, 1f), GameImages.navDiplomacy);
                    TutorialManager.getInstance().recordClick(analyticsClick, "map_dip_own");
                    // tutorial DIPLOMACY_OWN on first own-country click in diplo mode
                    if (!dipOwnTutorialShown) {
                        dipOwnTutorialShown = true;
                        TutorialManager.getInstance().showTutorial("DIPLOMACY_OWN");
                    }
                    // Complete dip_points tutorial step if player has 100 DP
                    if (TutorialManager.getInstance().getCurrentStep() != null &&
                        "dip_points".equals(TutorialManager.getInstance().getCurrentStep().target) &&
                        GameManager.getInstance().getPlayerCountry().getDiplomacyPoints() >= 100) {
                        TutorialManager.getInstance().completeStep();
                    }
                } else if ((sabotageActive || intelActive) && dialogPanel.selectedCountry != null && hitCountry.key.equals(dialogPanel.selectedCountry.key)) {
                    showToast(LanguageManager.getString("dip_hold_to_spy"));
                    SoundManager.getInstance().play(selectSound);
                } else {
                    TutorialManager ttm = TutorialManager.getInstance();
                    // During the tutorial's dip_select_other step, only a neighbour or a country
                    // across a sea border may be picked.
                    if (ttm.getCurrentStep() != null && "dip_select_other".equals(ttm.getCurrentStep().target)) {
                        // Restrict dip_select_other to neighbors only
                        if (mapData == null || !mapData.getNeighbors(playerCountryId).contains(cidx) &&
                            !mapData.hasSeaBorder(playerCountryId, cidx)) {
                            showToast(LanguageManager.getString("tut_war_neighbor_only"));
                            SoundManager.getInstance().play(deniedSound);
                            return;
                        }
                        ttm.onPlayerAction(TutorialStep.StepType.CLICK_UI, "dip_select_other");
                    }
                    SoundManager.getInstance().play(selectSound);
                    // tutorial DIPLOMACY_OTHER — shown when player selects another country in diplo mode
                    if (ttm.completedTutorials.contains("DIPLOMACY_OWN")) {
                        ttm.showTutorial("DIPLOMACY_OTHER");
                    }
                    // At war, a tap in the diplomacy tab attacks instead of improving relations.
                    if (mapData != null && mapData.isAtWar(playerCountryId, cidx)) {
                        // Attack target mode
                        float baseMilIncome = player.getIncome();
                        float intelligenceMult = player.intelligence;
                        // Base force is income x (0.5 x intelligence + 1) x 100, so income 20 and
                        // intelligence 2 give 4000 before the military-efficiency scaling.
                        float force = baseMilIncome * (0.5f * intelligenceMult + 1.0f) * 100f;
                        
                        float currentExhaustion = pCountry.warExhaustion;
                        String hitMsg;
                        Color hitColor = borderColor;
                        
                        // COMBAT PENALTY: High exhaustion reduces regiment power
                        float attackPower = force * pCountry.getMilitaryEfficiency();

                        // At exhaustion 0.85 or more the attack is still sent, but with power 0.
                        if (currentExhaustion >= 0.85f) {
                            attackPower = 0;
                            hitMsg = LanguageManager.getString("combat_high_exhaustion") != null
                                    ? LanguageManager.getString("combat_high_exhaustion")
                                    : "HIGH EXHAUSTION!";
                            hitColor.set(1f, 0.4f, 0.4f, 1f);
                            SoundManager.getInstance().play(deniedSound);
                        } else {
                            hitMsg = LanguageManager.getString("map_attack");
                            hitColor.set(1f, 0.2f, 0.2f, 1f);
                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                        }

                        // Naval invasion: sea border + invasion mode
                        if (mode == 2 && mapData.hasSeaBorder(this.playerCountryId, cidx)) {
                            // Mode 2 attacks across the sea only when the two countries share a
                            // sea border. Mode 1 or above 2 sends a land attack, and mode 0, or
                            // mode 2 without a sea border, sends none.
                            performAction(new NavalInvasionAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY));
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("map_naval_inv") + " (" + hitMsg + ")", hitColor, -1);
                        } else if (mode == 1 || mode > 2) {
                            performAction(new ClickAttackAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY, false));
                            menuScreen.showIndicator(rawX, rawY, hitMsg, hitColor, -1);
                        }
                        // The tutorial records the attack tap in each of these cases, even when no
                        // action was sent.
                        TutorialManager.getInstance().recordClick(analyticsIncome, null);
                    } else if (gm.getCountries().get(hitCountry.key) != null) {
                        // Improve relations
                        long grantCost = 5 + (hitCountry.pixels / 10);
                        // Improving relations costs 5 + pixels / 10 diplomacy points in integer
                        // steps; a 450-pixel country costs 50.
                        if (pCountry.getDiplomacyPoints() >= grantCost) {
                            performAction(new DiplomacyAction(0, DiplomacyAction.DiplomacyType.IMPROVE_RELATIONS, hitCountry.key, grantCost));
                            menuScreen.showIndicator(rawX, rawY, "+1 Relation", new Color(0.3f, 1f, 0.3f, 1f), GameImages.diplomacyRelations);
                            TutorialManager.getInstance().recordClick(analyticsClick, "map_dip_other");
                        } else {
                            SoundManager.getInstance().play(deniedSound);
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.formatString("indicator_need_diplomacy", grantCost), new Color(1f, 0.3f, 0.3f, 1f), GameImages.navDiplomacy);
                        }
                    }
                }
            } else if (currentBottom == militaryTab || currentBottom == MenuTab.eMAP) {
                // Military or Map Mode (attack / naval attack)
                if (cidx == this.playerCountryId) {
                    // Clicked self: gain money (only in Map mode)
                    if (currentBottom == MenuTab.eMAP) {
                        // The map and military tabs share the attack rules; only the military tab
                        // adds timed aiming and sea strikes on open water. On the map tab the
                        // player's own country pays a click of income exactly as in the upgrades
                        // tab.
                        long income = player.getIncome();
                        // DIAMONDS BONUS: 100x base income; EPOCH BONUS
                        income = (long) ((bonusMode ? player.baseIncome * 100L : income) * (EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0F));
                        
                        // WORKER EFFICIENCY MODIFIER
                        float ece = pCountry.getWorkerEfficiency();
                        if (!bonusMode) income = (long)(income * ece);
                        
                        SoundManager.getInstance().play(coinsSound);
                        performAction(new ManualClickAction(0, bonusMode));
                        TutorialManager.getInstance().recordClick(analyticsClick, "map_eco_own");
                        long resValue = pCountry.estimateClickResourceSaleValue(income);
                        long totalDisplayed = income + resValue;
                        String incomeStr = "+" + totalDisplayed;
                        Color incomeColor = new Color(1f, 0.85f, 0.2f, 1f);
                        if (ece < 0.5f && !bonusMode) {
                            incomeStr += " (" + LanguageManager.getString("dip_workers") + " " + (int)(ece*100) + "%)";
                            incomeColor.set(1f, 0.5f, 0.2f, 1f);
                        } else if (bonusMode) {
                            incomeStr += " \ud83d\udc8e";
                        }
                        menuScreen.showIndicator(rawX, rawY, incomeStr, incomeColor, GameImages.menuAttachMoney);
                    } else {
                        // With a building chosen in the war-building column, the tap places it here.
                        placeBuilding(mapX, mapY);
                        SoundManager.getInstance().play(selectSound);
                    }
                } else if (cidx == -1) {
                    // NAVAL ATTACK MODE: No country on land, check for sea/ocean tile
                    if (mapData != null && this.playerCountryId != -1 && currentBottom == militaryTab) {
                        // With no land country index, the military tab looks for an enemy to
                        // strike by sea near the tapped point.
                        int closestSea = mapData.findNavalTarget(this.playerCountryId, mapX, mapY);
                        // When no target lies near the tap, the strike falls back to the selected
                        // country if it is an enemy with a sea border.
                        if (closestSea == -1 && anchorIndex != -1 && mapData.isAtWar(this.playerCountryId, anchorIndex) && mapData.hasSeaBorder(this.playerCountryId, anchorIndex)) {
                            closestSea = anchorIndex;
                        }
                        if (closestSea != -1) {
                            boolean isWar = anchorIndex != -1 && anchorIndex != this.playerCountryId && mapData.isAtWar(this.playerCountryId, anchorIndex);
                            float base = gm.getPlayerState().getIncome();
                            // The same base force as a land attack.
                            float power = base * (1 + gm.getPlayerState().intelligence * 0.5f) * 100f;
                            String navalMsg;
                            if (isWar) {
                                // A press of the timing bar scales power by its fill
                                // (registerHit). Difficulty 4 uses the fill as is and rates the
                                // hit: 3 or more is perfect, with the combo bonus, 1 or more is
                                // good, and below that a miss. Other difficulties pass the fill
                                // through MathUtil.blend and show no rating.
                                if (aimPanel.pressed) {
                                    float fill = aimPanel.registerHit();
                                    int dnv = gm.difficulty;
                                    if (dnv == 4) { power *= fill; }
                                    else if (dnv == 3) { power *= MathUtil.blend(fill, 1f, 0.15f, 1f); }
                                    else { power *= MathUtil.blend(fill, 1f, 0.08f, 1f); }
                                    if (dnv == 4) {
                                        if (fill >= 3.0f) { navalMsg = LanguageManager.formatString("indicator_naval_perfect", aimPanel.combo); power = MathUtil.comboMultiply(aimPanel.combo, 1.5f, 2.0f, power); SoundManager.getInstance().play(attackPerfectSound); }
                                        else if (fill >= 1.0f) { navalMsg = LanguageManager.getString("indicator_naval_good"); SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK); }
                                        else { navalMsg = LanguageManager.getString("indicator_naval_miss"); SoundManager.getInstance().play(attackMissSound); }
                                    } else { navalMsg = LanguageManager.getString("indicator_naval_attack"); SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK); }
                                } else { navalMsg = LanguageManager.getString("indicator_naval_attack"); SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK); }
                            } else {
                                navalMsg = LanguageManager.getString("indicator_naval_attack");
                                SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK);
                            }
                            performAction(new ClickAttackAction(0, this.playerCountryId, closestSea, power, mapX, mapY, true));
                            // borderColor is set in place and handed to the indicator.
                            menuScreen.showIndicator(rawX, rawY, "\u2693 " + navalMsg, borderColor.set(0.3f, 0.7f, 1f, 1f), -1);
                        } else {
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("indicator_no_naval_target"), borderColor.set(0.6f, 0.6f, 0.6f, 1f), -1);
                        }
                    } else {
                        SoundManager.getInstance().play(selectSound);
                    }
                } else {
                    // Clicked another country
                    SoundManager.getInstance().play(selectSound);
                    // While a peace conference is open, taps on other countries only show a hint.
                    if (peaceConferencePanel.visible) {
                        // Peace conference open: only show a hint
                        menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("map_peace_conf"), new Color(1f, 0.85f, 0.3f, 1f), GameImages.diplomacyTruce);
                    } else if (mapData != null && mapData.isAtWar(this.playerCountryId, cidx)) {
                        // Attack target mode
                        float baseMilIncome = player.getIncome();
                        float intelligenceMult = player.intelligence;
                        float force = baseMilIncome * (0.5f * intelligenceMult + 1.0f) * 100f;
                        
                        float currentExhaustion = pCountry.warExhaustion;
                        String hitMsg;
                        // hitColor is the borderColor field itself, so every set() below recolours
                        // that shared instance.
                        Color hitColor = borderColor;
                        
                        // COMBAT PENALTY: High exhaustion reduces regiment power
                        float attackPower = force * pCountry.getMilitaryEfficiency();

                        if (currentExhaustion >= 0.85f) {
                            attackPower = 0;
                            hitMsg = LanguageManager.getString("combat_high_exhaustion") != null
                                    ? LanguageManager.getString("combat_high_exhaustion")
                                    : "HIGH EXHAUSTION!";
                            hitColor.set(1f, 0.4f, 0.4f, 1f);
                            SoundManager.getInstance().play(deniedSound);
                        } else if (currentBottom == militaryTab && anchorIndex != -1) {
                            // COMBO AIMING: only in the military tab
                            if (anchorIndex != this.playerCountryId && mapData.isAtWar(this.playerCountryId, anchorIndex)) {
                                // Timed aiming applies only in the military tab. anchorIndex was
                                // set to cidx above, so this test is about the tapped country
                                // being an enemy.
                                if (aimPanel.pressed) {
                                    float fill = aimPanel.registerHit();
                                    int dnv = gm.difficulty;

                                    // On difficulty 4 a fill of 0.5 halves the power; a fill of 3
                                    // or more also earns the combo multiplier below.
                                    if (dnv == 4) { attackPower *= fill; }
                                    else if (dnv == 3) { attackPower *= MathUtil.blend(fill, 1.0f, 0.15f, 1.0f); }
                                    else { attackPower *= MathUtil.blend(fill, 1.0f, 0.08f, 1.0f); }

                                    if (dnv == 4) {
                                        if (fill >= 3.0f) {
                                            attackPower = MathUtil.comboMultiply(aimPanel.combo, 1.5f, 2.0f, attackPower);
                                            hitMsg = "PERFECT! x" + aimPanel.combo;
                                            hitColor.set(0.2f, 1.0f, 0.2f, 1f);
                                            SoundManager.getInstance().play(attackPerfectSound);
                                        } else if (fill >= 1.0f) {
                                            hitMsg = "GOOD";
                                            hitColor.set(1.0f, 1.0f, 0.2f, 1f);
                                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                                        } else {
                                            hitMsg = "MISS";
                                            hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                            SoundManager.getInstance().play(attackMissSound);
                                        }
                                    } else {
                                        // Other difficulties: timing scales power but shows no rating
                                        hitMsg = LanguageManager.getString("map_attack");
                                        hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                        SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                                    }
                                } else {
                                    hitMsg = LanguageManager.getString("map_attack");
                                    hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                    SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                                }
                            } else {
                                hitMsg = LanguageManager.getString("map_attack");
                                hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                            }
                        } else {
                            hitMsg = LanguageManager.getString("map_attack");
                            hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                        }

                        // Naval invasion: ocean border + invasion mode
                        if (mode == 2 && mapData.hasSeaBorder(this.playerCountryId, cidx)) {
                            performAction(new NavalInvasionAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY));
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("map_naval_inv") + " (" + hitMsg + ")", hitColor, -1);
                        } else if (mode == 1 || mode > 2) {
                            performAction(new ClickAttackAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY, false));
                            menuScreen.showIndicator(rawX, rawY, hitMsg, hitColor, -1);
                        }
                        TutorialManager.getInstance().recordClick(analyticsIncome, null);
                    }
                }
            }
        } else {
            // --- CLICKED EMPTY SPACE: CLEAR EVERYTHING ---
            anchorIndex = -1;
            // A tap on no country clears the selection and both spying modes, and closes the setup
            // and info panels.
            sabotageActive = false;
            intelActive = false;
            ModeManager.getInstance().selectedCountry = anchorIndex;
            if (autoSelectCountry && mapView != null) {
                mapView.setCountry(null); // Clear selection and close CountrySelectPanel
            }
            if (countryInfoPanel != null) countryInfoPanel.setVisible(false);
        }
    }

/**
 * In-game screen: builds the menus, panels and dialogs and wires their
 * callbacks to the game state.
 */

    public final void buildPanels() {
        // Builds a fresh stack on each call; refreshPanels then swaps it into hitTester, so the
        // old panels drop out together.
        MenuStack stack = new MenuStack();
        stack.menus = new ArrayList<>();
        panelStack = stack;
        Ui.menuStack = stack;
        // Map drawing style for this screen: half-transparent borders and fills, border width 1,
        // no labels.
        panels.MapStyle style = new panels.MapStyle();
        style.borderAlpha = 0.5F;
        style.fillAlpha = 0.45F;
        style.borderWidth = 1;
        style.pattern = 0;
        style.showLabels = false;
        mapStyle = style;
        // Read once. The setup panel's Ready flow and the Back button behave as in a multiplayer
        // match when GameManager is in client mode.
        boolean multiplayer = GameManager.getInstance().clientMode;
        // Start button of the setup panel: observe, or play the selected country
        Runnable onStart = new Runnable() {
            // Guards against a second start: once set, later presses of Start do nothing. The
            // observer path sets it at the end and the country path as soon as a country is
            // selected. Pressing Start with no selection therefore only shows a toast and can be
            // tried again.
            // The end dialog's "choose new country" shows setup again (autoSelectCountry back on),
            // which takes one more start.
            public boolean started = false;

            @Override
            public final void run() {
                // In the setup phase (autoSelectCountry) the guard is cleared, so a setup shown
                // again by "choose new country" can start once more.
                if (GameScreen.this.autoSelectCountry) this.started = false;
                if (this.started) {
                    return;
                }
                GameScreen screen = GameScreen.this;
                // Observer start: there is no player country, the AI plays every country, the
                // title reads observer, and the player-only panels are hidden.
                if (screen.mapView.observerEnabled) {
                    screen.observerMode = true;
                    GameManager.getInstance().aiOnlyMode = true;
                    screen.playerCountryId = -1;
                    WarManager wars = screen.mapData;
                    if (wars != null) {
                        wars.setPlayerCountry(-1);
                    }
                    screen.menuScreen.setTitle(game.country.LanguageManager.get("ui_observer"));
                    CameraController controller = screen.cameraController;
                    if (controller != null) {
                        OrthographicCamera cam = screen.camera2;
                        if (cam != null) {
                            Vector3 position = cam.position;
                            float targetX = position.x;
                            float targetY = position.y;
                            // The flight's target is the camera's current position.
                            controller.flying = true;
                            controller.flyProgress = 0.0F;
                            controller.targetX = targetX;
                            controller.targetY = targetY;
                        }
                    }
                    screen.autoSelectCountry = false;
                    ModeManager.getInstance().menuOpen = false;
                    ModeManager.getInstance().paused = false;
                    screen.mapView.setVisible(false);
                    screen.menuScreen.setVisible(true);
                    UiWidget military = screen.bottomBar;
                    if (military != null) {
                        military.setVisible(false);
                    }
                    UiWidget trade = screen.buttonRow;
                    if (trade != null) {
                        trade.setVisible(false);
                    }
                    CGSUpgradesMenu upgrades = screen.upgradesMenu;
                    if (upgrades != null) {
                        upgrades.setVisible(false);
                    }
                    app.ui.DiplomacyPanel diplomacy = screen.dialogPanel;
                    if (diplomacy != null) {
                        diplomacy.setVisible(false);
                    }
                    this.started = true;
                    return;
                }
                // Without a selection only a toast is shown, and the guard stays off so Start can
                // be pressed again.
                int selected = screen.anchorIndex;
                if (selected == -1) {
                    screen.showToast(game.country.LanguageManager.get("map_select_country_first"));
                    return;
                }
                this.started = true;
                WarManager wars = screen.mapData;
                if (wars != null) {
                    CountryTemplate country = wars.getCountry(selected);
                    if (country != null) {
                        GameManager state = GameManager.getInstance();
                        MultiplayerManager manager = screen.gameContext.multiplayer;
                        // In a client the choice is also sent as a SelectCountryAction; the local
                        // selection happens either way.
                        if (manager != null && state.clientMode) {
                            InputAction action = new SelectCountryAction(manager.getLocalPlayerId(), screen.anchorIndex);
                            action.sourceCountryName = country.key;
                            manager.enqueueAction(action);
                            state.selectCountry(country.key);
                        } else {
                            state.selectCountry(country.key);
                        }
                        int playerId = screen.playerCountryId = screen.anchorIndex;
                        screen.mapData.setPlayerCountry(playerId);
                        app.ui.DiplomacyPanel diplomacy = screen.dialogPanel;
                        if (diplomacy != null) {
                            diplomacy.playerCountryId = screen.playerCountryId;
                        }
                        app.ui.AllianceMenu alliance = screen.alliancePanel;
                        if (alliance != null) {
                            alliance.clanId = screen.playerCountryId;
                        }
                        ru.nortarex.david.cgs.menus.MenuBar bar = screen.menuScreen;
                        if (bar != null) {
                            bar.setTitle(country.key);
                        }
                        // Statistics: one more game started, one more pick for the country's
                        // region and the scenario path, each saved at once.
                        app.audio.Statistics stats = app.audio.Statistics.getInstance();
                        stats.gamesStarted++;
                        stats.save();
                        String region = country.region;
                        if (region != null && !region.isEmpty()) {
                            HashMap picks = stats.playCounts;
                            // Map of region to count; a region seen for the first time starts from
                            // 0, so its count becomes 1.
                            picks.put(region, ((Integer) picks.getOrDefault(region, 0)).intValue() + 1);
                            stats.save();
                        }
                        stats.lastScenarioPath = screen.fileName;
                        stats.save();
                        game.country.Country player = state.playerCountry;
                        if (player != null) {
                            app.audio.CountryHistory.getInstance().record(player);
                        }
                    }
                }
                CameraController controller = screen.cameraController;
                if (controller != null) {
                    OrthographicCamera cam = screen.camera2;
                    if (cam != null) {
                        Vector3 position = cam.position;
                        float targetX = position.x;
                        float targetY = position.y;
                        controller.flying = true;
                        controller.flyProgress = 0.0F;
                        controller.targetX = targetX;
                        controller.targetY = targetY;
                    }
                }
                // Leaving setup unpauses the map, shows the menu bar and starts the INTRO
                // tutorial.
                screen.autoSelectCountry = false;
                ModeManager.getInstance().menuOpen = false;
                ModeManager.getInstance().paused = false;
                screen.mapView.setVisible(false);
                screen.menuScreen.setVisible(true);
                game.country.TutorialManager.getInstance().start("INTRO");
            }
        };
        // Back button of the setup panel
        Runnable onBack = new Runnable() {
            @Override
            public final void run() {
                // Back from setup. A tutorial game returns to the menu, and a multiplayer one
                // shuts its connection down first. Otherwise the game context is reset and the
                // scenario choice is shown.
                ModeManager.getInstance().menuOpen = false;
                ModeManager.getInstance().paused = false;
                // GameManager.hostOnly is read here as the tutorial-game flag.
                boolean tutorial = GameManager.getInstance().hostOnly;
                GameScreen screen = GameScreen.this;
                if (tutorial) {
                    screen.gameContext.returnToMenu();
                } else if (multiplayer) {
                    MultiplayerManager manager = screen.gameContext.multiplayer;
                    if (manager != null) {
                        manager.shutdown();
                    }
                    screen.gameContext.returnToMenu();
                } else {
                    GameContext gameApp = screen.gameContext;
                    // The running game is stopped and its load progress forgotten before the
                    // screen changes.
                    gameApp.running = false;
                    gameApp.loadProgress = 0.0F;
                    MultiplayerManager manager = gameApp.multiplayer;
                    if (manager != null) {
                        manager.shutdown();
                        gameApp.multiplayer = null;
                    }
                    GameManager.getInstance().clientMode = false;
                    com.badlogic.gdx.Screen previous = gameApp.getScreen();
                    if (gameApp.scenarioScreen == null) {
                        gameApp.scenarioScreen = new ScenarioSelectScreen(gameApp);
                    }
                    gameApp.showScreen(gameApp.scenarioScreen);
                    // The screen left behind is remembered as previousScreen, unless it is the
                    // menu, the scenario choice or the loading screen.
                    if (previous != null && previous != gameApp.menuScreen && previous != gameApp.scenarioScreen && previous != gameApp.loadingScreen) {
                        gameApp.previousScreen = previous;
                    }
                    // GcHint runs on a daemon thread, so it never keeps the process alive.
                    Thread thread = new Thread(new GcHint(1), "GC-Hint");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        };
        // Setup panel defaults; most of them are overwritten from GameManager below.
        CountrySelectPanel setup = new CountrySelectPanel();
        setup.countryIndex = 2;
        // The four difficulty values; countryIndex is the position of the current one in this
        // array.
        setup.countryIds = new int[]{1, 2, 3, 4};
        setup.aggregateValue = 25;
        setup.dragAggregate = false;
        setup.speedValue = 50;
        setup.dragSpeed = false;
        setup.battleValue = 25;
        setup.dragBattle = false;
        setup.devValue = 25;
        setup.dragDev = false;
        setup.epidemicsEnabled = true;
        setup.epidemicValue = 25;
        setup.dragEpidemic = false;
        setup.revoltValue = 25;
        setup.dragRevolt = false;
        setup.observerEnabled = false;
        setup.aiDisabled = false;
        setup.multiplayerMode = false;
        setup.ready = false;
        setup.players = new ArrayList<>();
        setup.colorNames = new HashMap<>();
        setup.scrollOffset = 0.0F;
        setup.scrolling = false;
        setup.hitIndex = -1;
        setup.countryNames = new String[]{"[#50a350]", "[#338033]", "[#26211A]", "[#991A1A]"};
        // CountrySelectListener runs onClose for Start (option 5) and callback for Back.
        setup.callback = onBack;
        setup.onClose = onStart;
        setup.multiplayerMode = multiplayer;
        GameManager state = GameManager.getInstance();
        int difficulty = state.difficulty;
        // Difficulty 0 keeps the default index 2. Otherwise the matching position is chosen, so
        // difficulty 4 gives index 3; a value not in the array also leaves index 2.
        if (difficulty != 0) {
            int index = 0;
            while (true) {
                int[] levels = setup.countryIds;
                if (index >= levels.length) {
                    break;
                }
                if (levels[index] == difficulty) {
                    setup.countryIndex = index;
                    break;
                }
                index++;
            }
        }
        // Map the stored settings onto the 0..100 slider range
        float economy = state.addCountry * 100.0F - 100.0F;
        // Economy factors up to 1 map to 0..25 and factors above 1 to 25..100. Examples: 0.5 gives
        // e = -50 and slider 13 (12.5 rounded); 1.0 gives 25; 2.0 gives 100 x 75 / 500 + 25 = 40;
        // 6.0 gives 100.
        if (economy <= 0.0F) {
            setup.aggregateValue = Math.round((economy + 100.0F) / 4.0F);
        } else {
            setup.aggregateValue = Math.round(economy * 75.0F / 500.0F + 25.0F);
        }
        if (setup.aggregateValue < 0) {
            setup.aggregateValue = 0;
        }
        if (setup.aggregateValue > 100) {
            setup.aggregateValue = 100;
        }
        int armySetting = state.tributeTickSize;
        int armySlider;
        // Army settings 1 to 5 map to 0..50 in steps of 12.5. Above 5, each 0.9 adds one point, so
        // 14 gives 60 and 50 gives 100.
        if (armySetting <= 5) {
            armySlider = Math.round((armySetting - 1) * 12.5F);
        } else {
            armySlider = Math.round((armySetting - 5) / 0.9F + 50.0F);
        }
        setup.speedValue = armySlider;
        if (armySlider < 0) {
            setup.speedValue = 0;
        }
        if (setup.speedValue > 100) {
            setup.speedValue = 100;
        }
        // These scales are shown times 25, so 1.0 reads 25 and 4.0 reads 100, clamped to 0..100.
        if ((setup.battleValue = Math.round(state.playerMilScale * 25.0F)) < 0) {
            setup.battleValue = 0;
        }
        if (setup.battleValue > 100) {
            setup.battleValue = 100;
        }
        if ((setup.devValue = Math.round(state.aiIncomeScale * 25.0F)) < 0) {
            setup.devValue = 0;
        }
        if (setup.devValue > 100) {
            setup.devValue = 100;
        }
        setup.epidemicsEnabled = state.epidemicsEnabled;
        if ((setup.epidemicValue = Math.round(state.epidemicSeverityScale * 25.0F)) < 0) {
            setup.epidemicValue = 0;
        }
        if (setup.epidemicValue > 100) {
            setup.epidemicValue = 100;
        }
        if ((setup.revoltValue = Math.round(state.rebellionScale * 25.0F)) < 0) {
            setup.revoltValue = 0;
        }
        if (setup.revoltValue > 100) {
            setup.revoltValue = 100;
        }
        setup.observerEnabled = state.aiOnlyMode;
        // The setup's AI switch mirrors GameManager.gameOver.
        setup.aiDisabled = state.gameOver;
        setup.rebuildLayout();
        mapView = setup;
        if (multiplayer) {
            // In multiplayer, every setup change reports the selected country and the ready flag
            // to the lobby.
            setup.stateListener = new Runnable() {
                @Override
                public final void run() {
                    GameScreen screen = GameScreen.this;
                    MultiplayerManager manager = screen.gameContext.multiplayer;
                    if (manager == null) {
                        return;
                    }
                    int selected = screen.anchorIndex;
                    if (selected != -1) {
                        manager.selectCountry(selected);
                    }
                    manager.setReady(screen.mapView.ready);
                }
            };
        }
        panelStack.add(setup);
        Object menuBarStyle = ru.nortarex.david.cgs.menus.MenuBar.STYLE;
        // Tab callbacks, given to the MenuBar constructor in this order: map, upgrades, diplomacy,
        // military, trade, pause, tech. Each one first hides the other tab panels.
        Runnable onMapTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen.this.hideAllPanels();
                ModeManager.getInstance().setMode(ModeManager.GameMode.POLITICAL);
                game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.CLICK_UI, "nav_map");
            }
        };
        Runnable onUpgradesTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setTab(CGSUpgradesMenu.Tab.BUILDINGS);
                    screen.upgradesMenu.setVisible(true);
                }
                ModeManager.getInstance().setMode(ModeManager.GameMode.ECONOMY);
                game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.CLICK_UI, "nav_upgrades");
                game.country.TutorialManager.getInstance().start("ECONOMY");
            }
        };
        Runnable onDiplomacyTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                int selected = screen.anchorIndex;
                if (selected != -1) {
                    WarManager wars = screen.mapData;
                    if (wars != null) {
                        CountryTemplate country = wars.getCountry(selected);
                        screen.dialogPanel.setCountry(country);
                    }
                }
                screen.dialogPanel.setVisible(true);
                ModeManager.getInstance().setMode(ModeManager.GameMode.DIPLOMACY);
                game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.CLICK_UI, "nav_diplomacy");
                // DIPLOMACY_OWN starts the first time the tab opens outside the intro tutorial, or
                // once the intro is done. dipOwnTutorialShown then keeps handleClick from starting
                // it a second time.
                if ((!game.country.TutorialManager.getInstance().isActive() || game.country.TutorialManager.getInstance().completedTutorials.contains("INTRO")) && !game.country.TutorialManager.getInstance().completedTutorials.contains("DIPLOMACY_OWN")) {
                    screen.dipOwnTutorialShown = true;
                    game.country.TutorialManager.getInstance().start("DIPLOMACY_OWN");
                }
            }
        };
        Runnable onMilitaryTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                UiWidget military = screen.bottomBar;
                int active = 1;
                military.setVisible(true);
                ModeManager.getInstance().setMode(ModeManager.GameMode.MILITARY);
                game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.CLICK_UI, "nav_military");
                WarManager wars = screen.mapData;
                int atWar;
                // atWar becomes 1 when any war has the player as attacker or defender, and 0
                // otherwise.
                search: {
                    if (wars != null) {
                        for (WarManager.War war : (ArrayList<WarManager.War>) wars.wars) {
                            int attackerId = war.from.id;
                            int playerId = screen.playerCountryId;
                            if (attackerId != playerId && war.to.id != playerId) {
                                continue;
                            }
                            atWar = 1;
                            break search;
                        }
                    }
                    atWar = 0;
                }
                game.country.TutorialManager tutorial = game.country.TutorialManager.getInstance();
                // 1 while the tutorial is in DIPLOMACY_OWN or DIPLOMACY_OTHER, 0 otherwise.
                int inDiplomacyStep = !tutorial.isActive() || !"DIPLOMACY_OWN".equals(tutorial.currentTutorial) && !"DIPLOMACY_OTHER".equals(tutorial.currentTutorial) ? 0 : active;
                // In a hostOnly game at peace, outside those steps and before DIPLOMACY_OTHER is
                // done, the MILITARY tutorial starts. The first time, before MILITARY is
                // completed, it also grants 70 diplomacy points.
                if (atWar == 0 && inDiplomacyStep == 0 && GameManager.getInstance().hostOnly && !tutorial.completedTutorials.contains("DIPLOMACY_OTHER")) {
                    if (!tutorial.completedTutorials.contains("MILITARY")) {
                        GameManager.getInstance().playerCountry.addDiplomacyPoints(70L);
                    }
                    tutorial.start("MILITARY");
                }
            }
        };
        Runnable onTradeTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                screen.buttonRow.setVisible(true);
                ModeManager.getInstance().setMode(ModeManager.GameMode.ECONOMY);
                game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.CLICK_UI, "nav_trade");
                if (game.country.TutorialManager.getInstance().completedTutorials.contains("INTRO")) {
                    game.country.TutorialManager.getInstance().start("TRADE");
                }
            }
        };
        Runnable onPauseTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                screen.pauseMenu.setVisible(true);
                // Pausing through ModeManager stops GameManager.update in render until Resume
                // clears it.
                ModeManager.getInstance().paused = true;
            }
        };
        Runnable onTechTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setTab(CGSUpgradesMenu.Tab.TECH_TREE);
                    screen.upgradesMenu.setVisible(true);
                }
                ModeManager.getInstance().setMode(ModeManager.GameMode.ECONOMY);
                screen.menuScreen.select(panels.NavTab.eUPGRADES);
            }
        };
        ru.nortarex.david.cgs.menus.MenuBar bar = new ru.nortarex.david.cgs.menus.MenuBar(onMapTab, onUpgradesTab, onDiplomacyTab, onMilitaryTab, onTradeTab, onPauseTab, onTechTab);
        menuScreen = bar;
        // During setup the menu bar is hidden, and the map is paused behind the country choice.
        if (!autoSelectCountry) {
            bar.setVisible(true);
            mapView.setVisible(false);
        } else {
            bar.setVisible(false);
            mapView.setVisible(true);
            ModeManager.getInstance().menuOpen = true;
            ModeManager.getInstance().paused = true;
        }
        MenuStack stackRef = panelStack;
        ru.nortarex.david.cgs.menus.MenuBar barRef = menuScreen;
        stackRef.activeMenu = barRef;
        Runnable onProxyConfirm = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                // Confirm acts only when both a target and a proxy are chosen; it then sends the
                // proxy war and leaves targeting.
                if (screen.proxyWarTargeting) {
                    int target = screen.proxyWarTarget;
                    if (target != -1) {
                        int proxy = screen.proxyWarProxy;
                        if (proxy != -1) {
                            screen.performAction(new ProxyWarAction(0, screen.playerCountryId, target, proxy));
                            screen.proxyWarTargeting = false;
                            screen.proxyWarTarget = -1;
                            screen.proxyWarProxy = -1;
                            screen.menuScreen.setProxyPrompt(null, null, -1);
                        }
                    }
                }
            }
        };
        Runnable onProxyCancel = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.proxyWarTargeting = false;
                screen.proxyWarTarget = -1;
                screen.proxyWarProxy = -1;
                screen.menuScreen.setProxyPrompt(null, null, -1);
            }
        };
        barRef.onProxyConfirm = onProxyConfirm;
        barRef.onProxyCancel = onProxyCancel;
        Object upgradesStyle = CGSUpgradesMenu.STYLE;
        CGSUpgradesMenu.Listener upgradeListener = new CGSUpgradesMenu.Listener() {
            // A script upgrade is sent by name. A typed one is sent by type and also reported to
            // the tutorial as upg_ plus the lower-case type name, so a type FOO reports upg_foo.
            public final void onUpgrade(CGSUpgradesMenu.UpgradeType type, String script) {
                GameScreen screen = GameScreen.this;
                if (script != null) {
                    screen.performAction(new UpgradeBuildingAction(0, script));
                } else {
                    screen.performAction(new UpgradeBuildingAction(0, type));
                    game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.BUY_UPGRADE, "upg_" + type.name().toLowerCase());
                }
            }
        };
        CGSUpgradesMenu menu = new CGSUpgradesMenu(upgradeListener);
        upgradesMenu = menu;
        menu.actionListener = new CGSUpgradesMenu.ActionListener() {
            public final void perform(InputAction action) {
                GameScreen.this.performAction(action);
            }
        };
        panelStack.add(menu);
        Object researchStyle = app.ui.ResearchPanel.titleColor;
        ResearchListener openTechTree = new ResearchListener() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setTab(CGSUpgradesMenu.Tab.TECH_TREE);
                    screen.upgradesMenu.setVisible(true);
                    ru.nortarex.david.cgs.menus.MenuBar nav = screen.menuScreen;
                    if (nav != null) {
                        nav.select(panels.NavTab.eUPGRADES);
                    }
                    ModeManager.getInstance().setMode(ModeManager.GameMode.ECONOMY);
                }
            }
        };
        // Research summary panel, placed under the top band (6 dp below 64 + 45 dp). It has a
        // close button, an icon, a title, a progress line, a queue line and an open button that
        // leads to the tech tree.
        app.ui.ResearchPanel research = new app.ui.ResearchPanel();
        research.researchListener = openTechTree;
        int researchScreenWidth = Ui.screenWidth;
        int researchWidth = Ui.dp(280);
        int researchHeight = Ui.dp(150);
        int researchX = view.LayoutMath.centeredX(200, researchWidth, 2, researchScreenWidth / 2 - Ui.dp(110) - Ui.dp(210));
        int navHeight = Ui.dp(45);
        int navBottom = Ui.dp(64) + navHeight;
        int researchY = Ui.dp(6) + navBottom;
        ArrayList researchChildren = new ArrayList<>();
        int researchHeaderHeight = Ui.dp(32);
        int closeSize = Ui.dp(20);
        int closeX = researchWidth - closeSize - Ui.dp(8);
        int closeY = Ui.dp(6);
        Color closeColor = Ui.dangerColor;
        Color researchWhite = Color.WHITE;
        app.ui.DismissAction closeAction = new app.ui.DismissAction(research);
        researchChildren.add(new widgets.Button(closeX, closeY, closeSize, closeSize, "X", closeColor, researchWhite, closeAction));
        int researchIconSize = Ui.dp(32);
        int researchIconX = Ui.dp(12);
        int researchIconY = Ui.dp(12) + researchHeaderHeight;
        int researchIcon = assets.Icons.research;
        researchChildren.add(research.icon = new widgets.Icon(researchIconX, researchIconY, researchIconSize, researchIconSize, researchIcon));
        Object labelStyle = widgets.Label.DEFAULT_COLOR;
        int researchTitleX = Ui.dp(52);
        int researchTitleY = Ui.dp(10) + researchHeaderHeight;
        int researchTitleWidth = researchWidth - Ui.dp(64);
        int researchTitleHeight = Ui.dp(20);
        Color researchTitleColor = app.ui.ResearchPanel.titleColor;
        researchChildren.add(research.nameLabel = new widgets.Label(researchTitleX, researchTitleY, researchTitleWidth, researchTitleHeight, "[No Research]", researchTitleColor));
        int researchProgressX = Ui.dp(52);
        int researchProgressY = Ui.dp(30) + researchHeaderHeight;
        int researchProgressWidth = researchWidth - Ui.dp(64);
        int researchProgressHeight = Ui.dp(16);
        Color subtitleColor;
        Color researchInfoColor = subtitleColor = app.ui.ResearchPanel.SUBTITLE_COLOR;
        researchChildren.add(research.progressLabel = new widgets.Label(researchProgressX, researchProgressY, researchProgressWidth, researchProgressHeight, "0 / 0", subtitleColor));
        int researchInfoX = Ui.dp(12);
        int researchInfoY = Ui.dp(52) + researchHeaderHeight;
        int researchInfoWidth = researchWidth - Ui.dp(24);
        int researchInfoHeight = Ui.dp(16);
        researchChildren.add(research.queuedLabel = new widgets.Label(researchInfoX, researchInfoY, researchInfoWidth, researchInfoHeight, "", researchInfoColor));
        int openWidth = Ui.dp(140);
        int openHeight = Ui.dp(28);
        int openX = (researchWidth - openWidth) / 2;
        int openY = researchHeight - openHeight - Ui.dp(10);
        Color openColor = Ui.confirmColor;
        app.ui.ButtonClickAction openAction = new app.ui.ButtonClickAction(research);
        researchChildren.add(new widgets.Button(openX, openY, openWidth, openHeight, "", openColor, researchWhite, openAction));
        research.layout(researchX, researchY, researchWidth, researchHeight, researchChildren, false, true);
        research.setVisible(false);
        checkBox = research;
        panelStack.add(research);
        // Scrolls the panel that holds a highlighted tutorial target into view
        game.country.TutorialManager.getInstance().callback = new TutorialAction() {
            // The tutorial calls this with a target key before it highlights the target; the panel
            // holding that target is scrolled so it is on screen.
            public final void onHighlight(String key) {
                // dip_declare_war scrolls the diplomacy panel to its end, where that button sits.
                boolean declareWar = "dip_declare_war".equals(key);
                GameScreen screen = GameScreen.this;
                if (declareWar) {
                    app.ui.DiplomacyPanel diplomacy = screen.dialogPanel;
                    if (diplomacy != null) {
                        int visibleHeight = Ui.screenHeight - diplomacy.posY - Ui.dp(20);
                        // The scroll is the content past the visible height. Example:
                        // contentBottom 900 with 600 visible gives 300, and from 0 every child
                        // then moves up by 300.
                        float newScroll = Math.max(0, diplomacy.contentBottom - visibleHeight);
                        float oldScroll = diplomacy.contentScroll;
                        diplomacy.contentScroll = newScroll;
                        // The scroll range is set to the same value, so the panel cannot scroll
                        // past the end just reached.
                        diplomacy.scrollRange = newScroll;
                        if (newScroll != oldScroll) {
                            int dy = (int) (oldScroll - newScroll);
                            for (app.widget.Widget widget : (ArrayList<app.widget.Widget>) diplomacy.children) {
                                // The four side buttons stay in place; only the scrolling content
                                // moves.
                                if (widget != null && widget != diplomacy.scrollDownWidget && widget != diplomacy.scrollUpWidget && widget != diplomacy.sideWidgetA && widget != diplomacy.sideWidgetB) {
                                    widget.posY += dy;
                                }
                            }
                        }
                    }
                } else if (key.startsWith("dip_")) {
                    app.ui.DiplomacyPanel diplomacy = screen.dialogPanel;
                    if (diplomacy != null) {
                        Rectangle bounds = diplomacy.getHighlightRect(key);
                        if (bounds != null) {
                            int visibleHeight = Ui.screenHeight - diplomacy.posY - Ui.dp(20);
                            int top = diplomacy.posY;
                            float viewTop = top;
                            float viewBottom = top + visibleHeight;
                            int padding = Ui.dp(16);
                            float currentScroll = diplomacy.contentScroll;
                            float buttonY = bounds.y;
                            float targetScroll;
                            // The panel scrolls just far enough to show the button with 16 dp to
                            // spare. Example: a view from 100 to 700 and a button from 750 to 806
                            // give currentScroll + 106 + 16.
                            if (buttonY < viewTop) {
                                targetScroll = currentScroll - (viewTop + padding - buttonY);
                            } else {
                                float buttonBottom = buttonY + bounds.height;
                                // The button is already fully visible, so no scroll is needed.
                                if (!(buttonBottom > viewBottom)) {
                                    return;
                                }
                                targetScroll = currentScroll + (buttonBottom - viewBottom + padding);
                            }
                            float clamped = MathUtil.clamp(targetScroll, 0.0F, diplomacy.scrollRange);
                            float oldScroll = diplomacy.contentScroll;
                            diplomacy.contentScroll = clamped;
                            if (clamped != oldScroll) {
                                int dy = (int) (oldScroll - clamped);
                                for (app.widget.Widget widget : (ArrayList<app.widget.Widget>) diplomacy.children) {
                                    if (widget != null && widget != diplomacy.scrollDownWidget && widget != diplomacy.scrollUpWidget && widget != diplomacy.sideWidgetA && widget != diplomacy.sideWidgetB) {
                                        widget.posY += dy;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    CGSUpgradesMenu upgrades = screen.upgradesMenu;
                    // Other keys name an upgrade type; in the buildings tab its row is centred in
                    // the view.
                    if (upgrades != null && upgrades.entries != null && upgrades.currentTab == CGSUpgradesMenu.Tab.BUILDINGS) {
                        for (int index = 0; index < upgrades.entries.size(); index++) {
                            CGSUpgradesMenu.UpgradeType type = ((CGSUpgradesMenu.Entry) upgrades.entries.get(index)).type;
                            if (type != null && type.name().equalsIgnoreCase(key)) {
                                int rowHeight = Ui.dp(86);
                                // Rows are 86 dp plus a 10 dp gap. Example, with dp equal to
                                // pixels: row 5 in a 400-pixel view gives 96 x 5 - 200 = 280, plus
                                // half a row (43) is 323, capped at maxScroll.
                                int offset = (Ui.dp(10) + rowHeight) * index - upgrades.getViewHeight() / 2;
                                float scroll = upgrades.scroll = Math.max(0, Ui.dp(86) / 2 + offset);
                                upgrades.scroll = Math.min(upgrades.maxScroll, scroll);
                                upgrades.placeRows();
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        };
        Object diplomacyStyle = app.ui.DiplomacyPanel.accentColor;
        Runnable declareWar = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                int selected = screen.anchorIndex;
                if (selected == -1) {
                    screen.showToast(game.country.LanguageManager.get("toast_war_no_target"));
                    return;
                }
                if (selected != -1) {
                    int playerId = screen.playerCountryId;
                    if (playerId != -1) {
                        if (selected != -1 && playerId != -1) {
                            if (selected == playerId) {
                                screen.showToast(game.country.LanguageManager.get("toast_war_self"));
                            } else {
                                CountryTemplate country = screen.mapData.getCountry(selected);
                                String countryName = country != null ? country.key : "Unknown";
                                if (screen.mapData.isAtWar(screen.playerCountryId, screen.anchorIndex)) {
                                    screen.showToast(game.country.LanguageManager.format("toast_already_at_war", countryName));
                                } else {
                                    // Declaring war reports the tutorial click, starts
                                    // TERRITORY_CAPTURE, sends the declaration, plays the war
                                    // sound and vibration, and switches to the military tab.
                                    game.country.TutorialManager.getInstance().onPlayerAction(game.country.TutorialStep.StepType.CLICK_UI, "dip_declare_war");
                                    // The tutorial's war follows its diplomacy part (nothing happens outside tutorial games).
                                    game.country.TutorialManager.getInstance().start("TERRITORY_CAPTURE");
                                    screen.performAction(new DeclareWarAction(0, screen.playerCountryId, screen.anchorIndex));
                                    app.audio.SoundManager.getInstance().play(app.audio.SoundManager.SoundType.EVENT_WAR_DECLARATION);
                                    game.country.HapticRandom.getInstance().vibrate(1);
                                    if (country != null) {
                                        // The country is marked locally at once, while the
                                        // declaration itself waits in the action queue.
                                        country.markAtWar();
                                    }
                                    screen.hideAllPanels();
                                    screen.bottomBar.setVisible(true);
                                    screen.menuScreen.select(panels.NavTab.eMILITARY);
                                }
                            }
                        } else {
                            screen.showToast(game.country.LanguageManager.get("toast_war_no_target"));
                        }
                    }
                }
            }
        };
        Runnable sabotageChanged = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                // Mirrors the diplomacy panel's two toggles into the screen and toasts the change,
                // checking in order: sabotage switched on, intelligence switched on, or both now
                // off.
                boolean wasSabotage = screen.sabotageActive;
                boolean wasIntel = screen.intelActive;
                app.ui.DiplomacyPanel diplomacy = screen.dialogPanel;
                boolean sabotage = diplomacy.espionageActive;
                screen.sabotageActive = sabotage;
                boolean intel = diplomacy.intelActive;
                screen.intelActive = intel;
                if (sabotage && !wasSabotage) {
                    screen.showToast(game.country.LanguageManager.get("dip_sabotage_activated"));
                } else if (intel && !wasIntel) {
                    screen.showToast(game.country.LanguageManager.get("dip_intel_activated"));
                } else if (!sabotage && !intel && (wasSabotage || wasIntel)) {
                    screen.showToast(game.country.LanguageManager.get("dip_sabotage_deactivated"));
                }
            }
        };
        Runnable openAlliance = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                app.ui.AllianceMenu alliance = screen.alliancePanel;
                if (alliance != null) {
                    GameManager gameState = GameManager.getInstance();
                    if (gameState != null) {
                        game.country.Country player = gameState.playerCountry;
                        // The panel is filled from the player's alliance: its leader first, then
                        // every other ally whose leader name matches.
                        alliance.leader = player;
                        if (player != null && player.isAlly()) {
                            String allianceLeaderName = alliance.leader.getAllianceLeaderName();
                            ConcurrentHashMap countries = gameState.countries;
                            if (allianceLeaderName != null) {
                                game.country.Country leader = (game.country.Country) countries.get(allianceLeaderName);
                                if (leader != null) {
                                    alliance.subsidy = leader.getAllianceSubsidiesPercent();
                                    alliance.mandatoryWar = leader.isAllianceMandatoryWar();
                                }
                            }
                            ArrayList members = alliance.members;
                            members.clear();
                            game.country.Country leader = (game.country.Country) countries.get(allianceLeaderName);
                            if (leader != null) {
                                members.add(leader);
                            }
                            for (game.country.Country member : (Collection<game.country.Country>) countries.values()) {
                                if (member.getName().equals(allianceLeaderName) || !member.isAlly()
                                        || !allianceLeaderName.equals(member.getAllianceLeaderName())) {
                                    continue;
                                }
                                members.add(member);
                            }
                        } else {
                            alliance.setVisible(false);
                        }
                    }
                    screen.alliancePanel.setVisible(true);
                }
            }
        };
        Runnable openUltimatum = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                if (screen.ultimatumDialog != null) {
                    int selected = screen.anchorIndex;
                    if (selected != -1) {
                        WarManager wars = screen.mapData;
                        if (wars != null) {
                            CountryTemplate country = wars.getCountry(selected);
                            if (country != null) {
                                app.ui.UltimatumDialog dialog = screen.ultimatumDialog;
                                // The old scroll is undone through scrollBy before being reset.
                                // Then every demand goes back to its default: nothing demanded and
                                // half the army.
                                float scroll = dialog.scrollOffset;
                                dialog.scrollOffset = 0.0F;
                                if (scroll != 0.0F) {
                                    dialog.scrollBy(0, (int) scroll);
                                }
                                dialog.targetProvince = country;
                                dialog.annexed = false;
                                dialog.goldDemand = false;
                                dialog.puppetMode = false;
                                dialog.leaveAlliance = false;
                                dialog.armyPercent = 50;
                                dialog.demandedTerritories.clear();
                                dialog.rebuild();
                                screen.ultimatumDialog.setVisible(true);
                            }
                        }
                    }
                }
            }
        };
        Runnable startProxyWar = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                int selected = screen.anchorIndex;
                if (selected != -1 && screen.playerCountryId != -1) {
                    // The selected country becomes the proxy war's target; handleClick then takes
                    // the next map tap as the proxy.
                    screen.proxyWarTargeting = true;
                    screen.proxyWarTarget = selected;
                    screen.proxyWarProxy = -1;
                    screen.dialogPanel.setVisible(false);
                    CountryTemplate country = screen.mapData.getCountry(screen.proxyWarTarget);
                    screen.menuScreen.setProxyPrompt(country != null ? country.key : "?", null, -1);
                }
            }
        };
        // Diplomacy panel: defaults first, then its five callbacks, then its buttons and layout.
        app.ui.DiplomacyPanel dip = new app.ui.DiplomacyPanel();
        dip.playerCountryId = -1;
        dip.espionageActive = false;
        dip.sabotageTicks = 0;
        dip.lastCountryId = null;
        dip.allianceSent = false;
        dip.puppetSent = false;
        dip.allianceCooldown = 0;
        dip.puppetCooldown = 0;
        dip.supportSent = false;
        dip.financeSent = false;
        dip.supportCooldown = 0;
        dip.financeCooldown = 0;
        dip.warPending = false;
        dip.ultimatumPending = false;
        dip.proxyPending = false;
        dip.espionagePending = false;
        dip.intelPending = false;
        dip.releasePending = false;
        dip.financeAmount = 50;
        dip.financeOffset = 0;
        dip.espionageCost = 20;
        dip.intelCost = 20;
        dip.supportAmount = 50;
        dip.puppetCost = 50;
        dip.tradeBalance = 0;
        dip.relationScore = 0;
        dip.lastSliderTime = 0L;
        dip.actionCooldown = 60;
        dip.allianceThreshold = 25;
        dip.statsVisible = false;
        dip.politicsVisible = false;
        dip.population = 0;
        dip.economy = 0;
        dip.armySize = 0;
        dip.navySize = 0;
        dip.airForce = 0;
        dip.stability = 0;
        dip.approval = 0;
        dip.relations = 0;
        dip.opinion = 0;
        dip.trust = 0;
        dip.tension = 0;
        dip.warScore = 0;
        dip.allyCount = 0;
        dip.enemyCount = 0;
        dip.puppetCount = 0;
        dip.formablesVisible = false;
        dip.releaseVisible = false;
        dip.espionageChance = 25;
        dip.intelProgress = 0;
        dip.espionageTimer = 0.0F;
        dip.intelLevel = 0;
        dip.showIntelPanel = false;
        dip.intelActive = false;
        dip.viewedCountry = null;
        dip.contentScroll = 0.0F;
        dip.scrollRange = 0.0F;
        dip.scrollVelocity = 0.0F;
        dip.draggingSlider = false;
        dip.scrollDragLastY = -1;
        dip.contentBottom = 0;
        dip.tooltipText = null;
        dip.tooltipTimer = 0.0F;
        Color highlightColor = dip.highlightColor = Ui.accentColor;
        dip.pulse = 0.0F;
        // The panel's listener fields are wired to the runnables above by what they run: declare
        // war, spying toggle change, alliance, ultimatum and proxy war.
        dip.tributeListener = declareWar::run;
        dip.actionListener = sabotageChanged::run;
        dip.menuListener = openAlliance::run;
        dip.confirmListener = openUltimatum::run;
        dip.closeListener = startProxyWar::run;
        int dipScreenWidth = Ui.screenWidth;
        int margin = Ui.dp(32);
        int dipWidth = view.LayoutMath.panelWidth(60, dipScreenWidth, Ui.dp(480));
        int contentWidth = dipWidth - margin * 2;
        int buttonHeight = Ui.dp(56);
        int rowGap = Ui.dp(16);
        int titleHeight = Ui.dp(44);
        int titleGap = Ui.dp(3);
        int warGap = Ui.dp(32);
        // Rows stack at rowStep = 16 + 56 dp from financeY, and the war row gets 32 dp more so it
        // stands apart.
        int financeY = view.LayoutMath.offset(16, Ui.dp(200), titleGap + rowGap + (margin + titleHeight));
        int rowStep = rowGap + buttonHeight;
        int allianceY = financeY + rowStep;
        int puppetY = allianceY + rowStep;
        int espionageY = puppetY + rowStep;
        int supportY = espionageY + rowStep;
        int warY = supportY + rowStep + warGap;
        dip.contentBottom = warY + buttonHeight + margin;
        int topBarHeight = Ui.dp(109);
        int edge = Ui.dp(16);
        int dipX = dipScreenWidth - dipWidth - edge;
        int dipY = topBarHeight + edge;
        int available = Ui.screenHeight - dipY - Ui.dp(20);
        // The panel is as tall as its content or the space left, whichever is less, and the excess
        // becomes scrollRange. Example: content 700 high with 500 available leaves 200 to scroll.
        int dipHeight = Math.min(dip.contentBottom, available);
        dip.scrollRange = Math.max(0, dip.contentBottom - dipHeight);
        ArrayList dipChildren = new ArrayList<>();
        String dipTitleText = view.LayoutMath.labelWithSuffix("dip_title", ": ", new StringBuilder());
        com.badlogic.gdx.graphics.g2d.GlyphLayout glyphs = Ui.glyphLayout;
        glyphs.setText(Ui.largeFont, dipTitleText);
        int dipTitleTextWidth = (int) glyphs.width;
        int dipTitleX = view.LayoutMath.offset(8, margin, dipTitleTextWidth);
        int dipTitleWidth = contentWidth - dipTitleTextWidth - Ui.dp(8);
        Color textColor = Ui.textColor;
        widgets.Label dipTitle = new widgets.Label(dipTitleX, margin, dipTitleWidth, titleHeight, "", textColor);
        dip.titleLabel = dipTitle;
        BitmapFont titleFont = Ui.largeFont;
        // The first known font that is the same object as the title font decides its size; any
        // other font is kept as CUSTOM.
        if (titleFont == Ui.mainFont) {
            dipTitle.fontSize = widgets.Label.FontSize.MAIN;
        } else if (titleFont == Ui.smallFont) {
            dipTitle.fontSize = widgets.Label.FontSize.SMALL;
        } else if (titleFont == Ui.largeFont) {
            dipTitle.fontSize = widgets.Label.FontSize.LARGE;
        } else if (titleFont == Ui.titleFont) {
            dipTitle.fontSize = widgets.Label.FontSize.TITLE;
        } else {
            dipTitle.fontSize = widgets.Label.FontSize.CUSTOM;
            dipTitle.font = titleFont;
        }
        String financeText = game.country.LanguageManager.get("dip_finance");
        app.ui.FinanceButtonListener financeAction = new app.ui.FinanceButtonListener(dip);
        Color financeColor = app.ui.DiplomacyPanel.goldColor;
        Color buttonTextColor = app.ui.DiplomacyPanel.accentColor;
        widgets.Button financeButton = new widgets.Button(margin, financeY, contentWidth, buttonHeight, financeText, financeColor, buttonTextColor, financeAction);
        dip.financeButton = financeButton;
        financeButton.icon = assets.Icons.finance;
        financeButton.iconLeft = true;
        financeButton.tooltip = game.country.LanguageManager.get("tt_dip_finance");
        dipChildren.add(dip.financeButton);
        String allianceText = game.country.LanguageManager.get("dip_alliance");
        Color whiteText = Color.WHITE;
        // DiplomacyButtonListener's second argument picks the panel action: 4 alliance, 5 puppet,
        // 6 proxy war, 7 support, 8 declare war, and 0 to 3 the four side buttons below.
        app.ui.DiplomacyButtonListener allianceAction = new app.ui.DiplomacyButtonListener(dip, 4);
        Color allianceColor = app.ui.DiplomacyPanel.allianceColor;
        widgets.Button allianceButton = new widgets.Button(margin, allianceY, contentWidth, buttonHeight, allianceText, allianceColor, whiteText, allianceAction);
        dip.allianceButton = allianceButton;
        allianceButton.icon = assets.Icons.alliance;
        allianceButton.iconLeft = true;
        allianceButton.tooltip = game.country.LanguageManager.get("tt_dip_ally");
        dipChildren.add(dip.allianceButton);
        int puppetGap = Ui.dp(16);
        // Half rows leave one square button at the right: the wide button gets sideWidth minus a
        // 16 dp gap, and the square takes the rest.
        int sideWidth = contentWidth - buttonHeight;
        int puppetWidth = sideWidth - puppetGap;
        String puppetText = game.country.LanguageManager.get("dip_puppet");
        app.ui.DiplomacyButtonListener puppetAction = new app.ui.DiplomacyButtonListener(dip, 5);
        Color puppetColor = app.ui.DiplomacyPanel.puppetButtonColor;
        widgets.Button puppetButton = new widgets.Button(margin, puppetY, puppetWidth, buttonHeight, puppetText, puppetColor, whiteText, puppetAction);
        dip.puppetButton = puppetButton;
        puppetButton.icon = assets.Icons.puppet;
        puppetButton.iconLeft = true;
        puppetButton.tooltip = game.country.LanguageManager.get("tt_dip_puppet");
        dipChildren.add(dip.puppetButton);
        Color dangerColor = Ui.dangerColor;
        app.ui.DiplomacyButtonListener proxyAction = new app.ui.DiplomacyButtonListener(dip, 6);
        widgets.Button proxyButton = new widgets.Button(puppetWidth + margin + puppetGap, puppetY, buttonHeight, buttonHeight, "", dangerColor, whiteText, proxyAction);
        dip.controlButton = proxyButton;
        proxyButton.icon = assets.Icons.proxyWar;
        proxyButton.tooltip = game.country.LanguageManager.get("proxy_war_tooltip");
        dipChildren.add(dip.controlButton);
        int espionageGap = Ui.dp(16);
        int espionageWidth = sideWidth - espionageGap;
        String espionageText = game.country.LanguageManager.get("dip_espionage");
        app.ui.EspionageAction espionageAction = new app.ui.EspionageAction(dip);
        Color espionageColor = app.ui.DiplomacyPanel.espionageColor;
        widgets.Button espionageButton = new widgets.Button(margin, espionageY, espionageWidth, buttonHeight, espionageText, espionageColor, whiteText, espionageAction);
        dip.espionageButton = espionageButton;
        espionageButton.icon = assets.Icons.espionage;
        espionageButton.iconLeft = true;
        espionageButton.tooltip = game.country.LanguageManager.get("tt_dip_espionage");
        dipChildren.add(dip.espionageButton);
        app.ui.IntelAction intelAction = new app.ui.IntelAction(dip);
        widgets.Button intelButton = new widgets.Button(espionageWidth + margin + espionageGap, espionageY, buttonHeight, buttonHeight, "", espionageColor, whiteText, intelAction);
        dip.intelButton = intelButton;
        intelButton.icon = assets.Icons.intel;
        intelButton.tooltip = game.country.LanguageManager.get("dip_intel_tt");
        dipChildren.add(dip.intelButton);
        String supportText = game.country.LanguageManager.get("dip_support");
        app.ui.DiplomacyButtonListener supportAction = new app.ui.DiplomacyButtonListener(dip, 7);
        Color supportColor = app.ui.DiplomacyPanel.supportColor;
        widgets.Button supportButton = new widgets.Button(margin, supportY, contentWidth, buttonHeight, supportText, supportColor, whiteText, supportAction);
        dip.supportButton = supportButton;
        supportButton.icon = assets.Icons.support;
        supportButton.iconLeft = true;
        supportButton.tooltip = game.country.LanguageManager.get("tt_dip_support");
        dipChildren.add(dip.supportButton);
        int warButtonGap = Ui.dp(16);
        int warWidth = sideWidth - warButtonGap;
        String warText = game.country.LanguageManager.get("dip_declare_war");
        app.ui.DiplomacyButtonListener warAction = new app.ui.DiplomacyButtonListener(dip, 8);
        widgets.Button warButton = new widgets.Button(margin, warY, warWidth, buttonHeight, warText, dangerColor, whiteText, warAction);
        dip.declareWarButton = warButton;
        warButton.icon = assets.Icons.war;
        warButton.iconLeft = true;
        warButton.tooltip = game.country.LanguageManager.get("tt_dip_war");
        dipChildren.add(dip.declareWarButton);
        app.ui.UltimatumAction2 ultimatumAction = new app.ui.UltimatumAction2(dip);
        Color ultimatumColor = app.ui.DiplomacyPanel.ULTIMATUM_COLOR;
        widgets.Button ultimatumButton = new widgets.Button(margin + warWidth + warButtonGap, warY, buttonHeight, buttonHeight, "", ultimatumColor, whiteText, ultimatumAction);
        dip.ultimatumButton = ultimatumButton;
        ultimatumButton.icon = assets.Icons.ultimatum;
        ultimatumButton.tooltip = game.country.LanguageManager.get("dip_btn_ultimatum_tt");
        dipChildren.add(dip.ultimatumButton);
        int politicsWidth = Ui.dp(44);
        int politicsHeight = Ui.dp(56);
        Color clear = Color.CLEAR;
        // The four side buttons are made at (0, 0), and the tutorial scrolling above leaves them
        // in place. A missing translation falls back to English text.
        app.ui.DiplomacyButtonListener politicsAction = new app.ui.DiplomacyButtonListener(dip, 0);
        (dip.scrollUpWidget = new widgets.Button(0, 0, politicsWidth, politicsHeight, "", clear, whiteText, politicsAction)).tooltip = game.country.LanguageManager.has("dip_internal_politics")
                ? game.country.LanguageManager.get("dip_internal_politics") : "Internal Politics";
        dipChildren.add(dip.scrollUpWidget);
        int statsWidth = Ui.dp(44);
        int statsHeight = Ui.dp(56);
        app.ui.DiplomacyButtonListener statsAction = new app.ui.DiplomacyButtonListener(dip, 1);
        (dip.scrollDownWidget = new widgets.Button(0, 0, statsWidth, statsHeight, "", clear, whiteText, statsAction)).tooltip = game.country.LanguageManager.has("tt_stats_toggle")
                ? game.country.LanguageManager.get("tt_stats_toggle") : "Toggle Statistics";
        dipChildren.add(dip.scrollDownWidget);
        int formablesWidth = Ui.dp(44);
        int formablesHeight = Ui.dp(56);
        app.ui.DiplomacyButtonListener formablesAction = new app.ui.DiplomacyButtonListener(dip, 2);
        (dip.sideWidgetA = new widgets.Button(0, 0, formablesWidth, formablesHeight, "", clear, whiteText, formablesAction)).tooltip = game.country.LanguageManager.has("dip_formables_btn")
                ? game.country.LanguageManager.get("dip_formables_btn") : "Formable Nations";
        dipChildren.add(dip.sideWidgetA);
        int releaseWidth = Ui.dp(44);
        int releaseHeight = Ui.dp(56);
        app.ui.DiplomacyButtonListener releaseAction = new app.ui.DiplomacyButtonListener(dip, 3);
        (dip.sideWidgetB = new widgets.Button(0, 0, releaseWidth, releaseHeight, "", clear, whiteText, releaseAction)).tooltip = game.country.LanguageManager.has("dip_release_country")
                ? game.country.LanguageManager.get("dip_release_country") : "Release Country";
        dipChildren.add(dip.sideWidgetB);
        dip.layout(dipX, dipY, dipWidth, dipHeight, dipChildren, false, true);
        dip.setVisible(false);
        dialogPanel = dip;
        panelStack.add(dip);
        CountryStatisticsPanel statistics = new CountryStatisticsPanel();
        statisticsPanel = statistics;
        // The statistics panel is placed against the diplomacy panel and linked back to it as its
        // parent.
        statistics.bounds = dialogPanel;
        panelStack.add(statistics);
        app.ui.DiplomacyPanel diplomacy = dialogPanel;
        diplomacy.parentPanel = statisticsPanel;
        diplomacy.actionSender = new app.war.ActionSender() {
            public final void send(InputAction action) {
                GameScreen.this.performAction(action);
            }
        };
        // A player chosen before this rebuild is passed on to the new panels.
        int playerId = playerCountryId;
        if (playerId != -1) {
            diplomacy.playerCountryId = playerId;
        }
        if (playerId != -1) {
            app.ui.AllianceMenu alliance = alliancePanel;
            if (alliance != null) {
                alliance.clanId = playerId;
            }
        }
        (ultimatumDialog = new app.ui.UltimatumDialog()).screen = this::performAction;
        // The ultimatum dialog is created earlier but added to the stack near the end of this
        // method.
        app.ui.MilitaryPanel military = bottomBar = new app.ui.MilitaryPanel();
        panelStack.add(military);
        // Layout of the war-building column: 48 dp buttons with 7 dp gaps in a 62 dp column,
        // without title, peace or group rows.
        ru.nortarex.david.cgs.menus.LayoutConfig config = new ru.nortarex.david.cgs.menus.LayoutConfig();
        config.filter = null;
        config.showTitle = false;
        config.showPeaceRow = false;
        config.showGroupRow = false;
        config.padding = Ui.dp(7);
        config.buttonSize = Ui.dp(48);
        config.buttonGap = Ui.dp(7);
        config.columnWidth = Ui.dp(62);
        config.columnSpacing = Ui.dp(8);
        layoutConfig = config;
        app.ui.AllianceMenu alliance = alliancePanel = new app.ui.AllianceMenu();
        panelStack.add(alliance);
        alliancePanel.actionRouter = this::performAction;
        app.ui.TradePanel trade = buttonRow = new app.ui.TradePanel();
        panelStack.add(trade);
        Runnable openDiplomacy = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.countryInfoPanel.setVisible(false);
                screen.hideAllPanels();
                int selected = screen.anchorIndex;
                if (selected != -1) {
                    WarManager wars = screen.mapData;
                    if (wars != null) {
                        CountryTemplate country = wars.getCountry(selected);
                        screen.dialogPanel.setCountry(country);
                    }
                }
                screen.dialogPanel.setVisible(true);
                screen.menuScreen.select(panels.NavTab.eDIPLOMACY);
                ModeManager.getInstance().setMode(ModeManager.GameMode.DIPLOMACY);
            }
        };
        Runnable playAs = new Runnable() {
            @Override
            public final void run() {
                // Play as switches the player to the selected country directly, without the setup
                // flow.
                GameScreen screen = GameScreen.this;
                int selected = screen.anchorIndex;
                if (selected != -1) {
                    WarManager wars = screen.mapData;
                    if (wars != null) {
                        CountryTemplate country = wars.getCountry(selected);
                        if (country != null) {
                            GameManager.getInstance().selectCountry(country.key);
                            int newPlayerId = screen.playerCountryId = screen.anchorIndex;
                            screen.mapData.setPlayerCountry(newPlayerId);
                            int dipPlayerId = screen.dialogPanel.playerCountryId = screen.playerCountryId;
                            app.ui.AllianceMenu allianceRef = screen.alliancePanel;
                            if (allianceRef != null) {
                                allianceRef.clanId = dipPlayerId;
                            }
                            screen.menuScreen.setTitle(country.key);
                            screen.showToast("Now playing as " + country.key);
                            screen.countryInfoPanel.setVisible(false);
                        }
                    }
                }
            }
        };
        // Country info panel, 260 x 220 dp at the top right: header, status, power with a bar,
        // manpower, and the Diplomacy and Play as buttons.
        Panel info = new Panel();
        String selectText = game.country.LanguageManager.get("cip_select_country");
        String neutralText = game.country.LanguageManager.get("cip_neutral");
        int infoScreenWidth = Ui.screenWidth;
        int infoWidth = Ui.dp(260);
        int infoHeight = Ui.dp(220);
        int infoX = infoScreenWidth - infoWidth - 20;
        int infoY = Ui.dp(50);
        ArrayList infoChildren = new ArrayList<>();
        int infoHeaderHeight = Ui.dp(32);
        int rowIconSize = Ui.dp(18);
        int headerX = Ui.dp(4) + 10;
        Color infoTextColor = Panel.TEXT;
        infoChildren.add(new widgets.Label(headerX, 0, infoWidth - 20, infoHeaderHeight, selectText, infoTextColor));
        int nameRowHeight = Ui.dp(24);
        int nameRowY = Ui.dp(4) + (infoHeaderHeight + 10);
        int flagX = Ui.dp(6) + 10;
        int flagY = align.AlignMath.center(nameRowHeight, rowIconSize, 2, nameRowY);
        int flagIcon = assets.Icons.flag;
        int iconHeight = rowIconSize;
        infoChildren.add(new widgets.Icon(flagX, flagY, rowIconSize, iconHeight, flagIcon));
        int iconColumn = rowIconSize + 10;
        int statusX = Ui.dp(12) + iconColumn;
        int statusWidth = Ui.dp(120);
        Color statusColor = Panel.MUTED_TEXT;
        infoChildren.add(new widgets.Label(statusX, nameRowY, statusWidth, nameRowHeight, neutralText, statusColor));
        int powerRowHeight = Ui.dp(24);
        int powerRowY = Ui.dp(4) + (nameRowY + nameRowHeight);
        int powerIconX = Ui.dp(6) + 10;
        int powerIconY = align.AlignMath.center(powerRowHeight, rowIconSize, 2, powerRowY);
        int powerIcon = assets.Icons.power;
        infoChildren.add(new widgets.Icon(powerIconX, powerIconY, rowIconSize, iconHeight, powerIcon));
        int powerX = Ui.dp(12) + iconColumn;
        int powerWidth = Ui.dp(80);
        String powerText = game.country.LanguageManager.format("cip_power", 0);
        Color statColor = Panel.ACCENT_CYAN;
        infoChildren.add(new widgets.Label(powerX, powerRowY, powerWidth, powerRowHeight, powerText, statColor));
        int barX = Ui.dp(6) + 10;
        int powerRowBottom = powerRowY + powerRowHeight;
        int barY = Ui.dp(4) + powerRowBottom;
        int barWidth = infoWidth - 40;
        int barHeight = Ui.dp(12);
        Color barColor = Panel.ACCENT_PURPLE;
        Color barFillColor = Panel.BORDER;
        Color barBackground = new Color(0.3F, 0.3F, 0.4F, 0.8F);
        (info.animator = new app.widget.ProgressBar(barX, barY, barWidth, barHeight, barColor, barFillColor, barBackground)).setTargetProgress(Math.min(1.0F, 0 / 500.0F));
        infoChildren.add(info.animator);
        int manpowerRowHeight = Ui.dp(24);
        int manpowerRowY = Ui.dp(24) + powerRowBottom;
        int manpowerIconX = Ui.dp(6) + 10;
        int manpowerIconY = align.AlignMath.center(manpowerRowHeight, rowIconSize, 2, manpowerRowY);
        int manpowerIcon = assets.Icons.manpower;
        infoChildren.add(new widgets.Icon(manpowerIconX, manpowerIconY, rowIconSize, rowIconSize, manpowerIcon));
        int manpowerX = Ui.dp(12) + iconColumn;
        int manpowerWidth = Ui.dp(120);
        String manpowerText = game.country.LanguageManager.format("cip_manpower", Ui.formatNumber(0L));
        infoChildren.add(new widgets.Label(manpowerX, manpowerRowY, manpowerWidth, manpowerRowHeight, manpowerText, statColor));
        int buttonsY = Ui.dp(10) + (manpowerRowY + manpowerRowHeight);
        int infoButtonWidth = barWidth / 2 - Ui.dp(2);
        int diplomacyButtonHeight = Ui.dp(34);
        String diplomacyText = game.country.LanguageManager.get("cip_diplomacy");
        Color diplomacyColor = Panel.HIGHLIGHT;
        infoChildren.add(new widgets.Button(20, buttonsY, infoButtonWidth, diplomacyButtonHeight, diplomacyText, diplomacyColor, infoTextColor, openDiplomacy));
        int playAsX = Ui.dp(4) + (20 + infoButtonWidth);
        int playAsHeight = Ui.dp(34);
        String playAsText = game.country.LanguageManager.get("cip_play_as");
        Color playAsColor = new Color(0.2F, 0.6F, 0.3F, 0.9F);
        infoChildren.add(new widgets.Button(playAsX, buttonsY, infoButtonWidth, playAsHeight, playAsText, playAsColor, infoTextColor, playAs));
        info.setBoundsChildren(infoX, infoY, infoWidth, infoHeight, infoChildren, false, true);
        info.setVisible(false);
        countryInfoPanel = info;
        panelStack.add(info);
        Object peaceStyle = app.ui.PeaceConferencePanel.labelColor;
        // Peace conference choice: ask for confirmation, or sign the chosen terms directly
        PeaceHandler peaceListener = new PeaceHandler(this) {
            public final void dispatch(int terms, boolean confirm) {
                GameScreen screen = GameScreen.this;
                // Acts only on a pending offer. With confirm set it asks first through the confirm
                // dialog, and PeaceProposalTask signs on OK; otherwise the peace is sent at once.
                WarManager.War war = screen.peaceConferencePanel.pendingOffer;
                if (war != null) {
                    if (confirm) {
                        String title = game.country.LanguageManager.get("pconf_confirm_title");
                        String message = game.country.LanguageManager.get("pconf_confirm_desc");
                        String okLookup = game.country.LanguageManager.get("menu_ok");
                        String okDefault = "OK";
                        String okText;
                        if (okLookup != null) {
                            okText = game.country.LanguageManager.get("menu_ok");
                        } else {
                            okText = "OK";
                        }
                        String cancelLookup = game.country.LanguageManager.get("menu_cancel");
                        String cancelDefault = "Cancel";
                        String cancelText;
                        if (cancelLookup != null) {
                            cancelText = game.country.LanguageManager.get("menu_cancel");
                        } else {
                            cancelText = "Cancel";
                        }
                        app.ui.ConfirmDialog dialog = screen.confirmDialog;
                        PeaceProposalTask onConfirm = new PeaceProposalTask(this, war, terms);
                        dialog.title = title == null ? "" : title;
                        dialog.message = message == null ? "" : message;
                        dialog.primaryLabel = okText != null ? okText : okDefault;
                        dialog.secondaryLabel = cancelText != null ? cancelText : cancelDefault;
                        dialog.onConfirm = onConfirm;
                        dialog.visible = true;
                        dialog.showTime = 0.0F;
                        dialog.hoverButton = -1;
                        dialog.pressedButton = -1;
                        app.audio.SoundManager.getInstance().play(app.audio.SoundManager.SoundType.SCREEN_TRANSITION);
                    } else {
                        screen.performAction(new PeaceAction(0, war.from.id, war.to.id, false, terms));
                        WarManager wars = screen.mapData;
                        if (wars != null) {
                            // Signing takes the head off the peace-offer queue and resets its
                            // flags, and the war waits 30 seconds before another offer.
                            ArrayList offers = wars.peaceOffers;
                            if (!offers.isEmpty()) {
                                WarManager.War offer = (WarManager.War) offers.remove(0);
                                offer.peaceOffered = false;
                                offer.finished = false;
                            }
                            war.peaceCooldown = 30.0F;
                        }
                        screen.peaceConferencePanel.setVisible(false);
                    }
                }
            }
        };
        app.ui.PeaceConferencePanel peace = peaceConferencePanel = new app.ui.PeaceConferencePanel(peaceListener);
        panelStack.add(peace);
        MapActionListener requestPeace = new MapActionListener(this, 0);
        MapActionListener closeReport = new MapActionListener(this, 1);
        // War report: centred horizontally and starting off screen, then sliding toward
        // targetOffset, the vertical centre.
        app.ui.WarReportWindow report = new app.ui.WarReportWindow();
        report.battle = null;
        report.onClose = requestPeace;
        report.onCancel = closeReport;
        int reportWidth = Ui.dp(380);
        int reportHeight = Ui.dp(360);
        int reportX = (Ui.screenWidth - reportWidth) / 2;
        report.targetOffset = (Ui.screenHeight - reportHeight) / 2;
        report.currentOffset = -reportHeight - 50.0F;
        report.sliding = true;
        int reportPadding = Ui.dp(24);
        int reportContentWidth = reportWidth - Ui.dp(48);
        report.sideOffset = reportPadding;
        report.sideWidth = reportContentWidth;
        int titleTop = Ui.dp(24);
        int reportTitleY = report.headerY = view.LayoutMath.offset(8, Ui.dp(42), titleTop);
        int attackerRowY = report.attackerStatY = Ui.dp(40) + reportTitleY;
        int outcomeY = report.defenderY = Ui.dp(32) + attackerRowY;
        int defenderRowY = report.defenderStatY = Ui.dp(40) + outcomeY;
        int summaryY = report.captionY = Ui.dp(40) + defenderRowY;
        int progressY = Ui.dp(22) + summaryY;
        int lossesBottom = Ui.dp(20) + progressY;
        int peaceY = Ui.dp(8) + lossesBottom;
        ArrayList reportChildren = new ArrayList<>();
        int progressTop = progressY;
        int progressHeight = Ui.dp(12);
        Color reportButtonColor = app.ui.WarReportWindow.greenColor;
        reportChildren.add(report.progressBar = new app.widget.ProgressBar(reportPadding, progressTop, reportContentWidth, progressHeight, textColor, reportButtonColor, highlightColor));
        report.updateCaptureProgress();
        int peaceButtonY = peaceY;
        int peaceButtonHeight = Ui.dp(48);
        String peaceText = game.country.LanguageManager.format("mil_req_peace", 25);
        app.ui.WarReportDismissListener peaceAction = new app.ui.WarReportDismissListener(report, 0);
        widgets.Button peaceButton = new widgets.Button(reportPadding, peaceButtonY, reportContentWidth, peaceButtonHeight, peaceText, reportButtonColor, whiteText, peaceAction);
        peaceButton.icon = assets.Icons.peace;
        reportChildren.add(peaceButton);
        int reportCloseSize = Ui.dp(32);
        int reportCloseX = reportWidth - reportCloseSize - Ui.dp(12);
        int reportCloseY = Ui.dp(12);
        Color reportCloseColor = Ui.closeColor;
        app.ui.WarReportDismissListener reportCloseAction = new app.ui.WarReportDismissListener(report, 1);
        Color reportTextColor = app.ui.WarReportWindow.valueColor;
        reportChildren.add(new widgets.Button(reportCloseX, reportCloseY, reportCloseSize, reportCloseSize, "X", reportCloseColor, reportTextColor, reportCloseAction));
        int attackerLossesY = report.attackerStatY - Ui.dp(4);
        int attackerLossesHeight = Ui.dp(30);
        (report.attackerTarget = new app.ui.CombatIndicatorButton(reportPadding, attackerLossesY, reportContentWidth, attackerLossesHeight, true, true, 3)).tooltip = game.country.LanguageManager.get("mil_losses_tooltip");
        reportChildren.add(report.attackerTarget);
        int defenderLossesY = report.defenderStatY - Ui.dp(4);
        int defenderLossesHeight = Ui.dp(30);
        (report.defenderTarget = new app.ui.CombatIndicatorButton(reportPadding, defenderLossesY, reportContentWidth, defenderLossesHeight, true, true, 4)).tooltip = game.country.LanguageManager.get("mil_losses_tooltip");
        reportChildren.add(report.defenderTarget);
        report.setBoundsChildren(reportX, (int) report.currentOffset, reportWidth, reportHeight, reportChildren, false, true);
        warReportWindow = report;
        panelStack.add(report);
        Object pauseStyle = PauseMenuScreen.TITLE_COLOR;
        GameContext pauseApp = this.gameContext;
        MenuListener resume = new MenuListener() {
            @Override
            public final void run() {
                GameScreen.this.pauseMenu.setVisible(false);
                ModeManager.getInstance().paused = false;
            }
        };
        SaveListener quitToMenu = new SaveListener() {
            @Override
            public final void run() {
                // returnToMenu is handed to the platform's interstitial as its follow-up.
                GameScreen.this.gameContext.platform.showInterstitial(new Runnable() {
                    @Override
                    public final void run() {
                        GameScreen.this.gameContext.returnToMenu();
                    }
                });
            }
        };
        OptionsListener openSettings = new OptionsListener() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.pauseMenu.setVisible(false);
                SettingsScreen settingsRef = screen.chatPanel;
                if (settingsRef != null) {
                    settingsRef.setVisible(true);
                }
            }
        };
        PauseMenuScreen pause = pauseMenu = new PauseMenuScreen(pauseApp, resume, quitToMenu, openSettings);
        panelStack.add(pause);
        GameContext settingsApp = this.gameContext;
        Runnable closeSettings = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.chatPanel.setVisible(false);
                screen.pauseMenu.setVisible(true);
            }
        };
        Runnable applySettings = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                GameSession current = screen.session;
                // Apply saves the session, drops its callback and rebuilds the panels with the new
                // settings.
                if (current != null) {
                    current.save();
                    screen.session.setCallback(null);
                }
                screen.refreshPanels();
            }
        };
        SettingsScreen settings = new SettingsScreen();
        settings.selectedTab = 0;
        settings.tabButtons = new app.widget.LabeledButton[2];
        settings.scrollOffset = 0.0F;
        settings.maxScroll = 0.0F;
        settings.scrollVelocity = 0.0F;
        settings.draggingScroll = false;
        settings.dragStartY = -1;
        settings.draggingBorder = false;
        settings.draggingSdf = false;
        settings.draggingGlow = false;
        settings.draggingGradientAlpha = false;
        settings.context = settingsApp;
        settings.onClose = closeSettings;
        settings.onApply = applySettings;
        settings.settings = game.country.GameSettings.getInstance();
        settings.colorPicker = new app.colorpicker.ColorPickerDialog();
        settings.visible = false;
        settings.rebuild();
        chatPanel = settings;
        panelStack.add(settings);
        // The event panel is static, so a new build replaces the one every screen sees.
        defaultSkin = new EventPanel();
        Object gameEndStyle = app.ui.GameEndDialog.titleColor;
        ResumeCallback continueGame = new ResumeCallback() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.confirmPanel.setVisible(false);
                ModeManager.getInstance().paused = false;
                int currentPlayer = screen.playerCountryId;
                if (currentPlayer != -1) {
                    // Continue marks the player id as handled, so updateFocus does not open the
                    // end dialog again for the same country.
                    screen.dirtyRegions.add(currentPlayer);
                }
            }
        };
        NewCountryCallback chooseNewCountry = new NewCountryCallback() {
            @Override
            public final void run() {
                game.country.TutorialManager.getInstance().dismiss();
                GameScreen screen = GameScreen.this;
                screen.confirmPanel.setVisible(false);
                // Choose new country returns to setup, and onStart clears its guard because
                // autoSelectCountry is on again.
                screen.autoSelectCountry = true;
                screen.mapView.setVisible(true);
                screen.menuScreen.setVisible(false);
                ModeManager.getInstance().menuOpen = true;
                ModeManager.getInstance().paused = true;
                UiWidget militaryRef = screen.bottomBar;
                if (militaryRef != null) {
                    militaryRef.setVisible(false);
                }
                UiWidget tradeRef = screen.buttonRow;
                if (tradeRef != null) {
                    tradeRef.setVisible(false);
                }
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setVisible(false);
                }
                app.ui.DiplomacyPanel diplomacyRef = screen.dialogPanel;
                if (diplomacyRef != null) {
                    diplomacyRef.setVisible(false);
                }
                app.ui.PeaceConferencePanel peaceRef = screen.peaceConferencePanel;
                if (peaceRef != null) {
                    peaceRef.setVisible(false);
                }
                UiWidget reportRef = screen.warReportWindow;
                if (reportRef != null) {
                    reportRef.setVisible(false);
                }
            }
        };
        ObserveCallback observe = new ObserveCallback() {
            @Override
            public final void run() {
                game.country.TutorialManager.getInstance().dismiss();
                GameScreen screen = GameScreen.this;
                screen.confirmPanel.setVisible(false);
                // Observe after the end: the same observer state as Start's observer path, without
                // the setup panel.
                screen.observerMode = true;
                GameManager.getInstance().aiOnlyMode = true;
                screen.playerCountryId = -1;
                WarManager wars = screen.mapData;
                if (wars != null) {
                    wars.setPlayerCountry(-1);
                }
                screen.menuScreen.setVisible(true);
                screen.menuScreen.setTitle(game.country.LanguageManager.get("ui_observer"));
                ModeManager.getInstance().paused = false;
                UiWidget militaryRef = screen.bottomBar;
                if (militaryRef != null) {
                    militaryRef.setVisible(false);
                }
                UiWidget tradeRef = screen.buttonRow;
                if (tradeRef != null) {
                    tradeRef.setVisible(false);
                }
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setVisible(false);
                }
                app.ui.DiplomacyPanel diplomacyRef = screen.dialogPanel;
                if (diplomacyRef != null) {
                    diplomacyRef.setVisible(false);
                }
                app.ui.PeaceConferencePanel peaceRef = screen.peaceConferencePanel;
                if (peaceRef != null) {
                    peaceRef.setVisible(false);
                }
                UiWidget reportRef = screen.warReportWindow;
                if (reportRef != null) {
                    reportRef.setVisible(false);
                }
            }
        };
        MainMenuCallback quitAfterGame = new MainMenuCallback() {
            @Override
            public final void run() {
                GameScreen.this.gameContext.platform.showInterstitial(new Runnable() {
                    @Override
                    public final void run() {
                        GameScreen.this.gameContext.returnToMenu();
                    }
                });
            }
        };
        app.ui.GameEndDialog gameEnd = confirmPanel = new app.ui.GameEndDialog(continueGame, chooseNewCountry, observe, quitAfterGame);
        panelStack.add(gameEnd);
        // The government screen is a shared instance, wired here to this build's diplomacy panel.
        GovernmentScreen government = GovernmentScreen.getInstance();
        pausePanel = government;
        government.diplomacyPanel = dialogPanel;
        panelStack.add(government);
        pausePanel.actionHandler = new DiplomacyHelperD(this);
        // The formables panel is created once and reused across rebuilds.
        if (app.ui.FormablesPanel.instance == null) {
            app.ui.FormablesPanel.instance = new app.ui.FormablesPanel();
        }
        app.ui.FormablesPanel formables = formablesPanel = app.ui.FormablesPanel.instance;
        panelStack.add(formables);
        app.ui.FormablesPanel formablesRef = formablesPanel;
        formablesRef.actionListener = new DiplomacyHelperE(this);
        // Opening formables hides the bar and the panels it would cover; closing only brings the
        // bar back.
        formablesRef.openCallback = new OpenCallback() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                UiWidget barPanel = screen.menuScreen;
                if (barPanel != null) {
                    barPanel.setVisible(false);
                }
                UiWidget infoRef = screen.countryInfoPanel;
                if (infoRef != null) {
                    infoRef.setVisible(false);
                }
                app.ui.DiplomacyPanel diplomacyRef = screen.dialogPanel;
                if (diplomacyRef != null) {
                    diplomacyRef.setVisible(false);
                }
                UiWidget militaryRef = screen.bottomBar;
                if (militaryRef != null) {
                    militaryRef.setVisible(false);
                }
                UiWidget tradeRef = screen.buttonRow;
                if (tradeRef != null) {
                    tradeRef.setVisible(false);
                }
            }
        };
        formablesRef.closeCallback = new CloseCallback() {
            @Override
            public final void run() {
                UiWidget barPanel = GameScreen.this.menuScreen;
                if (barPanel != null) {
                    barPanel.setVisible(true);
                }
            }
        };
        app.ui.ReleasePanel release = this.diplomacy = new app.ui.ReleasePanel();
        panelStack.add(release);
        panelStack.add(ultimatumDialog);
        // These dialogs are made once and kept over rebuilds, so an open one keeps its state.
        if (textInputDialog == null) {
            textInputDialog = new app.colorpicker.TextInputDialog();
        }
        if (colorPickerDialog == null) {
            colorPickerDialog = new app.colorpicker.ColorPickerDialog();
        }
        if (confirmDialog == null) {
            confirmDialog = new app.ui.ConfirmDialog();
        }
    }


    /** True when the given country is the player's own, allied with it, or in a puppet relation with it. */
    public final boolean isFriendly(int countryId) {
        if (countryId == playerCountryId) {
            return true;
        }
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country player = manager.playerCountry;
            if (player != null) {
                WarManager wars = mapData;
                CellInfo territory = (wars != null) ? wars.getNation(countryId) : null;
                // The remaining checks need the player, the territory and its GameManager country;
                // any missing piece means not friendly.
                if (territory != null) {
                    ConcurrentHashMap countries = manager.countries;
                    Country owner = (Country) countries.get(territory.key);
                    if (owner != null) {
                        WarManager current = mapData;
                        // Allied on the war map, in the same alliance, or a puppet relation in
                        // either direction each count as friendly.
                        if (current != null && current.areAllied(playerCountryId, countryId)) {
                            return true;
                        }
                        if (player.isInSameAlliance(owner.getName(), countries)) {
                            return true;
                        }
                        if (owner.isPuppet() && player.getName().equals(owner.getPuppetMasterName())) {
                            return true;
                        }
                        if (player.isPuppet() && owner.getName().equals(player.getPuppetMasterName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Above zoom 0.9 only defensive military buildings may be placed. */
    public final boolean canPlaceAtCurrentZoom() {
        // Example: at zoom 1.2 a fortification on the military tab may be placed and any other
        // building may not; at 0.9 or below everything may.
        float zoom = camera2.zoom;
        boolean allowed = true;
        if (zoom > 0.9F) {
            MenuScreen menu = menuScreen;
            if (menu != null && menu.currentTab == MenuCategory.eMILITARY) {
                BuildMenu.BuildingType type = buildingType;
                if (type != null && (type == BuildMenu.BuildingType.FORTIFICATION
                        || type == BuildMenu.BuildingType.AIR_DEFENSE
                        || type == BuildMenu.BuildingType.MISSILE_SILO)) {
                    return allowed;
                }
            }
            allowed = false;
        }
        return allowed;
    }

    public final void showToast(String message) {
        // No toast appears while the UI is hidden or during a cinematic. A new toast replaces the
        // old one and restarts the 3 s that drawToast counts down.
        if (!ScreenMetrics.uiHidden && ModeManager.getInstance().mode != ModeManager.GameMode.CINEMATIC) {
            pendingName = message;
            elapsed = 3.0F;
            Platform.log.log("TOAST", message);
        }
    }

    public final void showPopup(WarManager.War missile) {
        if (warReportWindow != null) {
            // The report is refreshed for this war before it is shown.
            warReportWindow.battle = missile;
            warReportWindow.refresh();
            // start just below the bottom edge and slide in
            warReportWindow.currentOffset = -warReportWindow.height - 50.0F;
            warReportWindow.sliding = true;
            warReportWindow.setPosY((int) warReportWindow.currentOffset);
            warReportWindow.setVisible(true);
        }
    }

    public final void onCountryTouched(float uiX, float uiY, int idx) {
        // Spawns the click burst at the screen point: 20 fast particles in the context colour and
        // 8 slower ones in a lighter rim colour. Military is red, diplomacy blue and economy gold;
        // other modes use the tapped nation's colour brightened by 25%.
        ModeManager.GameMode gameMode = ModeManager.getInstance().mode;
        // Ball hue per context.
        Color core;
        if (gameMode == ModeManager.GameMode.MILITARY) {
            core = new Color(1.0f, 0.25f, 0.15f, 1.0f);
        } else if (gameMode == ModeManager.GameMode.DIPLOMACY) {
            core = new Color(0.3f, 0.7f, 1.0f, 1.0f);
        } else if (gameMode == ModeManager.GameMode.ECONOMY) {
            core = new Color(0.9f, 0.75f, 0.15f, 1.0f);
        } else {
            // Other modes: a lighter version of the clicked nation's colour.
            WarManager mapSys = mapData;
            CellInfo country = (mapSys != null && idx != -1) ? mapSys.getNation(idx) : null;
            Color nat = (country != null) ? country.color : null;
            if (nat != null) {
                core = new Color(
                    (float) Math.min(nat.r * 1.25f, 1f),
                    (float) Math.min(nat.g * 1.25f, 1f),
                    (float) Math.min(nat.b * 1.25f, 1f),
                    1f);
            } else {
                // Example for the rim below: military red (1, 0.25, 0.15) gives (1, 0.425, 0.265).
                core = new Color(0.85f, 0.9f, 1.0f, 1.0f);
            }
        }
        // Lighter rim/glow tint.
        Color rim = new Color(
            (float) Math.min(core.r * 1.1f + 0.2f, 1f),
            (float) Math.min(core.g * 1.1f + 0.15f, 1f),
            (float) Math.min(core.b * 1.1f + 0.1f, 1f),
            1.0f);
        // Burst of core-coloured particles.
        for (int i = 0; i < 20; i++) {
            // Core particles: 90 to 310 dp per second, 0.45 to 1 s of life, 3 to 9 dp in size,
            // each in a random direction.
            float angle = (float) (Math.random() * 360);
            float speed = ScreenMetrics.dp(90) + (float) Math.random() * ScreenMetrics.dp(220);
            float vx = (float) Math.cos(Math.toRadians(angle)) * speed;
            float vy = (float) Math.sin(Math.toRadians(angle)) * speed;
            float life = 0.45f + (float) Math.random() * 0.55f;
            float size = ScreenMetrics.dp(3) + (float) Math.random() * ScreenMetrics.dp(6);
            clickEffects.add(new Particle(uiX, uiY, vx, vy, life, size, new Color(core)));
        }
        // Slower, shorter-lived rim-coloured glow.
        int particlesCount = 8;
        for (int i = 0; i < particlesCount; i++) {
            // Rim particles: 40 to 120 dp per second, 0.3 to 0.6 s of life, 5 to 10 dp in size.
            float angle = (float) (Math.random() * 360);
            float speed = ScreenMetrics.dp(40) + (float) Math.random() * ScreenMetrics.dp(80);
            float vx = (float) Math.cos(Math.toRadians(angle)) * speed;
            float vy = (float) Math.sin(Math.toRadians(angle)) * speed;
            float life = 0.30f + (float) Math.random() * 0.30f;
            float size = ScreenMetrics.dp(5) + (float) Math.random() * ScreenMetrics.dp(5);
            clickEffects.add(new Particle(uiX, uiY, vx, vy, life, size, new Color(rim)));
        }
    }

    // Enters paint mode: stores the selection, resets the brush and hides the open panels.
    public final void startPainting(int brushSize, int paintCountryId, String stats,
                                    HashSet selectedHeight, EditorListener eListener) {
        // The arguments are stored in selectedId, hoverIndex and diplomacyMode as assigned here,
        // whatever their parameter names; applyBrush and drawPaintPanel read them from those
        // fields.
        this.selectedId = brushSize;
        this.hoverIndex = paintCountryId;
        this.diplomacyMode = stats;
        // The starting selection is copied in, so painting never changes the caller's set.
        this.selectedCountries.clear();
        if (selectedHeight != null) {
            this.selectedCountries.addAll(selectedHeight);
        }
        this.listener = eListener;
        // dirty switches paint mode on for both drawing and input.
        this.dirty = true;
        this.brushMode = "brush";
        this.drawMode = "none";
        this.zoomLevel = 0.0F;
        this.dragging = false;
        this.activeLayer = -1;
        // Panels that would cover the map are hidden, and the paint panel takes their place.
        if (this.menuScreen != null) this.menuScreen.setVisible(false);
        if (this.resourcePanel != null) this.resourcePanel.visible = false;
        if (this.diplomacy != null) this.diplomacy.setVisible(false);
        if (this.newsPanel != null) this.newsPanel.setVisible(false);
        showToast(LanguageManager.getString("paint_title_".concat(stats)));
    }

    /**
     * Converts screen coordinates to world coordinates. While the zoom transition runs,
     * the camera zoom and the resulting y are blended with the transition progress.
     */
    public final Vector3 drawPaintLayer(float screenX, float screenY) {
        // An open tech tree turns the transition correction off.
        ZoomTransition transition = zoomTransition;
        boolean transitionActive = transition != null && transition.isActive();
        CGSUpgradesMenu upgrades = upgradesMenu;
        boolean techTreeOpen = upgrades != null && upgrades.currentTab == CGSUpgradesMenu.Tab.TECH_TREE && upgrades.open;
        Vector3 result = this.cursorPosition;
        // While the zoom transition runs, the camera is zoomed in by up to 10% and world y is
        // stretched around the camera by 1 / blend. Example at progress 1: a point unprojected 70
        // units above the camera maps to 100 units above it.
        if (transitionActive && ModeManager.getInstance().transitionEnabled && !techTreeOpen) {
            float progress = zoomTransition.progress;
            float blend = MathUtils.lerp(1.0F, 0.7F, progress);
            OrthographicCamera cam = camera2;
            float zoom = cam.zoom;
            cam.zoom = MathUtils.lerp(1.0F, 0.9F, progress) * zoom;
            camera2.update();
            result.set(screenX, screenY, 0.0F);
            Viewport view = viewport;
            view.camera.unproject(result, view.screenX, view.screenY, view.screenWidth, view.screenHeight);
            float worldY = result.y;
            OrthographicCamera restored = camera2;
            float cameraY = restored.position.y;
            result.y = (worldY - cameraY) / blend + cameraY;
            // The camera zoom is restored, so the blend never leaks into rendering.
            restored.zoom = zoom;
            restored.update();
        } else {
            result.set(screenX, screenY, 0.0F);
            Viewport view = viewport;
            view.camera.unproject(result, view.screenX, view.screenY, view.screenWidth, view.screenHeight);
        }
        // This is the shared cursorPosition, so callers read it before the next call.
        return result;
    }

    @Override
    public final void dispose() {
        // Marks the screen disposed and the map not ready, then frees every GPU resource it owns,
        // the territory renderer's in most detail, and finally releases the world.
        disposed = true;
        GameContext gameContext = this.gameContext;
        gameContext.mapReady = false;
        gameContext.mapVisible = false;
        TutorialManager.getInstance().reset();
        batch.dispose();
        com.badlogic.gdx.graphics.g2d.SpriteBatch overlay = overlayBatch;
        if (overlay != null) {
            overlay.dispose();
        }
        ShapeRenderer atlas = shapeRenderer;
        if (atlas != null) {
            atlas.dispose();
        }
        if (nuclearStrikeMode != null && nuclearStrikeMode.effect != null && nuclearStrikeMode.effect.renderer != null) {
            nuclearStrikeMode.effect.renderer.dispose();
        }
        ShaderProgram blank = nukeShader;
        if (blank != null) {
            blank.dispose();
        }
        ShaderProgram labels = laserBeamShader;
        if (labels != null) {
            labels.dispose();
        }
        ShaderProgram icons = laserImpactShader;
        if (icons != null) {
            icons.dispose();
        }
        Texture glow = blankTexture;
        if (glow != null) {
            glow.dispose();
        }
        TerritoryRenderer renderer = territoryRenderer;
        if (renderer != null) {
            // The renderer's own flag stops a second dispose from freeing its resources twice.
            if (!renderer.disposed) {
                renderer.disposed = true;
                renderer.batch.dispose();
                com.badlogic.gdx.graphics.g2d.SpriteBatch borderBatch = renderer.borderBatch;
                if (borderBatch != null) {
                    borderBatch.dispose();
                }
                Disposable labelSurface = renderer.labelSurface;
                if (labelSurface != null) {
                    labelSurface.dispose();
                }
                com.badlogic.gdx.graphics.g2d.SpriteBatch labelBatch = renderer.labelBatch;
                if (labelBatch != null) {
                    labelBatch.dispose();
                }
                Disposable fillSurface = renderer.fillSurface;
                if (fillSurface != null) {
                    fillSurface.dispose();
                }
                Disposable borderSurface = renderer.borderSurface;
                if (borderSurface != null) {
                    // A failure while freeing this surface is swallowed, so the resources after it
                    // are still freed.
                    try {
                        borderSurface.dispose();
                    } catch (Exception ignored) {
                    }
                    renderer.borderSurface = null;
                }
                for (int i = 0; i < renderer.meshes.size(); i++) {
                    TerritoryRenderer.RegionMesh mesh = (TerritoryRenderer.RegionMesh) renderer.meshes.get(i);
                    if (mesh != null) {
                        Disposable glMesh = mesh.glMesh;
                        if (glMesh != null) {
                            try {
                                glMesh.dispose();
                            } catch (Exception e) {
                                LogHelper.logError(e, new StringBuilder("Error disposing glMesh: "),
                                        Platform.log, "TerritoryRenderer");
                            }
                            mesh.glMesh = null;
                        }
                        Disposable glBorderMesh = mesh.glBorderMesh;
                        if (glBorderMesh != null) {
                            try {
                                glBorderMesh.dispose();
                            } catch (Exception e) {
                                LogHelper.logError(e, new StringBuilder("Error disposing glBorderMesh: "),
                                        Platform.log, "TerritoryRenderer");
                            }
                            mesh.glBorderMesh = null;
                        }
                        mesh.vertexData = null;
                    }
                }
                com.badlogic.gdx.graphics.g2d.SpriteBatch rendererOverlayBatch = renderer.overlayBatch;
                if (rendererOverlayBatch != null) {
                    rendererOverlayBatch.dispose();
                }
                Disposable overlaySurface = renderer.overlaySurface;
                if (overlaySurface != null) {
                    overlaySurface.dispose();
                }
                Texture overlayTexture = renderer.overlayTexture;
                if (overlayTexture != null) {
                    overlayTexture.dispose();
                }
                Disposable overlayPixels = renderer.overlayPixels;
                if (overlayPixels != null) {
                    overlayPixels.dispose();
                    renderer.overlayPixels = null;
                }
                Texture noiseTexture = renderer.noiseTexture;
                if (noiseTexture != null) {
                    noiseTexture.dispose();
                }
                Disposable colorMapSurface = renderer.colorMapSurface;
                if (colorMapSurface != null) {
                    colorMapSurface.dispose();
                    renderer.colorMapSurface = null;
                }
                Disposable colorMapQuad = renderer.colorMapQuad;
                if (colorMapQuad != null) {
                    try {
                        colorMapQuad.dispose();
                    } catch (Exception e) {
                        LogHelper.logError(e, new StringBuilder("Error disposing colorMapQuad: "),
                                Platform.log, "TerritoryRenderer");
                    }
                    renderer.colorMapQuad = null;
                }
                Texture colorMapTexture = renderer.colorMapTexture;
                if (colorMapTexture != null) {
                    colorMapTexture.dispose();
                    renderer.colorMapTexture = null;
                }
                Disposable colorMapPixels = renderer.colorMapPixels;
                if (colorMapPixels != null) {
                    colorMapPixels.dispose();
                    renderer.colorMapPixels = null;
                }
                Texture ownerMapTexture = renderer.ownerMapTexture;
                if (ownerMapTexture != null) {
                    ownerMapTexture.dispose();
                    renderer.ownerMapTexture = null;
                }
                Disposable ownerMapPixels = renderer.ownerMapPixels;
                if (ownerMapPixels != null) {
                    ownerMapPixels.dispose();
                    renderer.ownerMapPixels = null;
                }
                for (Texture texture : (Collection<Texture>) renderer.labelTextures.values()) {
                    texture.dispose();
                }
                renderer.labelTextures.clear();
                for (Texture texture : (Collection<Texture>) renderer.flagTextures.values()) {
                    texture.dispose();
                }
                renderer.flagTextures.clear();
                Disposable highlightSurface = renderer.highlightSurface;
                if (highlightSurface != null) {
                    highlightSurface.dispose();
                    renderer.highlightSurface = null;
                }
                // the mesh worker pool is shared by all renderers
                synchronized (TerritoryRenderer.class) {
                    ExecutorService service = TerritoryRenderer.meshExecutor;
                    // The pool is stopped with shutdownNow, which interrupts running mesh jobs,
                    // and is cleared together with its job count.
                    if (service != null && !service.isShutdown()) {
                        TerritoryRenderer.meshExecutor.shutdownNow();
                        TerritoryRenderer.meshExecutor = null;
                        TerritoryRenderer.pendingJobs = 0;
                    }
                }
                renderer.regionIds = null;
                renderer.regionColors = null;
                renderer.borderData = null;
                renderer.worldData = null;
                renderer.heightData = null;
                renderer.territoryData = null;
                ArrayList meshes = renderer.meshes;
                if (meshes != null) {
                    meshes.clear();
                }
                List<MapLayout.Cell> tiles = renderer.tiles;
                if (tiles != null) {
                    tiles.clear();
                }
                renderer.pendingRegions.clear();
                renderer.visibleRegions.clear();
                renderer.labelCache.clear();
                renderer.borderCache.clear();
                // The uploaded territory chunks are textures of their own.
                for (Texture chunk : renderer.chunkTextures.values()) {
                    chunk.dispose();
                }
                renderer.chunkTextures.clear();
            }
            territoryRenderer = null;
        }
        HudOverlay hud = backdrop;
        if (hud != null) {
            hud.dispose();
            backdrop = null;
        }
        UnitRenderer units = unitRenderer;
        if (units != null) {
            units.dispose();
            unitRenderer = null;
        }
        ZoomTransition transition = zoomTransition;
        if (transition != null) {
            transition.dispose();
            zoomTransition = null;
        }
        HintController clouds = hintController;
        if (clouds != null) {
            clouds.dispose();
            hintController = null;
        }
        SelectionHandler selection = selectionHandler;
        if (selection != null) {
            selection.dispose();
            selectionHandler = null;
        }
        MenuScreen menu = menuScreen;
        if (menu != null) {
            // The menu's static active instance is cleared, so nothing keeps reaching the disposed
            // menu through it.
            if (MenuScreen.activeInstance != null) {
                MenuScreen.activeInstance = null;
            }
            PanelBackground panelBackground = menu.panelBackground;
            if (panelBackground != null) {
                Disposable surface = panelBackground.texture;
                if (surface != null) {
                    surface.dispose();
                }
                Disposable texture = panelBackground.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.panelBackground = null;
            }
            ButtonBackground primary = menu.primaryButtonBackground;
            if (primary != null) {
                Disposable surface = primary.texture;
                if (surface != null) {
                    surface.dispose();
                }
                Disposable texture = primary.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.primaryButtonBackground = null;
            }
            ButtonBackground secondary = menu.secondaryButtonBackground;
            if (secondary != null) {
                Disposable surface = secondary.texture;
                if (surface != null) {
                    surface.dispose();
                }
                Disposable texture = secondary.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.secondaryButtonBackground = null;
            }
            ButtonBackground tertiary = menu.tertiaryButtonBackground;
            if (tertiary != null) {
                Disposable surface = tertiary.texture;
                if (surface != null) {
                    surface.dispose();
                }
                Disposable texture = tertiary.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.tertiaryButtonBackground = null;
            }
            menuScreen = null;
        }
        TutorialOverlay tutorial = aiState;
        if (tutorial != null) {
            tutorial.state.dispose();
            aiState = null;
        }
        WarManager wars = mapData;
        if (wars != null) {
            // The world is released last, after everything that drew from it.
            wars.release();
            mapData = null;
        }
    }

	/**
	 * One queued warhead of a salvo. tileX and owned hold the target cell's column and row, armies
	 * the target country index, and delay the queue time in seconds at which it fires (see
	 * launchNukeSalvo).
	 */
	public static final class ShotRequest
	{
		public int tileX;
		public int owned;
		public int armies;
		public float delay;
	}

	/**
	 * Moves the camera one frame. It eases the zoom toward brushScale, applies the keyboard pan
	 * velocity and fling inertia, then the paint-mode stick. It clamps the camera to the map and
	 * eases the position toward anchorPoint unless a finger pan is running.
	 */
	public final void updateCamera(float deltaTime)
	{
		float previousZoom = camera2.zoom;

		// A bad zoom target falls back to fully zoomed out.
		if (Float.isNaN(this.brushScale) || Float.isInfinite(this.brushScale))
			this.brushScale = this.maxZoom;
		
		// Eases 10 x delta of the way per frame, so at 60 fps it closes one sixth of the gap.
		camera2.zoom = MathUtil.lerp(this.camera2.zoom, this.brushScale, 10.0F * deltaTime);
		
		// The zoom limits and the anchor clamp are only reapplied when the zoom actually changed.
		if (previousZoom != camera2.zoom)
		{
			if (Float.isNaN(camera2.zoom) || Float.isInfinite(camera2.zoom))
				camera2.zoom = this.maxZoom;
			
			camera2.zoom = MathUtil.clamp(camera2.zoom, this.minZoom, this.maxZoom);
			clampCameraTarget();
		}
		
		Vector2 cameraVelocity = dragVelocity;
		Vector2 cameraTarget = this.cameraTarget;
		
		// WASD / arrow keys pan the camera; while the menu is open the camera stops
		// Key codes: 29/21 = A/left, 32/22 = D/right, 51/19 = W/up, 47/20 = S/down
		if (this.layoutConfig == null || !this.layoutConfig.visible || !this.layoutConfig.open)
		{
			float panSpeed = 4500.0F * deltaTime; // smooth keyboard panning
			
			if (ScenarioHost.input.isKeyPressed(29) || ScenarioHost.input.isKeyPressed(21))
			{
				cameraTarget.x -= panSpeed;
			}
			
			if (ScenarioHost.input.isKeyPressed(32) || ScenarioHost.input.isKeyPressed(22))
			{
				cameraTarget.x += panSpeed;
			}
			
			if (ScenarioHost.input.isKeyPressed(51) || ScenarioHost.input.isKeyPressed(19))
			{
				cameraTarget.y += panSpeed;
			}
			
			if (ScenarioHost.input.isKeyPressed(47) || ScenarioHost.input.isKeyPressed(20))
			{
				cameraTarget.y -= panSpeed;
			}
		}
		else
		{
			// While the build column is open, all pan motion stops.
			cameraTarget.setZero();
			cameraVelocity.setZero();
		}
		
		// Cap the pan speed
		if (cameraTarget.len() > 12000.0F)
		{
			// Scale back to exactly 12000; a velocity of 15000 is multiplied by 0.8.
			float k = 12000.0F;
			float sq = cameraTarget.x * cameraTarget.x + cameraTarget.y * cameraTarget.y;
			
			if (sq != 0.0F && sq != k * k)
				cameraTarget.scl((float) Math.sqrt((k * k) / sq));
		}
		
		Vector3 camPos = camera2.position;
		
		// Move the camera by its current velocity
		camPos.x += cameraTarget.x * deltaTime;
		camPos.y += cameraTarget.y * deltaTime;
		
		// Friction removes 2400 units per second of speed, so a velocity slower than that stops at
		// once.
		float panResistance = 2400.0F * deltaTime;
		
		if (cameraTarget.len() <= panResistance)
		{
			cameraTarget.setZero();
		}
		else
		{
			cameraTarget.nor();
			cameraTarget.scl(panResistance);
			cameraTarget.sub(cameraTarget);
		}
		
		// Fling inertia feeds the velocity only while no finger pan is running (needsRedraw).
		if (!this.needsRedraw)
		{
			if (cameraVelocity.x * cameraVelocity.x + cameraVelocity.y * cameraVelocity.y > 0.0F)
			{
				cameraTarget.add(cameraVelocity);
				// Inertia decays by 2 per second: at 60 fps it keeps about 96.7% each frame, and
				// it stops below 0.1.
				cameraVelocity.scl(Math.max(0.0F, 1.0F - 2.0F * deltaTime));
				
				if (cameraVelocity.len() < 0.1F)
					cameraVelocity.setZero();
			}
		}
		
		Vector2 camTarget = this.anchorPoint;
		
		// Paint-mode stick: the camera moves in the drag direction, faster the farther the knob is
		// pushed past an 8-pixel dead zone.
		if (this.dragging)
		{
			float dx = this.touchX - this.dragStartX;
			float dy = this.touchY - this.dragStartY;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			float deadZone = 8.0F;
			
			if (len > deadZone)
			{
				float normX = dx / len;
				float normY = dy / len;
				float aspectRatio = this.viewport.worldWidth / this.viewport.screenWidth;
				float dragFactor = 55.0F;
				// Example: a 48-pixel drag at 1 world unit per pixel, zoom 1 and 1/60 s moves (48
				// - 8) x 55 / 60, about 36.7 units.
				float moveDist = (len - deadZone) * (aspectRatio * camera2.zoom) * deltaTime * dragFactor;
				
				camera2.position.x += normX * moveDist;
				// Screen y counts down and world y up, hence the minus.
				camera2.position.y -= normY * moveDist;
				// The anchor follows, so the easing below does not pull the camera back.
				camTarget.x = camera2.position.x;
				camTarget.y = camera2.position.y;
				cameraTarget.setZero();
				cameraVelocity.setZero();
			}
		}
		
		if (this.zoomLevel > 0.0F)
			this.zoomLevel = Math.max(0.0F, this.zoomLevel - deltaTime);
		
		clampCameraTarget();
		
		float halfW = camera2.viewportWidth * camera2.zoom / 2.0F;
		float halfH = camera2.viewportHeight * camera2.zoom / 2.0F;
		
		Rectangle bound = this.bounds;
		
		// Keep the visible area inside the map; centre it when the map is smaller
		if (halfW * 2.0F >= bound.width)
		{
			camera2.position.x = bound.width / 2.0F;
			cameraTarget.x = 0.0F;
			cameraVelocity.x = 0.0F;
		}
		else if (camera2.position.x < halfW)
		{
			camera2.position.x = halfW;
			// At an edge only the velocity pointing further out is cut; motion back inward
			// survives.
			cameraTarget.x = Math.max(0.0F, cameraTarget.x);
			cameraVelocity.x = Math.max(0.0F, cameraVelocity.x);
		}
		else if (camera2.position.x > bound.width - halfW)
		{
			camera2.position.x = bound.width - halfW;
			cameraTarget.x = Math.min(0.0F, cameraTarget.x);
			cameraVelocity.x = Math.min(0.0F, cameraVelocity.x);
		}
		
		if (halfH * 2.0F >= bound.height)
		{
			camera2.position.y = bound.height / 2.0F;
			cameraTarget.y = 0.0F;
			cameraVelocity.y = 0.0F;
		}
		else if (camera2.position.y < halfH)
		{
			camera2.position.y = halfH;
			cameraTarget.y = Math.max(0.0F, cameraTarget.y);
			cameraVelocity.y = Math.max(0.0F, cameraVelocity.y);
		}
		else if (camera2.position.y > bound.height - halfH)
		{
			camera2.position.y = bound.height - halfH;
			cameraTarget.y = Math.min(0.0F, cameraTarget.y);
			cameraVelocity.y = Math.min(0.0F, cameraVelocity.y);
		}
		
		float smoothFactor = 0.3F;
		
		// The camera eases 30% of the way to the anchor per frame, except during a finger pan,
		// which moves it directly.
		if (!this.needsRedraw)
		{
			camera2.position.x = MathUtil.lerp(camera2.position.x, camTarget.x, smoothFactor);
			camera2.position.y = MathUtil.lerp(camera2.position.y, camTarget.y, smoothFactor);
		}
		
		camera2.update();
	}
	
	/**
	 * Copies the camera position into anchorPoint, clamped so the view stays inside the map; a map
	 * smaller than the view pins the anchor to the centre. Example: width 2000 and a view 800 wide
	 * allow x from 400 to 1600.
	 */
	public final void clampCameraTarget()
	{
		if (camera2 == null)
			return;
		
		float viewW = camera2.viewportWidth * camera2.zoom;
		float viewH = camera2.viewportHeight * camera2.zoom;
		float minX, maxX, g, h;
		
		if (viewW >= bounds.width)
		{
			g = bounds.width / 2.0F;
			
			minX = g;
			maxX = g;
			
		}
		else
		{
			minX = viewW / 2.0F;
			maxX = bounds.width - minX;
		}
		
		float minY, maxY;
		
		if (viewH >= bounds.height)
		{
			h = bounds.height / 2.0F;
			
			minY = h;
			maxY = h;
			
		}
		else
		{
			minY = viewH / 2.0F;
			maxY = bounds.height - minY;
		}
		
		OrthographicCamera cam = camera2;
		Vector3 camPos = cam.position;
		this.anchorPoint.x = MathUtil.clamp(camPos.x, minX, maxX);
		this.anchorPoint.y = MathUtil.clamp(this.camera2.position.y, minY, maxY);
	}

	/**
	 * Fires the salvo shots whose delay has passed on the fadeAlpha clock, each from the ready
	 * silo with the most launches left at that moment.
	 */
	public final void firePendingShots(float deltaTime)
	{
		ArrayList pending = pendingActions;
		
		if (pending.isEmpty())
			return;

		fadeAlpha += deltaTime;

		Iterator iterator = pending.iterator();

		while (iterator.hasNext())
		{
			ShotRequest shot = (ShotRequest) iterator.next();

			float delay = shot.delay;

			// Not due yet
			if (!(fadeAlpha >= delay))
				continue;

			GameManager manager = GameManager.getInstance();

			Country host = manager != null ? manager.playerCountry : null;

			// Out of warheads: the whole queue is dropped.
			if (host == null || host.nuclearWeapons <= 0L)
			{
				pending.clear();
				return;
			}

			WarManager.Launcher launcher = findReadyLauncher();

			// With no ready silo now, the remaining shots wait for a later frame. The clock keeps
			// running, so overdue shots fire as soon as a silo is ready.
			if (launcher == null)
				break;

			int owner = shot.owned;
			int army = shot.armies;

			launchNuke(launcher, shot.tileX, owner, army);

			iterator.remove();
		}

		// An empty queue resets the clock, so the next salvo counts from 0.
		if (pending.isEmpty())
			fadeAlpha = 0.0F;
	}


    /**
     * Builds the screen for a loaded map: camera and viewport, then every map country registered
     * with its starting buildings, research, forces and relations, then governments from the
     * scenario file, the player's country, render resources, shaders, input and music. The panels
     * are not built here; show builds them.
     */
    public static GameScreen createScreen(GameContext context, String mapFileName, PolygonExtractor.MapData regionGrid, WarManager warManager, SelectionHandler cityMap, TerritoryRenderer territoryRenderer, Texture markerPixmap) {
        GameScreen screen = new GameScreen();
        // Published before anything else, so code reached during the setup below finds this
        // screen.
        instance = screen;

        screen.gameContext = context;
        screen.fileName = mapFileName;

        screen.batch = new SpriteBatch();

        screen.camera2 = new OrthographicCamera();
        FitViewport viewport = new FitViewport();
        // A 1280 x 720 source area, scaled with Scaling.fit.
        viewport.fitScaler = Scaling.fit;
        viewport.sourceWidth = 1280f;
        viewport.sourceHeight = 720f;
        viewport.camera = screen.camera2;
        screen.viewport = viewport;
        ScreenMetrics.initialize();
        ScreenMetrics.calibrate();
        GameImages.load();
        screen.territoryRenderer = territoryRenderer;

        // The map bounds are the region grid's size in cells.
        screen.bounds.set(0f, 0f, regionGrid.width, regionGrid.height);
        screen.mapData = warManager;
        // ModeManager, GameManager and its AI all see the same world object.
        ModeManager.getInstance().setMap(screen.mapData);
        ModeManager.getInstance().hasMarker = markerPixmap != null;
        GameManager gm = GameManager.getInstance();
        gm.world = screen.mapData;
        gm.aiBrain.world = screen.mapData;
        gm.loadScenario(screen.mapData.name);
        if (screen.mapData.countries != null) {
            int count = 0;
            // Every map country gets a GameManager country, created when the scenario had none,
            // and is set up from its map data.
            for (Map.Entry<Integer, CountryTemplate> cellEntry : screen.mapData.countries.entrySet()) {
                CellInfo cell = cellEntry.getValue();
                Country c = (Country) gm.countries.get(cell.key);
                if (c == null) {
                    c = new Country(cell.key);
                    gm.addCountry(c);
                    count++;
                }

                c.tag = cell.tag;

                // Fall back to the raw pixel count when no power score was assigned
                int effectivePower = cell.qualityPixels > 0 ? cell.qualityPixels : cell.pixels;
                int powerTier = CellInfo.levelForScore(effectivePower);
                c.setPowerTier(powerTier);
                c.setTerritorySize(cell.pixels);

                // Territory lost in wars that are not enabled: as attacker, the war's missCounter;
                // as defender, its hitCounter. Core territory is what remains, never below 0.
                int lostTerritory = 0;
                for (WarManager.War war : screen.mapData.wars) {
                    if (war.enabled) continue;
                    if (war.from.id == cell.id) {
                        lostTerritory += war.missCounter.count;
                    } else if (war.to.id == cell.id) {
                        lostTerritory += war.hitCounter.count;
                    }
                }

                c.coreTerritorySize = Math.max(0, cell.pixels - lostTerritory);

                // Countries on the coast start with 3 ships.
                if (screen.mapData.coastalCountries.containsKey(cell.id)) {
                    c.addShips(3L);
                }

                // Fractional building level scale: the power score is interpolated
                // logarithmically between neighbouring power thresholds.
                float levelScale; {
                    // Between thresholds[i - 1] and thresholds[i] the scale is i plus the log
                    // fraction. Example: thresholds 100 and 1000 with a score of 316 give i + 0.5,
                    // since log 316 lies halfway between log 100 and log 1000.
                    float score = Math.max(1f, effectivePower);
                    if (score <= GameManager.powerThresholds[0]) {
                        levelScale = 1f;
                    } else {
                        levelScale = 5f; // above the last threshold
                        for (int i = 1; i < 5; i++) {
                            if (score <= GameManager.powerThresholds[i]) {
                                float prev = GameManager.powerThresholds[i - 1];
                                float next = GameManager.powerThresholds[i];
                                levelScale = (float) i + (float) ((Math.log(score) - Math.log((double) prev)) / (Math.log((double) next) - Math.log((double) prev)));
                                break;
                            }
                        }
                    }
                }

                // Base levels
                c.setClickPowerLevel(GameManager.scaleLevel(1, 1, 2, levelScale, 3, 5));
                c.setAutoIncomeLevel(GameManager.scaleLevel(1, 2, 3, levelScale, 4, 6));
                c.setFinanceLevel(GameManager.scaleLevel(1, 2, 3, levelScale, 4, 5));

                // Resource building levels
                c.setTaxOfficeLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setTradePostLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setIronMineLevel(GameManager.scaleLevel(0, 1, 2, levelScale, 3, 4));
                c.setCoalMineLevel(GameManager.scaleLevel(0, 1, 2, levelScale, 3, 4));
                c.setOilWellLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setSawmillLevel(GameManager.scaleLevel(0, 1, 2, levelScale, 2, 3));
                c.setRubberPlantationLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 1, 2));
                c.setAluminumMineLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setUraniumMineLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 0, 0));
                c.setSteelMillLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setOilRefineryLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 1, 2));

                // Military building levels
                c.setMunitionsFactoryLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setPartsWorkshopLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 1, 2));
                c.setBarracksLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setWeaponsFactoryLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 1, 2));
                c.setArtilleryFactoryLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 1, 2));
                c.setTankFactoryLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 0, 1));
                c.setAircraftFactoryLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 0, 1));
                c.setNavalShipyardLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 0, 0));
                c.setNuclearReactorLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 0, 0));

                // Support building levels
                c.setFortificationLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 2, 3));
                c.setRailroadLevel(GameManager.scaleLevel(0, 0, 1, levelScale, 1, 2));
                c.setUniversityLevel(GameManager.scaleLevel(0, 0, 0, levelScale, 1, 2));
                c.setDiplomatLevel(GameManager.scaleLevel(1, 1, 2, levelScale, 2, 3));

                // Passive income
                long baseIncome = 10L + c.getAutoIncomeLevel() * 3L;
                // Base gold income is 10 plus 3 per auto-income level, so level 4 gives 22; each
                // resource's base income equals its building level.
                c.setBaseGoldIncome(baseIncome);
                c.setBaseIronIncome(c.getIronMineLevel());
                c.setBaseCoalIncome(c.getCoalMineLevel());
                c.setBaseOilIncome(c.getOilWellLevel());
                c.setBaseTimberIncome(c.getSawmillLevel());
                c.setBaseRubberIncome(c.getRubberPlantationLevel());
                c.setBaseAluminumIncome(c.getAluminumMineLevel());
                c.setBaseUraniumIncome(c.getUraniumMineLevel());
                c.setBaseCopperIncome(c.getCopperMineLevel());
                // Manpower income is 10 plus 8 per barracks level plus 4 per weapons factory
                // level; levels 2 and 1 give 30.
                long baseManpower = 10L + c.getBarracksLevel() * 8L + c.getWeaponsFactoryLevel() * 4L;
                c.setBaseManpowerIncome(baseManpower);

                // Technologies implied by the building levels are researched before setupCountry
                // runs.
                c.autoResearchTechnologiesFromBuildings();

                gm.setupCountry(c);

                // Apply per-country starting research from the scenario
                if (gm.techTree != null) {
                    // Scenario research entries match the tag case-insensitively after trimming; a
                    // country without a tag only matches an empty key.
                    String normalizedTag = c.getTag() != null ? c.getTag().toLowerCase().trim() : "";
                    // Apply starting upgrades
                    Map<String, Integer> upgrades = null;
                    if (gm.techTree.startingUpgrades != null) {
                        for (Map.Entry<String, Map<String, Integer>> e : gm.techTree.startingUpgrades.entrySet()) {
                            if (e.getKey().toLowerCase().trim().equals(normalizedTag)) {
                                upgrades = e.getValue();
                                break;
                            }
                        }
                    }
                    if (upgrades != null) {
                        for (Map.Entry<String, Integer> upgEntry : upgrades.entrySet()) {
                            c.setUpgradeLevel(upgEntry.getKey(), upgEntry.getValue());
                        }
                    }
                    // Apply starting technologies
                    List<String> techs = null;
                    if (gm.techTree.startingTechnologies != null) {
                        for (Map.Entry<String, List<String>> e : gm.techTree.startingTechnologies.entrySet()) {
                            if (e.getKey().toLowerCase().trim().equals(normalizedTag)) {
                                techs = e.getValue();
                                break;
                            }
                        }
                    }
                    if (techs != null) {
                        for (String techName : techs) {
                            if (c.researchedTechs == null) {
                                c.researchedTechs = new ArrayList<>();
                            }
                            // A tech already researched is neither added nor applied again.
                            if (!c.researchedTechs.contains(techName)) {
                                c.researchedTechs.add(techName);
                                c.applyTechUpgrade(techName);
                            }
                        }
                    }
                }

                // Starting military, scaled by power tier
                int infantry = 0;
                int artillery = 0;
                int tanks = 0;
                // Tiers 1 to 5 set the starting force; any other tier gets 10000 infantry.
                switch (powerTier) {
                    case 1: infantry = 2500; break;
                    case 2: infantry = 5000; break;
                    case 3: infantry = 10000; artillery = 100; tanks = 50; break;
                    case 4: infantry = 25000; artillery = 300; tanks = 150; break;
                    case 5: infantry = 50000; artillery = 800; tanks = 400; break;
                    default: infantry = 10000; break;
                }
                // Small maps get a third of the forces
                if (gm.totalPixels < 1000) {
                    // Truncated thirds: 2500 infantry become 833.
                    infantry = (int) (infantry / 3f);
                    artillery = (int) (artillery / 3f);
                    tanks = (int) (tanks / 3f);
                }
                c.addInfantry(infantry);
                if (artillery > 0) c.addArtillery(artillery);
                if (tanks > 0) c.addTanks(tanks);

                // Starting manpower = 3x pixel area
                c.manpower = cell.pixels * 3L;
                c.setBaseStrength(cell.strength);

                // Debug log for building level verification
                ScenarioHost.log.log("GameManager", cell.key + " tier=" + powerTier + " click=" + c.getClickPowerLevel() + " income=" + c.getAutoIncomeLevel() + " factory=" + c.getWeaponsFactoryLevel() + " goldIncome=" + c.getGoldIncome());
            }
            // Random starting relations between every pair of countries
            Set<String> allTags = gm.countries.keySet();
            // Each unordered pair is visited once, and both sides get the same opinion from
            // nextIntInRange(-20, 20).
            ArrayList<String> tagList = new ArrayList<String>(allTags);
            for (int ci = 0; ci < tagList.size(); ci++) {
                Country c1 = gm.countries.get(tagList.get(ci));
                for (int cj = ci + 1; cj < tagList.size(); cj++) {
                    String otherTag = tagList.get(cj);
                    Country c2 = gm.countries.get(otherTag);
                    int baseOpinion = gm.random.nextIntInRange(-20, 20);
                    c1.setAiRelation(otherTag, baseOpinion);
                    c2.setAiRelation(c1.getName(), baseOpinion);
                }
            }

            // count is the number of countries created here; the total also includes those the
            // scenario already had.
            ScenarioHost.log.log("GameManager", StringHelpers.build("Registered ", " countries from map (", count).append(gm.countries.size()).append(" total). Difficulty: ").append(Helpers.difficultyName(gm.difficulty)).toString());

            gm.syncWithMap(screen.mapData);

            // --- PARSE STARTING GOVERNMENTS ---
            String mapName = screen.mapData.name;
            if (!mapName.isEmpty()) {
                // The file name is the map name with governments.txt appended.
                FileHandle govFile = ScenarioHost.findScenario(mapName.concat("governments.txt"));

                if (!govFile.exists()) {
                    ScenarioHost.log.log("GameManager", "No starting governments file found at: " + mapName + "governments.txt");
                } else {
                    ScenarioHost.log.log("GameManager", "Loading starting governments from: " + govFile.path());
                    try {
                        String text = govFile.readString("UTF-8");
                        String[] lines = text.split("\\r?\\n");

                        // Lines read tag=FormName, and blank lines or lines starting with // or #
                        // are skipped. The form name must match an enum constant exactly, while
                        // the tag is matched ignoring case, and only the first matching country
                        // gets the form.
                        for (String line : lines) {
                            line = line.trim();
                            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;

                            String[] parts = line.split("=");
                            if (parts.length >= 2) {
                                String tag = parts[0].trim().toLowerCase();
                                String govName = parts[1].trim();

                                try {
                                    GovernmentForm govForm = GovernmentForm.valueOf(govName);

                                    // Find country by tag and assign
                                    boolean assigned = false;
                                    for (Country c : gm.countries.values()) {
                                        String cTag = c.getTag();
                                        if (cTag != null && cTag.equalsIgnoreCase(tag)) {
                                            c.setStartingGovernmentForm(govForm);
                                            ScenarioHost.log.log("GameManager", "Assigned government " + govForm + " to country " + c.getName() + " (tag: " + tag + ")");
                                            assigned = true;
                                            break;
                                        }
                                    }
                                    if (!assigned) {
                                        ScenarioHost.log.log("GameManager", "Country with tag " + tag + " not found in registered countries.");
                                    }
                                } catch (IllegalArgumentException e) {
                                    ScenarioHost.log.error("GameManager", "Invalid government form name '" + govName + "' for tag '" + tag + "'");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while reading stops the parsing but not the setup; support
                        // shares are still filled in below.
                        Helpers.logException(e, new StringBuilder("Error parsing governments.txt: "), ScenarioHost.log, "GameManager");
                    }

                    // Initial support for each government form in every country
                    Random govRandom = new Random();
                    // Support shares are set only when the scenario has a governments file.
                    for (Map.Entry<String, Country> entry : gm.countries.entrySet()) {
                        Country country = entry.getValue();
                        if (country.currentForm == null) {
                            country.currentForm = GovernmentForm.getDefault();
                        }
                        country.targetCourse = country.currentForm;

                        // 70% to 85% support for the current form
                        float majority = 70.0f + govRandom.nextFloat() * 15.0f;
                        // Example: a 76% majority with two other forms among the neighbours leaves
                        // 12% for each.
                        float remaining = 100.0f - majority;

                        HashSet<GovernmentForm> bordersForms = new HashSet<GovernmentForm>();
                        // A neighbour without a current form yet adds nothing.
                        int cId = screen.mapData.findCountryId(country.getName());
                        if (cId != -1) {
                            List<Integer> neighbors = screen.mapData.getNeighbors(cId);
                            for (int nId : neighbors) {
                                CellInfo nInfo = screen.mapData.getCell(nId);
                                if (nInfo != null) {
                                    Country nCountry = gm.countries.get(nInfo.key);
                                    if (nCountry != null && nCountry.currentForm != null) {
                                        bordersForms.add(nCountry.currentForm);
                                    }
                                }
                            }
                        }

                        // The country's own form is not shared out a second time.
                        bordersForms.remove(country.currentForm);
                        if (country.supportForms == null) {
                            country.supportForms = new HashMap<String, Float>();
                        }
                        country.supportForms.clear();

                        // 1. Majority for the current form
                        country.supportForms.put(country.currentForm.name(), majority);

                        // 2. Split the rest among the forms of neighbouring countries
                        if (!bordersForms.isEmpty()) {
                            float split = remaining / bordersForms.size();
                            for (GovernmentForm f : bordersForms) {
                                country.supportForms.put(f.name(), split);
                            }
                        } else {
                            // Fallback: split the rest among up to three random other forms
                            ArrayList<GovernmentForm> fallbacks = new ArrayList<GovernmentForm>();
                            for (GovernmentForm f : GovernmentForm.values()) {
                                if (f != country.currentForm) fallbacks.add(f);
                            }
                            // With no neighbouring forms, up to three random other forms share the
                            // rest equally.
                            if (!fallbacks.isEmpty()) {
                                int picks = Math.min(3, fallbacks.size());
                                Collections.shuffle(fallbacks);
                                float split = remaining / picks;
                                for (int i = 0; i < picks; i++) {
                                    country.supportForms.put(fallbacks.get(i).name(), split);
                                }
                            }
                        }

                        // Every form gets an entry, zero if unsupported
                        for (GovernmentForm f : GovernmentForm.values()) {
                            if (!country.supportForms.containsKey(f.name())) {
                                country.supportForms.put(f.name(), 0f);
                            }
                        }
                        // Shares are normalized once every form has an entry.
                        country.normalizeSupportForms();
                    }
                }
            }
            gm.finalizeSetup(screen.mapData);
        }

        if (!GameManager.getInstance().clientMode) {
            // Pick the largest country as the player's
            int bestId = -1;
            // In single player the game starts as the largest country by pixels, and on a tie the
            // first one seen stays. In client mode the country is chosen through the lobby
            // instead.
            int maxPx = 0;
            for (Map.Entry<Integer, CountryTemplate> e : screen.mapData.countries.entrySet()) {
                if (e.getValue().pixels > maxPx) {
                    maxPx = e.getValue().pixels;
                    bestId = e.getKey();
                }
            }

            if (bestId != -1) {
                screen.playerCountryId = bestId;
                screen.mapData.selectCountry(bestId);
                CellInfo playerCell = screen.mapData.getCell(screen.playerCountryId);
                if (playerCell != null) {
                    GameManager.getInstance().setPlayerCountry(playerCell.key);

                    ScenarioHost.log.log("MapScreen", "Player country: " + playerCell.key + " (" + playerCell.pixels + " pixels)");
                }
            }
        } else {
            ScenarioHost.log.log("MapScreen", "Multiplayer mode: skipping auto country selection");
        }

        // Overlay batch (screen coords for panels) and debug renderer
        screen.overlayBatch = new SpriteBatch();
        screen.shapeRenderer = new ShapeRenderer();
        screen.shapeRenderer.setAutoShapeType(true);

        // 1x1 white texture
        Pixmap wpix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // A 1x1 white texture for solid quads; the click particles are drawn with it.
        wpix.setColor(Color.WHITE);
        wpix.fill();
        screen.blankTexture = new Texture(wpix);
        wpix.dispose();

        boolean pedantic = ShaderProgram.pedantic;
        Files.FileType fileType = Files.FileType.Internal;

        // Nuclear explosion shader
        screen.nukeShader = new ShaderProgram(
            ScenarioHost.files.getFileHandle("shaders/nuke_explosion.vert", fileType),
            ScenarioHost.files.getFileHandle("shaders/nuke_explosion.frag", fileType)
        );
        // A failed compile is only logged, and the shader object is kept.
        if (!screen.nukeShader.isCompiled()) {
            ScenarioHost.log.error("NukeShader", "Compilation failed:\n" + screen.nukeShader.getLog());
        }

        // Laser beam shader
        screen.laserBeamShader = new ShaderProgram(
            ScenarioHost.files.getFileHandle("shaders/laser_beam.vert", fileType),
            ScenarioHost.files.getFileHandle("shaders/laser_beam.frag", fileType)
        );
        if (!screen.laserBeamShader.isCompiled()) {
            ScenarioHost.log.error("LaserShader", "Laser beam shader compilation failed:\n" + screen.laserBeamShader.getLog());
        }

        // Laser impact shader
        screen.laserImpactShader = new ShaderProgram(
            ScenarioHost.files.getFileHandle("shaders/laser_beam.vert", fileType),
            ScenarioHost.files.getFileHandle("shaders/laser_impact.frag", fileType)
        );
        if (!screen.laserImpactShader.isCompiled()) {
            ScenarioHost.log.error("LaserShader", "Laser impact shader compilation failed:\n" + screen.laserImpactShader.getLog());
        }

        screen.selectionHandler = cityMap;
        screen.hintController = new HintController();
        screen.hintController.init(regionGrid.width, regionGrid.height);

        screen.updateProjection();

        // Input processors
        InputMultiplexer clickHandler = new InputMultiplexer();
        clickHandler.setProcessors(new Array<>(true, 4));
        screen.inputHandler = clickHandler;
        // InputMultiplexer offers each event to these processors in order and stops at the first
        // that handles it, so the gesture detector, added last, only sees what the others let
        // through.
        clickHandler.addProcessor(new SelectionClickHandler(screen));
        screen.inputHandler.addProcessor(new GameInputProcessor(screen));
        screen.inputHandler.addProcessor(new EditorInputHandler(screen));

        TouchHandler touch = screen.new TouchHandler();
        // GestureDetector arguments: 30 as the tap square half-size, 0.1 s between the taps of a
        // multi-tap, 0.5 s for a long press, and 0.15 s as the longest fling delay.
        GestureDetector gestures = screen.cameraView = new GestureDetector(30f, 0.1f, 0.5f, 0.15f, touch);
        screen.inputHandler.addProcessor(gestures);
        ScenarioHost.input.setInputProcessor(screen.inputHandler);

        // Outside editor mode, show the player's country in the menu
        if (!screen.autoSelectCountry && screen.mapData != null && screen.playerCountryId != -1) {
            CellInfo playerInfo = screen.mapData.getCell(screen.playerCountryId);
            if (playerInfo != null) {
                screen.menuScreen.selectCountry(playerInfo.key);
            }
        }

        // Initialize camera/projection
        screen.updateZoomLimits();
        // The camera starts fully zoomed out and centred, with the anchor on the centre so the
        // easing does not pull it away.
        screen.brushScale = screen.maxZoom;
        screen.camera2.zoom = screen.brushScale;
        float midX = screen.bounds.width / 2f;
        float midY = screen.bounds.height / 2f;
        screen.camera2.position.set(midX, midY, 0f);
        screen.anchorPoint.x = screen.bounds.width / 2f;
        screen.anchorPoint.y = screen.bounds.height / 2f;
        screen.camera2.update();
        screen.updateFocus();

        // Overlay backdrop
        screen.backdrop = new HudOverlay();
        screen.backdrop.create();

        context.inGame = true;

        // Idle strike state: no target (-1) and not active, with its own ShapeRenderer that
        // dispose frees.
        NuclearStrikeState strikeState = new NuclearStrikeState();
        strikeState.origin = new Vector2();
        strikeState.target = new Vector2();
        strikeState.area = new Rectangle();
        strikeState.timer = 0.0f;
        strikeState.progress = 0.0f;
        strikeState.cursor = new Vector2();
        strikeState.active = false;
        strikeState.sourceCountry = null;
        strikeState.targetCountry = null;
        strikeState.targetId = -1;
        StrikeEffect strikeEffect = new StrikeEffect();
        strikeEffect.time = 0.0f;
        strikeEffect.params = new StrikeEffect.Params();
        strikeEffect.renderer = new ShapeRenderer();
        strikeState.effect = strikeEffect;
        screen.nuclearStrikeMode = strikeState;

        // Start game music unless it is already playing
        AudioManager audioMgr = AudioManager.getInstance();
        // Music already in a game mode is left alone. Otherwise war music plays when in combat or
        // with tension above 0, and peaceful music otherwise, each cycling through its list of 5
        // or 9 tracks.
        if (audioMgr.mode != AudioManager.MusicMode.GAME_PEACEFUL && audioMgr.mode != AudioManager.MusicMode.GAME_WAR) {
            if (audioMgr.inCombat || audioMgr.tension > 0.0f) {
                audioMgr.mode = AudioManager.MusicMode.GAME_WAR;
                String track = AudioManager.warTracks[audioMgr.warTrackIndex % 5];
                audioMgr.warTrackIndex++;
                audioMgr.playTrack(track);
            } else {
                audioMgr.mode = AudioManager.MusicMode.GAME_PEACEFUL;
                String track = AudioManager.peacefulTracks[audioMgr.peacefulTrackIndex % 9];
                audioMgr.peacefulTrackIndex++;
                audioMgr.playTrack(track);
            }
        }

        return screen;
    }


  /* ---- Projection ---- */
  public final void updateProjection() {
    // Projection for the screen-space UI in pixels; render sets it on the overlay batch.
    int w = Services.graphics.getWidth();
    int h = Services.graphics.getHeight();
    Matrix4 matrix = projectionMatrix = new Matrix4();
    matrix.setToOrtho2D(0, 0, w, (float) h);
    // Flip the y axis so that the origin is the top-left corner
    float[] v = projectionMatrix.val;
    // The y scale becomes negative and the y offset +1, so pixel y 0 lands at the top of the
    // screen and y = h at the bottom.
    v[5] = -2f / h;
    v[13] = 1f;
  }

  /* ---- Input Processor ---- */
  /**
   * The listener of the gesture detector (cameraView): one-finger pans move the camera once they
   * pass a short threshold, a pan too small for that counts as a click when it stops (panStop),
   * flings give the camera inertia and pinches (zoom) scale the zoom target. Plain taps are left
   * to GameInputProcessor, which counts double taps.
   */
  public final class TouchHandler extends GestureDetector.GestureAdapter {
    /**
     * The brush scale when the current pinch started, -1 between pinches.
     */
    public float savedScale = -1f;
    public boolean dragging = false;
    /**
     * Set once the current touch has passed the pan threshold and moves the camera.
     */
    public boolean panning = false;
    public long lastTouchTime = 0L;
    /**
     * Movement gathered before the threshold is passed, applied in one step when it is.
     */
    public float velocityX = 0f, velocityY = 0f;

    @Override
    public final void pinchStop() {
      dragging = false;
      savedScale = -1f;
    }

    @Override
    public final boolean touchDown(float x, float y, int pointer, int button) {
      touchDown(x, y);
      // Never consumed, so the detector goes on to track the touch for taps, pans and pinches.
      return false;
    }

    /** Starts a touch: the pan state is cleared and, unless a menu is touched, camera motion stops. */
    public final void touchDown(float x, float y) {
      panning = false;
      needsRedraw = false;
      lastTouchTime = System.currentTimeMillis();
      velocityX = 0f;
      velocityY = 0f;
      // A touch that lands on a menu leaves the camera's motion running.
      if (hitTester.isOverMenu((int) x, (int) y)) return;
      cameraTarget.setZero();
      dragVelocity.setZero();
    }

    @Override
    public final boolean panStop(float x, float y, int pointer, int button) {
      needsRedraw = false;
      // A touch that never became a pan counts as a click in mode 1, unless a panel lock or paint
      // mode holds.
      if (!panning && !hasPendingLock(GameScreen.this) && !dirty) {
        // No drag — handle as a tap
        handleClick(x, y, 1, button);
      }
      velocityX = 0f;
      velocityY = 0f;
      return false;
    }

    @Override
    public final boolean tap(float x, float y, int count, int button) {
      return false;
    }

    @Override
    public final boolean fling(float sdx, float sdy, int button) {
      // Only a fling that ends a real pan gives the camera inertia.
      if (!panning) return false;
      // Example: a fling of 2000 px/s at 1 world unit per pixel and zoom 1 adds -80 to the x
      // velocity (2000 x 0.04); the total is capped at zoom x 1500.
      float dx = MathUtils.clamp(sdx, -3500.00f, 3500.00f);
      float dy = MathUtils.clamp(sdy, -3500.00f, 3500.00f);
      float scaleX = viewport.worldWidth / viewport.screenWidth;
      float scaleY = viewport.worldHeight / viewport.screenHeight;
      float zoom = camera2.zoom;
      dragVelocity.x += -dx * scaleX * DRAG_SCALE * zoom;
      dragVelocity.y += dy * scaleY * DRAG_SCALE * zoom;
      float max = zoom * INERTIA_MULT;
      if (dragVelocity.len() > max) {
        float vx = dragVelocity.x, vy = dragVelocity.y;
        float lenSq = vy * vy + vx * vx;
        if (lenSq != 0f) {
          float maxSq = max * max;
          if (lenSq > maxSq) {
            dragVelocity.scl((float) Math.sqrt(maxSq / lenSq));
          } else if (lenSq < 0f) {
            dragVelocity.scl((float) Math.sqrt(0f / lenSq));
          }
        }
      }
      return true;
    }

    @Override
    public final boolean pan(float x, float y, float deltaX, float deltaY) {
      int fingers = 0;
      for (int i = 0; i < 20; i++)
        if (Services.input.isTouched(i)) fingers++;
      // Pans with three or more fingers are left to other handlers.
      if (fingers >= 3) return false;
      if (hitTester.isOverMenu((int) x, (int) y)) return false;
      // During a pinch the pan is swallowed, so the camera does not jump.
      if (dragging) return true;
      if (layoutConfig != null && layoutConfig.visible && layoutConfig.animating) return true;
      long elapsed = System.currentTimeMillis() - lastTouchTime;
      // The military tab with a changed map allows a longer window, 160 ms instead of 60, before a
      // pan has to commit.
      boolean militaryDirty = menuScreen.currentTab == MenuSection.eMILITARY && mapData != null && mapData.dirty;
      float moveX = -deltaX * (viewport.worldWidth / viewport.screenWidth) * camera2.zoom * 0.8f;
      float moveY = deltaY * (viewport.worldHeight / viewport.screenHeight) * camera2.zoom * 0.8f;
      if (Float.isNaN(moveX) || Float.isInfinite(moveX)) moveX = 0f;
      if (Float.isNaN(moveY) || Float.isInfinite(moveY)) moveY = 0f;
      if (!panning) {
        if (dirty) return false;
        // Inside the window small moves add up, and panning starts once either axis passes zoom x
        // 100 world units (50 at zoom 0.5); until then the event is not consumed.
        if (elapsed < (militaryDirty ? 160 : 60)) {
          velocityX += moveX;
          velocityY += moveY;
          if (Math.abs(velocityX) > camera2.zoom * 100f || Math.abs(velocityY) > camera2.zoom * 100f) {
            panning = true;
          } else {
            return false;
          }
        } else if (epidemicWarningShown || cgsLayoutMode) {
          // Past the window these states swallow the pan without moving the camera.
          return true;
        } else {
          panning = true;
        }
      }
      if (panning) {
        float vx = velocityX, vy = velocityY;
        if (vx != 0 || vy != 0) {
          // The gathered movement is applied once, so the camera catches up with the finger.
          camera2.position.add(vx, vy, 0);
          velocityX = 0f;
          velocityY = 0f;
        }
        camera2.position.add(moveX, moveY, 0);
        float camX = camera2.position.x, camY = camera2.position.y;
        // The anchor follows the finger so updateCamera does not ease back, and all other motion
        // stops.
        anchorPoint.x = camX;
        anchorPoint.y = camY;
        cameraTarget.setZero();
        dragVelocity.setZero();
        // needsRedraw marks a finger pan in progress for updateCamera and updateSpying.
        needsRedraw = true;
      }
      return true;
    }

    @Override
    public final boolean zoom(float initialDistance, float distance) {
      pinch(initialDistance, distance);
      return true;
    }

    /** Two-finger zoom: scales the zoom target (brushScale) from its value at the start of the pinch. */
    public final void pinch(float startDist, float currentDist) {
      dragging = true;
      if (savedScale < 0) savedScale = brushScale;
      if (currentDist <= 0) return;
      // Example: a brush scale of 1.0 at the start and fingers spreading from 200 to 400 pixels
      // give 0.5, a closer view.
      float scaleFactor = startDist / currentDist;
      if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) return;
      brushScale = MathUtils.clamp(savedScale * scaleFactor, minZoom, maxZoom);
    }
  }

  /* ---- Pause ---- */
  /** The platform paused the game: the world is marked suspended until {@link #resume}. */
  @Override
  public final void pause() {
    if (mapData != null) mapData.suspended = true;
  }

  /* ---- Resume ---- */
  @Override
  public final void resume() {
    // Rebuilds what the GPU holds from the data kept in memory: flag placeholders, the renderer's
    // textures, shaders and meshes, the backdrop, and finally the input processor.
    if (mapData != null) mapData.suspended = false;
    ScreenMetrics.refresh();

    // Country flag placeholders
    CountryFlagManager fm = CountryFlagManager.getInstance();
    HashMap<Color, Integer> cmap = fm.colorFlags;
    for (Map.Entry<Color, Integer> e : cmap.entrySet()) {
      Color c = e.getKey();
      int id = e.getValue();
      if (c == null) continue;
      // Placeholder flag: 64 x 42 in the country colour with a 30% black outline.
      Pixmap px = new Pixmap(64, 42, Pixmap.Format.RGBA8888);
      px.setColor(c);
      px.fill();
      px.setColor(0, 0, 0, 0.3f);
      px.drawRectangle(0, 0, 64, 42);
      Texture tex = new Texture(px);
      tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
      px.dispose();
      ImageEntry e2 = ImageManager.getImage(id);
      if (e2 == null) continue;
      if (e2.texture != null)
        try {
          e2.texture.dispose();
        } catch (Exception ignored) {
        }
      e2.texture = tex;
    }
    Services.log.log("CountryFlagManager", "Resumed " + cmap.size() + " unmanaged placeholders");

    // Territory renderer
    TerritoryRenderer r = territoryRenderer;
    if (r != null) {

      // Cancel an in-flight staged rebuild
      if (r.stagedPhase >= 0) {
        // A staged rebuild left half done when the game paused is abandoned, and its buffers are
        // dropped.
        if (r.stagedPixmap != null) {
          try {
            r.stagedPixmap.dispose();
          } catch (Exception ignored) {
          }
          r.stagedPixmap = null;
        }
        r.stagedPolygons = null;
        r.stagedColorSources = null;
        r.stagedSource = null;
        r.stagedPartial = null;
        r.stagedDirtyColors = null;
        HashMap oldMeshes = r.oldMeshes;
        if (oldMeshes != null) {
          oldMeshes.clear();
          r.oldMeshes = null;
        }
        r.stagedPhase = -1;
        r.rebuildInProgress = false;
        Services.log.log("TerritoryRenderer", "Cancelled staged rebuild during resume() to prevent invalid Mesh states");
      }

      // Re-upload SDF texture
      if (r.idPixels != null) {
        // idPixels holds one int per pixel and is copied straight into the pixmap's buffer;
        // blending is off so the bytes go in unchanged.
        Pixmap sdfPx = new Pixmap(r.sdfWidth, r.sdfHeight, Pixmap.Format.RGBA8888);
        sdfPx.setBlending(Pixmap.Blending.None);
        ByteBuffer pb = sdfPx.getPixels();
        ((Buffer) pb).position(0);
        pb.asIntBuffer().put(r.idPixels);
        ((Buffer) pb).position(0);
        if (r.sdfTexture != null)
          try {
            r.sdfTexture.dispose();
          } catch (Exception ignored) {
          }
        r.sdfTexture = TerritoryRenderer.createSdfTexture(sdfPx);
        sdfPx.dispose();
      } else {
        // Without idPixels, the SDF comes from the cache, internal storage first and then local,
        // if its size matches; otherwise it is computed.
        boolean loadedFromCache = false;
        if (!r.noCache) {
          String cachePath = r.sdfCachePath;
          FileHandle cacheFile = Services.files.internal(cachePath);
          if (!cacheFile.exists()) {
            cacheFile = Services.files.local(cachePath);
          }
          if (cacheFile.exists()) {
            long t0 = System.currentTimeMillis();
            try {
              Pixmap cachedPixmap = new Pixmap(cacheFile);
              // Cache dimensions must match the expected resolution
              if (cachedPixmap.getWidth() != r.sdfWidth
                  || cachedPixmap.getHeight() != r.sdfHeight) {
                cachedPixmap.dispose();
                Services.log.log("TerritoryRenderer", "SDF cache size mismatch, recomputing");
                // Falls through to fresh computation below
              } else {
                if (r.sdfTexture != null) r.sdfTexture.dispose();
                r.sdfTexture = TerritoryRenderer.createSdfTexture(cachedPixmap);
                cachedPixmap.dispose();
                long dt = System.currentTimeMillis() - t0;
                Services.log.log("TerritoryRenderer", "SDF texture loaded from CACHE in " + dt + "ms (" + cachePath + ")");
                loadedFromCache = true;
              }
            } catch (Exception e2) {
              Services.log.log("TerritoryRenderer", "SDF cache load failed: " + e2.getMessage());
            }
          }
        }
        if (!loadedFromCache) {
          // Uses every core but two, and at least one: 8 cores give 6 threads.
          int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
          Pixmap sdfPx = TerritoryRenderer.buildSdfPixmap(r.polygonData, r.sdfWidth,
                  r.sdfHeight, threadCount, r.mapWidth, r.mapHeight);
          if (r.sdfTexture != null) r.sdfTexture.dispose();
          r.sdfTexture = TerritoryRenderer.createSdfTexture(sdfPx);
          sdfPx.dispose();
          String cachePath = r.sdfCachePath;
          // Save SDF to cache
          if (!r.noCache && r.sdfTexture != null) {
            // A freshly computed SDF is saved as a PNG to local storage for the next time.
            long tSave = System.currentTimeMillis();
            try {
              r.sdfTexture.getTextureData().prepare();
              Pixmap savePx = r.sdfTexture.getTextureData().consumePixmap();
              PixmapIO.writePNG(Services.files.local(cachePath), savePx);
              if (r.sdfTexture.getTextureData().disposePixmap())
                savePx.dispose();
              long dtSave = System.currentTimeMillis() - tSave;
              Services.log.log("TerritoryRenderer",
                  "SDF texture saved to cache in " + dtSave + "ms (" + cachePath + ")");
            } catch (Exception e) {
              LogHelper.logError(e, new StringBuilder("Failed to save SDF cache: "), Services.log, "TerritoryRenderer");
            }
          }
        }
      }

      // Re-create the border shader if it is not compiled
      if (r.borderShader != null && !r.borderShader.isCompiled()) {
        // The border shader is rebuilt only when it no longer compiles, while the fill and
        // colour-map shaders are always rebuilt.
        if (r.borderBatch != null) r.borderBatch.dispose();
        r.borderShader.dispose();
        r.borderShader = TerritoryRenderer.createBorderShader();
        r.borderBatch = new SpriteBatch(1, r.borderShader);
      }
      // Fill shader is always re-created
      if (r.fillShader != null) r.fillShader.dispose();
      r.fillShader = TerritoryRenderer.createFillShader();
      r.buildMeshes();

      // Rebuild color map shader and quad
      if (r.colorMapShader != null) r.colorMapShader.dispose();
      r.colorMapShader = TerritoryRenderer.createColorMapShader();
      r.rebuildColorMapQuad();

      // Re-create ID pixmap + texture
      if (r.idTexture != null) {
        r.idTexture.dispose();
        r.idTexture = null;
      }
      if (r.idPixmap != null) {
        r.idPixmap.dispose();
        r.idPixmap = null;
      }
      WarManager mapData = r.mapData;
      if (mapData != null) {
        // The id texture is rebuilt from the owner grid with nearest filtering, so ids are never
        // blended between cells.
        int[][] provinceIds = mapData.ownerGrid2;
        HashMap colorToId = mapData.buildNameToValueMap();
        if (provinceIds != null) {
          r.buildIdPixmap((int) r.mapWidth, (int) r.mapHeight, colorToId, provinceIds);
          if (r.idPixmap != null) {
            r.idTexture = new Texture(r.idPixmap);
            r.idTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            r.idTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            r.idPixmap.dispose();
            r.idPixmap = null;
          }
        }
      }

      // Drop color map texture and pixmap
      if (r.colorMapTexture != null) {
        r.colorMapTexture.dispose();
        r.colorMapTexture = null;
      }
      if (r.colorMapPixmap != null) {
        r.colorMapPixmap.dispose();
        r.colorMapPixmap = null;
      }
      // The colour map is rebuilt later, because colorsDirty is set.
      r.colorsDirty = true;

      // Drop chunk textures
      for (Texture t : (Collection<Texture>) r.chunkTextures.values()) t.dispose();
      r.chunkTextures.clear();
      for (Texture t : (Collection<Texture>) r.partialChunkTextures.values()) t.dispose();
      r.partialChunkTextures.clear();
      r.renderedChunks.clear();
      r.chunkAlpha.clear();
      r.fadingChunks.clear();
      r.dirtyChunks.clear();
      r.lastRegionFlag = -1;

      r.needsRedraw = false;
      if (r.mapData != null)
        r.needsRedraw = true;

      // Reload the map overlay texture
      if (r.cacheTexture != null) {
        // The background map is reloaded only when a cache prefix is set and its file exists.
        String prefix = r.cachePrefix;
        if (prefix != null) {
          String bgPath = ScenarioData.backgroundMapPath(prefix);
          if (Services.files.internal(bgPath).exists()) {
            try {
              r.cacheTexture.dispose();
            } catch (Exception ignored) {
            }
            AssetManager assets = Services.assets;
            FileHandle bgFile = Services.files.getFileHandle(bgPath, Files.FileType.Internal);
            r.cacheTexture = new Texture(bgFile);
            r.cacheTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
          }
        }
      }
    }
    // Backdrop overlay — full reload
    if (backdrop != null) {
      if (backdrop.texture != null) {
        backdrop.texture.dispose();
        backdrop.texture = null;
      }
      if (backdrop.shader != null) {
        backdrop.shader.dispose();
        backdrop.shader = null;
      }
      backdrop.ready = false;
      backdrop.reload();
    }

    // Selection handler
    SelectionHandler cc = selectionHandler;
    if (cc != null) cc.refresh();

    // Restore correct input processor based on dialog state
    InputMultiplexer ir = inputHandler;
    // Input goes to whichever dialog is open, checked in this order, and otherwise back to the
    // screen's multiplexer.
    if (ir != null) {
      if (menuScreen != null) {
        TextInputDialog td = menuScreen.textInputDialog;
        if (td != null && td.active) {
          Services.input.setInputProcessor(td);
          return;
        }
        app.colorpicker.ConfirmDialog cd = menuScreen.confirmDialog;
        if (cd != null && cd.active) {
          Services.input.setInputProcessor(cd);
          return;
        }
        ImageEditDialog ded = menuScreen.imageEditDialog;
        if (ded != null && ded.active) {
          ded.updateInputProcessor();
          return;
        }
        app.colorpicker.ColorPickerDialog cpd = menuScreen.colorPickerDialog;
        if (cpd != null && cpd.active) {
          Services.input.setInputProcessor(cpd);
          return;
        }
      }
      // The screen's own name and colour dialogs (the release panel asks through them).
      if (textInputDialog != null && textInputDialog.active) {
        Services.input.setInputProcessor(textInputDialog);
        return;
      }
      if (colorPickerDialog != null && colorPickerDialog.active) {
        Services.input.setInputProcessor(colorPickerDialog);
        return;
      }
      Services.input.setInputProcessor(ir);
    }
  }

  /* ---- Zoom Limits ---- */
  public final void updateZoomLimits() {
    // minZoom lets the view shrink to about 1% of the scale at which the whole map fits; maxZoom
    // grows with the map area but stays at most 2, and always above minZoom. Example: a 1280 x 720
    // screen on a 4000 x 2000 map gives scale 0.32, minZoom 0.03125 and maxZoom min(2, 2.83 x 1.4)
    // = 2; a 500 x 400 map gives a maxZoom of about 0.63.
    float mapW = bounds.width, mapH = bounds.height;
    float minScaleX = Services.graphics.getWidth() / (mapW <= 0 ? 1 : mapW);
    float minScaleY = Services.graphics.getHeight() / (mapH <= 0 ? 1 : mapH);
    float minScale = Math.min(minScaleX, minScaleY);
    float maxZl = (float) Math.sqrt(mapW * mapH / 1e6f);
    maxZl = Math.max(0.1f, Math.min(3.0f, maxZl));
    this.minZoom = 1.0f / (minScale <= 0.0001f ? 0.0001f : minScale) * 0.01f;
    this.maxZoom = Math.min(2.0f, maxZl * 1.4f);
    if (maxZoom <= minZoom) maxZoom = minZoom + 0.1f;
  }

  /* ---- Resize ---- */
  @Override
  public final void resize(int w, int h) {
    viewport.update(w, h, false);
    updateZoomLimits();
    ScreenMetrics.screenWidth = w;
    ScreenMetrics.screenHeight = h;
    updateProjection();
    // Resize backdrop overlay when window changes
    if (backdrop != null && w > 0 && h > 0
        && (w != backdrop.lastWidth || h != backdrop.lastHeight)) {
      backdrop.resize(w, h);
    }
    // focusIndex and focusRow hold the size the panels were last laid out for; the same size keeps
    // them.
    if (w == focusIndex && h == focusRow)
      return;
    focusIndex = w;
    focusRow = h;
    refreshLayout();
  }

  /* ---- Helpers ---- */
  public final void updateInput() {
    // Keeps highlightedIds equal to the countries at war with the player, skipping wars marked
    // enabled. A newly added enemy switches the UI to the military tab.
    if (mapData == null || playerCountryId == -1 || menuScreen == null)
      return;

    // Rebuild the enemy set when the player country has changed since the last call
    if (lastHoveredId != playerCountryId) {
      // A new player country rebuilds the set without switching tabs.
      lastHoveredId = playerCountryId;
      highlightedIds.clear();
      for (WarManager.War entry : (ArrayList<WarManager.War>) mapData.wars) {
        if (entry.enabled)
          continue;
        int fromId = entry.from.id;
        if (fromId == playerCountryId) {
          highlightedIds.add(entry.to.id);
        } else if (entry.to.id == playerCountryId) {
          highlightedIds.add(fromId);
        }
      }
      return;
    }

    // Player country hasn't changed — check if war set changed (add new enemies)
    HashSet<Integer> newEnemies = new HashSet<>();
    boolean hasNewEnemies = false;
    for (WarManager.War entry : (ArrayList<WarManager.War>) mapData.wars) {
      if (entry.enabled)
        continue;
      int fromId = entry.from.id;
      int enemyId = -1;
      if (fromId == playerCountryId) {
        enemyId = entry.to.id;
      } else if (entry.to.id == playerCountryId) {
        enemyId = fromId;
      }
      if (enemyId == -1)
        continue;
      newEnemies.add(enemyId);
      if (!highlightedIds.contains(enemyId))
        hasNewEnemies = true;
    }

    // Replace the enemy set
    highlightedIds.clear();
    highlightedIds.addAll(newEnemies);

    // Auto-switch to military if new enemies were added this frame
    if (hasNewEnemies && menuScreen.currentTab != MenuSection.eMILITARY) {
      hideAllPanels();
      if (bottomBar != null) {
        bottomBar.setVisible(true);
      }
      menuScreen.setSection(MenuSection.eMILITARY);
    }
  }

  /**
   * Opens the game-end dialog once per player country: a defeat when it has no pixels left, a
   * victory when it holds 92% or more of all countries' pixels. Example: 9200 of 10000 pixels is
   * exactly 92%, a victory.
   */
  public final void updateFocus() {
    if (mapData == null || autoSelectCountry || playerCountryId == -1)
      return;

    // Calculate total population if not yet cached
    if (focusedId == -1) {
      // Counted once and cached in focusedId.
      focusedId = 0;
      for (CellInfo c : (Collection<CountryTemplate>) mapData.countries.values()) {
        focusedId += c.pixels;
      }
    }
    if (focusedId <= 0) return;

    CellInfo playerCountry = mapData.getNation(playerCountryId);
    if (playerCountry == null) return;

    if (confirmPanel != null && !confirmPanel.visible
        && !dirtyRegions.contains(playerCountryId)) {
      if (playerCountry.pixels <= 0) {
        confirmPanel.victory = false;
        confirmPanel.setVisible(true);
        dirtyRegions.add(playerCountryId);
      } else {
        float majority = (float) playerCountry.pixels / focusedId;
        if (majority >= 0.92f) {
          confirmPanel.victory = true;
          confirmPanel.setVisible(true);
          dirtyRegions.add(playerCountryId);
        }
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // Screen life cycle, the frame, and the members other classes call on the screen
  // ------------------------------------------------------------------------------------------

  /** Largest number of warheads one mass strike (launchNukeSalvo) queues. */
  private static final int MAX_SALVO = 10;
  /** Seconds between two shots of a salvo. */
  private static final float SALVO_INTERVAL = 0.4F;
  /** Random cells tried before pickSpreadTarget falls back to scanning the grid. */
  private static final int SPREAD_TRIES = 200;

  /** Colour the toast text is drawn in; its alpha follows the toast's fade. */
  public final Color toastColor = new Color(Color.WHITE);

  /**
   * Called by GameContext.setScreen once createScreen has built the map: builds the menu bar and
   * the panels, creates the modal dialogs and takes the input again (a dialog of another screen
   * may have had it).
   */
  @Override
  public final void show() {
    instance = this;
    if (cameraController == null) {
      cameraController = new CameraController();
    }
    if (unitRenderer == null) {
      unitRenderer = new UnitRenderer();
    }
    if (zoomTransition == null) {
      zoomTransition = new ZoomTransition();
    }
    // A loaded save builds the panels before its restore (LoadingScreen), which they keep.
    if (panelStack == null) refreshPanels();
    createDialogs();
    // The panels are laid out for this size now, so the first resize after show keeps them.
    focusIndex = ScenarioHost.graphics.getWidth();
    focusRow = ScenarioHost.graphics.getHeight();
    if (inputHandler != null) {
      ScenarioHost.input.setInputProcessor(inputHandler);
    }
  }

  /**
   * (Re)builds the menu bar and every panel (buildPanels) and shares the new panel stack with the
   * input code, which hit-tests menus through hitTester. Dialogs keep their state.
   */
  public final void refreshPanels() {
    buildPanels();
    hitTester = panelStack;
  }

  /** The panels are laid out once for the screen size, so a new size rebuilds them. */
  public final void refreshLayout() {
    if (panelStack != null) {
      refreshPanels();
    }
  }

  /**
   * After a language change: country labels on the map are drawn again with the new names and
   * the panels are rebuilt with the new texts.
   */
  public final void updateMessageTexts() {
    if (selectionHandler != null) {
      selectionHandler.refresh();
      selectionHandler.fullRecalcPending = true;
    }
    refreshLayout();
  }

  /**
   * The modal dialogs are made once per screen; none of them is in the panel stack, render draws
   * them and the input processors hand them touches while they are open.
   */
  public final void createDialogs() {
    // Each dialog is created only if missing, so a later show keeps open dialogs and their state.
    if (blastEffect == null) blastEffect = new EventDialog();
    if (resourcePanel == null) resourcePanel = new MissionEventDialog();
    if (cursorTrail == null) cursorTrail = new MissionResultDialog();
    if (chatPanel2 == null) chatPanel2 = new WarDeclarationPanel();
    if (flashEffect == null) flashEffect = new CrisisDialog();
    if (animationLayer == null) animationLayer = new AllianceRequestDialog();
    if (nukePanel == null) nukePanel = new EpidemicEndPanel();
    if (blastEffect2 == null) blastEffect2 = new EpidemicStartPanel();
    if (dialogBox == null) dialogBox = new EpidemicWarningDialog();
    if (bottomBar2 == null) bottomBar2 = new EpochDialog();
    if (confirmDialog == null) confirmDialog = new ConfirmDialog();
    if (aimPanel == null) aimPanel = new TimingBar();
    if (aiState == null) {
      TutorialOverlay overlay = new TutorialOverlay();
      overlay.state = new TextureAsset();
      overlay.focusPos = new Vector2();
      overlay.targetPos = new Vector2();
      overlay.smoothPos = new Vector2();
      overlay.highlightRect = new Rectangle();
      // -1: no silhouette has been built for any player colour yet.
      overlay.lastColorKey = -1;
      aiState = overlay;
    }
  }

  /**
   * Hides the panels the menu bar tabs open (and their sub-panels), so the caller can show one of
   * them alone. The pause menu, the settings and the country choice are left as they are: they
   * belong to the pause and setup flows, which clear their own state.
   */
  public final void hideAllPanels() {
    UiWidget[] panels = {dialogPanel, bottomBar, buttonRow, upgradesMenu, peaceConferencePanel,
        warReportWindow, alliancePanel, ultimatumDialog, countryInfoPanel, statisticsPanel, pausePanel,
        formablesPanel, diplomacy, checkBox};
    for (UiWidget panel : panels) {
      if (panel != null && panel.visible) {
        panel.setVisible(false);
      }
    }
    if (countryInfoPanel != null) {
      countryInfoPanel.setVisible(false);
    }
  }

  /** True while one of the modal dialogs is open; the map and the menus then get no input. */
  public final boolean hasActiveEffect() {
    return (defaultSkin != null && defaultSkin.visible)
        || (blastEffect != null && blastEffect.active)
        || (resourcePanel != null && resourcePanel.visible)
        || (cursorTrail != null && cursorTrail.active)
        || (chatPanel2 != null && chatPanel2.active)
        || (flashEffect != null && flashEffect.visible)
        || (animationLayer != null && animationLayer.active)
        || (nukePanel != null && nukePanel.active)
        || (blastEffect2 != null && blastEffect2.active)
        || (dialogBox != null && dialogBox.visible)
        || (bottomBar2 != null && bottomBar2.visible);
  }

  /** A hold on the spied country starts spying after this long, as a held button starts repeating. */
  private static final float SPY_HOLD_DELAY = 0.4F;
  /** Seconds between two spy clicks of a hold (20 a second, the buttons' repeat rate). */
  private static final float SPY_CLICK_INTERVAL = 0.05F;

  /**
   * Espionage or intelligence switched on in the diplomacy panel advances while the player holds
   * the spied country on the map (a tap there only says dip_hold_to_spy). Each spy click of the
   * hold costs the operation's diplomacy points (EspionageAction, IntelAction), sent as an
   * ESPIONAGE_CLICK, and adds 1% to the panel's progress; without the points nothing advances. At
   * 100% sabotage takes a building level from the target and intelligence raises the player's
   * espionage level on it by espionageChance; the operation is then done until it is switched on
   * again. espionageTimer is the hold's clock.
   */
  public final void updateSpying(float delta) {
    DiplomacyPanel dip = dialogPanel;
    if (dip == null) return;
    GameManager gm = GameManager.getInstance();
    int x = ScenarioHost.input.getX();
    int y = ScenarioHost.input.getY();
    boolean held = (sabotageActive || intelActive) && dip.selectedCountry != null && dip.viewedCountry != null
        && dip.intelProgress < 100 && gm.playerCountry != null && !gm.paused && gm.getGameSpeed() > 0
        && ScenarioHost.input.isTouched() && !needsRedraw && !hasActiveEffect() && !hitTester.isOverMenu(x, y);
    // The hold counts only over the spied country itself.
    if (held) {
      Vector3 point = drawPaintLayer(x, y);
      CountryTemplate under = mapData.getCell(mapData.countryIndexAt((int) point.x, (int) (bounds.height - point.y)));
      held = under != null && under.key.equals(dip.selectedCountry.key);
    }
    if (!held) {
      dip.espionageTimer = 0.0F;
      return;
    }
    dip.espionageTimer += delta;
    // The first spy click comes after 0.45 s, and each click takes 0.05 s off the timer, so while
    // the hold lasts another click follows every 0.05 s.
    if (dip.espionageTimer < SPY_HOLD_DELAY + SPY_CLICK_INTERVAL) return;
    dip.espionageTimer -= SPY_CLICK_INTERVAL;
    Country player = gm.playerCountry;
    Country target = dip.viewedCountry;
    // The cost is strength / 100 + 5 points, and 80% of that, truncated, for intelligence.
    // Example: strength 2350 costs 28, or 22 for intelligence.
    int espionageCost = Math.max(0, target.calculateTotalStrength()) / 100 + 5;
    long cost = sabotageActive ? espionageCost : (long) (espionageCost * 0.8f);
    // Without the points this click does nothing, though the timer has still advanced.
    if (player.getDiplomacyPoints() < cost) return;
    performAction(new DiplomacyAction(0, DiplomacyAction.DiplomacyType.ESPIONAGE_CLICK, target.getName(), cost));
    TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.HOLD_MAP, null);
    // Progress rises 1% per click, and the effect applies only when addIntelProgress reports
    // completion.
    if (!dip.addIntelProgress(1)) return;
    if (sabotageActive) {
      String hit = target.applySabotage();
      if (hit != null) showToast(hit);
    } else {
      target.addEspionageFrom(player.getName(), dip.espionageChance);
    }
  }

  /**
   * One frame. The network and the game advance first (GameManager.update runs the queued
   * InputActions and the simulation; it stands still while a menu pauses the map), then the
   * screen's own clocks, the camera, and the drawing: the map in world space (drawMap), then in
   * screen space the edge shading, the click bursts, the menu bar and panels, the tutorial, the
   * dialogs, the paint panel and the toast, and last the paint-mode stick. Input reaches the screen through
   * the InputMultiplexer set in createScreen (SelectionClickHandler, GameInputProcessor,
   * EditorInputHandler, the gesture detector).
   */
  @Override
  public final void render(float delta) {
    MultiplayerManager manager = gameContext != null ? gameContext.multiplayer : null;
    if (manager != null) {
      manager.update(delta);
    }
    // In a multiplayer match the setup panel has Ready in place of Start: it lists the lobby's
    // players, and once every one is ready the match starts as Start would start it.
    if (manager != null && mapView != null && mapView.visible && mapView.canStart()) {
      ru.nortarex.david.cgs.multiplayer.NetworkProtocol.LobbyState lobbyState = manager.getLatestLobbyState();
      if (lobbyState != null) mapView.setPlayers(lobbyState.players);
      if (mapView.allPlayersReady()) mapView.runOnClose();
    }
    GameManager gm = GameManager.getInstance();
    // ModeManager.paused (menus, setup, pause) freezes GameManager.update; the world update below
    // also needs GameManager unpaused at a speed above 0.
    if (gm != null && !ModeManager.getInstance().paused) {
      gm.update(delta);
    }
    if (gm != null) {
      gm.autosave(); // the save GameManager.update asked for (its interval ran out, a country fell) is written here
    }
    // The war map (fronts, attack waves, captures, structures) steps while the game clock runs.
    if (mapData != null && gm != null && !gm.paused && gm.gameSpeed > 0 && !ModeManager.getInstance().paused) {
      mapData.update(delta);
    }
    Game.getInstance().update(delta);
    if (LaserEffects.instance != null) {
      LaserEffects.instance.update(delta);
    }
    animTime += delta;
    // The beam target hold (GameInputProcessor) fires on release once it was held 0.2 s;
    // maxZoom2 is the charge from 0 to 1 over that time.
    if (isObserver) {
      minZoom2 += delta;
      maxZoom2 = Math.min(1.0F, minZoom2 / 0.2F);
    }
    EpochState.getInstance().update(delta); // epoch points fade; one crossing its threshold turns pending
    AiTimers.getInstance().update(delta); // the idle and low-gold clocks behind the crisis dialog
    pollGameEvents(gm);
    updateSpying(delta);
    firePendingShots(delta);
    updateInput();
    updateFocus();
    updateCameraFlight(delta);
    updateCamera(delta);
    if (zoomTransition != null) {
      zoomTransition.update(delta);
    }
    updateParticles(delta);
    updateDialogs(delta);
    if (panelStack != null) {
      panelStack.update(delta);
    }
    // The war-building column slides in on the military tab; its selected building is the one
    // placement (canPlaceAtCurrentZoom) checks.
    if (layoutConfig != null) {
      layoutConfig.update(delta);
      // A building chosen elsewhere (the tutorial's fortification step sets buildingType) becomes the column's selection.
      if (buildingType != columnChoice) {
        layoutConfig.selectedAction = buildingType;
      }
      buildingType = columnChoice = layoutConfig.selectedAction;
    }

    // Clear to the dark sea colour before the map is drawn.
    ScenarioHost.gl.glClearColor(0.09F, 0.16F, 0.27F, 1.0F);
    ScenarioHost.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    viewport.apply();
    drawMap(delta);

    SpriteBatch ui = overlayBatch;
    ui.setProjectionMatrix(projectionMatrix);
    ui.begin();
    // The shading at the screen's edges lies over the map, under everything else.
    if (backdrop != null) {
      backdrop.render(ui);
    }
    drawParticles(ui);
    if (panelStack != null) {
      panelStack.render(ui);
    }
    if (layoutConfig != null && !ScreenMetrics.uiHidden) {
      layoutConfig.draw(ui);
    }
    if (mapView != null && mapView.visible) {
      mapView.draw(ui);
    }
    TutorialManager tutorial = TutorialManager.getInstance();
    if (aiState != null && tutorial.isActive() && !ScreenMetrics.uiHidden) {
      aiState.update(delta);
      aiState.render(ui, tutorial.currentStep(), this);
    }
    drawDialogs(ui);
    drawPaintPanel(ui);
    drawToast(ui, delta);
    ui.end();
    // The stick is drawn after the UI batch has ended, because it uses the shape renderer.
    if (dirty) {
      drawBrushCursor();
    }
  }

  /**
   * Opens the dialogs the game state asks for: the epoch choice, and the warning, start and end of
   * an epidemic in the player's country, the war prompts, crises and missions. Each request flag is
   * taken when its dialog opens.
   */
  public final void pollGameEvents(GameManager gm) {
    EpochState epochs = EpochState.getInstance();
    // The epoch choice opens for a pending epoch, while the request itself stays in EpochState.
    if (bottomBar2 != null && !bottomBar2.visible && epochs.pending && epochs.getPendingEpoch() >= 0) {
      bottomBar2.show(epochs.getPendingEpoch());
    }
    Country player = gm != null ? gm.playerCountry : null;
    if (player == null) {
      return;
    }
    // Each request flag is cleared as its dialog opens, so the dialog shows once.
    if (dialogBox != null && !dialogBox.visible && player.epidemicWarningPending) {
      player.epidemicWarningPending = false;
      dialogBox.show(player);
    }
    // The start dialog also needs epidemicEventNotified unset, and then sets it.
    if (blastEffect2 != null && !blastEffect2.active && player.epidemicStartPending && !player.epidemicEventNotified) {
      player.epidemicStartPending = false;
      player.epidemicEventNotified = true;
      blastEffect2.open();
    }
    if (nukePanel != null && !nukePanel.active && player.epidemicSummaryPending) {
      player.epidemicSummaryPending = false;
      nukePanel.open(player.totalGoldLostToEpidemic, player.currentManpowerDrained, player.totalEpidemicSeverity);
    }
    // WarManager holds one prompt for the player (ally attacked, capitulation warning, rebel
    // demands) until it is taken here; the dialog's buttons run its accept and cancel tasks.
    WarManager wars = gm.world;
    if (blastEffect != null && !blastEffect.active && wars != null && wars.pendingTask != null) {
      WarManager.ActionEntry prompt = wars.pendingTask;
      wars.pendingTask = null;
      blastEffect.show(prompt.kind, prompt.label, prompt.tag, prompt.onAccept, prompt.onCancel);
    }
    // A war the player declares or is declared on (activeWar) is announced once; an AI's offer to
    // join the player's alliance (GameManager.selection) waits in its dialog for Accept or Decline.
    if (chatPanel2 != null && !chatPanel2.active && wars != null && wars.activeWar != null) {
      chatPanel2.show(wars.activeWar);
      wars.activeWar = null;
    }
    if (animationLayer != null && !animationLayer.active && gm.selection != null) {
      String requester = gm.selection.countryName;
      animationLayer.show(requester, new AllianceAcceptTask(requester), new AllianceDeclineTask(requester));
    }
    // The head of the peace-offer queue (a peace request the enemy accepted, or a capitulation)
    // opens the peace conference; signing takes it off the queue. It waits while the offer's
    // territory is being painted (dirty).
    WarManager.War offer = wars != null ? wars.firstWar() : null;
    if (offer != null && peaceConferencePanel != null && !peaceConferencePanel.visible && !dirty) {
      peaceConferencePanel.setPendingOffer(offer);
      peaceConferencePanel.setVisible(true);
    }
    // A crisis flag of AiTimers stays set until the dialog's button acknowledges it.
    AiTimers timers = AiTimers.getInstance();
    if (flashEffect != null && !flashEffect.visible && (timers.goldDepleted || timers.timeoutReady)) {
      flashEffect.stagnation = !timers.goldDepleted;
      flashEffect.elapsed = 0f;
      flashEffect.pressed = false;
      flashEffect.visible = true;
    }
    // Three missions are offered until one is accepted (MissionAcceptListener clears pending); a
    // finished mission (won) or one run out of time (locked) shows its result once.
    RewardGenerator missions = RewardGenerator.getInstance();
    if (resourcePanel != null && !resourcePanel.visible && missions.pending) {
      resourcePanel.show();
    }
    if (cursorTrail != null && !cursorTrail.active && (missions.active || missions.locked)) {
      cursorTrail.show(missions.active);
      missions.active = false;
      missions.locked = false;
    }
  }

  /**
   * A camera flight started through cameraController (flying, targetX/Y in world units) moves the
   * camera; while it runs, pan momentum stops and the drag anchor follows the camera.
   */
  public final void updateCameraFlight(float delta) {
    CameraController controller = cameraController;
    // controller.update reports whether the flight moved the camera this frame.
    if (controller != null && camera2 != null && controller.update(camera2, delta)) {
      anchorPoint.set(camera2.position.x, camera2.position.y);
      cameraTarget.setZero();
      dragVelocity.setZero();
    }
  }

  /** Moves the click bursts (onCountryTouched) on and drops the particles whose life is over. */
  public final void updateParticles(float delta) {
    // Velocity falls off by 4 per second, so a burst slows down as it fades.
    float drag = Math.max(0.0F, 1.0F - 4.0F * delta);
    // The list is walked backwards, so removing a particle does not skip the next one. At 60 fps
    // the drag keeps about 93% of the velocity per frame.
    for (int i = clickEffects.size() - 1; i >= 0; i--) {
      Particle p = clickEffects.get(i);
      p.life -= delta;
      if (p.life <= 0.0F) {
        clickEffects.remove(i);
        continue;
      }
      p.x += p.vx * delta;
      p.y += p.vy * delta;
      p.vx *= drag;
      p.vy *= drag;
    }
  }

  /** Draws each particle as a square that shrinks and fades with its remaining life. */
  public final void drawParticles(SpriteBatch ui) {
    if (clickEffects.isEmpty() || blankTexture == null) {
      return;
    }
    for (Particle p : clickEffects) {
      // left runs from 1 to 0 over the life: alpha equals it and the size shrinks to 40%. At half
      // its life a particle has alpha 0.5 and 70% of its size.
      float left = p.maxLife > 0.0F ? p.life / p.maxLife : 0.0F;
      float size = p.size * (0.4F + 0.6F * left);
      ui.setColor(p.color.r, p.color.g, p.color.b, left);
      ui.draw(blankTexture, p.x - size / 2.0F, p.y - size / 2.0F, size, size);
    }
    // The batch colour is reset for whatever draws next.
    ui.setColor(Color.WHITE);
  }

  /** Advances the clocks of the open dialogs. */
  public final void updateDialogs(float delta) {
    if (confirmDialog != null && confirmDialog.visible) confirmDialog.tick(delta);
    if (defaultSkin != null && defaultSkin.visible) defaultSkin.update(delta);
    if (confirmPanel != null) confirmPanel.updateAnimation(delta); // the game-end dialog slides in while shown
    if (blastEffect != null && blastEffect.active) blastEffect.update(delta);
    if (resourcePanel != null && resourcePanel.visible) resourcePanel.update(delta);
    if (cursorTrail != null && cursorTrail.active) cursorTrail.update(delta);
    if (chatPanel2 != null && chatPanel2.active) chatPanel2.act(delta);
    if (flashEffect != null && flashEffect.visible) flashEffect.update(delta);
    if (animationLayer != null && animationLayer.active) animationLayer.update(delta);
    if (nukePanel != null && nukePanel.active) nukePanel.update(delta);
    if (blastEffect2 != null && blastEffect2.active) blastEffect2.update(delta);
    if (dialogBox != null && dialogBox.visible) dialogBox.update(delta);
    if (bottomBar2 != null && bottomBar2.visible) bottomBar2.update(delta);
    // The release panel's name and colour dialogs (they hold the input while open).
    if (textInputDialog != null && textInputDialog.active) textInputDialog.update(delta);
    if (colorPickerDialog != null && colorPickerDialog.active) colorPickerDialog.updateTimers(delta);
  }

  /**
   * Draws the open dialogs, the one that takes input first drawn last (on top), in the reverse of
   * the order GameInputProcessor and handleClick offer them touches.
   */
  public final void drawDialogs(SpriteBatch ui) {
    if (bottomBar2 != null && bottomBar2.visible) bottomBar2.draw(ui);
    if (dialogBox != null && dialogBox.visible) dialogBox.draw(ui);
    if (blastEffect2 != null && blastEffect2.active) blastEffect2.draw(ui);
    if (nukePanel != null && nukePanel.active) nukePanel.draw(ui);
    if (animationLayer != null && animationLayer.active) animationLayer.render(ui);
    if (flashEffect != null && flashEffect.visible) flashEffect.render(ui);
    if (chatPanel2 != null && chatPanel2.active) chatPanel2.draw(ui);
    if (cursorTrail != null && cursorTrail.active) cursorTrail.draw(ui);
    if (resourcePanel != null && resourcePanel.visible) resourcePanel.draw(ui);
    if (blastEffect != null && blastEffect.active) blastEffect.render(ui);
    if (defaultSkin != null && defaultSkin.visible) defaultSkin.draw(ui);
    if (confirmDialog != null && confirmDialog.visible) confirmDialog.draw(ui);
    if (colorPickerDialog != null && colorPickerDialog.active) colorPickerDialog.render(ui);
    if (textInputDialog != null && textInputDialog.active) textInputDialog.render(ui);
  }

  /** The toast (showToast) is shown for three seconds and fades out over the last 0.3 s. */
  public final void drawToast(SpriteBatch ui, float delta) {
    if (pendingName == null) {
      return;
    }
    elapsed -= delta;
    if (elapsed <= 0.0F) {
      pendingName = null;
      elapsed = 0.0F;
      return;
    }
    // The toast fades over its last 0.3 s; with 0.15 s left, alpha is 0.5.
    float alpha = Math.min(1.0F, elapsed / 0.3F);
    // At most 560 dp wide, at least 20 dp from each side on a narrow screen, and 96 dp above the
    // bottom.
    int w = Math.min(ScreenMetrics.screenWidth - ScreenMetrics.dp(40), ScreenMetrics.dp(560));
    int h = ScreenMetrics.dp(44);
    int x = (ScreenMetrics.screenWidth - w) / 2;
    int y = ScreenMetrics.screenHeight - h - ScreenMetrics.dp(96);
    ui.setColor(1.0F, 1.0F, 1.0F, alpha);
    ScreenMetrics.drawPanel(ui, x, y, w, h);
    ui.setColor(Color.WHITE);
    toastColor.set(ScreenMetrics.darkColor.r, ScreenMetrics.darkColor.g, ScreenMetrics.darkColor.b, alpha);
    ScreenMetrics.drawCenteredText(ui, pendingName, x + w / 2, y + h / 2, toastColor);
  }

  /**
   * The map in world space: the territories, the map border, the units, the country labels and
   * the clouds, all with the map camera.
   */
  public final void drawMap(float delta) {
    // While the zoom transition tilts the map, the map is drawn with its projection into a frame
    // buffer and then blurred onto the screen.
    ZoomTransition transition = zoomTransition;
    Matrix4 projection = transition != null && transition.isActive() ? transition.mapProjection(camera2) : camera2.combined;
    // Bursting warheads shake the whole map.
    Game flights = Game.getInstance();
    if (flights.accumZ > 0.0F) {
      // shakeMatrix is reused, so the camera's own matrix is never changed by the shake.
      projection = shakeMatrix.set(projection).translate(flights.accumX, flights.accumY, 0.0F);
    }
    // When captured is true the transition's frame buffer is bound, and it must be ended and the
    // viewport reapplied after drawing.
    boolean captured = transition != null && transition.begin();
    if (territoryRenderer != null) {
      territoryRenderer.render(camera2, projection);
    }
    batch.setProjectionMatrix(projection);
    batch.begin();
    drawOutline(batch);
    if (unitRenderer != null) {
      unitRenderer.render(batch, delta);
    }
    if (selectionHandler != null) {
      selectionHandler.render(batch, camera2);
    }
    // Clouds drift over everything on the map.
    if (hintController != null) {
      hintController.render(batch, camera2);
    }
    batch.end();
    drawStrikes(projection);
    if (captured) {
      transition.end();
      viewport.apply();
    }
  }


  /** Map projection moved by the screen shake of bursting warheads. */
  private final Matrix4 shakeMatrix = new Matrix4();

  /**
   * Missiles and warheads in flight or bursting (Game) and satellite laser beams (LaserEffects),
   * over the map in world units.
   */
  public final void drawStrikes(Matrix4 projection) {
    Game flights = Game.getInstance();
    LaserEffects lasers = LaserEffects.instance;
    // With nothing in flight, the GL state changes are skipped.
    boolean none = flights.pending.isEmpty() && (lasers == null || lasers.active.isEmpty());
    if (none || shapeRenderer == null) {
      return;
    }
    ScenarioHost.gl.glEnable(GL20.GL_BLEND);
    ScenarioHost.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    shapeRenderer.setProjectionMatrix(projection);
    shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
    flights.render(shapeRenderer, bounds.height);
    if (lasers != null) {
      // The laser list is iterated under its own lock.
      synchronized (lasers.active) {
        for (LaserEffects.Laser laser : lasers.active) {
          float fade = 1.0F - laser.progress();
          float x = laser.x;
          // Laser y counts in grid rows and is flipped to world y.
          float y = bounds.height - laser.y;
          // A beam straight down from above the view onto the cell, with a glow where it hits.
          shapeRenderer.setColor(0.45F, 0.9F, 1.0F, 0.8F * fade);
          // The beam is as tall as the visible world, so it reaches past the top of the view,
          // while the glow grows from 6 to 16 as the laser runs.
          shapeRenderer.rect(x - 1.5F, y, 3.0F, camera2.viewportHeight * camera2.zoom);
          shapeRenderer.setColor(0.8F, 0.97F, 1.0F, 0.6F * fade);
          shapeRenderer.circle(x, y, 6.0F + 10.0F * laser.progress(), 20);
        }
      }
    }
    shapeRenderer.end();
    ScenarioHost.gl.glDisable(GL20.GL_BLEND);
  }

  /**
   * A tap on the player's own cell (mapX, mapY) with a building chosen in the war-building column
   * (buildingType): one click toward that building there, sent as an action like every player
   * action; the world merges it into the player's structure of that kind nearby or starts one.
   */
  public final void placeBuilding(int mapX, int mapY) {
    BuildMenu.BuildingType type = buildingType;
    // With no building chosen, a type that is not a building, or a view zoomed too far out, the
    // tap does nothing.
    if (type == null || !type.isBuilding() || !canPlaceAtCurrentZoom()) {
      return;
    }
    // Fortification, then missile silo, and air defence otherwise; only the fortification is
    // reported to the tutorial.
    if (type == BuildMenu.BuildingType.FORTIFICATION) {
      performAction(new ClickFortifyAction(0, playerCountryId, mapX, mapY, 1));
      TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.HOLD_MAP, "warbuild_fortification");
    } else if (type == BuildMenu.BuildingType.MISSILE_SILO) {
      performAction(new ClickBuildSiloAction(0, playerCountryId, mapX, mapY, 1));
    } else {
      performAction(new ClickBuildAirDefenseAction(0, playerCountryId, mapX, mapY, 1));
    }
  }

  /**
   * A ready missile silo of the player, the one with the most launches left; null when there is
   * none.
   */
  public final WarManager.Launcher findReadyLauncher() {
    WarManager wars = mapData;
    if (wars == null || playerCountryId == -1) {
      return null;
    }
    WarManager.Launcher best = null;
    // On a tie the earlier silo in list order stays.
    for (WarManager.Launcher launcher : wars.clickMarkersFallback) {
      if (launcher.ownerColorKey == playerCountryId && launcher.isReady()
          && (best == null || launcher.getLaunchesRemaining() > best.getLaunchesRemaining())) {
        best = launcher;
      }
    }
    return best;
  }

  /**
   * Launches one warhead of the player from launcher to the grid cell (targetX, targetY) of
   * country targetId. The launch goes through the action queue like every player action, so in
   * multiplayer it reaches the host; LaunchNukeAction spends the warhead and the silo's launch.
   */
  public final void launchNuke(WarManager.Launcher launcher, int targetX, int targetY, int targetId) {
    if (launcher == null) {
      return;
    }
    performAction(new LaunchNukeAction(0, launcher.x, launcher.y, targetX, targetY, playerCountryId, targetId));
    showToast(LanguageManager.getString("nuke_launched"));
  }

  /**
   * A mass strike on country targetId: war is declared first if needed, then one shot per
   * warhead (at most MAX_SALVO) is queued at cells spread over the target, SALVO_INTERVAL seconds
   * apart. firePendingShots fires them from whichever silo is ready.
   */
  public final void launchNukeSalvo(Country player, int targetId, CellInfo target) {
    if (player == null || target == null || mapData == null) {
      return;
    }
    // The salvo checks the war with isActiveAt and declares one if needed before any shot is
    // queued.
    if (targetId != playerCountryId && !mapData.isActiveAt(playerCountryId, targetId)) {
      performAction(new DeclareWarAction(0, playerCountryId, targetId));
    }
    // Shots are limited by the warheads at queue time, and firePendingShots checks the stock again
    // as each one fires.
    int shots = (int) Math.min(player.nuclearWeapons, MAX_SALVO);
    // fadeAlpha is the queue's clock, so shots added to a running queue count from now.
    float start = pendingActions.isEmpty() ? 0.0F : fadeAlpha;
    int queued = 0;
    for (int i = 0; i < shots; i++) {
      int[] cell = pickSpreadTarget(targetId);
      // When the target owns no cell any more, queuing stops.
      if (cell == null) {
        break;
      }
      ShotRequest shot = new ShotRequest();
      shot.tileX = cell[0];
      shot.owned = cell[1];
      shot.armies = targetId;
      // Example: three warheads on an idle queue fire at 0, 0.4 and 0.8 s; added while the clock
      // reads 1.2, they fire at 1.2, 1.6 and 2.0.
      shot.delay = start + i * SALVO_INTERVAL;
      pendingActions.add(shot);
      queued++;
    }
    if (queued > 0) {
      showToast(LanguageManager.getString("nuke_launched"));
    }
  }

  /**
   * A random grid cell (x, row) owned by the country, so repeated picks spread over its land;
   * null when it owns none.
   */
  public final int[] pickSpreadTarget(int countryId) {
    WarManager wars = mapData;
    if (wars == null || wars.ownerGrid2 == null || countryId == -1) {
      return null;
    }
    int[][] owner = wars.ownerGrid2;
    int h = owner.length;
    if (h == 0) {
      return null;
    }
    int w = owner[0].length;
    // Up to 200 random cells are tried, and a hit returns at once.
    for (int tries = 0; tries < SPREAD_TRIES; tries++) {
      int x = MathUtils.random(w - 1);
      int y = MathUtils.random(h - 1);
      if (owner[y][x] == countryId) {
        return new int[]{x, y};
      }
    }
    // A small country is rarely hit at random: scan the rows from a random one instead.
    int startRow = MathUtils.random(h - 1);
    // The scan wraps around from the random row and takes the first owned cell of the first row
    // that has one.
    for (int i = 0; i < h; i++) {
      int y = (startRow + i) % h;
      for (int x = 0; x < w; x++) {
        if (owner[y][x] == countryId) {
          return new int[]{x, y};
        }
      }
    }
    return null;
  }

  /**
   * Flies the camera to a war (from the military panel): to the defender's centre, or the
   * attacker's when the defender has none.
   */
  public final void focusWar(WarManager.War war) {
    if (war == null || mapData == null || camera2 == null) {
      return;
    }
    float[] centre = war.to != null ? (float[]) mapData.centroids.get(war.to.id) : null;
    if (centre == null && war.from != null) {
      centre = (float[]) mapData.centroids.get(war.from.id);
    }
    if (centre == null) {
      return;
    }
    // Centres are in grid cells, rows counting down; the camera's y counts up.
    float x = centre[0];
    float y = bounds.height - centre[1];
    // With a controller the camera flies to the point. Without one it jumps there, and the anchor
    // moves along so the easing keeps it in place.
    if (cameraController != null) {
      cameraController.targetX = x;
      cameraController.targetY = y;
      cameraController.flyProgress = 0.0F;
      cameraController.flying = true;
    } else {
      camera2.position.set(x, y, 0.0F);
      anchorPoint.set(x, y);
    }
  }
}
