package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.PeaceAction;
import ru.nortarex.david.cgs.game.actions.ProxyWarAction;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;

/**
 * In-game screen: builds the menus, panels and dialogs and wires their
 * callbacks to the game state.
 */
public final class GameScreen extends base.BaseScreen {
    /**
     * Static, and replaced on every buildPanels call.
     */
    public static panels.HintPanel hintPanel;
    public input.MapInput mapInput;
    public WarManager warManager;
    public app.ui.UltimatumDialog ultimatumDialog;
    public app.ui.AllianceMenu allianceMenu;
    public services.SaveData saveData;
    public app.ui.MilitaryPanel militaryPanel;
    public ru.nortarex.david.cgs.menus.LayoutConfig layoutConfig;
    public app.ui.TradePanel tradePanel;
    public panels.CountryInfoPanel countryInfoPanel;
    public app.ui.PeaceConferencePanel peaceConferencePanel;
    public panels.GovernmentPanel governmentPanel;
    public app.ui.FormablesPanel formablesPanel;
    public panels.WarReportPanel warReportPanel;
    public media.MusicPlayer musicPlayer;
    public panels.SetupPanel setupPanel;
    public base.InputLayer inputLayer;
    public panels.PauseMenu pauseMenu;
    public app.ui.GameEndDialog gameEndDialog;
    public panels.SettingsPanel settingsPanel;
    public panels.MapStyle mapStyle;
    public core.EventLog eventLog;
    public panels.StatusPanel statusPanel;
    public panels.InfoPanel infoPanel;
    public panels.SummaryPanel summaryPanel;
    public GameApp app;
    public app.ui.EventPanel eventPanel;
    public com.badlogic.gdx.graphics.g2d.j_2 batch;
    public panels.TooltipPanel tooltipPanel;
    public String scenarioId;
    public panels.NewsPanel newsPanel;
    public view.MapCamera camera;
    public panels.LedgerPanel ledgerPanel;
    public map.MapRenderer mapRenderer;
    public panels.RankingPanel rankingPanel;
    public services.PanelStack panelStack;
    public panels.AchievementsPanel achievementsPanel;
    public ru.nortarex.david.cgs.menus.MenuBar menuBar;
    public panels.ChatPanel chatPanel;
    public CGSUpgradesMenu upgradesMenu;
    public app.ui.ResearchPanel researchPanel;
    public app.ui.DiplomacyPanel diplomacyPanel;
    public panels.StatisticsPanel statisticsPanel;
    public app.ui.ReleasePanel releasePanel;
    public app.colorpicker.TextInputDialog textInputDialog;
    public CameraController cameraController;
    public app.colorpicker.ColorPickerDialog colorPickerDialog;
    public GameSession session;
    public app.ui.ConfirmDialog confirmDialog;
    public HudOverlay hud;
    public com.badlogic.gdx.graphics.g2d.j_2 uiBatch;
    public fx.EffectManager effectManager;
    public fx.Effect primaryEffect;
    public fx.Effect secondaryEffect;
    public fx.Effect tertiaryEffect;
    public view.ViewportConfig viewportConfig;
    public ScreenListener listener;
    public fx.Effect cursorEffect;
    public boolean editing = false;
    public int brushSize = 15;
    public String tool = "brush";
    public String paintTarget = "none";
    public final HashSet selectedProvinces = new HashSet<>();
    public int hoveredProvince = -1;
    public int selectedProvince = -1;
    public String statusText = "";
    public float statusTimer = 0.0F;
    public boolean dragging = false;
    public float dragStartX = 0.0F;
    public float dragStartY = 0.0F;
    public float dragDistance = 0.0F;
    public int activePointer = -1;
    public boolean pinching = false;
    public float pinchDistance = 0.0F;
    public boolean paused = false;
    /**
     * True until a country is chosen or observing starts. While it is set at build time, the game
     * is paused and only the setup panel is shown.
     */
    public boolean choosingCountry = true;
    public boolean gameOver = false;
    public int winnerId = -1;
    /**
     * Player ids recorded when Continue is chosen on the game end dialog.
     */
    public final HashSet dismissedWinners = new HashSet<>();
    public boolean toastVisible = false;
    public float toastTimer = 0.0F;
    public float toastAlpha = 0.0F;
    public int tapX = 0;
    public int tapY = 0;
    public int hoveredCountryId = -1;
    /**
     * -1 means no country is played, as in observer mode.
     */
    public int playerCountryId = -1;
    /**
     * -1 means nothing is selected, and Start, declaring war and the ultimatum then do nothing
     * beyond a toast.
     */
    public int selectedCountryId = -1;
    public final HashSet highlightedCountries = new HashSet<>();
    public boolean sabotageActive = false;
    public boolean intelActive = false;
    public boolean observerMode = false;
    public boolean proxyWarTargeting = false;
    /**
     * Target and proxy of a pending proxy war; -1 while unset.
     */
    public int proxyWarTarget = -1;
    public int proxyWarProxy = -1;
    public boolean cameraLocked = false;
    public boolean minimapVisible = false;
    public float autosaveTimer = 0.0F;
    public int lastDay = -1;
    public String pendingToast = null;
    public float tickAccumulator = 0.0F;
    public boolean fastForward = false;
    public boolean debugOverlay = false;
    public boolean diplomacyHintShown = false;
    public float zoomVelocity = 0.0F;
    public float gameSpeed = 1.0F;
    public float maxGameSpeed = 2.0F;
    public final float density;
    public final geom.Point touchStart;
    public final geom.Point touchLast;
    public boolean touchDown;
    public final geom.Rect visibleArea;
    public final geom.Vec2 tmpVector;
    public final Color tint;
    public float shakeX;
    public float shakeY;
    public float shakeTime;
    public float shakeStrength;

