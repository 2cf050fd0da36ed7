package app.war;

import app.ui.AllianceMenu;
import app.ui.AllianceRequestDialog;
import app.ui.ConfirmDialog;
import app.ui.CountrySelectPanel;
import app.ui.CountryStatisticsPanel;
import app.ui.CrisisDialog;
import app.ui.DiplomacyPanel;
import app.ui.EpidemicEndPanel;
import app.ui.EpidemicStartPanel;
import app.ui.EpidemicWarningDialog;
import app.ui.EpochDialog;
import app.ui.EventDialog;
import app.ui.EventPanel;
import app.ui.FormablesPanel;
import app.ui.GameEndDialog;
import app.ui.GovernmentScreen;
import app.ui.MilitaryPanel;
import app.ui.MissionEventDialog;
import app.ui.MissionResultDialog;
import app.ui.Panel;
import app.ui.PauseMenuScreen;
import app.ui.PeaceConferencePanel;
import app.ui.ReleasePanel;
import app.ui.ResearchPanel;
import app.ui.SettingsScreen;
import app.ui.TimingBar;
import app.ui.TradePanel;
import app.ui.UltimatumDialog;
import app.ui.WarDeclarationPanel;
import app.ui.WarReportWindow;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import core.BaseScreen;
import core.InputRouter;
import game.country.TutorialOverlay;
import geom.CameraPosition;
import geom.Point2;
import geom.Point22;
import gfx.Camera;
import viewport.Viewport;
import java.util.ArrayList;
import java.util.HashSet;
import map.CountryList;
import overlay.DiplomacyOverlay;
import popup.ActionsPopup;
import popup.CoatOfArmsSelector;
import render.DebugRenderer;
import render.ShaderProgram;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.LayoutConfig;
import ru.nortarex.david.cgs.menus.MenuScreen;
import sound.SoundManager;
import widget.EventNotificationWidget;
import widget.ResearchGridWidget;

/**
 * Screen that holds the game's UI components and map state as public fields. The constructor
 * creates only the value objects and counters, so every component field below stays null until it
 * is assigned.
 */
public final class GameActivity extends BaseScreen {

    public interface EditorListener {
        void onClear();

        /**
         * countryIds is a raw HashSet, so element types are not checked when it is passed in.
         */
        void onApply(HashSet countryIds);
    }

    /**
     * A short-lived visual effect that keeps its position, velocity and remaining life together.
     */
    public static final class Particle {
        public float x;
        public float y;
        public float velocityX;
        public float velocityY;
        public float life;
        public final float maxLife;
        public final float size;
        public final Color color;

