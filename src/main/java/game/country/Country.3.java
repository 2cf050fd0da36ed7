package game.country;

import globals.MathUtil;

import java.util.ArrayList;

/**
 * Represents the state and assets of a player (or AI) country.
 * Contains resources, military units, buildings, and other statistics.
 */
public class Country {
    // Gold gained during the current tick; not persisted
    public transient long goldEarnedThisTick = 0;
    // --- Resources ---
    public long gold;
    public java.util.Map<String, Float> espionageNetwork = new java.util.HashMap<>(); // Map of <CountryName, EspionageLevel (0-100)>
    
    public long iron, coal, oil, timber, rubber, aluminum, uranium;
    public long steel, fuel, mechParts, ammo, consumerGoods;
    public long electronics;
    public long copper;
    public long manpower;
    public long trucks;
    public ArrayList<String> researchedTechs = new ArrayList<>();
    public java.util.Map<String, Long> customResourceStocks = new java.util.HashMap<>(); // Generic storage for other resources


    // Military & Casualties
    public long totalCasualties = 0;
    
    // Units
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    
    // Passive generation baseline
    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long baseManpowerIncome;

    // Special Stats
    public long diplomacyPoints;
    public int playerRelation;        // 0 = neutral, +ve = friendly, –ve = hostile
    public int justificationProgress; // 0-100; reaching 100 grants a casus belli
    public boolean hasCasusBelli;      // set once justification reaches 100

    // Economic Upgrade Levels
    public int clickPowerLevel;
    public int autoIncomeLevel;
    public int financeLevel;

    public int taxOfficeLevel;
    public int tradePostLevel;
    public int ironMineLevel;    public int coalMineLevel;
    public int oilWellLevel;     public int sawmillLevel;
    public int rubberPlantationLevel;
    public int aluminumMineLevel;   public int uraniumMineLevel;

    // Processing / Advanced Refining Buildings
    public int steelMillLevel;
    public int oilRefineryLevel;
    public int munitionsFactoryLevel;
    public int partsWorkshopLevel;
    public int railroadLevel;
    public int universityLevel;
    public int lightIndustryLevel;
    public int electronicsPlantLevel;
    public int autoPlantLevel;

    // New Military Building Levels
    public int barracksLevel;
    public int mechBarracksLevel;
    public int weaponsFactoryLevel;
    public int artilleryFactoryLevel;
    public int tankFactoryLevel;
    public int aircraftFactoryLevel;
    public int navalShipyardLevel;
    public int nuclearReactorLevel;
    public int spaceCenterLevel; 
    public int fortificationLevel;
    /**
     * Tries the military buildings in a fixed priority order and buys at most one level per call,
     * returning true at the first purchase. Each condition is checked before
     * executeUpgradePurchase, so resources are spent only once the level cap and tech checks have
     * passed. Reordering the blocks changes which building wins when several are affordable.
     */
    private boolean tryBuyMilitaryBlock(int staffLimit) {
    GameState g = GameState.getInstance();
    // Below 1500 population the feeder-building checks further down are skipped, so factories can
    // be bought before their supply chain exists.
    boolean earlyGame = g.population < 1500;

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
    GameState g = GameState.getInstance();
    boolean earlyGame = g.population < 1500;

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
                this.customResourceStocks.put(resKey.toLowerCase(), MapUtil.getLongAmount(resKey.toLowerCase(), this.customResourceStocks) + amount);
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

}
