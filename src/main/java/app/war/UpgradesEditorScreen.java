/*
 * Keeps all of the editor's state in public fields that UpgradesEditorInputHandler and the value
 * callbacks read and write; this class loads and saves the config, lays out the controls and draws
 * them. The constructor loads the config first, because the country list, the layout and the tree
 * scale all read upgradesConfig. layoutMain computes every rectangle and scroll range, and the
 * draw methods and the hit tests use that same geometry, so a change to one formula must be
 * matched in the other. render decays a list fling, re-measures two scroll ranges, then draws the
 * top bar, the active view, the side buttons, the open overlays in a fixed order and both dialog
 * kinds on top. While a country is chosen, findUpgrade prefers that country's override map, which
 * copyUpgradesToCountry fills with copies of the common upgrades.
 */
package app.war;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.util.GlClear;
import app.util.LayoutUtil;
import app.util.MathUtil;
import game.country.GovernmentForm;
import game.country.LanguageManager;
import game.country.ResourceEconomy;
import game.country.TechTree;
import game.country.TechTree.ResourceCost;
import game.country.TechTree.Upgrade;
import game.country.Technology;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu.UpgradeType;

/**
 * The upgrades and technology editor of one scenario, opened from the editors' list
 * ({@link Ruleset}). It edits the scenario's {@code upgrades_config.json} in the form the game
 * loads it ({@link TechTree} read with libGDX {@link Json} by GameManager): the common upgrade
 * table, per-country upgrade overrides, the custom resources, the technology tree, and the
 * starting upgrade levels and technologies of each country.
 *
 * <p>Two views: the upgrade list (view 0), where tapping a row opens its edit buttons, and the
 * technology tree (view 1), one epoch ring at a time, with a detail panel for the selected
 * technology. Overlays (country list, resource list and editor, category and resource pickers,
 * the selection list of a technology) sit over both. {@link UpgradesEditorInputHandler} drives
 * everything; the value callbacks of this package change the edited objects.
 *
 * <p>The first save keeps the scenario's previous config as {@code upgrades_config_backup.json}
 * (the defaults when it had none), which Revert restores.
 *
 * <p>All layout values are screen pixels counted downward from the top-left corner.
 */
public final class UpgradesEditorScreen extends ScreenAdapter {

    /**
     * Log tag for every ScenarioHost.log call of this screen: loading, saving and reading the
     * country files.
     */
    private static final String TAG = "UpgradesEditorScreen";
    /**
     * Both names are appended to prefs.folder, so they are paths relative to the scenario's
     * folder.
     */
    private static final String CONFIG_FILE = "upgrades_config.json";
    private static final String BACKUP_FILE = "upgrades_config_backup.json";

    /** Upgrade categories, as the in-game upgrades menu groups them. */
    public static final String[] CATEGORIES = {"economy", "infrastructure", "projects", "military"};
    /**
     * Index i of CATEGORIES, CATEGORY_KEYS and CATEGORY_NAMES describes the same category, so the
     * three arrays must keep the same length and order: categoryLabel looks up the translation key
     * and the fallback by the index found in CATEGORIES.
     */
    private static final String[] CATEGORY_KEYS = {"upg_eco", "upg_infra", "upg_projects", "upg_mil"};
    private static final String[] CATEGORY_NAMES = {"Economy", "Infrastructure", "Projects", "Military"};

    /** Buttons of an opened upgrade row; the id is the column handed to handleButtonClick. */
    public static final int BTN_BASE_COST = 0, BTN_GROWTH = 1, BTN_MULTIPLIER = 2, BTN_CATEGORY = 3,
            BTN_COSTS = 4, BTN_PRODUCTION = 5, BTN_CONSUMPTION = 6, BTN_STARTING = 7, BTN_DELETE = 8;

    /** Buttons of the technology detail panel, as hitTestDetailButtons returns them. */
    public static final int DETAIL_RADIUS = 20, DETAIL_ANGLE = 21, DETAIL_SCIENCE = 22, DETAIL_MIN_YEAR = 23,
            DETAIL_BRANCH = 24, DETAIL_PREREQUISITES = 25, DETAIL_UNLOCKS = 26, DETAIL_FORBIDDEN = 27,
            DETAIL_ALLOWED = 28, DETAIL_STARTING = 29, DETAIL_DELETE = 30, DETAIL_CLOSE = 31, DETAIL_EPOCH = 32;

    /**
     * Number of epoch rings and tiles. selectedEpoch and every epoch label index are clamped to
     * 0..EPOCHS-1, so EPOCH_NAMES must hold at least this many entries.
     */
    private static final int EPOCHS = 5;
    public static final String[] EPOCH_NAMES = {"I", "II", "III", "IV", "V"};

    /**
     * The palette is shared and static; button() lightens a hovered face in tmpColor instead of
     * changing these instances, so they keep their values across frames.
     */
    private static final Color BACKGROUND = new Color(0.07f, 0.08f, 0.11f, 1f);
    private static final Color LIST_FILL = new Color(0.12f, 0.13f, 0.17f, 0.95f);
    private static final Color LIST_BORDER = new Color(0.40f, 0.35f, 0.30f, 1f);
    private static final Color ROW_FILL = new Color(0.19f, 0.20f, 0.25f, 1f);
    private static final Color ROW_HOVER = new Color(0.25f, 0.27f, 0.33f, 1f);
    private static final Color ROW_SELECTED = new Color(0.30f, 0.27f, 0.16f, 1f);
    private static final Color ROW_PRESSED = new Color(0.34f, 0.31f, 0.20f, 1f);
    private static final Color ROW_TEXT = new Color(0.93f, 0.91f, 0.86f, 1f);
    private static final Color ROW_MUTED = new Color(0.65f, 0.64f, 0.60f, 1f);
    private static final Color OVERRIDE_TEXT = new Color(0.95f, 0.75f, 0.30f, 1f);
    private static final Color DIM = new Color(0f, 0f, 0f, 0.55f);
    private static final Color BUTTON = new Color(0.17f, 0.44f, 0.65f, 1f);
    private static final Color BUTTON_ALT = new Color(0.34f, 0.38f, 0.30f, 1f);
    private static final Color BUTTON_OK = new Color(0.16f, 0.52f, 0.20f, 1f);
    private static final Color BUTTON_DANGER = new Color(0.70f, 0.15f, 0.12f, 1f);
    private static final Color BUTTON_OFF = new Color(0.30f, 0.30f, 0.30f, 1f);
    private static final Color TAB_ACTIVE = new Color(0.60f, 0.43f, 0.00f, 1f);
    private static final Color GRAPH_FILL = new Color(0.09f, 0.10f, 0.14f, 1f);
    /**
     * Dots of the epoch ring; the low alpha keeps the ring behind the links and nodes.
     */
    private static final Color RING = new Color(1f, 1f, 1f, 0.12f);
    /**
     * Dots of the prerequisite links between two technologies of the shown epoch.
     */
    private static final Color EDGE = new Color(0.85f, 0.85f, 0.80f, 0.55f);
    private static final Color NODE_BORDER = new Color(0.05f, 0.05f, 0.05f, 1f);
    private static final Color NODE_SELECTED = new Color(1f, 1f, 1f, 1f);
    /**
     * Fill of a checked box: the switches of the resource editor, the items of the selection
     * dialog and the starting mark on a tree node.
     */
    private static final Color CHECK_FILL = new Color(0.16f, 0.52f, 0.20f, 1f);

    // ---- Owner and scenario ----

    /** The application; {@code refresh()} goes back to the editors' list. */
    public final GameContext game;
    /** The scenario being edited; its folder holds the config file. */
    public final ScenarioData prefs;
    /**
     * The application's batch, taken from game; this class does not dispose it.
     */
    public final SpriteBatch batch;
    /**
     * Orthographic matrix with y pointing down, rebuilt by updateProjection on construction and on
     * every resize.
     */
    private final Matrix4 projection = new Matrix4();

    // ---- Edited data ----

    /** The config being edited, saved as upgrades_config.json. */
    public TechTree upgradesConfig;
    /** Tag of the country whose overrides are edited; null edits the common config. */
    public String targetCountry;
    /** Upgrade ids of the list, in display order (category, then id). */
    public final List<String> upgradeNames = new ArrayList<>();
    /** Id of the upgrade of the opened row (or of the last row button used); null for none. */
    public String selectedUpgrade;
    /** The "common config" entry (id null) and one entry per country of the scenario. */
    public final List<CountryEntry> countryEntries = new ArrayList<>();

    // ---- Dialogs ----

    public final TextInputDialog dialogs = new TextInputDialog();
    /**
     * Used for the delete confirmation of an upgrade. render updates and draws both dialog objects
     * after every overlay, so they appear on top of everything.
     */
    public final ConfirmDialog confirmDialogs = new ConfirmDialog();

    // ---- View state ----

    /** 0: upgrade list, 1: technology tree. */
    public int viewMode;
    /** Row of the opened upgrade in upgradeNames, -1 for none. */
    public int selectedUpgradeRow = -1;
    /**
     * scrollOffset is how many pixels the upgrade list is moved up; layoutMain and the fling step
     * in render keep it inside 0..scrollMax. scrollVelocity is in pixels per second, since render
     * multiplies it by the frame time.
     */
    public float scrollOffset, scrollMax, scrollVelocity, scrollStart;
    public boolean scrollDragging;
    public int touchStartY;
    /**
     * Upgrade row under the press; drawUpgradeList paints the header in ROW_PRESSED only when
     * pressedColumn is -2 as well.
     */
    public int pressedRow = -1;
    /** Button pressed in the opened row; -2 is the row header, -1 nothing. */
    public int pressedColumn = -1;
    /**
     * hoveredColumn is compared with the BTN_ button ids, not with button positions, by
     * drawRowButtons.
     */
    public int hoveredRow = -1, hoveredColumn = -1;

    /** Epoch ring shown in the tree, 0 to 4. */
    public int selectedEpoch;
    /** Technology of the detail panel; null closes the panel. */
    public Technology selectedTech;
    /**
     * Scales the ring radii and the node boxes alike; node labels are only drawn at 0.7 and above.
     */
    public float treeZoom = 1f;
    /** Pan of the ring centre from the graph centre, in pixels. */
    public float treeOffsetX, treeOffsetY;
    /**
     * Pan state of the tree; only treeOffsetX and treeOffsetY are read by the drawing code here.
     */
    public boolean panningTree;
    public float lastPanX, lastPanY;
    /**
     * techScroll moves the rows of the detail panel; render and layoutMain keep it inside
     * 0..techScrollMax.
     */
    public float techScroll, techScrollMax, techScrollStart;
    public boolean draggingTech;
    /** Start of a press in the detail panel; 0 while none is going on. */
    public int dragStartY;
    /**
     * Hold DETAIL_ ids (20 to 32) or -1, compared by drawTechDetail with the id of each row and of
     * the close button.
     */
    public int pressedDetailButton = -1, hoveredDetailButton = -1;

    // ---- Main layout ----

    public int leftPanelX, leftPanelY, leftPanelW, leftPanelH;
    /**
     * The tree area is the same rectangle as the upgrade list panel; layoutMain copies it.
     */
    public int graphX, graphY, graphWidth, graphHeight;
    /**
     * Detail panel at the right edge of the graph, below the epoch tiles.
     */
    public int detailX, detailY, detailWidth, detailHeight;
    /** Height of an upgrade row header; an opened row adds its button area below it. */
    public int rowHeight;
    /**
     * Sizes of the list rows, the opened row's button grid and the detail rows; set only by
     * layoutMain and shared by the draw code and the hit tests.
     */
    private int rowGap, rowButtonH, rowButtonGap, rowButtonCols, rowButtonW, expandedHeight, detailRowH, detailHeaderH;
    /**
     * Size and spacing of the five epoch tiles along the top of the graph.
     */
    private int epochTile, epochGap;

    /**
     * Rectangles of the top and side controls as x, y, width, height, filled from the slots of
     * layoutMain.
     */
    public int tabUpgradesX, tabUpgradesY, tabUpgradesW, tabUpgradesH;
    public int tabTechX, tabTechY, tabTechW, tabTechH;
    public int selectCountryX, selectCountryY, selectCountryW, selectCountryH;
    public int useCommonX, useCommonY, useCommonW, useCommonH;
    public int revertX, revertY, revertW, revertH;
    public int addUpgradeX, addUpgradeY, addUpgradeW, addUpgradeH;
    public int addResourceX, addResourceY, addResourceW, addResourceH;
    public int addTechX, addTechY, addTechW, addTechH;
    public int saveX, saveY, saveW, saveH;
    public int backX, backY, backW, backH;

    /**
     * Press and hover flags of the top and side controls; in this class only the draw methods read
     * them, to sink or lighten each button.
     */
    public boolean pressSelectCountry, pressUseCommon, pressRevert, pressTabUpgrades, pressTabTech;
    public boolean pressAddUpgrade, pressAddResource, pressAddTech, pressSave, pressBack;
    public boolean hoverSelectCountry, hoverUseCommon, hoverRevert, hoverTabUpgrades, hoverTabTech;
    public boolean hoverAddUpgrade, hoverAddResource, hoverAddTech, hoverSave, hoverBack;

    // ---- Country dialog ----

    public boolean countryDialogOpen;
    /**
     * List area of the country dialog inside its centred panel.
     */
    public int countryListX, countryListY, countryListW, countryListH;
    public int countryCloseX, countryCloseY, countryCloseW, countryCloseH;
    /**
     * countryScrollMax is measured again by render each frame while the dialog is open, from the
     * entry count and 40 dp rows.
     */
    public float countryScroll, countryScrollMax, countryScrollStart;
    public boolean countryDragging;
    public int countryDragStartY;
    public int pressedCountryRow = -1, hoveredCountryRow = -1;
    public boolean pressCountryClose, hoverCountryClose;
    /**
     * Centred panel of the country dialog; window() draws it.
     */
    private int countryPanelX, countryPanelY, countryPanelW, countryPanelH;

    // ---- Resource list of the selected upgrade ----

    /** Which map of the upgrade the resource list and editor show: 0 costs, 1 production, 2 consumption. */
    public int resourceMode;
    /**
     * Rows of the resource list come from resourceKeys, so row i is the i-th sorted resource name
     * of the map that resourceMode picks.
     */
    public boolean resourceListOpen;
    public int resourceListX, resourceListY, resourceListW, resourceListH;
    public float resourceListScroll, resourceListScrollMax, resourceListScrollStart;
    public boolean resourceListDragging;
    public int resourceListDragStartY;
    /**
     * pressedResourceCol uses the values of hitTestResourceButtons: 0 for the row itself, 1 for
     * its delete button.
     */
    public int pressedResourceRow = -1, pressedResourceCol = -1;
    public int hoveredResourceRow = -1, hoveredResourceCol = -1;
    /**
     * Close sits left of the panel centre and Add right of it, in the panel's footer.
     */
    public int closeBtnX, closeBtnY, closeBtnW, closeBtnH;
    public int addBtnX, addBtnY, addBtnW, addBtnH;
    public boolean pressCloseBtn, pressAddBtn, hoverCloseBtn, hoverAddBtn;
    /**
     * resourceRowH is 40 dp; drawResourceList, resourceRowAt and hitTestResourceButtons all step
     * by it.
     */
    private int resListPanelX, resListPanelY, resListPanelW, resListPanelH, resourceRowH;

