package game.country;

import app.util.NameSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Mutable state for one country: stocks, incomes, building levels, policy sliders, diplomacy and
 * perk timers. Fields are public and written directly; toSnapshot copies them into a multiplayer
 * world-state record.
 */
public class Country {
    // --- Менеджер альянсов ---
    public boolean isAlly = false;
    public int allianceSubsidiesPercent = 0;
    public boolean allianceMandatoryWar = true;
    public int allianceCooldownTargetTick = 0;

    // --- Government Forms ---
    public GovernmentForm currentForm = GovernmentForm.getDefault();
    public GovernmentForm targetCourse = GovernmentForm.getDefault();
    /**
     * By default all regime support sits on democracy (100 against 0).
     * updateRegimeSupportsFromForms overwrites all four totals from supportForms, so these
     * defaults hold only until it runs.
     */
    public float supportDemocracy = 100.0f;
    public float supportAuthoritarianism = 0.0f;
    public float supportTotalitarianism = 0.0f;
    public float supportCommunism = 0.0f;
    public boolean holdCourse = false;

    // --- Personalized Supports ---
    public Map<String, Float> supportForms = new HashMap<>();

    // --- Economic Block Targets (Sliders) ---
    public int targetTaxation = 50;
    public float actualTaxation = 50;
    public int targetConscription = 30;
    public float actualConscription = 30;

    public int targetMilitarySpending = 50;
    public float actualMilitarySpending = 50;
    public int targetNuclearSpending = 50;
    public float actualNuclearSpending = 50;
    public int targetSocialSecurity = 20;
    public float actualSocialSecurity = 20;
    
    // --- Army Formation Sliders ---
    public int targetInfantryPct = 60;
    public int targetArtilleryPct = 25;

    /**
     * transient keeps this field out of Java serialization of Country. toSnapshot still copies it,
     * so the snapshot path carries it anyway.
     */
    public transient long lastNaturalGrowth = 0;
    
    // --- AI Peace Management ---
    public long peakMilitaryStrength = 0;
    public int warStartTerritorySize = 0;

    // --- Risk & Revolt Stages ---
    public float revolutionRisk = 0.0f;
    public int rebellionStage = 0;
    // --- Считаем военные потери и бедствия ---
    public boolean hasEpidemic = false;
    public float epidemicSeverity = 0;
    public int epidemicTicksLeft = 0;
    public float warExhaustion = 0.0f;
    public long maxManpowerDrained = 0;
    public long currentManpowerDrained = 0;
    
    // --- Science & Research ---
    public int targetScienceFunding = 20;
    public float actualScienceFunding = 20.0f;
    public float sciencePoints = 0;
    public ArrayList<String> researchedTechs = new ArrayList<>();
    public ArrayList<String> researchQueue = new ArrayList<>();

    // --- Autoclicker Perks ---
    public long autoclickerCooldownEnd = 0L;
    public long autoclickerActiveEnd = 0L;
    public long autoclickerPausedRemainingMs = 0L;
    public boolean isAutoclickerPaused = false;
    public int autoclickerMultiplier = 1;
    public long diploClickerCooldownEnd = 0L;
    public long diploClickerActiveEnd = 0L;
    public long diploClickerPausedRemainingMs = 0L;
    public boolean isDiploClickerPaused = false;
    public long milClickerCooldownEnd = 0L;
    public long milClickerActiveEnd = 0L;
    public long milClickerPausedRemainingMs = 0L;
    public boolean isMilClickerPaused = false;

    // --- Кастомные улучшения ---
    public Map<String, Integer> customUpgradeLevels = new HashMap<>();
    // --- Заводы (Преобразователи) ---
    public Map<String, Long> customResourceStocks = new HashMap<>();
    public HashSet<String> pausedProductions = new HashSet<>();

    // --- Military State ---
    public long manpower = 0; // Живая сила (Новобранцы)
    public long totalCasualties = 0; // Потери
    
    // --- Influence System ---
    public Map<String, Integer> influenceMap = new HashMap<>();
    public Map<String, Integer> aiRelations = new HashMap<>(); // Отношения ИИ

    private String name;
    public long gold;

    // Сырьё
    public long iron;
    public long coal;
    public long oil;
    public long timber;
    public long rubber;
    public long aluminum;
    public long uranium;

    // Производное
    public long copper;
    public long steel;
    public long fuel;
    public long ammo;
    public long mechParts;
    public long electronics;
    public long trucks;
    public long consumerGoods;

    public long infantry;
    public long artillery; 
    public long tanks;
    public long aircraft;
    public long ships;
    public long nuclearWeapons; // Количество ядерных боеголовок
    public long baseCopperIncome; // Доход меди

    // Базовый пассивный доход
    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long baseManpowerIncome; // Пассивный рекрутинг

    // Доход от торговли
    public long tradeGoldIncome;

    public long diplomacyPoints;

    // Политический вес и Дипломатия
    public int playerRelation;
    public int justificationProgress;
    public boolean hasCasusBelli;
    public boolean isPuppet;
    public String puppetMasterName;
    public int goldTributePercent;
    public int resourceTributePercent;
    public float libertyDesire;
    public String allyOfCountryName;
    
    // --- AI Stats ---
    public int baseStrength; // Базовая сила страны
    public int aiEconomyLevel;
    public int aiMilitaryLevel;
    
    // --- Прогрессия (Уровни кликов) ---
    public int clickPowerLevel;
    public int autoIncomeLevel;
    public int financeLevel;

    // --- Upgrade counts ---
    public int taxOfficeLevel     = 0;
    public int tradePostLevel     = 0;
    public int ironMineLevel      = 0;
    public int coalMineLevel      = 0;
    public int oilWellLevel       = 0;
    public int sawmillLevel       = 0;
    public int rubberPlantationLevel = 0;
    public int aluminumMineLevel  = 0;
    public int uraniumMineLevel   = 0;
    public int steelMillLevel     = 0;
    public int oilRefineryLevel   = 0;
    public int munitionsFactoryLevel = 0;
    public int partsWorkshopLevel = 0;
    public int railroadLevel      = 0;
    public int universityLevel    = 0;
    public int barracksLevel      = 0;
    public int weaponsFactoryLevel = 0;
    public int artilleryFactoryLevel = 0;
    public int tankFactoryLevel   = 0;
    // --- Спутники ---
    public long satellites = 0L;
    public int lightIndustryLevel = 0;
    public int electronicsPlantLevel = 0;
    public int autoPlantLevel = 0;
    public int copperMineLevel = 0;

    public int mechBarracksLevel = 0;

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
        this.activeEnemies = new NameSet<>();
        this.activeFriends = new NameSet<>();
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
}
