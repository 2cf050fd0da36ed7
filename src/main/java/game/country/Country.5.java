package game.country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Country {

    /**
     * Accumulated during a run, reset in capturePreTick and averaged into lastMarketImportCost by
     * capturePostTick. Being transient, it is excluded from serialization.
     */
    public transient long automaticImportsCostThisTick = 0L;

    // Gold paid for automatic market imports, averaged per tick over the last run
    public transient long lastMarketImportCost = 0L;

    public int autoPlantLevel;

    /**
     * Any change to this list must also set researchedTechsNormalized to null, as
     * copyImprovementsFrom does.
     */
    public ArrayList<String> researchedTechs = new ArrayList<>();

    /** Cached normalized set of researchedTechs; reset to null whenever researchedTechs changes. */
    public transient Set<String> researchedTechsNormalized = null;

    /**
     * Generic upgrade levels for custom data-driven buildings.
     * Key: normalized building name (no underscores, lowercased).
     * Value: current level purchased.
     */
    public Map<String, Integer> customUpgradeLevels = new HashMap<>();

    /** Persistent population bonus. */
    public long populationBonus = 0;

    /** Multiplicative growth modifier, starting at 1.0f. */
    public float growthModifier = 1.0f;

    /** Per-resource terrain multipliers. Key: resource name. */
    public Map<String, Float> terrainResourceMultipliers = new HashMap<>();

    // Total casualties
    public long totalCasualties = 0;

    // Resource and unit stocks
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
    public long electronics;
    public long trucks;
    public long consumerGoods;
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    public long nuclearWeapons;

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

    public int justificationProgress;
    public boolean hasCasusBelli;
    public int baseStrength;

    public int ironMineLevel = 0;
    public int coalMineLevel = 0;
    public int oilWellLevel = 0;
    public int sawmillLevel = 0;
    public int rubberPlantationLevel = 0;
    public int aluminumMineLevel = 0;
    public int uraniumMineLevel = 0;
    public int copperMineLevel = 0;

    public int steelMillLevel = 0;
    public int oilRefineryLevel = 0;
    public int munitionsFactoryLevel = 0;
    public int partsWorkshopLevel = 0;

    public int railroadLevel = 0;
    public int universityLevel = 0;
    public int lightIndustryLevel = 0;

    public int electronicsPlantLevel = 0;
    public int mechBarracksLevel = 0;

    public int clickPowerLevel = 0;
    public int autoIncomeLevel;
    public int financeLevel;
    public int taxOfficeLevel;
    public int tradePostLevel;

    public int barracksLevel = 0;
    public int weaponsFactoryLevel = 0;
    public int nuclearReactorLevel = 0;

    public int artilleryFactoryLevel = 0;
    public int tankFactoryLevel = 0;
    public int aircraftFactoryLevel;
    public int navalShipyardLevel;
    public int spaceCenterLevel;
    public int fortificationLevel;
    public int diplomatLevel;

    // Per-tick capture of pre-tick base resource values used to record deltas after processing
    private transient long preIron;

    private transient long preCoal;
    private transient long preOil;
    private transient long preTimber;
    private transient long preRubber;
    private transient long preAluminum;
    private transient long preCopper;
    private transient long preUranium;
    private transient long preSteel;
    private transient long preFuel;
    private transient long preAmmo;
    private transient long preMechParts;
    private transient long preElectronics;
    private transient long preTrucks;
    private transient long preConsumerGoods;
    private transient long preInfantry;
    private transient long preArtillery;
    private transient long preTanks;
    private transient long preAircraft;
    private transient long preShips;
    private transient long preNukes;
    private transient long preManpower;

    // Per-tick deltas computed in capturePostTick
    public transient long lastIronDelta;
    public transient long lastCoalDelta;
    public transient long lastOilDelta;
    public transient long lastTimberDelta;
    public transient long lastRubberDelta;
    public transient long lastAluminumDelta;
    public transient long lastCopperDelta;
    public transient long lastUraniumDelta;
    public transient long lastSteelDelta;
    public transient long lastFuelDelta;
    public transient long lastAmmoDelta;
    public transient long lastMechPartsDelta;
    public transient long lastElectronicsDelta;
    public transient long lastTrucksDelta;
    public transient long lastConsumerGoodsDelta;
    public transient long lastInfantryDelta;
    public transient long lastArtilleryDelta;
    public transient long lastTanksDelta;
    public transient long lastAircraftDelta;
    public transient long lastShipsDelta;
    public transient long lastNukesDelta;
    public transient long lastManpowerDelta;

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
        if (cost.otherResources != null) {
            for (Map.Entry<String, Long> entry : cost.otherResources.entrySet()) {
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
}
