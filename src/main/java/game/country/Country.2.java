package game.country;

import app.audio.MenuStack;
import app.colorpicker.ConfirmDialog;
import app.war.Ui;
import java.util.HashMap;
import ru.nortarex.david.cgs.menus.MenuScreen;

public class Country {
    /**
     * These per-tick counters are transient, so Java serialization leaves them out. tryBuyDeficit
     * adds each import's gold cost to automaticImportsCostThisTick and subtracts the same amount
     * from trackedPurchasesThisTick.
     */
    public transient long trackedPurchasesThisTick = 0;
    public transient long automaticImportsCostThisTick = 0;

    public int barracksLevel;
    public int mechBarracksLevel;

    public long gold;

    public long baseGoldIncome;
    public long baseIronIncome;
    public long baseCoalIncome;
    public long baseOilIncome;
    public long baseCopperIncome;
    public long baseTimberIncome;
    public long baseRubberIncome;
    public long baseAluminumIncome;
    public long baseUraniumIncome;
    public long baseManpowerIncome;

    public int clickPowerLevel;
    public int autoIncomeLevel;
    public int financeLevel;
    public int taxOfficeLevel;
    public int tradePostLevel;
    public int ironMineLevel;
    public int coalMineLevel;
    public int sawmillLevel;
    public int oilWellLevel;
    public int aluminumMineLevel;
    public int uraniumMineLevel;
    public int rubberPlantationLevel;
    public int universityLevel;
    public int diplomatLevel;
    public int copperMineLevel;

    public int munitionsFactoryLevel;
    public int steelMillLevel;
    public int oilRefineryLevel;
    public int partsWorkshopLevel;
    public int electronicsPlantLevel;
    public int lightIndustryLevel;
    public int aircraftFactoryLevel;
    public int tankFactoryLevel;
    public int navalShipyardLevel;
    public int spaceCenterLevel;
    public int fortificationLevel;
    public int artilleryFactoryLevel;
    public int weaponsFactoryLevel;
    public int railroadLevel;

    public int nuclearReactorLevel;

    public int autoPlantLevel;

