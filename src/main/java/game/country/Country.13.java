package game.country;

import app.util.NameSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This file is one section of a larger class. It holds the country's resource fractions,
// building levels and income values, and the setters and trade logic that work on them.
// Members used here but declared in other sections:
//   private long sellSurplusToMarket(ResourceEconomy economy, String s, float scale, long cap)
//   public float getWorkerEfficiency()
//   public void initSupportFormsIfNeeded()
//   public void normalizeSupportForms()
public class Country {

    // ── AI ALLIANCE SYSTEM ──
    public String colorHex = null;
    public boolean isAlly = false;
    public float warExhaustion = 0f;
    // ── DYNAMIC INFLUENCE SYSTEM ──
    public Map<String, Integer> influenceMap;
    public int allianceSubsidiesPercent = 0;
    /**
     * transient keeps this per-tick total out of serialization. It only grows inside spendGold.
     */
    public transient long trackedPurchasesThisTick = 0;
    public boolean allianceMandatoryWar = true;

    // ── POLITICAL STABILITY SYSTEM ──
    public GovernmentForm currentForm = GovernmentForm.getDefault();
    public GovernmentForm targetCourse = GovernmentForm.getDefault();
    public Map<String, Float> supportForms = new HashMap<>();
    public int targetTaxation = 50;
    public float actualTaxation = 50f;
    public int targetConscription = 30; // Default to 30%
    public float actualConscription = 30f;
    public int targetMilitarySpending = 50;
    public float actualMilitarySpending = 50f;
    public int targetScienceFunding = 20;
    public float actualScienceFunding = 20f;

    // AI TARGETING
    public transient NameSet<String> activeEnemies = new NameSet<>();
    public transient NameSet<String> activeFriends = new NameSet<>();

    // Upgrade levels for keys without a dedicated field
    public Map<String, Integer> customUpgradeLevels = new HashMap<>();

    // Resource fractions for keys without a dedicated field
    public Map<String, Float> customResourceFrac = new HashMap<>();

    // Growth multiplier, clamped to 0.1 - 1.0 by its setter
    public float growthModifier = 1.0f;

    // Terrain name → resource multiplier
    public Map<String, Float> terrainResourceMultipliers = new HashMap<>();

    /**
     * The relation is clamped to -100..100.
     */
    public void syncPlayerRelation(int relation) {
        playerRelation = Math.max(-100, Math.min(100, relation));
    }

    /**
     * influenceMap is not created here and must already exist. Values are clamped to 0..100.
     */
    public void setInfluence(String playerName, int value) {
        influenceMap.put(playerName, Math.max(0, Math.min(100, value)));
    }