        public Particle(float x, float y, float velocityX, float velocityY, float life, float size, Color color) {
            this.x = x;
            this.y = y;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.life = life;
            // maxLife keeps the starting life while life itself stays writable, so life / maxLife
            // gives the fraction left. For example, life 0.5 at creation gives 0.5 / 0.5 = 1.0,
            // and life later at 0.125 gives 0.25.
            this.maxLife = life;
            this.size = size;
            this.color = color;
        }
    }
    /**
     * Static, so one value is shared by every instance. No constructor assigns either field, so
     * both start null.
     */
    public static EventPanel eventPanel;
    public static GameActivity instance;
    public CountryList countryList;
    public HUDComponent hud;
    public AllianceMenu allianceMenu;
    public AllianceRequestDialog allianceRequestDialog;
    public ResearchGridWidget researchGridWidget;
    public CountryStatisticsPanel countryStatisticsPanel;
    public MenuScreen menuScreen;
    public CountrySelectPanel countrySelectPanel;
    public CrisisDialog crisisDialog;
    public DiplomacyPanel diplomacyPanel;
    public EpidemicEndPanel epidemicEndPanel;
    public EpidemicStartPanel epidemicStartPanel;
    public EpidemicWarningDialog epidemicWarningDialog;
    public TutorialOverlay tutorialOverlay;
    public EpochDialog epochDialog;
    public InputRouter inputRouter;
    public EventDialog eventDialog;
    public FormablesPanel formablesPanel;
    public GameEndDialog gameEndDialog;
    public GovernmentScreen governmentScreen;
    public DiplomacyOverlay diplomacyOverlay;
    public MilitaryPanel militaryPanel;
    public MissionEventDialog missionEventDialog;
    public MissionResultDialog missionResultDialog;
    public MapRenderer mapRenderer;
    public PauseMenuScreen pauseMenuScreen;
    public com.badlogic.gdx.graphics.g2d.j_2 batch;
    public PeaceConferencePanel peaceConferencePanel;
    public String screenTitle;
    public ConfirmDialog confirmDialog;
    public Camera camera;
    public ReleasePanel releasePanel;
    public SoundManager soundManager;
    public ResearchPanel researchPanel;
    public EventNotificationWidget eventNotificationWidget;
    public SettingsScreen settingsScreen;
    public LayoutConfig layoutConfig;
    public TimingBar timingBar;
    public CGSUpgradesMenu cgsUpgradesMenu;
    public TradePanel tradePanel;
    public UltimatumDialog ultimatumDialog;
    public WarDeclarationPanel warDeclarationPanel;
    public Matrix4 screenMatrix;
    public WarReportWindow warReportWindow;
    public ActionsPopup actionsPopup;
    public HintController hintController;
    public CoatOfArmsSelector coatOfArmsSelector;
    public MapPreviewWidget mapPreview;
    public Panel panel;
    public SelectionHandler selectionHandler;
    public com.badlogic.gdx.graphics.g2d.j_2 overlayBatch;
    public DebugRenderer debugRenderer;
    public ShaderProgram labelShader;
    public ShaderProgram iconShader;
    public ShaderProgram glowShader;
    public Viewport viewport;
    public EditorListener listener;
    public ShaderProgram borderShader;
    public boolean dirty = false;
    public int brushSize = 15;
    public String brushMode = "brush";
    public String drawMode = "none";
    /**
     * Final reference: empty it with clear() instead of replacing the set, so every holder of the
     * reference sees the same set.
     */
    public final HashSet selectedCountries = new HashSet<>();
    /**
     * -1 marks "none" for this and the other id and index fields below.
     */
    public int hoverIndex = -1;
    public int selectedId = -1;
    public String inputText = "";
    public float elapsedTime = 0.0F;
    public boolean dragging = false;
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;
    public float touchX = 0.0F;
    public float touchY = 0.0F;
    public int activeLayer = -1;
    public boolean mapLocked = false;
    public float fadeAlpha = 0.0F;
    public boolean isPaused = false;
    public boolean confirmBuild = true;
    public boolean nukeOverlayShown = false;
    public int focusedId = -1;
    public final HashSet dirtyRegions = new HashSet<>();
    public boolean disposed = false;
    public float zoomStart = 0.0F;
    public float zoomTarget = 0.0F;
    public int clickCount = 0;
    public int dayCount = 0;
    public int lastClickedId = -1;
    public int playerCountryId = -1;
    public int anchorIndex = -1;
    public final HashSet highlightedIds = new HashSet<>();
    /**
     * Starts at Integer.MIN_VALUE rather than -1, so before its first update it never equals the
     * -1 "none" value held by the other id fields.
     */
    public int lastHoveredId = Integer.MIN_VALUE;
    public boolean diploPending = false;
    public boolean diploLocked = false;
    public boolean filling = false;
    public boolean hasPendingProxyWar = false;
    public int aggressorCountry = -1;
    public int hoverCell = -1;
    public boolean bonusMode = false;
    public boolean clickLocked = false;
    public float pressure = 0.0F;
    public int activeGroup = -1;
    public String pendingName = null;
    public float maxScroll = 0.0F;
    public float startY = 0.0F;
    public boolean scrolling = false;
    public boolean isStatsShown = false;
    public boolean tutorialKPressDone = false;
    public float zoomVelocity = 0.0F;
    /**
     * Starts at 1.0, which lies inside the range minZoom 0.1 to maxZoom 2.0 set below.
     */
    public float zoom = 1.0F;
    public float minZoom = 0.1F;
    public float maxZoom = 2.0F;
    public final float cellSize;
    /**
     * These final geometry, colour and matrix objects are allocated once per instance. Update them
     * in place; they cannot be reassigned.
     */
    public final Point2 cameraTarget;
    public final Point2 dragVelocity;
    public final Point2 anchorPoint;
    public boolean tutorialEventDone;
    public final CameraPosition bounds;
    public final Point22 cursorPosition;
    public final Color borderColor;
    public final Color highlightColor;
    public final Color fillColor;
    public final Matrix4 modelMatrix;
    /**
     * Fixed 20-float scratch array created once. Writers overwrite its contents rather than
     * allocate a new one.
     */
    public final float[] vertexBuffer;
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
    public MenuScreen.Tab selectedMenuTab;
    public float panelScroll;
    public float panelScrollTarget;
    public boolean epidemicWarningShown;
    public int focusRow;
    public int focusCol;
    public final ArrayList pendingActions;
    public float pendingActionTimer;

    public GameActivity() {
        cellSize = 0.064F;
        cameraTarget = new Point2();
        dragVelocity = new Point2();
        anchorPoint = new Point2();
        new Point2();
        tutorialEventDone = false;
        bounds = new CameraPosition();
        cursorPosition = new Point22();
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
        // -1 here and in focusRow and focusCol means no orbit, angle or cell is chosen yet.
        cgsLayoutOrbit = -1;
        cgsLayoutAngle = -1;
        // The menu opens on the fortification tab until another tab is selected.
        selectedMenuTab = MenuScreen.Tab.FORTIFICATION;
        panelScroll = 0.0F;
        panelScrollTarget = 0.0F;
        epidemicWarningShown = false;
        focusRow = -1;
        focusCol = -1;
        pendingActions = new ArrayList<>();
        pendingActionTimer = 0.0F;
    }
}