    // ---- Resource editor ----

    public boolean resourceEditorOpen;
    /** True while a new resource is being added (its name can be picked), false when editing one. */
    public boolean addingResource;
    /**
     * Name shown on the resource button of the editor; "-" is shown while it is null.
     */
    public String editedResourceName;
    /** Copy of the edited entry; Save puts it (or its amount) into the upgrade. */
    public ResourceCost editedResource;
    /**
     * Value fields of the resource editor, from 45% of the panel width to 14 dp before its right
     * edge.
     */
    public int resourceNameX, resourceNameY, resourceNameW, resourceNameH;
    public int resourceAmountX, resourceAmountY, resourceAmountW, resourceAmountH;
    /**
     * The two switch rows are placed even when resourceMode is 1 or 2, but drawResourceEditor only
     * draws them for costs.
     */
    public int scaleRowX, scaleRowY, scaleRowW, scaleRowH;
    public int useRowX, useRowY, useRowW, useRowH;
    public int resSaveX, resSaveY, resSaveW, resSaveH;
    public int resCancelX, resCancelY, resCancelW, resCancelH;
    /**
     * Press and hover flags of the editor's fields, switches and buttons; the name button only
     * shows them while addingResource is true.
     */
    public boolean pressResourceName, pressAmount, pressScaleToggle, pressUseToggle, pressResSave, pressResCancel;
    public boolean hoverResourceName, hoverAmount, hoverScaleToggle, hoverUseToggle, hoverResSave, hoverResCancel;
    private int resEditPanelX, resEditPanelY, resEditPanelW, resEditPanelH;

    // ---- Resource picker ----

    public boolean resourcePickerOpen;
    /** Resource names offered by the picker. */
    public final List<String> resourceOptions = new ArrayList<>();
    /**
     * List area of the resource picker; its options are 36 dp rows.
     */
    public int resourcePickerX, resourcePickerY, resourcePickerW, resourcePickerH;
    public float resourcePickerScroll, resourcePickerScrollMax, resourcePickerScrollStart;
    public boolean resourcePickerDragging;
    public int resourcePickerDragStartY;
    public int pressedResourceOption = -1, hoveredResourceOption = -1;
    public int pickerCloseX, pickerCloseY, pickerCloseW, pickerCloseH;
    public boolean pressPickerClose, hoverPickerClose;
    private int pickerPanelX, pickerPanelY, pickerPanelW, pickerPanelH;

    // ---- Category picker ----

    public boolean categoryPickerOpen;
    /**
     * Category list of the picker; its height always fits the four categories, so it has no
     * scrolling.
     */
    public int categoryListX, categoryListY, categoryListW, categoryListH;
    public int categoryCloseX, categoryCloseY, categoryCloseW, categoryCloseH;
    public int pressedCategory = -1, hoveredCategory = -1;
    public boolean pressCategoryClose, hoverCategoryClose;
    private int categoryPanelX, categoryPanelY, categoryPanelW, categoryPanelH;

    // ---- Selection dialog of a technology's lists ----

    public boolean selectionDialogOpen;
    /** What the selection dialog edits: 0 prerequisites, 1 unlocked upgrades, 2 forbidden, 3 allowed countries. */
    public int techMode;
    /** Id of the technology the selection dialog edits. */
    public String techModeId;
    /**
     * Built by setTechMode with one entry per option; checked marks whether the option is already
     * in the technology's list.
     */
    public final List<ListEntry> dialogItems = new ArrayList<>();
    /**
     * List area of the selection dialog; itemScroll stays inside 0..itemScrollMax, both measured
     * by layoutMain.
     */
    public int listX, listY, listWidth, listHeight;
    public float itemScroll, itemScrollMax;
    public boolean itemPressed;
    public int pressedItem = -1;
    /** Item under the pointer, -1 for none. */
    public int selectedItem = -1;
    /**
     * OK sits right of the panel centre and Cancel left of it, in the footer.
     */
    public int okBtnX, okBtnY, okBtnW, okBtnH;
    public int selectionCancelX, selectionCancelY, selectionCancelW, selectionCancelH;
    public boolean pressPrimary, pressCancel, hoverPrimary, hoverCancel;
    /**
     * itemHeight is 36 dp; drawSelectionDialog and listIndexAt both step by it.
     */
    private int selectionPanelX, selectionPanelY, selectionPanelW, selectionPanelH, itemHeight;

    // ---- Tree drawing ----

    /** Pixels per radius unit at zoom 1, chosen so the shown epoch ring fits the graph. */
    private float treeUnit = 1f;
    /** Technologies by id, rebuilt by computeTechPositions. */
    private final Map<String, Technology> techById = new HashMap<>();
    /** Prerequisite links inside one epoch: {prerequisite, technology}. */
    private final List<Technology[]> techEdges = new ArrayList<>();

    /**
     * Scratch colour for the lightened face of a hovered button, so no palette constant is
     * changed.
     */
    private final Color tmpColor = new Color();

    /** A checkable line of the selection dialog. */
    public static final class ListEntry {
        /** The value stored in the technology's list when checked. */
        public final String id;
        /**
         * Text of the row; for technologies it starts with the epoch numeral, for countries it is
         * their "TAG - Name" entry.
         */
        public final String label;
        /**
         * Drawn as a filled box with white text when set; the only mutable field of the entry.
         */
        public boolean checked;

        /**
         * Entries are created only by setTechMode.
         */
        public ListEntry(String id, String label, boolean checked) {
            this.id = id;
            this.label = label;
            this.checked = checked;
        }
    }

    /** A line of the country dialog: a country tag, or null for the common config. */
    public static final class CountryEntry {
        /**
         * Country tag as written in the files or the config, or null for the common-config line.
         */
        public final String id;
        /**
         * "TAG - Name" when country_names.txt names the tag, otherwise the tag itself.
         */
        public final String name;

        public CountryEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A point on screen; the tree positions are handed out as these. */
    public static class Point2 extends Vector2 {
        /**
         * Empty point at the origin.
         */
        public Point2() {
        }

        /**
         * Point at the given screen coordinates, counted downward from the top.
         */
        public Point2(float x, float y) {
            super(x, y);
        }
    }

    /**
     * The order of these calls matters: loadCountries reads upgradesConfig.countryUpgrades to add
     * tags only the config knows, and layoutMain reaches upgradesConfig through rowButtons,
     * resourceKeys and updateTreeUnit, so the config must be loaded before both.
     */
    public UpgradesEditorScreen(GameContext game, ScenarioData prefs) {
        this.game = game;
        this.prefs = prefs;
        this.batch = game.batch;
        loadConfig();
        loadCountries();
        updateProjection();
        layoutMain();
    }

    // ------------------------------------------------------------------------------------------
    // Screen life cycle
    // ------------------------------------------------------------------------------------------

    @Override
    public void show() {
        // Lays out again in case the size changed while another screen was shown, then installs a
        // fresh input handler for this screen each time it is shown.
        layoutMain();
        ScenarioHost.input.setInputProcessor(new UpgradesEditorInputHandler(this));
    }

    @Override
    public void resize(int width, int height) {
        // sw() and sh() prefer these shared values, so they are set before layoutMain runs.
        Ui.screenWidth = width;
        Ui.screenHeight = height;
        updateProjection();
        layoutMain();
    }

    /**
     * Uses the graphics size directly, while layoutMain works from sw() and sh().
     */
    private void updateProjection() {
        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        // Bottom h, top 0: y counts downward, as every layout value here does.
        projection.setToOrtho(0f, w, h, 0f, 0f, 1f);
    }

    @Override
    public void render(float delta) {
        // Both dialog objects are advanced every frame, whether or not one of them is showing.
        dialogs.update(delta);
        confirmDialogs.update(delta);

        // A fling keeps the list moving, slowing by e^(-6 t).
        if (!scrollDragging && Math.abs(scrollVelocity) > 0.1f) {
            // With 600 px/s at 60 frames per second, a frame moves the list 10 px and leaves the
            // speed at about 543 px/s; the fling stops once the speed is 0.1 px/s or less, and the
            // clamp stops it at either end.
            scrollOffset = Math.max(0f, Math.min(scrollMax, scrollOffset + scrollVelocity * delta));
            scrollVelocity = (float) (Math.exp(-6.0 * delta) * scrollVelocity);
        }
        if (countryDialogOpen) {
            // The handler resets the range when the dialog opens; it is measured here.
            countryScrollMax = Math.max(0, countryEntries.size() * rowHeightOf(40) - countryListH);
            // The scroll position is clamped after the range is measured, so a shrunken list never
            // leaves the view past its end.
            countryScroll = Math.max(0f, Math.min(countryScrollMax, countryScroll));
        }
        // The tree scale and the detail scroll range are measured each frame while the tree is
        // shown, so they follow epoch changes and selection changes made between layouts.
        if (viewMode == 1) {
            updateTreeUnit();
            // For example, 12 rows of 40 dp plus 8 dp make 488 dp of content; with a 400 dp panel
            // minus its 48 dp header, 136 dp can be scrolled.
            techScrollMax = Math.max(0, detailRows().size() * detailRowH + Ui.dp(8) - (detailHeight - detailHeaderH));
            techScroll = Math.max(0f, Math.min(techScrollMax, techScroll));
        }

        // The background is cleared before the batch starts, with the projection set first so
        // every draw below uses y-down screen pixels.
        GlClear.clear(BACKGROUND);
        batch.setProjectionMatrix(projection);
        batch.begin();
        batch.setColor(Color.WHITE);
        // The shared fonts are reset to scale 1, so whatever scale another screen left does not
        // change the text size or the ellipsis widths here.
        resetFonts();

        // Drawing order is stacking order: the views first, then the side buttons, then the
        // overlays, whose window() dims everything drawn before them.
        drawTopBar();
        if (viewMode == 0) {
            drawUpgradeList();
        } else {
            drawTechTree();
        }
        drawSideButtons();

        // When several overlays are open, the later one in this order is drawn over the earlier
        // ones.
        if (countryDialogOpen) drawCountryDialog();
        if (resourceListOpen) drawResourceList();
        if (resourceEditorOpen) drawResourceEditor();
        if (categoryPickerOpen) drawCategoryPicker();
        if (resourcePickerOpen) drawResourcePicker();
        if (selectionDialogOpen) drawSelectionDialog();

        // The confirm dialog, then the text prompt, so a text prompt sits over a confirmation.
        confirmDialogs.draw(batch);
        dialogs.render(batch);
        // The batch colour is reset to white before ending, so a tint left by the last draw does
        // not carry into the next user of the shared batch.
        batch.setColor(Color.WHITE);
        batch.end();
    }

    // ------------------------------------------------------------------------------------------
    // Config file
    // ------------------------------------------------------------------------------------------

    private static Json newJson() {
        // Reading and saving share this setup, so a file this editor writes reads back the same
        // way.
        Json json = new Json();
        // The game reads the file with a Json set up the same way.
        GovernmentForm.registerSerializer(json);
        // Fields of the file that TechTree does not declare are skipped instead of failing the
        // load.
        json.setIgnoreUnknownFields(true);
        // Output in standard JSON, names quoted, rather than libGDX's shorter form.
        json.setOutputType(JsonWriter.OutputType.json);
        return json;
    }

    /**
     * Reads the scenario's upgrades_config.json (the defaults when there is none or it cannot be
     * read), fills what the game would take from its defaults, and rebuilds the list and tree.
     */
    public void loadConfig() {
        // Stays null when the file is missing or unreadable, which selects the defaults below.
        TechTree loaded = null;
        try {
            // The config is looked up through ScenarioHost.findScenario, the same lookup
            // saveConfig uses to find the previous file for the backup.
            FileHandle file = ScenarioHost.findScenario(prefs.folder + CONFIG_FILE);
            if (file.exists()) {
                // A malformed file throws here; the catch below logs it and the defaults are used
                // instead.
                loaded = newJson().fromJson(TechTree.class, file);
                ScenarioHost.log.log(TAG, "Loaded config from " + file.path());
            }
        } catch (Exception e) {
            ScenarioHost.log.error(TAG, "Failed to read " + CONFIG_FILE + ", using defaults", e);
            loaded = null;
        }
        // Reloading (as Revert does through this method) replaces the edited object, so references
        // to the old one held elsewhere no longer point into the config.
        upgradesConfig = loaded != null ? loaded : TechTree.createDefaults();
        // After this call the rest of the editor can put into and iterate every collection without
        // null checks.
        normalizeConfig(upgradesConfig);
        // A country the reloaded file has no overrides for goes back to the common config; one
        // that has them gets the rest of the common upgrades copied in, as when it was chosen.
        if (targetCountry != null) {
            if (upgradesConfig.countryUpgrades.containsKey(targetCountry)) copyUpgradesToCountry();
            else targetCountry = null;
        }
        // The list and the tree are rebuilt last, since both read the normalized config and the
        // final targetCountry.
        rebuildUpgradeList();
        computeTechPositions();
    }

    /**
     * Replaces null collections by empty ones. An empty technology list makes the game load its
     * default tree, so the editor shows (and saves) that tree instead.
     */
    private static void normalizeConfig(TechTree config) {
        // Each missing collection becomes an empty mutable one, so later edits can add entries to
        // it.
        if (config.upgrades == null) config.upgrades = new HashMap<>();
        if (config.countryUpgrades == null) config.countryUpgrades = new HashMap<>();
        if (config.customResourcesList == null) config.customResourcesList = new ArrayList<>();
        if (config.startingTechnologies == null) config.startingTechnologies = new HashMap<>();
        if (config.startingUpgrades == null) config.startingUpgrades = new HashMap<>();
        if (config.technologies == null || config.technologies.isEmpty()) {
            config.technologies = TechTree.createDefaults().technologies;
        }
        // Every technology's four lists are made non-null: computeTechPositions, setTechMode and
        // drawTechDetail use them without checks.
        for (Technology t : config.technologies) {
            if (t.prerequisites == null) t.prerequisites = new ArrayList<>();
            if (t.unlockedUpgrades == null) t.unlockedUpgrades = new ArrayList<>();
            if (t.forbiddenCountries == null) t.forbiddenCountries = new ArrayList<>();
            if (t.allowedCountries == null) t.allowedCountries = new ArrayList<>();
        }
        // The common upgrades and each country's overrides get the same treatment; a null country
        // map is skipped.
        normalizeUpgrades(config.upgrades);
        for (Map<String, Upgrade> own : config.countryUpgrades.values()) {
            if (own != null) normalizeUpgrades(own);
        }
    }