    /**
     * The key is normalized by dropping underscores and lowercasing, so "Iron_Mine", "ironmine"
     * and "IRONMINE" all reach the same case. A null key throws from replace.
     */
    public void setUpgradeLevel(String key, int val) {
        String normalized = key.replace("_", "").toLowerCase();
        switch (normalized) {
            case "clickpower": this.setClickPowerLevel(val); break;
            // Each auto-income level is worth 3 gold of base income. The change is measured after
            // the setter runs, so it follows the level actually stored. For example, going from 2
            // to 5 adds (5-2)*3 = 9, and going from 5 to 2 subtracts 9. Base income never drops
            // below 3, so a downgrade that hits the floor is not undone exactly by the matching
            // upgrade.
            case "autoincome": 
                int oldAuto = this.autoIncomeLevel;
                this.setAutoIncomeLevel(val);
                this.baseGoldIncome = Math.max(3L, this.baseGoldIncome - (oldAuto - this.autoIncomeLevel) * 3L);
                break;
            case "finance": this.setFinanceLevel(val); break;
            case "taxoffice": this.setTaxOfficeLevel(val); break;
            case "tradepost": this.setTradePostLevel(val); break;
            // Raw-resource buildings add or remove one unit of base income per level, floored at
            // 0. For example, 4 to 1 subtracts 3, and 1 to 4 adds 3.
            case "ironmine": 
                int oldIron = this.ironMineLevel;
                this.setIronMineLevel(val);
                this.baseIronIncome = Math.max(0L, this.baseIronIncome - (oldIron - this.ironMineLevel));
                break;
            case "coalmine": 
                int oldCoal = this.coalMineLevel;
                this.setCoalMineLevel(val);
                this.baseCoalIncome = Math.max(0L, this.baseCoalIncome - (oldCoal - this.coalMineLevel));
                break;
            case "oilwell": 
                int oldOil = this.oilWellLevel;
                this.setOilWellLevel(val);
                this.baseOilIncome = Math.max(0L, this.baseOilIncome - (oldOil - this.oilWellLevel));
                break;
            case "sawmill": 
                int oldSaw = this.sawmillLevel;
                this.setSawmillLevel(val);
                this.baseTimberIncome = Math.max(0L, this.baseTimberIncome - (oldSaw - this.sawmillLevel));
                break;
            case "rubberplantation": 
                int oldRub = this.rubberPlantationLevel;
                this.setRubberPlantationLevel(val);
                this.baseRubberIncome = Math.max(0L, this.baseRubberIncome - (oldRub - this.rubberPlantationLevel));
                break;
            case "aluminummine": 
                int oldAlu = this.aluminumMineLevel;
                this.setAluminumMineLevel(val);
                this.baseAluminumIncome = Math.max(0L, this.baseAluminumIncome - (oldAlu - this.aluminumMineLevel));
                break;
            case "uraniummine": 
                int oldUra = this.uraniumMineLevel;
                this.setUraniumMineLevel(val);
                this.baseUraniumIncome = Math.max(0L, this.baseUraniumIncome - (oldUra - this.uraniumMineLevel));
                break;
            case "steelmill": this.setSteelMillLevel(val); break;
            case "oilrefinery": this.setOilRefineryLevel(val); break;
            case "munitionsfactory": this.setMunitionsFactoryLevel(val); break;
            case "partsworkshop": this.setPartsWorkshopLevel(val); break;
            case "electronicsplant": this.setElectronicsPlantLevel(val); break;
            case "railroad": this.setRailroadLevel(val); break;
            case "university": this.setUniversityLevel(val); break;
            // Barracks and weapons factories both feed baseManpowerIncome, at 8 and 4 per level.
            // For example, barracks 1 to 3 adds 16 and weapons factory 2 to 1 subtracts 4. The
            // shared value never drops below 10.
            case "barracks": 
                int oldBar = this.barracksLevel;
                this.setBarracksLevel(val);
                this.baseManpowerIncome = Math.max(10L, this.baseManpowerIncome - (oldBar - this.barracksLevel) * 8L);
                break;
            case "weaponsfactory": 
                int oldWef = this.weaponsFactoryLevel;
                this.setWeaponsFactoryLevel(val);
                this.baseManpowerIncome = Math.max(10L, this.baseManpowerIncome - (oldWef - this.weaponsFactoryLevel) * 4L);
                break;
            case "artilleryfactory": this.setArtilleryFactoryLevel(val); break;
            case "tankfactory": this.setTankFactoryLevel(val); break;
            case "aircraftfactory": this.setAircraftFactoryLevel(val); break;
            case "navalshipyard": this.setNavalShipyardLevel(val); break;
            case "nuclearreactor": this.setNuclearReactorLevel(val); break;
            case "spacecenter": this.setSpaceCenterLevel(val); break;
            case "fortification": this.setFortificationLevel(val); break;
            case "diplomat": this.setDiplomatLevel(val); break;
            case "mechbarracks": this.setMechBarracksLevel(val); break;
            case "autoplant": this.setAutoPlantLevel(val); break;
            case "coppermine": 
                int oldCop = this.copperMineLevel;
                this.setCopperMineLevel(val);
                this.baseCopperIncome = Math.max(0L, this.baseCopperIncome - (oldCop - this.copperMineLevel));
                break;
            case "lightindustry": this.setLightIndustryLevel(val); break;
            // Any key without a dedicated field is stored under its normalized form. Later lookups
            // must normalize the same way or they will miss it.
            default:
                // The map may be null here, for example on a loaded save, so it is created on
                // first use.
                if (this.customUpgradeLevels == null) this.customUpgradeLevels = new HashMap<>();
                this.customUpgradeLevels.put(normalized, val);
                break;
        }
    }