    /**
     * Builds every panel and registers it with a new PanelStack, which is also published as
     * Ui.panelStack. Order matters: the stack comes first, and diplomacyPanel is built before the
     * statistics and government panels that link to it. Callbacks read the screen's fields only
     * when clicked, so confirmDialog, created at the end, is in place before the peace listener
     * uses it.
     */
    public final void buildPanels() {
        services.PanelStack stack = new services.PanelStack();
        stack.panels = new ArrayList<>();
        panelStack = stack;
        Ui.panelStack = stack;
        panels.MapStyle style = new panels.MapStyle();
        style.borderAlpha = 0.5F;
        style.fillAlpha = 0.45F;
        style.borderWidth = 1;
        style.pattern = 0;
        style.showLabels = false;
        mapStyle = style;
        boolean multiplayer = core.GameState.getInstance().multiplayer;
        Object setupStyle = panels.SetupPanel.STYLE;
        // Start button of the setup panel: observe, or play the selected country
        Runnable onStart = new Runnable() {
            // Guards against a second start: once set, later presses of Start do nothing. The
            // observer path sets it at the end and the country path as soon as a country is
            // selected. Pressing Start with no selection therefore only shows a toast and can be
            // tried again.
            public boolean started = false;

            @Override
            public final void run() {
                if (this.started) {
                    return;
                }
                GameScreen screen = GameScreen.this;
                // Observer start: no country is played, so the id is -1 everywhere and the
                // player-only panels are hidden.
                if (screen.setupPanel.observer) {
                    screen.observerMode = true;
                    core.GameState.getInstance().observer = true;
                    screen.playerCountryId = -1;
                    WarManager wars = screen.warManager;
                    if (wars != null) {
                        wars.setPlayerCountry(-1);
                    }
                    screen.menuBar.setTitle(game.country.LanguageManager.get("ui_observer"));
                    CameraController controller = screen.cameraController;
                    if (controller != null) {
                        view.Camera cam = screen.camera;
                        if (cam != null) {
                            geom.Vec2 position = cam.position;
                            float targetX = position.x;
                            float targetY = position.y;
                            // The fly target is the camera's current position, so the flight
                            // starts and ends where the camera already is.
                            controller.flying = true;
                            controller.flyProgress = 0.0F;
                            controller.targetX = targetX;
                            controller.targetY = targetY;
                        }
                    }
                    // Leaving setup undoes what showing it did: menuOpen and paused are cleared,
                    // the setup panel is hidden and the menu bar is shown.
                    screen.choosingCountry = false;
                    ModeManager.getInstance().menuOpen = false;
                    ModeManager.getInstance().paused = false;
                    screen.setupPanel.setVisible(false);
                    screen.menuBar.setVisible(true);
                    app.ui.Panel military = screen.militaryPanel;
                    if (military != null) {
                        military.setVisible(false);
                    }
                    app.ui.Panel trade = screen.tradePanel;
                    if (trade != null) {
                        trade.setVisible(false);
                    }
                    CGSUpgradesMenu upgrades = screen.upgradesMenu;
                    if (upgrades != null) {
                        upgrades.setVisible(false);
                    }
                    app.ui.DiplomacyPanel diplomacy = screen.diplomacyPanel;
                    if (diplomacy != null) {
                        diplomacy.setVisible(false);
                    }
                    this.started = true;
                    return;
                }
                int selected = screen.selectedCountryId;
                if (selected == -1) {
                    screen.showToast(game.country.LanguageManager.get("map_select_country_first"));
                    return;
                }
                // This is set before the country lookup. With no war manager or an unknown id,
                // setup still ends, and Start cannot run again.
                this.started = true;
                WarManager wars = screen.warManager;
                if (wars != null) {
                    CountryTemplate country = wars.getCountry(selected);
                    if (country != null) {
                        core.GameState state = core.GameState.getInstance();
                        MultiplayerManager manager = screen.app.multiplayer;
                        // In multiplayer the selection is also queued as a SelectCountryAction
                        // under the local player id. The local GameState is set to the country in
                        // both branches.
                        if (manager != null && state.multiplayer) {
                            InputAction action = new SelectCountryAction(manager.getLocalPlayerId(), screen.selectedCountryId);
                            action.sourceCountryName = country.name;
                            manager.enqueueAction(action);
                            state.setPlayer(country.name);
                        } else {
                            state.setPlayer(country.name);
                        }
                        // playerCountryId takes the selected id first. The war manager, diplomacy
                        // panel and alliance menu then all receive that same id.
                        int playerId = screen.playerCountryId = screen.selectedCountryId;
                        screen.warManager.setPlayerCountry(playerId);
                        app.ui.DiplomacyPanel diplomacy = screen.diplomacyPanel;
                        if (diplomacy != null) {
                            diplomacy.playerId = screen.playerCountryId;
                        }
                        app.ui.AllianceMenu alliance = screen.allianceMenu;
                        if (alliance != null) {
                            alliance.playerId = screen.playerCountryId;
                        }
                        ru.nortarex.david.cgs.menus.MenuBar bar = screen.menuBar;
                        if (bar != null) {
                            bar.setTitle(country.name);
                        }
                        app.audio.Statistics stats = app.audio.Statistics.getInstance();
                        // Statistics are saved after each change, so the start count is stored
                        // even when the region update is skipped.
                        stats.gamesStarted++;
                        stats.save();
                        String region = country.region;
                        // A country with a null or empty region adds no region pick.
                        if (region != null && !region.isEmpty()) {
                            HashMap picks = stats.regionPicks;
                            picks.put(region, ((Integer) core.MapHelper.get(picks, region)).intValue() + 1);
                            stats.save();
                        }
                        stats.lastScenario = screen.scenarioId;
                        stats.save();
                        game.country.Country player = state.player;
                        if (player != null) {
                            app.audio.CountryHistory.getInstance().record(player);
                        }
                    }
                }
                CameraController controller = screen.cameraController;
                if (controller != null) {
                    view.Camera cam = screen.camera;
                    if (cam != null) {
                        geom.Vec2 position = cam.position;
                        float targetX = position.x;
                        float targetY = position.y;
                        controller.flying = true;
                        controller.flyProgress = 0.0F;
                        controller.targetX = targetX;
                        controller.targetY = targetY;
                    }
                }
                screen.choosingCountry = false;
                ModeManager.getInstance().menuOpen = false;
                ModeManager.getInstance().paused = false;
                screen.setupPanel.setVisible(false);
                screen.menuBar.setVisible(true);
                // The INTRO tutorial starts only when a country is played, never for observers.
                game.country.TutorialManager.getInstance().start("INTRO");
            }
        };
        // Back button of the setup panel
        Runnable onBack = new Runnable() {
            @Override
            public final void run() {
                ModeManager.getInstance().menuOpen = false;
                ModeManager.getInstance().paused = false;
                // multiplayer is the flag read when the panels were built, not the GameState value
                // at the time of the click.
                boolean tutorial = core.GameState.getInstance().tutorial;
                GameScreen screen = GameScreen.this;
                // In a tutorial the player goes straight back to the menu. In multiplayer the
                // session is shut down first.
                if (tutorial) {
                    screen.app.returnToMenu();
                } else if (multiplayer) {
                    MultiplayerManager manager = screen.app.multiplayer;
                    if (manager != null) {
                        manager.shutdown();
                    }
                    screen.app.returnToMenu();
                } else {
                    // Single player returns to scenario selection. The game stops, load progress
                    // resets, and any multiplayer manager is shut down and dropped. The scenario
                    // screen is created once and then reused.
                    GameApp gameApp = screen.app;
                    gameApp.running = false;
                    gameApp.loadProgress = 0.0F;
                    MultiplayerManager manager = gameApp.multiplayer;
                    if (manager != null) {
                        manager.shutdown();
                        gameApp.multiplayer = null;
                    }
                    core.GameState.getInstance().multiplayer = false;
                    // This is read before showScreen, so it holds the screen that was showing when
                    // Back was pressed.
                    base.AppScreen previous = gameApp.screen;
                    if (gameApp.scenarioScreen == null) {
                        gameApp.scenarioScreen = new ScenarioSelectScreen(gameApp);
                    }
                    gameApp.showScreen(gameApp.scenarioScreen);
                    // Only a screen other than the menu, scenario and loading screens is kept as
                    // previousScreen.
                    if (previous != null && previous != gameApp.menuScreen && previous != gameApp.scenarioScreen && previous != gameApp.loadingScreen) {
                        gameApp.previousScreen = previous;
                    }
                    // Daemon thread, so it never keeps the process alive on exit.
                    Thread thread = new Thread(new GcHint(1), "GC-Hint");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        };
        panels.SetupPanel setup = new panels.SetupPanel();
        setup.difficultyIndex = 2;
        setup.difficultyLevels = new int[]{1, 2, 3, 4};
        setup.economySlider = 25;
        setup.economyDragging = false;
        setup.armySlider = 50;
        setup.armyDragging = false;
        setup.aggressionSlider = 25;
        setup.aggressionDragging = false;
        setup.expansionSlider = 25;
        setup.expansionDragging = false;
        setup.randomEvents = true;
        setup.rebelSlider = 25;
        setup.rebelDragging = false;
        setup.disasterSlider = 25;
        setup.disasterDragging = false;
        setup.observer = false;
        setup.fogOfWar = false;
        setup.multiplayer = false;
        setup.ready = false;
        setup.players = new ArrayList<>();
        setup.playerStates = new HashMap<>();
        setup.scroll = 0.0F;
        setup.scrollVelocity = 0.0F;
        setup.hoveredRow = 0;
        setup.scrolling = false;
        setup.animation = 0.0F;
        setup.page = 0;
        setup.pageCount = 0;
        setup.showHelp = false;
        setup.selectedSlot = -1;
        setup.confirming = false;
        setup.loading = false;
        setup.difficultyColors = new String[]{"[#50a350]", "[#338033]", "[#26211A]", "[#991A1A]"};
        setup.onStart = onStart;
        setup.onBack = onBack;
        setup.multiplayer = multiplayer;
        core.GameState state = core.GameState.getInstance();
        int difficulty = state.difficulty;
        // A stored difficulty of 0, or one that is not in difficultyLevels, keeps the default
        // index 2, which is level 3.
        if (difficulty != 0) {
            int index = 0;
            while (true) {
                int[] levels = setup.difficultyLevels;
                if (index >= levels.length) {
                    break;
                }
                if (levels[index] == difficulty) {
                    setup.difficultyIndex = index;
                    break;
                }
                index++;
            }
        }
        // Map the stored settings onto the 0..100 slider range
        float economy = state.economyRate * 100.0F - 100.0F;
        // The economy rate maps piecewise onto the slider: rates 0 to 1 fill 0..25 and rates 1 to
        // 6 fill 25..100. Example: rate 1.0 gives 25, rate 2.0 gives 100 * 75 / 500 + 25 = 40, and
        // rate 6.0 gives 100.
        if (economy <= 0.0F) {
            setup.economySlider = Math.round((economy + 100.0F) / 4.0F);
        } else {
            setup.economySlider = Math.round(economy * 75.0F / 500.0F + 25.0F);
        }
        if (setup.economySlider < 0) {
            setup.economySlider = 0;
        }
        if (setup.economySlider > 100) {
            setup.economySlider = 100;
        }
        int armySetting = state.armySize;
        int armySlider;
        // Army sizes 1 to 5 fill 0..50 at 12.5 per step. Past that, each further 0.9 adds one
        // point, so size 5 gives 50 and size 50 gives 100. Larger sizes are clamped.
        if (armySetting <= 5) {
            armySlider = Math.round((armySetting - 1) * 12.5F);
        } else {
            armySlider = Math.round((armySetting - 5) / 0.9F + 50.0F);
        }
        setup.armySlider = armySlider;
        if (armySlider < 0) {
            setup.armySlider = 0;
        }
        if (setup.armySlider > 100) {
            setup.armySlider = 100;
        }
        // The remaining sliders are the stored value times 25. So 1.0 gives 25, 4.0 or more clamps
        // to 100, and negative values clamp to 0.
        if ((setup.aggressionSlider = Math.round(state.aggression * 25.0F)) < 0) {
            setup.aggressionSlider = 0;
        }
        if (setup.aggressionSlider > 100) {
            setup.aggressionSlider = 100;
        }
        if ((setup.expansionSlider = Math.round(state.expansion * 25.0F)) < 0) {
            setup.expansionSlider = 0;
        }
        if (setup.expansionSlider > 100) {
            setup.expansionSlider = 100;
        }
        setup.randomEvents = state.randomEvents;
        if ((setup.rebelSlider = Math.round(state.rebelRate * 25.0F)) < 0) {
            setup.rebelSlider = 0;
        }
        if (setup.rebelSlider > 100) {
            setup.rebelSlider = 100;
        }
        if ((setup.disasterSlider = Math.round(state.disasterRate * 25.0F)) < 0) {
            setup.disasterSlider = 0;
        }
        if (setup.disasterSlider > 100) {
            setup.disasterSlider = 100;
        }
        setup.observer = state.observer;
        setup.fogOfWar = state.fogOfWar;
        // refresh is called only after every field has been copied from the stored state.
        setup.refresh();
        setupPanel = setup;
        if (multiplayer) {
            // Only multiplayer games report readiness. The selected country is sent before the
            // ready flag; with no selection, only the ready flag is sent.
            setup.onReadyChanged = new Runnable() {
                @Override
                public final void run() {
                    GameScreen screen = GameScreen.this;
                    MultiplayerManager manager = screen.app.multiplayer;
                    // Without a manager there is no session to report to, so the change is
                    // dropped.
                    if (manager == null) {
                        return;
                    }
                    int selected = screen.selectedCountryId;
                    if (selected != -1) {
                        manager.selectCountry(selected);
                    }
                    manager.setReady(screen.setupPanel.ready);
                }
            };
        }
        panelStack.add(setup);
        Object menuBarStyle = ru.nortarex.david.cgs.menus.MenuBar.STYLE;
        Runnable onMapTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen.this.hideAllPanels();
                ModeManager.getInstance().setMode(ModeManager.MapMode.POLITICAL);
                game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.CLICK_UI, "nav_map");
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
                ModeManager.getInstance().setMode(ModeManager.MapMode.ECONOMY);
                game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.CLICK_UI, "nav_upgrades");
                game.country.TutorialManager.getInstance().start("ECONOMY");
            }
        };
        Runnable onDiplomacyTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                int selected = screen.selectedCountryId;
                if (selected != -1) {
                    WarManager wars = screen.warManager;
                    if (wars != null) {
                        CountryTemplate country = wars.getCountry(selected);
                        screen.diplomacyPanel.setTarget(country);
                    }
                }
                screen.diplomacyPanel.setVisible(true);
                ModeManager.getInstance().setMode(ModeManager.MapMode.DIPLOMACY);
                game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.CLICK_UI, "nav_diplomacy");
                // DIPLOMACY_OWN starts when no tutorial is running or once INTRO is done. It never
                // starts again after it has been completed.
                if ((!game.country.TutorialManager.getInstance().isActive() || game.country.TutorialManager.getInstance().completed.contains("INTRO")) && !game.country.TutorialManager.getInstance().completed.contains("DIPLOMACY_OWN")) {
                    screen.diplomacyHintShown = true;
                    game.country.TutorialManager.getInstance().start("DIPLOMACY_OWN");
                }
            }
        };
        Runnable onMilitaryTab = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                app.ui.Panel military = screen.militaryPanel;
                int active = 1;
                military.setVisible(true);
                ModeManager.getInstance().setMode(ModeManager.MapMode.MILITARY);
                game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.CLICK_UI, "nav_military");
                WarManager wars = screen.warManager;
                int atWar;
                // atWar becomes 1 when the player is the attacker or defender in any war.
                // Otherwise it is 0, including when there is no war manager.
                search: {
                    if (wars != null) {
                        for (WarManager.War war : (ArrayList<WarManager.War>) wars.wars) {
                            int attackerId = war.attacker.id;
                            int playerId = screen.playerCountryId;
                            if (attackerId != playerId && war.defender.id != playerId) {
                                continue;
                            }
                            atWar = 1;
                            break search;
                        }
                    }
                    atWar = 0;
                }
                game.country.TutorialManager tutorial = game.country.TutorialManager.getInstance();
                // This is 1 while a tutorial is running and its current step is DIPLOMACY_OWN or
                // DIPLOMACY_OTHER, and 0 otherwise.
                int inDiplomacyStep = !tutorial.isActive() || !"DIPLOMACY_OWN".equals(tutorial.current) && !"DIPLOMACY_OTHER".equals(tutorial.current) ? 0 : active;
                // The MILITARY tutorial starts from this tab only in tutorial games, and only
                // while the player is at peace, outside the diplomacy steps, and before
                // DIPLOMACY_OTHER is completed.
                if (atWar == 0 && inDiplomacyStep == 0 && core.GameState.getInstance().tutorial && !tutorial.completed.contains("DIPLOMACY_OTHER")) {
                    // The 70 diplomacy points are granted only while MILITARY is not yet
                    // completed, so opening the tab after completion grants nothing.
                    if (!tutorial.completed.contains("MILITARY")) {
                        core.GameState.getInstance().player.addDiplomacyPoints(70L);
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
                screen.tradePanel.setVisible(true);
                ModeManager.getInstance().setMode(ModeManager.MapMode.ECONOMY);
                game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.CLICK_UI, "nav_trade");
                // TRADE starts only after INTRO has been completed.
                if (game.country.TutorialManager.getInstance().completed.contains("INTRO")) {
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
                // The pause menu's resume action clears this flag again.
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
                ModeManager.getInstance().setMode(ModeManager.MapMode.ECONOMY);
                // The menu bar is switched to the upgrades tab so the highlighted tab matches the
                // opened tech tree.
                screen.menuBar.select(panels.NavTab.eUPGRADES);
            }
        };
        ru.nortarex.david.cgs.menus.MenuBar bar = new ru.nortarex.david.cgs.menus.MenuBar(onMapTab, onUpgradesTab, onDiplomacyTab, onMilitaryTab, onTradeTab, onPauseTab, onTechTab);
        menuBar = bar;
        // While a country is being chosen, the game is paused, the menu flag is set and only the
        // setup panel shows. The Start and observe paths clear this state.
        if (!choosingCountry) {
            bar.setVisible(true);
            setupPanel.setVisible(false);
        } else {
            bar.setVisible(false);
            setupPanel.setVisible(true);
            ModeManager.getInstance().menuOpen = true;
            ModeManager.getInstance().paused = true;
        }
        services.PanelStack stackRef = panelStack;
        ru.nortarex.david.cgs.menus.MenuBar barRef = menuBar;
        stackRef.menuBar = barRef;
        Runnable onProxyConfirm = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                // The proxy war is sent only when targeting is active and both the target and the
                // proxy are set. Otherwise the prompt stays open.
                if (screen.proxyWarTargeting) {
                    int target = screen.proxyWarTarget;
                    if (target != -1) {
                        int proxy = screen.proxyWarProxy;
                        if (proxy != -1) {
                            screen.performAction(new ProxyWarAction(0, screen.playerCountryId, target, proxy));
                            screen.proxyWarTargeting = false;
                            screen.proxyWarTarget = -1;
                            screen.proxyWarProxy = -1;
                            screen.menuBar.setProxyPrompt(null, null, -1);
                        }
                    }
                }
            }
        };
        Runnable onProxyCancel = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                // Cancel clears the same state as a completed confirm, without sending anything.
                screen.proxyWarTargeting = false;
                screen.proxyWarTarget = -1;
                screen.proxyWarProxy = -1;
                screen.menuBar.setProxyPrompt(null, null, -1);
            }
        };
        barRef.onProxyConfirm = onProxyConfirm;
        barRef.onProxyCancel = onProxyCancel;
        Object upgradesStyle = CGSUpgradesMenu.STYLE;
        Object upgradeListener = new Object() {
            public final void onUpgrade(CGSUpgradesMenu.UpgradeType type, String script) {
                GameScreen screen = GameScreen.this;
                // Script upgrades are sent by script and are not tracked for the tutorial. The
                // others are sent by type and tracked as "upg_" followed by the lower-case type
                // name.
                if (script != null) {
                    screen.performAction(new UpgradeBuildingAction(0, script));
                } else {
                    screen.performAction(new UpgradeBuildingAction(0, type));
                    game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.BUY_UPGRADE, "upg_" + type.name().toLowerCase());
                }
            }
        };
        CGSUpgradesMenu menu = new CGSUpgradesMenu(upgradeListener);
        upgradesMenu = menu;
        menu.actionListener = new Object() {
            public final void perform(InputAction action) {
                GameScreen.this.performAction(action);
            }
        };
        panelStack.add(menu);
        Object researchStyle = app.ui.ResearchPanel.TITLE_COLOR;
        Runnable openTechTree = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setTab(CGSUpgradesMenu.Tab.TECH_TREE);
                    screen.upgradesMenu.setVisible(true);
                    ru.nortarex.david.cgs.menus.MenuBar nav = screen.menuBar;
                    if (nav != null) {
                        nav.select(panels.NavTab.eUPGRADES);
                    }
                    ModeManager.getInstance().setMode(ModeManager.MapMode.ECONOMY);
                }
            }
        };
        app.ui.ResearchPanel research = new app.ui.ResearchPanel();
        research.onOpen = openTechTree;
        int researchScreenWidth = Ui.width;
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
        panels.ResearchCloseAction closeAction = new panels.ResearchCloseAction(research);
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
        Color researchTitleColor = app.ui.ResearchPanel.TITLE_COLOR;
        researchChildren.add(research.titleLabel = new widgets.Label(researchTitleX, researchTitleY, researchTitleWidth, researchTitleHeight, "[No Research]", researchTitleColor));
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
        researchChildren.add(research.infoLabel = new widgets.Label(researchInfoX, researchInfoY, researchInfoWidth, researchInfoHeight, "", researchInfoColor));
        int openWidth = Ui.dp(140);
        int openHeight = Ui.dp(28);
        int openX = (researchWidth - openWidth) / 2;
        int openY = researchHeight - openHeight - Ui.dp(10);
        Color openColor = Ui.confirmColor;
        panels.ResearchOpenAction openAction = new panels.ResearchOpenAction(research);
        researchChildren.add(new panels.ResearchButton(openX, openY, openWidth, openHeight, "", openColor, researchWhite, openAction));
        research.layout(researchX, researchY, researchWidth, researchHeight, researchChildren, false, true);
        research.setVisible(false);
        researchPanel = research;
        panelStack.add(research);
        // Scrolls the panel that holds a highlighted tutorial target into view
        game.country.TutorialManager.getInstance().highlightListener = new Object() {
            public final void onHighlight(String key) {
                boolean declareWar = "dip_declare_war".equals(key);
                GameScreen screen = GameScreen.this;
                if (declareWar) {
                    app.ui.DiplomacyPanel diplomacy = screen.diplomacyPanel;
                    if (diplomacy != null) {
                        // For the declare-war hint the panel is scrolled all the way to the
                        // bottom, because the war row is the last row of the content. maxScroll is
                        // reset to that same value.
                        int visibleHeight = Ui.height - diplomacy.top - Ui.dp(20);
                        float newScroll = Math.max(0, diplomacy.contentHeight - visibleHeight);
                        float oldScroll = diplomacy.scroll;
                        diplomacy.scroll = newScroll;
                        diplomacy.maxScroll = newScroll;
                        if (newScroll != oldScroll) {
                            // Scrolling moves the child widgets themselves. Each child is shifted
                            // by the change in scroll, so raising scroll by 40 moves every child
                            // up by 40. The four header toggle buttons are left out, so they stay
                            // in place.
                            int dy = (int) (oldScroll - newScroll);
                            for (app.widget.Widget widget : (ArrayList<app.widget.Widget>) diplomacy.children) {
                                if (widget != null && widget != diplomacy.statsButton && widget != diplomacy.politicsButton && widget != diplomacy.formablesButton && widget != diplomacy.releaseButton) {
                                    widget.y += dy;
                                }
                            }
                        }
                    }
                } else if (key.startsWith("dip_")) {
                    app.ui.DiplomacyPanel diplomacy = screen.diplomacyPanel;
                    if (diplomacy != null) {
                        geom.Rect bounds = diplomacy.findButton(key);
                        if (bounds != null) {
                            // Other diplomacy keys scroll only as far as needed to bring the
                            // button fully into view, with 16 dp of padding. Example with dp = 1:
                            // a top of 125 and a button at y 100 lower the scroll by 125 + 16 -
                            // 100 = 41.
                            int visibleHeight = Ui.height - diplomacy.top - Ui.dp(20);
                            int top = diplomacy.top;
                            float viewTop = top;
                            float viewBottom = top + visibleHeight;
                            int padding = Ui.dp(16);
                            float currentScroll = diplomacy.scroll;
                            float buttonY = bounds.y;
                            float targetScroll;
                            if (buttonY < viewTop) {
                                targetScroll = currentScroll - (viewTop + padding - buttonY);
                            } else {
                                float buttonBottom = buttonY + bounds.height;
                                // A button that already lies fully inside the view causes no
                                // scrolling.
                                if (!(buttonBottom > viewBottom)) {
                                    return;
                                }
                                targetScroll = currentScroll + (buttonBottom - viewBottom + padding);
                            }
                            // The target is clamped to 0..maxScroll, so a button near either end
                            // of the content can end up closer than the padding.
                            float clamped = geom.MathUtil.clamp(targetScroll, 0.0F, diplomacy.maxScroll);
                            float oldScroll = diplomacy.scroll;
                            diplomacy.scroll = clamped;
                            if (clamped != oldScroll) {
                                int dy = (int) (oldScroll - clamped);
                                for (app.widget.Widget widget : (ArrayList<app.widget.Widget>) diplomacy.children) {
                                    if (widget != null && widget != diplomacy.statsButton && widget != diplomacy.politicsButton && widget != diplomacy.formablesButton && widget != diplomacy.releaseButton) {
                                        widget.y += dy;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    CGSUpgradesMenu upgrades = screen.upgradesMenu;
                    if (upgrades != null && upgrades.entries != null && upgrades.tab == CGSUpgradesMenu.Tab.BUILDINGS) {
                        // Any other key is compared, ignoring case, with the building entry type
                        // names, and only while the buildings tab is open. On other tabs, or when
                        // no entry matches, nothing scrolls.
                        for (int index = 0; index < upgrades.entries.size(); index++) {
                            if (((CGSUpgradesMenu.Entry) upgrades.entries.get(index)).type.name().equalsIgnoreCase(key)) {
                                int rowHeight = Ui.dp(86);
                                // Each row is 86 dp tall with a 10 dp gap, so index times 96 dp is
                                // the row's top. Subtracting half the view height and adding half
                                // a row centres the row. Example with dp = 1, index 5 and a 400
                                // high view: 480 - 200 + 43 = 323, then limited to maxScroll.
                                int offset = (Ui.dp(10) + rowHeight) * index - upgrades.getViewHeight() / 2;
                                float scroll = upgrades.scroll = Math.max(0, Ui.dp(86) / 2 + offset);
                                upgrades.scroll = Math.min(upgrades.maxScroll, scroll);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        };
        Object diplomacyStyle = app.ui.DiplomacyPanel.TEXT_COLOR;
        Runnable declareWar = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                int selected = screen.selectedCountryId;
                // A selected country and a player are both required, so an observer with -1 cannot
                // declare war.
                if (selected != -1) {
                    int playerId = screen.playerCountryId;
                    if (playerId != -1) {
                        if (selected != -1 && playerId != -1) {
                            // Declaring war on oneself, or on a country already at war with the
                            // player, only shows a toast. The name falls back to "Unknown" when
                            // the id has no country.
                            if (selected == playerId) {
                                screen.showToast(game.country.LanguageManager.get("toast_war_self"));
                            } else {
                                CountryTemplate country = screen.warManager.getCountry(selected);
                                String countryName = country != null ? country.name : "Unknown";
                                if (screen.warManager.isAtWar(screen.playerCountryId, screen.selectedCountryId)) {
                                    screen.showToast(game.country.LanguageManager.format("toast_already_at_war", countryName));
                                } else {
                                    // On success the click is tracked, the action is sent and
                                    // feedback is played. The country is then marked at war
                                    // locally, and the view switches to the military panel with
                                    // its tab selected.
                                    game.country.TutorialManager.getInstance().track(core.TutorialTrigger.Kind.CLICK_UI, "dip_declare_war");
                                    screen.performAction(new DeclareWarAction(0, screen.playerCountryId, screen.selectedCountryId));
                                    app.audio.SoundManager.getInstance().play(app.audio.SoundManager.Sound.EVENT_WAR_DECLARATION);
                                    core.Haptics.getInstance().vibrate(1);
                                    if (country != null) {
                                        country.markAtWar();
                                    }
                                    screen.hideAllPanels();
                                    screen.militaryPanel.setVisible(true);
                                    screen.menuBar.select(panels.NavTab.eMILITARY);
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
                boolean wasSabotage = screen.sabotageActive;
                boolean wasIntel = screen.intelActive;
                app.ui.DiplomacyPanel diplomacy = screen.diplomacyPanel;
                boolean sabotage = diplomacy.sabotageActive;
                screen.sabotageActive = sabotage;
                boolean intel = diplomacy.intelActive;
                screen.intelActive = intel;
                // Toasts appear only when the state changes. If both flags turn on at once, only
                // the sabotage toast shows. The deactivation toast needs both flags off after at
                // least one was on.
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
                app.ui.AllianceMenu alliance = screen.allianceMenu;
                if (alliance != null) {
                    core.GameState gameState = core.GameState.getInstance();
                    if (gameState != null) {
                        game.country.Country player = gameState.player;
                        alliance.player = player;
                        if (player != null && player.isAlly()) {
                            String allianceLeaderName = alliance.player.getAllianceLeaderName();
                            ConcurrentHashMap countries = gameState.countries;
                            if (allianceLeaderName != null) {
                                game.country.Country leader = (game.country.Country) countries.get(allianceLeaderName);
                                if (leader != null) {
                                    // Subsidies and mandatory war come from the leader, and stay
                                    // unchanged when the leader is not found.
                                    alliance.subsidiesPercent = leader.getAllianceSubsidiesPercent();
                                    alliance.mandatoryWar = leader.isAllianceMandatoryWar();
                                }
                            }
                            // The member list is rebuilt on each opening: the leader first, then
                            // every other ally with the same leader name. The leader is found by
                            // name in the countries map.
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
                    screen.allianceMenu.setVisible(true);
                }
            }
        };
        Runnable openUltimatum = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.hideAllPanels();
                if (screen.ultimatumDialog != null) {
                    int selected = screen.selectedCountryId;
                    if (selected != -1) {
                        WarManager wars = screen.warManager;
                        if (wars != null) {
                            CountryTemplate country = wars.getCountry(selected);
                            if (country != null) {
                                app.ui.UltimatumDialog dialog = screen.ultimatumDialog;
                                // The scroll is reset to 0 and the children are moved back by the
                                // old amount through scrollBy, so the dialog opens at the top.
                                float scroll = dialog.scroll;
                                dialog.scroll = 0.0F;
                                if (scroll != 0.0F) {
                                    dialog.scrollBy(0, (int) scroll);
                                }
                                // Each opening starts fresh: no demands, 50 percent and an empty
                                // selection.
                                dialog.target = country;
                                dialog.demandTerritory = false;
                                dialog.demandTribute = false;
                                dialog.demandPuppet = false;
                                dialog.demandDisarm = false;
                                dialog.percent = 50;
                                dialog.selection.clear();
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
                int selected = screen.selectedCountryId;
                if (selected != -1 && screen.playerCountryId != -1) {
                    // This enters targeting mode with the selected country as the target and no
                    // proxy yet, so confirm does nothing until a proxy is set. The prompt shows
                    // "?" when the id has no country.
                    screen.proxyWarTargeting = true;
                    screen.proxyWarTarget = selected;
                    screen.proxyWarProxy = -1;
                    screen.diplomacyPanel.setVisible(false);
                    CountryTemplate country = screen.warManager.getCountry(screen.proxyWarTarget);
                    screen.menuBar.setProxyPrompt(country != null ? country.name : "?", null, -1);
                }
            }
        };
        app.ui.DiplomacyPanel dip = new app.ui.DiplomacyPanel();
        dip.playerId = -1;
        dip.sabotageActive = false;
        dip.sabotageTicks = 0;
        dip.sabotageTarget = null;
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
        dip.lastActionTime = 0L;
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
        dip.espionageProgress = 0;
        dip.espionageTimer = 0.0F;
        dip.intelLevel = 0;
        dip.intelRequested = false;
        dip.intelActive = false;
        dip.cachedTarget = null;
        dip.scroll = 0.0F;
        dip.maxScroll = 0.0F;
        dip.scrollVelocity = 0.0F;
        dip.dragging = false;
        dip.activePointer = -1;
        dip.contentHeight = 0;
        dip.tooltipText = null;
        dip.tooltipTimer = 0.0F;
        Color highlightColor = dip.highlightColor = Ui.accentColor;
        dip.pulse = 0.0F;
        dip.onDeclareWar = declareWar;
        dip.onSabotageChanged = sabotageChanged;
        dip.onAlliance = openAlliance;
        dip.onUltimatum = openUltimatum;
        dip.onProxyWar = startProxyWar;
        int dipScreenWidth = Ui.width;
        int margin = Ui.dp(32);
        int dipWidth = view.LayoutMath.panelWidth(60, dipScreenWidth, Ui.dp(480));
        int contentWidth = dipWidth - margin * 2;
        int buttonHeight = Ui.dp(56);
        int rowGap = Ui.dp(16);
        int titleHeight = Ui.dp(44);
        int titleGap = Ui.dp(3);
        int warGap = Ui.dp(32);
        int financeY = view.LayoutMath.offset(16, Ui.dp(200), titleGap + rowGap + (margin + titleHeight));
        // Rows are one button plus a 16 dp gap apart, which is 72 at dp = 1. The war row gets an
        // extra 32 dp to set it apart.
        int rowStep = rowGap + buttonHeight;
        int allianceY = financeY + rowStep;
        int puppetY = allianceY + rowStep;
        int espionageY = puppetY + rowStep;
        int supportY = espionageY + rowStep;
        int warY = supportY + rowStep + warGap;
        // contentHeight covers the war row plus the bottom margin. The panel is as tall as the
        // content or as the space below the top bar, whichever is smaller, and the rest becomes
        // maxScroll.
        dip.contentHeight = warY + buttonHeight + margin;
        int topBarHeight = Ui.dp(109);
        int edge = Ui.dp(16);
        int dipX = dipScreenWidth - dipWidth - edge;
        int dipY = topBarHeight + edge;
        int available = Ui.height - dipY - Ui.dp(20);
        int dipHeight = Math.min(dip.contentHeight, available);
        dip.maxScroll = Math.max(0, dip.contentHeight - dipHeight);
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
        // The title font is compared by reference in this order, so if largeFont is the same
        // object as mainFont or smallFont, that size wins. CUSTOM keeps a font that matches none
        // of them.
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
        panels.FinanceAction financeAction = new panels.FinanceAction(dip);
        Color financeColor = app.ui.DiplomacyPanel.FINANCE_COLOR;
        Color buttonTextColor = app.ui.DiplomacyPanel.TEXT_COLOR;
        widgets.Button financeButton = new widgets.Button(margin, financeY, contentWidth, buttonHeight, financeText, financeColor, buttonTextColor, financeAction);
        dip.financeButton = financeButton;
        financeButton.icon = assets.Icons.finance;
        financeButton.iconLeft = true;
        financeButton.tooltip = game.country.LanguageManager.get("tt_dip_finance");
        dipChildren.add(dip.financeButton);
        String allianceText = game.country.LanguageManager.get("dip_alliance");
        Color whiteText = Color.WHITE;
        panels.DiplomacyAction allianceAction = new panels.DiplomacyAction(dip, 4);
        Color allianceColor = app.ui.DiplomacyPanel.ALLIANCE_COLOR;
        widgets.Button allianceButton = new widgets.Button(margin, allianceY, contentWidth, buttonHeight, allianceText, allianceColor, whiteText, allianceAction);
        dip.allianceButton = allianceButton;
        allianceButton.icon = assets.Icons.alliance;
        allianceButton.iconLeft = true;
        allianceButton.tooltip = game.country.LanguageManager.get("tt_dip_ally");
        dipChildren.add(dip.allianceButton);
        int puppetGap = Ui.dp(16);
        // Paired rows end with a square button, buttonHeight wide, at the right edge. Example with
        // dp = 1 and a 480 wide panel: contentWidth is 416 and the puppet button is 416 - 56 - 16
        // = 344 wide. The proxy button then sits at x 32 + 344 + 16 = 392 and ends at 448, the
        // right margin.
        int sideWidth = contentWidth - buttonHeight;
        int puppetWidth = sideWidth - puppetGap;
        String puppetText = game.country.LanguageManager.get("dip_puppet");
        panels.DiplomacyAction puppetAction = new panels.DiplomacyAction(dip, 5);
        Color puppetColor = app.ui.DiplomacyPanel.PUPPET_COLOR;
        widgets.Button puppetButton = new widgets.Button(margin, puppetY, puppetWidth, buttonHeight, puppetText, puppetColor, whiteText, puppetAction);
        dip.puppetButton = puppetButton;
        puppetButton.icon = assets.Icons.puppet;
        puppetButton.iconLeft = true;
        puppetButton.tooltip = game.country.LanguageManager.get("tt_dip_puppet");
        dipChildren.add(dip.puppetButton);
        Color dangerColor = Ui.dangerColor;
        panels.DiplomacyAction proxyAction = new panels.DiplomacyAction(dip, 6);
        widgets.Button proxyButton = new widgets.Button(puppetWidth + margin + puppetGap, puppetY, buttonHeight, buttonHeight, "", dangerColor, whiteText, proxyAction);
        dip.proxyWarButton = proxyButton;
        proxyButton.icon = assets.Icons.proxyWar;
        proxyButton.tooltip = game.country.LanguageManager.get("proxy_war_tooltip");
        dipChildren.add(dip.proxyWarButton);
        int espionageGap = Ui.dp(16);
        int espionageWidth = sideWidth - espionageGap;
        String espionageText = game.country.LanguageManager.get("dip_espionage");
        app.ui.EspionageAction espionageAction = new app.ui.EspionageAction(dip);
        Color espionageColor = app.ui.DiplomacyPanel.ESPIONAGE_COLOR;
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
        panels.DiplomacyAction supportAction = new panels.DiplomacyAction(dip, 7);
        Color supportColor = app.ui.DiplomacyPanel.SUPPORT_COLOR;
        widgets.Button supportButton = new widgets.Button(margin, supportY, contentWidth, buttonHeight, supportText, supportColor, whiteText, supportAction);
        dip.supportButton = supportButton;
        supportButton.icon = assets.Icons.support;
        supportButton.iconLeft = true;
        supportButton.tooltip = game.country.LanguageManager.get("tt_dip_support");
        dipChildren.add(dip.supportButton);
        int warButtonGap = Ui.dp(16);
        int warWidth = sideWidth - warButtonGap;
        String warText = game.country.LanguageManager.get("dip_declare_war");
        panels.DiplomacyAction warAction = new panels.DiplomacyAction(dip, 8);
        widgets.Button warButton = new widgets.Button(margin, warY, warWidth, buttonHeight, warText, dangerColor, whiteText, warAction);
        dip.warButton = warButton;
        warButton.icon = assets.Icons.war;
        warButton.iconLeft = true;
        warButton.tooltip = game.country.LanguageManager.get("tt_dip_war");
        dipChildren.add(dip.warButton);
        panels.UltimatumAction ultimatumAction = new panels.UltimatumAction(dip);
        Color ultimatumColor = app.ui.DiplomacyPanel.ULTIMATUM_COLOR;
        widgets.Button ultimatumButton = new widgets.Button(margin + warWidth + warButtonGap, warY, buttonHeight, buttonHeight, "", ultimatumColor, whiteText, ultimatumAction);
        dip.ultimatumButton = ultimatumButton;
        ultimatumButton.icon = assets.Icons.ultimatum;
        ultimatumButton.tooltip = game.country.LanguageManager.get("dip_btn_ultimatum_tt");
        dipChildren.add(dip.ultimatumButton);
        // The four header toggles are created at 0,0 with a size of 44 by 56 dp. The tutorial
        // highlight scrolling never moves them.
        int politicsWidth = Ui.dp(44);
        int politicsHeight = Ui.dp(56);
        Color clear = Color.CLEAR;
        panels.DiplomacyAction politicsAction = new panels.DiplomacyAction(dip, 0);
        (dip.politicsButton = new widgets.Button(0, 0, politicsWidth, politicsHeight, "", clear, whiteText, politicsAction)).tooltip = game.country.LanguageManager.has("dip_internal_politics")
                ? game.country.LanguageManager.get("dip_internal_politics") : "Internal Politics";
        dipChildren.add(dip.politicsButton);
        int statsWidth = Ui.dp(44);
        int statsHeight = Ui.dp(56);
        panels.DiplomacyAction statsAction = new panels.DiplomacyAction(dip, 1);
        (dip.statsButton = new widgets.Button(0, 0, statsWidth, statsHeight, "", clear, whiteText, statsAction)).tooltip = game.country.LanguageManager.has("tt_stats_toggle")
                ? game.country.LanguageManager.get("tt_stats_toggle") : "Toggle Statistics";
        dipChildren.add(dip.statsButton);
        int formablesWidth = Ui.dp(44);
        int formablesHeight = Ui.dp(56);
        panels.DiplomacyAction formablesAction = new panels.DiplomacyAction(dip, 2);
        (dip.formablesButton = new widgets.Button(0, 0, formablesWidth, formablesHeight, "", clear, whiteText, formablesAction)).tooltip = game.country.LanguageManager.has("dip_formables_btn")
                ? game.country.LanguageManager.get("dip_formables_btn") : "Formable Nations";
        dipChildren.add(dip.formablesButton);
        int releaseWidth = Ui.dp(44);
        int releaseHeight = Ui.dp(56);
        panels.DiplomacyAction releaseAction = new panels.DiplomacyAction(dip, 3);
        (dip.releaseButton = new widgets.Button(0, 0, releaseWidth, releaseHeight, "", clear, whiteText, releaseAction)).tooltip = game.country.LanguageManager.has("dip_release_country")
                ? game.country.LanguageManager.get("dip_release_country") : "Release Country";
        dipChildren.add(dip.releaseButton);
        dip.layout(dipX, dipY, dipWidth, dipHeight, dipChildren, false, true);
        dip.setVisible(false);
        diplomacyPanel = dip;
        panelStack.add(dip);
        panels.StatisticsPanel statistics = new panels.StatisticsPanel();
        statisticsPanel = statistics;
        statistics.diplomacyPanel = diplomacyPanel;
        panelStack.add(statistics);
        app.ui.DiplomacyPanel diplomacy = diplomacyPanel;
        diplomacy.statisticsPanel = statisticsPanel;
        diplomacy.actionListener = new Object() {
            public final void perform(InputAction action) {
                GameScreen.this.performAction(action);
            }
        };
        // Panels built while a country is already played take its id. Otherwise the diplomacy
        // panel keeps -1.
        int playerId = playerCountryId;
        if (playerId != -1) {
            diplomacy.playerId = playerId;
        }
        if (playerId != -1) {
            // allianceMenu is assigned further down, so at this point it can only hold a menu from
            // an earlier build.
            app.ui.AllianceMenu alliance = allianceMenu;
            if (alliance != null) {
                alliance.playerId = playerId;
            }
        }
        (ultimatumDialog = new app.ui.UltimatumDialog()).listener = new Object() {};
        app.ui.MilitaryPanel military = militaryPanel = new app.ui.MilitaryPanel();
        panelStack.add(military);
        ru.nortarex.david.cgs.menus.LayoutConfig config = new ru.nortarex.david.cgs.menus.LayoutConfig();
        config.filter = null;
        config.showTitle = false;
        config.showPeaceRow = false;
        config.showGroupRow = false;
        config.columnGap = Ui.dp(7);
        config.boxSize = Ui.dp(48);
        config.rowGap = Ui.dp(7);
        config.rowHeight = Ui.dp(62);
        config.padding = Ui.dp(8);
        layoutConfig = config;
        app.ui.AllianceMenu alliance = allianceMenu = new app.ui.AllianceMenu();
        panelStack.add(alliance);
        allianceMenu.listener = new Object() {};
        app.ui.TradePanel trade = tradePanel = new app.ui.TradePanel();
        panelStack.add(trade);
        Object infoStyle = panels.CountryInfoPanel.STYLE;
        Runnable openDiplomacy = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.countryInfoPanel.setVisible(false);
                screen.hideAllPanels();
                int selected = screen.selectedCountryId;
                if (selected != -1) {
                    WarManager wars = screen.warManager;
                    if (wars != null) {
                        CountryTemplate country = wars.getCountry(selected);
                        screen.diplomacyPanel.setTarget(country);
                    }
                }
                screen.diplomacyPanel.setVisible(true);
                screen.menuBar.select(panels.NavTab.eDIPLOMACY);
                ModeManager.getInstance().setMode(ModeManager.MapMode.DIPLOMACY);
            }
        };
        Runnable playAs = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                int selected = screen.selectedCountryId;
                if (selected != -1) {
                    WarManager wars = screen.warManager;
                    if (wars != null) {
                        CountryTemplate country = wars.getCountry(selected);
                        if (country != null) {
                            // Switching country here changes only the local state. Unlike Start,
                            // it queues no multiplayer action and records no statistics.
                            core.GameState.getInstance().setPlayer(country.name);
                            int newPlayerId = screen.playerCountryId = screen.selectedCountryId;
                            screen.warManager.setPlayerCountry(newPlayerId);
                            int dipPlayerId = screen.diplomacyPanel.playerId = screen.playerCountryId;
                            app.ui.AllianceMenu allianceRef = screen.allianceMenu;
                            if (allianceRef != null) {
                                allianceRef.playerId = dipPlayerId;
                            }
                            screen.menuBar.setTitle(country.name);
                            screen.showToast("Now playing as " + country.name);
                            screen.countryInfoPanel.setVisible(false);
                        }
                    }
                }
            }
        };
        panels.CountryInfoPanel info = new panels.CountryInfoPanel();
        String selectText = game.country.LanguageManager.get("cip_select_country");
        String neutralText = game.country.LanguageManager.get("cip_neutral");
        int infoScreenWidth = Ui.width;
        int infoWidth = Ui.dp(260);
        int infoHeight = Ui.dp(220);
        // The right margin is a fixed 20 pixels, not scaled by dp, and so are the 10 and 20 pixel
        // insets below.
        int infoX = infoScreenWidth - infoWidth - 20;
        int infoY = Ui.dp(50);
        ArrayList infoChildren = new ArrayList<>();
        int infoHeaderHeight = Ui.dp(32);
        int rowIconSize = Ui.dp(18);
        int headerX = Ui.dp(4) + 10;
        Color infoTextColor = panels.CountryInfoPanel.TEXT_COLOR;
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
        Color statusColor = panels.CountryInfoPanel.STATUS_COLOR;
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
        Color statColor = panels.CountryInfoPanel.STAT_COLOR;
        infoChildren.add(new widgets.Label(powerX, powerRowY, powerWidth, powerRowHeight, powerText, statColor));
        int barX = Ui.dp(6) + 10;
        int powerRowBottom = powerRowY + powerRowHeight;
        int barY = Ui.dp(4) + powerRowBottom;
        int barWidth = infoWidth - 40;
        int barHeight = Ui.dp(12);
        Color barColor = panels.CountryInfoPanel.BAR_COLOR;
        Color barFillColor = panels.CountryInfoPanel.BAR_FILL_COLOR;
        // The power bar is full at 500 and capped at 1; it starts empty.
        Color barBackground = new Color(0.3F, 0.3F, 0.4F, 0.8F);
        (info.powerBar = new app.widget.ProgressBar(barX, barY, barWidth, barHeight, barColor, barFillColor, barBackground)).setProgress(Math.min(1.0F, 0 / 500.0F));
        infoChildren.add(info.powerBar);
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
        // The two buttons share the bar width, each 2 dp narrower than half of it.
        int infoButtonWidth = barWidth / 2 - Ui.dp(2);
        int diplomacyButtonHeight = Ui.dp(34);
        String diplomacyText = game.country.LanguageManager.get("cip_diplomacy");
        Color diplomacyColor = panels.CountryInfoPanel.BUTTON_COLOR;
        infoChildren.add(new widgets.Button(20, buttonsY, infoButtonWidth, diplomacyButtonHeight, diplomacyText, diplomacyColor, infoTextColor, openDiplomacy));
        int playAsX = Ui.dp(4) + (20 + infoButtonWidth);
        int playAsHeight = Ui.dp(34);
        String playAsText = game.country.LanguageManager.get("cip_play_as");
        Color playAsColor = new Color(0.2F, 0.6F, 0.3F, 0.9F);
        infoChildren.add(new widgets.Button(playAsX, buttonsY, infoButtonWidth, playAsHeight, playAsText, playAsColor, infoTextColor, playAs));
        info.layout(infoX, infoY, infoWidth, infoHeight, infoChildren, false, true);
        info.setVisible(false);
        countryInfoPanel = info;
        panelStack.add(info);
        Object peaceStyle = app.ui.PeaceConferencePanel.STYLE;
        // Peace conference choice: ask for confirmation, or sign the chosen terms directly
        Object peaceListener = new Object() {
            public final void onPeaceChoice(int terms, boolean confirm) {
                GameScreen screen = GameScreen.this;
                WarManager.War war = screen.peaceConferencePanel.war;
                if (war != null) {
                    if (confirm) {
                        String title = game.country.LanguageManager.get("pconf_confirm_title");
                        String message = game.country.LanguageManager.get("pconf_confirm_desc");
                        String okLookup = game.country.LanguageManager.get("menu_ok");
                        String okDefault = "OK";
                        String okText;
                        // Falls back to "OK" and "Cancel" when a lookup returns null.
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
                        // The confirm dialog is shared, so every field it shows is reset here and
                        // nothing from an earlier use remains.
                        PeaceConfirmAction onConfirm = new PeaceConfirmAction(this, war, terms);
                        dialog.title = title == null ? "" : title;
                        dialog.message = message == null ? "" : message;
                        dialog.confirmText = okText != null ? okText : okDefault;
                        dialog.cancelText = cancelText != null ? cancelText : cancelDefault;
                        dialog.onConfirm = onConfirm;
                        dialog.visible = true;
                        dialog.animation = 0.0F;
                        dialog.hoveredButton = -1;
                        dialog.pressedButton = -1;
                        app.audio.SoundManager.getInstance().play(app.audio.SoundManager.Sound.SCREEN_TRANSITION);
                    } else {
                        // Signing directly sends the peace action, then removes the oldest entry
                        // of the offer queue, which need not be this war.
                        screen.performAction(new PeaceAction(0, war.attacker.id, war.defender.id, false, terms));
                        WarManager wars = screen.warManager;
                        if (wars != null) {
                            ArrayList offers = wars.peaceOffers;
                            if (!offers.isEmpty()) {
                                WarManager.War offer = (WarManager.War) offers.remove(0);
                                offer.pending = false;
                                offer.shown = false;
                            }
                            // peaceCooldown is set on the signed war, and only when a war manager
                            // exists.
                            war.peaceCooldown = 30.0F;
                        }
                        screen.peaceConferencePanel.setVisible(false);
                    }
                }
            }
        };
        app.ui.PeaceConferencePanel peace = peaceConferencePanel = new app.ui.PeaceConferencePanel(peaceListener);
        panelStack.add(peace);
        Object reportStyle = panels.WarReportPanel.TEXT_COLOR;
        WarReportCallback requestPeace = new WarReportCallback(this, 0);
        WarReportCallback closeReport = new WarReportCallback(this, 1);
        panels.WarReportPanel report = new panels.WarReportPanel();
        report.report = null;
        report.onRequestPeace = requestPeace;
        report.onClose = closeReport;
        int reportWidth = Ui.dp(380);
        int reportHeight = Ui.dp(360);
        int reportX = (Ui.width - reportWidth) / 2;
        report.targetY = (Ui.height - reportHeight) / 2;
        // The panel starts at minus its height minus 50, fully off the edge, and targetY centres
        // it, so it slides in.
        report.currentY = -reportHeight - 50.0F;
        report.slidingIn = true;
        int reportPadding = Ui.dp(24);
        int reportContentWidth = reportWidth - Ui.dp(48);
        report.contentX = reportPadding;
        report.contentWidth = reportContentWidth;
        int titleTop = Ui.dp(24);
        int reportTitleY = report.titleY = view.LayoutMath.offset(8, Ui.dp(42), titleTop);
        // The rows chain down from the title, each a fixed dp step below the previous one. The
        // peace button sits 8 dp under the losses area.
        int attackerRowY = report.attackerRowY = Ui.dp(40) + reportTitleY;
        int outcomeY = report.outcomeY = Ui.dp(32) + attackerRowY;
        int defenderRowY = report.defenderRowY = Ui.dp(40) + outcomeY;
        int summaryY = report.summaryY = Ui.dp(40) + defenderRowY;
        int progressY = report.progressY = Ui.dp(22) + summaryY;
        int lossesBottom = Ui.dp(20) + progressY;
        report.peaceY = Ui.dp(8) + lossesBottom;
        ArrayList reportChildren = new ArrayList<>();
        int progressTop = report.progressY;
        int progressHeight = Ui.dp(12);
        Color reportButtonColor = panels.WarReportPanel.BUTTON_COLOR;
        reportChildren.add(report.progressBar = new app.widget.ProgressBar(reportPadding, progressTop, reportContentWidth, progressHeight, textColor, reportButtonColor, highlightColor));
        report.updateProgress();
        int peaceButtonY = report.peaceY;
        int peaceButtonHeight = Ui.dp(48);
        String peaceText = game.country.LanguageManager.format("mil_req_peace", 25);
        panels.WarReportButtonAction peaceAction = new panels.WarReportButtonAction(report, 0);
        widgets.Button peaceButton = new widgets.Button(reportPadding, peaceButtonY, reportContentWidth, peaceButtonHeight, peaceText, reportButtonColor, whiteText, peaceAction);
        peaceButton.icon = assets.Icons.peace;
        reportChildren.add(peaceButton);
        int reportCloseSize = Ui.dp(32);
        int reportCloseX = reportWidth - reportCloseSize - Ui.dp(12);
        int reportCloseY = Ui.dp(12);
        Color reportCloseColor = Ui.closeColor;
        panels.WarReportButtonAction reportCloseAction = new panels.WarReportButtonAction(report, 1);
        Color reportTextColor = panels.WarReportPanel.TEXT_COLOR;
        reportChildren.add(new widgets.Button(reportCloseX, reportCloseY, reportCloseSize, reportCloseSize, "X", reportCloseColor, reportTextColor, reportCloseAction));
        // The losses bars sit 4 dp above their attacker and defender rows.
        int attackerLossesY = report.attackerRowY - Ui.dp(4);
        int attackerLossesHeight = Ui.dp(30);
        (report.attackerLosses = new panels.LossesBar(reportPadding, attackerLossesY, reportContentWidth, attackerLossesHeight, true, true, 3)).tooltip = game.country.LanguageManager.get("mil_losses_tooltip");
        reportChildren.add(report.attackerLosses);
        int defenderLossesY = report.defenderRowY - Ui.dp(4);
        int defenderLossesHeight = Ui.dp(30);
        (report.defenderLosses = new panels.LossesBar(reportPadding, defenderLossesY, reportContentWidth, defenderLossesHeight, true, true, 4)).tooltip = game.country.LanguageManager.get("mil_losses_tooltip");
        reportChildren.add(report.defenderLosses);
        report.layout(reportX, (int) report.currentY, reportWidth, reportHeight, reportChildren, false, true);
        warReportPanel = report;
        panelStack.add(report);
        Object pauseStyle = panels.PauseMenu.STYLE;
        GameApp pauseApp = this.app;
        Runnable resume = new Runnable() {
            @Override
            public final void run() {
                GameScreen.this.pauseMenu.setVisible(false);
                ModeManager.getInstance().paused = false;
            }
        };
        Runnable quitToMenu = new Runnable() {
            @Override
            public final void run() {
                // The return to the menu happens only when the interstitial calls back.
                GameScreen.this.app.platform.showInterstitial(new Runnable() {
                    @Override
                    public final void run() {
                        GameScreen.this.app.returnToMenu();
                    }
                });
            }
        };
        Runnable openSettings = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.pauseMenu.setVisible(false);
                panels.SettingsPanel settingsRef = screen.settingsPanel;
                if (settingsRef != null) {
                    settingsRef.setVisible(true);
                }
            }
        };
        panels.PauseMenu pause = pauseMenu = new panels.PauseMenu(pauseApp, resume, quitToMenu, openSettings);
        panelStack.add(pause);
        Object settingsStyle = panels.SettingsPanel.STYLE;
        GameApp settingsApp = this.app;
        Runnable closeSettings = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.settingsPanel.setVisible(false);
                screen.pauseMenu.setVisible(true);
            }
        };
        Runnable applySettings = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                // The session is saved and its callback cleared before the panels are rebuilt.
                // With no session, only the rebuild runs.
                GameSession current = screen.session;
                if (current != null) {
                    current.save();
                    screen.session.setCallback(null);
                }
                screen.refreshPanels();
            }
        };
        panels.SettingsPanel settings = new panels.SettingsPanel();
        settings.tab = 0;
        settings.tabButtons = new widgets.Button[2];
        settings.scroll = 0.0F;
        settings.maxScroll = 0.0F;
        settings.scrollVelocity = 0.0F;
        settings.dragging = false;
        settings.activePointer = -1;
        settings.musicChanged = false;
        settings.soundChanged = false;
        settings.languageChanged = false;
        settings.graphicsChanged = false;
        settings.app = settingsApp;
        settings.onBack = closeSettings;
        settings.onApply = applySettings;
        settings.settings = core.Settings.getInstance();
        settings.colorPicker = new app.colorpicker.ColorPickerDialog();
        settings.shown = false;
        settings.build();
        settingsPanel = settings;
        panelStack.add(settings);
        hintPanel = new panels.HintPanel();
        Object gameEndStyle = app.ui.GameEndDialog.STYLE;
        Runnable continueGame = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                screen.gameEndDialog.setVisible(false);
                ModeManager.getInstance().paused = false;
                int currentPlayer = screen.playerCountryId;
                if (currentPlayer != -1) {
                    // An observer's -1 is never added.
                    screen.dismissedWinners.add(currentPlayer);
                }
            }
        };
        Runnable chooseNewCountry = new Runnable() {
            @Override
            public final void run() {
                game.country.TutorialManager.getInstance().dismiss();
                GameScreen screen = GameScreen.this;
                screen.gameEndDialog.setVisible(false);
                // Back into country choice: the game is paused, the menu flag is set, setup is
                // shown and every game panel is hidden.
                screen.choosingCountry = true;
                screen.setupPanel.setVisible(true);
                screen.menuBar.setVisible(false);
                ModeManager.getInstance().menuOpen = true;
                ModeManager.getInstance().paused = true;
                app.ui.Panel militaryRef = screen.militaryPanel;
                if (militaryRef != null) {
                    militaryRef.setVisible(false);
                }
                app.ui.Panel tradeRef = screen.tradePanel;
                if (tradeRef != null) {
                    tradeRef.setVisible(false);
                }
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setVisible(false);
                }
                app.ui.DiplomacyPanel diplomacyRef = screen.diplomacyPanel;
                if (diplomacyRef != null) {
                    diplomacyRef.setVisible(false);
                }
                app.ui.PeaceConferencePanel peaceRef = screen.peaceConferencePanel;
                if (peaceRef != null) {
                    peaceRef.setVisible(false);
                }
                app.ui.Panel reportRef = screen.warReportPanel;
                if (reportRef != null) {
                    reportRef.setVisible(false);
                }
            }
        };
        Runnable observe = new Runnable() {
            @Override
            public final void run() {
                game.country.TutorialManager.getInstance().dismiss();
                GameScreen screen = GameScreen.this;
                screen.gameEndDialog.setVisible(false);
                // Same observer state as the setup observe path, but here only paused is cleared
                // and menuOpen is left as it is.
                screen.observerMode = true;
                core.GameState.getInstance().observer = true;
                screen.playerCountryId = -1;
                WarManager wars = screen.warManager;
                if (wars != null) {
                    wars.setPlayerCountry(-1);
                }
                screen.menuBar.setVisible(true);
                screen.menuBar.setTitle(game.country.LanguageManager.get("ui_observer"));
                ModeManager.getInstance().paused = false;
                app.ui.Panel militaryRef = screen.militaryPanel;
                if (militaryRef != null) {
                    militaryRef.setVisible(false);
                }
                app.ui.Panel tradeRef = screen.tradePanel;
                if (tradeRef != null) {
                    tradeRef.setVisible(false);
                }
                CGSUpgradesMenu upgrades = screen.upgradesMenu;
                if (upgrades != null) {
                    upgrades.setVisible(false);
                }
                app.ui.DiplomacyPanel diplomacyRef = screen.diplomacyPanel;
                if (diplomacyRef != null) {
                    diplomacyRef.setVisible(false);
                }
                app.ui.PeaceConferencePanel peaceRef = screen.peaceConferencePanel;
                if (peaceRef != null) {
                    peaceRef.setVisible(false);
                }
                app.ui.Panel reportRef = screen.warReportPanel;
                if (reportRef != null) {
                    reportRef.setVisible(false);
                }
            }
        };
        Runnable quitAfterGame = new Runnable() {
            @Override
            public final void run() {
                GameScreen.this.app.platform.showInterstitial(new Runnable() {
                    @Override
                    public final void run() {
                        GameScreen.this.app.returnToMenu();
                    }
                });
            }
        };
        app.ui.GameEndDialog gameEnd = gameEndDialog = new app.ui.GameEndDialog(continueGame, chooseNewCountry, observe, quitAfterGame);
        panelStack.add(gameEnd);
        // The government panel is a shared instance, so its diplomacy link and handler are
        // replaced on every build.
        panels.GovernmentPanel government = panels.GovernmentPanel.getInstance();
        governmentPanel = government;
        government.diplomacyPanel = diplomacyPanel;
        panelStack.add(government);
        governmentPanel.handler = new GovernmentHandler(this);
        // The formables panel is created once and reused across builds. Only its handler and
        // callbacks are replaced.
        if (app.ui.FormablesPanel.instance == null) {
            app.ui.FormablesPanel.instance = new app.ui.FormablesPanel();
        }
        app.ui.FormablesPanel formables = formablesPanel = app.ui.FormablesPanel.instance;
        panelStack.add(formables);
        app.ui.FormablesPanel formablesRef = formablesPanel;
        formablesRef.handler = new FormablesHandler(this);
        // Opening formables hides the menu bar and the other game panels. Closing it brings back
        // only the menu bar.
        formablesRef.onOpen = new Runnable() {
            @Override
            public final void run() {
                GameScreen screen = GameScreen.this;
                app.ui.Panel barPanel = screen.menuBar;
                if (barPanel != null) {
                    barPanel.setVisible(false);
                }
                app.ui.Panel infoRef = screen.countryInfoPanel;
                if (infoRef != null) {
                    infoRef.setVisible(false);
                }
                app.ui.DiplomacyPanel diplomacyRef = screen.diplomacyPanel;
                if (diplomacyRef != null) {
                    diplomacyRef.setVisible(false);
                }
                app.ui.Panel militaryRef = screen.militaryPanel;
                if (militaryRef != null) {
                    militaryRef.setVisible(false);
                }
                app.ui.Panel tradeRef = screen.tradePanel;
                if (tradeRef != null) {
                    tradeRef.setVisible(false);
                }
            }
        };
        formablesRef.onClose = new Runnable() {
            @Override
            public final void run() {
                app.ui.Panel barPanel = GameScreen.this.menuBar;
                if (barPanel != null) {
                    barPanel.setVisible(true);
                }
            }
        };
        app.ui.ReleasePanel release = releasePanel = new app.ui.ReleasePanel();
        panelStack.add(release);
        panelStack.add(ultimatumDialog);
        // Dialogs are created only when absent, so a rebuild keeps the existing ones with their
        // state.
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
}