    /**
     * Null entries are left in place and skipped; an upgrade without a category is set to
     * "projects", so categoryIndex sorts it at index 2 rather than after every known category.
     */
    private static void normalizeUpgrades(Map<String, Upgrade> upgrades) {
        for (Upgrade u : upgrades.values()) {
            if (u == null) continue;
            if (u.customResources == null) u.customResources = new HashMap<>();
            if (u.production == null) u.production = new HashMap<>();
            if (u.consumption == null) u.consumption = new HashMap<>();
            if (u.category == null) u.category = "projects";
        }
    }

    /**
     * Writes the config to the scenario's upgrades_config.json. The first save keeps what the
     * scenario had before as upgrades_config_backup.json (the defaults when it had no config), so
     * Revert can restore it.
     */
    public void saveConfig() {
        // Any failure in backing up or writing is caught below, and the edited config stays in
        // memory either way.
        try {
            Json json = newJson();
            FileHandle target = ScenarioHost.resolveScenario(prefs.folder + CONFIG_FILE);
            FileHandle backup = ScenarioHost.resolveScenario(prefs.folder + BACKUP_FILE);
            // The backup is written only while none exists, so later saves never replace the state
            // the scenario had before its first save.
            if (!backup.exists()) {
                // The file found by the lookup is the one about to be overwritten, so its copy is
                // the previous config.
                FileHandle previous = ScenarioHost.findScenario(prefs.folder + CONFIG_FILE);
                if (previous.exists()) {
                    previous.copyTo(backup);
                } else {
                    // The second argument false makes the write replace the file instead of
                    // appending.
                    backup.writeString(json.prettyPrint(TechTree.createDefaults()), false, "UTF-8");
                }
                ScenarioHost.log.log(TAG, "Backup written to " + backup.path());
            }
            // The whole config is written, pretty-printed, replacing the file's previous content.
            target.writeString(json.prettyPrint(upgradesConfig), false, "UTF-8");
            ScenarioHost.log.log(TAG, "Saved config to " + target.path());
        } catch (Exception e) {
            // The error is logged with its exception, and the user also gets the translated
            // message.
            ScenarioHost.log.error(TAG, "Failed to save " + CONFIG_FILE, e);
            game.showMessage(text("upgradeseditorscreen_save_failed", "Could not save the upgrades config"));
        }
    }

    /**
     * Gives the target country its own copy of every common upgrade it does not override yet, so
     * that edits made while it is chosen change only its overrides.
     */
    public void copyUpgradesToCountry() {
        // Has no effect while the common config is edited.
        if (targetCountry == null) return;
        // Keeps the method usable on a config whose country map was replaced by null after
        // normalization.
        if (upgradesConfig.countryUpgrades == null) upgradesConfig.countryUpgrades = new HashMap<>();
        Map<String, Upgrade> own = upgradesConfig.countryUpgrades.get(targetCountry);
        if (own == null) {
            own = new HashMap<>();
            upgradesConfig.countryUpgrades.put(targetCountry, own);
        }
        // Only missing ids are copied, so existing overrides keep their values. With common {a, b}
        // and own {b}, own gains a copy of a while its b stays as it was; null common entries are
        // not copied.
        for (Map.Entry<String, Upgrade> e : upgradesConfig.upgrades.entrySet()) {
            if (!own.containsKey(e.getKey()) && e.getValue() != null) {
                own.put(e.getKey(), copyOf(e.getValue()));
            }
        }
    }

    /**
     * The costs get new ResourceCost objects, so editing a country's cost cannot change the common
     * entry it was copied from.
     */
    private static Upgrade copyOf(Upgrade u) {
        Upgrade c = new Upgrade(u.baseCost, u.growthRate, u.resourceMultiplier);
        c.category = u.category;
        if (u.customResources != null) {
            for (Map.Entry<String, ResourceCost> e : u.customResources.entrySet()) {
                ResourceCost r = e.getValue();
                if (r == null) continue;
                // levelMultiplier is set after construction because the constructor used here
                // takes only the other three fields.
                ResourceCost rc = new ResourceCost(r.baseAmount, r.scaleWithLevel, r.useLevelPlusOne);
                rc.levelMultiplier = r.levelMultiplier;
                c.customResources.put(e.getKey(), rc);
            }
        }
        // The production and consumption amounts are Long values, which are immutable, so copying
        // the map entries is enough to keep the two upgrades apart.
        if (u.production != null) c.production.putAll(u.production);
        if (u.consumption != null) c.consumption.putAll(u.consumption);
        return c;
    }

    // ------------------------------------------------------------------------------------------
    // Countries of the scenario
    // ------------------------------------------------------------------------------------------

    /**
     * Fills the country dialog: the common config first, then every tag of the scenario's
     * country_tags.txt (named from country_names.txt), then tags that only the config knows.
     */
    private void loadCountries() {
        // The common-config entry is always first, at index 0 of the dialog.
        countryEntries.clear();
        countryEntries.add(new CountryEntry(null, text("upgradeseditorscreen_common_config", "Common config")));
        // A LinkedHashSet keeps the tags in file order and drops duplicate lines.
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        Map<String, String> names = new HashMap<>();
        String folder = prefs.folder;
        try {
            FileHandle tagsFile = scenarioFile(folder, "country_tags.txt");
            if (tagsFile != null) {
                for (String[] kv : keyValueLines(tagsFile)) {
                    // A line pairs a tag with a hex colour; whichever side is the colour, the
                    // other side is the tag. "ABC = #112233" and "#112233 = abc" both give ABC; a
                    // line with no colour on either side is skipped.
                    String tag = isHexColor(kv[0]) ? kv[1] : isHexColor(kv[1]) ? kv[0] : null;
                    if (tag != null && !tag.isEmpty()) tags.add(tag.toUpperCase(Locale.ROOT));
                }
            }
            FileHandle namesFile = scenarioFile(folder, "country_names.txt");
            if (namesFile != null) {
                for (String[] kv : keyValueLines(namesFile)) {
                    // Keys are uppercased the same way as the tags, so the lookup below finds
                    // names whatever their case in the file.
                    names.put(kv[0].toUpperCase(Locale.ROOT), kv[1]);
                }
            }
        } catch (Exception e) {
            // Tags and names read before the failure are kept and listed below.
            ScenarioHost.log.error(TAG, "Failed to read the scenario's countries", e);
        }
        for (String tag : tags) {
            String name = names.get(tag);
            countryEntries.add(new CountryEntry(tag, name != null ? tag + " - " + name : tag));
        }
        // Countries met only in the config file (overrides of a tag no longer on the map).
        TreeSet<String> extra = new TreeSet<>();
        // The TreeSet lists these extra tags in sorted order.
        if (upgradesConfig != null && upgradesConfig.countryUpgrades != null) {
            extra.addAll(upgradesConfig.countryUpgrades.keySet());
        }
        for (String key : extra) {
            // Compared uppercased against the map tags, but added with the spelling the config
            // uses, since that is the key of its overrides.
            if (!tags.contains(key.toUpperCase(Locale.ROOT))) countryEntries.add(new CountryEntry(key, key));
        }
    }

    /** name in the folder, else the folder-prefixed name ("1936_name"); null when neither exists. */
    private static FileHandle scenarioFile(String folder, String name) {
        // The plain name is tried first and wins when both files exist.
        FileHandle plain = ScenarioHost.findScenario(folder + name);
        if (plain.exists()) return plain;
        // For folder "scenarios/x/" the trimmed path is "scenarios/x", the prefix "x" and the
        // second lookup is "scenarios/x/x_" followed by the name.
        String trimmed = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        String prefix = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        // A folder such as "" or "/" leaves no last segment, so there is no prefixed name to try.
        if (prefix.isEmpty()) return null;
        FileHandle prefixed = ScenarioHost.findScenario(folder + prefix + "_" + name);
        return prefixed.exists() ? prefixed : null;
    }

    /** "key = value" lines of a text file, comments ("//", "#") and blank lines skipped. */
    private static List<String[]> keyValueLines(FileHandle file) {
        List<String[]> out = new ArrayList<>();
        // CR characters and byte order marks are removed before splitting, so files saved with
        // Windows line ends or a BOM still match their keys.
        String[] lines = file.readString("UTF-8").replace("\r", "").replace("\ufeff", "").split("\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
            // Only the first '=' splits: "a = b=c" gives key "a" and value "b=c"; lines with no
            // '=' are skipped.
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            out.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
        }
        return out;
    }

    /**
     * A leading '#' is optional, and six or eight hex digits in any case count as a colour.
     */
    private static boolean isHexColor(String s) {
        String h = s.startsWith("#") ? s.substring(1) : s;
        return h.matches("(?i)[0-9a-f]{6}([0-9a-f]{2})?");
    }

    // ------------------------------------------------------------------------------------------
    // Upgrades
    // ------------------------------------------------------------------------------------------

    /** The upgrade with this id: the target country's own entry first, then the common one. */
    public Upgrade findUpgrade(String id) {
        // A null id or a missing config gives null, so callers such as the overlay drawing can
        // pass selectedUpgrade unchecked.
        if (id == null || upgradesConfig == null) return null;
        if (targetCountry != null && upgradesConfig.countryUpgrades != null) {
            Map<String, Upgrade> own = upgradesConfig.countryUpgrades.get(targetCountry);
            // containsKey rather than a null check: an id the country maps to null gives null and
            // does not fall back to the common entry.
            if (own != null && own.containsKey(id)) return own.get(id);
        }
        return upgradesConfig.upgrades.get(id);
    }

