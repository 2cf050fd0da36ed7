package game.country;

import app.ui.TextFormat;
import app.util.CellBuffer;
import app.util.FloatList;
import app.util.NameSet;
import app.util.PopulationHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Country {

    /**
     * Transient fields are skipped by Java serialization and by serializers that honour the
     * modifier, so after loading they start from their defaults.
     */
    public transient long lastTrucksDelta, lastConsumerGoodsDelta, lastElectronicsDelta, lastMechPartsDelta;
    public transient long lastAircraftDelta, lastAluminumDelta, lastAmmoDelta, lastArtilleryDelta;
    public transient long lastCoalDelta, lastCopperDelta, lastFuelDelta, lastInfantryDelta;
    public transient long lastIronDelta, lastManpowerDelta, lastNukesDelta, lastOilDelta;
    public transient long lastRubberDelta, lastShipsDelta, lastSteelDelta, lastTanksDelta;
    public transient long lastTimberDelta, lastUraniumDelta;

    // Stock snapshots taken before a tick, used to compute the deltas above
    private transient long preAircraft, preAluminum, preAmmo, preArtillery, preCoal, preConsumerGoods;
    private transient long preCopper, preElectronics, preFuel, preInfantry, preIron, preManpower;
    private transient long preMechParts, preNukes, preOil, preRubber, preShips, preSteel;
    private transient long preTanks, preTimber, preTrucks, preUranium;

    public float aircraftFrac, aluminumFrac, ammoFrac, artilleryFrac, coalFrac, consumerGoodsFrac;
    public float copperFrac, diplomacyFrac, electronicsFrac, fuelFrac, infantryFrac, ironFrac;
    public float mechPartsFrac, nukeFrac, oilFrac, rubberFrac, shipsFrac, steelFrac;
    public float tanksFrac, timberFrac, trucksFrac, uraniumFrac;

    public long totalCasualties = 0;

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

    public String tag;
    public String customName = null;
    public String colorHex = null;
    public float warExhaustion = 0.0f;
    private String name;

    public long gold;
    public long iron;
    public long coal;
    public long oil;
    public long timber;
    public long rubber;
    public long aluminum;
    public long uranium;
    public long copper;
    public long manpower;
    public long steel;
    public long fuel;
    public long ammo;
    public long mechParts;
    public long trucks;
    public long consumerGoods;
    public long electronics;
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    public long nuclearWeapons;
    public long satellites;

    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long baseCopperIncome;
    public long baseManpowerIncome;

    public long lastGrossGold;
    public long lastMgmtCost;
    public long lastNetGoldIncome;

    //  Terrain resource multipliers
    public Map<String, Float> terrainResourceMultipliers = new HashMap<>();

    // Net gold history tracker
    public transient long[] goldHistory = new long[5];
    public transient int historyIndex = 0;

    // Gold earned during the current tick
    public transient long goldEarnedThisTick = 0;

    // Gold received/paid from tributaries in the last tick
    public transient long tributeGoldReceived = 0;
    public transient long tributeGoldPaid = 0;

    /**
     * Gold received/paid as allied subsidies in the last tick
     */
    public transient long allianceSubsidyReceived = 0;
    public transient long allianceSubsidyPaid = 0;

    // Tracks total income spent on automatic market imports this tick
    public transient long automaticImportsCostThisTick = 0;
    // Tracks gold spent buying missing resources this tick
    public transient long trackedPurchasesThisTick = 0;
    // Cost of market-based imports
    public transient long lastMarketImportCost = 0;

    // Gold at the start of the tick (-1 while unset)
    private transient long goldAtStartOfTick = -1;

    public long tradeGoldIncome;
    public long diplomacyPoints;

    public String allyOfCountryName;
    public int baseStrength;

    public int aiEconomyLevel, aiMilitaryLevel;

    /** Manpower gained by growth in the last tick */
    public transient long lastManpowerGrowth = 0;
    /** Growth rate history */
    public transient FloatList growthHistory = new FloatList();

    /**
     *  History trackers. */
    public transient CellBuffer happinessHistory = new CellBuffer();
    public transient PopulationHistory populationHistory = new PopulationHistory();
    public transient PopulationHistory budgetHistory = new PopulationHistory();
    public transient CellBuffer armyStrengthHistory = new CellBuffer();
    /**
     * -1 matches no game day, so the first tracked day always counts as new.
     */
    public transient int lastTrackedGameDay = -1;

    public int territorySize;
    public int coreTerritorySize;

    public int playerRelation;
    public int justificationProgress;
    public boolean hasCasusBelli;
    public boolean isPuppet;
    public String puppetMasterName;
    public int goldTributePercent;
    public int resourceTributePercent;
    public float libertyDesire;
    public boolean isAlly = false;
    public int allianceSubsidiesPercent = 0;
    public boolean allianceMandatoryWar = true;
    public int allianceCooldownTargetTick = 0;

    /**
     * This starts far below any game day that is counted from zero.
     */
    public int lastGoldUltimatumDay = -10000;
    public Map<String, Float> espionageNetwork = new HashMap<>();

    public GovernmentForm currentForm  = GovernmentForm.getDefault();
    public GovernmentForm targetCourse = GovernmentForm.getDefault();
    /**
     * The initial support values sum to 100, all of it for democracy.
     */
    public float supportDemocracy        = 100.0f;
    public float supportAuthoritarianism = 0.0f;
    public float supportTotalitarianism  = 0.0f;
    public float supportCommunism        = 0.0f;
    public boolean holdCourse = false;
    public Map<String, Float> supportForms = new HashMap<>();
    public float lastRevolutionOldSupport = 0.0f;
    public boolean lastRevolutionSameRegime = false;
    public boolean isRevolutionActive = false;

    public long lastArmyCost = 0;

    public int targetTaxation        = 50;
    public float actualTaxation       = 50.0f;

    public boolean hasShownManpowerWarning = false;
    private long lastManpowerWarningTime = 0;

    public int targetConscription    = 30;
    public float actualConscription   = 30.0f;
    public int targetMilitarySpending = 50;
    public float actualMilitarySpending = 50.0f;
    public int targetNuclearSpending = 50;
    public float actualNuclearSpending = 50.0f;

    public int   targetSocialSecurity   = 20;
    public float actualSocialSecurity   = 20.0f;
    public float effectiveSocialSecurity = 20.0f;
    public long  lastSocialSecurityCost = 0;

    public int targetScienceFunding = 20;
    public int   targetInfantryPct     = 60;
    public int   targetArtilleryPct    = 25;
    public float actualScienceFunding = 20.0f;
    public float effectiveScienceFunding = 20.0f;
    public long  lastScienceCost = 0;
    public float sciencePoints   = 0.0f;
    public ArrayList<String> researchedTechs = new ArrayList<>();
    /** Normalized cache of {@link #researchedTechs}. */
    public transient java.util.Set<String> researchedTechsNormalized = null;
    /**
     * -1 never equals a list size, so the normalized cache cannot look current before it has been
     * built once.
     */
    public transient int lastResearchedTechsSize = -1;
    public ArrayList<String> researchQueue = new ArrayList<String>();
    public transient long lastNaturalGrowth = 0;

    public long  peakMilitaryStrength    = 0;
    public int   warStartTerritorySize   = 0;
    public float revolutionRisk          = 0.0f;
    public int rebellionStage            = 0;
    public long rebellionCooldownEnd     = 0;
    public boolean hasEpidemic               = false;
    public boolean epidemicEventNotified     = false;
    public boolean epidemicSummaryPending    = false;
    public boolean epidemicStartPending      = false;
    public boolean epidemicWarningPending    = false;
    public String  epidemicSourceCountry     = null;
    public boolean isEpidemicSourceNeighbor  = false;
    public float   displayInfectionChance  = 0f;
    public float   actualInfectionChance   = 0f;
    public float   epidemicSeverity   = 0f;
    public float   totalEpidemicSeverity = 0f;
    public int     epidemicTicksLeft      = 0;
    public int     epidemicCooldownTicksLeft = 0;
    public long    maxManpowerDrained     = 0;
    public long    currentManpowerDrained = 0;
    public long    totalGoldLostToEpidemic = 0;
    public float   epidemicCureEconomy = 0f;
    public float   epidemicCureDiplomacy = 0f;
    public float   epidemicCureQuarantine = 0f;
    public transient long epidemicDailyGoldDrain = 0;

    public long autoclickerCooldownEnd = 0;
    public long autoclickerActiveEnd = 0;
    public long autoclickerPausedRemainingMs = 0;
    public boolean isAutoclickerPaused = false;

    public int autoclickerMultiplier = 1;
    public transient float autoclickerTickAcc = 0.0f;

    public long diploClickerCooldownEnd = 0;
    public long diploClickerActiveEnd = 0;
    public long diploClickerPausedRemainingMs = 0;
    public boolean isDiploClickerPaused = false;
    public transient float diploClickerTickAcc = 0.0f;

    public long milClickerCooldownEnd = 0;
    public long milClickerActiveEnd = 0;
    public long milClickerPausedRemainingMs = 0;
    public boolean isMilClickerPaused = false;
    public transient float milClickerTickAcc = 0.0f;
    public transient boolean milClickerExpiredNotified = false;

    public transient NameSet<String> activeEnemies = new NameSet<>();
    public transient NameSet<String> activeFriends = new NameSet<>();

    public Map<String, Integer> customUpgradeLevels = new java.util.HashMap<>();
    public Map<String, Float> customResourceFrac = new java.util.HashMap<>();
    public Map<String, Long> customResourceStocks = new java.util.HashMap<>();

    public long populationBonus = 0;
    private float satelliteFrac = 0.0f;
    public float growthModifier = 1.0f;

    public HashSet<String> pausedProductions = new HashSet<>();

    public Map<String, Integer> influenceMap;
    public Map<String, Integer> aiRelations;

    public int clickPowerLevel;
    public int autoIncomeLevel;
    public int financeLevel;
    public int taxOfficeLevel;
    public int tradePostLevel;
    public int ironMineLevel;
    public int coalMineLevel;
    public int oilWellLevel;
    public int sawmillLevel;
    public int rubberPlantationLevel;
    public int aluminumMineLevel;
    public int uraniumMineLevel;
    public int copperMineLevel;
    public int steelMillLevel;
    public int oilRefineryLevel;
    public int munitionsFactoryLevel;
    public int partsWorkshopLevel;
    public int railroadLevel;
    public int universityLevel;
    public int lightIndustryLevel;
    public int electronicsPlantLevel;
    public int autoPlantLevel;
    public int mechBarracksLevel;
    public int barracksLevel;
    public int weaponsFactoryLevel;
    public int artilleryFactoryLevel;
    public int tankFactoryLevel;
    public int aircraftFactoryLevel;
    public int navalShipyardLevel;
    public int nuclearReactorLevel;
    public int spaceCenterLevel;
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
        activeEnemies = new NameSet<>();
        activeFriends = new NameSet<>();
    }

    public static void runProductionTickTask() {
        lambda$runProductionTick$0();
    }

    /**
     * Cost of an upgrade at the given level. Base cost and growth rate are taken from the
     * configured upgrade parameters (per country first, then global) when present.
     */
    private long applyCost(String upgradeName, int baseCost, double growthRate, int level) {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            UpgradeConfig config = manager.upgradeConfig;
            if (config != null) {
                Map<String, Map<String, UpgradeConfig.UpgradeParams>> countryUpgrades = config.countryUpgrades;
                UpgradeConfig.UpgradeParams params;
                if (countryUpgrades != null) {
                    // Per-country parameters are looked up by display name first and by tag only
                    // when the name has no entry.
                    Map<String, UpgradeConfig.UpgradeParams> countryParams = countryUpgrades.get(getName());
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
    private UpgradeConfig.UpgradeParams findUpgradeParams(Map<String, UpgradeConfig.UpgradeParams> paramsByName, String upgradeName) {
        // A null map or a null name gives null, which makes the caller keep its own base cost and
        // growth rate.
        if (paramsByName != null && upgradeName != null) {
            // The comparison form drops underscores and uses lower case, so "Tank_Factory",
            // "tank_factory" and "tankfactory" all resolve to the same entry.
            String normalized = upgradeName.replace("_", "").toLowerCase();
            UpgradeConfig.UpgradeParams exact = paramsByName.get(upgradeName);
            if (exact != null) {
                return exact;
            }
            UpgradeConfig.UpgradeParams byNormalized = paramsByName.get(normalized);
            if (byNormalized != null) {
                return byNormalized;
            }
            // This is the last resort: keys stored with underscores or capitals are normalized one
            // by one, which costs a full scan of the map. When several keys normalize alike, the
            // first one iterated wins.
            for (Map.Entry<String, UpgradeConfig.UpgradeParams> entry : paramsByName.entrySet()) {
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
        return ResourceLabels.get(resourceKey) + ": " + TextFormat.formatCompact(amount) + " (" + color + sign + TextFormat.formatCompact(delta) + "/s[])\n";
    }

}