    private ResourceCost getResourceCostForUpgradeInternal(String type) {
        ResourceCost cost = new ResourceCost(0L);

        // Underscores and case are dropped before matching, so "iron_mine" and "IronMine" both
        // reach the ironmine case.
        switch (type.replace("_", "").toLowerCase()) {
            case "autoincome": cost.gold = getIncomeUpgradeCost(); break;
            // Finance timber scales with the current level, not level + 1, so the first finance
            // upgrade costs no timber. Level 2 asks for 580.
            case "finance": cost.gold = getFinanceUpgradeCost(); cost.timber = financeLevel * 290L; break;
            case "taxoffice": cost.gold = getTaxOfficeUpgradeCost(); cost.steel = (taxOfficeLevel + 1) * 145L; cost.timber = (taxOfficeLevel + 1) * 290L; break;
            case "tradepost": cost.gold = getTradePostUpgradeCost(); cost.steel = (tradePostLevel + 1) * 290L; cost.timber = (tradePostLevel + 1) * 581L; break;
            case "clickpower": cost.gold = getClickUpgradeCost(); break;
            case "university": cost.gold = getUniversityUpgradeCost(); cost.consumerGoods = (universityLevel + 1) * 116L; cost.electronics = (universityLevel + 1) * 58L; break;
            case "diplomat": cost.gold = getDiplomatUpgradeCost(); break;
            // Most material costs grow linearly with the next level. A sawmill at level 0 asks 145
            // iron and 145 timber; at level 2 it asks 435 of each.
            case "sawmill": cost.gold = getSawmillUpgradeCost(); cost.iron = (sawmillLevel + 1) * 145L; cost.timber = (sawmillLevel + 1) * 145L; break;
            case "ironmine": cost.gold = getIronUpgradeCost(); cost.iron = (ironMineLevel + 1) * 145L; cost.timber = (ironMineLevel + 1) * 145L; break;
            case "coalmine": cost.gold = getCoalUpgradeCost(); cost.iron = (coalMineLevel + 1) * 145L; cost.timber = (coalMineLevel + 1) * 145L; break;
            case "coppermine": cost.gold = getCopperUpgradeCost(); cost.iron = (copperMineLevel + 1) * 145L; cost.timber = (copperMineLevel + 1) * 145L; break;
            case "oilwell": cost.gold = getOilUpgradeCost(); cost.iron = (oilWellLevel + 1) * 145L; cost.timber = (oilWellLevel + 1) * 145L; break;
            case "uraniummine": cost.gold = getUraniumUpgradeCost(); cost.iron = (uraniumMineLevel + 1) * 290L; cost.timber = (uraniumMineLevel + 1) * 290L; break;
            case "rubberplantation": cost.gold = getRubberUpgradeCost(); cost.iron = (rubberPlantationLevel + 1) * 145L; cost.timber = (rubberPlantationLevel + 1) * 145L; break;
            case "aluminummine": cost.gold = getAluminumUpgradeCost(); cost.iron = (aluminumMineLevel + 1) * 145L; cost.timber = (aluminumMineLevel + 1) * 145L; break;
            case "munitionsfactory": cost.gold = getMunitionsUpgradeCost(); cost.steel = (munitionsFactoryLevel + 1) * 58L; break;
            case "steelmill": cost.gold = getSteelMillUpgradeCost(); cost.iron = (steelMillLevel + 1) * 58L; cost.coal = (steelMillLevel + 1) * 58L; break;
            case "weaponsfactory": cost.gold = getFactoryUpgradeCost(); cost.steel = (weaponsFactoryLevel + 1) * 58L; cost.ammo = (weaponsFactoryLevel + 1) * 58L; break;
            case "artilleryfactory": cost.gold = getArtilleryFactoryUpgradeCost(); cost.steel = (artilleryFactoryLevel + 1) * 116L; break;
            case "tankfactory": cost.gold = getTankFactoryUpgradeCost(); cost.steel = (tankFactoryLevel + 1) * 116L; cost.parts = (tankFactoryLevel + 1) * 58L; break;
            case "aircraftfactory": cost.gold = getAircraftFactoryUpgradeCost(); cost.aluminum = (aircraftFactoryLevel + 1) * 116L; cost.parts = (aircraftFactoryLevel + 1) * 58L; break;
            case "navalshipyard": cost.gold = getNavalShipyardUpgradeCost(); cost.steel = (navalShipyardLevel + 1) * 174L; cost.timber = (navalShipyardLevel + 1) * 116L; break;
            case "spacecenter": cost.gold = getSpaceCenterUpgradeCost(); cost.steel = (spaceCenterLevel + 1) * 300L; cost.electronics = (spaceCenterLevel + 1) * 180L; cost.aluminum = (spaceCenterLevel + 1) * 240L; break;
            case "fortification": cost.gold = getFortificationUpgradeCost(); cost.coal = (fortificationLevel + 1) * 290L; cost.steel = (fortificationLevel + 1) * 58L; break;
            case "barracks": cost.gold = getBarracksUpgradeCost(); cost.ammo = (barracksLevel + 1) * 58L; break;
            case "mechbarracks": cost.gold = getMechBarracksUpgradeCost(); cost.trucks = (mechBarracksLevel + 1) * 58L; cost.ammo = (mechBarracksLevel + 1) * 116L; break;
            case "nuclearreactor": cost.gold = getNuclearReactorUpgradeCost(); cost.uranium = (nuclearReactorLevel + 1) * 290L; cost.steel = (nuclearReactorLevel + 1) * 174L; break;
            case "oilrefinery": cost.gold = getOilRefineryUpgradeCost(); cost.oil = (oilRefineryLevel + 1) * 116L; break;
            case "autoplant": cost.gold = getAutoPlantUpgradeCost(); cost.steel = (autoPlantLevel + 1) * 174L; cost.parts = (autoPlantLevel + 1) * 116L; break;
            case "lightindustry": cost.gold = getLightIndustryUpgradeCost(); cost.timber = (lightIndustryLevel + 1) * 116L; cost.oil = (lightIndustryLevel + 1) * 58L; break;
            case "partsworkshop": cost.gold = getPartsWorkshopUpgradeCost(); cost.steel = (partsWorkshopLevel + 1) * 58L; cost.aluminum = (partsWorkshopLevel + 1) * 58L; break;
            case "electronicsplant": cost.gold = getElectronicsPlantUpgradeCost(); cost.copper = (electronicsPlantLevel + 1) * 116L; cost.rubber = (electronicsPlantLevel + 1) * 58L; break;
            case "railroad": cost.gold = getRailroadUpgradeCost(); cost.steel = (railroadLevel + 1) * 116L; cost.timber = (railroadLevel + 1) * 116L; break;
            // An unknown type is priced at the largest long, so no balance below Long.MAX_VALUE
            // covers it.
            default: cost.gold = Long.MAX_VALUE; break;
        }
        return cost;
    }


