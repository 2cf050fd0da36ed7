package game.country;

import java.util.HashMap;
import java.util.Map;
import util.MathUtil;

/**
 * Holds one country's stocks, building levels and policy sliders, and derives production,
 * consumption and warning text from them.
 */
public class Country {
	private String name;
    public long gold, iron, coal, oil, timber, rubber, aluminum, uranium, manpower, steel, fuel, ammo, mechParts;
    public long copper, consumerGoods, electronics, trucks;
    public long infantry, artillery, tanks, aircraft, ships, nuclearWeapons;
    public long baseOilIncome;
    public int playerRelation;
    public String puppetMasterName;
    public int autoIncomeLevel, oilWellLevel, steelMillLevel, oilRefineryLevel, munitionsFactoryLevel, partsWorkshopLevel;
    public int lightIndustryLevel, autoPlantLevel, electronicsPlantLevel, railroadLevel;
    public int barracksLevel, mechBarracksLevel, weaponsFactoryLevel, artilleryFactoryLevel, tankFactoryLevel, aircraftFactoryLevel;
    public int navalShipyardLevel, nuclearReactorLevel, spaceCenterLevel;
    public int powerTier;
    public GovernmentForm currentForm = GovernmentForm.getDefault();
    /**
     * 50 is the neutral point of getProductionSpeedBonus, where taxation gives neither bonus nor
     * penalty.
     */
    public float actualTaxation = 50f;
    public float actualConscription = 30f;
    public float actualMilitarySpending = 50f;
    /**
     * At the default of 50, getNuclearSpendingProductionMul returns exactly 1.0.
     */
    public float actualNuclearSpending = 50f;
    public int targetInfantryPct = 60, targetArtilleryPct = 25;
    public Map<String, Long> customResourceStocks = new HashMap<>();
    public long totalCasualties = 0;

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
            eff = com.badlogic.gdx.scenes.scene2d.actions.a_2.a(ns, 50f, 50f, 1f);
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
        if (at.productionSlowdown) aiBonus *= 0.70f;
        if (at.heavyProductionSlowdown) aiBonus *= 0.65f;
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
                return ResourceMaps.getLongAmount(name.toLowerCase(), customResourceStocks);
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

}
