package game.country;

import util.UpgradeFormula;
import app.war.CountryTemplate;
import java.util.HashMap;
import java.util.Map;

public class Country {
    public float aircraftFrac;
    public float ammoFrac;
    public float artilleryFrac;
    public int autoPlantLevel;
    public long baseCopperIncome;
    public float consumerGoodsFrac;
    public int copperMineLevel;
    public float electronicsFrac;
    public int electronicsPlantLevel;
    public float fuelFrac;
    public float infantryFrac;
    public int lightIndustryLevel;
    public int mechBarracksLevel;
    public float mechPartsFrac;
    public float nukeFrac;
    public float shipsFrac;
    public float steelFrac;
    public String tag;
    public float tanksFrac;
    public int territorySize;
    public long trucks;
    public float trucksFrac;
    /**
     * Военная усталость.
     */
    public float warExhaustion = 0f;
    /**
     * Уровень поддержки политических сил.
     */
    public Map<String, Float> supportForms = new HashMap<>();
    public float actualTaxation = 50f;
    /**
     * Infantry and artillery targets are percentages. The tank target is derived from what they
     * leave, so their sum should stay within 100.
     */
    public int targetInfantryPct = 60;
    public int targetArtilleryPct = 25;
    /**
     * Looked up with keys lowercased and stripped of underscores, and also with the raw item name.
     */
    public Map<String, Integer> customUpgradeLevels = new HashMap<>();
    public Map<String, Float> customResourceFrac = new HashMap<>();
    public long populationBonus = 0L;
    public float growthModifier = 1.0f;
    public long totalCasualties = 0L;
    private String name;
    public long timber;
    public long rubber;
    public long uranium;
    public long steel;
    public long tanks;
    public long ships;
    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long tradeGoldIncome;
    public int resourceTributePercent;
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
    public int steelMillLevel;
    public int oilRefineryLevel;
    public int munitionsFactoryLevel;
    public int partsWorkshopLevel;
    public int railroadLevel;
    public int universityLevel;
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
    public int powerTier;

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
                    TechTree.CustomResource rc = entry.getValue();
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
                if (legacy.cost != Long.MAX_VALUE) {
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
            default -> ResourceMaps.getFloatAmount(res.toLowerCase(), customResourceFrac != null ? customResourceFrac : (customResourceFrac = new HashMap<>()));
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

    // Terrain production multipliers
    public Map<String, Float> terrainResourceMultipliers = new HashMap<>();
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
                    yield ResourceMaps.getAmount(item, customUpgradeLevels);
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
}