    // Shows the manpower shortage dialog on the current menu screen, unless one is already open.
    private static void showManpowerShortageDialog()
    {
        Ui ui = MenuStack.currentUi;
        // The dialog is shown only when a UI exists and its active menu is a MenuScreen. From any
        // other menu the shortage is not shown.
        if (ui != null && ui.activeMenu instanceof MenuScreen)
        {
            ConfirmDialog dialog = ((MenuScreen) ui.activeMenu).confirmDialog;
            if (dialog != null && !dialog.active)
            {
                dialog.show(LanguageManager.getString("msg_manpower_shortage_title"),
                            LanguageManager.getString("msg_manpower_shortage_desc"),
                            null);
            }
        }
    }

    // Keeps a reserve of 50 units and sells a share of the rest, up to the cap.
    private long sellSurplusToMarket(ResourceEconomy economy, String resource, float multiplier, long cap)
    {
        long amount = getResourceAmount(resource);
        if (amount <= 50) return 0;

        long surplus = amount - 50;
        // The cast truncates, so a small surplus times a small multiplier can round to 0 and skip
        // the sale. For example, 250 held with multiplier 0.5 and cap 80 gives a surplus of 200, a
        // share of 100, and a sale of 80.
        long toSell = Math.min((long)(surplus * multiplier), cap);
        // A multiplier above 1 would otherwise reach into the 50-unit reserve.
        toSell = Math.min(toSell, surplus);

        // A zero or negative cap also ends here, before any market call.
        if (toSell <= 0) return 0;
        long gold = economy.sell(this, resource, toSell);

        return gold;
    }


    /**
     * Matching here is exact and case-sensitive, unlike the upgrade cost lookup. "Steel" falls to
     * the default and is stored as "steel" in extraResources, not in the steel field. "wood" and
     * "mechparts" are aliases for timber and parts.
     */
    private void setResourceCost(ResourceCost cost, String type, long amount) {
        switch (type) {
            case "steel": cost.steel = amount; break;
            case "copper": cost.copper = amount; break;
            case "iron": cost.iron = amount; break;
            case "oil": cost.oil = amount; break;
            case "coal": cost.coal = amount; break;
            case "timber": case "wood": cost.timber = amount; break;
            case "rubber": cost.rubber = amount; break;
            case "aluminum": cost.aluminum = amount; break;
            case "uranium": cost.uranium = amount; break;
            case "electronics": cost.electronics = amount; break;
            case "parts": case "mechparts": cost.parts = amount; break;
            case "ammo": cost.ammo = amount; break;
            case "fuel": cost.fuel = amount; break;
            case "consumergoods": cost.consumerGoods = amount; break;
            case "trucks": cost.trucks = amount; break;
            default:
                // extraResources is created only when first needed; a repeated name overwrites the
                // earlier amount.
                if(cost.extraResources == null) cost.extraResources = new HashMap<>();
                cost.extraResources.put(type.toLowerCase(), amount);
                break;
        }
    }