    /**
     * Values are stored as given, with no clamping to a 0-1 range.
     */
    public void setResourceFrac(String key, float val) {
        String normalized = key.replace("_", "").toLowerCase();
        switch (normalized) {
            case "tanks": this.tanksFrac = val; break;
            case "aircraft": this.aircraftFrac = val; break;
            case "ships": this.shipsFrac = val; break;
            case "infantry": this.infantryFrac = val; break;
            case "artillery": this.artilleryFrac = val; break;
            case "nuke": this.nukeFrac = val; break;
            case "fuel": this.fuelFrac = val; break;
            case "ammo": this.ammoFrac = val; break;
            case "trucks": this.trucksFrac = val; break;
            case "mechparts": this.mechPartsFrac = val; break;
            case "steel": this.steelFrac = val; break;
            case "electronics": this.electronicsFrac = val; break;
            case "consumergoods": this.consumerGoodsFrac = val; break;
            // Unlike setUpgradeLevel, custom keys here are only lowercased and keep their
            // underscores. "foo_bar" and "foobar" therefore become separate entries.
            default:
                if (this.customResourceFrac == null) this.customResourceFrac = new HashMap<>();
                this.customResourceFrac.put(key.toLowerCase(), val);
                break;
        }
    }

    /**
     * Runs one tick of international trade, selling surplus resources for gold.
     */
    public void runTradeTick(int totalCivilians, float traderPercentage, int citizenGrowthPerTradeUnit) {
        // Revenue capacity depends on the trade post level
        if (this.tradePostLevel <= 0 || totalCivilians <= 0) {
            this.tradeGoldIncome = 0;
            return;
        }

        // Scaling with sqrt of level (Level 1 = 1.0x, Level 81 = 9.0x)
        float multiplier = (float)Math.sqrt(this.tradePostLevel);
        
        // Worked example: level 4 gives a multiplier of 2.0. With traderPercentage 0.2 and
        // citizenGrowthPerTradeUnit 5, the rate is 0.001*2*0.2*5 = 0.002 times worker efficiency.
        float exportRatePerResource = 0.001f * multiplier * traderPercentage * this.getWorkerEfficiency() * citizenGrowthPerTradeUnit;
        // With the same inputs the capacity is (long)(2*150*0.2*5) = 300. The cast truncates
        // toward zero.
        long tradeCapacity = (long)(multiplier * 150 * traderPercentage * citizenGrowthPerTradeUnit);

        long totalRevenue = 0;
        ResourceEconomy market = ResourceEconomy.getInstance();

        // The same rate and capacity are passed to every resource call, both built-in and custom.
        totalRevenue += sellSurplusToMarket(market, "timber", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "steel", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "fuel", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "ammo", exportRatePerResource, tradeCapacity);
        // Built-in keys use camelCase ("mechParts", "consumerGoods"), while custom names are
        // lowercased before the call.
        totalRevenue += sellSurplusToMarket(market, "mechParts", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "rubber", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "aluminum", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "iron", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "coal", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "oil", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "copper", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "electronics", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "trucks", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "consumerGoods", exportRatePerResource, tradeCapacity);
        totalRevenue += sellSurplusToMarket(market, "uranium", exportRatePerResource, tradeCapacity);
        
        // Custom/modded resources are sold too
        GameManager gm = GameManager.getInstance();
        // Each link in this chain may be missing, for example before a map is loaded. In that case
        // only the built-in resources are sold.
        if (gm != null && gm.loadResourceMap != null && gm.loadResourceMap.customResourcesList != null) {
            List<String> customResources = gm.loadResourceMap.customResourcesList;
            // A name listed twice is passed to sellSurplusToMarket twice.
            for (String res : customResources) {
                totalRevenue += sellSurplusToMarket(market, res.toLowerCase(), exportRatePerResource, tradeCapacity);
            }
        }

        // The tick's revenue replaces the previous value; it is not added to it.
        this.tradeGoldIncome = totalRevenue;
    }

    public boolean isPuppet;
    public String puppetMasterName;

    public float libertyDesire; // 0.0 - 100.0

    // Player Tributes
    public int goldTributePercent;
    public int resourceTributePercent;

    public String allyOfCountryName;

    private String name;
    public int baseStrength;
    public Map<String, Integer> aiRelations;

    // Economy
    public long gold;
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

    public long tradeGoldIncome;

    // Technology & Relations
    /**
     * Relation of this country toward the PLAYER: -100 (hostile) to 100 (friendly).
     */
    public int playerRelation;

    // Citizen resource management
    public int clickPowerLevel;
    public int autoIncomeLevel;
    public int financeLevel;
    public int taxOfficeLevel;
    public int tradePostLevel;

