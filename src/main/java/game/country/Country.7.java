package game.country;

import app.assets.GameImages;
import game.util.Helpers;
import java.util.HashMap;
import java.util.Map;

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
public class Country {
    private String name; 
    public String customName = null; 
    public String colorHex = null;
    public float warExhaustion = 0.0f;
    
    
    /**
     * Five recent gold samples averaged by getDynamicGoldIncomePerSec.
     */
    public transient long[] goldHistory = new long[5];

    public boolean isAlly = false;

    
    public String allyOfCountryName;

    
    
    public int allianceSubsidiesPercent = 0;

    
    public Map<String, Float> espionageNetwork = new HashMap<>();

    /**
     * A custom name, when set, replaces the base name everywhere this is used.
     */
    public String getDisplayName() { return customName != null ? customName : name; }

    public long gold, iron, coal, oil, timber, rubber, aluminum, uranium, copper;
    public long steel, fuel, ammo, mechParts, electronics, trucks, consumerGoods, 
                infantry, artillery, tanks, aircraft, ships, nuclearWeapons;
    public long baseGoldIncome, baseIronIncome, baseCoalIncome, baseOilIncome, 
                baseTimberIncome, baseRubberIncome, baseAluminumIncome, baseUraniumIncome, 
                baseManpowerIncome, baseCopperIncome;
    public long diplomacyPoints; 
    public long lastNetGoldIncome; 
    public int goldTributePercent; 

    public transient long lastSteelDelta, lastFuelDelta, lastAmmoDelta, 
                       lastInfantryDelta, lastTanksDelta, lastAircraftDelta, 
                       lastShipsDelta, lastNukesDelta, lastTrucksDelta, 
                       lastArtilleryDelta, lastElectronicsDelta, lastMechPartsDelta,
                       lastIronDelta, lastCoalDelta, lastOilDelta, lastUraniumDelta,
                       lastAluminumDelta, lastCopperDelta, lastTimberDelta, lastRubberDelta,
                       lastConsumerGoodsDelta;

    public Map<String, Integer> aiRelations; 

    
    public int getAiRelation(String countryName) {
        // A country with no recorded relation counts as 0. aiRelations itself must be non-null.
        Integer relation = aiRelations.get(countryName);
        return relation != null ? relation : 0;
    }

    public Map<String, Integer> getAiRelations() { return aiRelations; }

    
    public int territorySize; 
    public int coreTerritorySize; 

    public long getBasePopulation() {
        

        // Core territory counts fully and non-core territory counts 10%, truncated; non-core is
        // clamped at zero. Example: core 40, territory 60 gives (40 + 2) * 25 = 1050.
        long basePop = (long)((long)coreTerritorySize + (long)(Math.max(0, territorySize - coreTerritorySize) * 0.1)) * 25L;
        
        
        basePop = (long)(basePop * getTechnicalGrowthModifier());

        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.year < 1000) {
            // Compound division by a float goes through float and truncates back to long, e.g.
            // 1050 becomes 350. When no GameManager exists, no reduction applies.
            basePop /= 3.0f;
        }

        return basePop;
    }

    public int baseStrength; 
    public int aiEconomyLevel;
    public int aiMilitaryLevel;

    public int getAiEconomyLevel() { return aiEconomyLevel; }
    public int getAiMilitaryLevel() { return aiMilitaryLevel; }

    
    /**
     * 50 is the neutral spending point where both upkeep multipliers equal 1.0.
     */
    public float actualMilitarySpending = 50.0f; 
    public float actualNuclearSpending = 50.0f;

    
    public float epidemicCureEconomy = 0.0f;
    public float epidemicCureDiplomacy = 0.0f;
    public float epidemicCureQuarantine = 0.0f;

    public float getCureProgress() {
        // The three cure contributions add up and are capped at full progress.
        return Math.min(1.0f, epidemicCureEconomy + epidemicCureDiplomacy + epidemicCureQuarantine);
    }

    public float getEffectiveCureSpeedMultiplier() {
        float cureSum = epidemicCureEconomy + epidemicCureDiplomacy;
        return Helpers.blend(epidemicCureQuarantine, 0.5f, cureSum, 1.0f);
    }

    public float growthModifier = 1.0f;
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

    public int clickPowerLevel, autoIncomeLevel, financeLevel, coalMineLevel, aluminumMineLevel, 
                copperMineLevel, barracksLevel, weaponsFactoryLevel, artilleryFactoryLevel, 
                aircraftFactoryLevel, fortificationLevel, diplomatLevel, powerTier;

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

public int autoPlantLevel;
    public int electronicsPlantLevel;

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
        boolean earlyEra = GameManager.getInstance().year < 1500;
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
        if (GameManager.getInstance().year < 1500) {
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
                .append("\n--- [ ").append(Localization.get("ingame_tab_trade")).append(" ] ---\n[I:")
                .append(GameImages.defaultIcon).append("] ").append(formatResLine("res_steel", steel, lastSteelDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_fuel", fuel, lastFuelDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_ammo", ammo, lastAmmoDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_parts", mechParts, lastMechPartsDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_electronics", electronics, lastElectronicsDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_trucks", trucks, lastTrucksDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_consumer_goods", consumerGoods, lastConsumerGoodsDelta))
                .append("\n--- [ ").append(Localization.get("upg_mil")).append(" ] ---\n[I:")
                .append(GameImages.infantryIcon).append("] ").append(formatResLine("res_infantry", infantry, lastInfantryDelta))
                .append("[I:").append(GameImages.artilleryIcon).append("] ").append(formatResLine("res_artillery", artillery, lastArtilleryDelta))
                .append("[I:").append(GameImages.tanksIcon).append("] ").append(formatResLine("res_tanks", tanks, lastTanksDelta))
                .append("[I:").append(GameImages.aircraftIcon).append("] ").append(formatResLine("res_aircraft", aircraft, lastAircraftDelta))
                .append("[I:").append(GameImages.defaultIcon).append("] ").append(formatResLine("res_ships", ships, lastShipsDelta))
                .append("[I:").append(GameImages.nukesIcon).append("] ").append(formatResLine("res_nukes", nuclearWeapons, lastNukesDelta))
                .append(getProductionBottlenecksReport()).toString();
    }
}