    /**
     * Type must already be lowercase with no underscores, and an unknown type changes nothing. The
     * level is set to newLevel, but each income bonus is a fixed step per call whatever the level
     * jump is. Calling it twice for the same level adds the bonus twice.
     */
    private void setUpgradeLevelUp(String type, int newLevel) {
        switch (type) {
            case "autoincome": this.autoIncomeLevel = newLevel; this.baseGoldIncome += 3; break;
            case "ironmine": this.ironMineLevel = newLevel; this.baseIronIncome += 1; break;
            case "coalmine": this.coalMineLevel = newLevel; this.baseCoalIncome += 1; break;
            case "sawmill": this.sawmillLevel = newLevel; this.baseTimberIncome += 1; break;
            case "oilwell": this.oilWellLevel = newLevel; this.baseOilIncome += 1; break;
            case "rubberplantation": this.rubberPlantationLevel = newLevel; this.baseRubberIncome += 1; break;
            case "coppermine": this.copperMineLevel = newLevel; this.baseCopperIncome += 1; break;
            case "aluminummine": this.aluminumMineLevel = newLevel; this.baseAluminumIncome += 1; break;
            case "uraniummine": this.uraniumMineLevel = newLevel; this.baseUraniumIncome += 1; break;
            case "finance": this.financeLevel = newLevel; break;
            case "clickpower": this.clickPowerLevel = newLevel; break;
            case "taxoffice": this.taxOfficeLevel = newLevel; break;
            case "tradepost": this.tradePostLevel = newLevel; break;
            case "university": this.universityLevel = newLevel; break;
            case "diplomat": this.diplomatLevel = newLevel; break;
            case "weaponsfactory": this.weaponsFactoryLevel = newLevel; this.baseManpowerIncome += 4; break;

            case "electronicsplant": this.electronicsPlantLevel = newLevel; break;
            case "partsworkshop": this.partsWorkshopLevel = newLevel; break;
            case "munitionsfactory": this.munitionsFactoryLevel = newLevel; break;
            case "steelmill": this.steelMillLevel = newLevel; break;
            case "oilrefinery": this.oilRefineryLevel = newLevel; break;
            case "nuclearreactor": this.nuclearReactorLevel = newLevel; break;
            case "aircraftfactory": this.aircraftFactoryLevel = newLevel; break;
            case "mechbarracks": this.mechBarracksLevel = newLevel; break;
            case "tankfactory": this.tankFactoryLevel = newLevel; break;
            case "autoplant": this.autoPlantLevel = newLevel; break;
            case "lightindustry": this.lightIndustryLevel = newLevel; break;
            case "navalshipyard": this.navalShipyardLevel = newLevel; break;
            case "fortification": this.fortificationLevel = newLevel; break;
            case "artilleryfactory": this.artilleryFactoryLevel = newLevel; break;
            case "barracks": this.barracksLevel = newLevel; this.baseManpowerIncome += 8; break;
            case "spacecenter": this.spaceCenterLevel = newLevel; break;
            case "railroad": this.railroadLevel = newLevel; break;
        }
    }


    /**
     * Spends gold to cover target minus current; a non-positive gap returns 0 without calling the
     * market. The gold spent is measured as the drop in gold because purchase() returns the
     * quantity imported, not its price. For example, gold 1000 before and 940 after records 60.
     * The max(0, ...) keeps a rise in gold during the call from recording a negative cost.
     */
    private long tryBuyDeficit(String resource, long target, long current)
    {
        long deficit = Math.max(0, target - current);
        
        if (deficit > 0)
        {
            long before = gold;
            long imported = ResourceEconomy.getInstance().purchase(this, resource, deficit);
            long cost = Math.max(0, before - gold);
            this.automaticImportsCostThisTick += cost;
            this.trackedPurchasesThisTick -= cost;
            return imported;
        }
        return 0;
    }