    // Economy upgrade levels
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

    // Military factories
    public int barracksLevel; // Manpower generator
    public int weaponsFactoryLevel;
    public int artilleryFactoryLevel;
    public int tankFactoryLevel;
    public int aircraftFactoryLevel;
    public int navalShipyardLevel;
    public int nuclearReactorLevel;
    public int spaceCenterLevel;
    public int fortificationLevel;
    public int diplomatLevel;
    public int mechBarracksLevel;
    public int lightIndustryLevel;
    public int autoPlantLevel;
    public int electronicsPlantLevel;
    public int copperMineLevel;

    // Technology & Relations
    public int powerTier;

    public float infantryFrac;
    public float artilleryFrac;
    public float tanksFrac;
    public float aircraftFrac;
    public float shipsFrac;
    public float nukeFrac;

    // Resource distribution
    public float fuelFrac;
    public float ammoFrac;
    public float trucksFrac;
    public float mechPartsFrac;
    public float steelFrac;
    public float electronicsFrac;
    public float consumerGoodsFrac;

    // Territory
    public int territorySize;

    /**
     * Level setters store any int as given, including negative values.
     */
    public void setCopperMineLevel(int copperMineLevel) {
        this.copperMineLevel = copperMineLevel;
    }

        public void setAluminumMineLevel(int aluminumMineLevel) {

                this.aluminumMineLevel = aluminumMineLevel;

        }

    public void setArtilleryFactoryLevel(int artilleryFactoryLevel) {
        this.artilleryFactoryLevel = artilleryFactoryLevel;
    }

    public void setAutoIncomeLevel(int autoIncomeLevel) {
        this.autoIncomeLevel = autoIncomeLevel;
    }

