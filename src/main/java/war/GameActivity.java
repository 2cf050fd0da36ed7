package war;

import base.BaseScreen;
import app.war.EditorInputHandler;
import app.core.Files;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import core.NuclearStrikeState;
import core.StrikeEffect;
import dialogs.EventNotificationDialog;
import files.FileHandle;
import graphics.Camera;
import graphics.Helpers;
import graphics.ImageData;
import graphics.Pixmap;
import app.core.ScenarioHost;
import input.MapRenderer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import app.audio.AudioManager;
import managers.EventManager;
import managers.NotificationManager;
import math.Rectangle;
import math.Vector2;
import math.Vector3;
import overlay.HudOverlay;
import render.DebugRenderer;
import render.ShaderProgram;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.MenuScreen;
import app.assets.GameImages;
import app.ui.AllianceMenu;
import ui.BottomControlPanel;
import app.ui.ConfirmDialog;
import app.ui.CountryStatisticsPanel;
import app.ui.DiplomacyPanel;
import app.ui.EpidemicStartPanel;
import app.ui.GameEndDialog;
import ui.HelpMenu;
import app.ui.ReleasePanel;
import app.ui.ResearchPanel;
import app.ui.UltimatumDialog;
import utils.Array;
import utils.Scaling;
import utils.StringHelpers;
import viewport.FitViewport;

/**
 * Game and editor screen. The most recent createScreen call owns the static instance.
 */
public final class GameActivity extends BaseScreen {
    public static GameActivity instance;
    public HudOverlay backdrop;
    public WarManager mapData;
    public EpidemicStartPanel epidemicStartPanel;
    public ResearchPanel researchPanel;
    public EventManager eventManager;
    public ReleasePanel releasePanel;
    public MapRenderer cameraView;
    public EditorInputHandler inputHandler;
    public DiplomacyPanel diplomacyPanel;
    public NuclearStrikeState nuclearStrikeMode;
    public GameContext gameContext;
    public SpriteBatch batch;
    public String fileName;
    public CountryStatisticsPanel statisticsPanel;
    public Camera camera2;
    public FitViewport viewport;
    public BottomControlPanel bottomBar;
    public NotificationManager notificationManager;
    public MenuScreen menuScreen;
    public CGSUpgradesMenu upgradesMenu;
    public GameEndDialog gameEndDialog;
    public UltimatumDialog ultimatumDialog;
    public AllianceMenu allianceMenu;
    public HelpMenu helpMenu;
    public EventNotificationDialog eventDisplay;
    public TerritoryRenderer territoryRenderer;
    public SelectionHandler selectionHandler;
    public ConfirmDialog confirmDialog;
    public HintController hintController;
    public SpriteBatch overlayBatch;
    public DebugRenderer debugRenderer;
    public ShaderProgram nukeShader;
    public ShaderProgram laserBeamShader;
    public ShaderProgram laserImpactShader;
    public ImageData blankTexture;

    // ==================== EDITOR STATE ====================
    public int brushSize = 15;
    public String brushMode = "brush";
    public String drawMode = "none";
    public final HashSet selectedCountries = new HashSet<>();

    // ==================== GAMEPLAY STATE ====================
    public int hoverIndex = -1;
    public int selectedId = -1;
    public String diplomacyMode = "";
    public float zoomLevel = 0.0F;
    public boolean dragForce = false;
    public float dragStartY = 0.0F;
    public int focusedCountryId = -1;
    public float animTime = 0.0F;
    public boolean isPaused = false;
    public boolean editorMode = true;
    public int playerCountryId = -1;
    public final HashSet highlightedIds = new HashSet<>();
    public float currentZoom = 1.0F;
    public float maxZoom = 2.0F;
    public final float zoomStep;
    public final Vector2 touchPoint;
    public final Vector2 anchorPoint;
    public final Rectangle bounds;
    public final Vector3 tmpVector;
    public final Color tintColor;
    public final float[] floatBuffer;
    public final ArrayList<Effect> effects;
    public float cursorX;
    public float cursorY;

