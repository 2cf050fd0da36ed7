package game.country;

import app.core.AppContext;
import app.util.LayoutUtil;
import app.util.NameSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

// Represents a sovereign nation in the game world. Each country (player or AI) manages resources, production, diplomacy, economic systems, and research through this data model.
public class Country {
    // Country identifier tag
    public String tag;

    // Raw resources (reserves)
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
    // Total casualties suffered
    public long totalCasualties = 0;
    // Advanced materials
    public long steel;
    public long fuel;
    public long ammo;
    public long mechParts;

    // Consumer goods and quality-of-life
    public long consumerGoods;

    // Advanced materials and equipment
    public long electronics;
    public long trucks;

    // Military units (counts)
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    public long nuclearWeapons;

    // Base passive incomes
    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long baseManpowerIncome;
    public long baseCopperIncome;
    /**
     * Kept apart from baseGoldIncome and copied separately from the snapshot.
     */
    public long tradeGoldIncome; // Dynamic trade-based gold income

    // Diplomacy resources
    public long diplomacyPoints; // Diplomacy points
    public int playerRelation;

    // Casus Belli / War Justification. Tracks built-up claim justification needed to declare war.
    public int justificationProgress; // 0..target
    public boolean hasCasusBelli; // true when progress reaches target

    // Political relationships: puppet / overlord
    public boolean isPuppet;
    public String puppetMasterName; // overlord name when isPuppet==true
    // If a vassal, percent of gold income given as tribute (0-100).
    public int goldTributePercent;
    // If a vassal, percent of resources given as tribute (0-100).
    public int resourceTributePercent;
    // Desire for independence
    public float libertyDesire;

    // Alliance membership
    public boolean isAlly = false;
    public String allyOfCountryName;
    public int allianceSubsidiesPercent = 0;
    public boolean allianceMandatoryWar = true;
    public int allianceCooldownTargetTick = 0;

    // AI relations and influence (country name -> value)
    public Map<String, Integer> influenceMap;
    public Map<String, Integer> aiRelations;

    // Statistics
    public int baseStrength;

    // Expose individual upgrades for UI & tracking
    public int aiEconomyLevel;
    public int aiMilitaryLevel;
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
    public int lightIndustryLevel;
    public int electronicsPlantLevel;
    public int autoPlantLevel;
    public int railroadLevel;
    public int universityLevel;
    public int barracksLevel;
    public int mechBarracksLevel;

    // Government & factions
    public GovernmentForm currentForm = GovernmentForm.getDefault();
    public GovernmentForm targetCourse = GovernmentForm.getDefault();
    // Faction popularity values
    public float supportDemocracy = 100f, supportAuthoritarianism = 0f, supportTotalitarianism = 0f, supportCommunism = 0f;
    public boolean holdCourse = false; // player toggle to keep current government
    public Map<String, Float> supportForms = new HashMap<>();
    // Management sliders
    public int targetTaxation = 50;
    /**
     * Target sliders are whole percentages while the actual values are floats, and applySnapshot
     * copies target and actual separately.
     */
    public float actualTaxation = 50f;
    public int targetConscription = 30;
    public float actualConscription = 30f;
    public int targetMilitarySpending = 50;
    public float actualMilitarySpending = 50f;
    public int targetNuclearSpending = 50;
    public float actualNuclearSpending = 50f;
    public int targetSocialSecurity = 20;
    public float actualSocialSecurity = 20f;
    // Military composition targets (percent weights)
    public int targetInfantryPct = 60;
    public int targetArtilleryPct = 25;
    // Science management
    public int targetScienceFunding = 20;
    public float actualScienceFunding = 20f;
    public float sciencePoints = 0f;
    public ArrayList<String> researchedTechs = new ArrayList<>();
    public ArrayList<String> researchQueue = new ArrayList<>();

    // --- Derived Management Vars ---
    public transient long lastNaturalGrowth = 0; // Population growth (manpower) gained last tick
    public long peakMilitaryStrength = 0;      // Max historical strength reached
    public int warStartTerritorySize = 0;     // Territory size at the start of a war
    public float warExhaustion = 0.0f;
    public float revolutionRisk = 0;
    public int rebellionStage = 0;
    public boolean hasEpidemic = false;            // True while an epidemic is active
    public float epidemicSeverity = 0;
    public int epidemicTicksLeft = 0;             // Remaining duration (ticks) of the epidemic
    public long maxManpowerDrained = 0;          // Maximum manpower drained by epidemic
    public long currentManpowerDrained = 0;      // Current manpower drained by ongoing epidemic

    // --- Autoclicker State ---
    public long autoclickerCooldownEnd = 0;
    public long autoclickerActiveEnd = 0;
    // Remaining time kept while the timer is paused
    public long autoclickerPausedRemainingMs = 0;
    public boolean isAutoclickerPaused = false;

    // Multiplier: 1 = default
    public int autoclickerMultiplier = 1;

    // --- Diplomacy Clicker boost ---
    public long diploClickerCooldownEnd = 0;
    public long diploClickerActiveEnd = 0;
    public long diploClickerPausedRemainingMs = 0;
    public boolean isDiploClickerPaused = false;

    // --- Military Clicker boost (mirrors Diplomacy) ---
    public long milClickerCooldownEnd = 0;
    public long milClickerActiveEnd = 0;
    public long milClickerPausedRemainingMs = 0;
    public boolean isMilClickerPaused = false;

    // --- AI SPECIFIC FIELDS ---
    public transient NameSet<String> activeEnemies = new NameSet<>();
    /**
     * Both sets are transient. applySnapshot does not copy them but rebuilds them from
     * aiRelations.
     */
    public transient NameSet<String> activeFriends = new NameSet<>();
    // Generic map for all custom upgrades (id -> level)
    public Map<String, Integer> customUpgradeLevels = new HashMap<>();
    // Generic map for custom resources (id -> stock amount)
    public Map<String, Long> customResourceStocks = new HashMap<>();
    // Paused production lines
    public HashSet<String> pausedProductions = new HashSet<>();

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
            com.badlogic.gdx.backends.android.b_2 app = AppContext.app;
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
        AppContext.app.m("Reparations",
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
        int currentYear = GameState.getInstance().getCurrentYear();
        for (Technology tech : Technology.ALL_TECHNOLOGIES) {
            // Already researched technologies and ones unavailable for this tag and year are
            // skipped. When tech restrictions are enabled, these three technology ids are also
            // never granted from buildings. The && binds tighter than ||, so the restriction flag
            // affects only those three ids.
            if (hasTech(tech.id) || !tech.isAvailable(getTag(), currentYear)
                    || GameState.getInstance().techRestrictionsEnabled && ("tech_advanced_materials".equals(tech.id)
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
}
