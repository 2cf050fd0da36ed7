package game.country;

import app.war.CountryTemplate;
import util.MathUtil;
import java.util.Set;

/**
 * Per-country state. generatePassiveIncome advances it by gameDays in one call, so every rate
 * below is per day and is multiplied by elapsedDays.
 */
public class Country {

    /**
     * Fractional output carried between ticks so sub-unit production is not lost: 0.4 per tick
     * gives 0, 0, then 1 with 0.2 left over.
     */
    public float ironFrac, coalFrac, oilFrac, timberFrac, rubberFrac, aluminumFrac, uraniumFrac, copperFrac, diplomacyFrac;
    public long lastGrossGold, lastMgmtCost, lastArmyCost, lastNetGoldIncome;

    public float warExhaustion = 0f; 

    public transient long tributeGoldReceived = 0;
    public transient long tributeGoldPaid = 0;
    public transient long allianceSubsidyReceived = 0;
    public transient long allianceSubsidyPaid = 0;
    public transient long lastManpowerGrowth = 0;
    public java.util.Map<String, Float> espionageNetwork = new java.util.HashMap<>();

    public GovernmentForm currentForm = GovernmentForm.getDefault();
    public GovernmentForm targetCourse = GovernmentForm.getDefault(); 
    public boolean holdCourse = false;

    public int targetTaxation = 50; 
    public float actualTaxation = 50f;
    public int targetConscription = 30; 
    public float actualConscription = 30f;
    public int targetMilitarySpending = 50; 
    public float actualMilitarySpending = 50f;
    public int targetNuclearSpending = 50; 
    public float actualNuclearSpending = 50f;
    public int targetSocialSecurity = 20; 
    public float actualSocialSecurity = 20f;
    public float effectiveSocialSecurity = 20f;
    public long lastSocialSecurityCost = 0;
    public int targetScienceFunding = 20; 
    public float actualScienceFunding = 20f;
    public float effectiveScienceFunding = 20f;
    public long lastScienceCost = 0;

    public float sciencePoints = 0f;
    public java.util.ArrayList<String> researchedTechs = new java.util.ArrayList<>();
    public java.util.ArrayList<String> researchQueue = new java.util.ArrayList<>();

    public transient long lastNaturalGrowth = 0;
    public float revolutionRisk = 0f; 
    public int rebellionStage = 0; 
    public long rebellionCooldownEnd = 0; 


    public boolean hasEpidemic = false; 
    public float epidemicSeverity = 0f; 
    public long totalGoldLostToEpidemic = 0; 

    public float epidemicCureEconomy = 0f;
    public float epidemicCureDiplomacy = 0f;
    public float epidemicCureQuarantine = 0f;


    public transient long epidemicDailyGoldDrain = 0;

    public long populationBonus = 0;

    public long totalCasualties = 0; 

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
            GameState state = GameState.getInstance();
            if (state != null && state.getWorld() != null) {
                int cId = state.getWorld().indexOf(name);
                if (cId != -1) {
                    Set<Integer> neighbors = state.getWorld().getNeighbors(cId);
                    if (!neighbors.isEmpty()) {
                        for (Integer nId : neighbors) {
                            CountryTemplate t = state.getWorld().getTemplate(nId);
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

        GameState state = GameState.getInstance();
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


        int epoch = Technology.getEpochByYear(GameState.getInstance().getGameDays());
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

            int currentYear = GameState.getInstance().getGameDays();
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



                    GameState growthState = GameState.getInstance();
                    if (growthState != null && growthState.daysElapsed < 1000) {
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

    private String name;
    public long gold, iron, coal, oil, timber, rubber, aluminum, uranium, manpower;

    public long copper;

    public long baseCopperIncome;

    // Dynamic Advanced Resources
    public long steel, fuel, ammo, mechParts;

    public long infantry, artillery, tanks, aircraft, ships, nuclearWeapons;

    public long baseGoldIncome, baseIronIncome, baseCoalIncome, baseOilIncome;

    public long baseTimberIncome, baseRubberIncome, baseAluminumIncome, baseUraniumIncome;

    public long baseManpowerIncome;

    public long diplomacyPoints;

    public int baseStrength;

    public int universityLevel, diplomatLevel;

}
