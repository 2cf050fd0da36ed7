package game.country;

import app.ui.TextFormat;
import com.badlogic.gdx.utils.IntArray;
import app.util.FloatList;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.LongArray;
import app.audio.MenuStack;
import app.colorpicker.ConfirmDialog;
import app.war.Ui;
import app.core.AppContext;
import app.util.LayoutUtil;
import app.war.CountryTemplate;
import app.war.GameSession;
import app.util.MathUtil;
import app.assets.GameImages;
import game.util.Helpers;
import app.text.LocalizedText;
import app.util.StringConcat;
import app.war.MessageRunnable;
import game.math.UpgradeFormula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Collections;

import ru.nortarex.david.cgs.menus.MenuScreen;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

// Represents a sovereign nation in the game world. Each country (player or AI) manages resources, production, diplomacy, economic systems, and research through this data model.
/**
 * Represents the state and assets of a player (or AI) country.
 * Contains resources, military units, buildings, and other statistics.
 */
/**
 * Holds one country's stocks, building levels and policy sliders, and derives production,
 * consumption and warning text from them.
 */
/**
 * Mutable state for one country: stocks, incomes, building levels, policy sliders, diplomacy and
 * perk timers. Fields are public and written directly; toSnapshot copies them into a multiplayer
 * world-state record.
 */
public class Country {

    /**
     * Transient fields are skipped by Java serialization and by serializers that honour the
     * modifier, so after loading they start from their defaults.
     */
    public transient long lastTrucksDelta, lastConsumerGoodsDelta, lastElectronicsDelta, lastMechPartsDelta;
    public transient long lastAircraftDelta, lastAluminumDelta, lastAmmoDelta, lastArtilleryDelta;
    public transient long lastCoalDelta, lastCopperDelta, lastFuelDelta, lastInfantryDelta;
    // Per-tick deltas computed in capturePostTick
    /**
     * These transient per-turn figures are not written by serializers that honour the modifier, so
     * they come back as 0 after loading until the next turn fills them.
     */
    public transient long lastIronDelta, lastManpowerDelta, lastNukesDelta, lastOilDelta;
    public transient long lastRubberDelta, lastShipsDelta, lastSteelDelta, lastTanksDelta;
    public transient long lastTimberDelta, lastUraniumDelta;

    // Stock snapshots taken before a tick, used to compute the deltas above
    private transient long preAircraft, preAluminum, preAmmo, preArtillery, preCoal, preConsumerGoods;
    // Per-tick capture of pre-tick base resource values used to record deltas after processing
    private transient long preCopper, preElectronics, preFuel, preInfantry, preIron, preManpower;
    private transient long preMechParts, preNukes, preOil, preRubber, preShips, preSteel;
    private transient long preTanks, preTimber, preTrucks, preUranium;

    /* 产出的小数部分，跨 tick 累积 */
    public float aircraftFrac, aluminumFrac, ammoFrac, artilleryFrac, coalFrac, consumerGoodsFrac;
    /**
     * Fractional output carried between ticks so sub-unit production is not lost: 0.4 per tick
     * gives 0, 0, then 1 with 0.2 left over.
     */
    // Resource distribution
    public float copperFrac, diplomacyFrac, electronicsFrac, fuelFrac, infantryFrac, ironFrac;
    public float mechPartsFrac, nukeFrac, oilFrac, rubberFrac, shipsFrac, steelFrac;
    public float tanksFrac, timberFrac, trucksFrac, uraniumFrac;

    // Military & Casualties
    // Total casualties suffered
    // Total casualties
    public long totalCasualties = 0; // Потери

    /**
     * Gold per unit. For every resource that also has a TRADE_PRICE, the trade price is at most
     * the buy price; timber is equal at 2. Iron, coal, oil and uranium have no trade price.
     */
    public static final int BUY_PRICE_IRON = 3, BUY_PRICE_COAL = 3, BUY_PRICE_OIL = 4, BUY_PRICE_TIMBER = 2;
    public static final int BUY_PRICE_RUBBER = 4, BUY_PRICE_ALUMINUM = 5, BUY_PRICE_URANIUM = 15;
    public static final int BUY_PRICE_COPPER = 4, BUY_PRICE_TRUCKS = 18, BUY_PRICE_CONSUMER_GOODS = 10;
    public static final int BUY_PRICE_ELECTRONICS = 16, BUY_PRICE_STEEL = 8, BUY_PRICE_FUEL = 9;
    public static final int BUY_PRICE_AMMO = 6, BUY_PRICE_MECH_PARTS = 12;

    public static final int TRADE_PRICE_ALUMINUM = 4, TRADE_PRICE_AMMO = 4, TRADE_PRICE_CONSUMER_GOODS = 8;
    public static final int TRADE_PRICE_COPPER = 3, TRADE_PRICE_ELECTRONICS = 12, TRADE_PRICE_FUEL = 6;
    public static final int TRADE_PRICE_MECH_PARTS = 8, TRADE_PRICE_RUBBER = 3, TRADE_PRICE_STEEL = 5;
    public static final int TRADE_PRICE_TIMBER = 2, TRADE_PRICE_TRUCKS = 14;
    private static final long TRADE_RESERVE = 50L;

    // Country identifier tag
    public String tag;
    // --- Локализация ---
    public String customName = null;
    // ── AI ALLIANCE SYSTEM ──
    public String colorHex = null;
    /**
     * Военная усталость.
     */
    public float warExhaustion = 0.0f;
    private String name;

    // --- Resources ---
    // Raw resources (reserves)
    // Resource and unit stocks
    // Economy
    // resource stockpiles
    public long gold;
    /* =========================
     * 原资源保留
     * ========================= */
    // Сырьё
    public long iron;
    public long coal;
    public long oil;
    public long timber;
    public long rubber;
    public long aluminum;
    public long uranium;
    // Производное
    public long copper;          // 铜（统一列名）
    /* =========================
     * 人力
     * ========================= */
    // --- Military State ---
    public long manpower = 0; // Живая сила (Новобранцы)
    // Advanced materials
    // Dynamic Advanced Resources
    // 新增统一资源
    public long steel;           // 钢铁（统一列名）
    public long fuel;            // 燃料（统一列名）
    public long ammo;            // 弹药（统一列名）
    public long mechParts;       // 机械零件（统一列名）
    public long trucks;          // 卡车（统一列名）
    // Consumer goods and quality-of-life
    public long consumerGoods;   // 民用品（统一列名）
    // Advanced materials and equipment
    public long electronics;     // 电子元件（统一列名）
    // Units
    // Military units (counts)
    /* ---------- 军事（每科：部队 + 科） ---------- */
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    public long nuclearWeapons; // Количество ядерных боеголовок
    // --- Спутники ---
    public long satellites;

    // Passive generation baseline
    // Base passive incomes
    // Базовый пассивный доход
    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long baseCopperIncome; // Доход меди
    public long baseManpowerIncome; // Пассивный рекрутинг

    // --- Финансовые и военные расходы ---
    public long lastGrossGold;
    public long lastMgmtCost;
    public long lastNetGoldIncome;

    /** Per-resource terrain multipliers. Key: resource name. */
    // Terrain production multipliers
    // Terrain name → resource multiplier
    //  Terrain resource multipliers
    public Map<String, Float> terrainResourceMultipliers = new HashMap<>();

    /**
     * Five recent gold samples averaged by getDynamicGoldIncomePerSec.
     */
    /** Last 5 ticks of NET gold change (computed from gold delta + purchases).
     *  Index 0 = most recent tick. */
    // Net gold history tracker
    public transient long[] goldHistory = new long[5];
    public transient int historyIndex = 0;

    // Gold gained during the current tick; not persisted
    // Gold earned during the current tick
    public transient long goldEarnedThisTick = 0;

    // --- Поля для отчёта о доходах ---
    // Gold received/paid from tributaries in the last tick
    public transient long tributeGoldReceived = 0;
    public transient long tributeGoldPaid = 0;

    /**
     * Gold received/paid as allied subsidies in the last tick
     */
    public transient long allianceSubsidyReceived = 0;
    public transient long allianceSubsidyPaid = 0;

    /**
     * Accumulated during a run, reset in capturePreTick and averaged into lastMarketImportCost by
     * capturePostTick. Being transient, it is excluded from serialization.
     */
    // Tracks total income spent on automatic market imports this tick
    public transient long automaticImportsCostThisTick = 0;
    /**
     * These per-tick counters are transient, so Java serialization leaves them out. tryBuyDeficit
     * adds each import's gold cost to automaticImportsCostThisTick and subtracts the same amount
     * from trackedPurchasesThisTick.
     */
    /** Transient: accumulates gold spent on purchases THIS tick.
     *  Reset after each runIncomeTickTracker() call. */
    /**
     * transient keeps this per-tick total out of serialization. It only grows inside spendGold.
     */
    // this-tick spending
    // Tracks gold spent buying missing resources this tick
    public transient long trackedPurchasesThisTick = 0;
    // Gold paid for automatic market imports, averaged per tick over the last run
    // Cost of market-based imports
    public transient long lastMarketImportCost = 0;

    // Gold at the start of the tick (-1 while unset)
    private transient long goldAtStartOfTick = -1; // Snapshot at start of tick for income tracking

    /**
     * Kept apart from baseGoldIncome and copied separately from the snapshot.
     */
    // Доход от торговли
    public long tradeGoldIncome; // Dynamic trade-based gold income
    // Special Stats
    // Diplomacy resources
    public long diplomacyPoints; // Diplomacy points

    public String allyOfCountryName; // Country this one is allied to, or null
    // Statistics
    // --- AI Stats ---
    public int baseStrength; // Базовая сила страны

    // Expose individual upgrades for UI & tracking
    public int aiEconomyLevel, aiMilitaryLevel;

    /** Manpower gained by growth in the last tick */
    public transient long lastManpowerGrowth = 0;
    /** Daily history of natural population growth. */
    /** Growth rate history */
    public transient FloatList growthHistory = new FloatList();

    /**
     *  History trackers. */
    public transient IntArray happinessHistory = new IntArray();
    public transient LongArray populationHistory = new LongArray();
    public transient LongArray budgetHistory = new LongArray();
    public transient IntArray armyStrengthHistory = new IntArray();
    /**
     * -1 matches no game day, so the first tracked day always counts as new.
     */
    public transient int lastTrackedGameDay = -1;

    // Territory
    public int territorySize;
    public int coreTerritorySize;

    // Technology & Relations
    /**
     * Relation of this country toward the PLAYER: -100 (hostile) to 100 (friendly).
     */
    // Политический вес и Дипломатия
    public int playerRelation;        // 0 = neutral, +ve = friendly, –ve = hostile
    // Casus Belli / War Justification. Tracks built-up claim justification needed to declare war.
    public int justificationProgress; // 0-100; reaching 100 grants a casus belli
    public boolean hasCasusBelli;      // set once justification reaches 100
    // Political relationships: puppet / overlord
    public boolean isPuppet;
    public String puppetMasterName; // overlord name when isPuppet==true
    // If a vassal, percent of gold income given as tribute (0-100).
    // Player Tributes
    public int goldTributePercent;
    // If a vassal, percent of resources given as tribute (0-100).
    public int resourceTributePercent;
    // Desire for independence
    public float libertyDesire; // 0.0 - 100.0
    // Alliance membership
    // --- Менеджер альянсов ---
    public boolean isAlly = false; // Unified alliance status
    public int allianceSubsidiesPercent = 0;
    public boolean allianceMandatoryWar = true;
    public int allianceCooldownTargetTick = 0;

    /**
     * This starts far below any game day that is counted from zero.
     */
    public int lastGoldUltimatumDay = -10000;
    public java.util.Map<String, Float> espionageNetwork = new java.util.HashMap<>(); // Map of <CountryName, EspionageLevel (0-100)>

    // Government & factions
    // --- POLITICAL SYSTEM ---
    // ── POLITICAL STABILITY SYSTEM ──
    // --- Government Forms ---
    public GovernmentForm currentForm  = GovernmentForm.getDefault();
    public GovernmentForm targetCourse = GovernmentForm.getDefault();
    // Faction popularity values
    /**
     * Defaults put all regime support on democracy until other values are set.
     */
    /**
     * By default all regime support sits on democracy (100 against 0).
     * updateRegimeSupportsFromForms overwrites all four totals from supportForms, so these
     * defaults hold only until it runs.
     */
    /**
     * The initial support values sum to 100, all of it for democracy.
     */
    public float supportDemocracy        = 100.0f;
    public float supportAuthoritarianism = 0.0f;
    public float supportTotalitarianism  = 0.0f;
    public float supportCommunism        = 0.0f;
    public boolean holdCourse = false; // player toggle to keep current government
    /**
     * Уровень поддержки политических сил.
     */
    // Support for each government form, normalized to sum to 100.
    // --- Personalized Supports ---
    public Map<String, Float> supportForms = new HashMap<>();
    public float lastRevolutionOldSupport = 0.0f;
    public boolean lastRevolutionSameRegime = false;
    public boolean isRevolutionActive = false;

    public long lastArmyCost = 0;

    // Management sliders
    // --- Economic Block Targets (Sliders) ---
    public int targetTaxation        = 50;
    /**
     * Target sliders are whole percentages while the actual values are floats, and applySnapshot
     * copies target and actual separately.
     */
    /** Фактический процент налогов (0..100). */
    /**
     * 50 is the neutral point of getProductionSpeedBonus, where taxation gives neither bonus nor
     * penalty.
     */
    // Actual Policy Settings
    public float actualTaxation = 50.0f; // 0-100%

    /**
     * Marcador de aviso de manpower. Fica true depois de mostrar o aviso de
     * manpower insuficiente, e é reposto a false assim que a produção volta
     * a andar sem constrangimento de manpower.
     */
    public boolean hasShownManpowerWarning = false;
    /**
     * Momento (ms) do último aviso de manpower; entre dois avisos passam
     * pelo menos 3 minutos.
     */
    private long lastManpowerWarningTime = 0;

    public int targetConscription = 30; // Default to 30%
    /** Фактический процент рекрутов (0..100). */
    /** 征兵比例；低于 0.5 时军用生产停止。 */
    public float actualConscription = 30.0f; // 0-100%
    public int targetMilitarySpending = 50;
    /**
     * 50 is the neutral spending point where both upkeep multipliers equal 1.0.
     */
    /** Фактический процент расходов на армию (0..100, влияет на качество армии). */
    public float actualMilitarySpending = 50.0f;
    public int targetNuclearSpending = 50;
    /**
     * At the default of 50, getNuclearSpendingProductionMul returns exactly 1.0.
     */
    public float actualNuclearSpending = 50.0f;

    public int   targetSocialSecurity   = 20;
    /** Фактический процент расходов на соцзащиту (0..100). */
    public float actualSocialSecurity = 20.0f; // 0-100% (spending)
    public float effectiveSocialSecurity = 20.0f;
    /** Расход на соцзащиту за последний ход (золото). */
    public long  lastSocialSecurityCost = 0;

    // Science management
    // --- Science & Research ---
    public int targetScienceFunding = 20;
    // Military composition targets (percent weights)
    /**
     * Infantry and artillery targets are percentages. The tank target is derived from what they
     * leave, so their sum should stay within 100.
     */
    /** Percentagem alvo de infantaria no total de unidades (infantaria + artilharia + tanques).
     * Quando nem artilharia nem tanques estão disponíveis → 100% infantaria. */
    // --- Army Formation Sliders ---
    public int   targetInfantryPct     = 60;
    /** Percentagem alvo de artilharia. */
    public int   targetArtilleryPct    = 25;
    public float actualScienceFunding = 20.0f;
    public float effectiveScienceFunding = 20.0f;
    /** Расход на науку за последний ход (золото). */
    public long  lastScienceCost = 0;
    public float sciencePoints   = 0.0f;
    /**
     * Any change to this list must also set researchedTechsNormalized to null, as
     * copyImprovementsFrom does.
     */
    public ArrayList<String> researchedTechs = new ArrayList<>();
    /** Cached normalized set of researchedTechs; reset to null whenever researchedTechs changes. */
    /** Normalized cache of {@link #researchedTechs}. */
    public transient java.util.Set<String> researchedTechsNormalized = null;
    /**
     * -1 never equals a list size, so the normalized cache cannot look current before it has been
     * built once.
     */
    public transient int lastResearchedTechsSize = -1;
    public ArrayList<String> researchQueue = new ArrayList<>(); // Tech research queue
    // --- Derived Management Vars ---
    /**
     * transient keeps this field out of Java serialization of Country. toSnapshot still copies it,
     * so the snapshot path carries it anyway.
     */
    public transient long lastNaturalGrowth = 0; // Population growth (manpower) gained last tick

    // --- AI Peace Management ---
    public long peakMilitaryStrength = 0;      // Max historical strength reached
    public int warStartTerritorySize = 0;     // Territory size at the start of a war
    // --- Risk & Revolt Stages ---
    public float revolutionRisk          = 0.0f;
    public int rebellionStage            = 0;
    public long rebellionCooldownEnd     = 0;
    /** Флаг активной эпидемии. */
    // --- Считаем военные потери и бедствия ---
    public boolean hasEpidemic = false;            // True while an epidemic is active
    public boolean epidemicEventNotified     = false;
    public boolean epidemicSummaryPending    = false;
    public boolean epidemicStartPending      = false;
    public boolean epidemicWarningPending    = false;
    public String epidemicSourceCountry = null; // Country an epidemic spread from, or null
    public boolean isEpidemicSourceNeighbor  = false;
    public float   displayInfectionChance  = 0f;
    public float   actualInfectionChance   = 0f;
    public float   epidemicSeverity   = 0f;
    public float   totalEpidemicSeverity = 0f;
    public int epidemicTicksLeft = 0;             // Remaining duration (ticks) of the epidemic
    public int     epidemicCooldownTicksLeft = 0;
    public long maxManpowerDrained = 0;          // Maximum manpower drained by epidemic
    public long currentManpowerDrained = 0;      // Current manpower drained by ongoing epidemic
    public long    totalGoldLostToEpidemic = 0;
    /** Темп снижения экономики для лечения эпидемии. Чем выше — тем дороже лечение. */
    public float   epidemicCureEconomy = 0f;
    public float   epidemicCureDiplomacy = 0f;
    public float   epidemicCureQuarantine = 0f;
    /** Ежедневные потери золота от эпидемии. */
    public transient long epidemicDailyGoldDrain = 0;

    // --- Autoclicker State ---
    // --- Autoclicker Perks ---
    public long autoclickerCooldownEnd = 0;
    public long autoclickerActiveEnd = 0;
    // Remaining time kept while the timer is paused
    public long autoclickerPausedRemainingMs = 0;
    public boolean isAutoclickerPaused = false;

    // Multiplier: 1 = default
    public int autoclickerMultiplier = 1;
    public transient float autoclickerTickAcc = 0.0f;

    // --- Diplomacy Clicker boost ---
    public long diploClickerCooldownEnd = 0;
    public long diploClickerActiveEnd = 0;
    public long diploClickerPausedRemainingMs = 0;
    public boolean isDiploClickerPaused = false;
    public transient float diploClickerTickAcc = 0.0f;

    // --- Military Clicker boost (mirrors Diplomacy) ---
    public long milClickerCooldownEnd = 0;
    public long milClickerActiveEnd = 0;
    public long milClickerPausedRemainingMs = 0;
    public boolean isMilClickerPaused = false;
    public transient float milClickerTickAcc = 0.0f;
    public transient boolean milClickerExpiredNotified = false;

    // --- AI SPECIFIC FIELDS ---
    // AI TARGETING
    public transient ObjectSet<String> activeEnemies = new ObjectSet<>();
    /**
     * Both sets are transient. applySnapshot does not copy them but rebuilds them from
     * aiRelations.
     */
    public transient ObjectSet<String> activeFriends = new ObjectSet<>();

    // Generic map for all custom upgrades (id -> level)
    /**
     * Generic upgrade levels for custom data-driven buildings.
     * Key: normalized building name (no underscores, lowercased).
     * Value: current level purchased.
     */
    /**
     * Looked up with keys lowercased and stripped of underscores, and also with the raw item name.
     */
    // Upgrade levels for keys without a dedicated field
    // --- Кастомные улучшения ---
    public Map<String, Integer> customUpgradeLevels = new java.util.HashMap<>();
    // Resource fractions for keys without a dedicated field
    public Map<String, Float> customResourceFrac = new java.util.HashMap<>();
    // Generic map for custom resources (id -> stock amount)
    // --- Заводы (Преобразователи) ---
    public java.util.Map<String, Long> customResourceStocks = new java.util.HashMap<>(); // Generic storage for other resources

    /** Persistent population bonus. */
    public long populationBonus = 0;
    /**
     * Satellite output carries its fraction across calls the same way as the public fraction
     * fields.
     */
    private float satelliteFrac = 0.0f;
    /** Multiplicative growth modifier, starting at 1.0f. */
    /** Модификатор скорости роста населения. По умолчанию 1.0. */
    // Growth multiplier, clamped to 0.1 - 1.0 by its setter
    public float growthModifier = 1.0f;

    // Paused production lines
    public HashSet<String> pausedProductions = new HashSet<>();

    // AI relations and influence (country name -> value)
    // Вес дипломатического влияния
    // ── DYNAMIC INFLUENCE SYSTEM ──
    // --- Influence System ---
    public Map<String, Integer> influenceMap = new HashMap<>();
    public Map<String, Integer> aiRelations = new HashMap<>(); // Отношения ИИ

    // Economic Upgrade Levels
    // Citizen resource management
    // --- Прогрессия (Уровни кликов) ---
    public int clickPowerLevel;
    // === ПОЛЯ УПРАВЛЕНИЯ ЭКОНОМИКОЙ ===
    public int autoIncomeLevel;
    public int financeLevel;
    // --- Upgrade counts ---
    public int taxOfficeLevel;
    public int tradePostLevel;
    // Economy upgrade levels
    public int ironMineLevel;
    public int coalMineLevel;
    public int oilWellLevel;
    public int sawmillLevel;
    public int rubberPlantationLevel;
    public int aluminumMineLevel;
    public int uraniumMineLevel;
    public int copperMineLevel;
    // Processing / Advanced Refining Buildings
    /* =========================
     * 产业
     * 先用 Level（Building Card 走向）
     * ========================= */
    public int steelMillLevel;          // Iron + Coal -> Steel
    public int oilRefineryLevel;        // Oil + Coal -> Fuel
    public int munitionsFactoryLevel;   // Steel + Coal -> Ammo
    public int partsWorkshopLevel;      // Steel + Aluminum -> Mech Parts
    public int railroadLevel;
    public int universityLevel;
    public int lightIndustryLevel;     ///< 轻工业：Timber + Oil -> 民用品
    public int electronicsPlantLevel;  ///< 电子厂：Copper + Rubber -> 电子元件
    public int autoPlantLevel;         ///< 汽车厂：Steel + Rubber + Mech Parts -> 卡车
    public int mechBarracksLevel;      ///< 机械化步兵兵营：Trucks + Ammo + Manpower -> Infantry
    // New Military Building Levels
    // Military factories
    public int barracksLevel;          // 步兵兵营：Ammo/Manpower -> Infantry，楼层同时决定每tick可训练数量
    public int weaponsFactoryLevel;    // 枪械工厂：Steel + Ammo + Manpower -> Infantry
    public int artilleryFactoryLevel;  // 火炮工厂：Steel + Ammo + Manpower -> Artillery
    public int tankFactoryLevel;       // 坦克工厂：Steel + Mech Parts + Fuel + Rubber -> Tanks，人口 < 1500 时改为 Wood + Iron + Rubber
    public int aircraftFactoryLevel;   // 航空工厂：Aluminum + Mech Parts + Fuel + Rubber -> Aircraft
    public int navalShipyardLevel;     ///< 海军造船厂：Steel + Timber + Fuel + Mech Parts -> Ships
    public int nuclearReactorLevel;    // 核反应堆：Uranium + Steel + Fuel + Electronics -> Nuclear Weapons
    public int spaceCenterLevel;       // 航天中心：Aluminum + Electronics + MechParts + Fuel -> Satellites
    public int fortificationLevel;
    public int diplomatLevel;

    private static final int COST_TANK_FACTORY      = 17136;
    private static final int COST_AIRCRAFT_FACTORY  = 22853;
    private static final int COST_NAVAL_SHIPYARD    = 28570;
    private static final int COST_NUCLEAR_REACTOR   = 66658;
    private static final int COST_ART_FACTORY       = 8568;
    private static final int COST_RAILROAD            = 11426;
    private static final int COST_UNIVERSITY        = 17136;
    private static final int COST_LIGHT_INDUSTRY    = 8568;
    private static final int COST_ELECTRONICS_PLANT = 14285;
    private static final int COST_MUNITIONS = 5717;
    private static final int COST_PARTS = 8568;
    private static final int COST_AUTO_PLANT = 17136;
    private static final int COST_MECH_BARRACKS = 19044;
    private static final int COST_TAX_OFFICE = 3809;
    private static final int COST_TRADE_POST = 3427;
    private static final int COST_IRON = 1332;
    private static final int COST_COAL = 1526;
    private static final int COST_OIL = 2290;
    private static final int COST_SAWMILL = 1238;
    private static final int COST_BARRACKS = 2858;
    private static final int COST_DIPLOMAT = 1332;
    private static final int COST_WEAPONS_FACTORY = 5717;
    private static final int COST_COPPER = 2664;
    private static final int COST_STEEL_MILL = 5717;
    private static final int COST_RUBBER = 2290;
    private static final int COST_OIL_REFINERY = 6667;
    private static final int COST_FINANCE = 2290;
    private static final int COST_ALUMINUM = 2664;
    private static final int COST_URANIUM = 8568;
    private static final int COST_FORTIFICATION = 5717;
    private static final int COST_INCOME = 576;
    private static final int COST_CLICK = 288;

    public int powerTier;

    /**
     * There is one name per *Level field below, in the same order, 33 in all. The names are
     * already lowercase without underscores, which is the form findUpgradeParams compares against.
     */
    private static final String[] ALL_UPGRADE_NAMES = {
            "clickpower","autoincome","finance","taxoffice","tradepost",
            "ironmine","coalmine","oilwell","sawmill","rubberplantation","aluminummine","uraniummine","coppermine","steelmill","oilrefinery",
            "munitionsfactory","partsworkshop","railroad","university","lightindustry","electronicsplant","autoplant",
            "mechbarracks","barracks","weaponsfactory","artilleryfactory","tankfactory","aircraftfactory","navalshipyard",
            "nuclearreactor","spacecenter","fortification","diplomat"
    };

    public Country() {
        terrainResourceMultipliers = new HashMap<>();
        influenceMap = new HashMap<>();
        aiRelations = new HashMap<>();
        activeEnemies = new ObjectSet<>();
        activeFriends = new ObjectSet<>();
    }

    public static void runProductionTick2() {
        showManpowerShortageDialog();
    }

    /**
     * Cost of an upgrade at the given level. Base cost and growth rate are taken from the
     * configured upgrade parameters (per country first, then global) when present.
     */
    private long applyCost(String upgradeName, int baseCost, double growthRate, int level) {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            TechTree config = manager.techTree;
            if (config != null) {
                Map<String, Map<String, TechTree.Upgrade>> countryUpgrades = config.countryUpgrades;
                TechTree.Upgrade params;
                if (countryUpgrades != null) {
                    // Per-country parameters are looked up by display name first and by tag only
                    // when the name has no entry.
                    Map<String, TechTree.Upgrade> countryParams = countryUpgrades.get(getName());
                    if (countryParams == null && getTag() != null) {
                        countryParams = config.countryUpgrades.get(getTag());
                    }
                    if (countryParams != null) {
                        params = findUpgradeParams(countryParams, upgradeName);
                    } else {
                        params = null;
                    }
                } else {
                    params = null;
                }
                // The global table is also used when the country has its own entry but that entry
                // lacks this upgrade. Whichever match is found replaces both the base cost and the
                // growth rate.
                if (params == null) {
                    params = findUpgradeParams(config.upgrades, upgradeName);
                }
                if (params != null) {
                    baseCost = params.baseCost;
                    growthRate = params.growthRate;
                }
            }
        }
        // The linear term adds 30% of the base per level, so level 2 with base 1000 gives 1600.
        // The exponent base keeps only 85% of the growth above 1, so a growth rate of 1.2 becomes
        // 1.17. The fixed factors 1.15 × 1.3 × 1.3 × 1.2 multiply to about 2.3322.
        double levelValue = level;
        double linearCost = (0.3 * levelValue + 1.0) * baseCost;
        // The result is never below the base cost, whatever the discount. The cast truncates
        // toward zero. Example with base 1000, growth 1.2 and a discount factor of 1.0: at level 0
        // the cost is 1000 × 2.3322 = 2332. At level 2 it is 1.17² × 1600 × 2.3322 ≈ 5108.
        return Math.max(baseCost,
                (long) (Math.pow((growthRate - 1.0) * 0.85 + 1.0, levelValue) * linearCost * getUpgradeCostDiscount() * 1.15 * 1.3 * 1.3 * 1.2));
    }

    /**
     * Pays for a resource requirement from stock; any shortfall is bought with gold at the given price.
     * Returns the amount taken from stock.
     */
    private long executeResourcePayment(long required, long available, int price) {
        // With nothing required, nothing is taken from stock and no gold is charged, whatever the
        // stock holds.
        if (required == 0L) {
            return 0L;
        }
        // When stock covers the requirement, no gold is spent and the caller deducts the whole
        // amount from stock.
        if (available >= required) {
            return required;
        }
        // The shortfall is bought at the given price per unit. For example, required 100,
        // available 30 and price 4 charge 280 gold and return 30. Gold is reduced by the full cost
        // with no lower bound here.
        long cost = (required - available) * price;
        gold -= cost;
        trackedPurchasesThisTick += cost;
        return available;
    }

    /** Looks up upgrade parameters by exact key, then ignoring underscores and case. */
    private TechTree.Upgrade findUpgradeParams(Map<String, TechTree.Upgrade> paramsByName, String upgradeName) {
        // A null map or a null name gives null, which makes the caller keep its own base cost and
        // growth rate.
        if (paramsByName != null && upgradeName != null) {
            // The comparison form drops underscores and uses lower case, so "Tank_Factory",
            // "tank_factory" and "tankfactory" all resolve to the same entry.
            String normalized = upgradeName.replace("_", "").toLowerCase();
            TechTree.Upgrade exact = paramsByName.get(upgradeName);
            if (exact != null) {
                return exact;
            }
            TechTree.Upgrade byNormalized = paramsByName.get(normalized);
            if (byNormalized != null) {
                return byNormalized;
            }
            // This is the last resort: keys stored with underscores or capitals are normalized one
            // by one, which costs a full scan of the map. When several keys normalize alike, the
            // first one iterated wins.
            for (Map.Entry<String, TechTree.Upgrade> entry : paramsByName.entrySet()) {
                if (entry.getKey().replace("_", "").toLowerCase().equals(normalized)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private String formatResLine(String resourceKey, long amount, long delta) {
        // "[]" resets the colour, so a zero delta keeps the default colour. Only a positive delta
        // gets an explicit "+" in front of the formatted value.
        String color = delta > 0L ? "[#44FF44]" : delta < 0L ? "[#FF4444]" : "[]";
        String sign = delta > 0L ? "+" : "";
        // Each line ends in a newline, so lines can be concatenated directly into a multi-line
        // label.
        return LanguageManager.get(resourceKey) + ": " + TextFormat.formatCompact(amount) + " (" + color + sign + TextFormat.formatCompact(delta) + "/s[])\n";
    }


    private ResourceCost getResourceCostForUpgradeInternal(String type) {
        ResourceCost cost = new ResourceCost(0L);

        // Underscores and case are dropped before matching, so "iron_mine" and "IronMine" both
        // reach the ironmine case.
        switch (type.replace("_", "").toLowerCase()) {
            case "autoincome": cost.gold = getIncomeUpgradeCost(); break;
            // Finance timber scales with the current level, not level + 1, so the first finance
            // upgrade costs no timber. Level 2 asks for 580.
            case "finance": cost.gold = getFinanceUpgradeCost(); cost.timber = financeLevel * 290L; break;
            case "taxoffice": cost.gold = getTaxOfficeUpgradeCost(); cost.steel = (taxOfficeLevel + 1) * 145L; cost.timber = (taxOfficeLevel + 1) * 290L; break;
            case "tradepost": cost.gold = getTradePostUpgradeCost(); cost.steel = (tradePostLevel + 1) * 290L; cost.timber = (tradePostLevel + 1) * 581L; break;
            case "clickpower": cost.gold = getClickUpgradeCost(); break;
            case "university": cost.gold = getUniversityUpgradeCost(); cost.consumerGoods = (universityLevel + 1) * 116L; cost.electronics = (universityLevel + 1) * 58L; break;
            case "diplomat": cost.gold = getDiplomatUpgradeCost(); break;
            // Most material costs grow linearly with the next level. A sawmill at level 0 asks 145
            // iron and 145 timber; at level 2 it asks 435 of each.
            case "sawmill": cost.gold = getSawmillUpgradeCost(); cost.iron = (sawmillLevel + 1) * 145L; cost.timber = (sawmillLevel + 1) * 145L; break;
            case "ironmine": cost.gold = getIronUpgradeCost(); cost.iron = (ironMineLevel + 1) * 145L; cost.timber = (ironMineLevel + 1) * 145L; break;
            case "coalmine": cost.gold = getCoalUpgradeCost(); cost.iron = (coalMineLevel + 1) * 145L; cost.timber = (coalMineLevel + 1) * 145L; break;
            case "coppermine": cost.gold = getCopperUpgradeCost(); cost.iron = (copperMineLevel + 1) * 145L; cost.timber = (copperMineLevel + 1) * 145L; break;
            case "oilwell": cost.gold = getOilUpgradeCost(); cost.iron = (oilWellLevel + 1) * 145L; cost.timber = (oilWellLevel + 1) * 145L; break;
            case "uraniummine": cost.gold = getUraniumUpgradeCost(); cost.iron = (uraniumMineLevel + 1) * 290L; cost.timber = (uraniumMineLevel + 1) * 290L; break;
            case "rubberplantation": cost.gold = getRubberUpgradeCost(); cost.iron = (rubberPlantationLevel + 1) * 145L; cost.timber = (rubberPlantationLevel + 1) * 145L; break;
            case "aluminummine": cost.gold = getAluminumUpgradeCost(); cost.iron = (aluminumMineLevel + 1) * 145L; cost.timber = (aluminumMineLevel + 1) * 145L; break;
            case "munitionsfactory": cost.gold = getMunitionsUpgradeCost(); cost.steel = (munitionsFactoryLevel + 1) * 58L; break;
            case "steelmill": cost.gold = getSteelMillUpgradeCost(); cost.iron = (steelMillLevel + 1) * 58L; cost.coal = (steelMillLevel + 1) * 58L; break;
            case "weaponsfactory": cost.gold = getFactoryUpgradeCost(); cost.steel = (weaponsFactoryLevel + 1) * 58L; cost.ammo = (weaponsFactoryLevel + 1) * 58L; break;
            case "artilleryfactory": cost.gold = getArtilleryFactoryUpgradeCost(); cost.steel = (artilleryFactoryLevel + 1) * 116L; break;
            case "tankfactory": cost.gold = getTankFactoryUpgradeCost(); cost.steel = (tankFactoryLevel + 1) * 116L; cost.mechParts = (tankFactoryLevel + 1) * 58L; break;
            case "aircraftfactory": cost.gold = getAircraftFactoryUpgradeCost(); cost.aluminum = (aircraftFactoryLevel + 1) * 116L; cost.mechParts = (aircraftFactoryLevel + 1) * 58L; break;
            case "navalshipyard": cost.gold = getNavalShipyardUpgradeCost(); cost.steel = (navalShipyardLevel + 1) * 174L; cost.timber = (navalShipyardLevel + 1) * 116L; break;
            case "spacecenter": cost.gold = getSpaceCenterUpgradeCost(); cost.steel = (spaceCenterLevel + 1) * 300L; cost.electronics = (spaceCenterLevel + 1) * 180L; cost.aluminum = (spaceCenterLevel + 1) * 240L; break;
            case "fortification": cost.gold = getFortificationUpgradeCost(); cost.coal = (fortificationLevel + 1) * 290L; cost.steel = (fortificationLevel + 1) * 58L; break;
            case "barracks": cost.gold = getBarracksUpgradeCost(); cost.ammo = (barracksLevel + 1) * 58L; break;
            case "mechbarracks": cost.gold = getMechBarracksUpgradeCost(); cost.trucks = (mechBarracksLevel + 1) * 58L; cost.ammo = (mechBarracksLevel + 1) * 116L; break;
            case "nuclearreactor": cost.gold = getNuclearReactorUpgradeCost(); cost.uranium = (nuclearReactorLevel + 1) * 290L; cost.steel = (nuclearReactorLevel + 1) * 174L; break;
            case "oilrefinery": cost.gold = getOilRefineryUpgradeCost(); cost.oil = (oilRefineryLevel + 1) * 116L; break;
            case "autoplant": cost.gold = getAutoPlantUpgradeCost(); cost.steel = (autoPlantLevel + 1) * 174L; cost.mechParts = (autoPlantLevel + 1) * 116L; break;
            case "lightindustry": cost.gold = getLightIndustryUpgradeCost(); cost.timber = (lightIndustryLevel + 1) * 116L; cost.oil = (lightIndustryLevel + 1) * 58L; break;
            case "partsworkshop": cost.gold = getPartsWorkshopUpgradeCost(); cost.steel = (partsWorkshopLevel + 1) * 58L; cost.aluminum = (partsWorkshopLevel + 1) * 58L; break;
            case "electronicsplant": cost.gold = getElectronicsPlantUpgradeCost(); cost.copper = (electronicsPlantLevel + 1) * 116L; cost.rubber = (electronicsPlantLevel + 1) * 58L; break;
            case "railroad": cost.gold = getRailroadUpgradeCost(); cost.steel = (railroadLevel + 1) * 116L; cost.timber = (railroadLevel + 1) * 116L; break;
            // An unknown type is priced at the largest long, so no balance below Long.MAX_VALUE
            // covers it.
            default: cost.gold = Long.MAX_VALUE; break;
        }
        return cost;
    }


    // Shows the manpower shortage dialog on the current menu screen, unless one is already open.
    private static void showManpowerShortageDialog()
    {
        MenuStack ui = Ui.menuStack;
        // The dialog is shown only when a UI exists and its active menu is a MenuScreen. From any
        // other menu the shortage is not shown.
        if (ui != null && ui.activeMenu instanceof MenuScreen)
        {
            ConfirmDialog dialog = ((MenuScreen) ui.activeMenu).confirmDialog;
            if (dialog != null && !dialog.active)
            {
                dialog.show(LanguageManager.getString("msg_manpower_shortage_title"),
                            LanguageManager.getString("msg_manpower_shortage_desc"),
                            null);
            }
        }
    }

    // Keeps a reserve of 50 units and sells a share of the rest, up to the cap.
    private long sellSurplusToMarket(ResourceEconomy economy, String resource, float multiplier, long cap)
    {
        long amount = getResourceAmount(resource);
        if (amount <= 50) return 0;

        long surplus = amount - 50;
        // The cast truncates, so a small surplus times a small multiplier can round to 0 and skip
        // the sale. For example, 250 held with multiplier 0.5 and cap 80 gives a surplus of 200, a
        // share of 100, and a sale of 80.
        long toSell = Math.min((long)(surplus * multiplier), cap);
        // A multiplier above 1 would otherwise reach into the 50-unit reserve.
        toSell = Math.min(toSell, surplus);

        // A zero or negative cap also ends here, before any market call.
        if (toSell <= 0) return 0;
        long gold = economy.sell(this, resource, toSell);

        return gold;
    }


    /**
     * Matching here is exact and case-sensitive, unlike the upgrade cost lookup. "Steel" falls to
     * the default and is stored as "steel" in extraResources, not in the steel field. "wood" and
     * "mechparts" are aliases for timber and parts.
     */
    private void setResourceCost(ResourceCost cost, String type, long amount) {
        switch (type) {
            case "steel": cost.steel = amount; break;
            case "copper": cost.copper = amount; break;
            case "iron": cost.iron = amount; break;
            case "oil": cost.oil = amount; break;
            case "coal": cost.coal = amount; break;
            case "timber": case "wood": cost.timber = amount; break;
            case "rubber": cost.rubber = amount; break;
            case "aluminum": cost.aluminum = amount; break;
            case "uranium": cost.uranium = amount; break;
            case "electronics": cost.electronics = amount; break;
            case "parts": case "mechparts": cost.mechParts = amount; break;
            case "ammo": cost.ammo = amount; break;
            case "fuel": cost.fuel = amount; break;
            case "consumergoods": cost.consumerGoods = amount; break;
            case "trucks": cost.trucks = amount; break;
            default:
                // extraResources is created only when first needed; a repeated name overwrites the
                // earlier amount.
                if(cost.extraResources == null) cost.extraResources = new HashMap<>();
                cost.extraResources.put(type.toLowerCase(), amount);
                break;
        }
    }

    /**
     * Type must already be lowercase with no underscores, and an unknown type changes nothing. The
     * level is set to newLevel, but each income bonus is a fixed step per call whatever the level
     * jump is. Calling it twice for the same level adds the bonus twice.
     */
    private void setUpgradeLevelUp(String type, int newLevel) {
        switch (type) {
            case "autoincome": this.autoIncomeLevel = newLevel; this.baseGoldIncome += 3; break;
            case "ironmine": this.ironMineLevel = newLevel; this.baseIronIncome += 1; break;
            case "coalmine": this.coalMineLevel = newLevel; this.baseCoalIncome += 1; break;
            case "sawmill": this.sawmillLevel = newLevel; this.baseTimberIncome += 1; break;
            case "oilwell": this.oilWellLevel = newLevel; this.baseOilIncome += 1; break;
            case "rubberplantation": this.rubberPlantationLevel = newLevel; this.baseRubberIncome += 1; break;
            case "coppermine": this.copperMineLevel = newLevel; this.baseCopperIncome += 1; break;
            case "aluminummine": this.aluminumMineLevel = newLevel; this.baseAluminumIncome += 1; break;
            case "uraniummine": this.uraniumMineLevel = newLevel; this.baseUraniumIncome += 1; break;
            case "finance": this.financeLevel = newLevel; break;
            case "clickpower": this.clickPowerLevel = newLevel; break;
            case "taxoffice": this.taxOfficeLevel = newLevel; break;
            case "tradepost": this.tradePostLevel = newLevel; break;
            case "university": this.universityLevel = newLevel; break;
            case "diplomat": this.diplomatLevel = newLevel; break;
            case "weaponsfactory": this.weaponsFactoryLevel = newLevel; this.baseManpowerIncome += 4; break;

            case "electronicsplant": this.electronicsPlantLevel = newLevel; break;
            case "partsworkshop": this.partsWorkshopLevel = newLevel; break;
            case "munitionsfactory": this.munitionsFactoryLevel = newLevel; break;
            case "steelmill": this.steelMillLevel = newLevel; break;
            case "oilrefinery": this.oilRefineryLevel = newLevel; break;
            case "nuclearreactor": this.nuclearReactorLevel = newLevel; break;
            case "aircraftfactory": this.aircraftFactoryLevel = newLevel; break;
            case "mechbarracks": this.mechBarracksLevel = newLevel; break;
            case "tankfactory": this.tankFactoryLevel = newLevel; break;
            case "autoplant": this.autoPlantLevel = newLevel; break;
            case "lightindustry": this.lightIndustryLevel = newLevel; break;
            case "navalshipyard": this.navalShipyardLevel = newLevel; break;
            case "fortification": this.fortificationLevel = newLevel; break;
            case "artilleryfactory": this.artilleryFactoryLevel = newLevel; break;
            case "barracks": this.barracksLevel = newLevel; this.baseManpowerIncome += 8; break;
            case "spacecenter": this.spaceCenterLevel = newLevel; break;
            case "railroad": this.railroadLevel = newLevel; break;
        }
    }


    /**
     * Spends gold to cover target minus current; a non-positive gap returns 0 without calling the
     * market. The gold spent is measured as the drop in gold because purchase() returns the
     * quantity imported, not its price. For example, gold 1000 before and 940 after records 60.
     * The max(0, ...) keeps a rise in gold during the call from recording a negative cost.
     */
    private long tryBuyDeficit(String resource, long target, long current)
    {
        long deficit = Math.max(0, target - current);
        
        if (deficit > 0)
        {
            long before = gold;
            long imported = ResourceEconomy.getInstance().purchase(this, resource, deficit);
            long cost = Math.max(0, before - gold);
            this.automaticImportsCostThisTick += cost;
            this.trackedPurchasesThisTick -= cost;
            return imported;
        }
        return 0;
    }

    /**
     * Buys at most one upgrade per call: the first affordable entry below targetLevel in this
     * fixed order, then returns true. Levels and base incomes are bumped here directly, not
     * through setUpgradeLevelUp, so the +3 gold and +1 mine increments must be kept equal in both
     * places.
     */
    private boolean tryBuyEconomyBlock(int targetLevel)
    {
        if (autoIncomeLevel < targetLevel)
        {
            // Auto income has no tech requirement, unlike the mines after it.
            if (executeUpgradePurchase(getResourceCostForUpgrade("autoincome"))) { autoIncomeLevel++; baseGoldIncome += 3; return true; }
        }
        // Click power sits in this block only at difficulty 4. The infrastructure block takes it
        // at every other difficulty, so each difficulty offers it in exactly one block.
        if (GameManager.getInstance().difficulty == 4 && clickPowerLevel < targetLevel)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("clickpower"))) { clickPowerLevel++; return true; }
        }
        if (ironMineLevel < targetLevel && hasTechForUpgrade("ironmine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("ironmine"))) { ironMineLevel++; baseIronIncome++; return true; }
        }
        if (coalMineLevel < targetLevel && hasTechForUpgrade("coalmine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("coalmine"))) { coalMineLevel++; baseCoalIncome++; return true; }
        }
        if (sawmillLevel < targetLevel && hasTechForUpgrade("sawmill"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("sawmill"))) { sawmillLevel++; baseTimberIncome++; return true; }
        }
        if (oilWellLevel < targetLevel && hasTechForUpgrade("oilwell"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("oilwell"))) { oilWellLevel++; baseOilIncome++; return true; }
        }
        if (rubberPlantationLevel < targetLevel && hasTechForUpgrade("rubberplantation"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("rubberplantation"))) { rubberPlantationLevel++; baseRubberIncome++; return true; }
        }
        if (aluminumMineLevel < targetLevel && hasTechForUpgrade("aluminummine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("aluminummine"))) { aluminumMineLevel++; baseAluminumIncome++; return true; }
        }
        if (uraniumMineLevel < targetLevel && hasTechForUpgrade("uraniummine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("uraniummine"))) { uraniumMineLevel++; baseUraniumIncome++; return true; }
        }
        if (copperMineLevel < targetLevel && hasTechForUpgrade("coppermine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("coppermine"))) { copperMineLevel++; baseCopperIncome++; return true; }
        }
        return false;
    }

    private boolean tryBuyInfrastructureBlock(int targetLevel)
    {
        if (financeLevel < targetLevel && hasTechForUpgrade("finance"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("finance"))) { financeLevel++; return true; }
        }
        // Trade post and tax office both need finance level 2 or more, on top of their tech.
        if (tradePostLevel < targetLevel && hasTechForUpgrade("tradepost") && financeLevel > 1)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("tradepost"))) { tradePostLevel++; return true; }
        }
        if (taxOfficeLevel < targetLevel && hasTechForUpgrade("taxoffice") && financeLevel > 1)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("taxoffice"))) { taxOfficeLevel++; return true; }
        }
        if (GameManager.getInstance().difficulty != 4 && clickPowerLevel < targetLevel)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("clickpower"))) { clickPowerLevel++; return true; }
        }
        if (railroadLevel < targetLevel && hasTechForUpgrade("railroad"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("railroad"))) { railroadLevel++; return true; }
        }
        if (diplomatLevel < targetLevel && hasTechForUpgrade("diplomat"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("diplomat"))) { diplomatLevel++; return true; }
        }
        // University ignores targetLevel and is gated on finance being at least twice the next
        // university level: university 0 needs finance 2, university 1 needs finance 4. It is
        // checked last, so it is bought only when no earlier entry in this block was bought.
        if (financeLevel >= (universityLevel + 1) * 2 && hasTechForUpgrade("university"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("university"))) { universityLevel++; return true; }
        }
        return false;
    }

    /**
     * Tries the military buildings in a fixed priority order and buys at most one level per call,
     * returning true at the first purchase. Each condition is checked before
     * executeUpgradePurchase, so resources are spent only once the level cap and tech checks have
     * passed. Reordering the blocks changes which building wins when several are affordable.
     */
    private boolean tryBuyMilitaryBlock(int staffLimit) {
    GameManager g = GameManager.getInstance();
    // Below 1500 population the feeder-building checks further down are skipped, so factories can
    // be bought before their supply chain exists.
    boolean earlyGame = g.startYear < 1500;

        // Camps
        if (barracksLevel < staffLimit && hasTechForUpgrade("barracks") && executeUpgradePurchase(getResourceCostForUpgrade("barracks"))) {
            // A barracks level also adds 8 to base manpower income. The mech barracks below adds
            // nothing.
            barracksLevel++;
            baseManpowerIncome += 8;
            return true;
        }
        if (mechBarracksLevel < staffLimit && hasTechForUpgrade("mechbarracks") && executeUpgradePurchase(getResourceCostForUpgrade("mechbarracks"))) {
            mechBarracksLevel++;
            return true;
        }

        // Small-arms ➜ Weapons Factory
        // Decide if material bottleneck is near
        boolean nearArmsBottleneck = weaponsFactoryLevel >= staffLimit || (!earlyGame && munitionsFactoryLevel < weaponsFactoryLevel) || (!earlyGame && munitionsFactoryLevel <= 0);

        // Outside the early game, a weapons factory needs at least one munitions factory, and no
        // fewer munitions factory levels than weapons factory levels.
        if (!nearArmsBottleneck && weaponsFactoryLevel < staffLimit && hasTechForUpgrade("weaponsfactory") && executeUpgradePurchase(getResourceCostForUpgrade("weaponsfactory"))) {
            weaponsFactoryLevel++;
            baseManpowerIncome += 4;
            return true;
        }

        // Artillery
        boolean nearArtyBottleneck = artilleryFactoryLevel >= staffLimit
                || (!earlyGame && (steelMillLevel < artilleryFactoryLevel || steelMillLevel <= 0))
                || (!earlyGame && (munitionsFactoryLevel < artilleryFactoryLevel || munitionsFactoryLevel <= 0));
        // Outside the early game, artillery waits until steel mill and munitions factory levels
        // are each at least 1 and at least the artillery factory level.
        if (!nearArtyBottleneck && artilleryFactoryLevel < staffLimit && hasTechForUpgrade("artilleryfactory") &&
                executeUpgradePurchase(getResourceCostForUpgrade("artilleryfactory"))) {
            artilleryFactoryLevel++;
            return true;
        }

        // Tanks
        boolean nearTankBottleneck = tankFactoryLevel >= staffLimit
                || (!earlyGame && (partsWorkshopLevel < tankFactoryLevel || partsWorkshopLevel <= 0))
                || (!earlyGame && (oilRefineryLevel < tankFactoryLevel || oilRefineryLevel <= 0));
        // Tanks are gated the same way on the parts workshop and oil refinery levels.
        if (!nearTankBottleneck && tankFactoryLevel < staffLimit && hasTechForUpgrade("tankfactory") &&
                executeUpgradePurchase(getResourceCostForUpgrade("tankfactory"))) {
            tankFactoryLevel++;
            return true;
        }

        // Aircraft
        boolean nearAirBottleneck = aircraftFactoryLevel >= staffLimit
                || (!earlyGame && (partsWorkshopLevel < aircraftFactoryLevel || partsWorkshopLevel <= 0))
                || (!earlyGame && (aluminumMineLevel < aircraftFactoryLevel || aluminumMineLevel <= 0));
        // Aircraft are gated the same way on the parts workshop and aluminum mine levels.
        if (!nearAirBottleneck && aircraftFactoryLevel < staffLimit && hasTechForUpgrade("aircraftfactory") &&
                executeUpgradePurchase(getResourceCostForUpgrade("aircraftfactory"))) {
            aircraftFactoryLevel++;
            return true;
        }

        // Navy
        if (navalShipyardLevel < staffLimit && hasTechForUpgrade("navalshipyard") && executeUpgradePurchase(getResourceCostForUpgrade("navalshipyard"))) {
            // The shipyard has no supply-chain check and is bought whenever staffLimit, tech and
            // cost allow.
            navalShipyardLevel++;
            return true;
        }

        // Nuclear
        boolean nearNucBottleneck = earlyGame ? false : (uraniumMineLevel <= 0);
        // Needs universityLevel of at least 2, and outside the early game at least one uranium
        // mine.
        if (nuclearReactorLevel < staffLimit && hasTechForUpgrade("nuclearreactor") && !nearNucBottleneck && universityLevel > 1
            && executeUpgradePurchase(getResourceCostForUpgrade("nuclearreactor"))) {
            nuclearReactorLevel++;
            return true;
        }
        // Also needs universityLevel of at least 2, but has no uranium check.
        if (spaceCenterLevel < staffLimit && hasTechForUpgrade("spacecenter") && universityLevel > 1
            && executeUpgradePurchase(getResourceCostForUpgrade("spacecenter"))) {
            spaceCenterLevel++;
            return true;
        }

        // Fortification – occasional
        if (fortificationLevel < staffLimit && hasTechForUpgrade("fortification") && MathUtil.random.nextFloat() > 0.3f && executeUpgradePurchase(getResourceCostForUpgrade("fortification"))) {
            // The random roll passes on about 70% of calls, because nextFloat() must exceed 0.3,
            // so fortification purchases are spread out over time.
            fortificationLevel++;
            return true;
        }
        // Nothing was affordable, allowed or unlocked on this call.
        return false;
    }

    /**
     * Buys at most one processing level per call, so that each refinery stays no higher than the
     * levels of its inputs. For example, iron 3, coal 2 and steel 2 allows steel to rise to 3,
     * after which coal 2 blocks it.
     */
    private boolean tryBuyProcessingBlock(int staffLimit) {
    GameManager g = GameManager.getInstance();
    boolean earlyGame = g.startYear < 1500;

        // Steel
        if (ironMineLevel >= steelMillLevel && coalMineLevel >= steelMillLevel) {
            // Both input mines must be at least level 1, and each must be at or above the current
            // steel mill level.
            if (steelMillLevel < staffLimit && ironMineLevel > 0 && coalMineLevel > 0 && hasTechForUpgrade("steelmill") && executeUpgradePurchase(getResourceCostForUpgrade("steelmill"))) {
                steelMillLevel++;
                return true;
            }
        }

        // Oil Refinery
        if (oilWellLevel >= oilRefineryLevel && oilRefineryLevel < staffLimit && oilWellLevel > 0 && hasTechForUpgrade("oilrefinery") && executeUpgradePurchase(getResourceCostForUpgrade("oilrefinery"))) {
            // Refinery levels may rise only until they equal the oil well level.
            oilRefineryLevel++;
            return true;
        }

        // Munitions
        if (steelMillLevel >= munitionsFactoryLevel && munitionsFactoryLevel < staffLimit && steelMillLevel > 0 && hasTechForUpgrade("munitionsfactory") && executeUpgradePurchase(getResourceCostForUpgrade("munitionsfactory"))) {
            // Munitions follow the steel mill the same way.
            munitionsFactoryLevel++;
            return true;
        }

        // Parts Workshop
        if (steelMillLevel >= partsWorkshopLevel && (earlyGame || aluminumMineLevel >= partsWorkshopLevel) && partsWorkshopLevel < staffLimit && steelMillLevel > 0 && (earlyGame || aluminumMineLevel > 0) && hasTechForUpgrade("partsworkshop") && executeUpgradePurchase(getResourceCostForUpgrade("partsworkshop"))) {
            // In the early game only steel is required. Later, aluminum mines must also be at
            // least 1 and no lower than the workshop level.
            partsWorkshopLevel++;
            return true;
        }
        // Light industry and the electronics plant have no input-level checks.
        if (lightIndustryLevel < staffLimit && hasTechForUpgrade("lightindustry") && executeUpgradePurchase(getResourceCostForUpgrade("lightindustry"))) {
            lightIndustryLevel++;
            return true;
        }
        if (electronicsPlantLevel < staffLimit && hasTechForUpgrade("electronicsplant") && executeUpgradePurchase(getResourceCostForUpgrade("electronicsplant"))) {
            electronicsPlantLevel++;
            return true;
        }
        // The auto plant is capped by the steel mill level.
        if (steelMillLevel >= autoPlantLevel && autoPlantLevel < staffLimit && steelMillLevel > 0 && hasTechForUpgrade("autoplant") && executeUpgradePurchase(getResourceCostForUpgrade("autoplant"))) {
            autoPlantLevel++;
            return true;
        }

        return false;
    }

    /**
     * Add generic resource by string key.
     */
    public void addResourceAmount(String resKey, long amount) {
        // Keys are matched case-insensitively, and a null key throws here.
        switch (resKey.toLowerCase()) {
            // This adds to gold directly, so the amount is not counted in goldEarnedThisTick,
            // unlike addGold.
            case "gold":
                gold += amount;
                break;
            case "manpower":
                addManpower(amount);
                break;
            case "iron":
                addIron(amount);
                break;
            case "coal":
                addCoal(amount);
                break;
            case "oil":
                addOil(amount);
                break;
            case "fuel":
                fuel += amount;
                break;
            case "steel":
                steel += amount;
                break;
            case "ammo":
                ammo += amount;
                break;
            // "parts" and "mechparts" both go to mechParts, and "timber" and "wood" both go to
            // timber.
            case "parts":
            case "mechparts":
                mechParts += amount;
                break;
            case "rubber":
                addRubber(amount);
                break;
            case "timber":
            case "wood":
                addTimber(amount);
                break;
            case "aluminum":
                addAluminum(amount);
                break;
            case "uranium":
                addUranium(amount);
                break;
            case "infantry":
                addInfantry(amount);
                break;
            case "artillery":
                addArtillery(amount);
                break;
            case "tanks":
                addTanks(amount);
                break;
            case "aircraft":
                addAircraft(amount);
                break;
            case "ships":
                addShips(amount);
                break;
            case "copper":
                copper += amount;
                break;
            case "consumergoods":
                consumerGoods += amount;
                break;
            case "electronics":
                electronics += amount;
                break;
            case "trucks":
                trucks += amount; break;
            // Any other key goes to customResourceStocks under its lowercased form, so different
            // cases of the same key share one entry.
            default:
                // Fallback to custom resource stocks
                if (this.customResourceStocks == null) this.customResourceStocks = new java.util.HashMap<>();
                this.customResourceStocks.put(resKey.toLowerCase(), (Long) ResourceMaps.getLongAmount(resKey.toLowerCase(), this.customResourceStocks) + amount);
                break;
        }
    }

    /**
     * Simple gold adjustment helper.
     */
    public void addGold(long amt) {
        this.gold += amt;
        // Only gains count toward this tick's earnings. Spending lowers gold but leaves the
        // counter unchanged.
        if (amt > 0) goldEarnedThisTick += amt;
    }

    /**
     * Add or subtract oil resources.
     */
    public void addOil(long amv) { this.oil += amv; }
    // Generic resource add helpers
    public void addManpower(long manp){ this.manpower += manp; }
    public void addIron(long i){ this.iron += i; }
    public void addCoal(long c){ this.coal += c; }
    /**
     * These unit adders do not clamp, so a large negative amount can leave a count below zero.
     */
    public void addInfantry(long v){ this.infantry += v; }
    public void addArtillery(long v){ this.artillery += v; }
    public void addTanks(long v){ this.tanks += v; }
    public void addAircraft(long v){ this.aircraft += v; }
    /**
     * Ships are the only unit kept within 0..getMaxShips(), and an addition above the cap is lost.
     */
    public void addShips(long v){ this.ships += v; if (this.ships < 0) this.ships = 0; long max = this.getMaxShips(); if (this.ships > max) this.ships = max; }
    public void addTimber(long t){ this.timber += t; }
    public void addRubber(long r){ this.rubber += r; }
    public void addUranium(long u){ this.uranium += u; }
    public void addAluminum(long a){ this.aluminum += a; }
    public void addDiplomacyPoints(long d) { this.diplomacyPoints += d; }

    // Add influence toward a specific country
    public void addInfluence(String countryName, int amount) {
        int current = getInfluence(countryName);
        setInfluence(countryName, current + amount);
    }

    // Advance justification (clamped to 0-100); reaching 100 grants a casus belli
    public void addJustificationProgress(int amount) {
        this.justificationProgress = Math.max(0, Math.min(100, this.justificationProgress + amount));
        // The casus belli flag is never cleared here, so it stays set even if progress later falls
        // below 100.
        if (this.justificationProgress >= 100) {
            this.hasCasusBelli = true;
        }
    }
    
    // Adjust relation with the player, clamped to -100..100
    public void addPlayerRelation(int amount) {
        this.playerRelation = Math.max(-100, Math.min(100, this.playerRelation + amount));
    }
    
    // Update espionage level for a specific country, capped at 100
    public void addEspionageFrom(String targetCountry, float amount) {
        // The map may be null, so it is created on first use.
        if (this.espionageNetwork == null) this.espionageNetwork = new java.util.HashMap<>();
        float current = getEspionageLevelFrom(targetCountry);
        // The level is capped at 100 but has no lower bound, so negative amounts can push it below
        // 0.
        espionageNetwork.put(targetCountry, Math.min(100.0f, current + amount));
    }

    /* ---------------- Casualty & combat reporting helper ---------------- */
    // Update military units and track casualties.
    public void addCasualties(long lostInf, long lostArty, long lostTanks, long lostAir) {
        // Cap losses to available units
        lostInf = Math.max(0, Math.min(lostInf, infantry));
        // Negative requested losses become 0, and losses can never exceed the units on hand.
        lostArty = Math.max(0, Math.min(lostArty, artillery));
        lostTanks = Math.max(0, Math.min(lostTanks, tanks));
        lostAir = Math.max(0, Math.min(lostAir, aircraft));

        // Apply losses
        infantry = Math.max(0, infantry - lostInf);
        artillery = Math.max(0, artillery - lostArty);
        tanks = Math.max(0, tanks - lostTanks);
        aircraft = Math.max(0, aircraft - lostAir);

        // Count casualties weighted by unit type
        long casualties = (long)(lostInf * 1.2f + lostArty * 12 + lostTanks * 6 + lostAir * 2.4f);
        // The weighted sum is truncated toward zero. For example, 10 infantry, 1 artillery, 2
        // tanks and 5 aircraft give 12 + 12 + 12 + 12 = 48.
        totalCasualties += casualties;
    }

    /* ---------------- Research helper ---------------- */
    /**
     * Adds a technology to the Country's list of researched technologies.
     * Also ensures all prerequisite technologies for the researched tech are also added.
     * @param techId The ID of the technology to add.
     */
    public void addTechnologyRecursively(String techId) {
        if (techId == null) return;
        if (researchedTechs == null) {
            researchedTechs = new java.util.ArrayList<>();
        }
        // This early return stops shared prerequisites from being walked again.
        if (hasTech(techId)) return;

        Technology tech = Technology.getById(techId);
        // An unknown id adds nothing, and neither does any part of its chain.
        if (tech == null) {
            return;
        }

        // Recursively add prerequisites first.
        if (tech.prerequisites != null) {
            // Prerequisites are added before the tech itself, so the list stays in dependency
            // order.
            for (String prereqId : tech.prerequisites) {
                addTechnologyRecursively(prereqId);
            }
        }

        // Add the tech itself if not already added by a prerequisite chain
        if (!hasTech(techId)) {
             researchedTechs.add(techId);
        }
    }

    /**
     * Lowers one randomly chosen building by a level and returns its localized message, or null if
     * no listed building qualifies. Levels not listed here are never hit.
     */
    public String applySabotage() {
        java.util.ArrayList<String> bases = new java.util.ArrayList<>();
        // These three levels need to be above 1 to be picked, so sabotage never takes them below
        // 1. The others need to be above 0, so they never go negative.
        if (clickPowerLevel>1) bases.add("clickPower");
        if (autoIncomeLevel>1) bases.add("autoIncome");
        if (financeLevel>1)    bases.add("finance");
        if (taxOfficeLevel>0)  bases.add("taxOffice");
        if (tradePostLevel>0)  bases.add("tradePost");
        if (ironMineLevel>0)   bases.add("ironMine");
        if (coalMineLevel>0)   bases.add("coalMine");
        if (oilWellLevel>0)    bases.add("oilWell");
        if (sawmillLevel>0)    bases.add("sawmill");
        if (rubberPlantationLevel>0) bases.add("rubberPlantation");
        if (aluminumMineLevel>0) bases.add("aluminumMine");
        if (uraniumMineLevel>0) bases.add("uraniumMine");
        if (steelMillLevel>0) bases.add("steelMill");
        if (oilRefineryLevel>0) bases.add("oilRefinery");
        if (munitionsFactoryLevel>0) bases.add("munitionsFactory");
        if (partsWorkshopLevel>0) bases.add("partsWorkshop");
        if (railroadLevel>0) bases.add("railroad");
        if (universityLevel>0) bases.add("university");
        if (barracksLevel > 0) bases.add("barracks");
        if (weaponsFactoryLevel > 0) bases.add("weaponsFactory");
        if (artilleryFactoryLevel > 0) bases.add("artilleryFactory");
        if (tankFactoryLevel > 0) bases.add("tankFactory");
        if (aircraftFactoryLevel > 0) bases.add("aircraftFactory");
        if (navalShipyardLevel > 0) bases.add("navalShipyard");
        if (nuclearReactorLevel > 0) bases.add("nuclearReactor");
        if (fortificationLevel > 0) bases.add("fortification");
        if (bases.isEmpty()) return null;
        // This gives a uniform index in 0..size-1.
        int idx = (int)(Math.random()*bases.size());
        String choice = bases.get(idx);
        switch(choice){
            case "clickPower": clickPowerLevel--; return Localizer.getString("sab_click_power");
            // Auto income also loses 1 base gold income, but never drops below 1.
            case "autoIncome": autoIncomeLevel--;  baseGoldIncome = Math.max(1, baseGoldIncome-1); return Localizer.getString("sab_auto_income");
            case "finance":    financeLevel--; return Localizer.getString("sab_finance");
            case "taxOffice":  taxOfficeLevel--; return Localizer.getString("sab_tax_office");
            case "tradePost":  tradePostLevel--; return Localizer.getString("sab_trade_post");
            // Each mine or well also loses 1 of its base income, floored at 0.
            case "ironMine":   ironMineLevel--;  baseIronIncome = Math.max(0, baseIronIncome-1); return Localizer.getString("sab_iron_mine");
            case "coalMine":   coalMineLevel--;  baseCoalIncome = Math.max(0, baseCoalIncome-1); return Localizer.getString("sab_coal_mine");
            case "oilWell":    oilWellLevel--;   baseOilIncome = Math.max(0, baseOilIncome-1); return Localizer.getString("sab_oil_well");
            case "sawmill":    sawmillLevel--;   baseTimberIncome = Math.max(0, baseTimberIncome-1); return Localizer.getString("sab_sawmill");
            case "rubberPlantation": rubberPlantationLevel--; baseRubberIncome = Math.max(0, baseRubberIncome-1); return Localizer.getString("sab_rubber_plantation");
            case "aluminumMine": aluminumMineLevel--; baseAluminumIncome = Math.max(0, baseAluminumIncome-1); return Localizer.getString("sab_aluminum_mine");
            case "uraniumMine": uraniumMineLevel--; baseUraniumIncome = Math.max(0, baseUraniumIncome-1); return Localizer.getString("sab_uranium_mine");
            case "steelMill": steelMillLevel--; return Localizer.getString("sab_steel_mill");
            case "oilRefinery": oilRefineryLevel--; return Localizer.getString("sab_oil_refinery");
            case "munitionsFactory": munitionsFactoryLevel--; return Localizer.getString("sab_munitions_factory");
            case "partsWorkshop": partsWorkshopLevel--; return Localizer.getString("sab_parts_workshop");
            case "railroad": railroadLevel--; return Localizer.getString("sab_railroad");
            case "university": universityLevel--; return Localizer.getString("sab_university");
            case "barracks": barracksLevel--; return Localizer.getString("sab_barracks");
            case "weaponsFactory": weaponsFactoryLevel--; return Localizer.getString("sab_weapons_factory");
            case "artilleryFactory": artilleryFactoryLevel--; return Localizer.getString("sab_artillery_factory");
            case "tankFactory": tankFactoryLevel--; return Localizer.getString("sab_tank_factory");
            case "aircraftFactory": aircraftFactoryLevel--; return Localizer.getString("sab_aircraft_factory");
            case "navalShipyard": navalShipyardLevel--; return Localizer.getString("sab_naval_shipyard");
            case "nuclearReactor": nuclearReactorLevel--; return Localizer.getString("sab_nuclear_reactor");
            case "fortification": fortificationLevel--; return Localizer.getString("sab_fortification");
        }
        return null;
    }

    // Copies the full country state from a multiplayer snapshot.
    public void applySnapshot(WorldStateSnapshot.CountrySnapshot snap) {
        // Resources
        this.gold = snap.gold;
        this.iron = snap.iron;
        this.coal = snap.coal;
        this.oil = snap.oil;
        this.timber = snap.timber;
        this.rubber = snap.rubber;
        this.aluminum = snap.aluminum;
        this.uranium = snap.uranium;
        this.copper = snap.copper;
        this.manpower = snap.manpower;
        this.totalCasualties = snap.totalCasualties;
        this.steel = snap.steel;
        this.fuel = snap.fuel;
        this.ammo = snap.ammo;
        this.mechParts = snap.mechParts;
        this.electronics = snap.electronics;
        this.trucks = snap.trucks;
        this.consumerGoods = snap.consumerGoods;
        
        // Military
        this.infantry = snap.infantry;
        this.artillery = snap.artillery;
        this.tanks = snap.tanks;
        this.aircraft = snap.aircraft;
        this.ships = snap.ships;
        this.nuclearWeapons = snap.nuclearWeapons;
        this.satellites = snap.satellites;
        
        // Base Incomes
        this.baseGoldIncome = snap.baseGoldIncome;
        this.baseIronIncome = snap.baseIronIncome;
        this.baseCoalIncome = snap.baseCoalIncome;
        this.baseOilIncome = snap.baseOilIncome;
        this.baseTimberIncome = snap.baseTimberIncome;
        this.baseRubberIncome = snap.baseRubberIncome;
        this.baseAluminumIncome = snap.baseAluminumIncome;
        this.baseUraniumIncome = snap.baseUraniumIncome;
        this.baseCopperIncome = snap.baseCopperIncome;
        this.baseManpowerIncome = snap.baseManpowerIncome;
        this.tradeGoldIncome = snap.tradeGoldIncome;
        
        // Diplomacy
        this.diplomacyPoints = snap.diplomacyPoints;
        this.playerRelation = snap.playerRelation;
        this.justificationProgress = snap.justificationProgress;
        this.hasCasusBelli = snap.hasCasusBelli;
        this.isPuppet = snap.isPuppet;
        this.isAlly = snap.isAlly;
        this.puppetMasterName = snap.puppetMasterName;
        this.goldTributePercent = snap.goldTributePercent;
        this.resourceTributePercent = snap.resourceTributePercent;
        this.libertyDesire = snap.libertyDesire;
        this.allyOfCountryName = snap.allyOfCountryName;
        
        // Alliance Strategic Params
        this.allianceSubsidiesPercent = snap.allianceSubsidiesPercent;
        this.allianceMandatoryWar = snap.allianceMandatoryWar;
        this.allianceCooldownTargetTick = snap.allianceCooldownTargetTick;
        
        // Management Sliders
        this.targetTaxation = snap.targetTaxation;
        this.actualTaxation = snap.actualTaxation;
        this.targetConscription = snap.targetConscription;
        this.actualConscription = snap.actualConscription;
        this.targetMilitarySpending = snap.targetMilitarySpending;
        this.actualMilitarySpending = snap.actualMilitarySpending;
        this.targetNuclearSpending = snap.targetNuclearSpending;
        this.actualNuclearSpending = snap.actualNuclearSpending;
        this.targetSocialSecurity = snap.targetSocialSecurity;
        this.actualSocialSecurity = snap.actualSocialSecurity;
        this.targetInfantryPct = snap.targetInfantryPct;
        this.targetArtilleryPct = snap.targetArtilleryPct;
        
        // Dynamic Trackers & Rebellions
        this.lastNaturalGrowth = snap.lastNaturalGrowth;
        this.peakMilitaryStrength = snap.peakMilitaryStrength;
        this.warStartTerritorySize = snap.warStartTerritorySize;
        this.revolutionRisk = snap.revolutionRisk;
        this.rebellionStage = snap.rebellionStage;
        this.warExhaustion = snap.warExhaustion;
        
        // Epidemic
        this.hasEpidemic = snap.hasEpidemic;
        this.epidemicSeverity = snap.epidemicSeverity;
        this.epidemicTicksLeft = snap.epidemicTicksLeft;
        this.maxManpowerDrained = snap.maxManpowerDrained;
        this.currentManpowerDrained = snap.currentManpowerDrained;
        
        // Science
        this.targetScienceFunding = snap.targetScienceFunding;
        this.actualScienceFunding = snap.actualScienceFunding;
        this.sciencePoints = snap.sciencePoints;
        // The snapshot's lists are copied into new lists, so later research changes here never
        // reach the snapshot. A null list becomes empty rather than keeping the old research.
        this.researchedTechs = snap.researchedTechs != null ? new ArrayList<>(snap.researchedTechs) : new ArrayList<>();
        this.researchedTechsNormalized = null;
        this.researchQueue = snap.researchQueue != null ? new ArrayList<>(snap.researchQueue) : new ArrayList<>();

        // AI Brain
        this.baseStrength = snap.baseStrength;
        // A null aiRelations leaves relations, enemies and friends as they are. Otherwise all
        // three are cleared first and then refilled through setAiRelation, so the enemy and friend
        // sets start from empty instead of keeping names from before.
        if (snap.aiRelations != null) {
            this.aiRelations.clear();
            this.activeEnemies.clear();
            this.activeFriends.clear();
            for (Map.Entry<String, Integer> entry : snap.aiRelations.entrySet()) {
                setAiRelation(entry.getKey(), entry.getValue());
            }
        }
        // Unlike the research lists, a null map in the snapshot keeps this country's existing
        // entries, and a non-null one replaces them entirely. The same rule holds below for custom
        // upgrades, custom resources, supportForms and pausedProductions.
        if (snap.influenceMap != null) {
            this.influenceMap.clear();
            this.influenceMap.putAll(snap.influenceMap);
        }

        // Buildings & Upgrades
        this.aiEconomyLevel = snap.aiEconomyLevel;
        this.aiMilitaryLevel = snap.aiMilitaryLevel;
        this.clickPowerLevel = snap.clickPowerLevel;
        this.autoIncomeLevel = snap.autoIncomeLevel;
        this.financeLevel = snap.financeLevel;
        this.taxOfficeLevel = snap.taxOfficeLevel;
        this.tradePostLevel = snap.tradePostLevel;
        this.ironMineLevel = snap.ironMineLevel;
        this.coalMineLevel = snap.coalMineLevel;
        this.oilWellLevel = snap.oilWellLevel;
        this.sawmillLevel = snap.sawmillLevel;
        this.rubberPlantationLevel = snap.rubberPlantationLevel;
        this.aluminumMineLevel = snap.aluminumMineLevel;
        this.uraniumMineLevel = snap.uraniumMineLevel;
        this.copperMineLevel = snap.copperMineLevel;
        this.steelMillLevel = snap.steelMillLevel;
        this.oilRefineryLevel = snap.oilRefineryLevel;
        this.munitionsFactoryLevel = snap.munitionsFactoryLevel;
        this.partsWorkshopLevel = snap.partsWorkshopLevel;
        this.lightIndustryLevel = snap.lightIndustryLevel;
        this.electronicsPlantLevel = snap.electronicsPlantLevel;
        this.autoPlantLevel = snap.autoPlantLevel;
        this.railroadLevel = snap.railroadLevel;
        this.universityLevel = snap.universityLevel;
        this.barracksLevel = snap.barracksLevel;
        this.weaponsFactoryLevel = snap.weaponsFactoryLevel;
        this.artilleryFactoryLevel = snap.artilleryFactoryLevel;
        this.tankFactoryLevel = snap.tankFactoryLevel;
        this.aircraftFactoryLevel = snap.aircraftFactoryLevel;
        this.navalShipyardLevel = snap.navalShipyardLevel;
        this.nuclearReactorLevel = snap.nuclearReactorLevel;
        this.spaceCenterLevel = snap.spaceCenterLevel;
        this.fortificationLevel = snap.fortificationLevel;
        this.mechBarracksLevel = snap.mechBarracksLevel;
        this.diplomatLevel = snap.diplomatLevel;
        
        if (snap.customUpgradeLevels != null) {
            this.customUpgradeLevels.clear();
            this.customUpgradeLevels.putAll(snap.customUpgradeLevels);
        }
        if (snap.customResourceStocks != null) {
            this.customResourceStocks.clear();
            this.customResourceStocks.putAll(snap.customResourceStocks);
        }

        // Government & Factions
        if (snap.currentFormName != null) {
            // A name that valueOf rejects falls back to the default form. A null name keeps the
            // current form unchanged.
            try { this.currentForm = GovernmentForm.valueOf(snap.currentFormName); } catch(Exception e) { this.currentForm = GovernmentForm.getDefault(); }
        }
        if (snap.targetCourseName != null) {
            try { this.targetCourse = GovernmentForm.valueOf(snap.targetCourseName); } catch(Exception e) { this.targetCourse = GovernmentForm.getDefault(); }
        }
        this.supportDemocracy = snap.supportDemocracy;
        this.supportAuthoritarianism = snap.supportAuthoritarianism;
        this.supportTotalitarianism = snap.supportTotalitarianism;
        this.supportCommunism = snap.supportCommunism;
        this.holdCourse = snap.holdCourse;
        if (snap.supportForms != null) {
            this.supportForms.clear();
            this.supportForms.putAll(snap.supportForms);
        }

        this.powerTier = snap.powerTier;
        // The tag is overwritten from the snapshot as well, so after this call the country carries
        // whatever tag the snapshot holds.
        this.tag = snap.tag;
        
        // Production
        if (snap.pausedProductions != null) {
            this.pausedProductions.clear();
            this.pausedProductions.addAll(snap.pausedProductions);
        }

        // Clicker boosts
        this.autoclickerActiveEnd = snap.autoclickerActiveEnd;
        this.autoclickerCooldownEnd = snap.autoclickerCooldownEnd;
        this.autoclickerPausedRemainingMs = snap.autoclickerPausedRemainingMs;
        this.isAutoclickerPaused = snap.isAutoclickerPaused;
        this.autoclickerMultiplier = snap.autoclickerMultiplier;
        
        this.diploClickerActiveEnd = snap.diploClickerActiveEnd;
        this.diploClickerCooldownEnd = snap.diploClickerCooldownEnd;
        this.diploClickerPausedRemainingMs = snap.diploClickerPausedRemainingMs;
        this.isDiploClickerPaused = snap.isDiploClickerPaused;
        
        this.milClickerActiveEnd = snap.milClickerActiveEnd;
        this.milClickerCooldownEnd = snap.milClickerCooldownEnd;
        this.milClickerPausedRemainingMs = snap.milClickerPausedRemainingMs;
        this.isMilClickerPaused = snap.isMilClickerPaused;
    }

    /**
     * Applies one level of an upgrade by id. A technology id is expanded into its unlocked
     * upgrades, each applied through this same method, and the switch is skipped for the
     * technology itself. A null id or an id matching no case changes nothing.
     */
    public void applyTechUpgrade(String upgradeId) {
        if (upgradeId == null) return;
        // If the upgradeId corresponds to a Technology id, recursively apply its unlocked upgrades.
        Technology tech = Technology.getById(upgradeId);
        // A technology whose unlockedUpgrades is null is not expanded and falls through to the
        // switch with its own id.
        if (tech != null && tech.unlockedUpgrades != null) {
            for (String u : tech.unlockedUpgrades) {
                applyTechUpgrade(u);
            }
            return;
        }

        switch (upgradeId) {
            case "AIRCRAFT_FACTORY": this.aircraftFactoryLevel++; break;
            case "ALUMINUM_MINE": this.aluminumMineLevel++; break;
            case "ARTILLERY_FACTORY": this.artilleryFactoryLevel++; break;
            case "AUTO_INCOME": this.autoIncomeLevel++; break;
            case "AUTO_PLANT": this.autoPlantLevel++; break;
            case "BARRACKS": this.barracksLevel++; break;
            case "CLICK_POWER": this.clickPowerLevel++; break;
            case "COAL_MINE": this.coalMineLevel++; break;
            case "COPPER_MINE": this.copperMineLevel++; break;
            case "DIPLOMAT": this.diplomatLevel++; break;
            case "ELECTRONICS_PLANT": this.electronicsPlantLevel++; break;
            case "FINANCE": this.financeLevel++; break;
            case "FORTIFICATION": this.fortificationLevel++; break;
            case "IRON_MINE": this.ironMineLevel++; break;
            case "LIGHT_INDUSTRY": this.lightIndustryLevel++; break;
            case "MECH_BARRACKS": this.mechBarracksLevel++; break;
            case "MUNITIONS_FACTORY": this.munitionsFactoryLevel++; break;
            case "NAVAL_SHIPYARD": this.navalShipyardLevel++; break;
            case "NUCLEAR_REACTOR": this.nuclearReactorLevel++; break;
            case "OIL_REFINERY": this.oilRefineryLevel++; break;
            case "OIL_WELL": this.oilWellLevel++; break;
            case "PARTS_WORKSHOP": this.partsWorkshopLevel++; break;
            case "RAILROAD": this.railroadLevel++; break;
            case "RUBBER_PLANTATION": this.rubberPlantationLevel++; break;
            case "SAWMILL": this.sawmillLevel++; break;
            case "STEEL_MILL": this.steelMillLevel++; break;
            case "TANK_FACTORY": this.tankFactoryLevel++; break;
            case "TAX_OFFICE": this.taxOfficeLevel++; break;
            case "TRADE_POST": this.tradePostLevel++; break;
            case "UNIVERSITY": this.universityLevel++; break;
            case "URANIUM_MINE": this.uraniumMineLevel++; break;
            case "WEAPONS_FACTORY": this.weaponsFactoryLevel++; break;
        }
    }

    /**
     * Applies war reparations to the losing country.
     *
     * Each upgrade level (all types in ALL_UPGRADE_NAMES) above its minimum is reduced by
     * {@code reparationRatio} (rounded down). Click power, auto income, finance and diplomat
     * keep at least level 1.
     *
     * @param reparationRatio share of reducible levels to remove
     * @return map of upgrade name to gold value of the lost levels
     */
    public Map<String, Long> applyWarReparations(float reparationRatio) {
        // Each upgrade above its minimum loses floor(reducible * ratio) levels. Example with ratio
        // 0.5 and a plain upgrade at level 5: reducible 5, lost floor(2.5) = 2, new level 3. The
        // same ratio on clickpower at level 5 gives reducible 4, lost 2, new level 3.
        HashMap<String, Long> reparations = new HashMap<>();
        long totalValue = 0L;
        for (String upgradeName : ALL_UPGRADE_NAMES) {
            int upgradeLevel = getUpgradeLevel(upgradeName);
            if (upgradeLevel <= 0) continue;
            // These four upgrades count level 1 as their base, so they never drop below 1 and are
            // priced one level lower than the rest.
            boolean hasBaseLevel = upgradeName.equals("clickpower") || upgradeName.equals("autoincome")
                    || upgradeName.equals("finance") || upgradeName.equals("diplomat");
            int minLevel = hasBaseLevel ? 1 : 0;
            int reducibleLevels = upgradeLevel - minLevel;
            if (reducibleLevels <= 0) continue;
            // The product is a float and is floored, so small ratios can remove nothing. Three
            // reducible levels at ratio 0.3 give 0.9, which floors to 0, and the upgrade is
            // skipped untouched.
            int levelsLost = (int) Math.floor(reducibleLevels * reparationRatio);
            if (levelsLost <= 0) continue;

            int newLevel = upgradeLevel - levelsLost;
            long lostValue = 0L;
            // The lost value is the sum of the costs of the removed levels, from the top down. For
            // the plain level-5 example, levels 5 and 4 are priced at cost levels 4 and 3. For
            // clickpower at level 5 they are priced at cost levels 3 and 2.
            for (int level = upgradeLevel; level > newLevel; level--) {
                // Upgrades with a base level are priced one level lower
                int costLevel = hasBaseLevel ? level - 2 : level - 1;
                // A cost level can only go negative when reparationRatio is above 1 and the loop
                // runs below the minimum level. The clamp then prices those steps at cost level 0.
                lostValue += getUpgradeCostForLevel(upgradeName, Math.max(0, costLevel));
            }
            // With a ratio of at most 1, newLevel never drops below minLevel. This clamp only
            // matters for larger ratios, which keep the level at its minimum instead of going
            // negative.
            int finalLevel = Math.max(minLevel, newLevel);
            com.badlogic.gdx.backends.android.AndroidApplication app = AppContext.log;
            LayoutUtil.appendAndLog(new StringBuilder("LOSER: ").append(getName()).append(" ").append(upgradeName)
                    .append(" Lvl ").append(upgradeLevel).append(" \u2192 ").append(finalLevel).append(" (-")
                    .append(levelsLost).append(", value: ").append(lostValue), " gold)", app, "Reparations");
            setUpgradeLevel(upgradeName, finalLevel);
            // Only upgrades with a positive lost value enter the returned map. The count in the
            // total log can therefore be smaller than the number of upgrades whose level was
            // reduced.
            if (lostValue > 0L) {
                reparations.put(upgradeName, lostValue);
                totalValue += lostValue;
            }
        }
        // The total covers every upgrade that lost value, and it is logged once after all upgrades
        // have been reduced.
        AppContext.log.log("Reparations",
                "Total reparation value from " + getName() + ": " + totalValue + " gold across " + reparations.size() + " upgrades");
        return reparations;
    }

    // Marks technologies as researched when one of the upgrades they unlock is already built.
    public void autoResearchTechnologiesFromBuildings() {
        // A null list is replaced with an empty one so hasTech and the additions below have a list
        // to work on.
        if (this.researchedTechs == null) {
            this.researchedTechs = new ArrayList<>();
        }
        // The year is read once and used for every availability check in the loop.
        int currentYear = GameManager.getInstance().getGameYear();
        for (Technology tech : Technology.ALL_TECHNOLOGIES) {
            // Already researched technologies and ones unavailable for this tag and year are
            // skipped. When tech restrictions are enabled, these three technology ids are also
            // never granted from buildings. The && binds tighter than ||, so the restriction flag
            // affects only those three ids.
            if (hasTech(tech.id) || !tech.isAvailable(getTag(), currentYear)
                    || GameManager.getInstance().techRestrictionsEnabled && ("tech_advanced_materials".equals(tech.id)
                    || "tech_armor".equals(tech.id) || "tech_aviation".equals(tech.id))) {
                continue;
            }
            List<String> unlockedUpgrades = tech.unlockedUpgrades;
            if (unlockedUpgrades != null) {
                for (String upgradeName : unlockedUpgrades) {
                    // One built upgrade is enough to grant the technology. The break stops after
                    // the first match, so each technology is passed to addTechnologyRecursively at
                    // most once per call.
                    if (getUpgradeLevel(upgradeName) > 0) {
                        addTechnologyRecursively(tech.id);
                        break;
                    }
                }
            }
        }
    }

        /**
         * Returns the effective gold cost of the purchase, or -1 when a gating tech is missing or
         * the purchase fails. Names are matched after removing underscores and lowercasing, so
         * "Iron_Mine" and "ironmine" buy the same building.
         */
        public long buySpecificUpgrade(String upgradeName) {
        // Tech gate check: if this upgrade requires a tech the player hasn't researched, block it
        String gate = Technology.getGatingTech(upgradeName);
        if (gate != null && !hasTech(gate)) return -1;

        // Identify cost BEFORE execution
        ResourceCost upgradeCost = getResourceCostForUpgrade(upgradeName);
        long effectiveGoldCost = calculateEffectiveGoldCost(upgradeCost);
        String normalized = upgradeName.replace("_", "").toLowerCase();
        switch(normalized) {
            // Each case raises the level only when the purchase succeeds. Some cases also raise a
            // base income: +1 for each raw-resource mine, +3 gold for autoincome, +4 manpower for
            // weaponsfactory and +8 manpower for barracks.
            case "coppermine": if(executeUpgradePurchase(upgradeCost)) { copperMineLevel++; baseCopperIncome += 1; return effectiveGoldCost; } return -1;
            case "electronicsplant": if(executeUpgradePurchase(upgradeCost)) { electronicsPlantLevel++; return effectiveGoldCost; } return -1;
            case "autoplant": if(executeUpgradePurchase(upgradeCost)) { autoPlantLevel++; return effectiveGoldCost; } return -1;
            case "mechbarracks": if(executeUpgradePurchase(upgradeCost)) { mechBarracksLevel++; return effectiveGoldCost; } return -1;
            case "autoincome": if(executeUpgradePurchase(upgradeCost)) { autoIncomeLevel++; baseGoldIncome += 3; return effectiveGoldCost; } return -1;
            case "diplomat": if(executeUpgradePurchase(upgradeCost)) { diplomatLevel++; return effectiveGoldCost; } return -1;
            case "finance": if(executeUpgradePurchase(upgradeCost)) { financeLevel++; return effectiveGoldCost; } return -1;
            case "taxoffice": if(executeUpgradePurchase(upgradeCost)) { taxOfficeLevel++; return effectiveGoldCost; } return -1;
            case "tradepost": if(executeUpgradePurchase(upgradeCost)) { tradePostLevel++; return effectiveGoldCost; } return -1;
            case "ironmine": if(executeUpgradePurchase(upgradeCost)) { ironMineLevel++; baseIronIncome += 1; return effectiveGoldCost; } return -1;
            case "oilwell": if(executeUpgradePurchase(upgradeCost)) { oilWellLevel++; baseOilIncome += 1; return effectiveGoldCost; } return -1;
            case "spacecenter": if(executeUpgradePurchase(upgradeCost)) { spaceCenterLevel++; return effectiveGoldCost; } return -1;
            case "weaponsfactory": if(executeUpgradePurchase(upgradeCost)) { weaponsFactoryLevel++; baseManpowerIncome += 4; return effectiveGoldCost; } return -1;
            case "coalmine": if(executeUpgradePurchase(upgradeCost)) { coalMineLevel++; baseCoalIncome += 1; return effectiveGoldCost; } return -1;
            case "sawmill": if(executeUpgradePurchase(upgradeCost)) { sawmillLevel++; baseTimberIncome += 1; return effectiveGoldCost; } return -1;
            case "rubberplantation": if(executeUpgradePurchase(upgradeCost)) { rubberPlantationLevel++; baseRubberIncome += 1; return effectiveGoldCost; } return -1;
            case "aluminummine": if(executeUpgradePurchase(upgradeCost)) { aluminumMineLevel++; baseAluminumIncome += 1; return effectiveGoldCost; } return -1;
            case "uraniummine": if(executeUpgradePurchase(upgradeCost)) { uraniumMineLevel++; baseUraniumIncome += 1; return effectiveGoldCost; } return -1;
            case "lightindustry": if(executeUpgradePurchase(upgradeCost)) { lightIndustryLevel++; return effectiveGoldCost; } return -1;
            case "steelmill": if(executeUpgradePurchase(upgradeCost)) { steelMillLevel++; return effectiveGoldCost; } return -1;
            case "oilrefinery": if(executeUpgradePurchase(upgradeCost)) { oilRefineryLevel++; return effectiveGoldCost; } return -1;
            case "munitionsfactory": if(executeUpgradePurchase(upgradeCost)) { munitionsFactoryLevel++; return effectiveGoldCost; } return -1;
            case "partsworkshop": if(executeUpgradePurchase(upgradeCost)) { partsWorkshopLevel++; return effectiveGoldCost; } return -1;
            case "railroad": if(executeUpgradePurchase(upgradeCost)) { railroadLevel++; return effectiveGoldCost; } return -1;
            case "nuclearreactor": if(executeUpgradePurchase(upgradeCost)) { nuclearReactorLevel++; return effectiveGoldCost; } return -1;
            case "fortification": if(executeUpgradePurchase(upgradeCost)) { fortificationLevel++; return effectiveGoldCost; } return -1;
            case "clickpower": if(executeUpgradePurchase(upgradeCost)) { clickPowerLevel++; return effectiveGoldCost; } return -1;
            case "barracks": if(executeUpgradePurchase(upgradeCost)) { barracksLevel++; baseManpowerIncome += 8; return effectiveGoldCost; } return -1;
            case "artilleryfactory": if(executeUpgradePurchase(upgradeCost)) { artilleryFactoryLevel++; return effectiveGoldCost; } return -1;
            case "tankfactory": if(executeUpgradePurchase(upgradeCost)) { tankFactoryLevel++; return effectiveGoldCost; } return -1;
            case "aircraftfactory": if(executeUpgradePurchase(upgradeCost)) { aircraftFactoryLevel++; return effectiveGoldCost; } return -1;
            case "navalshipyard": if(executeUpgradePurchase(upgradeCost)) { navalShipyardLevel++; return effectiveGoldCost; } return -1;
            case "university": if(executeUpgradePurchase(upgradeCost)) { universityLevel++; return effectiveGoldCost; } return -1;
            default:
                // Support generic/custom upgrades (data-driven buildings).
                // The upgrade cost is consumed and the building's level is tracked in customUpgradeLevels.
                if(executeUpgradePurchase(upgradeCost)) {
                    // Uses the same normalization as the switch, so a custom key always matches
                    // the form documented for customUpgradeLevels.
                    String customNorm = upgradeName.replace("_", "").toLowerCase();
                    // The map may be null after loading saved data, so it is created here before
                    // its first write.
                    if (customUpgradeLevels == null) customUpgradeLevels = new java.util.HashMap<>();
                    customUpgradeLevels.put(customNorm, (Integer) ResourceMaps.getAmount(customNorm, customUpgradeLevels) + 1);
                    return effectiveGoldCost;
                }
                return -1;
        }
    }

    /**
     * Adds to cost.gold a gold surcharge for each resource shortfall, priced per missing unit. A
     * surplus never lowers the total, and current gold is never compared. Example: cost.gold 100,
     * cost.iron 10, iron 4 gives 100 + 6 * 3 = 118.
     */
    public long calculateEffectiveGoldCost(ResourceCost cost) {
        long total = cost.gold;
        // The shared rate of 3 applies only to iron and coal. Every other resource has its own
        // literal rate.
        long penalty = 3L; 
        
        if (iron < cost.iron) total += (cost.iron - iron) * penalty;
        if (coal < cost.coal) total += (cost.coal - coal) * penalty;
        if (oil < cost.oil) total += (cost.oil - oil) * 4L;
        if (timber < cost.timber) total += (cost.timber - timber) * 2L;
        if (rubber < cost.rubber) total += (cost.rubber - rubber) * 4L;
        if (aluminum < cost.aluminum) total += (cost.aluminum - aluminum) * 5L;
        if (uranium < cost.uranium) total += (cost.uranium - uranium) * 15L;
        if (copper < cost.copper) total += (cost.copper - copper) * 4L;
        if (steel < cost.steel) total += (cost.steel - steel) * 8L;
        if (fuel < cost.fuel) total += (cost.fuel - fuel) * 9L;
        if (ammo < cost.ammo) total += (cost.ammo - ammo) * 6L;
        if (mechParts < cost.mechParts) total += (cost.mechParts - mechParts) * 12L;
        if (electronics < cost.electronics) total += (cost.electronics - electronics) * 16L;
        if (trucks < cost.trucks) total += (cost.trucks - trucks) * 18L;
        if (consumerGoods < cost.consumerGoods) total += (cost.consumerGoods - consumerGoods) * 10L;

        // Resources outside the fixed fields are priced at 30 per missing unit, using
        // getResourceAmount for the current stock.
        if (cost.extraResources != null) {
            for (Map.Entry<String, Long> entry : cost.extraResources.entrySet()) {
                String k = entry.getKey();
                long v = entry.getValue();
                long cur = getResourceAmount(k);
                if (cur < v) total += (v - cur) * 30L; // expensive fallback rate for other resources
            }
        }
        return total;
    }



    /**
     * Integer division drops partial groups, so 999 infantry add 0 and 1000 add 1. Likewise 9
     * artillery add 0, and one tank or aircraft adds 0.
     */
    public int calculatePotentialStrength() {
        // Base strength + unit contributions but WITHOUT applying efficiency or quality multipliers
        int base = baseStrength;
        base += (int) (infantry / 1000);
        base += (int) (artillery / 10);
        base += (int) (tanks / 2);
        base += (int) (aircraft / 2);
        base += (int) (ships * getShipQuality());
        base += (int) (nuclearWeapons * 50);
        // Fortification bonus (flat +5 per level, included in potential strength)
        base += fortificationLevel * 5;
        return base;
    }

    /**
     * The total strength of this army, factoring in military efficiency and quality multipliers.
     */
    public int calculateTotalStrength() {
        float effectiveEfficiency = getMilitaryEfficiency();

        float qualityMultiplier = getMilitaryQualityMultiplier();

        // Base strength + unit contributions
        int base = baseStrength;
        base += (int) (infantry / 1000);
        base += (int) (artillery / 10);
        base += (int) (tanks / 2);
        base += (int) (aircraft / 2);
        base += (int) (ships * getShipQuality());
        base += (int) (nuclearWeapons * 50);

        // Apply efficiency and quality multipliers
        int finalStrength = (int) ((float) base * effectiveEfficiency * qualityMultiplier);

        // Fortification flat defense bonus
        return finalStrength + (fortificationLevel * 5);
    }



    /**
     * Capture a resource snapshot prior to tick processing so that
     * post-tick deltas can be computed.
     */
    public void capturePreTick() {
        preIron = iron; preCoal = coal; preOil = oil; preTimber = timber; preRubber = rubber; preAluminum = aluminum; preCopper = copper; preUranium = uranium;
        preSteel = steel; preFuel = fuel; preAmmo = ammo; preMechParts = mechParts; preElectronics = electronics; preTrucks = trucks; preConsumerGoods = consumerGoods;
        preInfantry = infantry; preArtillery = artillery; preTanks = tanks; preAircraft = aircraft; preShips = ships; preNukes = nuclearWeapons; preManpower = manpower;
        // The import cost accumulates across the ticks of one run, so it must start from zero here
        // and be averaged in capturePostTick.
        automaticImportsCostThisTick = 0L; // Reset auto-buy cost for the new tick
    }

    /**
     * Compute per-tick deltas by subtracting pre-tick snapshots from current resource values,
     * averaged over the number of ticks run.
     */
    public void capturePostTick(int ticksRun) {
        int ticks = ticksRun <= 0 ? 1 : ticksRun;
        lastIronDelta = (iron - preIron) / ticks;
        lastCoalDelta = (coal - preCoal) / ticks;
        lastOilDelta = (oil - preOil) / ticks;
        lastTimberDelta = (timber - preTimber) / ticks;
        lastRubberDelta = (rubber - preRubber) / ticks;
        lastAluminumDelta = (aluminum - preAluminum) / ticks;
        lastCopperDelta = (copper - preCopper) / ticks;
        lastUraniumDelta = (uranium - preUranium) / ticks;
        lastSteelDelta = (steel - preSteel) / ticks;
        lastFuelDelta = (fuel - preFuel) / ticks;
        lastAmmoDelta = (ammo - preAmmo) / ticks;
        lastMechPartsDelta = (mechParts - preMechParts) / ticks;
        lastElectronicsDelta = (electronics - preElectronics) / ticks;
        lastTrucksDelta = (trucks - preTrucks) / ticks;
        lastConsumerGoodsDelta = (consumerGoods - preConsumerGoods) / ticks;
        lastInfantryDelta = (infantry - preInfantry) / ticks;
        lastArtilleryDelta = (artillery - preArtillery) / ticks;
        lastTanksDelta = (tanks - preTanks) / ticks;
        lastAircraftDelta = (aircraft - preAircraft) / ticks;
        lastShipsDelta = (ships - preShips) / ticks;
        lastNukesDelta = (nuclearWeapons - preNukes) / ticks;
        lastManpowerDelta = (manpower - preManpower) / ticks;
        // Snapshot automatic import cost as an averaged per-tick value
        lastMarketImportCost = automaticImportsCostThisTick / ticks;
    }

    /**
     * Clears the justification together with the casus belli, so a new one must be built up from
     * zero.
     */
    public void consumeCasusBelli() {
        hasCasusBelli = false;
        justificationProgress = 0;
    }

    /**
     * Copies improvement levels and base income stats from another Country object.
     * 
     * @param source The country with the progression data to copy
     */
    public void copyImprovementsFrom(Country source) {
        if (source == null) return;
        
        // 1. Infrastructure levels
        this.clickPowerLevel = source.clickPowerLevel;
        this.autoIncomeLevel = source.autoIncomeLevel;
        this.financeLevel = source.financeLevel;
        this.taxOfficeLevel = source.taxOfficeLevel;
        this.tradePostLevel = source.tradePostLevel;
        this.ironMineLevel = source.ironMineLevel;
        this.coalMineLevel = source.coalMineLevel;
        this.oilWellLevel = source.oilWellLevel;
        this.sawmillLevel = source.sawmillLevel;
        this.rubberPlantationLevel = source.rubberPlantationLevel;
        this.aluminumMineLevel = source.aluminumMineLevel;
        this.uraniumMineLevel = source.uraniumMineLevel;
        this.copperMineLevel = source.copperMineLevel;
        this.steelMillLevel = source.steelMillLevel;
        this.oilRefineryLevel = source.oilRefineryLevel;
        this.munitionsFactoryLevel = source.munitionsFactoryLevel;
        this.partsWorkshopLevel = source.partsWorkshopLevel;
        this.railroadLevel = source.railroadLevel;
        this.universityLevel = source.universityLevel;
        this.lightIndustryLevel = source.lightIndustryLevel;
        this.electronicsPlantLevel = source.electronicsPlantLevel;
        this.autoPlantLevel = source.autoPlantLevel;
        this.mechBarracksLevel = source.mechBarracksLevel;
        
        // 2. Military and other building levels
        this.barracksLevel = source.barracksLevel;
        this.weaponsFactoryLevel = source.weaponsFactoryLevel;
        this.artilleryFactoryLevel = source.artilleryFactoryLevel;
        this.tankFactoryLevel = source.tankFactoryLevel;
        this.aircraftFactoryLevel = source.aircraftFactoryLevel;
        this.navalShipyardLevel = source.navalShipyardLevel;
        this.nuclearReactorLevel = source.nuclearReactorLevel;
        this.spaceCenterLevel = source.spaceCenterLevel;
        this.fortificationLevel = source.fortificationLevel;
        this.diplomatLevel = source.diplomatLevel;
        
        // 3. Base inyecciones de recursos (también parte de mejoras permanentes)
        this.baseGoldIncome = source.baseGoldIncome;
        this.baseIronIncome = source.baseIronIncome;
        this.baseCoalIncome = source.baseCoalIncome;
        this.baseOilIncome = source.baseOilIncome;
        this.baseTimberIncome = source.baseTimberIncome;
        this.baseRubberIncome = source.baseRubberIncome;
        this.baseAluminumIncome = source.baseAluminumIncome;
        this.baseUraniumIncome = source.baseUraniumIncome;
        this.baseCopperIncome = source.baseCopperIncome;
        this.baseManpowerIncome = source.baseManpowerIncome;

        // Copy custom upgrade levels (data-driven buildings)
        if (source.customUpgradeLevels != null) {
            this.customUpgradeLevels = new java.util.HashMap<>(source.customUpgradeLevels);
        }
        // 4. Population growth modifier and terrain multipliers
        this.growthModifier = source.growthModifier;
        // Terrain multipliers replace this country's map entirely instead of being merged into it.
        if (source.terrainResourceMultipliers != null) {
            this.terrainResourceMultipliers = new java.util.HashMap<>(source.terrainResourceMultipliers);
        }

        // 5. Research progress (merge technologies not yet known)
        if (source.researchedTechs != null) {
            if (this.researchedTechs == null) this.researchedTechs = new java.util.ArrayList<>();
            for (String tech : source.researchedTechs) {
                if (!this.researchedTechs.contains(tech)) this.researchedTechs.add(tech);
            }
            // The normalized cache must be cleared after any change to researchedTechs, or
            // hasTech-style lookups can read the old set.
            this.researchedTechsNormalized = null; // invalidate cache
        }

        // 6. Current resource stocks: keep the maximum between the currently owned amount
        //    and the amount available in source.
        this.gold = Math.max(this.gold, source.gold);
        this.iron = Math.max(this.iron, source.iron);
        this.coal = Math.max(this.coal, source.coal);
        this.oil = Math.max(this.oil, source.oil);
        this.timber = Math.max(this.timber, source.timber);
        this.rubber = Math.max(this.rubber, source.rubber);
        this.aluminum = Math.max(this.aluminum, source.aluminum);
        this.uranium = Math.max(this.uranium, source.uranium);
        this.copper = Math.max(this.copper, source.copper);
        this.manpower = Math.max(this.manpower, source.manpower);
        this.steel = Math.max(this.steel, source.steel);
        this.fuel = Math.max(this.fuel, source.fuel);
        this.ammo = Math.max(this.ammo, source.ammo);
        this.mechParts = Math.max(this.mechParts, source.mechParts);
        this.electronics = Math.max(this.electronics, source.electronics);
        this.trucks = Math.max(this.trucks, source.trucks);
        this.consumerGoods = Math.max(this.consumerGoods, source.consumerGoods);

        // Military units: preserve current stocks as well
        this.infantry = Math.max(this.infantry, source.infantry);
        this.artillery = Math.max(this.artillery, source.artillery);
        this.tanks = Math.max(this.tanks, source.tanks);
        this.aircraft = Math.max(this.aircraft, source.aircraft);
        this.ships = Math.max(this.ships, source.ships);
        this.nuclearWeapons = Math.max(this.nuclearWeapons, source.nuclearWeapons);

        // Population bonus and casualties are copied from source
        this.populationBonus = source.populationBonus;
        this.totalCasualties = source.totalCasualties;
    }

    /**
     * Per-country state. generatePassiveIncome advances it by gameDays in one call, so every rate
     * below is per day and is multiplied by elapsedDays.
     */
    public void generatePassiveIncome(float gameSpeed, int gameDays) {

        if (currentForm == null) currentForm = GovernmentForm.getDefault();



        if (!isPlayerCountry()) {

            // Non-player countries stay inside the bounds of their current form of government. The
            // player is only held to 0..100.
            targetTaxation = Math.max((int) currentForm.minTaxes, Math.min((int) currentForm.maxTaxes, targetTaxation));
            targetConscription = Math.max((int) currentForm.minConscription,
                    Math.min((int) currentForm.maxConscription, targetConscription));
            targetMilitarySpending = Math.max((int) currentForm.minMilitarySpending,
                    Math.min((int) currentForm.maxMilitarySpending, targetMilitarySpending));
        } else {

            targetTaxation = Math.max(0, Math.min(100, targetTaxation));
            targetConscription = Math.max(0, Math.min(100, targetConscription));
            targetMilitarySpending = Math.max(0, Math.min(100, targetMilitarySpending));
        }

        float elapsedDays = gameDays;
        float monthlySpike = elapsedDays * 0.01f;
        GovernmentForm.Regime currentRegime;
        // The regime is derived from the actual values, not the targets. Any mix not matched
        // below, such as tax under 40 with military spending of 40 or more, counts as
        // authoritarianism.
        if (actualTaxation < 40f && actualMilitarySpending < 40f) currentRegime = GovernmentForm.Regime.DEMOCRACY;
        else if (actualTaxation >= 60f && actualMilitarySpending >= 60f)
            currentRegime = GovernmentForm.Regime.TOTALITARIANISM;
        else if (actualTaxation >= 60f && actualMilitarySpending < 60f)
            currentRegime = GovernmentForm.Regime.COMMUNISM;
        else currentRegime = GovernmentForm.Regime.AUTHORITARIANISM;

        for (GovernmentForm form : GovernmentForm.values()) {
            if (form.regime == currentRegime) {
                // The current form gets 70% of the spike, and each other form of the same regime
                // gets 0.3/8 of it. For 10 days the spike is 0.1, so the current form gets +0.07
                // and each other form +0.00375.
                float bonus = (form == currentForm) ? (monthlySpike * 0.7f) : (monthlySpike * 0.3f / 8f);
                setSupportForm(form, getSupportForm(form) + bonus);
            }
        }

        if (targetCourse != null) {
            setSupportForm(targetCourse, getSupportForm(targetCourse) + elapsedDays * 0.005f);
        }
        if (holdCourse && targetCourse != null) {
            float currentSup = getSupportForm(targetCourse);
            // Holding course costs a flat 50 gold and 1 diplomacy per call, whatever elapsedDays
            // is. It applies only while support for the target is below 50.
            if (currentSup < 50f && gold >= 50 && diplomacyPoints >= 1) {
                gold -= 50;
                diplomacyPoints -= 1;
                setSupportForm(targetCourse, getSupportForm(targetCourse) + elapsedDays * 0.05f);
            }
        }

        // Neighbouring countries pull support toward their own form of government
        if (!holdCourse) {
            // Pressure is 0.0005 × neighbour baseStrength per day. A neighbour with strength 100
            // adds 0.5 over 10 days.
            GameManager state = GameManager.getInstance();
            if (state != null && state.getWorld() != null) {
                int cId = state.getWorld().findIdByName(name);
                if (cId != -1) {
                    List<Integer> neighbors = state.getWorld().getNeighbors(cId);
                    if (!neighbors.isEmpty()) {
                        for (Integer nId : neighbors) {
                            CountryTemplate t = state.getWorld().getNation(nId);
                            if (t != null) {
                                Country neighbor = state.getCountries().get(t.key);
                                if (neighbor != null && neighbor.currentForm != null) {
                                    float pressure = 0.0005f * neighbor.baseStrength * elapsedDays;
                                    setSupportForm(neighbor.currentForm, getSupportForm(neighbor.currentForm) + pressure);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Normalize only after every support change above, so all of them share one rescale.
        normalizeSupportForms(); 

        // Captured before the actual values move, because they are used again later as
        // revolution-risk triggers.
        boolean isTaxUp = actualTaxation < targetTaxation;
        boolean isConscUp = actualConscription < targetConscription;

        if (isTaxUp) {
            actualTaxation = MathUtil.riseTowards(elapsedDays, 0.5f, actualTaxation, targetTaxation);
        } else if (actualTaxation > targetTaxation) {
            actualTaxation = MathUtil.fallTowards(elapsedDays, 0.5f, actualTaxation, targetTaxation);
        }
        if (isConscUp) {
            actualConscription = MathUtil.riseTowards(elapsedDays, 1.f, actualConscription, targetConscription);
        } else if (actualConscription > targetConscription) {
            // Conscription falls twice as fast as it rises.
            actualConscription = MathUtil.fallTowards(elapsedDays, 2.0f, actualConscription, targetConscription);
        }
        if (actualMilitarySpending < targetMilitarySpending) {
            actualMilitarySpending = MathUtil.riseTowards(elapsedDays, 3.0f, actualMilitarySpending, targetMilitarySpending);
        } else if (actualMilitarySpending > targetMilitarySpending) {
            actualMilitarySpending = MathUtil.fallTowards(elapsedDays, 3.0f, actualMilitarySpending, targetMilitarySpending);
        }
        if (actualNuclearSpending < targetNuclearSpending) {
            actualNuclearSpending = MathUtil.riseTowards(elapsedDays, 3.0f, actualNuclearSpending, targetNuclearSpending);
        } else if (actualNuclearSpending > targetNuclearSpending) {
            actualNuclearSpending = MathUtil.fallTowards(elapsedDays, 3.0f, actualNuclearSpending, targetNuclearSpending);
        }
        if (actualSocialSecurity < targetSocialSecurity) {
            actualSocialSecurity = MathUtil.riseTowards(elapsedDays, 3.0f, actualSocialSecurity, targetSocialSecurity);
        } else if (actualSocialSecurity > targetSocialSecurity) {
            actualSocialSecurity = MathUtil.fallTowards(elapsedDays, 3.0f, actualSocialSecurity, targetSocialSecurity);
        }
        if (actualScienceFunding < targetScienceFunding) {
            actualScienceFunding = MathUtil.riseTowards(elapsedDays, 3.0f, actualScienceFunding, targetScienceFunding);
        } else if (actualScienceFunding > targetScienceFunding) {
            actualScienceFunding = MathUtil.fallTowards(elapsedDays, 3.0f, actualScienceFunding, targetScienceFunding);
        }

        if (actualMilitarySpending < 15f) {
            float mLossPercent = ((15f - actualMilitarySpending) / 15f) * 0.02f;
            // Every unit type present loses at least 1 per call, even when the percentage rounds
            // to zero. At 0 military spending the loss is 2% per day.
            if (infantry > 0) infantry = Math.max(0, infantry - Math.max(1, (long) (infantry * mLossPercent * elapsedDays)));
            if (artillery > 0) artillery = Math.max(0, artillery - Math.max(1, (long) (artillery * mLossPercent * elapsedDays)));
            if (tanks > 0) tanks = Math.max(0, tanks - Math.max(1, (long) (tanks * mLossPercent * elapsedDays)));
            if (aircraft > 0) aircraft = Math.max(0, aircraft - Math.max(1, (long) (aircraft * mLossPercent * elapsedDays)));
            if (ships > 0) ships = Math.max(0, ships - Math.max(1, (long) (ships * mLossPercent * elapsedDays)));
        }
        if (actualNuclearSpending < 10f && nuclearWeapons > 0) {
            float nLossPercent = ((10f - actualNuclearSpending) / 10f) * 0.02f;
            long nLoss = Math.max(1, (long) (nuclearWeapons * nLossPercent * elapsedDays));
            nuclearWeapons = Math.max(0, nuclearWeapons - nLoss);
        }

        float maxTaxSafe = (currentForm != null) ? currentForm.maxTaxes : 50f;
        // The tax level above which war exhaustion grows is kept within 10..90.
        maxTaxSafe = Math.max(10f, Math.min(90f, maxTaxSafe));

        if (actualTaxation > maxTaxSafe) {
            warExhaustion = MathUtil.addScaledGapOverTime(actualTaxation, maxTaxSafe, 0.0005f, elapsedDays, warExhaustion);
        } else if (actualTaxation < maxTaxSafe) {
            float recoveryRate = (getWorkerEfficiency() >= 1.0f) ? 0.0012f : 0.0003f; 
            // High social security (welfare) significantly aids exhaustion recovery
            // 20% social security -> 1.4x modifier. 50% social security -> 2.0x modifier.
            float socialBoost = 1.0f + (effectiveSocialSecurity / 50f);
            warExhaustion = Math.max(0f, warExhaustion
                    - ((maxTaxSafe - actualTaxation) * recoveryRate * socialBoost * elapsedDays));
        }
        warExhaustion = Math.min(1f, Math.max(0f, warExhaustion));

        // A higher wPenalty means fewer grievances. A value below 0.2 adds risk. With tax 50,
        // conscription 20, social security 20 and no politics penalty it is 0.4/1.5 ≈ 0.27, so no
        // risk is added.
        float taxPenalty = Math.max(0.0f, 50.0f - actualTaxation) / 50.0f;
        float recPenalty = Math.max(0.0f, 20.0f - actualConscription) / 20.0f;
        float wPenalty = Math.max(0.0f, (taxPenalty + (recPenalty * 0.5f)) + (effectiveSocialSecurity / 50.0f) - getPoliticsHappinessPenalty()) / 1.5f;

        float takingRisk = 0f;
        // Each condition below adds to the per-day risk that is later multiplied by elapsedDays.
        if (wPenalty < 0.2f) {
            takingRisk = MathUtil.addScaledGap(0.2f, wPenalty, 0.020f, 0f); 
        }
        if (actualTaxation > 70f) {
            takingRisk = MathUtil.addScaledGap(actualTaxation, 70f, 0.0005f, takingRisk);
        }
        if (warExhaustion > 0.60f) {
            takingRisk = MathUtil.addScaledGap(warExhaustion, 0.60f, 0.05f, takingRisk);
        }
        float workerEfficiency = getWorkerEfficiency();
        if (workerEfficiency < 0.5f && getTotalPopulation() > 100) {
            takingRisk = MathUtil.addScaledGap(0.5f, workerEfficiency, 0.05f, takingRisk);
        }
        // Raising tax or conscription adds a flat per-day risk while the actual value is still
        // climbing.
        if (isTaxUp) takingRisk += 0.005f;
        if (isConscUp) takingRisk += 0.015f; 

        // The cooldown is compared with wall-clock milliseconds, not game days.
        if (System.currentTimeMillis() < rebellionCooldownEnd)
            takingRisk /= 2f; 

        GameManager state = GameManager.getInstance();
        // This zeroes only the risk gathered so far. The unfunded social-security penalty further
        // down is still added afterwards.
        if (state != null && state.rebellionDelay > 0)
            takingRisk = 0f; 

        // Social security 20 offsets 0.006 of risk per day. It also speeds up decay when there is
        // no risk.
        float socialOffset = effectiveSocialSecurity * 0.0003f;
        if (takingRisk > 0) {

            takingRisk = Math.max(0, takingRisk - socialOffset);
        }

        if (targetSocialSecurity > 0 && effectiveSocialSecurity == 0) {
            takingRisk += 0.01f; 
        }


        if (takingRisk > 0) {
            // Risk builds up linearly while takingRisk is positive. Otherwise it decays at 0.01
            // plus socialOffset per day.
            revolutionRisk = this.revolutionRisk + takingRisk * elapsedDays;
        } else {
            revolutionRisk = Math.max(0f, revolutionRisk - ((0.01f + socialOffset) * elapsedDays));
        }
        revolutionRisk = Math.min(1f, Math.max(0f, revolutionRisk));

        // The rebellion stage resets only when risk is almost gone and nothing is adding to it.
        if (revolutionRisk < 0.01f && takingRisk <= 0)
            rebellionStage = 0;

        float currentTechModifier = getProductionSpeedBonus() * gameSpeed * workerEfficiency;
        long incomeWorkersBonus = (long) (((float) getWorkersCount() * (actualTaxation) * 0.00001f));

        float epiProdMod = 1.0f;
        // Quarantine affects production and revolution risk only while an epidemic is active.
        if (hasEpidemic && epidemicCureQuarantine > 0) {
            epiProdMod = MathUtil.fallTowards(this.epidemicCureQuarantine, 0.6f, 1.0f, 0.1f); 


            this.revolutionRisk = Math.min(1f,
                    Math.max(0f, this.revolutionRisk = MathUtil.addProduct(this.epidemicCureQuarantine, 0.005f, elapsedDays,
                            this.revolutionRisk)));
        }

        float techScaledIncome = (baseGoldIncome * gameSpeed);
        float taxScaledIncome = (techScaledIncome * getTaxMultiplier());
        float effIncome = (taxScaledIncome) * getWorkerEfficiency();
        float finalIncome = effIncome * getTechnicalGrowthModifier() * epiProdMod;

        // Workers bonus example: 1,000,000 workers at 50% tax add 1,000,000 × 50 × 0.00001 = 500.
        lastGrossGold = (long) finalIncome + incomeWorkersBonus;


        lastMgmtCost = Math.max(0, (long) getManagementCost());
        lastArmyCost = Math.max(0, (long) getArmyMaintenanceCost());


        // With no gold, social security is unfunded for this tick, and its cost and effective
        // level are both zero.
        if (this.gold <= 0) {
            effectiveSocialSecurity = 0f;
            lastSocialSecurityCost = 0;
        } else {
            lastSocialSecurityCost = (long) (getTotalPopulation() * actualSocialSecurity * 0.000005f); 

            // The check compares the cost for the whole period with gold plus net income before
            // social security. If that cannot cover it, funding is scaled down in proportion.
            // Example: 10,000,000 people at 20 cost 1000 per day. If only 5000 is available over
            // 10 days, the cost becomes 500 and the effective level 10.
            if (lastSocialSecurityCost * gameDays > Math.max(0, this.gold + (lastGrossGold - lastMgmtCost - lastArmyCost) * gameDays)) {
                long available = Math.max(0, this.gold + (lastGrossGold - lastMgmtCost - lastArmyCost) * gameDays);
                // gameDays must be at least 1 for this division.
                lastSocialSecurityCost = available / gameDays;
                long technoCost = (long) (getTotalPopulation() * actualSocialSecurity * 0.000005f); 
                effectiveSocialSecurity = (float) (lastSocialSecurityCost) / Math.max(1, technoCost) * actualSocialSecurity;
            } else {
                effectiveSocialSecurity = actualSocialSecurity;
            }
        }

        if (this.gold <= 0) {
            effectiveScienceFunding = 0f;
            lastScienceCost = 0;
        } else {
            // Cost grows with the square root of population, and ceil makes any nonzero funding
            // cost at least 1. 1,000,000 people at 20 cost ceil(1000 × 20 × 0.0003) = 6.
            lastScienceCost = (long) Math.ceil(Math.sqrt(getTotalPopulation()) * actualScienceFunding * 0.00030f);
            // Science is funded only from what is left after social security.
            if (lastScienceCost * gameDays > Math.max(0, this.gold + (lastGrossGold - lastMgmtCost - lastArmyCost - lastSocialSecurityCost) * gameDays)) {
                long technoCost = Math.max(1, lastScienceCost);
                long available = Math.max(0, this.gold + (lastGrossGold - lastMgmtCost - lastArmyCost - lastSocialSecurityCost) * gameDays);
                lastScienceCost = available / gameDays;
                effectiveScienceFunding = (float) (lastScienceCost) / technoCost * actualScienceFunding;
            } else {
                effectiveScienceFunding = actualScienceFunding;
            }
        }

        lastNetGoldIncome = lastGrossGold - lastMgmtCost - lastArmyCost - lastSocialSecurityCost - lastScienceCost;

        if (hasEpidemic) {


            // Epidemic costs assume a population of at least 10,000.
            double popSizeBase = Math.max(10000, getTotalPopulation());

            // If gold cannot cover the economic cure, gold is emptied and the cure effort decays
            // instead of being paid.
            long econCost = (long) (popSizeBase * 0.005 * epidemicCureEconomy * gameDays);
            if (econCost > 0) {
                if (gold >= econCost) {
                    gold -= econCost;
                    totalGoldLostToEpidemic += econCost;
                } else {
                    gold = 0;
                    epidemicCureEconomy = MathUtil.fallTowards(elapsedDays, 0.05f, epidemicCureEconomy, 0.0f);
                }
            }

            long diploCost = (long) (popSizeBase * 0.000005 * epidemicCureDiplomacy * gameDays);
            // Any nonzero diplomatic effort costs at least 1 point per call.
            if (epidemicCureDiplomacy > 0 && diploCost < 1)
                diploCost = 1;
            if (diploCost > 0) {
                if (diplomacyPoints >= diploCost)
                    diplomacyPoints -= diploCost;
                else {
                    diplomacyPoints = 0;
                    epidemicCureDiplomacy = MathUtil.fallTowards(elapsedDays, 0.05f, epidemicCureDiplomacy, 0.0f);
                }
            }


            // The drain scales with the uncured share times severity. It is zero once the cure is
            // complete or the severity is 0.
            float uncuredRatio = (1.0f - getCureProgress()) * epidemicSeverity;
            long variableDrain = (long) (Math.max(0, lastNetGoldIncome) * uncuredRatio * 20.0f);
            long dynamicDrain = variableDrain + (long) (gold * uncuredRatio * 2.0f); 

            epidemicDailyGoldDrain = dynamicDrain;

            // Recorded loss only. It is capped at the period's positive income plus current gold.
            long actualLost = Math.min(dynamicDrain * gameDays, Math.max(0, lastNetGoldIncome * gameDays) + gold);
            totalGoldLostToEpidemic += actualLost;


            // The drain actually charged is capped at one day's positive income plus a per-day
            // share of gold.
            long pool = Math.max(0, lastNetGoldIncome) + (gold > 0 ? gold / Math.max(1, gameDays) : 0);
            lastNetGoldIncome -= Math.min(dynamicDrain, pool);
        } else {
            epidemicDailyGoldDrain = 0;
        }


        // Net income is applied once for the whole period. Gold never ends below zero.
        gold += (lastNetGoldIncome * gameDays);
        gold = Math.max(0, gold); 


        if (!isPlayerCountry()) {
            // Non-player gold is capped at the larger of 40000 and 80 × gross income.
            long dailyIncomeBudget = Math.max(40000, lastGrossGold * 80L);
            if (gold > dailyIncomeBudget)
                gold = dailyIncomeBudget;
        }


        if (researchedTechs == null)
            researchedTechs = new java.util.ArrayList<>();
        if (researchQueue == null)
            researchQueue = new java.util.ArrayList<>();


        int epoch = Technology.getEpochByYear(GameManager.getInstance().getGameYear());
        float epochPenalty = 1.0f;
        // Epochs 0, 1 and 2 divide science gain by 5, 4 and 2. Later epochs are not penalised.
        if (epoch == 0)
            epochPenalty = 5.00f; 
        else if (epoch == 1)
            epochPenalty = 4.00f; 
        else if (epoch == 2)
            epochPenalty = 2.00f; 

        // Gain shrinks as more techs are known: with 20 researched techs it is divided by 2.
        sciencePoints += MathUtil.linearScale(universityLevel, 0.15f, 1.0f, effectiveScienceFunding * 0.24f) / (1.0f + researchedTechs.size() * 0.05f) / epochPenalty * elapsedDays;


        // Completes as many queued techs in one call as the points allow, always from the head.
        // Entries with unmet prerequisites or that are unavailable are dropped. Processing stops
        // at the first entry it cannot afford yet, and at an id that Technology.getById does not
        // resolve.
        while (!researchQueue.isEmpty()) {
            String targetTech = researchQueue.get(0);
            Technology t = Technology.getById(targetTech);
            boolean canResearch = true;
            if (t == null)
                canResearch = false;
            else {
                for (String req : t.prerequisites) {
                    if (!hasTech(req)) {
                        canResearch = false;
                        break;
                    }
                }
            }

            int currentYear = GameManager.getInstance().getGameYear();
            boolean isAvailable = (t != null && t.isAvailable(getTag(), currentYear));
            float dynamicCost = Technology.getEffectiveScienceCost(t, this);

            if (canResearch && isAvailable && sciencePoints >= dynamicCost) {
                sciencePoints -= dynamicCost;
                researchedTechs.add(targetTech);
                applyTechUpgrade(targetTech);
                researchQueue.remove(0);
            } else if (t != null && (!canResearch || !isAvailable)) {
                researchQueue.remove(0);
            } else {
                break; 
            }
        }

        // Per-tick tribute and subsidy tallies are cleared once the tick has been computed.
        tributeGoldReceived = 0;
        tributeGoldPaid = 0;
        allianceSubsidyReceived = 0;
        allianceSubsidyPaid = 0;



        if (!isProductionPaused("ironmine")) {
            // Each resource is produced only while its building is not paused. The fraction left
            // over carries into the next tick.
            float p = MathUtil.adjustResourceOutput(this, "iron", baseIronIncome * currentTechModifier, elapsedDays) + ironFrac;
            long wp = (long) p;
            iron += wp;
            ironFrac = p - wp;
        }
        if (!isProductionPaused("coalmine")) {
            float p = MathUtil.adjustResourceOutput(this, "coal", baseCoalIncome * currentTechModifier, elapsedDays) + coalFrac;
            long wp = (long) p;
            coal += wp;
            coalFrac = p - wp;
        }
        if (!isProductionPaused("oilwell")) {
            float p = MathUtil.adjustResourceOutput(this, "oil", baseOilIncome * currentTechModifier, elapsedDays) + oilFrac;
            long wp = (long) p;
            oil += wp;
            oilFrac = p - wp;
        }

        if (!isProductionPaused("sawmill")) {
            // Timber output is looked up under the key "wood".
            float p = MathUtil.adjustResourceOutput(this, "wood", baseTimberIncome * currentTechModifier, elapsedDays) + timberFrac;
            long wp = (long) p;
            timber += wp;
            timberFrac = p - wp;
        }
        if (!isProductionPaused("rubberplantation")) {
            float p = MathUtil.adjustResourceOutput(this, "rubber", baseRubberIncome * currentTechModifier, elapsedDays) + rubberFrac;
            long wp = (long) p;
            rubber += wp;
            rubberFrac = p - wp;
        }
        if (!isProductionPaused("aluminummine")) {
            float p = MathUtil.adjustResourceOutput(this, "aluminum", baseAluminumIncome * currentTechModifier, elapsedDays) + aluminumFrac;
            long wp = (long) p;
            aluminum += wp;
            aluminumFrac = p - wp;
        }
        if (!isProductionPaused("uraniummine")) {
            float p = MathUtil.adjustResourceOutput(this, "uranium", baseUraniumIncome * currentTechModifier, elapsedDays) + uraniumFrac;
            long wp = (long) p;
            uranium += wp;
            uraniumFrac = p - wp;
        }
        if (!isProductionPaused("coppermine")) {
            float p = MathUtil.adjustResourceOutput(this, "copper", baseCopperIncome * currentTechModifier, elapsedDays) + copperFrac;
            long wp = (long) p;
            copper += wp;
            copperFrac = p - wp;
        }
        if (!isProductionPaused("diplomat") && diplomatLevel > 0) {
            // Each diplomat level yields 0.13333334 points per day, scaled by the same tech
            // modifier as the resources.
            float p = (float) (diplomatLevel) * 0.13333334f * currentTechModifier * elapsedDays + diplomacyFrac;
            long wp = (long) p;
            diplomacyPoints += wp;
            diplomacyFrac = p - wp;
        }

        long basePop = getTotalPopulation();
        long maxMilitary = (long) ((actualConscription / 100f) * basePop);
        long maxManpower;

        // Conscription below 0.5 disables recruitment and wipes the existing manpower pool.
        if (actualConscription < 0.5f) {
            manpower = 0; 
            lastManpowerGrowth = 0;
        } else {
            // The manpower cap is the conscripted share of the population minus the units already
            // under arms.
            maxManpower = Math.max(0, maxMilitary - getMilitaryCount());

            if (manpower < maxManpower) {

                // Higher tax slows recruitment: the factor is 1.0 at 50% tax and 0.5 at 100%, and
                // never less than 0.1.
                float criticismPenalty = Math.max(0.1f, 1.5f - (actualTaxation / 100f));
                long refPerBasePop = (long) (baseManpowerIncome * currentTechModifier * criticismPenalty * elapsedDays * 0.06f);
                long freeZone = (long) (maxMilitary * 0.002f * criticismPenalty * elapsedDays);

                long inflow = Math.max(refPerBasePop, freeZone);
                // Recruitment adds at least 1 per tick while under the cap.
                if (inflow < 1) inflow = 1;

                manpower = Math.min(maxManpower, manpower + inflow);
                lastManpowerGrowth = inflow;
            } else if (manpower > maxManpower) {
                manpower = maxManpower;
                lastManpowerGrowth = 0;
            } else {
                lastManpowerGrowth = 0;
            }
        }


        long armyCount = getMilitaryCount();
        if (armyCount > maxMilitary && armyCount > 0) {
            // Disbanding happens only when the army is over the cap and the country is broke or
            // conscription is off. Ships and nuclear weapons are never disbanded here.
            boolean isBrokeRuin = gold < 0 || (getDynamicGoldIncomePerSec() < 0 && gold < Math.abs(getDynamicGoldIncomePerSec()) * 10) || (actualConscription < 0.5f);
            if (isBrokeRuin) {
                long deficit = armyCount - maxMilitary;
                // About 0.5% of the excess per day is disbanded, with a minimum of 1.
                long excessToDisband = Math.max(1, (long) (deficit * 0.005f * elapsedDays));


                long wInf = infantry, wArt = artillery * 10, wTank = tanks * 5, wAir = aircraft * 2;
                float ratio = excessToDisband;
                // The weights cancel, so each type loses count/armyCount × excessToDisband.
                infantry = Math.max(0, wInf - (long) ((wInf / (float) armyCount) * ratio));
                artillery = Math.max(0, artillery - (long) ((wArt / (float) armyCount) * ratio / 10f));
                tanks = Math.max(0, tanks - (long) ((wTank / (float) armyCount) * ratio / 5f));
                aircraft = Math.max(0, aircraft - (long) ((wAir / (float) armyCount) * ratio / 2f));
            }
        }


        if (totalCasualties > 0) {
            // Casualties recover at 1% per day, with a minimum of 1.
            long recovered = (long) Math.max(1f, totalCasualties * 0.01f * elapsedDays);
            totalCasualties = Math.max(0, totalCasualties - recovered);
        }




        long currentPopAbsolute = getTotalPopulation();
        // Natural growth stops while war exhaustion is 0.2 or more.
        if (warExhaustion < 0.2f && currentPopAbsolute >= 0) {
            float growthTaxFactor = Math.max(0.0f, 50.0f - actualTaxation) / 50.0f;
            float growthRecFactor = Math.max(0.0f, 20.0f - actualConscription) / 20.0f;

            float discontent = Math.max(0.0f, (growthTaxFactor + (growthRecFactor * 0.5f)) + (effectiveSocialSecurity / 50.0f) - getPoliticsHappinessPenalty());
            if (discontent > 0) {


                // Growth tapers to zero as the population nears 5× its base. Above the cap
                // cPercent is negative and nothing grows.
                long baseCap = getBasePopulation() * 5L;

                float cPercent = (baseCap > 0) ? (1.0f - ((float) currentPopAbsolute / baseCap)) : 1.0f;
                if (cPercent > 0) {
                    float highPopPot = (currentPopAbsolute * 0.0001f) * discontent * elapsedDays;

                    float bonusPop = 2.0f * discontent * elapsedDays;

                    long calcGrowth = (long) (getTechnicalGrowthModifier() * highPopPot * cPercent) + (long) (getTechnicalGrowthModifier() * bonusPop * cPercent);



                    GameManager growthState = GameManager.getInstance();
                    if (growthState != null && growthState.gameDays < 1000) {
                        // During the first 1000 days growth is cut to 60%. The compound assignment
                        // truncates back to long.
                        calcGrowth *= 0.6f;
                    }

                    // A random chance of 1 person lets small or slow populations still grow.
                    if (calcGrowth < 1 && Math.random() < discontent * 0.1f * elapsedDays * cPercent)
                        calcGrowth = 1L;


                    // Growth is added to populationBonus, not to the base population.
                    populationBonus += calcGrowth;
                    lastNaturalGrowth = calcGrowth;
                } else {
                    lastNaturalGrowth = 0;
                }
            } else {
                lastNaturalGrowth = 0;
            }
        } else {
            lastNaturalGrowth = 0;
        }

        if (espionageNetwork != null && !espionageNetwork.isEmpty()) {
            java.util.Iterator<java.util.Map.Entry<String, Float>> it = espionageNetwork.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<String, Float> entry = it.next();
                // Intel decays by 0.05 per day, and entries are removed through the iterator once
                // they reach zero.
                float newVal = entry.getValue() - (elapsedDays * 0.05f);
                if (newVal <= 0) {
                    it.remove();
                } else {
                    entry.setValue(newVal);
                }
            }
        }

        // Add secondary goods consumption
        ammo = Math.max(0, ammo - getArmyResourceMaintenance("ammo") * gameDays);
        // The army's upkeep in secondary goods is charged for the whole period and never takes a
        // stock below zero.
        fuel = Math.max(0, fuel - getArmyResourceMaintenance("fuel") * gameDays);
        mechParts = Math.max(0, mechParts - getArmyResourceMaintenance("mechParts") * gameDays);
        steel = Math.max(0, steel - getArmyResourceMaintenance("steel") * gameDays);

    }

    // This file is an excerpt from a larger class. It holds the country's resource
    // fields, upgrade costs, military and economic calculations, and report building.
    // The members below are declared elsewhere in the class and used by this excerpt:
    //   private long applyCost(String s, int i, double d1, int i1)
    //   private String formatResLine(String s, long l1, long l2)
    //   public float getMilitaryAttack()
    //   public float getMilitaryDefense()
    //   public float getMilitaryEfficiency()
    //   public float getMilitaryQualityMultiplier()
    //   public float getMilitaryQualityRadiusMultiplier()
    //   public String getProductionBottlenecksReport()
    //   public float getProductionSpeedBonus()
    //   public int getShipQuality()
    //   public float getTechnicalGrowthModifier()
    //   public float getTerrainResourceMul(String s)
    //   public float getWorkerEfficiency()
    //   public boolean hasTech(String s)

    /**
     * A custom name, when set, replaces the base name everywhere this is used.
     */
    public String getDisplayName() { return customName != null ? customName : name; }

    
    public int getAiRelation(String countryName) {
        // A country with no recorded relation counts as 0. aiRelations itself must be non-null.
        Integer relation = aiRelations.get(countryName);
        return relation != null ? relation : 0;
    }

    public Map<String, Integer> getAiRelations() { return aiRelations; }

    public long getBasePopulation() {
        

        // Core territory counts fully and non-core territory counts 10%, truncated; non-core is
        // clamped at zero. Example: core 40, territory 60 gives (40 + 2) * 25 = 1050.
        long basePop = (long)((long)coreTerritorySize + (long)(Math.max(0, territorySize - coreTerritorySize) * 0.1)) * 25L;
        
        
        basePop = (long)(basePop * getTechnicalGrowthModifier());

        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.startYear < 1000) {
            // Compound division by a float goes through float and truncates back to long, e.g.
            // 1050 becomes 350. When no GameManager exists, no reduction applies.
            basePop /= 3.0f;
        }

        return basePop;
    }

    public int getAiEconomyLevel() { return aiEconomyLevel; }
    public int getAiMilitaryLevel() { return aiMilitaryLevel; }

    public float getCureProgress() {
        // The three cure contributions add up and are capped at full progress.
        return Math.min(1.0f, epidemicCureEconomy + epidemicCureDiplomacy + epidemicCureQuarantine);
    }

    public float getEffectiveCureSpeedMultiplier() {
        float cureSum = epidemicCureEconomy + epidemicCureDiplomacy;
        return Helpers.addWeighted(epidemicCureQuarantine, 0.5f, cureSum, 1.0f);
    }
    public float getGrowthModifier() { return growthModifier; }

    
    public float getAutoclickerSpeedModifier() {
        int level = Math.max(1, clickPowerLevel);
        
        // The step is 0.8/29, so level 1 gives 0.2 and level 30 reaches the 1.0 cap. The result
        // therefore ranges from 0.14 to 0.7.
        float mult = (level - 1) * 0.027586207f + 0.2f;
        return Math.min(1.0f, mult) * 0.7f; 
    }

    public long getClickGoldPower() {
        
        // Two gold per level: level 1 gives 2 and level 5 gives 10.
        float baseClick = (2L + (clickPowerLevel - 1) * 2L);
        float workerEff = getWorkerEfficiency();
        
        AiTimers timers = AiTimers.getInstance();
        float cooldownMult = timers.countingDown ? 0.5f : 1.0f;
        // Checked after countingDown so an active alert always wins and click gold drops to zero.
        if (timers.alertActive) cooldownMult = 0.0f;
        
        
        return (long)(baseClick * workerEff * cooldownMult);
    }

    public int getFinanceLevel() { return financeLevel; }
    public int getFortificationLevel() { return fortificationLevel; }
    public int getClickPowerLevel() { return clickPowerLevel; }
    public int getAutoIncomeLevel() { return autoIncomeLevel; }
    public int getCoalMineLevel() { return coalMineLevel; }
    public int getAluminumMineLevel() { return aluminumMineLevel; }
    public int getCopperMineLevel() { return copperMineLevel; }
    public int getBarracksLevel() { return barracksLevel; }
    public int getArtilleryFactoryLevel() { return artilleryFactoryLevel; }
    public int getAircraftFactoryLevel() { return aircraftFactoryLevel; }
    public int getDiplomatLevel() { return diplomatLevel; }
    public int getBaseStrength() { return baseStrength; }

    public long getAutoPlantUpgradeCost() { return applyCost("autoplant", 17136, 1.4, autoPlantLevel); }    
    public long getElectronicsPlantUpgradeCost() { return applyCost("electronicsplant", 14285, 1.4, electronicsPlantLevel); }
    
    public int getAutoPlantLevel() { return autoPlantLevel; }
    
    public int getElectronicsPlantLevel() { return electronicsPlantLevel; }
    public float getDiplomacyCostMultiplier() {
        
        // Tier 3 and any unlisted tier cost the standard 1.0.
        switch (powerTier) {
            case 1: return 0.5f;  
            case 2: return 0.75f; 
            case 4: return 1.5f;  
            case 5: return 3.0f;  
            default: return 1.0f;
        }
    }
    
    public long getFactoryUpgradeCost() { return applyCost("weaponsfactory", 5717, 1.36, weaponsFactoryLevel); }
    public long getBarracksUpgradeCost() { return applyCost("barracks", 2858, 1.36, barracksLevel); }
    public long getCoalUpgradeCost() { return applyCost("coalmine", 1526, 1.32, coalMineLevel); }
    public long getAluminumUpgradeCost() { return applyCost("aluminummine", 2664, 1.32, aluminumMineLevel); }
    public long getCopperUpgradeCost() { return applyCost("coppermine", 2664, 1.32, copperMineLevel); }
    public long getArtilleryFactoryUpgradeCost() { return applyCost("artilleryfactory", 8568, 1.4, artilleryFactoryLevel); }
    public long getAircraftFactoryUpgradeCost() { return applyCost("aircraftfactory", 22853, 1.4, aircraftFactoryLevel); }
    public long getFortificationUpgradeCost() { return applyCost("fortification", 5717, 1.36, fortificationLevel); }
    /**
     * These three pass level minus one, so their cost index is offset by one from the other
     * buildings.
     */
    public long getDiplomatUpgradeCost() { return applyCost("diplomat", 1332, 1.32, diplomatLevel - 1); }
    public long getFinanceUpgradeCost() { return applyCost("finance", 2290, 1.28, financeLevel - 1); }
    public long getClickUpgradeCost() { return applyCost("clickpower", 288, 1.28, clickPowerLevel - 1); }
    
    
    public long getGold() { return gold; }
    public long getCoal() { return coal; }
    public long getAluminum() { return aluminum; }
    public long getCopper() { return copper; }
    public long getFuel() { return fuel; }
    public long getAmmo() { return ammo; }
    public long getElectronics() { return electronics; }
    public long getConsumerGoods() { return consumerGoods; }
    public long getArmyResourceMaintenance(String res) {
        // Finance level 0 gives 0.5, which doubles upkeep; level 1 gives 1.0; each further level
        // lowers it.
        double fm = 0.5 + financeLevel * 0.5;
        double shipFactor = 1.0;

        
            float ms = actualMilitarySpending;
            // Spending curve that is continuous at 50: 0 gives 0, 50 gives 1.0, 75 gives 0.25 * 23
            // + 1 = 6.75, and 100 gives 24.
            if (ms <= 50f) {
                
                shipFactor = ms / 50.0;
            } else {
                
                double over = (ms - 50.0) / 50.0;
                shipFactor = over * over * 23.0 + 1.0;
            }
        

        switch (res) {
            // Example: 20000 infantry and 1000 artillery at finance 1 and spending 50 give 2 + 0.5
            // = 2.5, truncated to 2.
            case "ammo": return (long)((infantry / 10000.0 + artillery / 2000.0) / fm * shipFactor);
            case "fuel": return (long)((tanks / 1000.0 + aircraft / 500.0 + ships / 100.0) / fm * shipFactor);
            case "steel": return (long)((ships / 100.0) / fm * shipFactor);
            case "mechParts": return (long)((tanks / 2000.0 + aircraft / 1000.0 + ships / 200.0) / fm * shipFactor);
            default: return 0;
        }
    }
    
    public double getArmyMaintenanceCost() {
        double userCosts = (infantry / 3000.0) + (artillery / 300.0) + (tanks / 90.0) + (aircraft / 60.0) + (ships / 6.0);
        double factor = 0.5 + (financeLevel * 0.5);
        // Nuclear spending of 50 leaves the per-warhead upkeep of 8 unchanged.
        double nukeSpendMul = actualNuclearSpending / 50.0;
        userCosts += nuclearWeapons * 8.0 * nukeSpendMul; 
        
        double base = 3.0 * userCosts / factor;
        // Each full point of exhaustion adds 400% upkeep, e.g. 0.5 triples it.
        double warEx = 1.0 + (this.warExhaustion * 4.0);
        double armySpendMul = 1.0;
        
            float ms = actualMilitarySpending;
            if (ms <= 50f) {
                
                // Same spending curve as in getArmyResourceMaintenance; keep the two in step.
                armySpendMul = ms / 50.0;
            } else {
                
                double over = (ms - 50.0) / 50.0;
                armySpendMul = over * over * 23.0 + 1.0;
            }
            
        

        double techArmyCostMul = 1.0;
        // The first tech sets 0.92 rather than subtracting, and the rest subtract from the current
        // value. With all eight the result is 0.16, and it never goes below 0.1.
        if (hasTech("tech_flintlock_muskets")) techArmyCostMul = 0.92;
        if (hasTech("tech_military_drill")) techArmyCostMul -= 0.06;
        if (hasTech("tech_pike_and_shot")) techArmyCostMul -= 0.05;
        if (hasTech("tech_radio_communication")) techArmyCostMul -= 0.12;
        if (hasTech("tech_radar")) techArmyCostMul -= 0.10;
        if (hasTech("tech_blitzkrieg")) techArmyCostMul -= 0.08;
        if (hasTech("tech_precision_guided")) techArmyCostMul -= 0.20;
        if (hasTech("tech_cyber_warfare")) techArmyCostMul -= 0.15;
        techArmyCostMul = Math.max(0.1, techArmyCostMul);

        // The product is clamped at zero before the tech multiplier, so negative unit counts
        // cannot yield a negative cost.
        return Math.max(0.0, base * warEx * armySpendMul) * techArmyCostMul;
    }

    public float getCombatPowerMultiplier() {
        // Before year 1500 units are weighted differently
        boolean earlyEra = GameManager.getInstance().startYear < 1500;
        float unitScore;
        if (earlyEra) {
            unitScore = infantry / 1000.0f + artillery / 120.0f + tanks / 66.6f + aircraft / 100.0f
                    + ships * getShipQuality() * 0.1f;
        } else {
            unitScore = infantry / 1000.0f + artillery / 60.0f + tanks / 5.0f + aircraft / 5.0f
                    + ships * getShipQuality();
        }
        // This is the result when the unit score is zero or negative; level 1 gives 0.05.
        float strength = (clickPowerLevel - 1) * 0.03f + 0.05f;
        if (unitScore > 0.0f) {
            float divisor = unitScore + 1.0f;
            // Shares are measured against unitScore + 1, and negative counts are clamped to zero.
            float artilleryShare = Math.max(0L, artillery) / (earlyEra ? 20.0f : 10.0f) / divisor;
            float tankShare = Math.max(0L, tanks) / (earlyEra ? 26.6f : 2.0f) / divisor;
            float aircraftShare = Math.max(0L, aircraft) / (earlyEra ? 40.0f : 2.0f) / divisor;
            // Combined-arms bonus for each unit type with a meaningful share
            float synergy = artilleryShare > 0.05f ? 1.15f : 1.0f;
            if (tankShare > 0.05f) synergy += 0.2f;
            if (aircraftShare > 0.05f) synergy += 0.2f;
            strength = Helpers.combineFactors((float) Math.sqrt(unitScore), 0.25f, synergy, strength);
        }
        // A non-negative score is clamped to [0.05, 1]. A negative score shrinks toward a 0.001
        // floor, e.g. -1 gives 0.05 / 3, about 0.017.
        float scaled = strength * (unitScore >= 0.0f ? Math.max(0.05f, Math.min(1.0f, unitScore))
                : Math.max(0.001f, 0.05f / (Math.abs(unitScore) * 2.0f + 1.0f)));
        float radiusMultiplier = getMilitaryQualityRadiusMultiplier();
        float exhausted = Helpers.applyPenalty(warExhaustion, 0.2f, 1.0f, scaled);
        float efficiency = getMilitaryEfficiency() * exhausted * radiusMultiplier;
        return getMilitaryAttack() * efficiency;
    }

    public float getDefenseMultiplier() {
        // Each fortification level adds 15%, so level 4 gives 1.6.
        return fortificationLevel * 0.15f + 1.0f;
    }

    public float getDefenseResistance() {
        float fortification = fortificationLevel * 0.15f + 1.0f;
        float armyFactor = 1.0f;
        float unitScore;
        if (GameManager.getInstance().startYear < 1500) {
            unitScore = infantry / 600.0f + artillery / 50.0f + tanks / 75.0f + aircraft / 150.0f;
        } else {
            unitScore = infantry / 600.0f + artillery / 25.0f + tanks / 20.0f + aircraft / 15.0f;
        }
        if (unitScore > 0.0f) {
            // Square-root scaling: a unit score of 16 gives 1.0 before efficiency and quality.
            float base = (float) Math.sqrt(unitScore) * 0.25f;
            float efficient = getMilitaryEfficiency() * base;
            armyFactor = 1.0f + getMilitaryQualityMultiplier() * efficient;
        } else if (unitScore < 0.0f) {
            // A negative unit score weakens defense, e.g. -1 gives 1/3, and never goes below 0.1.
            armyFactor = Math.max(0.1f, 1.0f / (Math.abs(unitScore) * 2.0f + 1.0f));
        }
        float combined = fortification * armyFactor;
        // Resistance is capped at 3.5 regardless of fortification and army.
        return Math.min(3.5f, getMilitaryDefense() * combined);
    }

    public long getArtillery() { return artillery; }
    public long getAircraft() { return aircraft; }
    
    public long getGoldIncome() { return baseGoldIncome; }
    public long getCoalIncome() { return baseCoalIncome; }
    public long getAluminumIncome() { return baseAluminumIncome; }
    public long getBaseManpowerIncome() { return baseManpowerIncome; }
    public long getCopperIncome() { return baseCopperIncome; }
    public long getDiplomacyPoints() { return diplomacyPoints; }
    public int getGoldTributePercent() { return goldTributePercent; }
    public String getAllyOfCountryName() { return allyOfCountryName; }
    
    public String getColorHex() { return colorHex; }

    public String getAllianceLeaderName() {
        if (!this.isAlly) return null;

        // An ally with a named leader reports that leader. An ally without one is the leader
        // itself, and a non-ally has none.
        if (this.allyOfCountryName != null) {
 return allyOfCountryName;
}

        
 return this.name;
}

    
    
    
    public int getAllianceSubsidiesPercent() {
        return allianceSubsidiesPercent;
    }

    public float getEspionageLevelFrom(String playerName) {
        // The map is recreated when null so the lookup always receives a map.
        if (espionageNetwork == null) espionageNetwork = new HashMap<>();
        return (Float) ResourceMaps.getFloatAmount(playerName, espionageNetwork);
    }

    public long getDynamicGoldIncomePerSec() {
        // goldHistory is transient, so it can be null on an instance restored without running
        // field initializers. In that case the last net income is returned instead of an average.
        if (goldHistory == null) return lastNetGoldIncome;
        long sum = 0;
        // This reads exactly five slots, so the array must keep at least length 5. Integer
        // division truncates, e.g. 10,10,10,10,11 sums to 51 and averages to 10.
        for (int i = 0; i < 5; i++) sum += goldHistory[i];
        return sum / 5L;
    }    
public long getEstimatedResourceProduction(String res) {
        
        float speedBonus = getProductionSpeedBonus();
        
        switch (res) {
            case "iron": return (long)((baseIronIncome * speedBonus) * getTerrainResourceMul("iron"));
            case "coal": return (long)((baseCoalIncome * speedBonus) * getTerrainResourceMul("coal"));
            case "oil": return (long)((baseOilIncome * speedBonus) * getTerrainResourceMul("oil"));
            case "aluminum": return (long)((baseAluminumIncome * speedBonus) * getTerrainResourceMul("aluminum"));
            case "copper": return (long)((baseCopperIncome * speedBonus) * getTerrainResourceMul("copper"));
            case "uranium": return (long)((baseUraniumIncome * speedBonus) * getTerrainResourceMul("uranium"));
            // Timber is looked up under the terrain key "wood", not "timber".
            case "timber": return (long)((baseTimberIncome * speedBonus) * getTerrainResourceMul("wood"));
            case "rubber": return (long)((baseRubberIncome * speedBonus) * getTerrainResourceMul("rubber"));
            default: return 0;
        }
    }

    // Builds the sectioned resource overview; each line is prefixed with an icon tag.
    public String getAllResourcesReport() {
        StringBuilder builder = new StringBuilder("--- [ ");
        // The opening "--- [ " and the suffix passed here belong together: the suffix closes the
        // first header and opens the first "[I:" icon tag. Each later line opens its own "[I:"
        // tag, and each section header ends with "\n[I:", so reordering the appends breaks the
        // tags.
        Helpers.appendLocalized("upg_infra", " ] ---\n[I:", builder);
        return builder.append(GameImages.ironIcon).append("] ").append(formatResLine("res_iron", iron, lastIronDelta))
                .append("[I:").append(GameImages.coalIcon).append("] ").append(formatResLine("res_coal", coal, lastCoalDelta))
                .append("[I:").append(GameImages.oilIcon).append("] ").append(formatResLine("res_oil", oil, lastOilDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_wood", timber, lastTimberDelta))
                .append("[I:").append(GameImages.rubberIcon).append("] ").append(formatResLine("res_rubber", rubber, lastRubberDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_aluminum", aluminum, lastAluminumDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_copper", copper, lastCopperDelta))
                .append("[I:").append(GameImages.uraniumIcon).append("] ").append(formatResLine("res_uranium", uranium, lastUraniumDelta))
                .append("\n--- [ ").append(LanguageManager.get("ingame_tab_trade")).append(" ] ---\n[I:")
                .append(GameImages.defaultIcon).append("] ").append(formatResLine("res_steel", steel, lastSteelDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_fuel", fuel, lastFuelDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_ammo", ammo, lastAmmoDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_parts", mechParts, lastMechPartsDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_electronics", electronics, lastElectronicsDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_trucks", trucks, lastTrucksDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_consumer_goods", consumerGoods, lastConsumerGoodsDelta))
                .append("\n--- [ ").append(LanguageManager.get("upg_mil")).append(" ] ---\n[I:")
                .append(GameImages.infantryIcon).append("] ").append(formatResLine("res_infantry", infantry, lastInfantryDelta))
                .append("[I:").append(GameImages.artilleryIcon).append("] ").append(formatResLine("res_artillery", artillery, lastArtilleryDelta))
                .append("[I:").append(GameImages.tanksIcon).append("] ").append(formatResLine("res_tanks", tanks, lastTanksDelta))
                .append("[I:").append(GameImages.aircraftIcon).append("] ").append(formatResLine("res_aircraft", aircraft, lastAircraftDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_ships", ships, lastShipsDelta))
                .append("[I:").append(GameImages.nukesIcon).append("] ").append(formatResLine("res_nukes", nuclearWeapons, lastNukesDelta))
                .append(getProductionBottlenecksReport()).toString();
    }

    public long getIron() {
        return iron;
    }


    public long getManpower() {
        return manpower;
    }

    public long getInfantry() {
        return infantry;
    }

    public int getInfluence(String otherTag) {
        // An unknown tag gives 0 influence. influenceMap itself must be set before this is called.
        Integer influence = influenceMap.get(otherTag);
        return influence != null ? influence : 0;
    }

    public long getIronIncome() { return baseIronIncome; }

    public long getMechParts() { return mechParts; }

    /**
     * Weighted army size: infantry 1.2, aircraft 2.4, tanks 6, artillery 12, ships 240 per unit,
     * with negative counts treated as 0. For example, 100 infantry, 2 artillery and 1 ship give
     * 120 + 24 + 240 = 384. Sums are built in float before truncation, so very large armies lose
     * precision.
     */
    public long getMilitaryCount() {
        float pts = (Math.max(0, infantry) * 1.2f) +
                (Math.max(0, artillery) * 12L) +
                (Math.max(0, tanks) * 6L);
        return (long) (Math.max(0, aircraft) * 2.4f + pts + Math.max(0, ships) * 240L);
    }

    // Локализация
    public String getLocalizedName() {
        // Если задано собственное имя - используем его
        String customName = this.customName;
        if (customName != null) {
            return customName;
        }

        String countryTag = getTag();
        GovernmentForm currentForm = this.currentForm;
        LanguageManager languageManager = LanguageManager.instance;
        // A null tag yields "Unknown" even when a government form is set; only customName takes
        // precedence over it.
        if (countryTag == null) return "Unknown";

        String upperTag = countryTag.toUpperCase();
        ConcurrentHashMap countryNames = LanguageManager.scenarioCountryNames;
        if (currentForm != null) {
            // Суффиксы имени для формы правления, в порядке приоритета
            ArrayList<String> suffixes = new ArrayList<>();
            String formName = currentForm.name().toUpperCase();
            String regimeName = currentForm.regime.name().toUpperCase();
            switch (formName) {
                case "DIRECT_DEMOCRACY":
                    suffixes.add("_D");
                    break;
                case "REBELS":
                case "AUTOCRACY":
                    suffixes.add("_F");
                    break;
                case "TRIBAL":
                    suffixes.add("_T");
                    break;
                case "ABSOLUTE_MONARCHY":
                    suffixes.add("_M");
                    break;
                case "THEOCRACY":
                    suffixes.add("_Y");
                    suffixes.add("_M");
                    break;
                case "MIXED_REPUBLIC":
                    suffixes.add("_Q");
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "PARLIAMENTARY_REPUBLIC":
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "DICTATORSHIP_OF_PROLETARIAT":
                    suffixes.add("_C");
                    break;
                case "HORDE":
                    suffixes.add("_H");
                    break;
                case "CONSTITUTIONAL_MONARCHY":
                    suffixes.add("_N");
                    suffixes.add("_M");
                    break;
                case "PRESIDENTIAL_REPUBLIC":
                    suffixes.add("_I");
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "OLIGARCHY":
                    suffixes.add("_O");
                    suffixes.add("_M");
                    break;
                case "ANARCHISM":
                    suffixes.add("_A");
                    break;
                case "BONAPARTISM":
                    suffixes.add("_B");
                    suffixes.add("_M");
                    break;
                case "CITY_STATE":
                    suffixes.add("_D");
                    suffixes.add("_R");
                    break;
                case "TECHNOCRACY":
                    suffixes.add("_55TECHNOCRACY");
                    suffixes.add("_D");
                    break;
                case "ELECTIVE_MONARCHY":
                    suffixes.add("_E");
                    suffixes.add("_M");
                    break;
                default:
                    break;
            }
            // The generic "_<FORM>" and "_<REGIME>" suffixes come after the form-specific codes,
            // so a specific code wins whenever both keys exist.
            suffixes.add("_" + formName);
            suffixes.add("_" + regimeName);

            // Сначала ищем готовое имя по тегу с суффиксом
            for (String suffix : suffixes) {
                String nameKey = upperTag + suffix;
                if (countryNames.containsKey(nameKey)) {
                    return (String) countryNames.get(nameKey);
                }
            }
            // Затем ключ локализации "country_<TAG><суффикс>"
            for (String suffix : suffixes) {
                String localeKey = StringConcat.concat("country_", upperTag, suffix);
                if (LanguageManager.hasString(localeKey)) {
                    return LanguageManager.getString(localeKey);
                }
            }
        }

        // Without a form-specific hit, the bare tag is tried before the language fallback.
        if (countryNames.containsKey(upperTag)) {
            return (String) countryNames.get(upperTag);
        }
        return LanguageManager.getCountryName(countryTag);
}
    public int getLightIndustryLevel() { return lightIndustryLevel; }
    public int getMechBarracksLevel() { return mechBarracksLevel; }
    public int getMaxBuildingLevel() {
        // Уровень зданий не ограничен
        return Integer.MAX_VALUE;
    }
    /**
     * The income upgrade is indexed by autoIncomeLevel - 1 while the other buildings use their raw
     * level; keep that offset if the starting level changes.
     */
    public long getIncomeUpgradeCost() { return applyCost("autoincome", 576,  1.28, autoIncomeLevel - 1); }
    public long getIronUpgradeCost() { return applyCost("ironmine", 1332,  1.32, ironMineLevel); }
    public long getMunitionsUpgradeCost() { return applyCost("munitionsfactory", 5717,  1.36, munitionsFactoryLevel); }
    public long getLightIndustryUpgradeCost() { return applyCost("lightindustry", 8568,  1.40, lightIndustryLevel); }
    public long getMechBarracksUpgradeCost() { return applyCost("mechbarracks", 19044,  1.40, mechBarracksLevel); }

    public long getMaxShips() {
        // Four ships per power tier, but at least 1, even at tier 0 or below. For example, tier 3
        // allows 12.
        return Math.max(1, powerTier * 4L);
    }

    public double getManagementCost() {
        int territorySize = this.territorySize;
        // A country with no territory pays no management cost, before any tech factor is applied.
        if (territorySize <= 0) return 0;
        // Базовая ставка растёт линейно с размером территории.
        // Уровень Финансов снижает базовую стоимость бюрократии.
        double base = Math.max(0.0, territorySize / 64.525 / Math.max(0.1, this.financeLevel * 0.5 + 0.5));


        // === БОНУСЫ ОТ ТЕХНОЛОГИЙ ===
        double costFactor;

        // Кодекс законов (-5% бюрократии)
        if (hasTech("tech_code_of_laws")) {
            costFactor = 0.95;
        } else {
            costFactor = 1.0;
        }

        // Система дорог (-5% бюрократии)
        if (hasTech("tech_road_building")) {
            costFactor -= 0.05;
        }

        // Феодализм (-8% бюрократии)
        if (hasTech("tech_feudalism")) {
            costFactor -= 0.08;
        }

        // Каноническое право (-5% бюрократии)
        if (hasTech("tech_canon_law")) {
            costFactor -= 0.05;
        }

        // Меркантилизм (-10% бюрократии)
        if (hasTech("tech_mercantilism")) {
            costFactor -= 0.1;
        }

        // Конституция (-8% бюрократии)
        if (hasTech("tech_constitution")) {
            costFactor -= 0.08;
        }

        // Колониальная администрация (-8% бюрократии)
        if (hasTech("tech_colonial_administration")) {
            costFactor -= 0.08;
        }

        // Индустриальное планирование (-8% бюрократии)
        if (hasTech("tech_industrial_planning")) {
            costFactor -= 0.08;
        }

        // Глобализация (-15% бюрократии)
        if (hasTech("tech_globalization")) {
            costFactor -= 0.15;
        }

        // Цифровое правительство (-15% бюрократии)
        if (hasTech("tech_digital_government")) {
            costFactor -= 0.15;
        }

        // ИИ-управление (-20% бюрократии)
        if (hasTech("tech_ai_governance")) {
            costFactor -= 0.2;
        }

        // Множитель не ниже 0.1 (защита от нулевой бюрократии)
        return Math.max(0.1, costFactor) * base;
    }

    public String getIncomeReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("--- [ ");
        LocalizedText.appendLocalized("upg_eco", " ] ---\n", sb);

        // Gross here excludes the tax share, so the gross and tax lines add back up to
        // lastGrossGold. For example, 2,000,000 workers at 50% taxation give 2,000,000 * 50 *
        // 0.00001 = 1000 tax. The result is clamped at 0 so the line never shows "+-".
        long grossIncome = (lastGrossGold - (long)(getWorkersCount() * actualTaxation * 0.00001f));
        if (grossIncome < 0) grossIncome = 0;
        sb.append(LanguageManager.getString("res_gold")).append(" ").append(LanguageManager.getString("ingame_inc")).append(": +").append(Ui.formatNumber(grossIncome)).append("\n");

        long taxIncome = (long)(getWorkersCount() * actualTaxation * 0.00001f);
        if (taxIncome > 0)
                sb.append(LanguageManager.getString("dip_taxation")).append(": +").append(Ui.formatNumber(taxIncome)).append("\n");

        if (tradeGoldIncome > 0) {
            LocalizedText.appendLocalized("ingame_tab_trade", ": +", sb);
            sb.append(Ui.formatNumber(tradeGoldIncome)).append("\n");
        }
        if (tributeGoldReceived > 0) {
            LocalizedText.appendLocalized("dip_puppet", ": +", sb);
            sb.append(Ui.formatNumber(tributeGoldReceived)).append("\n");
        }
        if (allianceSubsidyReceived > 0)
            sb.append(LanguageManager.getString("alliance_subsidies_desc").replace(": {0}%", "")).append(": +").append(Ui.formatNumber(allianceSubsidyReceived)).append("\n");

        sb.append("\n--- [ ").append(LanguageManager.getString("upg_pol")).append(" ] ---\n\n");
        // Management is printed as an absolute value after a fixed "-", so the sign stored in
        // lastMgmtCost does not matter here.
        sb.append(LanguageManager.getString("st_management")).append(": -").append(Ui.formatNumber(Math.abs(lastMgmtCost))).append("\n");
        sb.append(LanguageManager.getString("upg_mil")).append(": -").append(Ui.formatNumber(lastArmyCost)).append("\n");
        if (tributeGoldPaid > 0) {
            LocalizedText.appendLocalized("dip_puppet", ": -", sb);
            sb.append(Ui.formatNumber(tributeGoldPaid)).append("\n");
        }
        if (allianceSubsidyPaid > 0)
            sb.append(LanguageManager.getString("alliance_subsidies_desc").replace(": {0}%", "")).append(": -").append(Ui.formatNumber(allianceSubsidyPaid)).append("\n");

        // Затраты на соцзащиту
        if (lastSocialSecurityCost > 0) {
            LocalizedText.appendLocalized("cgsdiplomacymenu_socialsecuritylabel", ": -", sb);
            sb.append(Ui.formatNumber(lastSocialSecurityCost)).append("\n");
        }
        // Вклад на науку
        if (lastScienceCost > 0) {
            LocalizedText.appendLocalized("cgsdiplomacymenu_sciencelabel", ": -", sb);
            sb.append(Ui.formatNumber(lastScienceCost)).append("\n");
        }

        // Импортный рынок товаров
        if (lastMarketImportCost > 0)
            sb.append(LanguageManager.getString("ingame_tab_trade") + " " + LanguageManager.getString("ui_bracket_imports"))
              .append(": -").append(Ui.formatNumber(lastMarketImportCost)).append("\n");

        // Затраты на эпидемию: ежедневные потери плюс стоимость лечения
        if (hasEpidemic) {
            // Cure cost is population * 0.005 * epidemicCureEconomy, with population floored at
            // 10,000. For example, 1,000,000 people at 0.2 cost 1000; any population below 10,000
            // is charged as 10,000.
            long cureCost = (long)(Math.max(10000L, getTotalPopulation()) * 0.005 * epidemicCureEconomy);
            long total = epidemicDailyGoldDrain + cureCost;
            if (total > 0)
                sb.append(LanguageManager.getString("ingame_epidemic_title")).append(": -").append(Ui.formatNumber(total)).append("\n");
        }

        int workerEff = (int)(getWorkerEfficiency() * 100f);
        sb.append("\n").append(LanguageManager.getString("dip_workers")).append(": ").append(workerEff).append("%\n");

        if (warExhaustion > 0.01f) {
            // The multiplier shown is 1 + 4 * exhaustion, truncated to an int, so 0.3 exhaustion
            // displays as "x2" rather than 2.2. Exhaustion at or below 0.01 is not shown at all.
            sb.append(LanguageManager.getString("war_exhaustion")).append(": ").append((int)(warExhaustion * 100)).append("% (x").append((int)(1.0 + warExhaustion * 4.0)).append(" ").append(LanguageManager.getString("upg_mil")).append(")\n");
        }

        long dynGoldPerSec = getDynamicGoldIncomePerSec();
        sb.append("\n").append(LanguageManager.getString("ingame_tt_income")).append(": ");
        // Negative rates carry their own minus sign from formatNumber, so "+" is added only for
        // zero and positive values.
        if (dynGoldPerSec >= 0) {
            sb.append("+").append(Ui.formatNumber(dynGoldPerSec)).append("/s");
        } else {
            sb.append(Ui.formatNumber(dynGoldPerSec)).append("/s");
        }
        return sb.toString();
    }


    public String getManpowerReport() {
        StringBuilder sb = new StringBuilder();
        long totalPop = getTotalPopulation();
        // Clamped to 1 so the worker percentage below never divides by zero.
        if (totalPop <= 0) totalPop = 1;
        long workers = getWorkersCount();
        long military = getMilitaryCount();

        sb.append("--- [ ").append(LanguageManager.getString("dip_population")).append(" ] ---\n");
        sb.append(LanguageManager.getString("dip_total_pop")).append(": ").append(Ui.formatNumber(totalPop)).append("\n");
        sb.append(LanguageManager.getString("growth_modifier")).append(": ").append((int)(growthModifier * 100)).append("%\n");
        long estimatedGrowth = 0;
        // Casualties feed back as 1% of the total per day, at least 1 once there are any. For
        // example, 250 casualties give 2, because 2.5 is truncated.
        double baseRate = totalCasualties > 0 ? Math.max(1L, (long)(totalCasualties * 0.01f)) : 0;
        estimatedGrowth += baseRate;

        // Happiness growth is estimated only in low war exhaustion (below 0.2) and for populations
        // above 100.
        if (warExhaustion < 0.2f && totalPop > 100) {
            float happiness = 0f;
            // Each factor only adds when below its threshold. For example, taxation 30 gives 0.4,
            // conscription 10 gives 0.25 and social security 20 gives 0.4, for 1.05 before the
            // politics penalty.
            if (actualTaxation < 50f) happiness += (50f - actualTaxation) / 50f;
            if (actualConscription < 20f) happiness += (20f - actualConscription) / 20f * 0.5f;
            happiness += actualSocialSecurity / 50f;
            happiness -= getPoliticsHappinessPenalty();
            if (happiness > 0) {
                // Growth is population * 0.0005 * happiness plus happiness * 10, at least 1. For
                // example, 1,000,000 people at 1.0 happiness give 500 + 10 = 510.
                long happinessRate = (long)(totalPop * 0.0005f * happiness) + (long)(happiness * 10.0f);
                estimatedGrowth += Math.max(1L, happinessRate);
            }
        }
        sb.append(LanguageManager.getString("dip_pop_growth")).append(": +").append(Ui.formatNumber(estimatedGrowth)).append("/").append(LanguageManager.getString("day")).append("\n");
        sb.append("\n[I:").append(GameImages.statWorker).append("] ").append(LanguageManager.getString("dip_workers")).append(": ").append((int)((float)workers / totalPop * 100)).append("%\n");
        sb.append(LanguageManager.getString("dip_efficiency")).append(": ").append((int)(getWorkerEfficiency() * 100)).append("%\n");

        // 4. Служилые
        sb.append("\n[I:").append(GameImages.iconManpower).append("] ").append(LanguageManager.getString("dip_soldiers_active")).append(": ").append(Ui.formatNumber(military)).append("\n");
        sb.append(LanguageManager.getString("dip_soldiers_reserve")).append(": ").append(Ui.formatNumber(manpower));

        long maxReserve = (long)((actualConscription / 100f) * totalPop);
        long availableReserve = Math.max(0, maxReserve - military);

        // Изменение резерва за последний день
        if (actualConscription >= 0.5f) {
            // The colour tags are closed by the trailing "[]" on the next line. Negative values
            // get no explicit "-" because formatNumber already prints one.
            String deltaColor = lastManpowerDelta > 0 ? "[#44FF44]+" : (lastManpowerDelta < 0 ? "[#FF4444]" : "[]");
            sb.append(" (").append(deltaColor).append(Ui.formatNumber(lastManpowerDelta)).append("/").append(LanguageManager.getString("day")).append("[])\n");
            // Прирост резерва
            float unemploymentFactor = Math.max(0.1f, (1.5f - (actualTaxation / 100f)));

            // Эффективность рабочих
            float finalWorkerEff = getWorkerEfficiency() * getProductionSpeedBonus();

            double militaryDrain = baseManpowerIncome * finalWorkerEff * unemploymentFactor * 0.06f;
            double peacetimeBonus = (maxReserve * 0.002f) * unemploymentFactor;
            // Shows the larger of the worker-based drain and 0.2% of the maximum reserve, never
            // less than 1.
            long recruitmentGrowth = (long)Math.max(militaryDrain, peacetimeBonus);
            if (recruitmentGrowth < 1) recruitmentGrowth = 1;

            // Reserve capacity is the conscription share of population minus the active army, and
            // it is never negative. Once manpower reaches it, the growth line is replaced by the
            // maximum note.
            if (manpower >= availableReserve) {
                sb.append(" (").append(LanguageManager.getString("dip_reserve_max")).append(")\n");
            } else {
                sb.append("\n").append(LanguageManager.getString("dip_reserve_growth")).append(": +").append(Ui.formatNumber(recruitmentGrowth)).append("/").append(LanguageManager.getString("day")).append("\n");
            }
        } else {
            sb.append("\n");
        }

// 5. Рекруты
        sb.append(LanguageManager.getString("dip_conscription")).append(": ").append((int)actualConscription).append("%\n");

// 6. Эффективность армии
        sb.append("\n--- [ ").append(LanguageManager.getString("dip_military_needs")).append(" ] ---\n");
        sb.append(LanguageManager.getString("dip_efficiency")).append(": ");

        return StringConcat.appendAndBuild(sb, (int)(getMilitaryEfficiency() * 100), "%\n");
    }

    public float getMilitarySpendingProductionMul() {
        float m = this.actualMilitarySpending;
        // Spending up to 15% yields 0, then rises linearly to 1 at 50% and stays at 1 above that.
        // For example, 32.5% gives 0.5.
        if (m < 1f)  return 0f;     // нет военных расходов
        if (m <= 15f) return 0f;    // 1-15%: множитель 0
        if (m <= 50f) return (m - 15f) / 35f;  // 15-50%: линейный рост
        return 1f;                   // >50%: полная производительность
    }

    /** Множитель качества армии от военных расходов. 0 при нулевых расходах. */
    public float getMilitaryQualityMultiplier() {
        float m = this.actualMilitarySpending;

        // Below 50% this is spending / 50, so 25% gives 0.5. Negative spending would give a
        // negative multiplier.
        if (m <= 50f) {
            // 0–50%: линейный рост от 0 до 1.0
            return  (m / 50f);
        } else {
            return (m - 50f) / 50f + 1.0f;
        }
    }

    /**
     * Множитель радиуса от военных расходов.
     * 0–50%: квадратичный рост от 0 до 1.0.
     * 50–100%: линейный рост от 1.0 до 1.7.
     */
    public float getMilitaryQualityRadiusMultiplier() {
        float m = this.actualMilitarySpending;
        // Both branches give 1.0 at exactly 50%, so the curve is continuous. For example, 25%
        // gives 0.25 and 75% gives 1.35.
        if (m <= 50f) {
            float t = m / 50f;        // 0..1
            return t * t;             // квадратично: 0 -> 1.0
        } else {
            float t = (m - 50f) / 50f; // 0..1
            return t * 0.7f + 1.0f;    // линейно: 1.0 -> 1.7
        }
    }

    public float getMilitaryAttack() {
        // Bonuses are additive on top of 1.0. With every listed tech, attack reaches 1.745.
        float attack;
        if (hasTech("tech_archery")) {
            attack = 1.02f;
        } else {
            attack = 1.0f;
        }
        if (hasTech("tech_bronze_working")) {
            attack += 0.02f;
        }
        if (hasTech("tech_military_tactics")) {
            attack += 0.02f;
        }
        if (hasTech("tech_basic_arms")) {
            attack += 0.035f;
        }
        if (hasTech("tech_gunpowder")) {
            attack += 0.035f;
        }
        if (hasTech("tech_heavy_cavalry")) {
            attack += 0.035f;
        }
        if (hasTech("tech_artillery")) {
            attack += 0.045f;
        }
        if (hasTech("tech_flintlock_muskets")) {
            attack += 0.045f;
        }
        if (hasTech("tech_musketeer_corps")) {
            attack += 0.045f;
        }
        if (hasTech("tech_armor")) {
            attack += 0.055f;
        }
        if (hasTech("tech_aviation")) {
            attack += 0.055f;
        }
        if (hasTech("tech_blitzkrieg")) {
            attack += 0.055f;
        }
        if (hasTech("tech_precision_guided")) {
            attack += 0.07f;
        }
        if (hasTech("tech_stealth_technology")) {
            attack += 0.07f;
        }
        if (hasTech("tech_drone_warfare")) {
            attack += 0.07f;
        }
        if (hasTech("tech_orbital_weapons")) {
            attack += 0.07f;
        }
        return attack;
    }

    public float getMilitaryDefense() {
        // Additive like attack. With every listed tech, defense reaches 1.695.
        float defense;
        if (hasTech("tech_spearmen")) {
            defense = 1.02f;
        } else {
            defense = 1.0f;
        }
        if (hasTech("tech_shield_wall")) {
            defense += 0.02f;
        }
        if (hasTech("tech_bronze_working")) {
            defense += 0.02f;
        }
        if (hasTech("tech_military_tactics")) {
            defense += 0.02f;
        }
        if (hasTech("tech_castle_defense")) {
            defense += 0.035f;
        }
        if (hasTech("tech_crossbow")) {
            defense += 0.035f;
        }
        if (hasTech("tech_basic_arms")) {
            defense += 0.035f;
        }
        if (hasTech("tech_fortification_engineering")) {
            defense += 0.045f;
        }
        if (hasTech("tech_flintlock_muskets")) {
            defense += 0.045f;
        }
        if (hasTech("tech_pike_and_shot")) {
            defense += 0.045f;
        }
        if (hasTech("tech_radar")) {
            defense += 0.055f;
        }
        if (hasTech("tech_trench_warfare")) {
            defense += 0.055f;
        }
        if (hasTech("tech_armor")) {
            defense += 0.055f;
        }
        if (hasTech("tech_cyber_warfare")) {
            defense += 0.07f;
        }
        if (hasTech("tech_precision_guided")) {
            defense += 0.07f;
        }
        if (hasTech("tech_stealth_technology")) {
            defense += 0.07f;
        }
        return defense;
    }

    // Отношение допустимого числа солдат (по рекрутам) к текущей армии, от 0.2 до 1.0
    public float getMilitaryEfficiency() {
        // The session flag forces full efficiency only for the player's own country; AI countries
        // still use the formula.
        if (GameSession.getCurrent() != null && GameSession.getCurrent().fullMilitaryEfficiency && isPlayerCountry()) {
            return 1.0f;
        }
        // Uses the same weights as getMilitaryCount but without clamping negative counts; keep the
        // weights of the two in step.
        float pts = infantry * 1.2f + artillery * 12L + tanks * 6L;
        long armySize = (long) (aircraft * 2.4f + pts + ships * 240L);
        // An empty army gets 0.15, which is below the 0.2 floor that every nonempty army gets.
        if (armySize <= 0) {
            return 0.15f;
        }
        float totalPop = getTotalPopulation();
        long allowedSoldiers = (long) (actualConscription / 100f * totalPop);
        if (allowedSoldiers <= 0) {
            return 0.2f;
        }
        // Allowed soldiers divided by army size, clamped to 0.2..1.0. For example, 30%
        // conscription of 1,000,000 people allows 300,000; against an army size of 600,000 that
        // gives 0.5.
        return Math.max(0.2f, Math.min(1.0f, (float) allowedSoldiers / armySize));
    }

    public int getMunitionsFactoryLevel() { return munitionsFactoryLevel; }

    public int getIronMineLevel() { return ironMineLevel; }

    public int getJustificationProgress() { return justificationProgress; }
    public long getLastGrossGold() { return lastGrossGold; }
    public long getLastNetGoldIncome() { return lastNetGoldIncome; }
    public float getLibertyDesire() { return libertyDesire; }

    public String getName() { return name; }

    
    public int getNavalShipyardLevel() { return navalShipyardLevel; }
    public long getNavalShipyardUpgradeCost() { return applyCost("navalshipyard", 28570, 1.4, navalShipyardLevel); }

    public int getNuclearReactorLevel() { return nuclearReactorLevel; }
    public long getNuclearReactorUpgradeCost() { return applyCost("nuclearreactor", 66658, 1.52, nuclearReactorLevel); }

    /**
     * Spending below 1 or up to 25 yields no nuclear production. From 25 to 50 the result rises
     * linearly, e.g. 37.5 gives 0.5 and 50 gives 1.0.
     */
    public float getNuclearSpendingProductionMul() {
        float ns = this.actualNuclearSpending;
        if (ns < 1f) return 0f;
        float eff = 0f;
        if (ns <= 25f) {
            eff = 0f;
        } else if (ns <= 50f) {
            eff = (ns - 25f) / 25f;
        } else {
            eff = (ns - 50f) / 50f + 1f;
        }
        return eff;
    }

    public long getNuclearWeapons() { return nuclearWeapons; }

    public long getOil() { return oil; }
    public long getOilIncome() { return baseOilIncome; }

    public int getOilRefineryLevel() { return oilRefineryLevel; }

    public long getOilRefineryUpgradeCost() { return applyCost("oilrefinery", 6667, 1.36, oilRefineryLevel); }

    public long getOilUpgradeCost() { return applyCost("oilwell", 2290, 1.32, oilWellLevel); }

    public int getOilWellLevel() { return oilWellLevel; }

    public int getPartsWorkshopLevel() { return partsWorkshopLevel; }

    public long getPartsWorkshopUpgradeCost() { return applyCost("partsworkshop", 8568, 1.36, partsWorkshopLevel); }

    public float getPassiveIncomeMultiplier() {
        // Level 1 is the 1.0 baseline, with 15% per level from there: level 3 gives 1.30 and level
        // 0 gives 0.85. Worker efficiency and tech bonus then multiply it.
        float mult = 1.0f + ((float)(autoIncomeLevel - 1) * 0.15f);
        mult *= getWorkerEfficiency();
        mult *= getTechIncomeBonus();
        return mult;
    }

    public int getPlayerRelation() { return playerRelation; }

    /**
     * Each excess over the government form's limit feeds the running penalty into the next call.
     * Taxation starts from zero, so order matters only in the accumulated value. With no
     * government form there is no penalty.
     */
    public float getPoliticsHappinessPenalty() {
        if (currentForm == null) return 0f;
        float penalty = 0f;
        if (actualTaxation > currentForm.maxTaxes) {
            penalty = MathUtil.addExcessPenalty(actualTaxation, currentForm.maxTaxes, 0.02f, 0f);
        }
        if (actualConscription > currentForm.maxConscription) {
            penalty = MathUtil.addExcessPenalty(actualConscription, currentForm.maxConscription, 0.03f, penalty);
        }
        if (actualMilitarySpending > currentForm.maxMilitarySpending) {
            penalty = MathUtil.addExcessPenalty(actualMilitarySpending, currentForm.maxMilitarySpending, 0.015f, penalty);
        }
        return penalty;
    }

    public int getPowerTier() { return powerTier; }

    public String getProductionBottlenecksReport() {
        StringBuilder warn = new StringBuilder();
        boolean hasWarn = false;
        float milMul = getMilitarySpendingProductionMul();
        boolean milHalted = (milMul <= 0f);
        // Conscription under 0.5 counts as off. A military spending halt also halts
        // conscription-driven production.
        boolean consHalted = (actualConscription < 0.5f) || milHalted;
        
        if (milHalted && (barracksLevel > 0 || mechBarracksLevel > 0 || weaponsFactoryLevel > 0 || artilleryFactoryLevel > 0 || tankFactoryLevel > 0 || aircraftFactoryLevel > 0 || navalShipyardLevel > 0)) {
            warn.append("[#FF4444]").append(LanguageManager.getString("warn_mil_maint")).append("[]\n");
            hasWarn = true;
        } else if (consHalted && (actualConscription < 0.5f) && (barracksLevel > 0 || mechBarracksLevel > 0 || weaponsFactoryLevel > 0 || artilleryFactoryLevel > 0 || tankFactoryLevel > 0 || aircraftFactoryLevel > 0 || navalShipyardLevel > 0)) {
            warn.append("[#FF4444]").append(LanguageManager.getString("warn_mil_consc")).append("[]\n");
            hasWarn = true;
        }

        // Manpower and army composition only matter while military production runs
        if (!consHalted) {
            // Manpower per building level; the shipyard dominates. Example: barracks 2 and
            // shipyard 1 need 36 + 250 = 286.
            long manpowerNeeded = (long)barracksLevel * 18 + (long)mechBarracksLevel * 12 + (long)weaponsFactoryLevel * 12 +
                                  (long)artilleryFactoryLevel * 24 + (long)tankFactoryLevel * 15 + (long)aircraftFactoryLevel * 10 + (long)navalShipyardLevel * 250;
            if (manpowerNeeded > 0 && manpower < manpowerNeeded) {
                warn.append("[#FF4444]").append(LanguageManager.getString("warn_mil_manp")).append("[]\n");
                hasWarn = true;
            }
            
            long totalMilUnits = infantry + artillery + tanks;
            boolean artEnabled = (artilleryFactoryLevel > 0 || hasTechForUpgrade("artilleryfactory"));
            boolean tankEnabled = (tankFactoryLevel > 0 || hasTechForUpgrade("tankfactory"));
            int currInf = targetInfantryPct;
            int currArt = artEnabled ? targetArtilleryPct : 0;
            int currTank = tankEnabled ? getTargetTankPct() : 0;
            // A disabled branch's share goes to whichever branch is still enabled, e.g.
            // targetInfantryPct 60 with only tanks enabled gives tanks 40. With neither enabled,
            // infantry is expected to be 100%.
            if (!artEnabled && tankEnabled) { currTank = 100 - currInf; }
            else if (artEnabled && !tankEnabled) { currArt = 100 - currInf; }
            else if (!artEnabled && !tankEnabled) { currInf = 100; }
            
            if (barracksLevel > 0 || mechBarracksLevel > 0 || weaponsFactoryLevel > 0) {
                // max(1, total) avoids dividing by zero with no units. The share is then 0% and
                // never warns.
                double currInfPct = infantry * 100.0 / Math.max(1L, totalMilUnits);
                if (currInfPct > currInf) { 
                    warn.append("[#FFBB44]").append(LanguageManager.formatString("warn_comp_inf", currInf)).append("[]\n"); 
                    hasWarn = true; 
                }
            }
            // Enabling a branch above needs the factory or the tech. This warning needs both.
            if (artilleryFactoryLevel > 0 && hasTechForUpgrade("artilleryfactory")) {
                double currArtPct = artillery * 100.0 / Math.max(1L, totalMilUnits);
                if (currArtPct > currArt) { 
                    warn.append("[#FFBB44]").append(LanguageManager.formatString("warn_comp_art", currArt)).append("[]\n"); 
                    hasWarn = true; 
                }
            }
            if (tankFactoryLevel > 0 && hasTechForUpgrade("tankfactory")) {
                double currTankPct = tanks * 100.0 / Math.max(1L, totalMilUnits);
                if (currTankPct > currTank) { 
                    warn.append("[#FFBB44]").append(LanguageManager.formatString("warn_comp_tank", currTank)).append("[]\n"); 
                    hasWarn = true; 
                }
            }
        }

        // Each threshold equals that building's per-level rate in the built-in table of
        // getResourceConsumption, e.g. a steel mill at level 4 needs 12 iron and 8 coal. Shared
        // inputs such as coal are checked per building, not summed, so the combined demand can
        // exceed stock without a warning.
        if (steelMillLevel > 0) {
            if (iron < (long)steelMillLevel * 3L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_sm")).append(LanguageManager.getString("warn_miss_iron")).append("[]\n"); hasWarn = true; }
            if (coal < (long)steelMillLevel * 2L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_sm")).append(LanguageManager.getString("warn_miss_coal")).append("[]\n"); hasWarn = true; }
        }
        if (oilRefineryLevel > 0) {
            if (oil < (long)oilRefineryLevel * 3L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_or")).append(LanguageManager.getString("warn_miss_oil")).append("[]\n"); hasWarn = true; }
            if (coal < (long)oilRefineryLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_or")).append(LanguageManager.getString("warn_miss_coal")).append("[]\n"); hasWarn = true; }
        }
        if (munitionsFactoryLevel > 0) {
            if (steel < (long)munitionsFactoryLevel * 2L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_mf")).append(LanguageManager.getString("warn_miss_steel")).append("[]\n"); hasWarn = true; }
            if (coal < (long)munitionsFactoryLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_mf")).append(LanguageManager.getString("warn_miss_coal")).append("[]\n"); hasWarn = true; }
        }
        if (partsWorkshopLevel > 0) {
            if (steel < (long)partsWorkshopLevel * 2L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_pw")).append(LanguageManager.getString("warn_miss_steel")).append("[]\n"); hasWarn = true; }
            if (aluminum < (long)partsWorkshopLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_pw")).append(LanguageManager.getString("warn_miss_alum")).append("[]\n"); hasWarn = true; }
        }
        if (lightIndustryLevel > 0) {
            if (timber < (long)lightIndustryLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_li")).append(LanguageManager.getString("warn_miss_tim")).append("[]\n"); hasWarn = true; }
            if (oil < (long)lightIndustryLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_li")).append(LanguageManager.getString("warn_miss_oil")).append("[]\n"); hasWarn = true; }
        }
        if (autoPlantLevel > 0) {
            if (steel < (long)autoPlantLevel * 2L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_ap")).append(LanguageManager.getString("warn_miss_steel")).append("[]\n"); hasWarn = true; }
            if (rubber < (long)autoPlantLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_ap")).append(LanguageManager.getString("warn_miss_rub")).append("[]\n"); hasWarn = true; }
            if (mechParts < (long)autoPlantLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_ap")).append(LanguageManager.getString("warn_miss_mech")).append("[]\n"); hasWarn = true; }
        }
        if (electronicsPlantLevel > 0) {
            if (copper < (long)electronicsPlantLevel * 2L) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_ep")).append(LanguageManager.getString("warn_miss_cop")).append("[]\n"); hasWarn = true; }
            if (rubber < (long)electronicsPlantLevel) { warn.append("[#FF4444]").append(LanguageManager.getString("warn_ep")).append(LanguageManager.getString("warn_miss_rub")).append("[]\n"); hasWarn = true; }
        }

        // Returns an empty string when nothing is short, so callers can append the result
        // unconditionally.
        if (hasWarn) return "\n--- [ [#FF4444]" + LanguageManager.getString("warn_title") + "[] ] ---\n" + warn.toString();
        return "";
    }

    public float getProductionSpeedBonus() {
        // Taxes above 50 cut speed at 1% per point; taxes below 50 add 0.4% per point. Example:
        // railroad 2 and tax 75 gives 1.2 - 0.25 = 0.95 before worker efficiency. Tax 25 gives 1.2
        // + 0.10 = 1.30.
        float taxBonus = this.actualTaxation > 50f ? (this.actualTaxation - 50f) / 100f : 0f;
        float lowTaxBonus = this.actualTaxation < 50f ? (50f - this.actualTaxation) / 250f : 0f;
        float railboost = 1f + (0.1f * railroadLevel);
        float effMul = (railboost - taxBonus + lowTaxBonus) * getWorkerEfficiency();
        
        AiTimers at = AiTimers.getInstance();
        float aiBonus = 1.0f;
        // Both slowdowns can apply together: 0.70 * 0.65 = 0.455.
        if (at.countingDown) aiBonus *= 0.70f;
        if (at.alertActive) aiBonus *= 0.65f;
        // The 0.10 floor comes before the tech multiplier. Since techMul is at least 1, the result
        // never drops below 0.10.
        effMul = Math.max(0.10f, effMul * aiBonus);
        
        // Tech bonuses add rather than compound. With every listed tech, techMul reaches 1.6.
        float techMul = 1.0f;
        if (hasTech("tech_masonry")) techMul += 0.024f;
        if (hasTech("tech_irrigation")) techMul += 0.024f;
        if (hasTech("tech_crop_rotation")) techMul += 0.04f;
        if (hasTech("tech_windmills")) techMul += 0.032f;
        if (hasTech("tech_water_wheels")) techMul += 0.032f;
        if (hasTech("tech_merchant_companies")) techMul += 0.052f;
        if (hasTech("tech_printing_press")) techMul += 0.04f;
        if (hasTech("tech_assembly_line")) techMul += 0.064f;
        if (hasTech("tech_steam_power")) techMul += 0.04f;
        if (hasTech("tech_industrial_planning")) techMul += 0.04f;
        if (hasTech("tech_synthetic_materials")) techMul += 0.032f;
        if (hasTech("tech_automation")) techMul += 0.08f;
        if (hasTech("tech_nanotechnology")) techMul += 0.10f;
        
        return effMul * techMul; 
    }

    public String getPuppetMasterName() { return puppetMasterName; }

    public int getRailroadLevel() { return railroadLevel; }

    public long getRailroadUpgradeCost() { return applyCost("railroad", 11426, 1.4, railroadLevel); }

    /**
     * Lookup is case-insensitive, and "wood" and "parts" alias timber and mechParts. Other names
     * go to the custom stocks with a lowercased key, giving 0 when that map is null. A null name
     * throws.
     */
    public long getResourceAmount(String name) {
        switch (name.toLowerCase()) {
            case "totalcasualties": return totalCasualties;
            case "copper": return copper;
            case "rubber": return rubber;
            case "wood": case "timber": return timber;
            case "trucks": return trucks;
            case "aircraft": return aircraft;
            case "consumergoods": return consumerGoods;
            case "uranium": return uranium;
            case "oil": return oil;
            case "ammo": return ammo;
            case "coal": return coal;
            case "fuel": return fuel;
            case "gold": return gold;
            case "iron": return iron;
            case "mechparts": case "parts": return mechParts;
            case "ships": return ships;
            case "steel": return steel;
            case "tanks": return tanks;
            case "manpower": return manpower;
            case "infantry": return infantry;
            case "artillery": return artillery;
            case "electronics": return electronics;
            case "aluminum": return aluminum;
            default:
                if (customResourceStocks == null) return 0L;
                return (Long) ResourceMaps.getLongAmount(name.toLowerCase(), customResourceStocks);
        }
    }

    /**
     * Per-level consumption from the upgrade config, with a country's own upgrade map tried by
     * name first and then by tag before the global definition. If any upgrade lists resName, these
     * totals replace the built-in table below entirely. Keys are case-sensitive here, unlike
     * getResourceAmount: the built-in table matches "mechParts" but not "mechparts".
     */
    public long getResourceConsumption(String resName) {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.techTree != null && gm.techTree.upgrades != null) {
            long total = 0;
            boolean foundAny = false;
            for (String id : gm.techTree.upgrades.keySet()) {
                TechTree.Upgrade u = null;
                if (gm.techTree.countryUpgrades != null) {
                    Map<String, TechTree.Upgrade> cm = gm.techTree.countryUpgrades.get(getName());
                    if (cm == null && getTag() != null) cm = gm.techTree.countryUpgrades.get(getTag());
                    if (cm != null) u = cm.get(id);
                }
                if (u == null) u = gm.techTree.upgrades.get(id);
                if (u != null && u.consumption != null && u.consumption.containsKey(resName)) {
                    int level = getUpgradeLevel(id);
                    total += u.consumption.get(resName) * level;
                    foundAny = true;
                }
            }
            if (foundAny) {
                // Gold also carries management and army upkeep, and the army resources add their
                // maintenance. These extras only apply when the config lists the resource, and the
                // table below adds them on its own path.
                if (resName.equalsIgnoreCase("gold")) return total + (long)getManagementCost() + (long)getArmyMaintenanceCost();
                if (resName.equalsIgnoreCase("steel") || resName.equalsIgnoreCase("fuel") || resName.equalsIgnoreCase("ammo") || resName.equalsIgnoreCase("mechParts") || resName.equalsIgnoreCase("parts")) return total + getArmyResourceMaintenance(resName);
                return total;
            }
        }
        // Built-in consumption rates when no upgrade config lists this resource
        switch (resName) {
            case "oil": return (long)oilRefineryLevel * 3L + (long)lightIndustryLevel;
            case "fuel": return (long)tankFactoryLevel * 3L + (long)aircraftFactoryLevel * 2L + (long)navalShipyardLevel * 10L + (long)nuclearReactorLevel * 5L + getArmyResourceMaintenance("fuel");
            case "steel": return (long)munitionsFactoryLevel * 2L + (long)partsWorkshopLevel * 2L + (long)autoPlantLevel * 2L + (long)weaponsFactoryLevel + (long)artilleryFactoryLevel * 3L + (long)tankFactoryLevel * 4L + (long)navalShipyardLevel * 10L + (long)nuclearReactorLevel * 8L + getArmyResourceMaintenance("steel");
            case "rubber": return (long)autoPlantLevel + (long)electronicsPlantLevel + (long)tankFactoryLevel + (long)aircraftFactoryLevel;
            case "mechParts": return (long)autoPlantLevel + (long)tankFactoryLevel * 2L + (long)aircraftFactoryLevel * 2L + (long)navalShipyardLevel * 2L + getArmyResourceMaintenance("mechParts");
            case "timber": return (long)lightIndustryLevel + (long)navalShipyardLevel * 5L;
            case "iron": return (long)steelMillLevel * 3L;
            case "coal": return (long)steelMillLevel * 2L + (long)oilRefineryLevel + (long)munitionsFactoryLevel;
            case "ammo": return (long)barracksLevel * 2L + (long)mechBarracksLevel * 2L + (long)weaponsFactoryLevel * 3L + (long)artilleryFactoryLevel * 2L + getArmyResourceMaintenance("ammo");
            case "gold": return (long)getManagementCost() + (long)getArmyMaintenanceCost();
            case "aluminum": return (long)partsWorkshopLevel + (long)aircraftFactoryLevel * 3L + (long)spaceCenterLevel * 5L;
            case "trucks": return (long)mechBarracksLevel;
            case "uranium": return (long)nuclearReactorLevel * 30L;
            case "copper": return (long)electronicsPlantLevel * 2L;
        }
        return 0L;
    }

    /**
     * Caches the tag of the world template whose key equals this country's name. If there is no
     * match the name is returned but not cached, so the world is searched again on every call.
     * Lookup errors are swallowed and the name is returned instead.
     */
    public String getTag() {
        if (this.tag != null) return this.tag;
        try {
            GameManager gm = GameManager.getInstance();
            if (gm != null && gm.world != null) {
                for (CountryTemplate t : gm.world.countries.values()) {
                    if (t.key.equals(this.name)) {
                        this.tag = t.tag;
                        return this.tag;
                    }
                }
            }
        } catch (Exception ignored) {}
        return name;
    }

    public int getTerritorySize() {
        return territorySize;
    }

    public float getUpgradeCostDiscount() {
        return UpgradeFormula.levelFactor(universityLevel, 0.05f, 1f, 0.5f);
    }

    /**
     * Builds the cost of the next level of the named upgrade. National overrides, looked up by
     * name and then by tag, win over global TechTree entries. Without any TechTree entry the
     * internal cost table is used unchanged.
     */
    public ResourceCost getResourceCostForUpgrade(String resourceName) {
        int currentLevel = getUpgradeLevel(resourceName.replace("_", "").toLowerCase());

        // Получаем параметры апгрейда из TechTree (с учётом национальных переопределений)
        TechTree.Upgrade params = null;
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.techTree != null) {
            if (gm.techTree.countryUpgrades != null) {
                Map<String, TechTree.Upgrade> countryOverrides = gm.techTree.countryUpgrades.get(this.getName());
                // A country's override set is looked up by name first and by tag only when no set
                // is stored under the name.
                if (countryOverrides == null && this.getTag() != null) {
                    countryOverrides = gm.techTree.countryUpgrades.get(this.getTag());
                }
                if (countryOverrides != null) {
                    params = findUpgradeParams(countryOverrides, resourceName);
                }
            }
            if (params == null) {
                params = findUpgradeParams(gm.techTree.upgrades, resourceName);
            }
        }

        // Общая стоимость из параметров апгрейда
        ResourceCost result;
        if (params != null) {
            long totalCost = applyCost(resourceName, params.baseCost, params.growthRate, currentLevel);
            result = new ResourceCost(totalCost);

            // Переопределяем ресурсы если customResources заданы
            if (params.customResources != null && !params.customResources.isEmpty()) {
                for (var entry : params.customResources.entrySet()) {
                    String resKey = entry.getKey().toLowerCase();
                    TechTree.ResourceCost rc = entry.getValue();
                    long amount = rc.baseAmount;
                    if (rc.scaleWithLevel) {
                        // Example: baseAmount 100 at current level 3 with useLevelPlusOne and
                        // levelMultiplier 1.5 gives 100 × 4 × 1.5 = 600.
                        int levelsToUse = rc.useLevelPlusOne ? currentLevel + 1 : currentLevel;
                        amount = (long) (amount * levelsToUse * rc.levelMultiplier);
                    }
                    setResourceCost(result, resKey, amount);
                }
            } else {
                // Иначе — ресурсы из getResourceCostForUpgradeInternal
                ResourceCost legacy = getResourceCostForUpgradeInternal(resourceName);
                // Only the per-resource amounts are copied; the total cost from applyCost above is
                // kept. A legacy cost of Long.MAX_VALUE copies nothing.
                if (legacy.gold != Long.MAX_VALUE) {
                    result.gold = legacy.gold;
                    result.iron = legacy.iron;
                    result.coal = legacy.coal;
                    result.oil = legacy.oil;
                    result.timber = legacy.timber;
                    result.rubber = legacy.rubber;
                    result.aluminum = legacy.aluminum;
                    result.uranium = legacy.uranium;
                    result.steel = legacy.steel;
                    result.weapons = legacy.weapons;
                    result.tanks = legacy.tanks;
                    result.electronics = legacy.electronics;
                    result.fuel = legacy.fuel;
                    result.ammo = legacy.ammo;
                    result.mechParts = legacy.mechParts;
                    result.copper = legacy.copper;
                    result.trucks = legacy.trucks;
                    result.consumerGoods = legacy.consumerGoods;
                }
            }
        } else {
            // Fallback: если параметров апгрейда нет
            result = getResourceCostForUpgradeInternal(resourceName);
        }

        // Множитель стоимости ресурсов
        float costMultiplier = params != null ? params.resourceMultiplier : 1f;
        // A multiplier of 1 or any negative value leaves amounts unchanged, while 0 zeroes them
        // all. Casting truncates, so 7 × 0.5 gives 3. The total cost field is not scaled.
        if (costMultiplier != 1f && costMultiplier >= 0) {
            result.gold = (long) (result.gold * costMultiplier);
            result.iron = (long) (result.iron * costMultiplier);
            result.coal = (long) (result.coal * costMultiplier);
            result.oil = (long) (result.oil * costMultiplier);
            result.timber = (long) (result.timber * costMultiplier);
            result.rubber = (long) (result.rubber * costMultiplier);
            result.aluminum = (long) (result.aluminum * costMultiplier);
            result.uranium = (long) (result.uranium * costMultiplier);
            result.steel = (long) (result.steel * costMultiplier);
            result.weapons = (long) (result.weapons * costMultiplier);
            result.tanks = (long) (result.tanks * costMultiplier);
            result.electronics = (long) (result.electronics * costMultiplier);
            result.fuel = (long) (result.fuel * costMultiplier);
            result.ammo = (long) (result.ammo * costMultiplier);
            result.mechParts = (long) (result.mechParts * costMultiplier);
            result.copper = (long) (result.copper * costMultiplier);
            result.trucks = (long) (result.trucks * costMultiplier);
            result.consumerGoods = (long) (result.consumerGoods * costMultiplier);
            if (result.extraResources != null) {
                for (Map.Entry<String, Long> entry : result.extraResources.entrySet()) {
                    entry.setValue((long) (entry.getValue() * costMultiplier));
                }
            }
        }

        return result;
    }

    public float getResourceFrac(String res) {
        String key = res.replace("_", "").toLowerCase();
        return switch (key) {
            case "mechparts" -> mechPartsFrac;
            case "electronics" -> electronicsFrac;
            case "infantry" -> infantryFrac;
            case "artillery" -> artilleryFrac;
            case "tanks" -> tanksFrac;
            case "aircraft" -> aircraftFrac;
            case "ships" -> shipsFrac;
            case "ammo" -> ammoFrac;
            case "fuel" -> fuelFrac;
            case "steel" -> steelFrac;
            case "trucks" -> trucksFrac;
            case "nuke" -> nukeFrac;
            case "consumergoods" -> consumerGoodsFrac;
            // Built-in fractions use the key with underscores removed. Other names are passed
            // lowercased with underscores kept, and the custom map is created on first use if it
            // is null.
            default -> (Float) ResourceMaps.getFloatAmount(res.toLowerCase(), customResourceFrac != null ? customResourceFrac : (customResourceFrac = new HashMap<>()));
        };
    }

    /**
     * Sums level × per-level output × economyMul over every upgrade that lists resName in its
     * production map. A national override replaces the global entry for the same upgrade name.
     * Only names in the global upgrade map are visited, so an upgrade that exists only as an
     * override never adds production. Each term is truncated to a whole number before it is added.
     */
    public long getResourceProduction(String resName) {
        // Проверяем апгрейды из TechTree (сначала национальные переопределения)
        float baseProdMul = getPassiveIncomeMultiplier();
        float economyMul = getProductionSpeedBonus() * baseProdMul;
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.techTree != null && gm.techTree.upgrades != null) {
            long total = 0;
            boolean found = false;
            for (String upgName : gm.techTree.upgrades.keySet()) {
                TechTree.Upgrade params = null;
                if (gm.techTree.countryUpgrades != null) {
                    Map<String, TechTree.Upgrade> ov = gm.techTree.countryUpgrades.get(this.getName());
                    if (ov == null && this.getTag() != null) ov = gm.techTree.countryUpgrades.get(this.getTag());
                    if (ov != null) params = ov.get(upgName);
                }
                if (params == null) params = gm.techTree.upgrades.get(upgName);
                if (params != null && params.production != null && params.production.containsKey(resName)) {
                    total += (long) (getUpgradeLevel(upgName) * params.production.get(resName) * economyMul);
                    found = true;
                }
            }
            // If any upgrade produces this resource, the total is returned here and the fallback
            // switch below is skipped. Base incomes and terrain multipliers then have no effect.
            if (found) {
                // Для золота добавляем налоговый доход
                if (resName.equalsIgnoreCase("gold")) {
                    // Tax income is added on top of the upgrade output. Example: 1,000,000 workers
                    // at taxation 50 give 1,000,000 × 50 × 0.00001 = 500 gold.
                    total += (long) (getWorkersCount() * actualTaxation * 0.00001f);
                }
                return total;
            }
        }

        // Фолбек для ресурсов без апгрейдов в TechTree
        return switch (resName) {
            // Gold uses only the passive multiplier and the tax multiplier, not the production
            // speed bonus or a terrain factor.
            case "gold" -> (long) (getWorkersCount() * actualTaxation * 0.00001f) + (long)(baseGoldIncome * baseProdMul * getTaxMultiplier());
            case "iron" -> (long) (baseIronIncome * economyMul * getTerrainResourceMul("iron"));
            case "coal" -> (long) (baseCoalIncome * economyMul * getTerrainResourceMul("coal"));
            case "oil" -> (long) (baseOilIncome * economyMul * getTerrainResourceMul("oil"));
            // Timber reads the terrain multiplier stored under "wood", not "timber".
            case "timber" -> (long) (baseTimberIncome * economyMul * getTerrainResourceMul("wood"));
            case "rubber" -> (long) (baseRubberIncome * economyMul * getTerrainResourceMul("rubber"));
            case "aluminum" -> (long) (baseAluminumIncome * economyMul * getTerrainResourceMul("aluminum"));
            case "uranium" -> (long) (baseUraniumIncome * economyMul * getTerrainResourceMul("uranium"));
            case "copper" -> (long) (baseCopperIncome * economyMul * getTerrainResourceMul("copper"));
            case "steel" -> (long) (steelMillLevel * 2.4f * economyMul);
            case "fuel" -> (long) (oilRefineryLevel * 2L * economyMul);
            case "ammo" -> (long) (munitionsFactoryLevel * 3L * economyMul);
            case "mechParts" -> (long) ((long) partsWorkshopLevel * economyMul);
            default -> 0;
        };
    }
    /**
     * Resources without an entry produce at the normal rate (×1).
     */
    public float getTerrainResourceMul(String resource) {
        Float mul = terrainResourceMultipliers.get(resource);
        return mul != null ? mul : 1f;
    }
    public Map<String, Float> getTerrainResourceMultipliers() {
        return terrainResourceMultipliers;
    }

    public int getResourceTributePercent() {
        return resourceTributePercent;
    }

    public long getRubber() {
        return rubber;
    }

    public long getRubberIncome() {
        return baseRubberIncome;
    }

    public int getRubberPlantationLevel() {
        return rubberPlantationLevel;
    }

    // === Стоимость улучшений ===
    public long getRubberUpgradeCost() {
        return applyCost("rubberplantation", 2290, 1.32, rubberPlantationLevel);
    }

    public int getSawmillLevel() {
        return sawmillLevel;
    }

    public long getSawmillUpgradeCost() {
        return applyCost("sawmill", 1238, 1.32, sawmillLevel);
    }

    /**
     * Never below 1, even at power tier 0 or below.
     */
    public int getShipQuality() {
        return Math.max(1, powerTier);
    }

    public long getShips() {
        return ships;
    }

    public int getSpaceCenterLevel() {
        return spaceCenterLevel;
    }

    public long getSpaceCenterUpgradeCost() {
        return applyCost("spacecenter", 66658, 1.52, spaceCenterLevel);
    }

    public long getSteel() {
        return steel;
    }

    public int getSteelMillLevel() {
        return steelMillLevel;
    }

    public long getSteelMillUpgradeCost() {
        return applyCost("steelmill", 5717, 1.36, steelMillLevel);
    }

    /**
     * Forms without a stored value count as 0 support.
     */
    public float getSupportForm(GovernmentForm form) {
        initSupportFormsIfNeeded();
        Float v = supportForms.get(form.name());
        return v != null ? v : 0f;
    }

    public int getTankFactoryLevel() {
        return tankFactoryLevel;
    }

    public long getTankFactoryUpgradeCost() {
        return applyCost("tankfactory", 17136, 1.4, tankFactoryLevel);
    }

    public long getTanks() {
        return tanks;
    }

    /**
     * Tanks get whatever share infantry and artillery leave, floored at 0. Example: 60 + 25 leaves
     * 15, while 70 + 40 gives 0.
     */
    public int getTargetTankPct() {
        return Math.max(0, 100 - targetInfantryPct - targetArtilleryPct);
    }

    /**
     * Each tax office level adds 10%, capped at ×2 from level 10 up. Example: taxation 50 at level
     * 3 gives 50 / 27.775 × 1.3 ≈ 2.34.
     */
    public float getTaxMultiplier() {
        float taxOfficeMul = Math.min(1f + taxOfficeLevel * 0.1f, 2f);
        return actualTaxation / 27.775f * taxOfficeMul;
    }

    public int getTaxOfficeLevel() {
        return taxOfficeLevel;
    }

    public long getTaxOfficeUpgradeCost() {
        return applyCost("taxoffice", 3809, 1.32, taxOfficeLevel);
    }

    /**
     * Бонусный множитель дохода от изученных технологий.
     * Начальное значение: 1.0, каждая технология добавляет от 3% до 20%.
     */
    public float getTechIncomeBonus() {
        // The bonuses add up rather than compound. With every listed tech the multiplier reaches
        // 2.275.
        float bonus = 1.0f;
        if (hasTech("tech_pottery")) bonus += 0.03f;
        if (hasTech("tech_agriculture")) bonus += 0.03f;
        if (hasTech("tech_trade_routes")) bonus += 0.03f;
        if (hasTech("tech_taxation")) bonus += 0.03f;
        if (hasTech("tech_banking")) bonus += 0.05f;
        if (hasTech("tech_fur_trade")) bonus += 0.04f;
        if (hasTech("tech_guilds")) bonus += 0.04f;
        if (hasTech("tech_banking_systems")) bonus += 0.065f;
        if (hasTech("tech_colonialism")) bonus += 0.065f;
        if (hasTech("tech_stock_exchange")) bonus += 0.065f;
        if (hasTech("tech_printing_press")) bonus += 0.05f;
        if (hasTech("tech_electrification")) bonus += 0.10f;
        if (hasTech("tech_mass_production")) bonus += 0.08f;
        if (hasTech("tech_nuclear_energy")) bonus += 0.15f;
        if (hasTech("tech_internet_economy")) bonus += 0.20f;
        if (hasTech("tech_digital_economy")) bonus += 0.15f;
        if (hasTech("tech_satellites")) bonus += 0.10f;
        return bonus;
    }

    public float getTechnicalGrowthModifier() {
        return growthModifier * 7.8f;
    }

    public long getTimber() {
        return timber;
    }

    public long getTimberIncome() {
        return baseTimberIncome;
    }

    /**
     * Side effect: a stored populationBonus above four times the base is lowered to that cap, and
     * the cap is applied only when the base is positive. Casualties reduce the base, never the
     * bonus. Example: base 1000 with bonus 5000 is capped to 4000; with 1200 casualties the result
     * is 0 + 4000 = 4000.
     */
    public long getTotalPopulation() {
        long basePopulation = getBasePopulation();
        // Бонус населения ограничен четырёхкратной базой
        long cap = Math.max(0L, 5L * basePopulation - basePopulation);
        if (basePopulation > 0L && populationBonus > cap) populationBonus = cap;
        long logistic = Math.max(0L, basePopulation - totalCasualties);
        return logistic + populationBonus;
    }

    public long getTradeGoldIncome() {
        return tradeGoldIncome;
    }

    public int getTradePostLevel() {
        return tradePostLevel;
    }

    public long getTradePostUpgradeCost() {
        return applyCost("tradepost", 3427, 1.32, tradePostLevel);
    }

    public long getTrucks() {
        return trucks;
    }

    public int getUniversityLevel() {
        return universityLevel;
    }

    public long getUniversityUpgradeCost() {
        return applyCost("university", 17136, 1.44, universityLevel);
    }

    public int getUpgradeLevel(String item) {
        return switch (item.replace("_", "").toLowerCase()) {
            case "coppermine" -> copperMineLevel;
            case "ironmine" -> ironMineLevel;
            case "coalmine" -> coalMineLevel;
            case "oilwell" -> oilWellLevel;
            case "sawmill" -> sawmillLevel;
            case "rubberplantation" -> rubberPlantationLevel;
            case "aluminummine" -> aluminumMineLevel;
            case "uraniummine" -> uraniumMineLevel;
            case "steelmill" -> steelMillLevel;
            case "oilrefinery" -> oilRefineryLevel;
            case "munitionsfactory" -> munitionsFactoryLevel;
            case "partsworkshop" -> partsWorkshopLevel;
            case "railroad" -> railroadLevel;
            case "university" -> universityLevel;
            case "barracks" -> barracksLevel;
            case "weaponsfactory" -> weaponsFactoryLevel;
            case "artilleryfactory" -> artilleryFactoryLevel;
            case "tankfactory" -> tankFactoryLevel;
            case "aircraftfactory" -> aircraftFactoryLevel;
            case "navalshipyard" -> navalShipyardLevel;
            case "nuclearreactor" -> nuclearReactorLevel;
            case "spacecenter" -> spaceCenterLevel;
            case "fortification" -> fortificationLevel;
            case "diplomat" -> diplomatLevel;
            case "tradepost" -> tradePostLevel;
            case "autoincome" -> autoIncomeLevel;
            case "finance" -> financeLevel;
            case "autoplant" -> autoPlantLevel;
            case "lightindustry" -> lightIndustryLevel;
            case "mechbarracks" -> mechBarracksLevel;
            case "electronicsplant" -> electronicsPlantLevel;
            case "clickpower" -> clickPowerLevel;
            case "taxoffice" -> taxOfficeLevel;
            // The custom map is checked first with the normalized key and then with the raw item
            // string. Without a custom map the level is 0.
            default -> {
                if (customUpgradeLevels != null) {
                    String norm = item.replace("_", "").toLowerCase();
                    if (customUpgradeLevels.containsKey(norm)) yield customUpgradeLevels.get(norm);
                    yield (Integer) ResourceMaps.getAmount(item, customUpgradeLevels);
                }
                yield 0;
            }
        };
    }

    /**
     * Keys must already be lowercase with no underscores, because nothing is normalized here.
     * Unknown items return Long.MAX_VALUE instead of throwing. The base cost and growth values
     * here repeat those in the per-building getters, so a change must be made in both places.
     */
    public long getUpgradeCostForLevel(String item, int level) {
        return switch (item) {
            case "coppermine" -> applyCost("coppermine", 2664, 1.32, level);
            case "ironmine" -> applyCost("ironmine", 1332, 1.32, level);
            case "coalmine" -> applyCost("coalmine", 1526, 1.32, level);
            case "oilwell" -> applyCost("oilwell", 2290, 1.32, level);
            case "sawmill" -> applyCost("sawmill", 1238, 1.32, level);
            case "rubberplantation" -> applyCost("rubberplantation", 2290, 1.32, level);
            case "aluminummine" -> applyCost("aluminummine", 2664, 1.32, level);
            case "uraniummine" -> applyCost("uraniummine", 8568, 1.4, level);
            case "steelmill" -> applyCost("steelmill", 5717, 1.36, level);
            case "oilrefinery" -> applyCost("oilrefinery", 6667, 1.36, level);
            case "munitionsfactory" -> applyCost("munitionsfactory", 5717, 1.36, level);
            case "partsworkshop" -> applyCost("partsworkshop", 8568, 1.36, level);
            case "railroad" -> applyCost("railroad", 11426, 1.4, level);
            case "university" -> applyCost("university", 17136, 1.44, level);
            case "barracks" -> applyCost("barracks", 2858, 1.36, level);
            case "weaponsfactory" -> applyCost("weaponsfactory", 5717, 1.36, level);
            case "artilleryfactory" -> applyCost("artilleryfactory", 8568, 1.4, level);
            case "tankfactory" -> applyCost("tankfactory", 17136, 1.4, level);
            case "aircraftfactory" -> applyCost("aircraftfactory", 22853, 1.4, level);
            case "navalshipyard" -> applyCost("navalshipyard", 28570, 1.4, level);
            case "nuclearreactor" -> applyCost("nuclearreactor", 66658, 1.52, level);
            case "spacecenter" -> applyCost("spacecenter", 66658, 1.52, level);
            case "fortification" -> applyCost("fortification", 5717, 1.36, level);
            case "diplomat" -> applyCost("diplomat", 1332, 1.32, level);
            case "tradepost" -> applyCost("tradepost", 3427, 1.32, level);
            case "autoincome" -> applyCost("autoincome", 576, 1.28, level);
            case "finance" -> applyCost("finance", 2290, 1.28, level);
            case "autoplant" -> applyCost("autoplant", 17136, 1.4, level);
            case "lightindustry" -> applyCost("lightindustry", 8568, 1.4, level);
            case "mechbarracks" -> applyCost("mechbarracks", 19044, 1.4, level);
            case "electronicsplant" -> applyCost("electronicsplant", 14285, 1.4, level);
            case "clickpower" -> applyCost("clickpower", 288, 1.28, level);
            case "taxoffice" -> applyCost("taxoffice", 3809, 1.32, level);
            default -> Long.MAX_VALUE;
        };
    }

    public long getUranium() {
        return uranium;
    }

    public long getUraniumIncome() {
        return baseUraniumIncome;
    }

    public int getUraniumMineLevel() {
        return uraniumMineLevel;
    }

    public long getUraniumUpgradeCost() {
        return applyCost("uraniummine", 8568, 1.4, uraniumMineLevel);
    }

    public float getWarExhaustion() {
        return warExhaustion;
    }

    // --- MATH MODELS ---

    /**
     * Radius multiplier of the tank wave, from army size, click power,
     * the active epoch, war exhaustion and military quality.
     */
    public float getWaveRadiusMultiplier() {
        float normalMode;
        int playerCountry = GameManager.getInstance().startYear;
        if (playerCountry < 1500) {
            normalMode = (float)this.infantry/800 + (float)this.artillery/100 + (float)this.tanks/53.3f + (float)this.aircraft/80 +
            this.ships*getShipQuality()*0.1f;
        } else {
            normalMode =  (float)this.infantry/800 + (float)this.artillery/50 + (float)this.tanks/10 + (float)this.aircraft/10 +
            this.ships*getShipQuality();
        }
        // 1. Click Power Scaling
        float clickPower = 0.05f + (clickPowerLevel - 1) * 0.03f;
        // Click power is added even with no army, so a country with no units still gets a small
        // radius. clickPower is 0.05 at level 1 and 0.02 at level 0.
        float bonusMultiplier = normalMode>0 ? clickPower + (float) Math.sqrt(normalMode) * 0.12f : clickPower;
        // balance keeps tiny armies at a 5% floor and stops growing once normalMode reaches 1.
        // Past that point, size only counts through the square-root bonus.
        float balance = Math.max(0.05f, Math.min(1.0f, normalMode));
        float totalMultiplier = balance * bonusMultiplier;

        EpochState epoch = EpochState.getInstance();
        float finalMultiplier = totalMultiplier* (epoch.active && epoch.activeEpoch == 2 ? epoch.speedMultiplier : 1.0f);
        // The cap of 10 applies before exhaustion and quality, so those two factors still scale
        // the capped value.
        finalMultiplier = Math.min(finalMultiplier, 10.0f); // Cap at 10.0 to prevent mega-explosions
        // 6. Apply War Exhaustion
        float exhaustion = (1.0f - warExhaustion * 0.2f);

        // 7. Apply Military Quality Bonus
        float qualityBonus = getMilitaryQualityRadiusMultiplier();

        // Example: infantry 800 and no other units gives normalMode 1, the same in either branch.
        // At clickPowerLevel 1 bonusMultiplier is 0.05 + 1 * 0.12 = 0.17 and balance is 1. With no
        // epoch and warExhaustion 0 this returns 0.17 * qualityBonus / 3, about 0.057 *
        // qualityBonus.
        return (finalMultiplier * exhaustion * qualityBonus) / 3f;
    }

    public int getWeaponsFactoryLevel() { return weaponsFactoryLevel; }

    /**
     * Worker Efficiency
     * Based on the worker ratio, taxation and tech boosts.
     */
    public float getWorkerEfficiency() {
        long totalPop = Math.max(1, getTotalPopulation());
        long currentWorkers = getWorkersCount();
        
        // Spec: 95% ratio = 100% efficiency. 40% ratio = 42% efficiency.
        float decayFactor = 0.95f;
        // Dividing by 0.95 turns a 95% worker share into a ratio of 1.0. A 40% share gives 0.4 /
        // 0.95, about 0.42.
        float workerRatio = (float)currentWorkers / totalPop / decayFactor;
        workerRatio = Math.min(1.0f, workerRatio); // Cap at 1.0

        // Tax Rate Penalty: at maxTaxes -> no change; below maxTaxes -> small bonus;
        // above maxTaxes, efficiency drops up to 40% as taxes approach 100%.
        GovernmentForm form = currentForm;
        float formMaxTax = form != null ? form.maxTaxes : 50.0f;
        // Clamping to 10..90 keeps both divisors below, 100 - formMaxTax and formMaxTax, from ever
        // being zero.
        formMaxTax = Math.max(10.0f, Math.min(90.0f, formMaxTax));
        if (actualTaxation > formMaxTax) {
            // Example with formMaxTax 50 and taxation 75: over = 25 / 50 = 0.5, so workerRatio is
            // multiplied by 0.8. Taxation 25 gives under = 0.5 and a factor of 1.075.
            float over = (actualTaxation - formMaxTax) / (100.0f - formMaxTax);
            // Up to 40% penalty when taxes reach 100%.
            workerRatio *= (1.0f - (over * 0.40f));
        } else if (actualTaxation < formMaxTax) {
            // Bonus for lower taxes up to 15%
            float under = (float)(formMaxTax - actualTaxation) / formMaxTax;
            workerRatio *= (1.0f + (under * 0.15f));
        }
        
        workerRatio = Math.max(0.0f, Math.min(1.15f, workerRatio)); // Re-cap

        float techBoost = 1.0f;
        if (hasTech("tech_guilds")) techBoost += 0.05f;
        if (hasTech("tech_merchant_companies")) techBoost += 0.065f;
        if (hasTech("tech_banking_systems")) techBoost += 0.052f;
        if (hasTech("tech_assembly_line")) techBoost += 0.12f;
        if (hasTech("tech_scientific_management")) techBoost += 0.08f;
        if (hasTech("tech_automation")) techBoost += 0.20f;
        if (hasTech("tech_internet_economy")) techBoost += 0.15f;

        // With every listed tech, techBoost is 1.717, so the result can reach 1.15 * 1.717, about
        // 1.97.
        return workerRatio * techBoost;
    }

    /**
     * Returns population available for work.
     * Removes conscription share from total population.
     */
    public long getWorkersCount() {
        long totalPop = Math.max(0, getTotalPopulation());
        // Example: 30% conscription leaves 70% as workers, and the product is truncated toward
        // zero.
        float workforcePart = (100.0f - actualConscription) / 100.0f; // e.g. 30% conscription -> 70% workers
        return (long)(totalPop * workforcePart);
    }

    public boolean hasCasusBelli() {
        return hasCasusBelli;
    }

    public boolean hasTech(String techId) {
        if (techId == null || researchedTechs == null) return false;
        // An empty list returns false before any cache is built.
        if (researchedTechs.isEmpty()) return false;
        
        // Use a cached normalized set for performance
        if (researchedTechsNormalized == null || lastResearchedTechsSize != researchedTechs.size()) {
            HashSet<String> set = new HashSet<>(researchedTechs.size());
            for (int i = 0; i < researchedTechs.size(); i++) {
                String tech = researchedTechs.get(i);
                // IDs are compared without underscores and case-insensitively, so "tech_guilds"
                // matches "TechGuilds". Null entries are skipped.
                if (tech != null) set.add(tech.replace("_", "").toLowerCase());
            }
            researchedTechsNormalized = set;
            lastResearchedTechsSize = researchedTechs.size();
        }
        
        String normalizedTargetId = techId.replace("_", "").toLowerCase();
        return researchedTechsNormalized.contains(normalizedTargetId);
    }

    public boolean hasTechForUpgrade(String upgradeKey) {
        String requiredTech = Technology.getGatingTech(upgradeKey);
        // An upgrade with no gating tech is always allowed.
        if (requiredTech == null) return true;
        return hasTech(requiredTech);
    }

    public void incrementAiEconomyLevel() {
        aiEconomyLevel++;
    }

    public void incrementAiMilitaryLevel() {
        aiMilitaryLevel++;
    }

    public void incrementAircraftFactoryLevel() {
        aircraftFactoryLevel++;
    }

    public void incrementAluminumMineLevel() {
        aluminumMineLevel++;
    }

    public void incrementArtilleryFactoryLevel() {
        artilleryFactoryLevel++;
    }

    public void incrementAutoIncomeLevel() {
        autoIncomeLevel++;
    }

    public void incrementAutoPlantLevel() {
        autoPlantLevel++;
    }

    public void incrementBarracksLevel() {
        barracksLevel++;
    }

    public void incrementClickPowerLevel() {
        clickPowerLevel++;
    }

    public void incrementCoalMineLevel() {
        coalMineLevel++;
    }

    public void incrementCopperMineLevel() {
        copperMineLevel++;
    }

    public void incrementDiplomatLevel() {
        diplomatLevel++;
    }

    public void incrementElectronicsPlantLevel() {
        electronicsPlantLevel++;
    }

    public void incrementFinanceLevel() {
        financeLevel++;
    }

    public void incrementFortificationLevel() {
        fortificationLevel++;
    }

    public void incrementIronMineLevel() {
        ironMineLevel++;
    }

    public void incrementLightIndustryLevel() {
        lightIndustryLevel++;
    }

    public void incrementMechBarracksLevel() {
        mechBarracksLevel++;
    }

    public void incrementMunitionsFactoryLevel() {
        munitionsFactoryLevel++;
    }

    public void incrementNavalShipyardLevel() {
        navalShipyardLevel++;
    }

    public void incrementNuclearReactorLevel() {
        nuclearReactorLevel++;
    }

    public void incrementOilRefineryLevel() {
        oilRefineryLevel++;
    }

    public void incrementOilWellLevel() {
        oilWellLevel++;
    }

    public void incrementPartsWorkshopLevel() {
        partsWorkshopLevel++;
    }

    public void incrementRailroadLevel() {
        railroadLevel++;
    }

    public void incrementRubberPlantationLevel() {
        rubberPlantationLevel++;
    }

    public void incrementSawmillLevel() {
        sawmillLevel++;
    }

    public void incrementSpaceCenterLevel() {
        spaceCenterLevel++;
    }

    public void incrementSteelMillLevel() {
        steelMillLevel++;
    }

    public void incrementTankFactoryLevel() {
        tankFactoryLevel++;
    }

    public void incrementTaxOfficeLevel() {
        taxOfficeLevel++;
    }

    public void incrementTradePostLevel() {
        tradePostLevel++;
    }

    public void incrementUniversityLevel() {
        universityLevel++;
    }

    public void incrementUraniumMineLevel() {
        uraniumMineLevel++;
    }

    public void incrementWarExhaustion(int sqrtPop, int trunc) {
        // A positive sqrtPop raises exhaustion with a cap of 1, and zero or less decays it with a
        // floor of 0. This keeps the wave's exhaustion factor between 0.8 and 1.
        if (sqrtPop > 0) {
            float amount = sqrtPop * 0.006666667f;
            warExhaustion = UpgradeFormula.increaseCapped(amount, trunc, warExhaustion, 1f);
        } else {
            float decay = 0.0033333334f;
            warExhaustion = UpgradeFormula.decreaseFloored(trunc, decay, warExhaustion, 0f);
        }
    }

    public void incrementWeaponsFactoryLevel() {
        weaponsFactoryLevel++;
    }

    // --- POLITICAL HELPERS ---
    public void initSupportFormsIfNeeded() {
        if (supportForms == null) supportForms = new HashMap<>();
        // Runs only on an empty map. Existing form support is never redistributed here.
        if (supportForms.isEmpty()) {
            // Distribute existing regime support to forms based on current form.
            // The current form gets a larger initial share.
            for (GovernmentForm f : GovernmentForm.values()) {
                float val = 0;
                if (f.regime == GovernmentForm.Regime.DEMOCRACY) val = supportDemocracy;
                else if (f.regime == GovernmentForm.Regime.AUTHORITARIANISM) val = supportAuthoritarianism;
                else if (f.regime == GovernmentForm.Regime.TOTALITARIANISM) val = supportTotalitarianism;
                else if (f.regime == GovernmentForm.Regime.COMMUNISM) val = supportCommunism;

                // Use number of forms in the same regime for proper distribution
                int countInRegime = 0;
                for (GovernmentForm other : GovernmentForm.values()) {
                    if (other.regime == f.regime) countInRegime++;
                }
                // Every form counts itself, so countInRegime is at least 1 here. The guard only
                // protects the division below.
                if (countInRegime == 0) countInRegime = 1;
                
                // Example: with supportDemocracy 100 and three democratic forms, the current one
                // gets 70 and the other two get 15 each. When the current form is in another
                // regime, every form in this regime gets the 30% share.
                if (f == currentForm) {
                    // Give 70% of regime weight to the active form
                    supportForms.put(f.name(), val * 0.7f);
                } else {
                    // Redistribute remaining 30% across other forms in same regime
                    supportForms.put(f.name(), val * 0.3f / Math.max(1, countInRegime - 1));
                }
            }
            // Normalize so all form values sum to 100
            normalizeSupportForms();
        }
    }


    public boolean isAllianceMandatoryWar() {
        return allianceMandatoryWar;
    }

    public boolean isAlly() {
        return isAlly;
    }

    /**
     * Check if two countries are in the same alliance
     * @param otherCountryName The name of the other country to check
     * @param allCountries Map of all countries for membership checking
     * @return true if both countries are allies and in the same alliance
     */
    public boolean isInSameAlliance(String otherCountryName, Map<String, Country> allCountries) {
        // Both must be allies
        if (!this.isAlly || otherCountryName == null) {
            return false;
        }
        
        // Same country is always in same alliance as itself
        if (this.name.equals(otherCountryName)) {
            // A country is in its own alliance without a lookup in allCountries, provided it is an
            // ally.
            return true;
        }
        
        // Get the other country
        Country otherCountry = allCountries.get(otherCountryName);
        if (otherCountry == null || !otherCountry.isAlly()) {
            return false;
        }
        
        // Compare alliance leaders
        String myLeader = getAllianceLeaderName();
        String otherLeader = otherCountry.getAllianceLeaderName();
        
        // If both resolve to leaders, check if they're the same
        if (myLeader != null && myLeader.equals(otherLeader)) {
            return true;
        }

        return false;
    }

    /**
     * Check if this country is player-controlled
     */
    public boolean isPlayerCountry() {
        GameManager manager = GameManager.getInstance();
        // With no GameManager or no name, the country is never player-controlled.
        if (manager == null || this.name == null) {
            return false;
        }
        
        // Check 1: Compare with isHost2 field reference
        if (manager.playerCountry != null) {
            // Checks run in order: same instance, then host name, then playerCountryTag, then
            // isHost. The first match wins.
            if (manager.playerCountry == this) return true; // Reference equality
            if (manager.playerCountry.getName() != null && manager.playerCountry.getName().equals(this.name)) return true;
        }
        
        // Check 2: Compare with playerCountryTag
        if (manager.playerCountryTag != null && manager.playerCountryTag.equals(this.name)) {
            return true;
        }
        
        // Check 3: Use isHost() method
        return manager.isHost(this.name);
    }

    public boolean isProductionPaused(String unitName) {
        // A null set is treated as empty and replaced, so later calls can add to it.
        if (pausedProductions == null) {
            pausedProductions = new HashSet<>();
        }
        return pausedProductions.contains(unitName);
    }

    public boolean isPuppet() {
        return isPuppet;
    }

    public boolean isTechQueued(String techId) {
        if (techId == null || researchQueue == null) return false;
        String normalizedTarget = techId.replace("_", "").toLowerCase();
        for (String queuedTech : researchQueue) {
            if (queuedTech.replace("_", "").toLowerCase().equals(normalizedTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modify AI relation with another country by delta value
     */
    public void modifyAiRelation(String otherCountryName, int delta) {
        // The relation is read and written back as the sum. This method applies no bound of its
        // own.
        int current = getAiRelation(otherCountryName);
        setAiRelation(otherCountryName, current + delta);
    }

    public void normalizeSupportForms() {
        Map<String, Float> supportForms = this.supportForms;
        if (supportForms == null) return;
        float sum = 0f;
        for (Float value : supportForms.values()) {
            sum += value;
        }

        // Values are rescaled to sum to 100. If the sum is zero or less, the current form gets 100
        // and all others get 0.
        if (sum > 0f) {
            for (Map.Entry<String, Float> entry : supportForms.entrySet()) {
                entry.setValue((entry.getValue() / sum) * 100f);
            }
        } else {
            for (GovernmentForm f : GovernmentForm.values()) {
                supportForms.put(f.name(), (f == currentForm) ? 100f : 0f);
            }
        }
        // Regime totals are recomputed after every normalization. A null map returns before this
        // step, so regime totals stay as they were.
        updateRegimeSupportsFromForms();
    }

    /**
     * Award upgrade levels from war reparations.
     * For each upgrade type, the winner buys at most one level from that
     * type's budget; leftover gold is not converted.
     */
    public void receiveWarReparations(Map<String, Long> unspentGold) {
        if (unspentGold == null || unspentGold.isEmpty()) return;

        int totalUpgradesAwarded = 0;

        // ──── INIT ────
        long totalLoserGold = 0;
        long totalSpentByGold = 0;

        for (Map.Entry<String, Long> entry : unspentGold.entrySet()) {
            String upgradeKey = entry.getKey();
            long loserSpent = entry.getValue();
            // Zero or negative budgets are skipped and do not count toward the logged total.
            if (loserSpent <= 0) continue;
            totalLoserGold += loserSpent;

            // ──── BUY UPGRADES FROM PRE-ALLOCATED BUDGET ────
            // Winner receives EXACTLY loser's unspent amount.
            // No bonus, no penalty — transfer 1:1.
            long workingGold = loserSpent;

            int upgrades = 0;
            // Only one level per upgrade key is bought, whatever the budget. Gold left over after
            // that level is not converted into anything.
            while (workingGold > 0 && upgrades < 1) {
                int currentLvl = getUpgradeLevel(upgradeKey);
                int actualLvl = currentLvl;
                // These upgrades look up their cost one level lower
                if (upgradeKey.equals("clickpower") || upgradeKey.equals("autoincome") || 
                    upgradeKey.equals("finance") || upgradeKey.equals("diplomat")) {
                    // For these four keys the cost is looked up one level below the current one.
                    // Math.max keeps that lookup at 0 or above.
                    actualLvl = currentLvl - 1; 
                }
                long cost = getUpgradeCostForLevel(upgradeKey, Math.max(0, actualLvl));

                // A cost of Long.MAX_VALUE counts as unbuyable even when the budget would cover
                // it.
                if (cost <= workingGold && cost < Long.MAX_VALUE) {
                    workingGold -= cost;
                    setUpgradeLevelUp(upgradeKey, currentLvl + 1);
                    upgrades++;
                    totalUpgradesAwarded++;
                    app.core.AppContext.log.log("Reparations",
                        "WINNER: " + getName() + " " + upgradeKey + " Lvl " + currentLvl + " → " + (currentLvl + 1) + " (cost: " + cost + ", budget remaining: " + workingGold + ")");
                    totalSpentByGold += cost;
                } else {
                    break;
                }
            }
            if (workingGold > 0) {
                if (upgrades == 0) {
                    app.core.AppContext.log.log("Reparations",
                        "WINNER: " + getName() + " " + upgradeKey + " — loser's budget (" + loserSpent + "g) insufficient for next level → +0g (20%)");
                } else {
                    app.core.AppContext.log.log("Reparations",
                        "WINNER: " + getName() + " " + upgradeKey + " leftover " + workingGold + "g → +0g (20%)");
                }
            }
        }

        app.core.AppContext.log.log("Reparations",
            "WINNER: " + getName() + " gained " + totalUpgradesAwarded + " upgrade levels from reparations (total budget: " + totalLoserGold + ", spent: " + totalSpentByGold + ", leftover gold: 0)");
    }

    public void renameCountryReference(String oldName, String newName) {
        // Each reference is moved by remove-then-put so its value is kept under the new key. Any
        // existing entry under newName is replaced.
        if (this.aiRelations != null && this.aiRelations.containsKey(oldName)) {
            Integer relation = this.aiRelations.remove(oldName);
            this.aiRelations.put(newName, relation);
        }
        if (this.activeEnemies != null && this.activeEnemies.contains(oldName)) {
            this.activeEnemies.remove(oldName);
            this.activeEnemies.add(newName);
        }
        if (this.activeFriends != null && this.activeFriends.contains(oldName)) {
            this.activeFriends.remove(oldName);
            this.activeFriends.add(newName);
        }
        if (this.influenceMap != null && this.influenceMap.containsKey(oldName)) {
            Integer inf = this.influenceMap.remove(oldName);
            this.influenceMap.put(newName, inf);
        }
        if (this.espionageNetwork != null && this.espionageNetwork.containsKey(oldName)) {
            Float rep = this.espionageNetwork.remove(oldName);
            this.espionageNetwork.put(newName, rep);
        }
        if (oldName.equals(this.puppetMasterName)) {
            this.puppetMasterName = newName;
        }
        if (oldName.equals(this.allyOfCountryName)) {
            this.allyOfCountryName = newName;
        }
        if (oldName.equals(this.epidemicSourceCountry)) {
            this.epidemicSourceCountry = newName;
        }
    }

    public void runIncomeTickTracker() {
        // The -1 sentinel means the first call has no baseline. The snapshot is taken from current
        // gold, so the first netChange is 0.
        if (goldAtStartOfTick == -1) {
            goldAtStartOfTick = this.gold;
        }

        long goldAtEnd = this.gold;
        long netChange = goldAtEnd - goldAtStartOfTick;

        // Add back the money spent on upgrades this tick
        long trueNetIncome = netChange + trackedPurchasesThisTick;

        // The baseline and the purchase counter must be reset after the net is computed, or the
        // next tick would count this tick again.
        goldAtStartOfTick = goldAtEnd;
        trackedPurchasesThisTick = 0;

        if (goldHistory == null) {
            goldHistory = new long[5];
        }
        // Shifting from the top down moves each entry one slot older and drops index 4 before
        // index 0 is overwritten.
        for (int i = 4; i > 0; i--) {
            goldHistory[i] = goldHistory[i - 1];
        }
        goldHistory[0] = trueNetIncome;
        
        this.goldEarnedThisTick = 0;

        // --- DYNAMIC DATE TRACKING FOR HISTORY ---
        GameManager gm = GameManager.getInstance();
        if (gm != null) {
            int currentDay = gm.gameDays;
            // Daily histories record only once per game day, however many ticks run that day.
            if (currentDay != lastTrackedGameDay) {
                lastTrackedGameDay = currentDay;

                if (growthHistory == null) growthHistory = new app.util.FloatList();
                if (happinessHistory == null) happinessHistory = new IntArray();
                if (populationHistory == null) populationHistory = new LongArray();
                if (budgetHistory == null) budgetHistory = new LongArray();
                if (armyStrengthHistory == null) armyStrengthHistory = new IntArray();

                int hap = 0;
                float taxFactor = Math.max(0, 50 - this.actualTaxation) / 50.0f;
                float conscriptionFactor = Math.max(0, 20 - this.actualConscription) / 20.0f * 0.5f;
                float socialFactor = this.actualSocialSecurity / 50.0f;
                
                float politicsPenalty = getPoliticsHappinessPenalty();
                float happiness = conscriptionFactor + taxFactor + socialFactor - politicsPenalty;
                
                float max = 1.5f; // Account for social factor max expected
                happiness = Math.max(0, happiness);
                happiness = Math.min(max, happiness);
                // Happiness is clamped to 0..1.5 and scaled to 0..100. Example: taxation 50,
                // conscription 30, social security 20 and no politics penalty give 0 + 0 + 0.4 =
                // 0.4, which becomes 27.
                hap = (int) Math.round((happiness / max) * 100);
                hap = Math.min(100, Math.max(0, hap));
                
                growthHistory.add(lastNaturalGrowth);
                happinessHistory.add(hap);
                populationHistory.add(getTotalPopulation());
                budgetHistory.add(lastNetGoldIncome);
                armyStrengthHistory.add(calculateTotalStrength());

                // Trimming is driven by growthHistory's size alone. budgetHistory and
                // armyStrengthHistory are trimmed only once they hold at least 365 entries.
                if (growthHistory.size > 365 * 6) {
                    growthHistory.removeRange(0, 0); // drop the oldest entry (end is inclusive)
                    happinessHistory.removeIndex(0);
                    populationHistory.removeIndex(0);
                    if (budgetHistory.size >= 365) budgetHistory.removeIndex(0);
                    if (armyStrengthHistory.size >= 365) armyStrengthHistory.removeIndex(0);
                }
            }
        }
    }

    /**
     * Runs one production pass covering ticks ticks of length dt. JSON upgrade packs go first,
     * then the hard-coded buildings in a fixed order, then the manpower warning. With ticks or dt
     * (after the speed bonus) of 0 or less, nothing is produced.
     */
    public void runProductionTick(float dt, int ticks) {
        // 生产速度全局加成
        dt *= getProductionSpeedBonus();
        // milMul both gates military output (it must be above 0) and scales the eff of every
        // military block.
        float milMul = getMilitarySpendingProductionMul();
        // 军用总闸：征兵比例和军费倍率都要满足
        boolean milOk = actualConscription >= 0.5f && milMul > 0f;
        // 本 tick 是否因人力不足而受限
        boolean hitConstraint = false;

        // 由 JSON 升级包接管的建筑 id；下面的硬编码建筑若在其中则跳过。
        Set<String> nonCountryBuildings = Collections.emptySet();
        // Without a GameManager or an upgrade map, nonCountryBuildings stays empty and every
        // hard-coded building below is eligible.
        GameManager gameManager = GameManager.getInstance();
        TechTree _techMgr = gameManager != null ? gameManager.getRuleset() : null;
        if (_techMgr != null && _techMgr.upgrades != null) {
            Set<String> jsonBuilds = new HashSet<>();
            for (String upName : _techMgr.upgrades.keySet()) {
                // Underscores are dropped and the name is lowercased so it matches the hard-coded
                // building ids. For example, "Steel_Mill" becomes "steelmill" and then replaces
                // the steel mill block below.
                String upId = upName.replace("_", "").toLowerCase();
                TechTree.Upgrade up = null;
                // 国家专用升级优先于全局条目（先按名称，再按 tag）。
                Map<String, Map<String, TechTree.Upgrade>> cu = _techMgr.countryUpgrades;
                if (cu != null) {
                    // The country map is looked up by name first, and by tag only when the name
                    // has no map at all. Inside that map the raw upgrade name, not the normalised
                    // id, is the key.
                    Map<String, TechTree.Upgrade> cMap = cu.get(getName());
                    if (cMap == null && getTag() != null) cMap = cu.get(getTag());
                    if (cMap != null) up = cMap.get(upName);
                }
                if (up == null) up = _techMgr.upgrades.get(upName);
                if (up != null) {
                    Map<String, Long> p = up.production;
                    Map<String, Long> c = up.consumption;
                    // A pack with neither production nor consumption is ignored entirely and does
                    // not displace the hard-coded building.
                    boolean hasOutput = (p != null && !p.isEmpty()) || (c != null && !c.isEmpty());
                    if (hasOutput) {
                        // The id is recorded before the pause, level and military checks. A JSON
                        // pack that defines any production or consumption therefore switches off
                        // the hard-coded building with the same id, even when the pack itself does
                        // not run this tick.
                        jsonBuilds.add(upId);
                        // 玩家手动暂停，跳过 runner
                        if (isProductionPaused(upId)) continue;
                        int level = getUpgradeLevel(upId);
                        if (level > 0) {
                            // 对 military 类别强制 milOk 闸门检查
                            boolean isMil = "military".equalsIgnoreCase(up.category);
                            if (isMil && !milOk) continue;
                            // 为这个 pack 计算最大可跑 tick 数
                            long maxTicks = (long) ticks * level;
                            if (c != null && !c.isEmpty()) {
                                // 先按满额需求补买不足的资源
                            for (Map.Entry<String, Long> e : c.entrySet()) {
                                String res = e.getKey();
                                long needed = e.getValue() * maxTicks;
                                long cur = getResourceAmount(res);
                                if (cur < needed) {
                                    long bought = tryBuyDeficit(res, needed, cur);
                                    addResourceAmount(res, bought);
                                }
                            }
                                // Now compute how many ticks we can actually afford
                                long affordable = maxTicks;
                                for (Map.Entry<String, Long> e : c.entrySet()) {
                                    String res = e.getKey();
                                    long perTick = e.getValue();
                                    // Zero or negative entries place no limit on the run count.
                                    if (perTick <= 0) continue;
                                    long cur = getResourceAmount(res);
                                    affordable = Math.min(affordable, cur / perTick);
                                    // The flag fires whenever manpower falls short of the full
                                    // demand, even if a different input is the tighter limit on
                                    // runs.
                                    if ("manpower".equalsIgnoreCase(res) && cur < perTick * maxTicks)
                                        hitConstraint = true;
                                }
                                maxTicks = affordable;
                            }
                            // 以（可能被修剪过的）数量跑 runner
                            float fullEff = isMil ? dt * milMul : dt;
                            // With an empty consumption map nothing trims maxTicks, so the pack
                            // runs at the full level × ticks.
                            float eff = maxTicks * fullEff;
                            if (eff > 0) {
                                if (c != null && !c.isEmpty()) {
                                    for (Map.Entry<String, Long> e : c.entrySet()) {
                                        // Consumption is scaled by eff and rounded half up per
                                        // resource; 3 per run at eff 2.5 takes 8.
                                        long need = (long) (e.getValue() * eff + 0.5f);
                                        deductResourceAmount(e.getKey(), need);
                                    }
                                }
                                if (p != null && !p.isEmpty()) {
                                    for (Map.Entry<String, Long> e : p.entrySet()) {
                                        String resId = e.getKey();
                                        // Output keeps its fraction through the per-resource
                                        // fraction store, so 1.5 per tick adds 1, then 2,
                                        // alternately.
                                        float exact = e.getValue() * eff;
                                        float tot = getResourceFrac(resId) + exact;
                                        long wh = (long) tot;
                                        addResourceAmount(resId, wh);
                                        setResourceFrac(resId, tot - wh);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Hard-coded buildings whose ids appear in this set are skipped below.
            nonCountryBuildings = jsonBuilds;
        }

        // ===== 1) 产业生产（建筑）=====
// 规则：
// - 每级一个基准“额定产量”（每工厂 每 tick 的产量）
// - 资源够 → 按额定产量生产
// - 资源不够 → 按库存最多能跑的 tick 数缩放
// Tweak here if you want different per-building throughput.
        final float STEEL_PER_LEVEL_PER_TICK = 3.6f;

// 钢铁厂：消耗 3 iron + 2 coal / level / tick，产 STEEL_PER_LEVEL_PER_TICK steel / level / tick
        if (steelMillLevel > 0 && !isProductionPaused("steelmill") && !nonCountryBuildings.contains("steelmill")) {
            long maxIronNeed = steelMillLevel * 3L;
            long maxCoalNeed = steelMillLevel * 2L;
            // 先补买整段 ticks 的缺口
            iron += tryBuyDeficit(
                "iron", maxIronNeed * ticks, iron);
            coal += tryBuyDeficit(
                "coal", maxCoalNeed * ticks, coal);
            // afford is counted in ticks here because the per-tick needs already include the
            // level. It is the smaller of ticks and the number of ticks each input stock covers.
            long afford = ticks;
            if (maxIronNeed  > 0) afford = Math.min(afford, iron / maxIronNeed);
            if (maxCoalNeed > 0) afford = Math.min(afford, coal / maxCoalNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needIron = (long) ((maxIronNeed) * eff + 0.5f);
                long needCoal = (long) ((maxCoalNeed) * eff + 0.5f);

                // The clamp matters because consumption uses eff, which includes dt, while afford
                // only checked whole ticks. When dt exceeds 1, the rounded need can exceed the
                // stock.
                iron = Math.max(0L, iron - needIron);
                coal = Math.max(0L, coal - needCoal);

                // Level 2 over one tick at dt 1 gives 7.2 steel: 7 is added to steel and 0.2 waits
                // in steelFrac for the next call.
                float produce = STEEL_PER_LEVEL_PER_TICK * steelMillLevel * eff;
                float total = this.steelFrac + produce;
                long whole = (long) total;
                this.steel += whole;
                this.steelFrac = total - whole;
            }
        }

// 炼油厂：每级每 tick 消耗 oil 3、coal 1，产 fuel 2
        if (oilRefineryLevel > 0 && !isProductionPaused("oilrefinery") && !nonCountryBuildings.contains("oilrefinery")) {
            long maxOilNeed = oilRefineryLevel * 3L;
            long maxCoalNeed = oilRefineryLevel * 1L;
            oil += tryBuyDeficit("oil", maxOilNeed * ticks, oil);
            coal += tryBuyDeficit("coal", maxCoalNeed * ticks, coal);
            long afford = ticks;
            if (maxOilNeed  > 0) afford = Math.min(afford, oil / maxOilNeed);
            if (maxCoalNeed > 0) afford = Math.min(afford, coal / maxCoalNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needOil = (long) ((maxOilNeed) * eff + 0.5f);
                long needCoal = (long) ((maxCoalNeed) * eff + 0.5f);

                oil = Math.max(0L, oil - needOil);
                coal = Math.max(0L, coal - needCoal);

                float produce = 2.0f * oilRefineryLevel * eff;
                float total = this.fuelFrac + produce;
                long whole = (long) total;
                this.fuel += whole;
                this.fuelFrac = total - whole;
            }
        }

// 军火工厂：每级每 tick 消耗 steel 2、coal 1，产 ammo 3
        if (munitionsFactoryLevel > 0 && !isProductionPaused("munitionsfactory") && !nonCountryBuildings.contains("munitionsfactory")) {
            // This block runs after the steel mill, so steel made earlier in this call is already
            // in stock. Blocks that share an input take it in the order they appear. The same
            // chaining holds for parts before the auto plant, trucks before the mechanised
            // barracks, and electronics before the reactor and space centre.
            long maxSteelNeed = munitionsFactoryLevel * 2L;
            long maxCoalNeed = munitionsFactoryLevel * 1L;
            steel += tryBuyDeficit("steel", maxSteelNeed * ticks, steel);
            coal += tryBuyDeficit("coal", maxCoalNeed * ticks, coal);
            long afford = ticks;
            if (maxSteelNeed > 0) afford = Math.min(afford, steel / maxSteelNeed);
            if (maxCoalNeed > 0) afford = Math.min(afford, coal  / maxCoalNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needSteel = (long) ((maxSteelNeed) * eff + 0.5f);
                long needCoal = (long) ((maxCoalNeed) * eff + 0.5f);

                steel = Math.max(0L, steel - needSteel);
                coal = Math.max(0L, coal - needCoal);

                float produce = 3.0f * munitionsFactoryLevel * eff;
                float total = this.ammoFrac + produce;
                long whole = (long) total;
                this.ammo += whole;
                this.ammoFrac = total - whole;
            }
        }

// 零件工坊：steel 2 + aluminum 1 → mechParts 产出
        if (partsWorkshopLevel > 0 && !isProductionPaused("partsworkshop") && !nonCountryBuildings.contains("partsworkshop")) {
            long maxSteelNeed = partsWorkshopLevel * 2L;
            long maxAluminumNeed = partsWorkshopLevel * 1L;
            steel += tryBuyDeficit("steel", maxSteelNeed * ticks, steel);
            aluminum += tryBuyDeficit("aluminum", maxAluminumNeed * ticks, aluminum);
            long afford = ticks;
            if (maxSteelNeed > 0) afford = Math.min(afford, steel / maxSteelNeed);
            if (maxAluminumNeed > 0) afford = Math.min(afford, aluminum / maxAluminumNeed);
            float eff = afford * dt;

            if (afford > 0 && eff > 0f) {
                long needSteel = (long) ((maxSteelNeed) * eff + 0.5f);
                long needAluminum = (long) ((maxAluminumNeed) * eff + 0.5f);

                steel = Math.max(0L, steel - needSteel);
                aluminum = Math.max(0L, aluminum - needAluminum);

                float produce = 1.0f * partsWorkshopLevel * eff;
                float total = this.mechPartsFrac + produce;
                long whole = (long) total;
                this.mechParts += whole;
                this.mechPartsFrac = total - whole;
            }
        }

        // 轻工业
        if (lightIndustryLevel > 0 && !isProductionPaused("lightindustry") && !nonCountryBuildings.contains("lightindustry")) {
            // 消耗：timber 1/level/tick, oil 1/level/tick → consumerGoods 2/level/tick
            long timberNeed = (long) lightIndustryLevel * ticks;
            long oilNeed = (long) lightIndustryLevel * ticks;

            timber += tryBuyDeficit("timber", timberNeed, timber);
            oil += tryBuyDeficit("oil", oilNeed, oil);

            long maxTicks = ticks;
            // Dividing by the level turns the stock into whole ticks. The block only runs with a
            // level above 0, so the divisor is never zero.
            if (timberNeed > 0) maxTicks = Math.min(maxTicks, timber / (long) lightIndustryLevel);
            if (oilNeed > 0) maxTicks = Math.min(maxTicks, oil / (long) lightIndustryLevel);
            float eff = maxTicks * dt;

            if (maxTicks > 0 && eff > 0f) {
                timber = Math.max(0L, timber - (long) (lightIndustryLevel * eff + 0.5f));
                oil = Math.max(0L, oil - (long) (lightIndustryLevel * eff + 0.5f));

                float produce = 2.0f * lightIndustryLevel * eff;
                float total = this.consumerGoodsFrac + produce;
                long whole = (long) total;
                this.consumerGoods += whole;
                this.consumerGoodsFrac = total - whole;
            }
        }

        if (electronicsPlantLevel > 0 && !isProductionPaused("electronicsplant") && !nonCountryBuildings.contains("electronicsplant")) {
            // 消耗：copper 2/level/tick, rubber 1/level/tick → electronics 2/level/tick
            long copperNeed = (long) electronicsPlantLevel * 2L * ticks;
            long rubberNeed = (long) electronicsPlantLevel * ticks;

            copper += tryBuyDeficit("copper", copperNeed, copper);
            rubber += tryBuyDeficit("rubber", rubberNeed, rubber);

            long maxTicks = ticks;
            // Copper is used at 2 per level, so the divisor is 2 × level. For example, 10 copper
            // at level 2 covers 2 ticks.
            if (copperNeed > 0) maxTicks = Math.min(maxTicks, copper / (2L * electronicsPlantLevel));
            if (rubberNeed > 0) maxTicks = Math.min(maxTicks, rubber / (long) electronicsPlantLevel);
            float eff = maxTicks * dt;

            if (maxTicks > 0 && eff > 0f) {
                copper = Math.max(0L, copper - (long) (2L * electronicsPlantLevel * eff + 0.5f));
                rubber = Math.max(0L, rubber - (long) (electronicsPlantLevel * eff + 0.5f));

                float produce = 2.0f * electronicsPlantLevel * eff;
                float total = this.electronicsFrac + produce;
                long whole = (long) total;
                this.electronics += whole;
                this.electronicsFrac = total - whole;
            }
        }

        if (autoPlantLevel > 0 && !isProductionPaused("autoplant") && !nonCountryBuildings.contains("autoplant")) {
            // 消耗：steel 2/level/tick, rubber 1/level/tick, mechParts 1/level/tick
            // → trucks 2/level/tick
            long steelNeed = (long) autoPlantLevel * 2L * ticks;
            long rubberNeed = (long) autoPlantLevel * ticks;
            long mechPartsNeed = (long) autoPlantLevel * ticks;

            steel += tryBuyDeficit("steel", steelNeed, steel);
            rubber += tryBuyDeficit("rubber", rubberNeed, rubber);
            mechParts += tryBuyDeficit("mechParts", mechPartsNeed, mechParts);

            long maxTicks = ticks;
            if (steelNeed > 0) maxTicks = Math.min(maxTicks, steel / (2L * autoPlantLevel));
            if (rubberNeed > 0) maxTicks = Math.min(maxTicks, rubber / (long) autoPlantLevel);
            if (mechPartsNeed > 0) maxTicks = Math.min(maxTicks, mechParts / (long) autoPlantLevel);
            float eff = maxTicks * dt;

            if (maxTicks > 0 && eff > 0f) {
                steel = Math.max(0L, steel - (long) (2L * autoPlantLevel * eff + 0.5f));
                rubber = Math.max(0L, rubber - (long) (autoPlantLevel * eff + 0.5f));
                mechParts = Math.max(0L, mechParts - (long) (autoPlantLevel * eff + 0.5f));

                float produce = 2.0f * autoPlantLevel * eff;
                float total = this.trucksFrac + produce;
                long whole = (long) total;
                this.trucks += whole;
                this.trucksFrac = total - whole;
            }
        }

        // ===== 军事生产（消耗资源 → 产出军事科目）=====
        long totalUnits = infantry + artillery + tanks;
        // 步兵比例计算 — 分母至少为 1，避免所有军队为 0 时除零错误；数字为百分比 (0–100)
        // ===== 步兵/火炮/坦克比例目标（target-seeking 模型）=====
        boolean artAvail  = (artilleryFactoryLevel > 0 || hasTechForUpgrade("artilleryfactory"));
        // Availability here needs only a factory or the tech. The artillery and tank blocks below
        // need both a level above 0 and the tech.
        boolean tankAvail = (tankFactoryLevel > 0 || hasTechForUpgrade("tankfactory"));
        // 步兵始终开放；火炮和坦克需要工厂或科技。
        int pctInf  = targetInfantryPct;
        int pctArt  = artAvail  ? targetArtilleryPct : 0;
        // With infantry at 60 and only tanks available, tanks get 40 and artillery gets 0. With
        // neither available, infantry gets 100.
        int pctTank = tankAvail ? getTargetTankPct() : 0;
        // 只有一种装备可用时，它拿走步兵之外的全部份额；都不可用时步兵为 100%
        if (!artAvail && tankAvail) pctTank = 100 - pctInf;
        else if (artAvail && !tankAvail) pctArt = 100 - pctInf;
        else if (!artAvail && !tankAvail) pctInf = 100;

        // 步兵兵营：每级每 tick 训练 1 批，消耗 ammo×2 + manpower×18，出 10 步兵。
        // 比例控制：当前步兵占比 > 步兵目标% 时暂停（转给装备造）
        double infPctNow = infantry * 100.0 / Math.max(1L, totalUnits);
        // totalUnits is taken once, before any military output, while infantry is re-read for each
        // barracks check. Infantry trained earlier in this call therefore raises the later
        // percentages against the old total. Example: 60 infantry out of 100 units at a target of
        // 60 lets the barracks run; if it adds 10, the mechanised check sees 70% and skips.
        if (barracksLevel > 0 && milOk && !isProductionPaused("barracks") && !nonCountryBuildings.contains("barracks") && infPctNow <= pctInf) {
            long batches = (long) ticks * barracksLevel;
            long bought = tryBuyDeficit(
                "ammo", batches * 2L, ammo);
            ammo += bought;
            // Example: level 3, one tick, ammo 4 after buying. That gives 3 batches, of which ammo
            // covers 2. With enough manpower, dt 1 and full spending, 4 ammo and 36 manpower
            // become 20 infantry.
            long maxTicks = Math.min(batches, ammo / 2L);
            // Manpower is not bought here. A shortfall against the full batch demand caps the
            // batches at manpower / 18 and flags the warning.
            if (manpower < batches * 18L) {
                maxTicks = Math.min(maxTicks, manpower / 18L);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                // eff multiplies the batch count by dt and the military multiplier. A multiplier
                // of 0.5 halves both consumption and output, while the affordability check stays
                // in whole batches.
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needAmmo     = (long) (2L  * eff + 0.5f);
                    long needManpower = (long) (18L * eff + 0.5f);
                    ammo     = Math.max(0L, ammo     - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceInfantry = eff * 10f;
                    float totalInfantry = this.infantryFrac + produceInfantry;
                    long wholeInfantry = (long) totalInfantry;
                    infantry    += wholeInfantry;
                    infantryFrac = totalInfantry - wholeInfantry;
                }
            }
        }

        // 机械化步兵：每级每 tick 消耗 trucks×1 + ammo×2 + manpower×12，出 20 步兵。
        double infPctMech = infantry * 100.0 / Math.max(1L, totalUnits);
        if (mechBarracksLevel > 0 && milOk && !isProductionPaused("mechbarracks") && !nonCountryBuildings.contains("mechbarracks") && infPctMech <= pctInf) {
            long batches = (long) mechBarracksLevel * ticks;
            long boughtTrucks = tryBuyDeficit("trucks", batches, trucks);
            trucks += boughtTrucks;
            long boughtAmmo = tryBuyDeficit(
                "ammo", batches * 2L, ammo);
            ammo += boughtAmmo;
            // Each batch uses one truck, so the truck stock itself is a batch limit.
            long maxTicks = Math.min(batches, Math.min(trucks, ammo / 2L));
            if (manpower < batches * 12L) {
                maxTicks = Math.min(maxTicks, manpower / 12L);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needTrucks   = (long) (1L  * eff + 0.5f);
                    long needAmmo     = (long) (2L  * eff + 0.5f);
                    long needManpower = (long) (12L * eff + 0.5f);
                    trucks   = Math.max(0L, trucks   - needTrucks);
                    ammo     = Math.max(0L, ammo     - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceInfantry = eff * 20f;
                    float totalInfantry = this.infantryFrac + produceInfantry;
                    long wholeInfantry = (long) totalInfantry;
                    infantry    += wholeInfantry;
                    infantryFrac = totalInfantry - wholeInfantry;
                }
            }
        }

        // 枪械工厂：每级每 tick 消耗 steel×1 + ammo×3 + manpower×12，出 8 步兵。
        double infPctWpn = infantry * 100.0 / Math.max(1L, totalUnits);
        if (weaponsFactoryLevel > 0 && milOk && !isProductionPaused("weaponsfactory") && !nonCountryBuildings.contains("weaponsfactory") && infPctWpn <= pctInf) {
            long batches = (long) weaponsFactoryLevel * ticks;
            long boughtSteel = tryBuyDeficit(
                "steel", batches, steel);
            steel += boughtSteel;
            long boughtAmmo = tryBuyDeficit(
                "ammo", batches * 3L, ammo);
            ammo += boughtAmmo;
            // Each batch uses one steel, so the steel stock itself is a batch limit.
            long maxTicks = Math.min(batches, Math.min(steel, ammo / 3L));
            if (manpower < batches * 12L) {
                maxTicks = Math.min(maxTicks, manpower / 12L);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needSteel    = (long) (1L  * eff + 0.5f);
                    long needAmmo     = (long) (3L  * eff + 0.5f);
                    long needManpower = (long) (12L * eff + 0.5f);
                    steel    = Math.max(0L, steel    - needSteel);
                    ammo     = Math.max(0L, ammo     - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceInfantry = eff * 8f;
                    float totalInfantry = this.infantryFrac + produceInfantry;
                    long wholeInfantry = (long) totalInfantry;
                    infantry    += wholeInfantry;
                    infantryFrac = totalInfantry - wholeInfantry;
                }
            }
        }

        if (artilleryFactoryLevel > 0 && milOk && hasTechForUpgrade("artilleryfactory") && !isProductionPaused("artilleryfactory") && !nonCountryBuildings.contains("artilleryfactory") && ((artillery * 100.0 / Math.max(1L, totalUnits)) <= pctArt)) {
            long batches = (long) artilleryFactoryLevel * ticks; // 每级每 tick 一批
            long boughtSteel = tryBuyDeficit(
                "steel", batches * 4L, steel);
            steel += boughtSteel;
            long boughtAmmo = tryBuyDeficit(
                "ammo", batches * 3L, ammo);
            ammo += boughtAmmo;
            long maxTicks = Math.min(batches, Math.min(steel / 4, ammo / 3));
            if (manpower < batches * 10L) {
                maxTicks = Math.min(maxTicks, manpower / 10);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needSteel = (long) (4L * eff + 0.5f);  // 4 steel per batch
                    long needAmmo = (long) (3L * eff + 0.5f);    // 3 ammo per batch
                    long needManpower = (long) (10L * eff + 0.5f); // 10 manpower per batch
                    steel = Math.max(0L, steel - needSteel);
                    ammo = Math.max(0L, ammo - needAmmo);
                    manpower = Math.max(0L, manpower - needManpower);
                    float produceArt = eff * 2f; // 每批出 2 门 artillery
                    float totalArt = this.artilleryFrac + produceArt;
                    long wholeArt = (long) totalArt;
                    artillery += wholeArt;
                    artilleryFrac = totalArt - wholeArt;
                }
            }
        }

        if (tankFactoryLevel > 0 && milOk && hasTechForUpgrade("tankfactory") && !isProductionPaused("tankfactory") && !nonCountryBuildings.contains("tankfactory") && ((tanks * 100.0 / Math.max(1L, totalUnits)) <= pctTank)) {
            // 人口 < 1500 时跳过 mechParts/fuel/steel，只消耗 wood+iron+rubber → tanks
            boolean lowPop = GameManager.getInstance().startYear < 1500;

            // Below 1500 population a batch is 3 wood, 2 iron and 1 rubber. Otherwise it is 5
            // steel, 2 mech parts, 4 fuel and 1 rubber. Both recipes take 20 manpower per batch.
            long batches = (long) tankFactoryLevel * ticks;
            long reqSteel     = lowPop ? 0L : 5L;
            long reqMechParts = lowPop ? 0L : 2L;
            long reqFuel      = lowPop ? 0L : 4L;
            long reqRubber    = 1L;
            long reqWood      = lowPop ? 3L : 0L;
            long reqIron      = lowPop ? 2L : 0L;

            long needSteelTotal     = reqSteel     * batches;
            long needMechPartsTotal = reqMechParts * batches;
            long needFuelTotal      = reqFuel      * batches;
            long needRubberTotal    = reqRubber    * batches;
            long needWoodTotal      = reqWood      * batches;
            long needIronTotal      = reqIron      * batches;

            if (needSteelTotal > 0L)
                steel += tryBuyDeficit("steel", needSteelTotal, steel);
            if (needMechPartsTotal > 0L)
                mechParts += tryBuyDeficit("mechParts", needMechPartsTotal, mechParts);
            if (needFuelTotal > 0L)
                fuel += tryBuyDeficit("fuel", needFuelTotal, fuel);
            if (needRubberTotal > 0L)
                rubber += tryBuyDeficit("rubber", needRubberTotal, rubber);
            // The wood deficit is bought under the id "wood", but the result is added to timber,
            // which the low-population recipe then consumes.
            if (needWoodTotal > 0L)
                timber += tryBuyDeficit("wood", needWoodTotal, timber);
            if (needIronTotal > 0L)
                iron += tryBuyDeficit("iron", needIronTotal, iron);

            long maxTicks = batches;
            if (!lowPop && reqSteel     > 0) maxTicks = Math.min(maxTicks, steel     / reqSteel);
            if (!lowPop && reqMechParts > 0) maxTicks = Math.min(maxTicks, mechParts / reqMechParts);
            if (!lowPop && reqFuel      > 0) maxTicks = Math.min(maxTicks, fuel      / reqFuel);
            if (reqRubber > 0) maxTicks = Math.min(maxTicks, rubber / reqRubber);
            if (reqWood   > 0) maxTicks = Math.min(maxTicks, timber / reqWood);
            if (reqIron   > 0) maxTicks = Math.min(maxTicks, iron   / reqIron);
            if (manpower < batches * 20L) {
                maxTicks = Math.min(maxTicks, manpower / 20);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    if (reqSteel     > 0L) steel     = Math.max(0L, steel     - (long) (reqSteel     * eff + 0.5f));
                    if (reqMechParts > 0L) mechParts = Math.max(0L, mechParts - (long) (reqMechParts * eff + 0.5f));
                    if (reqFuel      > 0L) fuel      = Math.max(0L, fuel      - (long) (reqFuel      * eff + 0.5f));
                    rubber = Math.max(0L, rubber - (long) (reqRubber * eff + 0.5f));
                    if (reqWood      > 0L) timber    = Math.max(0L, timber    - (long) (reqWood      * eff + 0.5f));
                    if (reqIron      > 0L) iron      = Math.max(0L, iron      - (long) (reqIron      * eff + 0.5f));
                    manpower = Math.max(0L, manpower - (long) (20L * eff + 0.5f));
                    float produceTank = eff * 1f; // 每级每 tick 出 1 辆 tank
                    float totalTank = this.tanksFrac + produceTank;
                    long wholeTank = (long) totalTank;
                    tanks += wholeTank;
                    tanksFrac = totalTank - wholeTank;
                }
            }
        }

        // ===== 新增：飞机工厂生产 =====
        if (aircraftFactoryLevel > 0 && milOk && hasTechForUpgrade("aircraftfactory") && !isProductionPaused("aircraftfactory") && !nonCountryBuildings.contains("aircraftfactory")) {
            // Aircraft have no ratio target and are not part of totalUnits, so they are built
            // whenever inputs allow. A batch takes 8 aluminum, 4 mech parts, 6 fuel, 3 rubber and
            // 25 manpower.
            long batches = (long) aircraftFactoryLevel * ticks; // 每级每 tick 出一架
            long boughtAl = tryBuyDeficit(
                "aluminum", batches * 8L, aluminum);
            aluminum += boughtAl;
            long boughtMP = tryBuyDeficit("mechParts", batches * 4L, mechParts);
            mechParts += boughtMP;
            long boughtFuel = tryBuyDeficit(
                "fuel", batches * 6L, fuel);
            fuel += boughtFuel;
            long boughtRubber = tryBuyDeficit(
                "rubber", batches * 3L, rubber);
            rubber += boughtRubber;
            long maxTicks = Math.min(batches, Math.min(Math.min(aluminum / 8, mechParts / 4), Math.min(fuel / 6, rubber / 3)));
            if (manpower < batches * 25L) {
                maxTicks = Math.min(maxTicks, manpower / 25);
                hitConstraint = true;
            }
            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long needAl = (long) (8L * eff + 0.5f);
                    long needMP = (long) (4L * eff + 0.5f);
                    long needFuel = (long) (6L * eff + 0.5f);
                    long needRubber = (long) (3L * eff + 0.5f);
                    long needManpower = (long) (25L * eff + 0.5f);

                    aluminum = Math.max(0L, aluminum - needAl);
                    mechParts = Math.max(0L, mechParts - needMP);
                    fuel = Math.max(0L, fuel - needFuel);
                    rubber = Math.max(0L, rubber - needRubber);
                    manpower = Math.max(0L, manpower - needManpower);

                    float produceAircraft = eff * 1f;
                    float totalAircraft = this.aircraftFrac + produceAircraft;
                    long wholeAircraft = (long) totalAircraft;
                    aircraft += wholeAircraft;
                    aircraftFrac = totalAircraft - wholeAircraft;
                }
            }
        }

        // ===== 海军军备生产 =====
        if (navalShipyardLevel > 0 && milOk && hasTechForUpgrade("navalshipyard") && !isProductionPaused("navalshipyard") && !nonCountryBuildings.contains("navalshipyard")) {
            // maxTicks starts as the batch count, level × ticks. Each batch takes 11 steel, 6
            // timber, 11 fuel, 2 mech parts and 100 manpower for one ship.
            long maxTicks = (long) navalShipyardLevel * ticks;
            long needSteel = maxTicks * 11L;
            long needTimber = maxTicks * 6L;
            long needFuel = maxTicks * 11L;
            long needMechParts = maxTicks * 2L;
            long needManpower = maxTicks * 100L;

            steel += tryBuyDeficit("steel", needSteel, steel);
            timber += tryBuyDeficit("timber", needTimber, timber);
            fuel += tryBuyDeficit("fuel", needFuel, fuel);
            mechParts += tryBuyDeficit("mechParts", needMechParts, mechParts);

            maxTicks = Math.min(maxTicks, Math.min(Math.min(steel / 11L, timber / 6L), Math.min(fuel / 11L, mechParts / 2L)));
            if (manpower < needManpower) {
                maxTicks = Math.min(maxTicks, manpower / 100L);
                hitConstraint = true;
            }

            if (maxTicks > 0) {
                float eff = dt * milMul * maxTicks;
                if (eff > 0f) {
                    long shipCap = getMaxShips();
                    // Nothing is consumed once ships reach the cap from getMaxShips. Below the cap
                    // the full run is paid for, and any output above the cap is cut off by the
                    // clamp further down.
                    if (ships < shipCap) {
                        long actualNeedSteel = (long) (11L * eff + 0.5f);
                        long actualNeedTimber = (long) (6L * eff + 0.5f);
                        long actualNeedFuel = (long) (11L * eff + 0.5f);
                        long actualNeedMechParts = (long) (2L * eff + 0.5f);
                        long actualNeedManpower = (long) (100L * eff + 0.5f);

                        steel = Math.max(0L, steel - actualNeedSteel);
                        timber = Math.max(0L, timber - actualNeedTimber);
                        fuel = Math.max(0L, fuel - actualNeedFuel);
                        mechParts = Math.max(0L, mechParts - actualNeedMechParts);
                        manpower = Math.max(0L, manpower - actualNeedManpower);

                        float produceShip = eff * 1f;
                        float totalShip = this.shipsFrac + produceShip;
                        long wholeShip = (long) totalShip;
                        ships += wholeShip;
                        shipsFrac = totalShip - wholeShip;
                        // shipsFrac keeps its fraction even when the count is clamped to the cap.
                        if (ships > shipCap) ships = shipCap;
                    }
                }
            }
        }

        // ===== 新增：核反应堆生产（闸门：核开支倍率 > 0）=====
        float nukeMul = getNuclearSpendingProductionMul();
        // The reactor is gated by the nuclear spending multiplier instead of milOk, so
        // conscription does not stop it.
        if (nuclearReactorLevel > 0 && nukeMul > 0f && !isProductionPaused("nuclearreactor") && !nonCountryBuildings.contains("nuclearreactor")) {
            // Here maxTicks counts ticks, not batches, because each need already includes the
            // level. One level over one tick at dt 1 and full spending takes 2535 uranium, 68
            // steel, 26 fuel and 152 electronics.
            long maxTicks = (long) ticks;
            long needUranium = maxTicks * (long) nuclearReactorLevel * 2535L;
            long needSteel = maxTicks * (long) nuclearReactorLevel * 68L;
            long needFuel = maxTicks * (long) nuclearReactorLevel * 26L;
            long needElectronics = maxTicks * (long) nuclearReactorLevel * 152L;

            uranium += tryBuyDeficit("uranium", needUranium, uranium);
            steel += tryBuyDeficit("steel", needSteel, steel);
            fuel += tryBuyDeficit("fuel", needFuel, fuel);
            electronics += tryBuyDeficit("electronics", needElectronics, electronics);

            if (needUranium > 0) maxTicks = Math.min(maxTicks, uranium / ((long) nuclearReactorLevel * 2535L));
            if (needSteel > 0) maxTicks = Math.min(maxTicks, steel / ((long) nuclearReactorLevel * 68L));
            if (needFuel > 0) maxTicks = Math.min(maxTicks, fuel / ((long) nuclearReactorLevel * 26L));
            if (needElectronics > 0) maxTicks = Math.min(maxTicks, electronics / ((long) nuclearReactorLevel * 152L));

            if (maxTicks > 0) {
                float eff = dt * nukeMul * maxTicks;
                if (eff > 0f) {
                    long actualNeedUranium = (long) ((long) nuclearReactorLevel * 2535L * eff + 0.5f);
                    long actualNeedSteel = (long) ((long) nuclearReactorLevel * 68L * eff + 0.5f);
                    long actualNeedFuel = (long) ((long) nuclearReactorLevel * 26L * eff + 0.5f);
                    long actualNeedElectronics = (long) ((long) nuclearReactorLevel * 152L * eff + 0.5f);

                    uranium = Math.max(0L, uranium - actualNeedUranium);
                    steel = Math.max(0L, steel - actualNeedSteel);
                    fuel = Math.max(0L, fuel - actualNeedFuel);
                    electronics = Math.max(0L, electronics - actualNeedElectronics);

                    // Output is one weapon per level per effective tick, scaled by the nuclear
                    // multiplier through eff.
                    float produceNuke = eff * nuclearReactorLevel;
                    float totalNuke = this.nukeFrac + produceNuke;
                    long wholeNuke = (long) totalNuke;
                    nuclearWeapons += wholeNuke;
                    nukeFrac = totalNuke - wholeNuke;
                }
            }
        }

        // ===== 新增：空间中心生产（闸门：需要 spacecenter 科技）=====
        if (spaceCenterLevel > 0 && hasTechForUpgrade("spacecenter") && !isProductionPaused("spacecenter") && !nonCountryBuildings.contains("spacecenter")) {
            // The space centre needs the tech but is gated by neither milOk nor a spending
            // multiplier, so eff is just ticks × dt.
            long maxTicks = (long) ticks;
            long needAluminum = maxTicks * (long) spaceCenterLevel * 216L;
            long needElectronics = maxTicks * (long) spaceCenterLevel * 162L;
            long needMechParts = maxTicks * (long) spaceCenterLevel * 90L;
            long needFuel = maxTicks * (long) spaceCenterLevel * 18L;

            aluminum += tryBuyDeficit("aluminum", needAluminum, aluminum);
            electronics += tryBuyDeficit("electronics", needElectronics, electronics);
            mechParts += tryBuyDeficit("mechParts", needMechParts, mechParts);
            fuel += tryBuyDeficit("fuel", needFuel, fuel);

            if (needAluminum > 0) maxTicks = Math.min(maxTicks, aluminum / ((long) spaceCenterLevel * 216L));
            if (needElectronics > 0) maxTicks = Math.min(maxTicks, electronics / ((long) spaceCenterLevel * 162L));
            if (needMechParts > 0) maxTicks = Math.min(maxTicks, mechParts / ((long) spaceCenterLevel * 90L));
            if (needFuel > 0) maxTicks = Math.min(maxTicks, fuel / ((long) spaceCenterLevel * 18L));

            if (maxTicks > 0) {
                float eff = maxTicks * dt;
                if (eff > 0f) {
                    long actualNeedAluminum = (long) ((long) spaceCenterLevel * 216L * eff + 0.5f);
                    long actualNeedElectronics = (long) ((long) spaceCenterLevel * 162L * eff + 0.5f);
                    long actualNeedMechParts = (long) ((long) spaceCenterLevel * 90L * eff + 0.5f);
                    long actualNeedFuel = (long) ((long) spaceCenterLevel * 18L * eff + 0.5f);

                    aluminum = Math.max(0L, aluminum - actualNeedAluminum);
                    electronics = Math.max(0L, electronics - actualNeedElectronics);
                    mechParts = Math.max(0L, mechParts - actualNeedMechParts);
                    fuel = Math.max(0L, fuel - actualNeedFuel);

                    // Output is 0.2 satellites per level per tick. Level 1 at dt 1 needs five
                    // ticks for one satellite, with the remainder carried in satelliteFrac.
                    float produceSat = eff * 0.2f * spaceCenterLevel;
                    float totalSat = this.satelliteFrac + produceSat;
                    long wholeSat = (long) totalSat;
                    satellites += wholeSat;
                    satelliteFrac = totalSat - wholeSat;
                }
            }
        }

        // 本 tick 人力不足 → 显示 warning。3 分钟内不重复显示。
        if (hitConstraint && !hasShownManpowerWarning) {
            // A warning fires at most once per constrained stretch. The flag blocks repeats until
            // an unconstrained tick clears it, and the timestamp delays a new warning until three
            // minutes after the last one.
            long now = System.currentTimeMillis();
            // 3 × 60_000 ms is 180000 ms, the minimum spacing between warnings.
            if (now - lastManpowerWarningTime >= 3 * 60_000L) {
                hasShownManpowerWarning = true;
                lastManpowerWarningTime = now;
                // 只有当它是玩家自己的国家才弹
                if (GameManager.getInstance() != null && this == GameManager.getInstance().getPlayerCountry()) {
                    // Only the player's own country posts the message. Other countries still set
                    // the flag and timestamp above.
                    AppContext.log.postRunnable(new MessageRunnable(1));
                }
            }
        } else if (!hitConstraint) {
            // Any tick without a manpower shortfall re-arms the warning, still subject to the
            // three-minute spacing.
            hasShownManpowerWarning = false;
        }
    }

    // This file is one section of a larger class. It holds the country's resource fractions,
    // building levels and income values, and the setters and trade logic that work on them.
    // Members used here but declared in other sections:
    //   private long sellSurplusToMarket(ResourceEconomy economy, String s, float scale, long cap)
    //   public float getWorkerEfficiency()
    //   public void initSupportFormsIfNeeded()
    //   public void normalizeSupportForms()

    /**
     * The relation is clamped to -100..100.
     */
    public void syncPlayerRelation(int relation) {
        playerRelation = Math.max(-100, Math.min(100, relation));
    }

    /**
     * influenceMap is not created here and must already exist. Values are clamped to 0..100.
     */
    public void setInfluence(String playerName, int value) {
        influenceMap.put(playerName, Math.max(0, Math.min(100, value)));
    }

    /**
     * The key is normalized by dropping underscores and lowercasing, so "Iron_Mine", "ironmine"
     * and "IRONMINE" all reach the same case. A null key throws from replace.
     */
    public void setUpgradeLevel(String key, int val) {
        String normalized = key.replace("_", "").toLowerCase();
        switch (normalized) {
            case "clickpower": this.setClickPowerLevel(val); break;
            // Each auto-income level is worth 3 gold of base income. The change is measured after
            // the setter runs, so it follows the level actually stored. For example, going from 2
            // to 5 adds (5-2)*3 = 9, and going from 5 to 2 subtracts 9. Base income never drops
            // below 3, so a downgrade that hits the floor is not undone exactly by the matching
            // upgrade.
            case "autoincome": 
                int oldAuto = this.autoIncomeLevel;
                this.setAutoIncomeLevel(val);
                this.baseGoldIncome = Math.max(3L, this.baseGoldIncome - (oldAuto - this.autoIncomeLevel) * 3L);
                break;
            case "finance": this.setFinanceLevel(val); break;
            case "taxoffice": this.setTaxOfficeLevel(val); break;
            case "tradepost": this.setTradePostLevel(val); break;
            // Raw-resource buildings add or remove one unit of base income per level, floored at
            // 0. For example, 4 to 1 subtracts 3, and 1 to 4 adds 3.
            case "ironmine": 
                int oldIron = this.ironMineLevel;
                this.setIronMineLevel(val);
                this.baseIronIncome = Math.max(0L, this.baseIronIncome - (oldIron - this.ironMineLevel));
                break;
            case "coalmine": 
                int oldCoal = this.coalMineLevel;
                this.setCoalMineLevel(val);
                this.baseCoalIncome = Math.max(0L, this.baseCoalIncome - (oldCoal - this.coalMineLevel));
                break;
            case "oilwell": 
                int oldOil = this.oilWellLevel;
                this.setOilWellLevel(val);
                this.baseOilIncome = Math.max(0L, this.baseOilIncome - (oldOil - this.oilWellLevel));
                break;
            case "sawmill": 
                int oldSaw = this.sawmillLevel;
                this.setSawmillLevel(val);
                this.baseTimberIncome = Math.max(0L, this.baseTimberIncome - (oldSaw - this.sawmillLevel));
                break;
            case "rubberplantation": 
                int oldRub = this.rubberPlantationLevel;
                this.setRubberPlantationLevel(val);
                this.baseRubberIncome = Math.max(0L, this.baseRubberIncome - (oldRub - this.rubberPlantationLevel));
                break;
            case "aluminummine": 
                int oldAlu = this.aluminumMineLevel;
                this.setAluminumMineLevel(val);
                this.baseAluminumIncome = Math.max(0L, this.baseAluminumIncome - (oldAlu - this.aluminumMineLevel));
                break;
            case "uraniummine": 
                int oldUra = this.uraniumMineLevel;
                this.setUraniumMineLevel(val);
                this.baseUraniumIncome = Math.max(0L, this.baseUraniumIncome - (oldUra - this.uraniumMineLevel));
                break;
            case "steelmill": this.setSteelMillLevel(val); break;
            case "oilrefinery": this.setOilRefineryLevel(val); break;
            case "munitionsfactory": this.setMunitionsFactoryLevel(val); break;
            case "partsworkshop": this.setPartsWorkshopLevel(val); break;
            case "electronicsplant": this.setElectronicsPlantLevel(val); break;
            case "railroad": this.setRailroadLevel(val); break;
            case "university": this.setUniversityLevel(val); break;
            // Barracks and weapons factories both feed baseManpowerIncome, at 8 and 4 per level.
            // For example, barracks 1 to 3 adds 16 and weapons factory 2 to 1 subtracts 4. The
            // shared value never drops below 10.
            case "barracks": 
                int oldBar = this.barracksLevel;
                this.setBarracksLevel(val);
                this.baseManpowerIncome = Math.max(10L, this.baseManpowerIncome - (oldBar - this.barracksLevel) * 8L);
                break;
            case "weaponsfactory": 
                int oldWef = this.weaponsFactoryLevel;
                this.setWeaponsFactoryLevel(val);
                this.baseManpowerIncome = Math.max(10L, this.baseManpowerIncome - (oldWef - this.weaponsFactoryLevel) * 4L);
                break;
            case "artilleryfactory": this.setArtilleryFactoryLevel(val); break;
            case "tankfactory": this.setTankFactoryLevel(val); break;
            case "aircraftfactory": this.setAircraftFactoryLevel(val); break;
            case "navalshipyard": this.setNavalShipyardLevel(val); break;
            case "nuclearreactor": this.setNuclearReactorLevel(val); break;
            case "spacecenter": this.setSpaceCenterLevel(val); break;
            case "fortification": this.setFortificationLevel(val); break;
            case "diplomat": this.setDiplomatLevel(val); break;
            case "mechbarracks": this.setMechBarracksLevel(val); break;
            case "autoplant": this.setAutoPlantLevel(val); break;
            case "coppermine": 
                int oldCop = this.copperMineLevel;
                this.setCopperMineLevel(val);
                this.baseCopperIncome = Math.max(0L, this.baseCopperIncome - (oldCop - this.copperMineLevel));
                break;
            case "lightindustry": this.setLightIndustryLevel(val); break;
            // Any key without a dedicated field is stored under its normalized form. Later lookups
            // must normalize the same way or they will miss it.
            default:
                // The map may be null here, for example on a loaded save, so it is created on
                // first use.
                if (this.customUpgradeLevels == null) this.customUpgradeLevels = new HashMap<>();
                this.customUpgradeLevels.put(normalized, val);
                break;
        }
    }

    /**
     * Values are stored as given, with no clamping to a 0-1 range.
     */
    public void setResourceFrac(String key, float val) {
        String normalized = key.replace("_", "").toLowerCase();
        switch (normalized) {
            case "tanks": this.tanksFrac = val; break;
            case "aircraft": this.aircraftFrac = val; break;
            case "ships": this.shipsFrac = val; break;
            case "infantry": this.infantryFrac = val; break;
            case "artillery": this.artilleryFrac = val; break;
            case "nuke": this.nukeFrac = val; break;
            case "fuel": this.fuelFrac = val; break;
            case "ammo": this.ammoFrac = val; break;
            case "trucks": this.trucksFrac = val; break;
            case "mechparts": this.mechPartsFrac = val; break;
            case "steel": this.steelFrac = val; break;
            case "electronics": this.electronicsFrac = val; break;
            case "consumergoods": this.consumerGoodsFrac = val; break;
            // Unlike setUpgradeLevel, custom keys here are only lowercased and keep their
            // underscores. "foo_bar" and "foobar" therefore become separate entries.
            default:
                if (this.customResourceFrac == null) this.customResourceFrac = new HashMap<>();
                this.customResourceFrac.put(key.toLowerCase(), val);
                break;
        }
    }

    /**
     * Runs one tick of international trade, selling surplus resources for gold.
     */
    public void runTradeTick(int totalCivilians, float traderPercentage, int citizenGrowthPerTradeUnit) {
        // Revenue capacity depends on the trade post level
        if (this.tradePostLevel <= 0 || totalCivilians <= 0) {
            this.tradeGoldIncome = 0;
            return;
        }

        // Scaling with sqrt of level (Level 1 = 1.0x, Level 81 = 9.0x)
        float multiplier = (float)Math.sqrt(this.tradePostLevel);
        
        // Worked example: level 4 gives a multiplier of 2.0. With traderPercentage 0.2 and
        // citizenGrowthPerTradeUnit 5, the rate is 0.001*2*0.2*5 = 0.002 times worker efficiency.
        float exportRatePerResource = 0.001f * multiplier * traderPercentage * this.getWorkerEfficiency() * citizenGrowthPerTradeUnit;
        // With the same inputs the capacity is (long)(2*150*0.2*5) = 300. The cast truncates
        // toward zero.
        long tradeCapacity = (long)(multiplier * 150 * traderPercentage * citizenGrowthPerTradeUnit);

        long totalRevenue = 0;
        ResourceEconomy market = ResourceEconomy.getInstance();

        // The same rate and capacity are passed to every resource call, both built-in and custom.
        totalRevenue += sellSurplusToMarket(market, "timber", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "steel", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "fuel", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "ammo", exportRatePerResource, tradeCapacity);
        // Built-in keys use camelCase ("mechParts", "consumerGoods"), while custom names are
        // lowercased before the call.
        totalRevenue += sellSurplusToMarket(market, "mechParts", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "rubber", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "aluminum", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "iron", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "coal", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "oil", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "copper", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "electronics", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "trucks", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "consumerGoods", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "uranium", exportRatePerResource, tradeCapacity);
        
        // Custom/modded resources are sold too
        GameManager gm = GameManager.getInstance();
        // Each link in this chain may be missing, for example before a map is loaded. In that case
        // only the built-in resources are sold.
        if (gm != null && gm.techTree != null && gm.techTree.customResourcesList != null) {
            List<String> customResources = gm.techTree.customResourcesList;
            // A name listed twice is passed to sellSurplusToMarket twice.
            for (String res : customResources) {
                totalRevenue += sellSurplusToMarket(market, res.toLowerCase(), exportRatePerResource, tradeCapacity);
            }
        }

        // The tick's revenue replaces the previous value; it is not added to it.
        this.tradeGoldIncome = totalRevenue;
    }

    /**
     * Level setters store any int as given, including negative values.
     */
    public void setCopperMineLevel(int copperMineLevel) {
        this.copperMineLevel = copperMineLevel;
    }

        public void setAluminumMineLevel(int aluminumMineLevel) {

                this.aluminumMineLevel = aluminumMineLevel;

        }

    public void setArtilleryFactoryLevel(int artilleryFactoryLevel) {
        this.artilleryFactoryLevel = artilleryFactoryLevel;
    }

    public void setAutoIncomeLevel(int autoIncomeLevel) {
        this.autoIncomeLevel = autoIncomeLevel;
    }

    public void setAutoPlantLevel(int autoPlantLevel) {
        this.autoPlantLevel = autoPlantLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBarracksLevel(int barracksLevel) {
        this.barracksLevel = barracksLevel;
    }

    public void setBaseUraniumIncome(long baseUraniumIncome) {
        this.baseUraniumIncome = baseUraniumIncome;
    }

    public void setBaseAluminumIncome(long baseAluminumIncome) {
        this.baseAluminumIncome = baseAluminumIncome;
    }

    public void setClickPowerLevel(int clickPowerLevel) {
        this.clickPowerLevel = clickPowerLevel;
    }

    public void setCoalMineLevel(int coalMineLevel) {
        this.coalMineLevel = coalMineLevel;
    }

    public void setDiplomatLevel(int diplomatLevel) {
        this.diplomatLevel = diplomatLevel;
    }

    public void setElectronicsPlantLevel(int electronicsPlantLevel) {
        this.electronicsPlantLevel = electronicsPlantLevel;
    }

    public void setFinanceLevel(int financeLevel) {
        this.financeLevel = financeLevel;
    }

    public void setFortificationLevel(int fortificationLevel) {
        this.fortificationLevel = fortificationLevel;
    }

    /**
     * Negative percentages are allowed. The range is -100..100.
     */
    public void setGoldTributePercent(int percent) {
        this.goldTributePercent = Math.max(-100, Math.min(100, percent));
    }

    public void setLightIndustryLevel(int lightIndustryLevel) {
        this.lightIndustryLevel = lightIndustryLevel;
    }

    public void setMechBarracksLevel(int mechBarracksLevel) {
        this.mechBarracksLevel = mechBarracksLevel;
    }

    public void setMunitionsFactoryLevel(int munitionsFactoryLevel) {
        this.munitionsFactoryLevel = munitionsFactoryLevel;
    }

    public void setColorHex(String hex) {
        this.colorHex = hex;
    }

    public void setAlly(boolean isAlly) {
        this.isAlly = isAlly;
    }

    /**
     * The value is clamped to -100..100, so negative subsidies are possible.
     */
    public void setAllianceSubsidiesPercent(int subsidiesPercent) {
        this.allianceSubsidiesPercent = Math.max(-100, Math.min(100, subsidiesPercent));
    }

    public void setAllianceMandatoryWar(boolean mandatory) {
        this.allianceMandatoryWar = mandatory;
    }

    /**
     * The modifier is clamped to 0.1..1.0. For example, 0 becomes 0.1 and 1.5 becomes 1.0.
     */
    public void setGrowthModifier(float growthModifier) {
        this.growthModifier = Math.min(1f, Math.max(0.1f, growthModifier));
    }

    /**
     * Null becomes an empty map. A non-null map is kept as the same reference and is not copied.
     */
    public void setTerrainResourceMultipliers(Map<String, Float> multipliers) {
        this.terrainResourceMultipliers = multipliers == null ? new HashMap<>() : multipliers;
    }

    public void setNavalShipyardLevel(int navalShipyardLevel) {
        this.navalShipyardLevel = navalShipyardLevel;
    }

    public void setNuclearReactorLevel(int nuclearReactorLevel) {
        this.nuclearReactorLevel = nuclearReactorLevel;
    }

    public void setOilRefineryLevel(int oilRefineryLevel) {
        this.oilRefineryLevel = oilRefineryLevel;
    }

    public void setOilWellLevel(int oilWellLevel) {
        this.oilWellLevel = oilWellLevel;
    }

    public void setPartsWorkshopLevel(int partsWorkshopLevel) {
        this.partsWorkshopLevel = partsWorkshopLevel;
    }

    /**
     * The tier is clamped to 1..5.
     */
    public void setPowerTier(int tier) {
        this.powerTier = Math.max(1, Math.min(5, tier));
    }

    public void setSpaceCenterLevel(int spaceCenterLevel) {
        this.spaceCenterLevel = spaceCenterLevel;
    }

    public void setRailroadLevel(int railroadLevel) {
        this.railroadLevel = railroadLevel;
    }

    public void setRubberPlantationLevel(int rubberPlantationLevel) {
        this.rubberPlantationLevel = rubberPlantationLevel;
    }

    public void setBaseStrength(int baseStrength) {
        this.baseStrength = baseStrength;
    }

    public void setBaseGoldIncome(long baseGoldIncome) {
        this.baseGoldIncome = baseGoldIncome;
    }

    public void setBaseIronIncome(long baseIronIncome) {
        this.baseIronIncome = baseIronIncome;
    }

    public void setBaseCoalIncome(long baseCoalIncome) {
        this.baseCoalIncome = baseCoalIncome;
    }

    public void setBaseOilIncome(long baseOilIncome) {
        this.baseOilIncome = baseOilIncome;
    }

    public void setBaseCopperIncome(long baseCopperIncome) {
        this.baseCopperIncome = baseCopperIncome;
    }

    public void setBaseTimberIncome(long baseTimberIncome) {
        this.baseTimberIncome = baseTimberIncome;
    }

    public void setBaseRubberIncome(long baseRubberIncome) {
        this.baseRubberIncome = baseRubberIncome;
    }

    public void setBaseManpowerIncome(long baseManpowerIncome) {
        this.baseManpowerIncome = baseManpowerIncome;
    }

    public void setSawmillLevel(int sawmillLevel) {
        this.sawmillLevel = sawmillLevel;
    }

    public void setSteelMillLevel(int steelMillLevel) {
        this.steelMillLevel = steelMillLevel;
    }

    public void setTankFactoryLevel(int tankFactoryLevel) {
        this.tankFactoryLevel = tankFactoryLevel;
    }

    public void setTaxOfficeLevel(int taxOfficeLevel) {
        this.taxOfficeLevel = taxOfficeLevel;
    }

    public void setTerritorySize(int territorySize) {
        this.territorySize = territorySize;
    }

    public void setTradePostLevel(int tradePostLevel) {
        this.tradePostLevel = tradePostLevel;
    }

    public void setUniversityLevel(int universityLevel) {
        this.universityLevel = universityLevel;
    }

    public void setUraniumMineLevel(int uraniumMineLevel) {
        this.uraniumMineLevel = uraniumMineLevel;
    }

    /**
     * Exhaustion is clamped to 0..1.
     */
    public void setWarExhaustion(float exhaustion) {
        this.warExhaustion = Math.max(0, Math.min(1.0f, exhaustion));
    }

    public void setWeaponsFactoryLevel(int weaponsFactoryLevel) {
        this.weaponsFactoryLevel = weaponsFactoryLevel;
    }

    public void setAircraftFactoryLevel(int aircraftLevel) {
        this.aircraftFactoryLevel = aircraftLevel;
    }
    public void setIronMineLevel(int val) {
        this.ironMineLevel = val;
    }

        /**
         * The purchase is all-or-nothing. Gold and the tick's purchase total change only when gold
         * covers the full cost, and false means nothing changed.
         */
        public boolean spendGold(long cost) {
                if (gold >= cost) {
                        gold -= cost;
                        this.trackedPurchasesThisTick += cost;
                        return true;
                }
                return false;
        }

    public void setAllyOfCountryName(String name) {
        this.allyOfCountryName = name;
    }

    /**
     * The value is clamped to -100..100, the same range as gold tribute.
     */
    public void setResourceTributePercent(int percent) {
        this.resourceTributePercent = Math.max(-100, Math.min(100, percent));
    }

    /**
     * Desire is clamped to 0..100.
     */
    public void setLibertyDesire(float libertyDesire) {
        this.libertyDesire = Math.max(0f, Math.min(100f, libertyDesire));
    }

    /**
     * A null form is ignored, and the country keeps its current settings.
     */
    public void setStartingGovernmentForm(GovernmentForm form) {
        if (form == null) return;
        this.currentForm = form;
        this.targetCourse = form;
        if (this.supportForms == null) this.supportForms = new HashMap<>();
        // Clearing first removes any entries for forms that are not in GovernmentForm.values().
        this.supportForms.clear();
        // Set primary support form as 100%, others as 0%
        for (GovernmentForm gf : GovernmentForm.values()) {
            this.supportForms.put(gf.name(), gf == form ? 100f : 0f);
        }
        // Normalization runs after every form has an entry, so it sees the full set.
        normalizeSupportForms();
        // Targets start at the midpoint of the form's range, truncated to an int. For example,
        // taxes 10 to 25 give (int)17.5 = 17.
        this.targetTaxation = (int)((form.minTaxes + form.maxTaxes) / 2.0f);
        this.targetConscription = (int)((form.minConscription + form.maxConscription) / 2.0f);
        this.targetMilitarySpending = (int)((form.minMilitarySpending + form.maxMilitarySpending) / 2.0f);
        this.targetScienceFunding = 20; // Default starting value
        
        // Actual values start equal to their targets, so nothing drifts on the first tick.
        this.actualTaxation = (float)targetTaxation;
        this.actualConscription = (float)targetConscription;
        this.actualMilitarySpending = (float)targetMilitarySpending;
        this.actualScienceFunding = (float)targetScienceFunding;
    }

    /**
     * Negative support is raised to 0. The set is not normalized here, so totals may differ from
     * what normalizeSupportForms produces.
     */
    public void setSupportForm(GovernmentForm form, float val) { 
        initSupportFormsIfNeeded();
        supportForms.put(form.name(), Math.max(0f, val)); 
    }

    /**
     * The flag and master name are always stored. The government form and support forms change
     * only when the master is found in GameManager.countries, and clearing the puppet flag leaves
     * them as they are.
     */
    public void setPuppet(boolean puppet, String masterName) {
        this.isPuppet = puppet;
        this.puppetMasterName = masterName;
        if (puppet && masterName != null) {
            // A master name with no matching country leaves the government untouched.
            Country master = (Country) GameManager.getInstance().countries.get(masterName);
            if (master != null) {
                // Match the master's government form
                this.currentForm = master.currentForm;
                this.targetCourse = master.currentForm;
                
                // Mirror the master's form in the support forms
                if (supportForms == null) supportForms = new HashMap<>();
                supportForms.clear();
                for (GovernmentForm gf : GovernmentForm.values()) {
                    supportForms.put(gf.name(), gf == master.currentForm ? 100f : 0f);
                }
                normalizeSupportForms();
            }
        }
    }

    public void setPuppetMasterName(String val) { this.puppetMasterName = val; }

        /**
         * The value is clamped to -100..100 before it is stored and classified. aiRelations must
         * already exist, since it is not created here.
         */
        public void setAiRelation(String otherCountry, int value) {
                int clamped = Math.max(-100, Math.min(100, value));
                aiRelations.put(otherCountry, clamped);

                // The thresholds are strict, so exactly -30 or 30 counts as neutral. Each branch
                // removes the name from the other set so it is never in both.
                if (clamped < -30) {
                        activeEnemies.add(otherCountry);
                        activeFriends.remove(otherCountry);
                } else if (clamped > 30) {
                        activeFriends.add(otherCountry);
                        activeEnemies.remove(otherCountry);
                } else {
                        activeEnemies.remove(otherCountry);
                        activeFriends.remove(otherCountry);
                }
        }

    /**
     * Builds a multiplayer snapshot. Scalars are copied by value. Every list and map goes into a
     * new container, so later changes to this country do not alter a snapshot already built, and
     * the reverse also holds. The copies are shallow, but the elements are strings and boxed
     * numbers.
     */
    public WorldStateSnapshot.CountrySnapshot toSnapshot() {
        WorldStateSnapshot.CountrySnapshot snap = new WorldStateSnapshot.CountrySnapshot();
        snap.name = this.name;
        snap.tag = this.getTag();
        snap.gold = this.gold;
        snap.iron = this.iron;
        snap.coal = this.coal;
        snap.oil = this.oil;
        snap.timber = this.timber;
        snap.rubber = this.rubber;
        snap.aluminum = this.aluminum;
        snap.uranium = this.uranium;
        snap.copper = this.copper;
        snap.manpower = this.manpower;
        snap.totalCasualties = this.totalCasualties;
        snap.steel = this.steel;
        snap.fuel = this.fuel;
        snap.ammo = this.ammo;
        snap.mechParts = this.mechParts;
        snap.electronics = this.electronics;
        snap.trucks = this.trucks;
        snap.consumerGoods = this.consumerGoods;
        snap.infantry = this.infantry;
        snap.artillery = this.artillery;
        snap.tanks = this.tanks;
        snap.aircraft = this.aircraft;
        snap.ships = this.ships;
        snap.nuclearWeapons = this.nuclearWeapons;
        snap.satellites = this.satellites;
        
        snap.baseGoldIncome = this.baseGoldIncome;
        snap.baseIronIncome = this.baseIronIncome;
        snap.baseCoalIncome = this.baseCoalIncome;
        snap.baseOilIncome = this.baseOilIncome;
        snap.baseTimberIncome = this.baseTimberIncome;
        snap.baseRubberIncome = this.baseRubberIncome;
        snap.baseAluminumIncome = this.baseAluminumIncome;
        snap.baseUraniumIncome = this.baseUraniumIncome;
        snap.baseCopperIncome = this.baseCopperIncome;
        snap.baseManpowerIncome = this.baseManpowerIncome;
        snap.tradeGoldIncome = this.tradeGoldIncome;
        snap.diplomacyPoints = this.diplomacyPoints;
        
        snap.playerRelation = this.playerRelation;
        snap.justificationProgress = this.justificationProgress;
        snap.hasCasusBelli = this.hasCasusBelli;
        snap.isPuppet = this.isPuppet;
        snap.isAlly = this.isAlly;
        snap.puppetMasterName = this.puppetMasterName;
        snap.goldTributePercent = this.goldTributePercent;
        snap.resourceTributePercent = this.resourceTributePercent;
        snap.libertyDesire = this.libertyDesire;
        snap.allyOfCountryName = this.allyOfCountryName;
        snap.allianceSubsidiesPercent = this.allianceSubsidiesPercent;
        snap.allianceMandatoryWar = this.allianceMandatoryWar;
        snap.allianceCooldownTargetTick = this.allianceCooldownTargetTick;
        
        snap.targetTaxation = this.targetTaxation;
        snap.actualTaxation = this.actualTaxation;
        snap.targetConscription = this.targetConscription;
        snap.actualConscription = this.actualConscription;
        snap.targetMilitarySpending = this.targetMilitarySpending;
        snap.actualMilitarySpending = this.actualMilitarySpending;
        snap.targetNuclearSpending = this.targetNuclearSpending;
        snap.actualNuclearSpending = this.actualNuclearSpending;
        snap.targetSocialSecurity = this.targetSocialSecurity;
        snap.actualSocialSecurity = this.actualSocialSecurity;
        snap.targetInfantryPct = this.targetInfantryPct;
        snap.targetArtilleryPct = this.targetArtilleryPct;
        
        snap.lastNaturalGrowth = this.lastNaturalGrowth;
        snap.peakMilitaryStrength = this.peakMilitaryStrength;
        snap.warStartTerritorySize = this.warStartTerritorySize;
        snap.revolutionRisk = this.revolutionRisk;
        snap.rebellionStage = this.rebellionStage;
        snap.warExhaustion = this.warExhaustion;
        
        snap.hasEpidemic = this.hasEpidemic;
        snap.epidemicSeverity = this.epidemicSeverity;
        snap.epidemicTicksLeft = this.epidemicTicksLeft;
        
        snap.maxManpowerDrained = this.maxManpowerDrained;
        snap.currentManpowerDrained = this.currentManpowerDrained;
        
        snap.targetScienceFunding = this.targetScienceFunding;
        snap.actualScienceFunding = this.actualScienceFunding;
        snap.sciencePoints = this.sciencePoints;
        // Only these two lists accept null; a null list becomes an empty list.
        snap.researchedTechs = this.researchedTechs != null ? new ArrayList<>(this.researchedTechs) : new ArrayList<>();
        snap.researchQueue = this.researchQueue != null ? new ArrayList<>(this.researchQueue) : new ArrayList<>();
        
        snap.baseStrength = this.baseStrength;
        // The map copies from here on are not null-checked, and new HashMap<>(null) throws
        // NullPointerException. aiRelations, influenceMap, customUpgradeLevels,
        // customResourceStocks and supportForms must therefore be non-null when this runs.
        snap.aiRelations = new HashMap<>(this.aiRelations);
        snap.influenceMap = new HashMap<>(this.influenceMap);
        
        snap.aiEconomyLevel = this.aiEconomyLevel;
        snap.aiMilitaryLevel = this.aiMilitaryLevel;
        
        snap.clickPowerLevel = this.clickPowerLevel;
        snap.autoIncomeLevel = this.autoIncomeLevel;
        snap.financeLevel = this.financeLevel;

        snap.taxOfficeLevel = this.taxOfficeLevel;
        snap.tradePostLevel = this.tradePostLevel;
        snap.ironMineLevel = this.ironMineLevel;
        snap.coalMineLevel = this.coalMineLevel;
        snap.oilWellLevel = this.oilWellLevel;
        snap.sawmillLevel = this.sawmillLevel;
        snap.rubberPlantationLevel = this.rubberPlantationLevel;
        snap.aluminumMineLevel = this.aluminumMineLevel;
        snap.uraniumMineLevel = this.uraniumMineLevel;
        snap.copperMineLevel = this.copperMineLevel;
        snap.steelMillLevel = this.steelMillLevel;
        snap.oilRefineryLevel = this.oilRefineryLevel;
        snap.munitionsFactoryLevel = this.munitionsFactoryLevel;
        snap.partsWorkshopLevel = this.partsWorkshopLevel;
        snap.lightIndustryLevel = this.lightIndustryLevel;
        snap.electronicsPlantLevel = this.electronicsPlantLevel;
        snap.autoPlantLevel = this.autoPlantLevel;
        snap.railroadLevel = this.railroadLevel;
        snap.universityLevel = this.universityLevel;
        snap.barracksLevel = this.barracksLevel;
        snap.weaponsFactoryLevel = this.weaponsFactoryLevel;
        snap.artilleryFactoryLevel = this.artilleryFactoryLevel;
        snap.tankFactoryLevel = this.tankFactoryLevel;
        snap.aircraftFactoryLevel = this.aircraftFactoryLevel;
        snap.navalShipyardLevel = this.navalShipyardLevel;
        snap.nuclearReactorLevel = this.nuclearReactorLevel;
        snap.spaceCenterLevel = this.spaceCenterLevel;
        snap.fortificationLevel = this.fortificationLevel;
        snap.mechBarracksLevel = this.mechBarracksLevel;
        snap.diplomatLevel = this.diplomatLevel;
        
        snap.customUpgradeLevels = new HashMap<>(this.customUpgradeLevels);
        snap.customResourceStocks = new HashMap<>(this.customResourceStocks);
        
        // Forms travel as enum names. A null form becomes a null name, not a default form.
        snap.currentFormName = this.currentForm != null ? this.currentForm.name() : null;
        snap.targetCourseName = this.targetCourse != null ? this.targetCourse.name() : null;
        snap.supportDemocracy = this.supportDemocracy;
        snap.supportAuthoritarianism = this.supportAuthoritarianism;
        snap.supportTotalitarianism = this.supportTotalitarianism;
        snap.supportCommunism = this.supportCommunism;
        snap.holdCourse = this.holdCourse;
        snap.supportForms = new HashMap<>(this.supportForms);
        snap.powerTier = this.powerTier;
        // The set becomes a list in HashSet iteration order, which is unspecified, so receivers
        // must not depend on the order of pausedProductions.
        snap.pausedProductions = new ArrayList<>(this.pausedProductions);
        snap.autoclickerActiveEnd = this.autoclickerActiveEnd;
        snap.autoclickerCooldownEnd = this.autoclickerCooldownEnd;
        snap.autoclickerPausedRemainingMs = this.autoclickerPausedRemainingMs;
        snap.isAutoclickerPaused = this.isAutoclickerPaused;
        snap.autoclickerMultiplier = this.autoclickerMultiplier;
        snap.diploClickerActiveEnd = this.diploClickerActiveEnd;
        snap.diploClickerCooldownEnd = this.diploClickerCooldownEnd;
        snap.diploClickerPausedRemainingMs = this.diploClickerPausedRemainingMs;
        snap.isDiploClickerPaused = this.isDiploClickerPaused;
        snap.milClickerActiveEnd = this.milClickerActiveEnd;
        snap.milClickerCooldownEnd = this.milClickerCooldownEnd;
        snap.milClickerPausedRemainingMs = this.milClickerPausedRemainingMs;
        snap.isMilClickerPaused = this.isMilClickerPaused;

        return snap;
    }

    /**
     * Economy-first purchase; the same as tryBuyUpgrade(false).
     */
    public boolean tryBuyUpgrade() {
        return tryBuyUpgrade(false);
    }

    /**
     * Rebuilds the four regime totals by summing supportForms over every GovernmentForm, grouped
     * by each form's regime. For example, two democratic forms at 30 and 20 and nothing else give
     * supportDemocracy 50 and the other three totals 0.
     */
    public void updateRegimeSupportsFromForms() {
        // Resetting first is required; without it each call would add onto the totals from the
        // previous call.
        supportDemocracy = 0;
        supportAuthoritarianism = 0;
        supportTotalitarianism = 0;
        supportCommunism = 0;
        for (GovernmentForm gfType : GovernmentForm.values()) {
            Float sup = supportForms.get(gfType.name());
            float val = sup != null ? sup : 0.0f;
            // A form whose regime is none of the four checked below adds to no total.
            GovernmentForm.Regime rg = gfType.regime;
            if (rg == GovernmentForm.Regime.DEMOCRACY) supportDemocracy += val;
            else if (rg == GovernmentForm.Regime.AUTHORITARIANISM) supportAuthoritarianism += val;
            else if (rg == GovernmentForm.Regime.TOTALITARIANISM) supportTotalitarianism += val;
            else if (rg == GovernmentForm.Regime.COMMUNISM) supportCommunism += val;
        }
    }

    /**
     * Buys at most one upgrade per call. It returns false when gold is under 15 or when no block
     * reports a purchase.
     */
    public boolean tryBuyUpgrade(boolean militaryFirst) {
        // Below 15 gold no block is tried at all.
        if (gold < 15) return false;
        // The cap is read once, before any purchase, and the same value goes to all four block
        // attempts.
        int maxLvl = getMaxBuildingLevel();

        // Military-first order is military, processing, economy, infrastructure. Otherwise economy
        // leads and military comes third. The first block that reports a purchase ends the call,
        // so later blocks are not tried.
        if (militaryFirst) {
            if (tryBuyMilitaryBlock(maxLvl)) return true;
            if (tryBuyProcessingBlock(maxLvl)) return true;
            if (tryBuyEconomyBlock(maxLvl)) return true;
            if (tryBuyInfrastructureBlock(maxLvl)) return true;
        } else {
            if (tryBuyEconomyBlock(maxLvl)) return true;
            if (tryBuyProcessingBlock(maxLvl)) return true;
            if (tryBuyMilitaryBlock(maxLvl)) return true;
            if (tryBuyInfrastructureBlock(maxLvl)) return true;
        }

        return false;
    }

    /**
     * The constructor body runs after the field initializers, so the values set here win. For
     * example, gold starts at 50, clickPowerLevel, autoIncomeLevel, financeLevel, diplomatLevel
     * and powerTier start at 1, and baseStrength starts at 10. Each collection assigned here
     * replaces the instance the field initializer created.
     */
    public Country(String name) {
        this.name = name;
        this.gold = 50;
        this.iron = 0;
        this.coal = 0;
        this.oil = 0;
        this.timber = 0;
        this.rubber = 0;
        this.aluminum = 0;
        this.uranium = 0;
        this.manpower = 0;
        this.steel = 0;
        this.fuel = 0;
        this.ammo = 0;
        this.mechParts = 0;

        this.infantry = 0;
        this.artillery = 0;
        this.tanks = 0;
        this.aircraft = 0;
        this.ships = 0;
        this.nuclearWeapons = 0;

        // A new country has passive income only in gold (3) and manpower (10); every raw-resource
        // income starts at 0.
        this.baseGoldIncome = 3;
        this.baseIronIncome = 0;
        this.baseCoalIncome = 0;
        this.baseOilIncome = 0;
        this.baseTimberIncome = 0;
        this.baseRubberIncome = 0;
        this.baseAluminumIncome = 0;
        this.baseUraniumIncome = 0;
        this.baseManpowerIncome = 10;   // Базовый рекрутинг
        
        this.tradeGoldIncome = 0;
        this.diplomacyPoints = 0;
        
        // --- Science init ---
        this.targetScienceFunding = 20;
        this.actualScienceFunding = 20.0f;
        this.effectiveScienceFunding = 20.0f;
        this.lastScienceCost = 0;
        this.sciencePoints = 0.0f;
        this.researchedTechs = new ArrayList<>();
        this.researchQueue = new ArrayList<>();
        
        this.playerRelation = 0;
        this.justificationProgress = 0;
        this.hasCasusBelli = false;
        this.isPuppet = false;
        this.puppetMasterName = null;
        this.goldTributePercent = 0;
        this.resourceTributePercent = 0;
        this.libertyDesire = 0.0f;
        this.isAlly = false;
        this.allyOfCountryName = null;
        this.influenceMap = new HashMap<>();
        this.espionageNetwork = new HashMap<>();
        this.baseStrength = 10;
        this.aiRelations = new HashMap<>();
        this.activeEnemies = new ObjectSet<>();
        this.activeFriends = new ObjectSet<>();
        this.aiEconomyLevel = 0;
        this.aiMilitaryLevel = 0;

        // Инициализация перков
        this.autoclickerCooldownEnd = 0L;
        this.autoclickerActiveEnd = 0L;
        this.autoclickerPausedRemainingMs = 0L;
        this.isAutoclickerPaused = false;
        this.autoclickerMultiplier = 1;
        this.diploClickerCooldownEnd = 0L;
        this.diploClickerActiveEnd = 0L;
        this.diploClickerPausedRemainingMs = 0L;
        this.isDiploClickerPaused = false;
        this.milClickerCooldownEnd = 0L;
        this.milClickerActiveEnd = 0L;
        this.milClickerPausedRemainingMs = 0L;
        this.isMilClickerPaused = false;

        this.customUpgradeLevels = new HashMap<>();
        this.customResourceFrac = new HashMap<>();
        this.customResourceStocks = new HashMap<>();

        // Progression levels start at 1, while building levels below start at 0.
        this.clickPowerLevel = 1;
        this.autoIncomeLevel = 1;
        this.financeLevel    = 1;

        this.taxOfficeLevel    = 0;
        this.tradePostLevel    = 0;
        this.ironMineLevel     = 0;
        this.coalMineLevel     = 0;
        this.oilWellLevel      = 0;
        this.sawmillLevel      = 0;
        this.rubberPlantationLevel = 0;
        this.aluminumMineLevel = 0;
        this.uraniumMineLevel  = 0;
        this.steelMillLevel    = 0;
        this.oilRefineryLevel  = 0;
        this.munitionsFactoryLevel = 0;
        this.partsWorkshopLevel = 0;
        this.railroadLevel     = 0;
        this.universityLevel   = 0;
        this.barracksLevel     = 0;
        this.weaponsFactoryLevel = 0;
        this.artilleryFactoryLevel = 0;
        this.tankFactoryLevel  = 0;
        this.aircraftFactoryLevel = 0;
        this.navalShipyardLevel = 0;
        this.nuclearReactorLevel = 0;
        this.spaceCenterLevel = 0;
        this.fortificationLevel = 0;
        this.satellites        = 0L;
        this.satelliteFrac = 0.0f;
        this.diplomatLevel = 1;

        this.powerTier = 1;
    }

    public void deductResourceAmount(String name, long amount) {
        // Names match case-insensitively, "wood" also selects timber and "parts" also selects
        // mechParts, and every result is clamped at zero. A null name passes all checks and throws
        // NullPointerException at toLowerCase.
        if ("gold".equalsIgnoreCase(name)) gold = Math.max(0, gold - amount);
        else if ("iron".equalsIgnoreCase(name)) iron = Math.max(0, iron - amount);
        else if ("coal".equalsIgnoreCase(name)) coal = Math.max(0, coal - amount);
        else if ("oil".equalsIgnoreCase(name)) oil = Math.max(0, oil - amount);
        else if ("timber".equalsIgnoreCase(name) || "wood".equalsIgnoreCase(name))
            timber = Math.max(0, timber - amount);
        else if ("rubber".equalsIgnoreCase(name)) rubber = Math.max(0, rubber - amount);
        else if ("aluminum".equalsIgnoreCase(name)) aluminum = Math.max(0, aluminum - amount);
        else if ("uranium".equalsIgnoreCase(name)) uranium = Math.max(0, uranium - amount);
        else if ("copper".equalsIgnoreCase(name)) copper = Math.max(0, copper - amount);
        else if ("steel".equalsIgnoreCase(name)) steel = Math.max(0, steel - amount);
        else if ("fuel".equalsIgnoreCase(name)) fuel = Math.max(0, fuel - amount);
        else if ("ammo".equalsIgnoreCase(name)) ammo = Math.max(0, ammo - amount);
        else if ("mechParts".equalsIgnoreCase(name) || "parts".equalsIgnoreCase(name))
            mechParts = Math.max(0, mechParts - amount);
        else if ("electronics".equalsIgnoreCase(name))
            electronics = Math.max(0, electronics - amount);
        else if ("trucks".equalsIgnoreCase(name)) trucks = Math.max(0, trucks - amount);
        else if ("consumerGoods".equalsIgnoreCase(name))
            consumerGoods = Math.max(0, consumerGoods - amount);
        else if ("manpower".equalsIgnoreCase(name)) manpower = Math.max(0, manpower - amount);
        else if ("infantry".equalsIgnoreCase(name)) infantry = Math.max(0, infantry - amount);
        else if ("artillery".equalsIgnoreCase(name)) artillery = Math.max(0, artillery - amount);
        else if ("tanks".equalsIgnoreCase(name)) tanks = Math.max(0, tanks - amount);
        else if ("aircraft".equalsIgnoreCase(name)) aircraft = Math.max(0, aircraft - amount);
        else if ("ships".equalsIgnoreCase(name)) ships = Math.max(0, ships - amount);
        else {
            // The field is public and can be null, so it is re-created before use.
            if (customResourceStocks == null) customResourceStocks = new HashMap<>();
            // Keys are lowercased, so "Foo" and "foo" share one entry.
            long current = (Long) ResourceMaps.getLongAmount(name.toLowerCase(), customResourceStocks);
            customResourceStocks.put(name.toLowerCase(), Math.max(0, current - amount));
        }
    }
    
    // estimate how much money resource click would generate based on collection formula
    public long estimateClickResourceSaleValue(long clicks) {
        // get resource economy
        ResourceEconomy resourceEconomy = ResourceEconomy.getInstance();
        // Without an economy instance there are no prices, so the estimate is 0.
        if (resourceEconomy == null) return 0;
        // calculate collection formula with clicks
        float clicksPower = clicks * 0.048F + 0.5F;
        // clicksPower is clicks * 0.048 + 0.5, so 0 clicks give 0.5 and 10 clicks give 0.98.
        float speedMultiplier = getProductionSpeedBonus();
        // Each collected amount is cast to long before being multiplied by its price, so
        // fractional units are dropped and add no value. Timber is collected under "wood" but
        // priced under "timber".
        float totalMultiplier = getWorkerEfficiency() * speedMultiplier;
        // sum up value of all resources
        final long[] collectedResources = new long[]{
                (long) UpgradeFormula.computeCollected(this, "iron", (float)getIronIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("iron"),
                (long) UpgradeFormula.computeCollected(this, "coal", (float)getCoalIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("coal"),
                (long) UpgradeFormula.computeCollected(this, "oil", (float)getOilIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("oil"),
                (long) UpgradeFormula.computeCollected(this, "wood", (float)getTimberIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("timber"),
                (long) UpgradeFormula.computeCollected(this, "rubber", (float)getRubberIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("rubber"),
                (long) UpgradeFormula.computeCollected(this, "aluminum", (float)getAluminumIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("aluminum"),
                (long) UpgradeFormula.computeCollected(this, "uranium", (float)getUraniumIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("uranium"),
                (long) UpgradeFormula.computeCollected(this, "copper", (float)getCopperIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("copper")
        };
        // sum up and return
        return collectedResources[0] + collectedResources[1] + collectedResources[2] + collectedResources[3] +
                collectedResources[4] + collectedResources[5] + collectedResources[6] + collectedResources[7];
    }

    /**
     * Executes a purchase. Deducts gold and resources via executeResourcePayment.
     */
    public boolean executeUpgradePurchase(ResourceCost cost) {
        // A false return leaves every stock and the tally unchanged.
        long goldCost = calculateEffectiveGoldCost(cost);
        if (gold < goldCost) return false;
        
        // 1. Deduct Gold
        gold -= cost.gold;
        // Only gold is tallied here; the field is transient, so serialization never saves it.
        trackedPurchasesThisTick += cost.gold;
        
        // 2. Deduct Resources
        iron -= executeResourcePayment(cost.iron, iron, 3);
        // Each stock drops by whatever executeResourcePayment returns, not by the cost field
        // itself; the third argument differs per resource.
        coal -= executeResourcePayment(cost.coal, coal, 3);
        oil -= executeResourcePayment(cost.oil, oil, 4);
        timber -= executeResourcePayment(cost.timber, timber, 2);
        rubber -= executeResourcePayment(cost.rubber, rubber, 4);
        aluminum -= executeResourcePayment(cost.aluminum, aluminum, 5);
        uranium -= executeResourcePayment(cost.uranium, uranium, 15);
        copper -= executeResourcePayment(cost.copper, copper, 4);

        steel -= executeResourcePayment(cost.steel, steel, 8);

        fuel -= executeResourcePayment(cost.fuel, fuel, 9);
        ammo -= executeResourcePayment(cost.ammo, ammo, 6);
        mechParts -= executeResourcePayment(cost.mechParts, mechParts, 12);
        electronics -= executeResourcePayment(cost.electronics, electronics, 16);
        trucks -= executeResourcePayment(cost.trucks, trucks, 18);
        consumerGoods -= executeResourcePayment(cost.consumerGoods, consumerGoods, 10);
        
        // 3. Custom Resources
        if (cost.extraResources != null) {
            // Keys are cast to String and values unboxed as Long, so any other value type throws
            // ClassCastException, and a null value throws NullPointerException.
            for (Object item : cost.extraResources.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                long amountNeeded = (Long) entry.getValue();
                long current = getResourceAmount(key);
                long amountPaid = executeResourcePayment(amountNeeded, current, 30);
                // Going through deductResourceAmount means a built-in name here reaches its own
                // field, and the stock never drops below zero.
                deductResourceAmount(key, amountPaid);
            }
        }

        // Returns true once gold suffices; resource stocks are not checked against their costs
        // before they are lowered.
        return true;
    }
}