    /**
     * Lists the upgrades of the common config, plus the target country's own ones, sorted by
     * category and id; the opened row follows its upgrade.
     */
    public void rebuildUpgradeList() {
        // The id of the opened row is kept so the row stays opened at the upgrade's new position
        // after sorting.
        String keep = selectedUpgradeRow >= 0 && selectedUpgradeRow < upgradeNames.size()
                ? upgradeNames.get(selectedUpgradeRow) : null;
        // The TreeSet merges ids found in both the common and the country map into one row.
        Set<String> ids = new TreeSet<>(upgradesConfig.upgrades.keySet());
        if (targetCountry != null && upgradesConfig.countryUpgrades != null) {
            Map<String, Upgrade> own = upgradesConfig.countryUpgrades.get(targetCountry);
            if (own != null) ids.addAll(own.keySet());
        }
        upgradeNames.clear();
        upgradeNames.addAll(ids);
        // Sorting goes by category index, then by id. A "farm" upgrade in economy (0) comes before
        // a "barracks" one in military (3), and unknown categories (index 4) come last; the
        // category is read through findUpgrade, so a country override's category counts.
        Collections.sort(upgradeNames, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int ca = categoryIndex(findUpgrade(a));
                int cb = categoryIndex(findUpgrade(b));
                return ca != cb ? Integer.compare(ca, cb) : a.compareTo(b);
            }
        });
        // The row is closed (-1) when its upgrade is no longer listed.
        selectedUpgradeRow = keep != null ? upgradeNames.indexOf(keep) : -1;
    }

    /**
     * The match ignores case; a null upgrade, a null category or an unknown one all get
     * CATEGORIES.length, which sorts after the known four.
     */
    private static int categoryIndex(Upgrade u) {
        if (u != null && u.category != null) {
            for (int i = 0; i < CATEGORIES.length; i++) {
                if (CATEGORIES[i].equalsIgnoreCase(u.category)) return i;
            }
        }
        return CATEGORIES.length;
    }

    /**
     * Unknown categories are shown as written, a null one as "-".
     */
    private static String categoryLabel(String category) {
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equalsIgnoreCase(category)) return text(CATEGORY_KEYS[i], CATEGORY_NAMES[i]);
        }
        return category != null ? category : "-";
    }

    /** Display name of an upgrade id: the built-in upgrade's name when it is one, else the id. */
    private static String upgradeLabel(String id) {
        // Underscores and case are ignored: "x_y" and "XY" both fold to "xy" and match the same
        // enum constant.
        String folded = id.replace("_", "").toLowerCase(Locale.ROOT);
        for (UpgradeType type : UpgradeType.values()) {
            if (type.name().replace("_", "").toLowerCase(Locale.ROOT).equals(folded)) {
                // The translation key is built from the enum constant's name, lowercased and
                // prefixed with "upg_"; the id itself is the fallback text.
                return text("upg_" + type.name().toLowerCase(Locale.ROOT), id);
            }
        }
        return id;
    }

    /** Starting level of an upgrade for the target country; 0 when none is set. */
    private int startingLevel(String upgradeId) {
        // The starting levels are keyed by the tag lowercased and trimmed; no target country, no
        // map or no entry all give 0.
        if (targetCountry == null || upgradesConfig.startingUpgrades == null) return 0;
        Map<String, Integer> levels = upgradesConfig.startingUpgrades.get(targetCountry.toLowerCase().trim());
        Integer level = levels != null ? levels.get(upgradeId) : null;
        return level != null ? level : 0;
    }

    /**
     * Every resource name an upgrade can cost, produce or consume: the economy's resources, the
     * scenario's custom resources and the names already used by an upgrade, sorted.
     */
    public static List<String> collectResourceNames(UpgradesEditorScreen s) {
        // A TreeSet keeps the names unique and sorted, whichever sources list them.
        TreeSet<String> names = new TreeSet<>();
        Collections.addAll(names, ResourceEconomy.resourceNames);
        TechTree config = s.upgradesConfig;
        if (config.customResourcesList != null) names.addAll(config.customResourcesList);
        addResourceKeys(names, config.upgrades);
        if (config.countryUpgrades != null) {
            for (Map<String, Upgrade> own : config.countryUpgrades.values()) {
                if (own != null) addResourceKeys(names, own);
            }
        }
        return new ArrayList<>(names);
    }

    private static void addResourceKeys(Set<String> names, Map<String, Upgrade> upgrades) {
        for (Upgrade u : upgrades.values()) {
            if (u == null) continue;
            if (u.customResources != null) names.addAll(u.customResources.keySet());
            if (u.production != null) names.addAll(u.production.keySet());
            if (u.consumption != null) names.addAll(u.consumption.keySet());
        }
    }

    /** Names in the resource list of the selected upgrade for resourceMode, sorted as its rows. */
    private List<String> resourceKeys() {
        // The keys are sorted so that row i means the same resource in drawResourceList,
        // resourceRowAt and the layout's scroll range.
        List<String> keys = new ArrayList<>();
        Upgrade u = findUpgrade(selectedUpgrade);
        if (u != null) {
            // resourceMode 0 reads the costs, 1 the production and any other value the
            // consumption.
            Map<String, ?> map = resourceMode == 0 ? u.customResources : resourceMode == 1 ? u.production : u.consumption;
            if (map != null) keys.addAll(map.keySet());
            Collections.sort(keys);
        }
        return keys;
    }

    /** Buttons of an opened upgrade row, in display order. */
    private int[] rowButtons() {
        // BTN_STARTING is offered only with a target country, so the grid has 9 or 8 buttons; a
        // button's position in this array differs from its id, and the hit test returns the id.
        if (targetCountry != null) {
            return new int[] {BTN_BASE_COST, BTN_GROWTH, BTN_MULTIPLIER, BTN_CATEGORY, BTN_COSTS,
                    BTN_PRODUCTION, BTN_CONSUMPTION, BTN_STARTING, BTN_DELETE};
        }
        return new int[] {BTN_BASE_COST, BTN_GROWTH, BTN_MULTIPLIER, BTN_CATEGORY, BTN_COSTS,
                BTN_PRODUCTION, BTN_CONSUMPTION, BTN_DELETE};
    }

    /**
     * Runs button column of the opened row of upgradeId: the value prompts, the category picker,
     * the resource lists, the starting level of the target country, or the removal.
     */
    public static void handleButtonClick(UpgradesEditorScreen s, String upgradeId, int column) {
        // A stale id whose upgrade no longer exists does nothing, without the click sound.
        Upgrade upgrade = s.findUpgrade(upgradeId);
        if (upgrade == null) return;
        SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
        // Set before the prompts and overlays open, since they act on selectedUpgrade.
        s.selectedUpgrade = upgradeId;
        String name = upgradeLabel(upgradeId);
        switch (column) {
            case BTN_BASE_COST:
                // The prompt is filled with the current value; the callback object holds the
                // upgrade it changes.
                s.dialogs.show(name + ": " + text("upgradeseditorscreen_base_cost", "Base cost"),
                        String.valueOf(upgrade.baseCost), text("upgradeseditorscreen_enter_whole_number", "Whole number"),
                        new BaseCostInput(upgrade));
                break;
            case BTN_GROWTH:
                s.dialogs.show(name + ": " + text("upgradeseditorscreen_growth_rate", "Cost growth per level"),
                        formatDecimal(upgrade.growthRate), text("upgradeseditorscreen_enter_number", "Number, e.g. 1.3"),
                        new GrowthRateInput(upgrade));
                break;
            case BTN_MULTIPLIER:
                s.dialogs.show(name + ": " + text("upgradeseditorscreen_resource_multiplier", "Resource multiplier"),
                        formatDecimal(upgrade.resourceMultiplier), text("upgradeseditorscreen_enter_number", "Number, e.g. 1.3"),
                        new ResourceMultiplierInput(upgrade));
                break;
            case BTN_CATEGORY:
                // Press and hover state is cleared so the picker does not open with a row or its
                // Close button shown pressed.
                s.categoryPickerOpen = true;
                s.pressedCategory = -1;
                s.hoveredCategory = -1;
                s.pressCategoryClose = false;
                break;
            case BTN_COSTS:
            case BTN_PRODUCTION:
            case BTN_CONSUMPTION:
                // The three resource buttons have consecutive ids, so 4, 5 and 6 become
                // resourceMode 0, 1 and 2.
                s.resourceMode = column - BTN_COSTS;
                s.resourceListOpen = true;
                s.resourceListScroll = 0f;
                s.pressedResourceRow = -1;
                s.pressedResourceCol = -1;
                s.pressCloseBtn = false;
                s.pressAddBtn = false;
                break;
            case BTN_STARTING:
                // Without a target country there is no starting level to edit, and nothing opens.
                if (s.targetCountry != null) {
                    s.dialogs.show(name + ": " + text("upgradeseditorscreen_starting_level", "Starting level") + " (" + s.targetCountry + ")",
                            String.valueOf(s.startingLevel(upgradeId)), text("upgradeseditorscreen_enter_whole_number", "Whole number"),
                            new StartingUpgradeInput(s, upgradeId));
                }
                break;
            case BTN_DELETE:
                // Nothing is removed here; the removal is left to UpgradeRemoveCallback once the
                // dialog is confirmed.
                s.confirmDialogs.show(text("upgradeseditorscreen_delete_upgrade", "Delete upgrade"),
                        name + " (" + upgradeId + ")", new UpgradeRemoveCallback(s, upgradeId));
                break;
            default:
                break;
        }
        // The resource list's scroll range depends on resourceMode and selectedUpgrade, and the
        // resource editor's height on resourceMode, so the layout is measured again after every
        // button.
        s.layoutMain();
    }

    private static String formatDecimal(double value) {
        // Locale.US keeps a dot as the decimal mark whatever the device language, and the value is
        // rounded to three decimals.
        String s = String.format(Locale.US, "%.3f", value);
        // Trailing zeros are dropped: 1.300 shows as 1.3, 2.000 as 2.
        s = s.replaceAll("0+$", "");
        // Only zeros after the last other digit go: "10.000" becomes "10." and then "10", and
        // "0.000" becomes "0".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    // ------------------------------------------------------------------------------------------
    // Technologies
    // ------------------------------------------------------------------------------------------

    /**
     * Recomputes what the tree draws from the technology list: the id lookup, the prerequisite
     * links inside each epoch and the ring scale; drops a selection that is no longer listed.
     */
    public void computeTechPositions() {
        // Both lookups are cleared first, so removed technologies and links do not survive a
        // rebuild.
        techById.clear();
        techEdges.clear();
        List<Technology> techs = upgradesConfig.technologies;
        for (Technology t : techs) {
            // Technologies without an id are left out of the lookup, and of duplicate ids the
            // first in the list wins.
            if (t.id != null && !techById.containsKey(t.id)) techById.put(t.id, t);
        }
        for (Technology t : techs) {
            // Relies on prerequisites being non-null, as normalizeConfig makes them.
            for (String pre : t.prerequisites) {
                Technology p = techById.get(pre);
                // Only links inside one epoch are kept, since the tree shows one epoch ring at a
                // time; a technology listing itself or an unknown id gives no link.
                if (p != null && p != t && p.epoch == t.epoch) techEdges.add(new Technology[] {p, t});
            }
        }
        // A selected technology that was removed closes the detail panel, and its scroll starts
        // again at the top.
        if (selectedTech != null && !techs.contains(selectedTech)) {
            selectedTech = null;
            techScroll = 0f;
        }
        // Keeps the epoch index valid for EPOCH_NAMES and the tiles after any change.
        selectedEpoch = Math.max(0, Math.min(EPOCHS - 1, selectedEpoch));
        updateTreeUnit();
    }

    /** Shown in the tree: the selected epoch, and for a target country only what it may research. */
    private boolean isShown(Technology t) {
        // With a country chosen, isAvailable is asked with the scenario's year, so the tree hides
        // what that country cannot research.
        return t.epoch == selectedEpoch && (targetCountry == null || t.isAvailable(targetCountry, prefs.year));
    }

    private void updateTreeUnit() {
        // The largest absolute radius in the epoch decides the scale, so the outermost node lands
        // on the ring.
        int maxR = 0;
        for (Technology t : upgradesConfig.technologies) {
            if (t.epoch == selectedEpoch) maxR = Math.max(maxR, Math.abs(t.r));
        }
        // With a 800 by 600 pixel graph and 1 px per dp: min(800, 540) / 2 - 36 = 234 px of room,
        // and a largest radius of 6 gives 39 px per radius unit.
        float room = Math.min(graphWidth, graphHeight - Ui.dp(60)) / 2f - Ui.dp(36);
        // An epoch with no technologies, or a graph too small for any room, keeps a scale of 1.
        treeUnit = maxR > 0 && room > 0 ? room / maxR : 1f;
    }

    /**
     * Where a technology is drawn: at its radius r and angle theta (degrees, counter-clockwise
     * from the right) around the ring centre, scaled by zoom.
     */
    public Point2 techScreenPosition(Technology tech, float centerX, float centerY, float zoom) {
        // Angles are in degrees. With theta 90, r 2, a unit of 39 px and zoom 1, the node lands 78
        // px straight above the centre.
        double angle = Math.toRadians(tech.theta);
        float radius = tech.r * treeUnit * zoom;
        // y is subtracted because screen y grows downward, so positive angles turn
        // counter-clockwise on screen.
        return new Point2(centerX + (float) Math.cos(angle) * radius, centerY - (float) Math.sin(angle) * radius);
    }

    /**
     * Opens the selection dialog on a list of the technology techId: 0 its prerequisites, 1 the
     * upgrades it unlocks, 2 the countries that may not research it, 3 the only ones that may.
     */
    public void setTechMode(int mode, String techId) {
        // An id with no technology in the lookup opens nothing.
        Technology tech = techById.get(techId);
        if (tech == null) return;
        techMode = mode;
        techModeId = techId;
        dialogItems.clear();
        // Any mode above 2 edits the allowed countries.
        List<String> current = mode == 0 ? tech.prerequisites : mode == 1 ? tech.unlockedUpgrades
                : mode == 2 ? tech.forbiddenCountries : tech.allowedCountries;
        // A LinkedHashMap keeps the options in insertion order, which is their order in the
        // dialog; a later put of the same key keeps its position.
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        if (mode == 0) {
            List<Technology> sorted = new ArrayList<>(upgradesConfig.technologies);
            // Sorted by epoch, then by id, with a null id before any other in the same epoch.
            Collections.sort(sorted, new Comparator<Technology>() {
                @Override
                public int compare(Technology a, Technology b) {
                    if (a.epoch != b.epoch) return Integer.compare(a.epoch, b.epoch);
                    if (a.id == null || b.id == null) return a.id == null ? (b.id == null ? 0 : -1) : 1;
                    return a.id.compareTo(b.id);
                }
            });
            for (Technology t : sorted) {
                // The technology cannot be its own prerequisite, so it is left out; the epoch
                // numeral is clamped so an out-of-range epoch still gets a label.
                if (t != tech && t.id != null) options.put(t.id, EPOCH_NAMES[Math.max(0, Math.min(EPOCHS - 1, t.epoch))] + "  " + techLabel(t));
            }
        } else if (mode == 1) {
            // Built-in upgrades by their enum name (as the default tree lists them), then the
            // config's own upgrades whose id matches none of them.
            Set<String> folded = new HashSet<>();
            // The key is the enum name and the label its translated name followed by that name.
            for (UpgradeType type : UpgradeType.values()) {
                options.put(type.name(), upgradeLabel(type.name()) + "  (" + type.name() + ")");
                folded.add(type.name().replace("_", "").toLowerCase(Locale.ROOT));
            }
            // Ids from the common config and from every country's overrides, sorted and without
            // duplicates.
            TreeSet<String> own = new TreeSet<>(upgradesConfig.upgrades.keySet());
            for (Map<String, Upgrade> m : upgradesConfig.countryUpgrades.values()) {
                if (m != null) own.addAll(m.keySet());
            }
            for (String id : own) {
                // An own id that folds to a built-in name is skipped, so the same upgrade is not
                // offered twice.
                if (!folded.contains(id.replace("_", "").toLowerCase(Locale.ROOT))) options.put(id, id);
            }
        } else {
            // The common-config entry has no tag and is left out; the countries keep the dialog's
            // order.
            for (CountryEntry c : countryEntries) {
                if (c.id != null) options.put(c.id, c.name);
            }
        }
        // Entries already in the list stay offered even when nothing else knows them.
        for (String id : current) {
            // The check ignores case, so a stored "abc" is not added again next to an option
            // "ABC".
            if (!containsIgnoreCase(options.keySet(), id)) options.put(id, id);
        }
        for (Map.Entry<String, String> e : options.entrySet()) {
            // Whether an option starts checked is also decided ignoring case.
            dialogItems.add(new ListEntry(e.getKey(), e.getValue(), containsIgnoreCase(current, e.getKey())));
        }
        // Scroll, press and hover state start fresh for each opened list.
        itemScroll = 0f;
        pressedItem = -1;
        selectedItem = -1;
        itemPressed = false;
        pressPrimary = false;
        pressCancel = false;
        selectionDialogOpen = true;
        // layoutMain measures itemScrollMax for the new number of items.
        layoutMain();
    }

    /**
     * Null values in the list never match.
     */
    private static boolean containsIgnoreCase(Iterable<String> values, String id) {
        for (String v : values) {
            if (v != null && v.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    private static String techLabel(Technology t) {
        // The translation of nameKey (or of the id when there is none), else the id itself.
        String key = t.nameKey != null ? t.nameKey : t.id;
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : t.id;
    }

    /** The buttons of the detail panel, top to bottom. */
    private List<Integer> detailRows() {
        // The order of this list is both the drawing order of the detail panel and the index
        // hitTestDetailButtons maps a tap to; DETAIL_STARTING joins only with a target country,
        // giving 12 rows instead of 11.
        List<Integer> rows = new ArrayList<>();
        Collections.addAll(rows, DETAIL_EPOCH, DETAIL_RADIUS, DETAIL_ANGLE, DETAIL_SCIENCE, DETAIL_MIN_YEAR,
                DETAIL_BRANCH, DETAIL_PREREQUISITES, DETAIL_UNLOCKS, DETAIL_FORBIDDEN, DETAIL_ALLOWED);
        if (targetCountry != null) rows.add(DETAIL_STARTING);
        rows.add(DETAIL_DELETE);
        return rows;
    }

    /**
     * Looked up by the tag lowercased and trimmed, like the starting upgrade levels; false without
     * a target country.
     */
    private boolean isStartingTech(Technology t) {
        if (targetCountry == null || upgradesConfig.startingTechnologies == null) return false;
        List<String> list = upgradesConfig.startingTechnologies.get(targetCountry.toLowerCase().trim());
        return list != null && list.contains(t.id);
    }

    // ------------------------------------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------------------------------------

    private static int sw() {
        // Before the first resize the shared width is still 0 or less, and the graphics size is
        // used instead.
        return Ui.screenWidth > 0 ? Ui.screenWidth : ScenarioHost.graphics.getWidth();
    }

    private static int sh() {
        return Ui.screenHeight > 0 ? Ui.screenHeight : ScenarioHost.graphics.getHeight();
    }

    /**
     * Height in pixels of a 40 dp country row, used by render, the dialog drawing and
     * countryIndexAt alike.
     */
    private static int rowHeightOf(int units) {
        return Ui.dp(units);
    }

    /** Same as {@link #layoutMain()}; the handler calls it after a tab or row change. */
    public static void refreshLayout(UpgradesEditorScreen s) {
        // Callers outside this class use this static form.
        s.layoutMain();
    }

    /**
     * Places every control for the current screen size and state, measures the scroll ranges and
     * keeps the opened row's upgrade in selectedUpgrade.
     */
    public void layoutMain() {
        // The margin, gap and button height are in dp, so the layout keeps its look across pixel
        // densities.
        int w = sw(), h = sh();
        int m = Ui.dp(12), gap = Ui.dp(8), btnH = Ui.dp(42);

        tabUpgradesX = m;
        tabUpgradesY = m;
        tabUpgradesW = Ui.dp(160);
        tabUpgradesH = Ui.dp(40);
        tabTechX = tabUpgradesX + tabUpgradesW + gap;
        tabTechY = m;
        tabTechW = tabUpgradesW;
        tabTechH = tabUpgradesH;

        // The list starts below the tabs and a 22 dp strip holding the scope line that drawTopBar
        // writes 8 dp under the tabs.
        int listTop = m + tabUpgradesH + gap + Ui.dp(22);
        // From 720 dp of width the buttons form a column on the right; narrower screens get two
        // rows under the list.
        boolean side = w >= Ui.dp(720);
        // Slot indexes: 0 country, 1 common config, 2 revert, 3 add upgrade or technology, 4 add
        // resource, 5 save, 6 back.
        int[][] slots = new int[7][];
        if (side) {
            // A column of buttons on the right: country choice, common config, revert, the adds,
            // then save and back at the bottom.
            int sbW = Math.min(Ui.dp(230), w / 3);
            int sbX = w - m - sbW;
            int y = m;
            for (int i = 0; i < 5; i++) {
                slots[i] = new int[] {sbX, y, sbW, btnH};
                // After revert (i == 2) two extra gaps set the add buttons apart. With 1 px per
                // dp, the slots start at y 12, 62, 112, 178 and 228.
                y += btnH + gap + (i == 2 ? gap * 2 : 0);
            }
            // Back sits at the bottom edge and save one button height plus a gap above it.
            slots[6] = new int[] {sbX, h - m - btnH, sbW, btnH};
            slots[5] = new int[] {sbX, h - m - 2 * btnH - gap, sbW, btnH};
            leftPanelX = m;
            leftPanelY = listTop;
            leftPanelW = sbX - gap - m;
            leftPanelH = h - listTop - m;
        } else {
            // Narrow screens: two rows of four buttons under the list.
            int bw = (w - 2 * m - 3 * gap) / 4;
            int row2 = h - m - btnH;
            int row1 = row2 - gap - btnH;
            // Position i in this array is a grid cell: cells 0 to 3 make the upper row and 4 to 7
            // the lower, and -1 leaves cell 5 empty, so save and back stay in the lower row's last
            // two cells.
            int[] order = {0, 1, 2, 3, 4, -1, 5, 6};
            for (int i = 0; i < order.length; i++) {
                if (order[i] < 0) continue;
                slots[order[i]] = new int[] {MathUtil.slotX(bw, gap, i % 4, m), i < 4 ? row1 : row2, bw, btnH};
            }
            leftPanelX = m;
            leftPanelY = listTop;
            leftPanelW = w - 2 * m;
            // The list ends one gap above the upper button row.
            leftPanelH = row1 - gap - listTop;
        }
        selectCountryX = slots[0][0]; selectCountryY = slots[0][1]; selectCountryW = slots[0][2]; selectCountryH = slots[0][3];
        useCommonX = slots[1][0]; useCommonY = slots[1][1]; useCommonW = slots[1][2]; useCommonH = slots[1][3];
        revertX = slots[2][0]; revertY = slots[2][1]; revertW = slots[2][2]; revertH = slots[2][3];
        addUpgradeX = slots[3][0]; addUpgradeY = slots[3][1]; addUpgradeW = slots[3][2]; addUpgradeH = slots[3][3];
        // Add Technology takes the Add Upgrade place in the tree view.
        addTechX = addUpgradeX; addTechY = addUpgradeY; addTechW = addUpgradeW; addTechH = addUpgradeH;
        addResourceX = slots[4][0]; addResourceY = slots[4][1]; addResourceW = slots[4][2]; addResourceH = slots[4][3];
        saveX = slots[5][0]; saveY = slots[5][1]; saveW = slots[5][2]; saveH = slots[5][3];
        backX = slots[6][0]; backY = slots[6][1]; backW = slots[6][2]; backH = slots[6][3];
        // Minimum panel size, kept even when the screen is too small for it.
        leftPanelH = Math.max(Ui.dp(60), leftPanelH);
        leftPanelW = Math.max(Ui.dp(120), leftPanelW);

        // ---- Upgrade list ----
        rowHeight = Ui.dp(48);
        rowGap = Ui.dp(4);
        rowButtonH = Ui.dp(36);
        rowButtonGap = Ui.dp(6);
        // One column per 190 dp of panel width, between 1 and 4. An 800 px panel at 1 px per dp
        // gives (800 - 12) / 190 = 4 columns of (800 - 12 - 18) / 4 = 192 px.
        rowButtonCols = Math.max(1, Math.min(4, (leftPanelW - 2 * rowButtonGap) / Ui.dp(190)));
        rowButtonW = (leftPanelW - 2 * rowButtonGap - (rowButtonCols - 1) * rowButtonGap) / rowButtonCols;
        // Rows are rounded up: 9 buttons in 4 columns make 3 rows, and expandedHeight = 3 * (36 +
        // 6) + 6 = 132 dp.
        int buttonRows = (rowButtons().length + rowButtonCols - 1) / rowButtonCols;
        expandedHeight = buttonRows * (rowButtonH + rowButtonGap) + rowButtonGap;
        // A row index left over from a longer list closes the opened row.
        if (selectedUpgradeRow >= upgradeNames.size()) selectedUpgradeRow = -1;
        if (selectedUpgradeRow >= 0) selectedUpgrade = upgradeNames.get(selectedUpgradeRow);
        // Each row takes its header and one gap, and only the opened row adds its button area.
        int total = upgradeNames.size() * (rowHeight + rowGap) + (selectedUpgradeRow >= 0 ? expandedHeight : 0);
        scrollMax = Math.max(0, total - leftPanelH);
        scrollOffset = Math.max(0f, Math.min(scrollMax, scrollOffset));

        // ---- Tree ----
        graphX = leftPanelX;
        graphY = leftPanelY;
        graphWidth = leftPanelW;
        graphHeight = leftPanelH;
        epochTile = Ui.dp(32);
        epochGap = Ui.dp(12);
        // The detail panel takes 330 dp, or 45% of the graph width when that is less.
        detailWidth = Math.min(Ui.dp(330), graphWidth * 45 / 100);
        detailX = graphX + graphWidth - detailWidth - Ui.dp(8);
        // The panel starts 12 dp under the epoch tiles, which begin 15 dp below the graph's top.
        detailY = graphY + Ui.dp(15) + epochTile + Ui.dp(12);
        // At least 80 dp tall, even on short screens.
        detailHeight = Math.max(Ui.dp(80), graphY + graphHeight - Ui.dp(8) - detailY);
        detailHeaderH = Ui.dp(48);
        detailRowH = Ui.dp(40);
        // Measured the same way as in render, so a resize clamps the scroll at once.
        techScrollMax = Math.max(0, detailRows().size() * detailRowH + Ui.dp(8) - (detailHeight - detailHeaderH));
        techScroll = Math.max(0f, Math.min(techScrollMax, techScroll));
        updateTreeUnit();

        // ---- Overlays ----
        int titleH = Ui.dp(48), footH = Ui.dp(60), obW = Ui.dp(130), obH = Ui.dp(40);

        // The country panel is centred and capped by the screen minus a margin on each side.
        countryPanelW = Math.min(Ui.dp(440), w - 2 * m);
        countryPanelH = Math.min(Ui.dp(560), h - 2 * m);
        countryPanelX = (w - countryPanelW) / 2;
        countryPanelY = (h - countryPanelH) / 2;
        countryListX = countryPanelX + Ui.dp(10);
        countryListY = countryPanelY + titleH;
        countryListW = countryPanelW - Ui.dp(20);
        // The list fills the panel between the title and the footer.
        countryListH = countryPanelH - titleH - footH;
        countryCloseW = obW;
        countryCloseH = obH;
        countryCloseX = countryPanelX + (countryPanelW - obW) / 2;
        // Close is centred in the footer, horizontally and vertically.
        countryCloseY = countryPanelY + countryPanelH - footH + (footH - obH) / 2;

        resListPanelW = Math.min(Ui.dp(480), w - 2 * m);
        resListPanelH = Math.min(Ui.dp(480), h - 2 * m);
        resListPanelX = (w - resListPanelW) / 2;
        resListPanelY = (h - resListPanelH) / 2;
        resourceRowH = Ui.dp(40);
        resourceListX = resListPanelX + Ui.dp(10);
        resourceListY = resListPanelY + titleH;
        resourceListW = resListPanelW - Ui.dp(20);
        resourceListH = resListPanelH - titleH - footH;
        // Depends on resourceMode and selectedUpgrade through resourceKeys, so layoutMain has to
        // run again after either changes.
        resourceListScrollMax = Math.max(0, resourceKeys().size() * resourceRowH - resourceListH);
        resourceListScroll = Math.max(0f, Math.min(resourceListScrollMax, resourceListScroll));
        closeBtnW = obW;
        closeBtnH = obH;
        addBtnW = obW;
        addBtnH = obH;
        // Close and Add sit 10 dp on either side of the panel's centre line.
        closeBtnX = resListPanelX + resListPanelW / 2 - obW - Ui.dp(10);
        addBtnX = resListPanelX + resListPanelW / 2 + Ui.dp(10);
        closeBtnY = resListPanelY + resListPanelH - footH + (footH - obH) / 2;
        addBtnY = closeBtnY;

        int fieldH = Ui.dp(44);
        // Costs have four rows (name, amount and the two switches); production and consumption
        // only name and amount.
        int editRows = resourceMode == 0 ? 4 : 2;
        resEditPanelW = Math.min(Ui.dp(440), w - 2 * m);
        // The panel fits its rows between title and footer, capped by the screen height.
        resEditPanelH = Math.min(h - 2 * m, titleH + editRows * (fieldH + gap) + footH);
        resEditPanelX = (w - resEditPanelW) / 2;
        resEditPanelY = (h - resEditPanelH) / 2;
        // Labels take the left 45% of the panel and the fields the rest.
        int fieldX = resEditPanelX + resEditPanelW * 45 / 100;
        int fieldW = resEditPanelX + resEditPanelW - Ui.dp(14) - fieldX;
        int fy = resEditPanelY + titleH;
        resourceNameX = fieldX; resourceNameY = fy; resourceNameW = fieldW; resourceNameH = fieldH;
        fy += fieldH + gap;
        resourceAmountX = fieldX; resourceAmountY = fy; resourceAmountW = fieldW; resourceAmountH = fieldH;
        fy += fieldH + gap;
        // The two switches are whole rows, label included.
        scaleRowX = resEditPanelX + Ui.dp(14); scaleRowY = fy; scaleRowW = resEditPanelW - Ui.dp(28); scaleRowH = fieldH;
        fy += fieldH + gap;
        useRowX = scaleRowX; useRowY = fy; useRowW = scaleRowW; useRowH = fieldH;
        resSaveW = obW; resSaveH = obH; resCancelW = obW; resCancelH = obH;
        resCancelX = resEditPanelX + resEditPanelW / 2 - obW - Ui.dp(10);
        resSaveX = resEditPanelX + resEditPanelW / 2 + Ui.dp(10);
        resSaveY = resEditPanelY + resEditPanelH - footH + (footH - obH) / 2;
        resCancelY = resSaveY;

        pickerPanelW = Math.min(Ui.dp(380), w - 2 * m);
        pickerPanelH = Math.min(Ui.dp(480), h - 2 * m);
        pickerPanelX = (w - pickerPanelW) / 2;
        pickerPanelY = (h - pickerPanelH) / 2;
        resourcePickerX = pickerPanelX + Ui.dp(10);
        resourcePickerY = pickerPanelY + titleH;
        resourcePickerW = pickerPanelW - Ui.dp(20);
        resourcePickerH = pickerPanelH - titleH - footH;
        // Options are 36 dp rows, as drawResourcePicker and resourceIndexAt step them.
        resourcePickerScrollMax = Math.max(0, Ui.dp(36) * resourceOptions.size() - resourcePickerH);
        resourcePickerScroll = Math.max(0f, Math.min(resourcePickerScrollMax, resourcePickerScroll));
        pickerCloseW = obW;
        pickerCloseH = obH;
        pickerCloseX = pickerPanelX + (pickerPanelW - obW) / 2;
        pickerCloseY = pickerPanelY + pickerPanelH - footH + (footH - obH) / 2;

        // Always room for the four categories, so this list has no scroll range.
        categoryListH = CATEGORIES.length * Ui.dp(36);
        categoryPanelW = Math.min(Ui.dp(340), w - 2 * m);
        categoryPanelH = titleH + categoryListH + footH;
        categoryPanelX = (w - categoryPanelW) / 2;
        // Kept at least a margin below the top edge on short screens.
        categoryPanelY = Math.max(m, (h - categoryPanelH) / 2);
        categoryListX = categoryPanelX + Ui.dp(10);
        categoryListY = categoryPanelY + titleH;
        categoryListW = categoryPanelW - Ui.dp(20);
        categoryCloseW = obW;
        categoryCloseH = obH;
        categoryCloseX = categoryPanelX + (categoryPanelW - obW) / 2;
        categoryCloseY = categoryPanelY + categoryPanelH - footH + (footH - obH) / 2;

        // Items are 36 dp rows, the same step listIndexAt uses.
        itemHeight = Ui.dp(36);
        selectionPanelW = Math.min(Ui.dp(480), w - 2 * m);
        selectionPanelH = Math.min(Ui.dp(600), h - 2 * m);
        selectionPanelX = (w - selectionPanelW) / 2;
        selectionPanelY = (h - selectionPanelH) / 2;
        listX = selectionPanelX + Ui.dp(10);
        listY = selectionPanelY + titleH;
        listWidth = selectionPanelW - Ui.dp(20);
        listHeight = selectionPanelH - titleH - footH;
        // Measured from the current items, so setTechMode's layoutMain call fits it to the new
        // list.
        itemScrollMax = Math.max(0, dialogItems.size() * itemHeight - listHeight);
        itemScroll = Math.max(0f, Math.min(itemScrollMax, itemScroll));
        selectionCancelW = obW; selectionCancelH = obH; okBtnW = obW; okBtnH = obH;
        selectionCancelX = selectionPanelX + selectionPanelW / 2 - obW - Ui.dp(10);
        okBtnX = selectionPanelX + selectionPanelW / 2 + Ui.dp(10);
        okBtnY = selectionPanelY + selectionPanelH - footH + (footH - obH) / 2;
        selectionCancelY = okBtnY;
    }

    // ------------------------------------------------------------------------------------------
    // Hit tests
    // ------------------------------------------------------------------------------------------

    /** Inside the rectangle, edges included. */
    public static boolean isPointInRect(float px, float py, float x, float y, float w, float h) {
        // Edges count as inside, so a point on the shared border of two adjacent rectangles hits
        // both.
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /** Inside the rectangle, edges included; the screen is the one the handler works on. */
    public static boolean isInsideRect(UpgradesEditorScreen s, int px, int py, int x, int y, int w, int h) {
        return isPointInRect(px, py, x, y, w, h);
    }

    /** Top of an upgrade row before scrolling, the list starting at top. */
    public int rowYOffset(int row, int top) {
        // Rows below the opened one move down by its button area. With rows of 48 dp, gaps of 4
        // dp, row 1 opened and 132 dp of buttons, row 3 starts at top + 3 * 52 + 132 = top + 288.
        int y = top + row * (rowHeight + rowGap);
        if (selectedUpgradeRow >= 0 && selectedUpgradeRow < row) y += expandedHeight;
        return y;
    }

    /** Upgrade row at screen y (header or opened area), -1 when none. */
    public int upgradeIndexAt(int y) {
        // Points above or below the panel hit nothing, even where scrolled rows are drawn clipped.
        if (y < leftPanelY || y > leftPanelY + leftPanelH) return -1;
        // Screen y is turned into content y by adding the scroll, to compare with the unscrolled
        // row tops.
        int scrolled = y + (int) scrollOffset;
        for (int i = 0; i < upgradeNames.size(); i++) {
            int top = rowYOffset(i, leftPanelY);
            // The opened row's height includes its button area, so a tap on those buttons also
            // reports the row.
            int bottom = top + rowHeight + (i == selectedUpgradeRow ? expandedHeight : 0);
            if (scrolled >= top && scrolled < bottom) return i;
            // Row tops grow with the index, so no later row can contain the point.
            if (top > scrolled) break;
        }
        return -1;
    }

    /** Button of the opened row under (x, y), -1 when none. */
    public static int hitTestUpgradeButtons(UpgradesEditorScreen s, int x, int y) {
        // Without an opened row there are no buttons to hit.
        if (s.selectedUpgradeRow < 0 || s.selectedUpgradeRow >= s.upgradeNames.size()) return -1;
        if (y < s.leftPanelY || y > s.leftPanelY + s.leftPanelH) return -1;
        int[] buttons = s.rowButtons();
        // The same position drawUpgradeList passes to drawRowButtons: the row's scrolled top plus
        // its header.
        int areaTop = s.rowYOffset(s.selectedUpgradeRow, s.leftPanelY) - (int) s.scrollOffset + s.rowHeight;
        for (int i = 0; i < buttons.length; i++) {
            int bx = s.rowButtonX(i);
            // Same formula as drawRowButtons, so taps land on the buttons as drawn.
            int by = areaTop + s.rowButtonGap + (i / s.rowButtonCols) * (s.rowButtonH + s.rowButtonGap);
            // Returns the BTN_ id, which handleButtonClick takes as its column.
            if (isPointInRect(x, y, bx, by, s.rowButtonW, s.rowButtonH)) return buttons[i];
        }
        return -1;
    }

    private int rowButtonX(int index) {
        // The grid starts one gap inside the panel's left edge, and the index wraps every
        // rowButtonCols buttons.
        return MathUtil.slotX(rowButtonW, rowButtonGap, index % rowButtonCols, leftPanelX + rowButtonGap);
    }

    /** Detail panel button under (x, y): DETAIL_CLOSE or a row id; -1 when none. */
    public static int hitTestDetailButtons(UpgradesEditorScreen s, int x, int y) {
        // No selected technology, no panel and no hits.
        if (s.selectedTech == null) return -1;
        // Same close button geometry as drawTechDetail.
        int closeSize = Ui.dp(32);
        int closeX = s.detailX + s.detailWidth - closeSize - Ui.dp(8);
        int closeY = s.detailY + (s.detailHeaderH - closeSize) / 2;
        if (isPointInRect(x, y, closeX, closeY, closeSize, closeSize)) return DETAIL_CLOSE;
        int top = s.detailY + s.detailHeaderH;
        // Outside the row area (the header included, apart from the close button) nothing is hit.
        if (x < s.detailX || x > s.detailX + s.detailWidth || y < top || y > s.detailY + s.detailHeight) return -1;
        List<Integer> rows = s.detailRows();
        // With the rows starting at y 200, a tap at y 290 and 40 px of scroll, 40 px rows give (90
        // + 40) / 40 = 3, the DETAIL_SCIENCE row.
        int index = (y - top + (int) s.techScroll) / s.detailRowH;
        if (index < 0 || index >= rows.size()) return -1;
        return rows.get(index);
    }

    /** Item of the selection dialog at y, -1 when none. */
    public static int listIndexAt(UpgradesEditorScreen s, int y) {
        // The list area only; the title and the footer buttons are not items.
        if (y < s.listY || y > s.listY + s.listHeight) return -1;
        int index = (y - s.listY + (int) s.itemScroll) / s.itemHeight;
        return index >= 0 && index < s.dialogItems.size() ? index : -1;
    }

    /** Option of the resource picker at y, -1 when none. */
    public static int resourceIndexAt(UpgradesEditorScreen s, int y) {
        if (y < s.resourcePickerY || y > s.resourcePickerY + s.resourcePickerH) return -1;
        // Steps by the 36 dp rows that drawResourcePicker draws.
        int index = (y - s.resourcePickerY + (int) s.resourcePickerScroll) / Ui.dp(36);
        return index >= 0 && index < s.resourceOptions.size() ? index : -1;
    }

    /** Row of the resource list at y, -1 when none. */
    public int resourceRowAt(int y) {
        if (y < resourceListY || y > resourceListY + resourceListH) return -1;
        // Row count comes from resourceKeys, so the index always names an existing resource of the
        // current mode.
        int index = (y - resourceListY + (int) resourceListScroll) / resourceRowH;
        return index >= 0 && index < resourceKeys().size() ? index : -1;
    }

    /** Column of the resource list row at (x, y): 0 the entry (edit), 1 its delete button; -1 none. */
    public static int hitTestResourceButtons(UpgradesEditorScreen s, int x, int y) {
        int row = s.resourceRowAt(y);
        if (row < 0 || x < s.resourceListX || x > s.resourceListX + s.resourceListW) return -1;
        // The row's top on screen, computed as drawResourceList places it.
        int rowTop = s.resourceListY + row * s.resourceRowH - (int) s.resourceListScroll;
        int size = s.resourceRowH - Ui.dp(8);
        int delX = s.resourceListX + s.resourceListW - size - Ui.dp(4);
        // The delete box has the size and place drawResourceList gives its X button; anywhere else
        // on the row gives 0.
        if (isPointInRect(x, y, delX, rowTop + Ui.dp(4), size, size)) return 1;
        return 0;
    }

    /** Row of the country dialog at y, -1 when none. */
    public static int countryIndexAt(UpgradesEditorScreen s, int y) {
        if (y < s.countryListY || y > s.countryListY + s.countryListH) return -1;
        // Steps by the same 40 dp rows that drawCountryDialog draws.
        int index = (y - s.countryListY + (int) s.countryScroll) / rowHeightOf(40);
        return index >= 0 && index < s.countryEntries.size() ? index : -1;
    }

    // ------------------------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------------------------

    private static void resetFonts() {
        // Each font is checked for null, as the three may be missing.
        if (Ui.font != null) Ui.font.getData().setScale(1f, 1f);
        if (Ui.smallFont != null) Ui.smallFont.getData().setScale(1f, 1f);
        if (Ui.titleFont != null) Ui.titleFont.getData().setScale(1f, 1f);
    }

    /** The translation of key, or fallback when the bundle has none. */
    private static String text(String key, String fallback) {
        // Every label of the screen goes through this, so missing translations fall back to
        // English text.
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : fallback;
    }

    private static String fit(BitmapFont font, String s, int width) {
        // A negative width from a crowded layout is treated as 0.
        return Ui.ellipsize(font, s, Math.max(0, width));
    }

    private void clip(int x, int y, int w, int h) {
        // Sprites already queued are drawn before the scissor changes, so they are not cut by the
        // new rectangle.
        batch.flush();
        // With a 1080 px tall window, a box at y 100 with height 500 gets a scissor y of 1080 -
        // 600 = 480.
        ScenarioHost.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // Scissor boxes count from the bottom edge.
        ScenarioHost.setScissor(x, ScenarioHost.graphics.getHeight() - (y + h), Math.max(0, w), Math.max(0, h));
    }

    private void unclip() {
        // Clipped sprites still queued are drawn before the scissor test is turned off.
        batch.flush();
        ScenarioHost.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    /** A raised button with a centred label; pressed faces sink, hovered ones lighten. */
    private void button(int x, int y, int w, int h, String label, boolean hover, boolean pressed, Color color) {
        // Hover lightens the face by 15% toward white, but not while pressed.
        Color face = hover && !pressed ? tmpColor.set(color).lerp(Color.WHITE, 0.15f) : color;
        // A pressed button moves its label 3 dp right and down, along with the face.
        int press = pressed ? Ui.dp(3) : 0;
        Ui.drawButton(x, y, w, h, press, face, batch);
        Ui.drawCenteredText(batch, fit(Ui.font, label, w - Ui.dp(10)), x + w / 2f + press, y + h / 2f + press, Color.WHITE);
    }

    /** Dims the screen and draws a parchment window with its title. */
    private void window(int x, int y, int w, int h, String title) {
        // The whole screen is dimmed before the panel, so everything drawn earlier appears behind
        // the window.
        Ui.fillRect(batch, 0, 0, sw(), sh(), DIM);
        Ui.drawPanel(batch, x, y, w, h);
        // The title is centred 24 dp below the window's top.
        Ui.drawCenteredText(batch, fit(Ui.font, title, w - Ui.dp(20)), x + w / 2f, y + Ui.dp(24), Ui.titleColor);
    }

    private void scrollBar(int x, int y, int h, float scroll, float max, int content) {
        // Draws nothing when the content fits.
        if (max <= 0f || content <= 0) return;
        int barW = Ui.dp(4);
        // The thumb is sized by the visible share: a 400 px track over 1000 px of content gives
        // 160 px, but never less than 24 dp.
        int thumbH = Math.max(Ui.dp(24), h * h / content);
        // The thumb moves over the free track in proportion to scroll / max.
        int thumbY = y + (int) ((h - thumbH) * (scroll / max));
        Ui.fillRect(batch, x, y, barW, h, Ui.scrollTrack);
        Ui.fillRect(batch, x, thumbY, barW, thumbH, Ui.scrollThumb);
    }

    private void drawTopBar() {
        // The active tab takes TAB_ACTIVE and the other BUTTON_ALT.
        boolean tree = viewMode == 1;
        button(tabUpgradesX, tabUpgradesY, tabUpgradesW, tabUpgradesH, text("upgradeseditorscreen_tab_upgrades", "Upgrades"),
                hoverTabUpgrades, pressTabUpgrades, tree ? BUTTON_ALT : TAB_ACTIVE);
        button(tabTechX, tabTechY, tabTechW, tabTechH, text("upgradeseditorscreen_tab_technologies", "Technologies"),
                hoverTabTech, pressTabTech, tree ? TAB_ACTIVE : BUTTON_ALT);
        int textX = tabTechX + tabTechW + Ui.dp(16);
        int right = leftPanelX + leftPanelW;
        // Falls back to the scenario's id when it has no name.
        String title = text("upgradeseditorscreen_title", "Upgrades editor") + ": " + (prefs.name != null ? prefs.name : prefs.id);
        // The title is drawn only with more than 80 dp free between the tabs and the panel's right
        // edge.
        if (right - textX > Ui.dp(80)) {
            Ui.drawText(batch, fit(Ui.font, title, right - textX), textX, tabTechY + Ui.dp(4), Color.WHITE);
        }
        // The scope line is muted for the common config and drawn in the override colour while a
        // country is chosen.
        String scope = targetCountry == null
                ? text("upgradeseditorscreen_editing_common", "Editing the common config for all countries")
                : text("upgradeseditorscreen_editing_country", "Editing the overrides of") + " " + countryName(targetCountry);
        Ui.drawSmallText(batch, fit(Ui.smallFont, scope, Math.max(0, right - leftPanelX)), leftPanelX,
                tabUpgradesY + tabUpgradesH + Ui.dp(8), targetCountry == null ? ROW_MUTED : OVERRIDE_TEXT);
    }

    /**
     * Case is ignored; an unknown tag is shown as it is.
     */
    private String countryName(String tag) {
        for (CountryEntry c : countryEntries) {
            if (c.id != null && c.id.equalsIgnoreCase(tag)) return c.name;
        }
        return tag;
    }

    private void drawSideButtons() {
        String country = targetCountry == null ? text("upgradeseditorscreen_all_countries", "All countries") : targetCountry;
        button(selectCountryX, selectCountryY, selectCountryW, selectCountryH,
                text("upgradeseditorscreen_country", "Country") + ": " + country, hoverSelectCountry, pressSelectCountry, BUTTON);
        button(useCommonX, useCommonY, useCommonW, useCommonH, text("upgradeseditorscreen_use_common", "Use common config"),
                hoverUseCommon, pressUseCommon, targetCountry != null ? BUTTON_ALT : BUTTON_OFF);
        button(revertX, revertY, revertW, revertH, text("editor_revert_title", "Revert"), hoverRevert, pressRevert, BUTTON_DANGER);
        // The same slot shows Add upgrade and Add resource in the list view and Add technology in
        // the tree.
        if (viewMode == 0) {
            button(addUpgradeX, addUpgradeY, addUpgradeW, addUpgradeH, text("upgradeseditorscreen_add_upgrade", "Add upgrade"),
                    hoverAddUpgrade, pressAddUpgrade, BUTTON_OK);
            button(addResourceX, addResourceY, addResourceW, addResourceH, text("upgradeseditorscreen_add_resource", "Add resource"),
                    hoverAddResource, pressAddResource, BUTTON_OK);
        } else {
            button(addTechX, addTechY, addTechW, addTechH, text("editor_upgrades_add_tech", "Add technology"),
                    hoverAddTech, pressAddTech, targetCountry == null ? BUTTON_OK : BUTTON_OFF);
        }
        button(saveX, saveY, saveW, saveH, text("editor_save", "Save"), hoverSave, pressSave, BUTTON_OK);
        button(backX, backY, backW, backH, text("editor_back", "Back"), hoverBack, pressBack, BUTTON_ALT);
    }

    private void drawUpgradeList() {
        // The frame is 2 dp larger than the panel on each side, so the rows never cover it.
        Ui.drawBox(leftPanelX - Ui.dp(2), leftPanelY - Ui.dp(2), leftPanelW + Ui.dp(4), leftPanelH + Ui.dp(4),
                Math.max(1, Ui.dp(1)), LIST_FILL, LIST_BORDER, batch);
        // An empty list shows only its message, without clipping or scroll bar.
        if (upgradeNames.isEmpty()) {
            Ui.drawCenteredText(batch, text("upgradeseditorscreen_no_upgrades", "No upgrades"), leftPanelX + leftPanelW / 2f,
                    leftPanelY + leftPanelH / 2f, ROW_MUTED);
            return;
        }
        clip(leftPanelX, leftPanelY, leftPanelW, leftPanelH);
        // The target country's own map, used only to mark upgrades that exist just for that
        // country.
        Map<String, Upgrade> own = targetCountry != null ? upgradesConfig.countryUpgrades.get(targetCountry) : null;
        for (int i = 0; i < upgradeNames.size(); i++) {
            int top = rowYOffset(i, leftPanelY) - (int) scrollOffset;
            boolean open = i == selectedUpgradeRow;
            int height = rowHeight + (open ? expandedHeight : 0);
            // Rows above the panel are skipped and drawing stops at the first row below it, since
            // later rows only lie lower.
            if (top + height < leftPanelY) continue;
            if (top > leftPanelY + leftPanelH) break;
            String id = upgradeNames.get(i);
            Upgrade u = findUpgrade(id);
            // The opened row wins over pressed, which wins over hover.
            Color fill = open ? ROW_SELECTED : (i == pressedRow && pressedColumn == -2) ? ROW_PRESSED : i == hoveredRow ? ROW_HOVER : ROW_FILL;
            Ui.fillRect(batch, leftPanelX, top, leftPanelW, height, fill);
            int pad = Ui.dp(10);
            // Upgrades found only in the country's own map, not in the common config, are named in
            // the override colour.
            boolean countryOnly = own != null && own.containsKey(id) && !upgradesConfig.upgrades.containsKey(id);
            String label = upgradeLabel(id);
            // A translated name is followed by its id in parentheses; an untranslated id is shown
            // once.
            String name = label.equals(id) ? id : label + "  (" + id + ")";
            // Base cost, growth factor and category, plus the starting level when one above 0 is
            // set for the chosen country.
            String summary = u == null ? "" : text("upgradeseditorscreen_cost_short", "Cost") + " " + Ui.formatNumber(u.baseCost)
                    + "   x" + formatDecimal(u.growthRate) + "   " + categoryLabel(u.category);
            if (targetCountry != null) {
                int level = startingLevel(id);
                if (level > 0) summary += "   " + text("upgradeseditorscreen_start_short", "Start") + " " + level;
            }
            // The summary takes half the panel width, at most 360 dp, at its right side.
            int summaryW = Math.min(leftPanelW / 2, Ui.dp(360));
            Ui.drawText(batch, fit(Ui.font, name, leftPanelW - summaryW - 3 * pad), leftPanelX + pad, top + Ui.dp(8),
                    countryOnly ? OVERRIDE_TEXT : ROW_TEXT);
            Ui.drawSmallText(batch, fit(Ui.smallFont, summary, summaryW), leftPanelX + leftPanelW - summaryW - pad,
                    top + Ui.dp(14), ROW_MUTED);
            // Buttons are drawn only when the opened row's upgrade still exists.
            if (open && u != null) drawRowButtons(id, u, top + rowHeight);
        }
        unclip();
        // scrollMax + leftPanelH is the full content height whenever the list can scroll.
        scrollBar(leftPanelX + leftPanelW - Ui.dp(5), leftPanelY, leftPanelH, scrollOffset, scrollMax,
                (int) (scrollMax + leftPanelH));
    }

    private void drawRowButtons(String id, Upgrade u, int areaTop) {
        // Buttons are placed with the same formulas that hitTestUpgradeButtons uses.
        int[] buttons = rowButtons();
        for (int i = 0; i < buttons.length; i++) {
            int b = buttons[i];
            int bx = rowButtonX(i);
            int by = areaTop + rowButtonGap + (i / rowButtonCols) * (rowButtonH + rowButtonGap);
            String label;
            Color color = BUTTON;
            switch (b) {
                case BTN_BASE_COST:
                    label = text("upgradeseditorscreen_base_cost", "Base cost") + ": " + u.baseCost;
                    break;
                case BTN_GROWTH:
                    label = text("upgradeseditorscreen_growth_short", "Growth") + ": x" + formatDecimal(u.growthRate);
                    break;
                case BTN_MULTIPLIER:
                    label = text("upgradeseditorscreen_resource_multiplier", "Resource multiplier") + ": " + formatDecimal(u.resourceMultiplier);
                    break;
                case BTN_CATEGORY:
                    label = text("upgradeseditorscreen_category", "Category") + ": " + categoryLabel(u.category);
                    break;
                case BTN_COSTS:
                    label = text("upgradeseditorscreen_costs", "Resource costs") + " (" + sizeOf(u.customResources) + ")";
                    color = BUTTON_ALT;
                    break;
                case BTN_PRODUCTION:
                    label = text("upgradeseditorscreen_production", "Production") + " (" + sizeOf(u.production) + ")";
                    color = BUTTON_ALT;
                    break;
                case BTN_CONSUMPTION:
                    label = text("upgradeseditorscreen_consumption", "Consumption") + " (" + sizeOf(u.consumption) + ")";
                    color = BUTTON_ALT;
                    break;
                case BTN_STARTING:
                    label = text("upgradeseditorscreen_starting_level", "Starting level") + ": " + startingLevel(id);
                    color = BUTTON_OK;
                    break;
                default:
                    label = text("editor_delete", "Delete");
                    color = BUTTON_DANGER;
                    break;
            }
            // Hover and press are compared with the button's id, not its grid position.
            boolean hover = hoveredRow == selectedUpgradeRow && hoveredColumn == b;
            boolean pressed = pressedRow == selectedUpgradeRow && pressedColumn == b;
            button(bx, by, rowButtonW, rowButtonH, label, hover, pressed, color);
        }
    }

    /**
     * A null map counts as 0 entries.
     */
    private static int sizeOf(Map<String, ?> map) {
        return map != null ? map.size() : 0;
    }

    private void drawTechTree() {
        Ui.drawBox(graphX - Ui.dp(2), graphY - Ui.dp(2), graphWidth + Ui.dp(4), graphHeight + Ui.dp(4),
                Math.max(1, Ui.dp(1)), GRAPH_FILL, LIST_BORDER, batch);
        // The ring centre is the graph centre moved by the pan offset.
        float centerX = graphWidth / 2f + graphX + treeOffsetX;
        float centerY = graphHeight / 2f + graphY + treeOffsetY;

        clip(graphX, graphY, graphWidth, graphHeight);
        // The ring of the epoch, dotted.
        int ringR = 0;
        // The same largest radius that updateTreeUnit scales to, so at zoom 1 the ring lies at the
        // edge of the room it measured.
        for (Technology t : upgradesConfig.technologies) {
            if (t.epoch == selectedEpoch) ringR = Math.max(ringR, Math.abs(t.r));
        }
        if (ringR > 0) {
            float radius = ringR * treeUnit * treeZoom;
            // About one dot every 8 dp of circumference, at least 24: a 234 px ring at 1 px per dp
            // gets 2 * 3.14 * 234 / 8, about 183 dots.
            int dots = Math.max(24, (int) (radius * 2 * Math.PI / Ui.dp(8)));
            int dot = Math.max(1, Ui.dp(2));
            for (int i = 0; i < dots; i++) {
                double a = 2 * Math.PI * i / dots;
                Ui.fillRect(batch, centerX + (float) Math.cos(a) * radius, centerY + (float) Math.sin(a) * radius, dot, dot, RING);
            }
        }
        // A link is drawn only when both ends pass isShown, so links to hidden technologies
        // disappear.
        for (Technology[] edge : techEdges) {
            if (!isShown(edge[0]) || !isShown(edge[1])) continue;
            Point2 a = techScreenPosition(edge[0], centerX, centerY, treeZoom);
            Point2 b = techScreenPosition(edge[1], centerX, centerY, treeZoom);
            dottedLine(a.x, a.y, b.x, b.y, EDGE);
        }
        // The node box is 48 dp at zoom 1 and scales with the zoom.
        float box = Ui.dp(48) * treeZoom;
        boolean labels = treeZoom >= 0.7f;
        for (Technology t : upgradesConfig.technologies) {
            if (!isShown(t)) continue;
            Point2 p = techScreenPosition(t, centerX, centerY, treeZoom);
            float x = p.x - box / 2f, y = p.y - box / 2f;
            boolean selected = t == selectedTech;
            Color branch = Technology.getBranchColor(t.branch);
            // The white halo is drawn first, 3 dp wider on each side, so the node covers its
            // middle.
            if (selected) Ui.fillRect(batch, x - Ui.dp(3), y - Ui.dp(3), box + Ui.dp(6), box + Ui.dp(6), NODE_SELECTED);
            Ui.drawBox(x, y, box, box, Math.max(1, Ui.dp(2)), branch, NODE_BORDER, batch);
            int icon = Technology.getTechnologyIcon(t);
            // An icon equal to GameImages.pixel is not drawn, leaving the plain branch-coloured
            // box.
            if (icon != GameImages.pixel) {
                int inset = (int) (box * 0.15f);
                batch.setColor(Color.WHITE);
                ImageManager.getImage(icon).drawScaled(batch, (int) x + inset, (int) y + inset, (int) box - 2 * inset, (int) box - 2 * inset);
            }
            // A starting technology of the chosen country gets a green mark in the node's
            // top-right corner, a fifth of the box and at least 6 dp.
            if (isStartingTech(t)) {
                int mark = Math.max(Ui.dp(6), (int) (box / 5));
                Ui.fillRect(batch, x + box - mark, y, mark, mark, CHECK_FILL);
            }
            if (labels) {
                Ui.drawTextCenteredSmall(batch, fit(Ui.smallFont, techLabel(t), Ui.dp(120)), p.x, y + box + Ui.dp(9), ROW_TEXT);
            }
        }
        unclip();

        // Epoch tiles along the top, as the handler hit-tests them.
        int count = EPOCHS;
        // At 1 px per dp the five tiles take 5 * 32 + 4 * 12 = 208 px.
        int totalW = (count - 1) * epochGap + count * epochTile;
        int startX = LayoutUtil.computeStart(graphWidth, totalW, 2, graphX);
        int startY = Ui.dp(15) + graphY;
        for (int i = 0; i < count; i++) {
            // Each tile's x comes from its index, the tile size and the gap.
            int tx = MathUtil.slotX(epochTile, epochGap, i, startX);
            Ui.drawBox(tx, startY, epochTile, epochTile, Math.max(1, Ui.dp(2)), i == selectedEpoch ? TAB_ACTIVE : BUTTON_ALT,
                    NODE_BORDER, batch);
            Ui.drawCenteredText(batch, EPOCH_NAMES[i], tx + epochTile / 2f, startY + epochTile / 2f, Color.WHITE);
        }
        // The epoch numeral and the zoom as a percentage, in the graph's top-left corner.
        Ui.drawSmallText(batch, text("upgradeseditorscreen_epoch", "Epoch") + " " + EPOCH_NAMES[selectedEpoch]
                + "   " + Math.round(treeZoom * 100) + "%", graphX + Ui.dp(10), graphY + Ui.dp(10), ROW_MUTED);

        if (selectedTech != null) drawTechDetail(selectedTech);
    }

    /**
     * Dots are spaced about 5 dp apart; a 23 px line with 5 px steps has n = 4 and gets five dots
     * at 0, 1/4, 1/2, 3/4 and the end.
     */
    private void dottedLine(float x1, float y1, float x2, float y2, Color color) {
        float dx = x2 - x1, dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        int step = Math.max(2, Ui.dp(5));
        int dot = Math.max(1, Ui.dp(2));
        int n = (int) (length / step);
        for (int i = 0; i <= n; i++) {
            // Ends that meet (n = 0) get one dot at the start instead of dividing by zero.
            float f = n == 0 ? 0f : (float) i / n;
            Ui.fillRect(batch, x1 + dx * f - dot / 2f, y1 + dy * f - dot / 2f, dot, dot, color);
        }
    }

    /**
     * Rows are drawn in detailRows order, the same order hitTestDetailButtons indexes.
     */
    private void drawTechDetail(Technology t) {
        Ui.drawPanel(batch, detailX, detailY, detailWidth, detailHeight);
        int pad = Ui.dp(10);
        int closeSize = Ui.dp(32);
        int closeX = detailX + detailWidth - closeSize - Ui.dp(8);
        // The close button geometry matches hitTestDetailButtons.
        int closeY = detailY + (detailHeaderH - closeSize) / 2;
        Ui.drawText(batch, fit(Ui.font, techLabel(t), detailWidth - closeSize - 3 * pad), detailX + pad, detailY + Ui.dp(6), Ui.titleColor);
        Ui.drawSmallText(batch, fit(Ui.smallFont, t.id, detailWidth - closeSize - 3 * pad), detailX + pad, detailY + Ui.dp(28), Ui.mutedColor);
        button(closeX, closeY, closeSize, closeSize, "X", hoveredDetailButton == DETAIL_CLOSE, pressedDetailButton == DETAIL_CLOSE, BUTTON_DANGER);

        int top = detailY + detailHeaderH;
        // Rows are clipped 4 dp before the panel's bottom edge.
        int visibleH = detailHeight - detailHeaderH - Ui.dp(4);
        clip(detailX, top, detailWidth, visibleH);
        List<Integer> rows = detailRows();
        // Labels take the left 52% of the panel and the value buttons the rest.
        int valueX = detailX + detailWidth * 52 / 100;
        int valueW = detailX + detailWidth - pad - valueX;
        for (int i = 0; i < rows.size(); i++) {
            int id = rows.get(i);
            int y = top + i * detailRowH - (int) techScroll;
            // Rows fully outside the visible area are skipped.
            if (y + detailRowH < top || y > top + visibleH) continue;
            String label;
            String value;
            Color color = BUTTON;
            switch (id) {
                case DETAIL_EPOCH:
                    label = text("upgradeseditorscreen_epoch", "Epoch");
                    // The numeral is clamped, while the raw epoch is shown in parentheses, so an
                    // out-of-range value stays visible.
                    value = EPOCH_NAMES[Math.max(0, Math.min(EPOCHS - 1, t.epoch))] + " (" + t.epoch + ")";
                    break;
                case DETAIL_RADIUS:
                    label = text("upgradeseditorscreen_radius", "Radius");
                    value = String.valueOf(t.r);
                    break;
                case DETAIL_ANGLE:
                    label = text("upgradeseditorscreen_angle", "Angle");
                    value = String.valueOf(t.theta);
                    break;
                case DETAIL_SCIENCE:
                    label = text("upgradeseditorscreen_science_cost", "Science cost");
                    value = String.format(Locale.US, "%.1f", t.baseScienceCost);
                    break;
                case DETAIL_MIN_YEAR:
                    label = text("upgradeseditorscreen_min_year", "Minimum year");
                    // A minimum year of 0 or less is shown as "-".
                    value = t.minYear > 0 ? String.valueOf(t.minYear) : "-";
                    break;
                case DETAIL_BRANCH:
                    label = text("upgradeseditorscreen_branch", "Branch");
                    value = t.branch != null ? t.branch : "-";
                    break;
                case DETAIL_PREREQUISITES:
                    label = text("upgradeseditorscreen_prerequisites", "Prerequisites");
                    value = String.valueOf(t.prerequisites.size());
                    color = BUTTON_ALT;
                    break;
                case DETAIL_UNLOCKS:
                    label = text("upgradeseditorscreen_unlocks", "Unlocks upgrades");
                    value = String.valueOf(t.unlockedUpgrades.size());
                    color = BUTTON_ALT;
                    break;
                case DETAIL_FORBIDDEN:
                    label = text("upgradeseditorscreen_forbidden", "Forbidden countries");
                    value = String.valueOf(t.forbiddenCountries.size());
                    color = BUTTON_ALT;
                    break;
                case DETAIL_ALLOWED:
                    label = text("upgradeseditorscreen_allowed", "Only these countries");
                    // An empty allowed list is shown as "All".
                    value = t.allowedCountries.isEmpty() ? text("upgradeseditorscreen_all", "All") : String.valueOf(t.allowedCountries.size());
                    color = BUTTON_ALT;
                    break;
                case DETAIL_STARTING:
                    label = text("upgradeseditorscreen_starting_tech", "Researched at start");
                    value = isStartingTech(t) ? "[x]" : "[ ]";
                    color = BUTTON_OK;
                    break;
                default:
                    label = "";
                    value = text("editor_delete", "Delete");
                    color = BUTTON_DANGER;
                    break;
            }
            Ui.drawSmallText(batch, fit(Ui.smallFont, label, valueX - detailX - 2 * pad), detailX + pad, y + Ui.dp(12), Ui.textColor);
            // The value is drawn as a button 3 dp inside the row, so the rows keep a gap between
            // them.
            button(valueX, y + Ui.dp(3), valueW, detailRowH - Ui.dp(6), value, hoveredDetailButton == id, pressedDetailButton == id, color);
        }
        unclip();
        scrollBar(detailX + detailWidth - Ui.dp(5), top, visibleH, techScroll, techScrollMax, (int) (techScrollMax + visibleH));
    }

    private void drawCountryDialog() {
        window(countryPanelX, countryPanelY, countryPanelW, countryPanelH, text("upgradeseditorscreen_select_country", "Select country"));
        int rowH = rowHeightOf(40);
        clip(countryListX, countryListY, countryListW, countryListH);
        for (int i = 0; i < countryEntries.size(); i++) {
            int y = countryListY + i * rowH - (int) countryScroll;
            if (y + rowH < countryListY) continue;
            if (y > countryListY + countryListH) break;
            CountryEntry c = countryEntries.get(i);
            // The common entry is current while no country is chosen; a tag only when it equals
            // targetCountry exactly.
            boolean current = c.id == null ? targetCountry == null : c.id.equals(targetCountry);
            // Countries that already have overrides are named in the override colour.
            boolean overridden = c.id != null && upgradesConfig.countryUpgrades.containsKey(c.id);
            Color fill = current ? ROW_SELECTED : i == pressedCountryRow ? ROW_PRESSED : i == hoveredCountryRow ? ROW_HOVER : ROW_FILL;
            Ui.fillRect(batch, countryListX, y + 1, countryListW, rowH - 2, fill);
            Ui.drawText(batch, fit(Ui.font, c.name, countryListW - Ui.dp(60)), countryListX + Ui.dp(10), y + Ui.dp(9),
                    overridden ? OVERRIDE_TEXT : ROW_TEXT);
        }
        unclip();
        // Content height is the full list of 40 dp rows.
        scrollBar(countryListX + countryListW - Ui.dp(5), countryListY, countryListH, countryScroll, countryScrollMax,
                countryEntries.size() * rowH);
        button(countryCloseX, countryCloseY, countryCloseW, countryCloseH, text("menu_close", "Close"), hoverCountryClose,
                pressCountryClose, BUTTON_ALT);
    }

    private String resourceModeTitle() {
        switch (resourceMode) {
            case 1:
                return text("upgradeseditorscreen_production", "Production");
            case 2:
                return text("upgradeseditorscreen_consumption", "Consumption");
            default:
                return text("upgradeseditorscreen_costs", "Resource costs");
        }
    }

    private void drawResourceList() {
        // The title names the map shown and the upgrade it belongs to.
        window(resListPanelX, resListPanelY, resListPanelW, resListPanelH,
                resourceModeTitle() + ": " + (selectedUpgrade != null ? upgradeLabel(selectedUpgrade) : ""));
        Upgrade u = findUpgrade(selectedUpgrade);
        List<String> keys = resourceKeys();
        if (keys.isEmpty()) {
            Ui.drawCenteredText(batch, text("upgradeseditorscreen_no_resources", "No resources"), resourceListX + resourceListW / 2f,
                    resourceListY + resourceListH / 2f, Ui.mutedColor);
        }
        clip(resourceListX, resourceListY, resourceListW, resourceListH);
        // The u != null test means nothing is listed when the selected upgrade no longer exists.
        for (int i = 0; i < keys.size() && u != null; i++) {
            int y = resourceListY + i * resourceRowH - (int) resourceListScroll;
            if (y + resourceRowH < resourceListY) continue;
            if (y > resourceListY + resourceListH) break;
            String key = keys.get(i);
            String value;
            if (resourceMode == 0) {
                // Costs show the amount, then "x level" when it grows with the level, with "+1"
                // when it counts the next level.
                ResourceCost c = u.customResources.get(key);
                value = c == null ? "" : Ui.formatNumber(c.baseAmount)
                        + (c.scaleWithLevel ? "  x " + text("upgradeseditorscreen_level", "level") + (c.useLevelPlusOne ? "+1" : "") : "");
            } else {
                // Production and consumption hold plain amounts.
                Long amount = resourceMode == 1 ? u.production.get(key) : u.consumption.get(key);
                value = amount != null ? Ui.formatNumber(amount) : "";
            }
            boolean hover = i == hoveredResourceRow;
            boolean pressed = i == pressedResourceRow;
            // The row is only shaded for column 0; the delete button shows its own state.
            Color fill = pressed && pressedResourceCol == 0 ? ROW_PRESSED : hover && hoveredResourceCol == 0 ? ROW_HOVER : ROW_FILL;
            Ui.fillRect(batch, resourceListX, y + 1, resourceListW, resourceRowH - 2, fill);
            int size = resourceRowH - Ui.dp(8);
            int delX = resourceListX + resourceListW - size - Ui.dp(4);
            // The text room left of the delete button is split in half between the name and the
            // value.
            int textW = delX - resourceListX - Ui.dp(20);
            Ui.drawText(batch, fit(Ui.font, key, textW / 2), resourceListX + Ui.dp(10), y + Ui.dp(9), ROW_TEXT);
            Ui.drawSmallText(batch, fit(Ui.smallFont, value, textW / 2), resourceListX + Ui.dp(10) + textW / 2, y + Ui.dp(12), ROW_MUTED);
            button(delX, y + Ui.dp(4), size, size, "X", hover && hoveredResourceCol == 1, pressed && pressedResourceCol == 1, BUTTON_DANGER);
        }
        unclip();
        scrollBar(resourceListX + resourceListW - Ui.dp(5), resourceListY, resourceListH, resourceListScroll, resourceListScrollMax,
                keys.size() * resourceRowH);
        button(closeBtnX, closeBtnY, closeBtnW, closeBtnH, text("menu_close", "Close"), hoverCloseBtn, pressCloseBtn, BUTTON_ALT);
        button(addBtnX, addBtnY, addBtnW, addBtnH, text("upgradeseditorscreen_add", "Add"), hoverAddBtn, pressAddBtn, BUTTON_OK);
    }

    private void drawResourceEditor() {
        // Nothing is drawn until an entry has been copied into editedResource.
        if (editedResource == null) return;
        window(resEditPanelX, resEditPanelY, resEditPanelW, resEditPanelH, resourceModeTitle());
        int labelX = resEditPanelX + Ui.dp(14);
        int labelW = resourceNameX - labelX - Ui.dp(8);
        Ui.drawText(batch, fit(Ui.font, text("upgradeseditorscreen_resource", "Resource"), labelW), labelX,
                resourceNameY + Ui.dp(11), Ui.textColor);
        // The name can only be picked while adding; when editing an entry the button is grey and
        // ignores hover and press.
        button(resourceNameX, resourceNameY, resourceNameW, resourceNameH, editedResourceName != null ? editedResourceName : "-",
                hoverResourceName && addingResource, pressResourceName && addingResource, addingResource ? BUTTON : BUTTON_OFF);
        Ui.drawText(batch, fit(Ui.font, text("upgradeseditorscreen_base_amount", "Base amount"), labelW), labelX,
                resourceAmountY + Ui.dp(11), Ui.textColor);
        button(resourceAmountX, resourceAmountY, resourceAmountW, resourceAmountH, String.valueOf(editedResource.baseAmount),
                hoverAmount, pressAmount, BUTTON);
        // The switches exist only for costs.
        if (resourceMode == 0) {
            toggleRow(scaleRowX, scaleRowY, scaleRowW, scaleRowH, text("upgradeseditorscreen_scale_with_level", "Grows with the level"),
                    editedResource.scaleWithLevel, hoverScaleToggle, pressScaleToggle);
            toggleRow(useRowX, useRowY, useRowW, useRowH, text("upgradeseditorscreen_use_level_plus_one", "Counts the next level (level + 1)"),
                    editedResource.useLevelPlusOne, hoverUseToggle, pressUseToggle);
        }
        button(resCancelX, resCancelY, resCancelW, resCancelH, text("editor_cancel", "Cancel"), hoverResCancel, pressResCancel, BUTTON_ALT);
        button(resSaveX, resSaveY, resSaveW, resSaveH, text("editor_save", "Save"), hoverResSave, pressResSave, BUTTON_OK);
    }

    private void toggleRow(int x, int y, int w, int h, String label, boolean on, boolean hover, boolean pressed) {
        // Pressed, then hovered, then the plain row colour.
        Ui.fillRect(batch, x, y, w, h, pressed ? Ui.hoverAltColor : hover ? Ui.hoverColor : Ui.rowColor);
        int box = h - Ui.dp(16);
        int bx = x + w - box - Ui.dp(10);
        Ui.drawBox(bx, y + Ui.dp(8), box, box, Math.max(1, Ui.dp(2)), on ? CHECK_FILL : Ui.fieldColor, Ui.borderColor, batch);
        Ui.drawText(batch, fit(Ui.font, label, bx - x - Ui.dp(20)), x + Ui.dp(10), y + Ui.dp(11),
                pressed || hover ? Color.WHITE : Ui.textColor);
    }

    private void drawCategoryPicker() {
        window(categoryPanelX, categoryPanelY, categoryPanelW, categoryPanelH, text("upgradeseditorscreen_category", "Category"));
        Upgrade u = findUpgrade(selectedUpgrade);
        int rowH = Ui.dp(36);
        for (int i = 0; i < CATEGORIES.length; i++) {
            int y = categoryListY + i * rowH;
            boolean current = u != null && CATEGORIES[i].equalsIgnoreCase(u.category);
            // A pressed row wins over the current category, which wins over hover.
            Color fill = i == pressedCategory ? ROW_PRESSED : current ? ROW_SELECTED : i == hoveredCategory ? ROW_HOVER : ROW_FILL;
            Ui.fillRect(batch, categoryListX, y + 1, categoryListW, rowH - 2, fill);
            Ui.drawText(batch, categoryLabel(CATEGORIES[i]), categoryListX + Ui.dp(10), y + Ui.dp(7), ROW_TEXT);
        }
        button(categoryCloseX, categoryCloseY, categoryCloseW, categoryCloseH, text("menu_close", "Close"), hoverCategoryClose,
                pressCategoryClose, BUTTON_ALT);
    }

    private void drawResourcePicker() {
        window(pickerPanelX, pickerPanelY, pickerPanelW, pickerPanelH, text("upgradeseditorscreen_pick_resource", "Choose a resource"));
        int rowH = Ui.dp(36);
        clip(resourcePickerX, resourcePickerY, resourcePickerW, resourcePickerH);
        for (int i = 0; i < resourceOptions.size(); i++) {
            int y = resourcePickerY + i * rowH - (int) resourcePickerScroll;
            if (y + rowH < resourcePickerY) continue;
            if (y > resourcePickerY + resourcePickerH) break;
            String option = resourceOptions.get(i);
            // The current name is highlighted only while the resource editor is open.
            boolean current = option.equals(editedResourceName) && resourceEditorOpen;
            Color fill = i == pressedResourceOption ? ROW_PRESSED : current ? ROW_SELECTED : i == hoveredResourceOption ? ROW_HOVER : ROW_FILL;
            Ui.fillRect(batch, resourcePickerX, y + 1, resourcePickerW, rowH - 2, fill);
            Ui.drawText(batch, fit(Ui.font, option, resourcePickerW - Ui.dp(20)), resourcePickerX + Ui.dp(10), y + Ui.dp(7), ROW_TEXT);
        }
        unclip();
        scrollBar(resourcePickerX + resourcePickerW - Ui.dp(5), resourcePickerY, resourcePickerH, resourcePickerScroll,
                resourcePickerScrollMax, resourceOptions.size() * rowH);
        button(pickerCloseX, pickerCloseY, pickerCloseW, pickerCloseH, text("menu_close", "Close"), hoverPickerClose, pressPickerClose,
                BUTTON_ALT);
    }

    private void drawSelectionDialog() {
        String title;
        switch (techMode) {
            case 0:
                title = text("upgradeseditorscreen_prerequisites", "Prerequisites");
                break;
            case 1:
                title = text("upgradeseditorscreen_unlocks", "Unlocks upgrades");
                break;
            case 2:
                title = text("upgradeseditorscreen_forbidden", "Forbidden countries");
                break;
            default:
                title = text("upgradeseditorscreen_allowed", "Only these countries");
                break;
        }
        // The title names the list and the id of the technology being edited.
        window(selectionPanelX, selectionPanelY, selectionPanelW, selectionPanelH, title + ": " + techModeId);
        clip(listX, listY, listWidth, listHeight);
        for (int i = 0; i < dialogItems.size(); i++) {
            int y = listY + i * itemHeight - (int) itemScroll;
            if (y + itemHeight < listY) continue;
            if (y > listY + listHeight) break;
            ListEntry e = dialogItems.get(i);
            // Pressed only while itemPressed is set; selectedItem marks the row under the pointer.
            Color fill = itemPressed && i == pressedItem ? ROW_PRESSED : i == selectedItem ? ROW_HOVER : ROW_FILL;
            Ui.fillRect(batch, listX, y + 1, listWidth, itemHeight - 2, fill);
            // The checkbox is 14 dp shorter than the row and sits 7 dp in from its top.
            int box = itemHeight - Ui.dp(14);
            Ui.drawBox(listX + Ui.dp(8), y + Ui.dp(7), box, box, Math.max(1, Ui.dp(2)), e.checked ? CHECK_FILL : Ui.fieldColor,
                    Ui.borderColor, batch);
            Ui.drawText(batch, fit(Ui.font, e.label, listWidth - box - Ui.dp(30)), listX + box + Ui.dp(18), y + Ui.dp(7),
                    e.checked ? Color.WHITE : ROW_TEXT);
        }
        unclip();
        // Content height is every item at 36 dp.
        scrollBar(listX + listWidth - Ui.dp(5), listY, listHeight, itemScroll, itemScrollMax, dialogItems.size() * itemHeight);
        button(selectionCancelX, selectionCancelY, selectionCancelW, selectionCancelH, text("editor_cancel", "Cancel"), hoverCancel,
                pressCancel, BUTTON_ALT);
        button(okBtnX, okBtnY, okBtnW, okBtnH, text("menu_ok", "OK"), hoverPrimary, pressPrimary, BUTTON_OK);
    }
}
