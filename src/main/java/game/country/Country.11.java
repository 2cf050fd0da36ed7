package game.country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Country {
    
    private String name;
    public long gold;
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;
    public float warExhaustion = 0.0f;
    /** Transient: accumulates gold spent on purchases THIS tick.
     *  Reset after each runIncomeTickTracker() call. */
    public transient long trackedPurchasesThisTick = 0;
    /** Last 5 ticks of NET gold change (computed from gold delta + purchases).
     *  Index 0 = most recent tick. */
    public transient long[] goldHistory = new long[5];
    public transient long goldEarnedThisTick = 0;
    public long lastNetGoldIncome;
    private transient long goldAtStartOfTick = -1; // Snapshot at start of tick for income tracking
    /** Daily history of natural population growth. */
    public transient app.util.FloatList growthHistory = new app.util.FloatList();
    public transient app.util.CellBuffer happinessHistory = new app.util.CellBuffer();
    public transient app.util.PopulationHistory populationHistory = new app.util.PopulationHistory();
    public transient app.util.PopulationHistory budgetHistory = new app.util.PopulationHistory();
    public transient app.util.CellBuffer armyStrengthHistory = new app.util.CellBuffer();
    public transient int lastTrackedGameDay = -1;
    public boolean hasCasusBelli;
    public boolean isAlly = false; // Unified alliance status
    public boolean allianceMandatoryWar = true;
    public boolean isPuppet;
    public String puppetMasterName; // Country this one is a puppet of, or null
    public String allyOfCountryName; // Country this one is allied to, or null
    public Map<String, Float> espionageNetwork = new HashMap<>(); // Intelligence network: country name -> reputation

    // --- POLITICAL SYSTEM ---
    public GovernmentForm currentForm = GovernmentForm.getDefault();
    /**
     * Defaults put all regime support on democracy until other values are set.
     */
    public float supportDemocracy = 100.0f;
    public float supportAuthoritarianism = 0.0f;
    public float supportTotalitarianism = 0.0f;
    public float supportCommunism = 0.0f;
    
    // Support for each government form, normalized to sum to 100.
    public Map<String, Float> supportForms = new HashMap<>();
    
    // Actual Policy Settings
    public float actualTaxation = 50.0f; // 0-100%
    public float actualConscription = 30.0f; // 0-100%
    public float actualSocialSecurity = 20.0f; // 0-100% (spending)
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
    public int electronicsPlantLevel;
    public int lightIndustryLevel;

    public int barracksLevel;
    public int weaponsFactoryLevel;
    public int artilleryFactoryLevel;
    public int tankFactoryLevel;
    public int aircraftFactoryLevel;
    public int navalShipyardLevel;

    public int nuclearReactorLevel;
    public int spaceCenterLevel;

    public int railroadLevel;
    public int autoPlantLevel;
    public int universityLevel;
    public int mechBarracksLevel;
    public int fortificationLevel;
    public int diplomatLevel;

    public ArrayList<String> researchedTechs = new ArrayList<>();
    public transient Set<String> researchedTechsNormalized = null;
    public transient int lastResearchedTechsSize = -1;
    public ArrayList<String> researchQueue = new ArrayList<>(); // Tech research queue
    public transient long lastNaturalGrowth = 0;
    public String epidemicSourceCountry = null; // Country an epidemic spread from, or null

    public transient app.util.NameSet<String> activeEnemies = new app.util.NameSet<>();
    public transient app.util.NameSet<String> activeFriends = new app.util.NameSet<>();

    public HashSet<String> pausedProductions = new HashSet<>();

    public Map<String, Integer> influenceMap;
    public Map<String, Integer> aiRelations;
    
    // --- MATH MODELS ---

    /**
     * Radius multiplier of the tank wave, from army size, click power,
     * the active epoch, war exhaustion and military quality.
     */
    public float getWaveRadiusMultiplier() {
        float normalMode;
        int playerCountry = GameManager.getInstance().isHost1;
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
            warExhaustion = app.mathutil.UpgradeFormula.increaseCapped(amount, trunc, warExhaustion, 1f);
        } else {
            float decay = 0.0033333334f;
            warExhaustion = app.mathutil.UpgradeFormula.decreaseFloored(trunc, decay, warExhaustion, 0f);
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
        if (manager.isHost2 != null) {
            // Checks run in order: same instance, then host name, then playerCountryTag, then
            // isHost. The first match wins.
            if (manager.isHost2 == this) return true; // Reference equality
            if (manager.isHost2.getName() != null && manager.isHost2.getName().equals(this.name)) return true;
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
                    app.core.AppContext.log.write("Reparations",
                        "WINNER: " + getName() + " " + upgradeKey + " Lvl " + currentLvl + " → " + (currentLvl + 1) + " (cost: " + cost + ", budget remaining: " + workingGold + ")");
                    totalSpentByGold += cost;
                } else {
                    break;
                }
            }
            if (workingGold > 0) {
                if (upgrades == 0) {
                    app.core.AppContext.log.write("Reparations",
                        "WINNER: " + getName() + " " + upgradeKey + " — loser's budget (" + loserSpent + "g) insufficient for next level → +0g (20%)");
                } else {
                    app.core.AppContext.log.write("Reparations",
                        "WINNER: " + getName() + " " + upgradeKey + " leftover " + workingGold + "g → +0g (20%)");
                }
            }
        }

        app.core.AppContext.log.write("Reparations",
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
                if (happinessHistory == null) happinessHistory = new app.util.CellBuffer();
                if (populationHistory == null) populationHistory = new app.util.PopulationHistory();
                if (budgetHistory == null) budgetHistory = new app.util.PopulationHistory();
                if (armyStrengthHistory == null) armyStrengthHistory = new app.util.CellBuffer();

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
                    growthHistory.removeRange(0, 364); // drop the oldest year
                    happinessHistory.removeOldest();
                    populationHistory.removeOldest();
                    if (budgetHistory.size >= 365) budgetHistory.removeOldest();
                    if (armyStrengthHistory.size >= 365) armyStrengthHistory.removeOldest();
                }
            }
        }
    }

}