    /**
     * Buys at most one upgrade per call: the first affordable entry below targetLevel in this
     * fixed order, then returns true. Levels and base incomes are bumped here directly, not
     * through setUpgradeLevelUp, so the +3 gold and +1 mine increments must be kept equal in both
     * places.
     */
    private boolean tryBuyEconomyBlock(int targetLevel)
    {
        if (autoIncomeLevel < targetLevel)
        {
            // Auto income has no tech requirement, unlike the mines after it.
            if (executeUpgradePurchase(getResourceCostForUpgrade("autoincome"))) { autoIncomeLevel++; baseGoldIncome += 3; return true; }
        }
        // Click power sits in this block only at difficulty 4. The infrastructure block takes it
        // at every other difficulty, so each difficulty offers it in exactly one block.
        if (GameManager.getInstance().difficulty == 4 && clickPowerLevel < targetLevel)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("clickpower"))) { clickPowerLevel++; return true; }
        }
        if (ironMineLevel < targetLevel && hasTechForUpgrade("ironmine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("ironmine"))) { ironMineLevel++; baseIronIncome++; return true; }
        }
        if (coalMineLevel < targetLevel && hasTechForUpgrade("coalmine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("coalmine"))) { coalMineLevel++; baseCoalIncome++; return true; }
        }
        if (sawmillLevel < targetLevel && hasTechForUpgrade("sawmill"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("sawmill"))) { sawmillLevel++; baseTimberIncome++; return true; }
        }
        if (oilWellLevel < targetLevel && hasTechForUpgrade("oilwell"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("oilwell"))) { oilWellLevel++; baseOilIncome++; return true; }
        }
        if (rubberPlantationLevel < targetLevel && hasTechForUpgrade("rubberplantation"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("rubberplantation"))) { rubberPlantationLevel++; baseRubberIncome++; return true; }
        }
        if (aluminumMineLevel < targetLevel && hasTechForUpgrade("aluminummine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("aluminummine"))) { aluminumMineLevel++; baseAluminumIncome++; return true; }
        }
        if (uraniumMineLevel < targetLevel && hasTechForUpgrade("uraniummine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("uraniummine"))) { uraniumMineLevel++; baseUraniumIncome++; return true; }
        }
        if (copperMineLevel < targetLevel && hasTechForUpgrade("coppermine"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("coppermine"))) { copperMineLevel++; baseCopperIncome++; return true; }
        }
        return false;
    }

    private boolean tryBuyInfrastructureBlock(int targetLevel)
    {
        if (financeLevel < targetLevel && hasTechForUpgrade("finance"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("finance"))) { financeLevel++; return true; }
        }
        // Trade post and tax office both need finance level 2 or more, on top of their tech.
        if (tradePostLevel < targetLevel && hasTechForUpgrade("tradepost") && financeLevel > 1)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("tradepost"))) { tradePostLevel++; return true; }
        }
        if (taxOfficeLevel < targetLevel && hasTechForUpgrade("taxoffice") && financeLevel > 1)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("taxoffice"))) { taxOfficeLevel++; return true; }
        }
        if (GameManager.getInstance().difficulty != 4 && clickPowerLevel < targetLevel)
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("clickpower"))) { clickPowerLevel++; return true; }
        }
        if (railroadLevel < targetLevel && hasTechForUpgrade("railroad"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("railroad"))) { railroadLevel++; return true; }
        }
        if (diplomatLevel < targetLevel && hasTechForUpgrade("diplomat"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("diplomat"))) { diplomatLevel++; return true; }
        }
        // University ignores targetLevel and is gated on finance being at least twice the next
        // university level: university 0 needs finance 2, university 1 needs finance 4. It is
        // checked last, so it is bought only when no earlier entry in this block was bought.
        if (financeLevel >= (universityLevel + 1) * 2 && hasTechForUpgrade("university"))
        {
            if (executeUpgradePurchase(getResourceCostForUpgrade("university"))) { universityLevel++; return true; }
        }
        return false;
    }

}