    /**
     * Builds the game screen and wires it into the shared singletons. It registers a Country for
     * every map cell and derives building levels, incomes, forces, relations and government
     * support. It then picks the player country, loads shaders, installs input and starts music.
     */
    public static GameActivity createScreen(GameContext context, String mapFileName, MapLoader.RegionGrid regionGrid, WarManager warManager, SelectionHandler cityMap, TerritoryRenderer territoryRenderer, ImageData markerPixmap) {
        GameActivity screen = new GameActivity();
        // The static instance is replaced before any other setup, so code later in this method
        // that reads it sees this screen.
        instance = screen;

        screen.gameContext = context;
        screen.fileName = mapFileName;

        screen.batch = new SpriteBatch();

        screen.camera2 = new Camera();
        FitViewport viewport = new FitViewport();
        viewport.fitScaler = Scaling.fit;
        // The virtual resolution is 1280x720, fitted to the screen with Scaling.fit.
        viewport.sourceWidth = 1280f;
        viewport.sourceHeight = 720f;
        viewport.camera = screen.camera2;
        screen.viewport = viewport;
        ScreenMetrics.initialize();
        ScreenMetrics.calibrate();
        GameImages.load();
        screen.territoryRenderer = territoryRenderer;

        // Bounds are in map pixels and span the whole region grid. They are used below to centre
        // the camera.
        screen.bounds.set(0f, 0f, regionGrid.width, regionGrid.height);
        screen.mapData = warManager;
        ModeManager.get().setMap(screen.mapData);
        ModeManager.get().hasMarker = markerPixmap != null;
        GameManager gm = GameManager.getInstance();
        gm.world = screen.mapData;
        gm.aiBrain.map = screen.mapData;
        gm.loadScenario(screen.mapData.name);
        if (screen.mapData.countries != null) {
            int count = 0;
            for (Map.Entry<Integer, CellInfo> cellEntry : screen.mapData.countries.entrySet()) {
                CellInfo cell = cellEntry.getValue();
                // Countries are looked up by name, so an entry already registered by the scenario
                // is reused and keeps its data. count only counts newly created countries.
                Country c = (Country) gm.countries.get(cell.name);
                if (c == null) {
                    c = new Country(cell.name);
                    gm.addCountry(c);
                    count++;
                }

                c.tag = cell.tag;

                // Fall back to the raw pixel count when no power score was assigned
                int effectivePower = cell.powerScore > 0 ? cell.powerScore : cell.pixels;
                int powerTier = CellInfo.levelForScore(effectivePower);
                c.setPowerTier(powerTier);
                c.setTerritorySize(cell.territorySize);

                // Only wars still running count. Losses are taken from whichever side this country
                // is on. For example, a territory of 500 with ongoing losses of 120 and 80 gives a
                // core of 300. Losses above the territory clamp to 0.
                int lostTerritory = 0;
                for (WarManager.War war : screen.mapData.wars) {
                    if (war.ended) continue;
                    if (war.attacker.id == cell.id) {
                        lostTerritory += war.attackerLosses.area;
                    } else if (war.defender.id == cell.id) {
                        lostTerritory += war.defenderLosses.area;
                    }
                }

                c.coreTerritorySize = Math.max(0, cell.territorySize - lostTerritory);

                // Coastal countries start with 3 ships.
                if (screen.mapData.coastalCountries.containsKey(cell.id)) {
                    c.addShips(3L);
                }

                // Fractional building level scale: the power score is interpolated
                // logarithmically between neighbouring power thresholds.
                float levelScale; {
                    // The score is clamped to at least 1 so the logarithms below stay defined.
                    // Scores up to powerThresholds[0] get 1 and scores above powerThresholds[4]
                    // keep 5. In between, a score in (thresholds[i-1], thresholds[i]] maps into
                    // (i, i+1] on a log scale. For example, with neighbouring thresholds of 100
                    // and 1000, a score of 316 lands about halfway, at i + 0.5. The loop reads
                    // indices 0 to 4, and neighbouring thresholds must differ or the denominator
                    // is zero.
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
                c.setBaseGoldIncome(baseIncome);
                c.setBaseIronIncome(c.getIronMineLevel());
                c.setBaseCoalIncome(c.getCoalMineLevel());
                c.setBaseOilIncome(c.getOilWellLevel());
                c.setBaseTimberIncome(c.getSawmillLevel());
                c.setBaseRubberIncome(c.getRubberPlantationLevel());
                c.setBaseAluminumIncome(c.getAluminumMineLevel());
                c.setBaseUraniumIncome(c.getUraniumMineLevel());
                // The copper mine level is not assigned in this method, so this uses whatever
                // level the Country already holds.
                c.setBaseCopperIncome(c.getCopperMineLevel());
                // For example, barracks level 2 and weapons factory level 1 give 10 + 16 + 4 = 30.
                long baseManpower = 10L + c.getBarracksLevel() * 8L + c.getWeaponsFactoryLevel() * 4L;
                c.setBaseManpowerIncome(baseManpower);

                // This runs only after every building level is assigned. setupCountry follows it,
                // and the scenario's starting upgrades and technologies are applied after that.
                c.autoResearchTechnologiesFromBuildings();

                gm.setupCountry(c);

                // Apply per-country starting research from the scenario
                if (gm.scenario != null) {
                    // Tags are matched trimmed and lower-cased on both sides. The first matching
                    // key wins, so a later key differing only in case or spaces is ignored.
                    String normalizedTag = c.getTag() != null ? c.getTag().toLowerCase().trim() : "";
                    // Apply starting upgrades
                    Map<String, Integer> upgrades = null;
                    if (gm.scenario.startingUpgrades != null) {
                        for (Map.Entry<String, Map<String, Integer>> e : gm.scenario.startingUpgrades.entrySet()) {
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
                    if (gm.scenario.startingTechnologies != null) {
                        for (Map.Entry<String, List<String>> e : gm.scenario.startingTechnologies.entrySet()) {
                            if (e.getKey().toLowerCase().trim().equals(normalizedTag)) {
                                techs = e.getValue();
                                break;
                            }
                        }
                    }
                    if (techs != null) {
                        for (String techName : techs) {
                            // The list is created on first use. Techs already listed are skipped,
                            // so applyTechUpgrade runs at most once per tech name.
                            if (c.researchedTechs == null) {
                                c.researchedTechs = new ArrayList<>();
                            }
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
                switch (powerTier) {
                    case 1: infantry = 2500; break;
                    case 2: infantry = 5000; break;
                    case 3: infantry = 10000; artillery = 100; tanks = 50; break;
                    case 4: infantry = 25000; artillery = 300; tanks = 150; break;
                    case 5: infantry = 50000; artillery = 800; tanks = 400; break;
                    // Tiers outside 1 to 5 still start with 10000 infantry but no artillery or
                    // tanks.
                    default: infantry = 10000; break;
                }
                // Small maps get a third of the forces
                if (gm.totalPixels < 1000) {
                    infantry = (int) (infantry / 3f);
                    artillery = (int) (artillery / 3f);
                    tanks = (int) (tanks / 3f);
                }
                c.addInfantry(infantry);
                // Artillery and tanks are only added when positive, which happens in tiers 3 to 5.
                if (artillery > 0) c.addArtillery(artillery);
                if (tanks > 0) c.addTanks(tanks);

                // Starting manpower = 3x pixel area
                c.manpower = cell.pixels * 3L;
                c.setBaseStrength(cell.strength);

                // Debug log for building level verification
                ScenarioHost.log.m("GameManager", cell.name + " tier=" + powerTier + " click=" + c.getClickPowerLevel() + " income=" + c.getAutoIncomeLevel() + " factory=" + c.getWeaponsFactoryLevel() + " goldIncome=" + c.getGoldIncome());
            }
            // Random starting relations between every pair of countries
            Set<String> allTags = gm.countries.keySet();
            ArrayList<String> tagList = new ArrayList<String>(allTags);
            for (int ci = 0; ci < tagList.size(); ci++) {
                Country c1 = gm.countries.get(tagList.get(ci));
                for (int cj = ci + 1; cj < tagList.size(); cj++) {
                    String otherTag = tagList.get(cj);
                    Country c2 = gm.countries.get(otherTag);
                    int baseOpinion = gm.random.range(-20, 20);
                    c1.setAiRelation(otherTag, baseOpinion);
                    c2.setAiRelation(c1.getName(), baseOpinion);
                }
            }

            ScenarioHost.log.m("GameManager", StringHelpers.build("Registered ", " countries from map (", count).append(gm.countries.size()).append(" total). Difficulty: ").append(Helpers.difficultyName(gm.difficulty)).toString());

            gm.syncWithMap(screen.mapData);

            // --- PARSE STARTING GOVERNMENTS ---
            String mapName = screen.mapData.name;
            if (!mapName.isEmpty()) {
                // The map name is concatenated directly with the file name, so it must already end
                // with whatever separator the path needs.
                FileHandle govFile = ScenarioHost.resolveFile(mapName.concat("governments.txt"));

                if (!govFile.exists()) {
                    ScenarioHost.log.m("GameManager", "No starting governments file found at: " + mapName + "governments.txt");
                } else {
                    ScenarioHost.log.m("GameManager", "Loading starting governments from: " + govFile.path());
                    try {
                        String text = govFile.readString("UTF-8");
                        String[] lines = text.split("\\r?\\n");

                        for (String line : lines) {
                            line = line.trim();
                            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;

                            // Lines have the form "tag = FormName". Only the first two
                            // '='-separated parts are read. valueOf needs the exact enum constant
                            // name, case included. The tag is compared ignoring case, and only the
                            // first matching country is assigned.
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
                                            ScenarioHost.log.m("GameManager", "Assigned government " + govForm + " to country " + c.getName() + " (tag: " + tag + ")");
                                            assigned = true;
                                            break;
                                        }
                                    }
                                    if (!assigned) {
                                        ScenarioHost.log.m("GameManager", "Country with tag " + tag + " not found in registered countries.");
                                    }
                                } catch (IllegalArgumentException e) {
                                    ScenarioHost.log.i("GameManager", "Invalid government form name '" + govName + "' for tag '" + tag + "'");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Helpers.logException(e, new StringBuilder("Error parsing governments.txt: "), ScenarioHost.log, "GameManager");
                    }

                    // Initial support for each government form in every country
                    Random govRandom = new Random();
                    for (Map.Entry<String, Country> entry : gm.countries.entrySet()) {
                        Country country = entry.getValue();
                        if (country.currentForm == null) {
                            country.currentForm = GovernmentForm.getDefault();
                        }
                        country.targetCourse = country.currentForm;

                        // 70% to 85% support for the current form
                        float majority = 70.0f + govRandom.nextFloat() * 15.0f;
                        float remaining = 100.0f - majority;

                        // The country's own form is removed from this set because the split below
                        // would otherwise overwrite its majority entry with a small share.
                        HashSet<GovernmentForm> bordersForms = new HashSet<GovernmentForm>();
                        // A country that cannot be found on the map (-1) has no neighbours and
                        // takes the random fallback below.
                        int cId = screen.mapData.findCountryId(country.getName());
                        if (cId != -1) {
                            List<Integer> neighbors = screen.mapData.getNeighbors(cId);
                            for (int nId : neighbors) {
                                CellInfo nInfo = screen.mapData.getCell(nId);
                                if (nInfo != null) {
                                    Country nCountry = gm.countries.get(nInfo.name);
                                    if (nCountry != null && nCountry.currentForm != null) {
                                        bordersForms.add(nCountry.currentForm);
                                    }
                                }
                            }
                        }

                        bordersForms.remove(country.currentForm);
                        if (country.supportForms == null) {
                            country.supportForms = new HashMap<String, Float>();
                        }
                        country.supportForms.clear();

                        // 1. Majority for the current form
                        country.supportForms.put(country.currentForm.name(), majority);

                        // 2. Split the rest among the forms of neighbouring countries
                        if (!bordersForms.isEmpty()) {
                            // Each neighbouring form gets an equal share. For example, a majority
                            // of 76 leaves 24, and three neighbour forms get 8 each.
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
                            if (!fallbacks.isEmpty()) {
                                // At most three other forms are picked, and fewer if the enum has
                                // fewer. Collections.shuffle uses its own randomness, not
                                // govRandom.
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
                        country.normalizeSupportForms();
                    }
                }
            }
            // This runs last, after countries, relations, governments and support are set up.
            gm.finalizeSetup(screen.mapData);
        }

        // Single player takes the country with the most pixels. On a tie the first one in map
        // iteration order wins, and zero-pixel countries are never chosen. If none qualifies,
        // playerCountryId stays -1 and nothing is selected.
        if (!GameManager.getInstance().multiplayer) {
            // Pick the largest country as the player's
            int bestId = -1;
            int maxPx = 0;
            for (Map.Entry<Integer, CellInfo> e : screen.mapData.countries.entrySet()) {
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
                    GameManager.getInstance().setPlayerCountry(playerCell.name);

                    ScenarioHost.log.m("MapScreen", "Player country: " + playerCell.name + " (" + playerCell.pixels + " pixels)");
                }
            }
        } else {
            ScenarioHost.log.m("MapScreen", "Multiplayer mode: skipping auto country selection");
        }

        // Overlay batch (screen coords for panels) and debug renderer
        screen.overlayBatch = new SpriteBatch();
        screen.debugRenderer = new DebugRenderer();
        screen.debugRenderer.enabled = true;

        // 1x1 white texture
        Pixmap wpix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        wpix.setColor(Color.WHITE);
        wpix.fill();
        screen.blankTexture = new ImageData(wpix);
        wpix.dispose();

        boolean pedantic = ShaderProgram.pedantic;
        Files.FileType fileType = Files.FileType.Internal;

        // Nuclear explosion shader
        screen.nukeShader = new ShaderProgram(
            new AndroidFileHandle(ScenarioHost.files.c, "shaders/nuke_explosion.vert", fileType),
            new AndroidFileHandle(ScenarioHost.files.c, "shaders/nuke_explosion.frag", fileType)
        );
        // A failed compilation is only logged, and the shader object is kept either way.
        if (!screen.nukeShader.compiled) {
            ScenarioHost.log.i("NukeShader", "Compilation failed:\n" + screen.nukeShader.getLog());
        }

        // Laser beam shader
        screen.laserBeamShader = new ShaderProgram(
            new AndroidFileHandle(ScenarioHost.files.c, "shaders/laser_beam.vert", fileType),
            new AndroidFileHandle(ScenarioHost.files.c, "shaders/laser_beam.frag", fileType)
        );
        if (!screen.laserBeamShader.compiled) {
            ScenarioHost.log.i("LaserShader", "Laser beam shader compilation failed:\n" + screen.laserBeamShader.getLog());
        }

        // Laser impact shader
        screen.laserImpactShader = new ShaderProgram(
            new AndroidFileHandle(ScenarioHost.files.c, "shaders/laser_beam.vert", fileType),
            new AndroidFileHandle(ScenarioHost.files.c, "shaders/laser_impact.frag", fileType)
        );
        if (!screen.laserImpactShader.compiled) {
            ScenarioHost.log.i("LaserShader", "Laser impact shader compilation failed:\n" + screen.laserImpactShader.getLog());
        }

        screen.selectionHandler = cityMap;
        screen.hintController = new HintController();
        screen.hintController.init(regionGrid.width, regionGrid.height);

        screen.updateProjection();

        // Input processors
        EditorInputHandler clickHandler = new EditorInputHandler();
        clickHandler.processors = new Array<>(true, 4);
        screen.inputHandler = clickHandler;
        clickHandler.addProcessor(new SelectionClickHandler(screen));
        screen.inputHandler.addProcessor(new GameInputProcessor(screen));
        screen.inputHandler.addProcessor(new CameraInputProcessor(screen));

        // TouchHandler is an inner class, so it is created through the screen instance.
        TouchHandler touch = screen.new TouchHandler();
        MapRenderer gestures = screen.cameraView = new MapRenderer(30f, 0.1f, 0.5f, 0.15f, touch);
        screen.inputHandler.addProcessor(gestures);
        // The handler becomes the global input processor, receiving the four processors added
        // above.
        ScenarioHost.input.setInputProcessor(screen.inputHandler);

        // Outside editor mode, show the player's country in the menu
        if (!screen.editorMode && screen.mapData != null && screen.playerCountryId != -1) {
            CellInfo playerInfo = screen.mapData.getCell(screen.playerCountryId);
            if (playerInfo != null) {
                screen.menuScreen.selectCountry(playerInfo.name);
            }
        }

        // Initialize camera/projection
        screen.updateZoomLimits();
        screen.currentZoom = screen.maxZoom;
        screen.camera2.zoom = screen.currentZoom;
        float midX = screen.bounds.width / 2f;
        float midY = screen.bounds.height / 2f;
        screen.camera2.position.set(midX, midY, 0f);
        screen.anchorPoint.x = screen.bounds.width / 2f;
        screen.anchorPoint.y = screen.bounds.height / 2f;
        screen.camera2.update();
        // The focus is updated only after the camera has applied its new position and zoom.
        screen.updateFocus();

        // Overlay backdrop
        screen.backdrop = new HudOverlay();
        screen.backdrop.create();

        // The context is flagged as in game only after the screen is fully built.
        context.inGame = true;

        // The strike state starts inactive, with no countries, targetId -1 and fresh vectors, so
        // nothing is drawn until a strike begins.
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
        strikeEffect.renderer = new DebugRenderer();
        strikeState.effect = strikeEffect;
        screen.nuclearStrikeMode = strikeState;

        // Start game music unless it is already playing
        AudioManager audioMgr = AudioManager.getInstance();
        // Music only changes when neither game mode is already active. Combat or any tension above
        // zero selects war music.
        if (audioMgr.mode != AudioManager.MusicMode.GAME_PEACEFUL && audioMgr.mode != AudioManager.MusicMode.GAME_WAR) {
            if (audioMgr.inCombat || audioMgr.tension > 0.0f) {
                audioMgr.mode = AudioManager.MusicMode.GAME_WAR;
                // The modulo wraps the index over the 5 war tracks and the 9 peaceful tracks. The
                // index is advanced so the next start plays the following track. For example,
                // warTrackIndex 7 plays war track 2.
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
}
