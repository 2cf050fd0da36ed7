package ru.nortarex.david.cgs.menus;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.colorpicker.AutoClickerDialog;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.ImageEditDialog;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.ui.MenuTab;
import app.ui.OrbRenderer;
import app.ui.UiWidget;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.TextureActor;
import app.widget.Widget;
import app.war.ModeManager;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.LanguageManager;
import ui.ButtonBackground;
import ui.PanelBackground;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The in-game HUD and menu bar. The top bar holds the flag, the country name (tap to rename), the
 * research button, the gold, diplomacy and manpower counters, the date and the game speed; below
 * it the army strip, on the left the map-mode column, on the right the clicker orbs, and at the
 * bottom the tab bar. It also draws the nuclear, reactor and space-beam buttons (the input
 * processor hit-tests them through their public bounds), the proxy-war prompt, toasts and the
 * floating indicators, and it owns the dialogs that the menu actions open (MenuStack draws them).
 * All children hold absolute screen positions (y down); {@link #layout()} places them again
 * whenever the screen size changes.
 */
public class MenuScreen extends UiWidget {
    /** The menu bar of the running game screen, cleared when that screen is disposed. */
    public static MenuScreen activeInstance;
    /** The army strip under the top bar (tutorial target "topbar_army"). */
    public static Widget armyBar;

    /** Text on the dark bars. */
    public static final Color labelColor = new Color(0.96f, 0.92f, 0.82f, 1f);
    /** Icon tint of a running clicker. */
    public static final Color activeColor = new Color(1f, 0.86f, 0.35f, 1f);
    public static final Color activeFillColor = new Color(0.60f, 0.43f, 0.00f, 1f);
    public static final Color inactiveFillColor = new Color(0.22f, 0.19f, 0.15f, 1f);
    public static final Color activeTextColor = Color.WHITE;
    public static final Color inactiveTextColor = new Color(0.78f, 0.74f, 0.66f, 1f);
    static final Color barTop = new Color(0.24f, 0.20f, 0.15f, 0.96f);
    static final Color barBottom = new Color(0.13f, 0.11f, 0.08f, 0.96f);
    static final Color barBorder = new Color(0.60f, 0.43f, 0.00f, 1f);

    // ── Tabs ──
    public MenuTab currentTab = MenuTab.eMAP;
    /**
     * The open actions of the tabs, run by the tab buttons before the tab is switched: the map
     * (also the second press of any tab), the upgrades, diplomacy, military, pause-menu tabs,
     * the trade view and the tech tree.
     */
    public Runnable mapCloseAction;
    public Runnable onUpgradesTab;
    public Runnable diplomacyCloseAction;
    public Runnable militaryCloseAction;
    public Runnable menuCloseAction;
    public Runnable onTradeTab;
    public Runnable upgradesCallback;
    /** Run before a map-mode button changes the map mode, while the old mode is still set. */
    public Runnable beforeMapModeChange;

    // ── Dialogs (drawn by MenuStack while this is the active menu) ──
    public TextInputDialog textInputDialog;
    public ConfirmDialog confirmDialog;
    /** The same dialog as {@link #confirmDialog}, under the name the map's strike prompts use. */
    public ConfirmDialog confirmPopup;
    public ImageEditDialog imageEditDialog;
    public ColorPickerDialog colorPickerDialog;
    public AutoClickerDialog autoClickerDialog;

    // ── Shader backgrounds (disposed by the game screen) ──
    public PanelBackground panelBackground;
    public ButtonBackground primaryButtonBackground;
    public ButtonBackground secondaryButtonBackground;
    public ButtonBackground tertiaryButtonBackground;
    public OrbRenderer orbRenderer;

    // ── Header ──
    public TextureActor flagWidget;
    public int flagIndex = -1;
    public LabelWidget countryLabel;
    public LabelWidget epochLabel;
    public LabeledButton renameButton;
    public LabeledButton researchButton;
    public LabelWidget warExhaustionLabel;
    public LabelWidget growthLabel;
    public LabelWidget dateLabel;
    public ZeroOffsetLabel goldValue;
    public ZeroOffsetLabel diplomacyValue;
    public ZeroOffsetLabel manpowerValue;

    // ── Tutorial targets: bounds of the tab buttons and counters ──
    public final Rectangle mapNav = new Rectangle();
    public final Rectangle upgradesNav = new Rectangle();
    public final Rectangle diplomacyNav = new Rectangle();
    public final Rectangle militaryNav = new Rectangle();
    /** The trade button, or null while it is not shown. */
    public Rectangle tradeNav;
    public final Rectangle goldLabel = new Rectangle();
    public final Rectangle diplomacyLabel = new Rectangle();
    public final Rectangle manpowerLabel = new Rectangle();

    // ── Map modes and overlays ──
    public LabeledButton overlayButtonG;
    public LabeledButton overlayButtonH;
    public LabeledButton overlayButtonI;
    public LabeledButton overlayButtonJ;
    public LabeledButton overlayButtonK;

    // ── Nuclear, reactor and space-beam buttons; a size of 0 means hidden ──
    /** The space beam is armed: the next map tap fires it. */
    public boolean nukeArmed;
    /** The nuke button is selected: map taps pick nuclear targets. */
    public boolean nukeSelected;
    /** The reactor (mass strike) button is selected as well. */
    public boolean reactorSelected;
    public int buttonX, buttonY, buttonWidth;
    public int reactorX, reactorY, reactorSize;
    public int beamX, beamY, beamSize;

    // ── Proxy-war prompt ──
    /** The prompt is shown. */
    public boolean open;
    /** The chosen proxy country, -1 while none is chosen. */
    public int selectedIndex = -1;
    public String proxyTargetName;
    public String proxyName;
    public Runnable onProxyConfirm;
    public Runnable onProxyCancel;
    public int promptX, promptY, promptW, promptH;
    public KeyedOffsetLabel promptTitle;

    // ── Widgets grouped by where they show ──
    public final ArrayList<Widget> modeButtons = new ArrayList<>();
    public final ArrayList<Widget> overlayButtons = new ArrayList<>();
    public final ArrayList<LabeledButton> economyButtons = new ArrayList<>();
    public final ArrayList<TabButton> tabButtons = new ArrayList<>();
    public CGSGameMenu gameMenu;
    public PoliticalOverlayPanel overlayPlate;
    public EmptyPanel topBlocker;
    public EmptyPanel bottomBlocker;
    public LabeledButton tradeButton;
    public LabeledButton flagButton;
    public final LabeledButton[] pauseButtons = new LabeledButton[3];
    public final ClickerButton[] clickerButtons = new ClickerButton[3];
    public EpidemicBanner epidemicBanner;

    // ── Toast, floating indicators and their sparks ──
    public String toastText;
    public float toastTime;
    public final ArrayList<Indicator> indicators = new ArrayList<>();
    public final ArrayList<MenuParticle> particles = new ArrayList<>();

    public int layoutWidth = -1;
    public int layoutHeight = -1;

    public MenuScreen(Runnable onMapTab, Runnable onUpgradesTab, Runnable onDiplomacyTab, Runnable onMilitaryTab,
            Runnable onTradeTab, Runnable onPauseTab, Runnable onTechTab) {
        this.mapCloseAction = onMapTab;
        this.onUpgradesTab = onUpgradesTab;
        this.diplomacyCloseAction = onDiplomacyTab;
        this.militaryCloseAction = onMilitaryTab;
        this.onTradeTab = onTradeTab;
        this.menuCloseAction = onPauseTab;
        this.upgradesCallback = onTechTab;
        // The HUD covers the screen; it is shown and hidden without the edge slide.
        this.animated = false;
        activeInstance = this;

        this.textInputDialog = new TextInputDialog();
        this.confirmDialog = new ConfirmDialog();
        this.confirmPopup = this.confirmDialog;
        this.imageEditDialog = new ImageEditDialog();
        this.colorPickerDialog = new ColorPickerDialog();
        this.autoClickerDialog = new AutoClickerDialog();
        this.orbRenderer = new OrbRenderer();
        this.panelBackground = new PanelBackground(barTop, barBottom, barBorder);
        this.primaryButtonBackground = new ButtonBackground(new Color(0.30f, 0.25f, 0.18f, 0.97f), barBottom, barBorder, 0, 1);
        this.secondaryButtonBackground = new ButtonBackground(new Color(0.95f, 0.90f, 0.80f, 0.92f), new Color(0.84f, 0.78f, 0.66f, 0.92f), Ui.borderColor, 6, 1);
        this.tertiaryButtonBackground = new ButtonBackground(new Color(0.97f, 0.93f, 0.84f, 0.98f), new Color(0.88f, 0.82f, 0.70f, 0.98f), barBorder, 8, 2);
        build();
        layout();
    }

    /** Creates the child widgets in drawing order (later children are drawn on top and hit first). */
    public void build() {
        ArrayList list = this.children;
        list.clear();
        Color text = labelColor;
        Color plate = new Color(0.10f, 0.09f, 0.07f, 0.55f);

        topBlocker = new EmptyPanel(0, 0, 1, 1, true, true);
        bottomBlocker = new EmptyPanel(0, 0, 1, 1, true, true);
        list.add(topBlocker);
        list.add(bottomBlocker);

        // Header: flag (tap to customise), the rename plate under the name, then the name itself.
        flagWidget = new TextureActor(0, 0, 1, 1, 0);
        flagWidget.visible = false;
        flagButton = new LabeledButton(0, 0, 1, 1, null, Color.CLEAR, text, new CountryCustomizeRunnable(this));
        renameButton = new ResearchSizedButton(this, 0, Ui.dp(160), 1, plate, text, new RenameCountryAction(this));
        countryLabel = new CountryNameButton(this, 0, Ui.dp(160), 1, text);
        countryLabel.setText("");
        researchButton = new ResearchQueueButton(this, Ui.dp(170), 1, plate, text, new ToggleResearchPanel(this));
        list.add(flagWidget);
        list.add(flagButton);
        list.add(renameButton);
        list.add(countryLabel);
        list.add(researchButton);

        // Counters: the values are drawn by the labels, the tooltips by the widgets over them.
        goldValue = new ZeroOffsetLabel(0, Ui.dp(60), 1, text, 0);
        diplomacyValue = new ZeroOffsetLabel(0, Ui.dp(60), 1, text, 0);
        manpowerValue = new ZeroOffsetLabel(0, Ui.dp(60), 1, text, 0);
        list.add(goldValue);
        list.add(diplomacyValue);
        list.add(manpowerValue);
        list.add(new AllResourcesTooltip(0, 0, 1, 1, true, true));
        list.add(new ManpowerTooltip(0, 0, 1, 1, true, true));
        dateLabel = new CenteredLabelButton(0, 0, 1, 1, "", text);
        list.add(dateLabel);

        // Game speed: pause, 1x, 2x, 4x, 8x, 16x.
        gameMenu = new CGSGameMenu(inactiveFillColor);
        list.addAll(gameMenu.items);

        // Army strip with war exhaustion, growth and the epoch under it.
        armyBar = new ArmyStrip(this);
        // The strip takes taps so that they do not reach the map under it.
        armyBar.resizable = true;
        list.add(armyBar);
        warExhaustionLabel = new WarExhaustionTooltip(0, 0, 1, 1, "", text);
        growthLabel = new GrowthModifierTooltip(0, 0, 1, 1, "", text);
        growthLabel.tooltip = LanguageManager.getString("growth_modifier");
        epochLabel = new LabelWidget(0, 0, 1, 1, "", text);
        list.add(warExhaustionLabel);
        list.add(growthLabel);
        list.add(epochLabel);
        list.add(new EpochTooltip(this, 0, 0, 1, 1));

        // Map modes, and the political overlays on their plate.
        Color modeFill = new Color(0.95f, 0.90f, 0.80f, 0.92f);
        Color modeText = Ui.textColor;
        addModeButton(GameImages.diplomacyAlliance, "ingame_tab_alliances", modeFill, modeText, new OpenAlliancesTab(this));
        addModeButton(GameImages.resourceGeneric, "ingame_tab_resources", modeFill, modeText, new OpenResourcesTab(this));
        addModeButton(GameImages.statWorker, "toast_growth_rate_map", modeFill, modeText, new RawPixelToggle(this));
        addModeButton(GameImages.statSkull, "mapmode_epidemic", modeFill, modeText, new EpidemicMapMode(this));
        addModeButton(GameImages.iconMap, "toast_landscape", modeFill, modeText, new OpenLandscapeMode(this));
        addModeButton(GameImages.menuVisibility, "mapmode_cinematic", modeFill, modeText, new OpenCinematicMode(this));
        addModeButton(GameImages.menuPerson, "toast_player_focus", modeFill, modeText, new PlayerFocusToggle(this));
        list.addAll(modeButtons);
        overlayPlate = new PoliticalOverlayPanel(0, 0, 1, 1, false, true);
        list.add(overlayPlate);
        overlayButtonG = addOverlayButton(GameImages.decoShield, modeFill, modeText, new ToggleOverlayFlagG(this));
        overlayButtonH = addOverlayButton(GameImages.decoSwords, modeFill, modeText, new ToggleOverlayFlagH(this));
        overlayButtonI = addOverlayButton(GameImages.decoCastle, modeFill, modeText, new ToggleOverlayFlagI(this));
        overlayButtonJ = addOverlayButton(GameImages.mapBorderLine, modeFill, modeText, new ToggleOverlayFlagJ(this));
        overlayButtonK = addOverlayButton(GameImages.mapDot, modeFill, modeText, new ToggleOverlayFlagK(this));
        list.addAll(overlayButtons);

        // Economy sub-row over the tab bar: buildings, tech tree, trade.
        LabeledButton buildings = new LabeledButton(0, 0, 1, 1, LanguageManager.getString("editor_btn_upgrades"), modeFill, modeText, new OpenUpgradesTab(this));
        buildings.setIconIndex(GameImages.navUpgrades);
        LabeledButton tech = new LabeledButton(0, 0, 1, 1, LanguageManager.getString("ingame_btn_research"), modeFill, modeText, new OpenUpgradesFromWidget(this));
        tech.setIconIndex(GameImages.materialScience);
        tradeButton = new LabeledButton(0, 0, 1, 1, LanguageManager.getString("ingame_tab_trade"), modeFill, modeText, new OpenTradeTab(this));
        tradeButton.setIconIndex(GameImages.menuMoney);
        economyButtons.add(buildings);
        economyButtons.add(tech);
        economyButtons.add(tradeButton);
        list.addAll(economyButtons);

        // Mission and epidemic panels place themselves.
        list.add(new MissionTrackerPanel(0, 0, 0, 0, true, true));
        list.add(new EpidemicInfoPanel(0, 0, 0, 0, null, text, modeFill, new EpidemicTreatmentRunnable()));
        epidemicBanner = new EpidemicBanner(this, 0, 0, Ui.dp(40), Ui.dp(40), modeFill, text, new EpidemicStopAction());
        list.add(epidemicBanner);

        // Clicker orbs (gold, diplomatic, military) with their pause buttons sliding in beside them.
        float[][] tints = {
                {0.95f, 0.75f, 0.20f, 0.55f, 0.45f, 0.25f},
                {0.20f, 0.60f, 0.95f, 0.25f, 0.40f, 0.55f},
                {0.85f, 0.25f, 0.20f, 0.55f, 0.30f, 0.25f}};
        int[] frames = {GameImages.iconGold, GameImages.iconHandshake, GameImages.decoSwords};
        for (int type = 0; type < 3; type++) {
            ExpandingClickerPanel pause = new ExpandingClickerPanel(0, 0, Ui.dp(40), Ui.dp(40), modeFill, text,
                    new ClickerPauseAction(type, pauseButtons), Ui.screenWidth, Ui.dp(40), orbRenderer, type);
            pause.title = "hidden";
            pauseButtons[type] = pause;
        }
        for (int type = 0; type < 3; type++) {
            list.add(pauseButtons[type]);
            clickerButtons[type] = new ClickerButton(this, 0, 0, 1, 1, modeFill, text,
                    new ClickerBoostUpdater(this, type, pauseButtons), type, orbRenderer, tints[type], frames[type]);
            list.add(clickerButtons[type]);
        }

        // Bottom tab bar.
        addTab(MenuTab.eMAP, GameImages.navMap, new ShowMapRunnable(this));
        addTab(MenuTab.eUPGRADES, GameImages.navUpgrades, new UpgradesScreenToggle(this));
        addTab(MenuTab.eDIPLOMACY, GameImages.navDiplomacy, new DiplomacyScreenToggle(this));
        addTab(MenuTab.eMILITARY, GameImages.navMilitary, new MilitaryScreenToggle(this));
        addTab(MenuTab.eMENU, GameImages.navMenu, new MenuScreenToggle(this));
        list.addAll(tabButtons);

        // Proxy-war prompt: title, close, cancel and confirm (they size themselves to 0 while closed).
        promptTitle = new KeyedOffsetLabel(0, 1, 1, "", Ui.textColor, "proxy_war_tooltip", 0);
        list.add(promptTitle);
        list.add(new CloseButtonPanel(this, 0, 0, 1, 1, Ui.closeColor, Color.WHITE, new OwnerCallbackRunnableTwo(this)));
        list.add(new ConditionalOwnerPanel(this, 0, 0, 1, 1, LanguageManager.getString("menu_cancel"), Ui.backColor, Color.WHITE, new OwnerCallbackRunnable(this)));
        list.add(new ConditionalDisabledPanel(this, 0, 0, 1, 1, LanguageManager.getString("btn_confirm"), Ui.enabledColor, Color.WHITE, new OwnerEnabledRunnable(this)));
    }

    public final void addModeButton(int icon, String tooltipKey, Color fill, Color text, Runnable action) {
        LabeledButton button = new LabeledButton(0, 0, 1, 1, null, fill, text, action);
        button.setIconIndex(icon);
        button.tooltip = LanguageManager.getString(tooltipKey);
        modeButtons.add(button);
    }

    public final LabeledButton addOverlayButton(int icon, Color fill, Color text, Runnable action) {
        LabeledButton button = new LabeledButton(0, 0, 1, 1, null, fill, text, action);
        button.setIconIndex(icon);
        overlayButtons.add(button);
        return button;
    }

    public final void addTab(MenuTab tab, int icon, Runnable action) {
        TabButton button = new TabButton(this, 0, 0, 1, 1, null, inactiveFillColor, inactiveTextColor,
                new TabNavigationGuard(this, tab, action), tab);
        button.setIconIndex(icon);
        tabButtons.add(button);
    }

    /** The localized text of a key, or the fallback while the bundle has no such key. */
    public static String text(String key, String fallback) {
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : fallback;
    }

    /** Height of the top bar: 55 dp in landscape, 45 dp in portrait. */
    public static int topBarHeight() {
        return Ui.isLandscape() ? Ui.dp(55) : Ui.dp(45);
    }

    /** Height of the army strip under the top bar: 80 dp in landscape, 64 dp in portrait. */
    public static int armyBarHeight() {
        return Ui.isLandscape() ? Ui.dp(80) : Ui.dp(64);
    }

    public static int tabBarHeight() {
        return Ui.dp(56);
    }

    /** Places every child for the current screen size. */
    public void layout() {
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;
        layoutWidth = sw;
        layoutHeight = sh;
        this.posX = 0;
        this.posY = 0;
        this.width = sw;
        this.height = sh;
        int topH = topBarHeight();
        int armyH = armyBarHeight();
        int navH = tabBarHeight();
        int pad = Ui.dp(8);

        place(topBlocker, 0, 0, sw, topH);
        place(bottomBlocker, 0, sh - navH, sw, navH);

        // Header, left to right. The name and research buttons place themselves after the flag.
        int flagH = Ui.dp(24);
        place(flagWidget, pad, (topH - flagH) / 2, Ui.dp(36), flagH);
        place(flagButton, pad, 0, Ui.dp(36), topH);
        countryLabel.posX = pad + Ui.dp(46);
        countryLabel.posY = 0;
        countryLabel.height = topH;
        renameButton.posY = Ui.dp(5);
        renameButton.height = topH - Ui.dp(10);
        researchButton.posY = Ui.dp(5);
        researchButton.height = topH - Ui.dp(10);

        // Right side: speed buttons, the date, then manpower, diplomacy and gold.
        int item = Math.min(Ui.dp(32), topH - Ui.dp(10));
        int gap = Ui.dp(4);
        int speedW = gameMenu.width(item, gap);
        gameMenu.layout(sw - pad - speedW, (topH - item) / 2, item, gap);
        int dateW = Ui.dp(110);
        int dateX = sw - pad - speedW - gap - dateW;
        place(dateLabel, dateX, 0, dateW, topH);
        int slotW = Ui.dp(96);
        int manpowerX = dateX - slotW;
        int diplomacyX = manpowerX - slotW;
        int goldX = diplomacyX - slotW;
        goldLabel.set(goldX, 0, slotW, topH);
        diplomacyLabel.set(diplomacyX, 0, slotW, topH);
        manpowerLabel.set(manpowerX, 0, slotW, topH);
        // The value labels centre themselves on a fixed offset, so each layout makes new ones.
        goldValue = (ZeroOffsetLabel) replaceChild(goldValue, valueLabel(goldLabel));
        diplomacyValue = (ZeroOffsetLabel) replaceChild(diplomacyValue, valueLabel(diplomacyLabel));
        manpowerValue = (ZeroOffsetLabel) replaceChild(manpowerValue, valueLabel(manpowerLabel));
        for (Object o : children) {
            if (o instanceof AllResourcesTooltip) place((Widget) o, goldX, 0, slotW * 2, topH);
            else if (o instanceof ManpowerTooltip) place((Widget) o, manpowerX, 0, slotW, topH);
            else if (o instanceof EpochTooltip) place((Widget) o, pad, topH + armyH - Ui.dp(24), Ui.dp(150), Ui.dp(22));
        }

        // Army strip and the labels at its left end.
        place(armyBar, 0, topH, sw, armyH);
        place(warExhaustionLabel, pad + Ui.dp(22), topH + Ui.dp(4), Ui.dp(110), Ui.dp(20));
        place(growthLabel, pad + Ui.dp(22), topH + Ui.dp(24), Ui.dp(110), Ui.dp(20));
        place(epochLabel, pad, topH + armyH - Ui.dp(24), Ui.dp(150), Ui.dp(22));

        // Map-mode column and the overlay column beside it, shrunk to fit between the strips.
        int avail = sh - navH - pad - (topH + armyH + pad);
        int step = Math.max(Ui.dp(26), Math.min(Ui.dp(46), avail / Math.max(1, modeButtons.size())));
        int button = step - Ui.dp(6);
        int y = topH + armyH + pad;
        for (Widget mode : modeButtons) {
            place(mode, pad, y, button, button);
            y += step;
        }
        int overlayX = pad + step;
        int overlayY = topH + armyH + pad;
        place(overlayPlate, overlayX - Ui.dp(3), overlayY - Ui.dp(3), button + Ui.dp(6), overlayButtons.size() * step);
        for (Widget overlay : overlayButtons) {
            place(overlay, overlayX, overlayY, button, button);
            overlayY += step;
        }

        // Tab bar and the economy sub-row over the upgrades tab.
        int tabW = sw / tabButtons.size();
        for (int i = 0; i < tabButtons.size(); i++) {
            TabButton tab = tabButtons.get(i);
            place(tab, i * tabW, sh - navH, i == tabButtons.size() - 1 ? sw - i * tabW : tabW, navH);
            Rectangle bounds = navBounds(tab.tab);
            if (bounds != null) bounds.set(tab.posX, tab.posY, tab.width, tab.height);
        }
        int subW = Ui.dp(120);
        int subH = Ui.dp(40);
        int subX = Math.max(pad, Math.min(tabW + tabW / 2 - (subW * 3 + gap * 2) / 2, sw - pad - subW * 3 - gap * 2));
        for (Widget sub : economyButtons) {
            place(sub, subX, sh - navH - subH - Ui.dp(6), subW, subH);
            subX += subW + gap;
        }

        // Clicker orbs at the bottom right (three fit above the tab bar, the banner above them),
        // their pause buttons slide in from the right edge.
        int orb = Math.max(Ui.dp(32), Math.min(Ui.dp(56), avail / 4 - pad));
        int orbX = sw - orb - pad;
        int orbY = sh - navH - pad - orb;
        if (currentTab == MenuTab.eUPGRADES || currentTab == MenuTab.eTRADE) orbY -= subH + Ui.dp(6);
        for (int type = 0; type < 3; type++) {
            place(clickerButtons[type], orbX, orbY - type * (orb + pad), orb, orb);
            pauseButtons[type] = replacePause(type, sw, orb + pad + button);
            place(pauseButtons[type], pauseButtons[type].posX, orbY - type * (orb + pad) + (orb - button) / 2, button, button);
        }
        place(epidemicBanner, sw - Ui.dp(40) - pad, orbY - 3 * (orb + pad) + (orb - Ui.dp(40)) / 2, Ui.dp(40), Ui.dp(40));

        // Nuclear buttons at the bottom left, right of the two columns; their sizes are set each frame.
        buttonX = pad + step * 2 + pad;
        buttonY = sh - navH - pad - Ui.dp(56);
        reactorX = buttonX + Ui.dp(56) + pad;
        reactorY = buttonY + Ui.dp(8);
        beamX = buttonX;
        beamY = buttonY - Ui.dp(48) - pad;

        // Proxy-war prompt under the army strip, centred.
        promptW = Math.min(Ui.dp(420), sw - pad * 2);
        promptH = Ui.dp(150);
        promptX = (sw - promptW) / 2;
        promptY = topH + armyH + Ui.dp(12);
        promptTitle = (KeyedOffsetLabel) replaceChild(promptTitle,
                new KeyedOffsetLabel(promptY + Ui.dp(8), promptW, Ui.dp(24), "", Ui.textColor, "proxy_war_tooltip", sw / 2));
        for (Object o : children) {
            if (o instanceof CloseButtonPanel) {
                place((Widget) o, promptX + promptW - Ui.scale(28) - pad, promptY + pad, Ui.scale(28), Ui.scale(28));
            } else if (o instanceof ConditionalOwnerPanel) {
                place((Widget) o, sw / 2 - Ui.scale(180) - pad, promptY + promptH - Ui.scale(45) - Ui.dp(10), Ui.scale(180), Ui.scale(45));
            } else if (o instanceof ConditionalDisabledPanel) {
                place((Widget) o, sw / 2 + pad, promptY + promptH - Ui.scale(45) - Ui.dp(10), Ui.scale(180), Ui.scale(45));
            }
        }
        refresh(currentTab);
    }

    /**
     * The pause buttons take the screen width and their slide distance at construction, so a new
     * size needs new buttons. The old one's title (its expanded state) is kept.
     */
    public final LabeledButton replacePause(int type, int screenWidth, int panelWidth) {
        ExpandingClickerPanel old = (ExpandingClickerPanel) pauseButtons[type];
        if (old.screenWidth == screenWidth && old.panelWidth == panelWidth) return old;
        ExpandingClickerPanel pause = new ExpandingClickerPanel(old.posX, old.posY, old.width, old.height, old.fillColor, old.textColor,
                (ClickerPauseAction) old.action, screenWidth, panelWidth, old.icon, type);
        pause.title = old.title;
        pause.expandProgress = old.expandProgress;
        int index = children.indexOf(old);
        if (index >= 0) children.set(index, pause);
        return pause;
    }

    public static void place(Widget widget, int x, int y, int w, int h) {
        widget.posX = x;
        widget.posY = y;
        widget.width = w;
        widget.height = h;
    }

    /** A value label centred in a counter slot, right of its 24 dp icon. */
    public static ZeroOffsetLabel valueLabel(Rectangle slot) {
        int icon = Ui.dp(24);
        return new ZeroOffsetLabel((int) slot.y, (int) slot.width - icon, (int) slot.height, labelColor,
                (int) slot.x + icon + ((int) slot.width - icon) / 2);
    }

    /** Puts a new widget in the old one's place in the drawing order, keeping its text. */
    public final Widget replaceChild(Widget old, Widget widget) {
        if (old instanceof LabelWidget && widget instanceof LabelWidget) {
            ((LabelWidget) widget).setText(((LabelWidget) old).label);
            widget.visible = old.visible;
        }
        int index = children.indexOf(old);
        if (index >= 0) children.set(index, widget);
        else children.add(widget);
        return widget;
    }

    /** The tutorial bounds of a tab's button, or null for a tab without one. */
    public final Rectangle navBounds(MenuTab tab) {
        switch (tab) {
            case eMAP: return mapNav;
            case eUPGRADES: return upgradesNav;
            case eDIPLOMACY: return diplomacyNav;
            case eMILITARY: return militaryNav;
            default: return null;
        }
    }

    // ── Tabs ──

    public final MenuTab getCurrentTab() {
        return currentTab;
    }

    /** Makes the tab current: its button is highlighted and the rows that belong to it are shown. */
    public void showTab(MenuTab tab) {
        if (tab == null) return;
        MenuTab old = currentTab;
        currentTab = tab;
        boolean economy = tab == MenuTab.eUPGRADES || tab == MenuTab.eTRADE;
        boolean oldEconomy = old == MenuTab.eUPGRADES || old == MenuTab.eTRADE;
        // The economy row moves the clicker orbs up, so the layout is redone when it comes or goes.
        if (economy != oldEconomy && layoutWidth > 0) layout();
        else refresh(tab);
    }

    /** Shows the rows of the given tab: the map-mode column on the map, the economy row on upgrades and trade. */
    public void refresh(MenuTab tab) {
        boolean map = tab == MenuTab.eMAP;
        boolean economy = tab == MenuTab.eUPGRADES || tab == MenuTab.eTRADE;
        for (Widget mode : modeButtons) mode.visible = map;
        for (Widget sub : economyButtons) sub.visible = economy;
        for (Widget sub : economyButtons) sub.selected = false;
        tradeNav = economy ? new Rectangle(tradeButton.posX, tradeButton.posY, tradeButton.width, tradeButton.height) : null;
        tradeButton.fillColor = tab == MenuTab.eTRADE ? activeColor : economyButtons.get(0).fillColor;
    }

    /** Same as {@link #showTab}: the name the keyboard shortcuts use. */
    public final void setTab(MenuTab tab) {
        showTab(tab);
    }

    /** Same as {@link #showTab}: the name the panels use when they open a tab's view themselves. */
    public final void select(MenuTab tab) {
        showTab(tab);
    }

    /** Same as {@link #showTab}. */
    public final void setSection(MenuTab tab) {
        showTab(tab);
    }

    /** Same as {@link #showTab}: the name the tab buttons use when they open their tab. */
    public final void openScreen(MenuTab tab) {
        showTab(tab);
    }

    /** Same as {@link #showTab}: the name the tab buttons use on a second press. */
    public final void returnToMap(MenuTab tab) {
        showTab(tab);
    }

    /** Same as {@link #showTab}. */
    public final void showScreen(MenuTab tab) {
        showTab(tab);
    }

    // ── Header ──

    /**
     * Shows a name in the header: a country's localized name with its flag, or any other text
     * (the observer title) without a flag.
     */
    public void setTitle(String name) {
        String shown = name;
        if (name != null) {
            String localized = LanguageManager.getCountryName(name);
            if (localized != null) shown = localized;
        }
        GameManager gm = GameManager.getInstance();
        Country country = gm != null && name != null ? (Country) gm.countries.get(name) : null;
        if (country != null && country.customName != null) shown = country.customName;
        countryLabel.setText(shown != null ? shown : "");
        if (country == null) {
            flagIndex = -1;
        } else {
            Color color = Color.GRAY;
            String hex = country.getColorHex();
            if (hex != null) {
                try {
                    color = Color.valueOf(hex.replace("#", ""));
                } catch (RuntimeException e) {
                    color = Color.GRAY;
                }
            }
            flagIndex = CountryFlagManager.getInstance().getFlagIndex(name, color);
        }
        refreshFlag();
    }

    /** Same as {@link #setTitle}: the name the loading screen uses. */
    public final void setLabel(String name) {
        setTitle(name);
    }

    /** Same as {@link #setTitle}: the name used when the player takes another country. */
    public final void setCountry(String name) {
        setTitle(name);
    }

    /** Same as {@link #setTitle}. */
    public final void selectCountry(String name) {
        setTitle(name);
    }

    /** Same as {@link #setTitle}: the name the map uses when a country is picked. */
    public final void onCountrySelected(String name) {
        setTitle(name);
    }

    /** Same as {@link #setTitle}: the name the release panel uses. */
    public final void setCountryName(String name) {
        setTitle(name);
    }

    /** Shows {@link #flagIndex} in the flag widget, or hides the flag while there is none. */
    public void refreshFlag() {
        flagWidget.textureIndex = flagIndex;
        flagWidget.visible = flagIndex >= 0;
    }

    /** Same as {@link #setVisible}: the name the loading screen uses. */
    public final void setShown(boolean shown) {
        setVisible(shown);
    }

    // ── Proxy war ──

    /**
     * Opens the proxy-war prompt for the target (null closes it), with the chosen proxy's name and
     * id, or null and -1 while no proxy is chosen; confirm stays grey until one is.
     */
    public void setProxyPrompt(String targetName, String proxy, int proxyId) {
        this.open = targetName != null;
        this.proxyTargetName = targetName;
        this.proxyName = proxy;
        this.selectedIndex = this.open ? proxyId : -1;
    }

    /** Same as {@link #setProxyPrompt}: the name used once the proxy is picked on the map. */
    public final void showProxyWarConfirm(String targetName, String proxy, int proxyId) {
        setProxyPrompt(targetName, proxy, proxyId);
    }

    // ── Nuclear targeting ──

    /** Leaves nuclear targeting: the nuke, reactor and beam selections are all cleared. */
    public void cancelNukeTargeting() {
        nukeSelected = false;
        reactorSelected = false;
        nukeArmed = false;
    }

    /** Clears the transient menu state: targeting, the proxy prompt, toast and indicators. */
    public void resetState() {
        cancelNukeTargeting();
        setProxyPrompt(null, null, -1);
        toastText = null;
        toastTime = 0f;
        indicators.clear();
        particles.clear();
    }

    // ── Toast and indicators ──

    public static final float TOAST_SECONDS = 2.5f;
    public static final float INDICATOR_SECONDS = 1.2f;

    /** Shows a short message over the tab bar for 2.5 s, replacing the previous one. */
    public void showToast(String text) {
        if (text == null) return;
        toastText = text;
        toastTime = TOAST_SECONDS;
    }

    /**
     * Floats a text (with an icon, or -1 for none) up from a screen point, fading out over 1.2 s.
     * An icon also throws a few sparks in the text colour.
     */
    public void showIndicator(float x, float y, String text, Color color, int icon) {
        if (text == null) return;
        Indicator indicator = new Indicator(x, y, text, color != null ? new Color(color) : new Color(labelColor), icon);
        indicators.add(indicator);
        // Old indicators are dropped first so a burst of clicks cannot pile up without bound.
        while (indicators.size() > 40) indicators.remove(0);
        if (icon >= 0) {
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * 2 * i / 6 + Math.random() * 0.5;
                float speed = Ui.scaled(60) + (float) Math.random() * Ui.scaled(60);
                float life = 0.4f + (float) Math.random() * 0.3f;
                particles.add(new MenuParticle(x, y, (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed,
                        life, Ui.scaled(3) + (float) Math.random() * Ui.scaled(3), indicator.color));
            }
        }
    }

    /** Same as {@link #showIndicator}: the name the clicker orbs use. */
    public final void spawnText(float x, float y, String text, Color color, int icon) {
        showIndicator(x, y, text, color, icon);
    }

    // ── Frame ──

    @Override
    public void update(float delta) {
        if (Ui.screenWidth != layoutWidth || Ui.screenHeight != layoutHeight) layout();
        super.update(delta);
        if (orbRenderer != null) orbRenderer.time += delta;

        GameManager gm = GameManager.getInstance();
        Country player = gm != null ? (Country) gm.playerCountry : null;
        if (player != null) {
            goldValue.setText(Ui.formatNumber(player.getGold()));
            diplomacyValue.setText(Ui.formatNumber(player.getDiplomacyPoints()));
            manpowerValue.setText(Ui.formatNumber(player.getManpower()));
            warExhaustionLabel.setText(((int) (player.warExhaustion * 100.0f)) + "%");
            growthLabel.setText(((int) (player.getGrowthModifier() * 100.0f)) + "%");
        }
        EpochState epoch = EpochState.getInstance();
        epochLabel.setText(EpochState.getName(epoch.active ? epoch.activeEpoch : epoch.epochIndex));

        // Nuclear buttons: the nuke button while there are weapons or a reactor, the reactor
        // (mass strike) while the nuke is selected, the beam with satellites and the beam tech.
        boolean nuclear = player != null && (player.nuclearWeapons > 0 || player.nuclearReactorLevel > 0);
        buttonWidth = nuclear ? Ui.dp(56) : 0;
        reactorSize = nuclear && nukeSelected ? Ui.dp(40) : 0;
        beamSize = player != null && player.satellites > 0 && player.hasTech("tech_space_beam") ? Ui.dp(48) : 0;
        if (!nuclear) {
            nukeSelected = false;
            reactorSelected = false;
        }

        // The political overlays show only in the political map mode, on the map tab.
        ModeManager modes = ModeManager.getInstance();
        boolean overlays = currentTab == MenuTab.eMAP && modes.mode == ModeManager.GameMode.POLITICAL;
        for (Widget overlay : overlayButtons) overlay.visible = overlays;
        overlayButtonG.grayscale = modes.overlayFlagG;
        overlayButtonH.grayscale = modes.overlayFlagH;
        overlayButtonI.grayscale = modes.overlayFlagI;
        overlayButtonJ.grayscale = modes.overlayFlagJ;
        overlayButtonK.grayscale = modes.overlayFlagK;
        overlayPlate.visible = overlays;

        gameMenu.update();

        promptTitle.visible = open;

        if (toastTime > 0f) {
            toastTime -= delta;
            if (toastTime <= 0f) toastText = null;
        }
        for (Iterator<Indicator> it = indicators.iterator(); it.hasNext();) {
            Indicator indicator = it.next();
            indicator.age += delta;
            if (indicator.age >= INDICATOR_SECONDS) it.remove();
        }
        for (Iterator<MenuParticle> it = particles.iterator(); it.hasNext();) {
            MenuParticle p = it.next();
            p.lifeSpan -= delta;
            if (p.lifeSpan <= 0f) {
                it.remove();
                continue;
            }
            p.x += p.velocityX * delta;
            p.y += p.velocityY * delta;
            // Damping of 0.9 per 60th of a second, whatever the frame rate.
            float damping = (float) Math.pow(0.9, delta * 60.0);
            p.velocityX *= damping;
            p.velocityY *= damping;
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!this.visible) return;
        if (orbRenderer != null && !orbRenderer.loaded) {
            try {
                orbRenderer.load();
            } catch (RuntimeException e) {
                // Without the shader files the orbs are simply not drawn.
                orbRenderer.loaded = true;
                ScenarioHost.log.error("MenuScreen", "Orb shader not loaded", e);
            }
        }
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;
        int topH = topBarHeight();
        int navH = tabBarHeight();

        panelBackground.draw(batch, 0, 0, sw, topH, 1f);
        primaryButtonBackground.draw(batch, 0, sh - navH, sw, navH, 1f);
        drawCounterIcon(batch, GameImages.iconGold, goldLabel);
        drawCounterIcon(batch, GameImages.iconHandshake, diplomacyLabel);
        drawCounterIcon(batch, GameImages.iconManpower, manpowerLabel);
        if (currentTab == MenuTab.eMAP && !modeButtons.isEmpty()) {
            Widget first = modeButtons.get(0);
            Widget last = modeButtons.get(modeButtons.size() - 1);
            secondaryButtonBackground.draw(batch, first.posX - Ui.dp(3), first.posY - Ui.dp(3), first.width + Ui.dp(6),
                    last.posY + last.height - first.posY + Ui.dp(6), 0.85f);
        }
        if (open) {
            tertiaryButtonBackground.draw(batch, promptX, promptY, promptW, promptH, 1f);
        }

        for (Object o : children) {
            Widget widget = (Widget) o;
            if (widget != null && widget.visible) widget.draw(batch, 0, 0);
        }

        if (open) drawPrompt(batch);
        drawNuclearButtons(batch);
        drawIndicators(batch);
        drawToast(batch);
    }

    public final void drawCounterIcon(SpriteBatch batch, int icon, Rectangle slot) {
        int size = Ui.dp(20);
        batch.setColor(Color.WHITE);
        ImageManager.getImage(icon).drawScaled(batch, (int) slot.x + Ui.dp(4), (int) (slot.y + (slot.height - size) / 2), size, size);
    }

    public final void drawPrompt(SpriteBatch batch) {
        int pad = Ui.dp(12);
        String first = proxyTargetName != null ? text("proxy_war_target", "Target") + ": " + proxyTargetName : "";
        String second = proxyName != null ? text("proxy_war_proxy", "Proxy") + ": " + proxyName
                : text("proxy_war_pick_proxy", "Pick a country on the map to fight it");
        Ui.drawText(batch, Ui.ellipsize(Ui.font, first, promptW - pad * 2), promptX + pad, promptY + Ui.dp(40), Ui.textColor);
        Ui.drawText(batch, Ui.ellipsize(Ui.font, second, promptW - pad * 2), promptX + pad, promptY + Ui.dp(66), Ui.textColor);
    }

    public final void drawNuclearButtons(SpriteBatch batch) {
        if (beamSize > 0) {
            drawRoundButton(batch, beamX, beamY, beamSize, GameImages.materialRocket, nukeArmed);
        }
        if (buttonWidth > 0) {
            GameManager gm = GameManager.getInstance();
            Country player = gm != null ? (Country) gm.playerCountry : null;
            drawRoundButton(batch, buttonX, buttonY, buttonWidth, GameImages.nuclearWeapons, nukeSelected);
            if (player != null) {
                String count = String.valueOf(player.nuclearWeapons);
                Ui.glyphLayout.setText(Ui.font, count);
                Ui.drawText(batch, count, buttonX + buttonWidth - (int) Ui.glyphLayout.width - Ui.dp(4),
                        buttonY + buttonWidth - (int) Ui.glyphLayout.height - Ui.dp(4), Color.WHITE);
            }
        }
        if (reactorSize > 0) {
            drawRoundButton(batch, reactorX, reactorY, reactorSize, GameImages.buildingNuclear, reactorSelected);
        }
    }

    public final void drawRoundButton(SpriteBatch batch, int x, int y, int size, int icon, boolean selected) {
        tertiaryButtonBackground.draw(batch, x, y, size, size, 1f);
        if (selected) {
            Ui.drawOutline(x, y, size, size, Ui.dp(3), Ui.dangerColor, batch);
        }
        int inset = Ui.dp(8);
        batch.setColor(Color.WHITE);
        ImageManager.getImage(icon).drawScaled(batch, x + inset, y + inset, size - inset * 2, size - inset * 2);
    }

    public final void drawIndicators(SpriteBatch batch) {
        for (MenuParticle p : particles) {
            float life = p.lifeSpan / p.maxLife;
            batch.setColor(p.color.r, p.color.g, p.color.b, life);
            ImageManager.getImage(GameImages.mapDot).drawScaled(batch, (int) (p.x - p.size / 2f), (int) (p.y - p.size / 2f), (int) p.size, (int) p.size);
        }
        batch.setColor(Color.WHITE);
        for (Indicator indicator : indicators) {
            float t = indicator.age / INDICATOR_SECONDS;
            float alpha = t < 0.7f ? 1f : (1f - t) / 0.3f;
            int y = (int) (indicator.y - Ui.scaled(40) * t);
            Ui.glyphLayout.setText(Ui.font, indicator.text);
            int textW = (int) Ui.glyphLayout.width;
            int iconSize = indicator.icon >= 0 ? Ui.dp(18) : 0;
            int x = (int) indicator.x - (textW + iconSize) / 2;
            if (iconSize > 0) {
                batch.setColor(1f, 1f, 1f, alpha);
                ImageManager.getImage(indicator.icon).drawScaled(batch, x, y - iconSize / 2, iconSize, iconSize);
                x += iconSize + Ui.dp(2);
            }
            Color shadow = new Color(0f, 0f, 0f, alpha * 0.6f);
            Ui.drawText(batch, indicator.text, x + 1, y - (int) Ui.glyphLayout.height / 2 + 1, shadow);
            Color color = new Color(indicator.color.r, indicator.color.g, indicator.color.b, indicator.color.a * alpha);
            Ui.drawText(batch, indicator.text, x, y - (int) Ui.glyphLayout.height / 2, color);
        }
        batch.setColor(Color.WHITE);
    }

    public final void drawToast(SpriteBatch batch) {
        String text = toastText;
        if (text == null || toastTime <= 0f) return;
        // Fades in over the first 0.2 s and out over the last 0.5 s.
        float alpha = Math.min(1f, Math.min((TOAST_SECONDS - toastTime) / 0.2f, toastTime / 0.5f));
        int maxW = Ui.screenWidth - Ui.dp(40);
        String line = Ui.ellipsize(Ui.font, text, maxW - Ui.dp(32));
        Ui.glyphLayout.setText(Ui.font, line);
        int w = (int) Ui.glyphLayout.width + Ui.dp(32);
        int h = (int) Ui.glyphLayout.height + Ui.dp(20);
        int x = (Ui.screenWidth - w) / 2;
        int y = Ui.screenHeight - tabBarHeight() - Ui.dp(70) - h;
        panelBackground.draw(batch, x, y, w, h, alpha);
        Ui.drawText(batch, line, x + Ui.dp(16), y + Ui.dp(10), new Color(labelColor.r, labelColor.g, labelColor.b, alpha));
        batch.setColor(Color.WHITE);
    }

    /** A floating text of {@link #showIndicator}. */
    public static final class Indicator {
        public final float x;
        public final float y;
        public final String text;
        public final Color color;
        public final int icon;
        public float age;

        public Indicator(float x, float y, String text, Color color, int icon) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.icon = icon;
        }
    }

    /**
     * A spark that flies from a point and fades: position and velocity in pixels (per second),
     * remaining and starting life in seconds, size in pixels.
     */
    public static final class MenuParticle {
        public float x;
        public float y;
        public float velocityX;
        public float velocityY;
        public float lifeSpan;
        public final float maxLife;
        public final float size;
        public final Color color;

        public MenuParticle(float x, float y, float velocityX, float velocityY, float life, float size, Color color) {
            this.x = x;
            this.y = y;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.lifeSpan = life;
            this.maxLife = life;
            this.size = size;
            this.color = color;
        }
    }

    /**
     * A square button of the menu (the game speed buttons) with a text, filled with the active
     * colour while {@link #isActive()} holds and with its own colour otherwise.
     */
    public static class MenuItem extends LabeledButton {
        public final Color color;

        public MenuItem(int x, int y, int width, String text, Runnable action, Color color) {
            super(x, y, width, width, text, color, labelColor, action);
            this.color = color;
        }

        /** Whether the item shows as the current choice; by default what {@link #isAvailable()} says. */
        public boolean isActive() {
            return isAvailable();
        }

        /** Same as {@link #isActive()}: the name some items override. */
        public boolean isAvailable() {
            return false;
        }
    }

    /**
     * The army strip under the top bar: the player's infantry, artillery and tanks as three cards
     * (in landscape across the right three quarters, in portrait centred).
     */
    public static final class ArmyStrip extends Widget {
        public final MenuScreen menu;

        public ArmyStrip(MenuScreen menu) {
            super(0, 0, 1, 1, false, true);
            this.menu = menu;
            this.tooltip = null;
        }

        @Override
        public void draw(SpriteBatch batch, int offsetX, int offsetY) {
            int sw = Ui.screenWidth;
            int by = topBarHeight();
            int barH = armyBarHeight();
            menu.panelBackground.draw(batch, posX + offsetX, posY + offsetY, width, height, 0.85f);
            int x, y, w, h;
            if (Ui.isLandscape()) {
                int cardW = sw / 4;
                int cardH = barH / 2;
                x = cardW;
                y = by + cardH + Ui.dp(6);
                w = cardW * 3;
                h = cardH - Ui.dp(6);
            } else {
                int cardW = Ui.dp(70);
                int cardH = Ui.dp(90);
                x = sw / 2 - cardW / 2 - cardH;
                y = by + Ui.dp(6);
                w = cardH * 3;
                h = Ui.dp(56);
            }
            GameManager gm = GameManager.getInstance();
            Country player = gm != null ? (Country) gm.playerCountry : null;
            long[] counts = {
                    player != null ? player.getInfantry() : 0,
                    player != null ? player.getArtillery() : 0,
                    player != null ? player.getTanks() : 0};
            int[] icons = {GameImages.iconInfantry, GameImages.iconArtillery, GameImages.iconTank};
            int card = w / 3;
            for (int i = 0; i < 3; i++) {
                int cx = x + i * card + offsetX;
                int cy = y + offsetY;
                menu.secondaryButtonBackground.draw(batch, cx + Ui.dp(2), cy, card - Ui.dp(4), h, 0.9f);
                int icon = Math.min(h - Ui.dp(8), Ui.dp(28));
                batch.setColor(Color.WHITE);
                ImageManager.getImage(icons[i]).drawScaled(batch, cx + Ui.dp(8), cy + (h - icon) / 2, icon, icon);
                String value = Ui.formatNumber(counts[i]);
                Ui.glyphLayout.setText(Ui.font, value);
                Ui.drawText(batch, value, cx + Ui.dp(12) + icon, cy + (h - (int) Ui.glyphLayout.height) / 2, Ui.textColor);
            }
            // Icons of the labels at the left end (war exhaustion and growth).
            int small = Ui.dp(18);
            ImageManager.getImage(GameImages.statWarExhaustion).drawScaled(batch, Ui.dp(8) + offsetX, menu.warExhaustionLabel.posY + Ui.dp(1), small, small);
            ImageManager.getImage(GameImages.statWorker).drawScaled(batch, Ui.dp(8) + offsetX, menu.growthLabel.posY + Ui.dp(1), small, small);
            batch.setColor(Color.WHITE);
        }
    }
}