    public void setAutoPlantLevel(int autoPlantLevel) {
        this.autoPlantLevel = autoPlantLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBarracksLevel(int barracksLevel) {
        this.barracksLevel = barracksLevel;
    }

    public void setBaseUraniumIncome(long baseUraniumIncome) {
        this.baseUraniumIncome = baseUraniumIncome;
    }

    public void setBaseAluminumIncome(long baseAluminumIncome) {
        this.baseAluminumIncome = baseAluminumIncome;
    }

    public void setClickPowerLevel(int clickPowerLevel) {
        this.clickPowerLevel = clickPowerLevel;
    }

    public void setCoalMineLevel(int coalMineLevel) {
        this.coalMineLevel = coalMineLevel;
    }

    public void setDiplomatLevel(int diplomatLevel) {
        this.diplomatLevel = diplomatLevel;
    }

    public void setElectronicsPlantLevel(int electronicsPlantLevel) {
        this.electronicsPlantLevel = electronicsPlantLevel;
    }

    public void setFinanceLevel(int financeLevel) {
        this.financeLevel = financeLevel;
    }

    public void setFortificationLevel(int fortificationLevel) {
        this.fortificationLevel = fortificationLevel;
    }

    /**
     * Negative percentages are allowed. The range is -100..100.
     */
    public void setGoldTributePercent(int percent) {
        this.goldTributePercent = Math.max(-100, Math.min(100, percent));
    }

    public void setLightIndustryLevel(int lightIndustryLevel) {
        this.lightIndustryLevel = lightIndustryLevel;
    }

    public void setMechBarracksLevel(int mechBarracksLevel) {
        this.mechBarracksLevel = mechBarracksLevel;
    }

    public void setMunitionsFactoryLevel(int munitionsFactoryLevel) {
        this.munitionsFactoryLevel = munitionsFactoryLevel;
    }

    public void setColorHex(String hex) {
        this.colorHex = hex;
    }

    public void setAlly(boolean isAlly) {
        this.isAlly = isAlly;
    }

    /**
     * The value is clamped to -100..100, so negative subsidies are possible.
     */
    public void setAllianceSubsidiesPercent(int subsidiesPercent) {
        this.allianceSubsidiesPercent = Math.max(-100, Math.min(100, subsidiesPercent));
    }

    public void setAllianceMandatoryWar(boolean mandatory) {
        this.allianceMandatoryWar = mandatory;
    }

    /**
     * The modifier is clamped to 0.1..1.0. For example, 0 becomes 0.1 and 1.5 becomes 1.0.
     */
    public void setGrowthModifier(float growthModifier) {
        this.growthModifier = Math.min(1f, Math.max(0.1f, growthModifier));
    }

    /**
     * Null becomes an empty map. A non-null map is kept as the same reference and is not copied.
     */
    public void setTerrainResourceMultipliers(Map<String, Float> multipliers) {
        this.terrainResourceMultipliers = multipliers == null ? new HashMap<>() : multipliers;
    }

    public void setNavalShipyardLevel(int navalShipyardLevel) {
        this.navalShipyardLevel = navalShipyardLevel;
    }

    public void setNuclearReactorLevel(int nuclearReactorLevel) {
        this.nuclearReactorLevel = nuclearReactorLevel;
    }

    public void setOilRefineryLevel(int oilRefineryLevel) {
        this.oilRefineryLevel = oilRefineryLevel;
    }

    public void setOilWellLevel(int oilWellLevel) {
        this.oilWellLevel = oilWellLevel;
    }

    public void setPartsWorkshopLevel(int partsWorkshopLevel) {
        this.partsWorkshopLevel = partsWorkshopLevel;
    }

    /**
     * The tier is clamped to 1..5.
     */
    public void setPowerTier(int tier) {
        this.powerTier = Math.max(1, Math.min(5, tier));
    }

    public void setSpaceCenterLevel(int spaceCenterLevel) {
        this.spaceCenterLevel = spaceCenterLevel;
    }

    public void setRailroadLevel(int railroadLevel) {
        this.railroadLevel = railroadLevel;
    }

    public void setRubberPlantationLevel(int rubberPlantationLevel) {
        this.rubberPlantationLevel = rubberPlantationLevel;
    }

    public void setBaseStrength(int baseStrength) {
        this.baseStrength = baseStrength;
    }

    public void setBaseGoldIncome(long baseGoldIncome) {
        this.baseGoldIncome = baseGoldIncome;
    }

    public void setBaseIronIncome(long baseIronIncome) {
        this.baseIronIncome = baseIronIncome;
    }

    public void setBaseCoalIncome(long baseCoalIncome) {
        this.baseCoalIncome = baseCoalIncome;
    }

    public void setBaseOilIncome(long baseOilIncome) {
        this.baseOilIncome = baseOilIncome;
    }

    public void setBaseCopperIncome(long baseCopperIncome) {
        this.baseCopperIncome = baseCopperIncome;
    }

    public void setBaseTimberIncome(long baseTimberIncome) {
        this.baseTimberIncome = baseTimberIncome;
    }

    public void setBaseRubberIncome(long baseRubberIncome) {
        this.baseRubberIncome = baseRubberIncome;
    }

    public void setBaseManpowerIncome(long baseManpowerIncome) {
        this.baseManpowerIncome = baseManpowerIncome;
    }

    public void setSawmillLevel(int sawmillLevel) {
        this.sawmillLevel = sawmillLevel;
    }

    public void setSteelMillLevel(int steelMillLevel) {
        this.steelMillLevel = steelMillLevel;
    }

    public void setTankFactoryLevel(int tankFactoryLevel) {
        this.tankFactoryLevel = tankFactoryLevel;
    }

    public void setTaxOfficeLevel(int taxOfficeLevel) {
        this.taxOfficeLevel = taxOfficeLevel;
    }

    public void setTerritorySize(int territorySize) {
        this.territorySize = territorySize;
    }

    public void setTradePostLevel(int tradePostLevel) {
        this.tradePostLevel = tradePostLevel;
    }

    public void setUniversityLevel(int universityLevel) {
        this.universityLevel = universityLevel;
    }

    public void setUraniumMineLevel(int uraniumMineLevel) {
        this.uraniumMineLevel = uraniumMineLevel;
    }

    /**
     * Exhaustion is clamped to 0..1.
     */
    public void setWarExhaustion(float exhaustion) {
        this.warExhaustion = Math.max(0, Math.min(1.0f, exhaustion));
    }

    public void setWeaponsFactoryLevel(int weaponsFactoryLevel) {
        this.weaponsFactoryLevel = weaponsFactoryLevel;
    }

    public void setAircraftFactoryLevel(int aircraftLevel) {
        this.aircraftFactoryLevel = aircraftLevel;
    }
    public void setIronMineLevel(int val) {
        this.ironMineLevel = val;
    }

        /**
         * The purchase is all-or-nothing. Gold and the tick's purchase total change only when gold
         * covers the full cost, and false means nothing changed.
         */
        public boolean spendGold(long cost) {
                if (gold >= cost) {
                        gold -= cost;
                        this.trackedPurchasesThisTick += cost;
                        return true;
                }
                return false;
        }

    public void setAllyOfCountryName(String name) {
        this.allyOfCountryName = name;
    }

    /**
     * The value is clamped to -100..100, the same range as gold tribute.
     */
    public void setResourceTributePercent(int percent) {
        this.resourceTributePercent = Math.max(-100, Math.min(100, percent));
    }

    /**
     * Desire is clamped to 0..100.
     */
    public void setLibertyDesire(float libertyDesire) {
        this.libertyDesire = Math.max(0f, Math.min(100f, libertyDesire));
    }

    /**
     * A null form is ignored, and the country keeps its current settings.
     */
    public void setStartingGovernmentForm(GovernmentForm form) {
        if (form == null) return;
        this.currentForm = form;
        this.targetCourse = form;
        if (this.supportForms == null) this.supportForms = new HashMap<>();
        // Clearing first removes any entries for forms that are not in GovernmentForm.values().
        this.supportForms.clear();
        // Set primary support form as 100%, others as 0%
        for (GovernmentForm gf : GovernmentForm.values()) {
            this.supportForms.put(gf.name(), gf == form ? 100f : 0f);
        }
        // Normalization runs after every form has an entry, so it sees the full set.
        normalizeSupportForms();
        // Targets start at the midpoint of the form's range, truncated to an int. For example,
        // taxes 10 to 25 give (int)17.5 = 17.
        this.targetTaxation = (int)((form.minTaxes + form.maxTaxes) / 2.0f);
        this.targetConscription = (int)((form.minConscription + form.maxConscription) / 2.0f);
        this.targetMilitarySpending = (int)((form.minMilitarySpending + form.maxMilitarySpending) / 2.0f);
        this.targetScienceFunding = 20; // Default starting value
        
        // Actual values start equal to their targets, so nothing drifts on the first tick.
        this.actualTaxation = (float)targetTaxation;
        this.actualConscription = (float)targetConscription;
        this.actualMilitarySpending = (float)targetMilitarySpending;
        this.actualScienceFunding = (float)targetScienceFunding;
    }

    /**
     * Negative support is raised to 0. The set is not normalized here, so totals may differ from
     * what normalizeSupportForms produces.
     */
    public void setSupportForm(GovernmentForm form, float val) { 
        initSupportFormsIfNeeded();
        supportForms.put(form.name(), Math.max(0f, val)); 
    }

    /**
     * The flag and master name are always stored. The government form and support forms change
     * only when the master is found in GameManager.countries, and clearing the puppet flag leaves
     * them as they are.
     */
    public void setPuppet(boolean puppet, String masterName) {
        this.isPuppet = puppet;
        this.puppetMasterName = masterName;
        if (puppet && masterName != null) {
            // A master name with no matching country leaves the government untouched.
            Country master = (Country) GameManager.getInstance().countries.get(masterName);
            if (master != null) {
                // Match the master's government form
                this.currentForm = master.currentForm;
                this.targetCourse = master.currentForm;
                
                // Mirror the master's form in the support forms
                if (supportForms == null) supportForms = new HashMap<>();
                supportForms.clear();
                for (GovernmentForm gf : GovernmentForm.values()) {
                    supportForms.put(gf.name(), gf == master.currentForm ? 100f : 0f);
                }
                normalizeSupportForms();
            }
        }
    }

    public void setPuppetMasterName(String val) { this.puppetMasterName = val; }

        /**
         * The value is clamped to -100..100 before it is stored and classified. aiRelations must
         * already exist, since it is not created here.
         */
        public void setAiRelation(String otherCountry, int value) {
                int clamped = Math.max(-100, Math.min(100, value));
                aiRelations.put(otherCountry, clamped);

                // The thresholds are strict, so exactly -30 or 30 counts as neutral. Each branch
                // removes the name from the other set so it is never in both.
                if (clamped < -30) {
                        activeEnemies.add(otherCountry);
                        activeFriends.remove(otherCountry);
                } else if (clamped > 30) {
                        activeFriends.add(otherCountry);
                        activeEnemies.remove(otherCountry);
                } else {
                        activeEnemies.remove(otherCountry);
                        activeFriends.remove(otherCountry);
                }
        }
}
