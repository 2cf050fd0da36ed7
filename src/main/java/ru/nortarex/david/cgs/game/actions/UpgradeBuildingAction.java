/*
 * Buys one level of a building for the acting player's country by one of two routes. If a custom
 * key is set, that route gates on technology, normalises the key, reads the level from Country,
 * pays a scaled cost, and stores level + 1 in customUpgradeLevels. Otherwise the enum route gates
 * on the enum name, reads the level from PlayerState, pays the scaled cost, and raises the
 * matching counters on both PlayerState and Country, with some types also raising a base income.
 * After a successful purchase, both routes run the same reward steps and, for the player's own
 * country, update saved statistics.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.AiTimers;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.PlayerState;
import game.country.ResourceCost;
import game.country.RewardGenerator;
import game.country.Technology;

import app.audio.Statistics;

import app.core.ScenarioHost;

import java.util.HashMap;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

/**
 * An action to upgrade a building/economic structure.
 *
 * A single entry point → executeUpgradePurchase on the source Country pays
 * for the upgrade; the level is then raised on both PlayerState and Country.
 */
public class UpgradeBuildingAction extends InputAction {

    /**
     * Custom upgrade key (may contain "_" for split upgrades).
     * When non-null, bypasses the enum-based flow.
     */
    public String customUpgradeKey;

    /**
     * Used only when customUpgradeKey is null; its enum name serves as both the tech-gate key and
     * the cost key.
     */
    public CGSUpgradesMenu.UpgradeType upgradeType;

    public UpgradeBuildingAction() {
    }

    public UpgradeBuildingAction(int playerId, CGSUpgradesMenu.UpgradeType upgradeType) {
        this.playerId = playerId;
        this.upgradeType = upgradeType;
    }

    /**
     * With this constructor upgradeType stays null, so execute always takes the custom route.
     */
    public UpgradeBuildingAction(int playerId, String customUpgradeKey) {
        this.playerId = playerId;
        this.customUpgradeKey = customUpgradeKey;
    }

    @Override
    public void execute(GameManager gm) {
        PlayerState state = resolvePlayerState(gm);
        Country source = resolveSourceCountry(gm);
        if (state == null || source == null)
            return;

        // ── Route A: Custom-key (split) upgrade ──────────────────────────────
        if (customUpgradeKey != null) {
            // ── Tech-gate check ───────────────────────────────────────────────
            String requiredTech = Technology.getGatingTech(customUpgradeKey);
            // A null gating tech means no requirement; otherwise the source must already hold that
            // technology, and a locked upgrade returns before any cost is read.
            if (requiredTech != null && !source.hasTech(requiredTech)) {
                return; // Building is locked until the required technology is researched
            }

            // Underscores are removed and letters lowercased, so "IRON_MINE" and "ironmine" share
            // one level and one cost entry; the new level is stored under this same key.
            String baseKey = customUpgradeKey.replace("_", "").toLowerCase();
            // The level is read from Country here, whereas the enum route reads it from
            // PlayerState.
            int currentLevel = source.getUpgradeLevel(baseKey);
            if (currentLevel >= Integer.MAX_VALUE)
                return;

            ResourceCost cost = source.getResourceCostForUpgrade(baseKey);
            // A null cost means there is nothing to buy, so the method returns with nothing spent.
            if (cost == null)
                return;

            float originalAmount = cost.gold;
            // Only the gold amount is scaled, in place on the returned cost object, and the long
            // cast truncates: 201 gold at a 1.25 multiplier is 251.25, charged as 251.
            cost.gold = (long) (PlayerState.getCostMultiplier() * originalAmount);

            // When this returns false, no level, reward or statistic changes are made.
            if (source.executeUpgradePurchase(cost)) {
                // Increment custom upgrade level
                if (source.customUpgradeLevels == null)
                    source.customUpgradeLevels = new HashMap<>();
                // Stores the level plus one, so a first purchase moves it from 0 to 1.
                source.customUpgradeLevels.put(baseKey, currentLevel + 1);

                // Reward systems
                EpochState.getInstance().addPoints(0, 12F);
                AiTimers.getInstance().reset();
                RewardGenerator rg = RewardGenerator.getInstance();
                if (rg.rewardType == 0 && rg.mode == 1)
                    rg.fixedGold++;

                // Compares references with the player's country, so purchases by other countries
                // leave statistics alone; statistics are loaded, incremented and saved on every
                // qualifying purchase.
                if (resolveSourceCountry(gm) == gm.playerCountry) {
                    Statistics stats = Statistics.load();
                    stats.upgradesPurchased++;
                    stats.save();
                }
            }
            // Returning here means a custom purchase never also runs the enum route, even if
            // upgradeType is set.
            return;
        }

        // ── Route B: Standard enum-based upgrade ─────────────────────────
        if (upgradeType == null)
            return;

        // ── Tech-gate check ───────────────────────────────────────────────
        String requiredTech = Technology.getGatingTech(upgradeType.name());
        // The gate is keyed by the raw enum name, without the normalisation used in the custom
        // route.
        if (requiredTech != null && !source.hasTech(requiredTech)) {
            return; // Building is locked until the required technology is researched
        }

        // Comes from PlayerState through getLevelForType; types it does not list read as 0.
        int currentLevel = getLevelForType(state, upgradeType);

        // Level cap check
        if (upgradeType == CGSUpgradesMenu.UpgradeType.UNIVERSITY) {
            if (currentLevel >= Integer.MAX_VALUE)
                return;
        } else {
            if (currentLevel >= Integer.MAX_VALUE)
                return;
        }

        // Retrieving the base cost
        String upgradeKey = upgradeType.name();
        // The cost lookup uses the raw enum name, while the custom route passes the normalised
        // lowercase key.
        ResourceCost cost = source.getResourceCostForUpgrade(upgradeKey);
        if (cost == null)
            return;

        float originalAmount = cost.gold;
        // Scaling works as in the custom route: 200 gold at a 1.5 multiplier becomes 300.
        cost.gold = (long) (PlayerState.getCostMultiplier() * originalAmount);

        // Executing the purchase through Country
        // executeUpgradePurchase handles the payment
        if (source.executeUpgradePurchase(cost)) {
            // Increment the level on both PlayerState and the source Country
            switch (upgradeType) {
                case CLICK_POWER:
                    state.clickPowerLevel++;
                    source.incrementClickPowerLevel();
                    break;
                case AUTO_INCOME:
                    state.autoIncomeLevel++;
                    source.incrementAutoIncomeLevel();
                    // The new base gold income is the current getGoldIncome() plus 3; for example,
                    // 20 becomes 23.
                    source.setBaseGoldIncome(source.getGoldIncome() + 3);
                    break;
                case FINANCE:
                    state.financeLevel++;
                    source.incrementFinanceLevel();
                    break;
                case TAX_OFFICE:
                    state.taxOfficeLevel++;
                    source.incrementTaxOfficeLevel();
                    break;
                case TRADE_POST:
                    state.tradePostLevel++;
                    source.incrementTradePostLevel();
                    break;
                case IRON_MINE:
                    state.ironMineLevel++;
                    source.incrementIronMineLevel();
                    // Each raw-resource building adds 1 to its resource's base income, starting
                    // from that resource's current income getter.
                    source.setBaseIronIncome(source.getIronIncome() + 1);
                    break;
                case COAL_MINE:
                    state.coalMineLevel++;
                    source.incrementCoalMineLevel();
                    source.setBaseCoalIncome(source.getCoalIncome() + 1);
                    break;
                case OIL_WELL:
                    state.oilWellLevel++;
                    source.incrementOilWellLevel();
                    source.setBaseOilIncome(source.getOilIncome() + 1);
                    break;
                case SAWMILL:
                    state.sawmillLevel++;
                    source.incrementSawmillLevel();
                    source.setBaseTimberIncome(source.getTimberIncome() + 1);
                    break;
                case RUBBER_PLANTATION:
                    state.rubberPlantationLevel++;
                    source.incrementRubberPlantationLevel();
                    source.setBaseRubberIncome(source.getRubberIncome() + 1);
                    break;
                case ALUMINUM_MINE:
                    state.aluminumMineLevel++;
                    source.incrementAluminumMineLevel();
                    source.setBaseAluminumIncome(source.getAluminumIncome() + 1);
                    break;
                case URANIUM_MINE:
                    state.uraniumMineLevel++;
                    source.incrementUraniumMineLevel();
                    source.setBaseUraniumIncome(source.getUraniumIncome() + 1);
                    break;
                case COPPER_MINE:
                    state.copperMineLevel++;
                    source.incrementCopperMineLevel();
                    source.setBaseCopperIncome(source.getCopperIncome() + 1);
                    break;
                case STEEL_MILL:
                    state.steelMillLevel++;
                    source.incrementSteelMillLevel();
                    break;
                case OIL_REFINERY:
                    state.oilRefineryLevel++;
                    source.incrementOilRefineryLevel();
                    break;
                case MUNITIONS_FACTORY:
                    state.munitionsFactoryLevel++;
                    source.incrementMunitionsFactoryLevel();
                    break;
                case PARTS_WORKSHOP:
                    state.partsWorkshopLevel++;
                    source.incrementPartsWorkshopLevel();
                    break;
                case RAILROAD:
                    state.railroadLevel++;
                    source.incrementRailroadLevel();
                    break;
                case UNIVERSITY:
                    state.universityLevel++;
                    source.incrementUniversityLevel();
                    break;
                case LIGHT_INDUSTRY:
                    state.lightIndustryLevel++;
                    source.incrementLightIndustryLevel();
                    break;
                case ELECTRONICS_PLANT:
                    state.electronicsPlantLevel++;
                    source.incrementElectronicsPlantLevel();
                    break;
                case AUTO_PLANT:
                    state.autoPlantLevel++;
                    source.incrementAutoPlantLevel();
                    break;
                case MECH_BARRACKS:
                    state.mechBarracksLevel++;
                    source.incrementMechBarracksLevel();
                    break;
                case BARRACKS:
                    state.barracksLevel++;
                    source.incrementBarracksLevel();
                    // Manpower starts from the base getter rather than a current-income getter:
                    // barracks add 8 (40 becomes 48), and the weapons factory adds 4.
                    source.setBaseManpowerIncome(source.getBaseManpowerIncome() + 8);
                    break;
                case WEAPONS_FACTORY:
                    state.weaponsFactoryLevel++;
                    source.incrementWeaponsFactoryLevel();
                    source.setBaseManpowerIncome(source.getBaseManpowerIncome() + 4);
                    break;
                case ARTILLERY_FACTORY:
                    state.artilleryFactoryLevel++;
                    source.incrementArtilleryFactoryLevel();
                    break;
                case TANK_FACTORY:
                    state.tankFactoryLevel++;
                    source.incrementTankFactoryLevel();
                    break;
                case AIRCRAFT_FACTORY:
                    state.aircraftFactoryLevel++;
                    source.incrementAircraftFactoryLevel();
                    break;
                case NAVAL_SHIPYARD:
                    state.navalShipyardLevel++;
                    source.incrementNavalShipyardLevel();
                    break;
                case NUCLEAR_REACTOR:
                    state.nuclearReactorLevel++;
                    source.incrementNuclearReactorLevel();
                    break;
                case SPACE_CENTER:
                    state.spaceCenterLevel++;
                    source.incrementSpaceCenterLevel();
                    break;
                case FORTIFICATION:
                    state.fortificationLevel++;
                    source.incrementFortificationLevel();
                    break;
                case DIPLOMAT:
                    state.diplomatLevel++;
                    source.incrementDiplomatLevel();
                    break;
                default:
                    break;
            }

            // Only the enum route writes this log line; custom purchases are not logged.
            ScenarioHost.log.log("InputAction", describe());

            // ── Reward processing ──
            EpochState es = EpochState.getInstance();
            es.addPoints(0, 12F);
            AiTimers.getInstance().reset();
            RewardGenerator rg = RewardGenerator.getInstance();
            if (rg.rewardType == 0 && rg.mode == 1)
                rg.fixedGold++;

            // Statistics: completed structure purchase (only for the player)
            if (resolveSourceCountry(gm) == gm.playerCountry) {
                Statistics stats = Statistics.load();
                stats.upgradesPurchased++;
                stats.save();
            }
        }
    }

    /**
     * Gets the current level of the structure from the global PlayerState for the
     * specified UpgradeType.
     */
    private int getLevelForType(PlayerState state, CGSUpgradesMenu.UpgradeType type) {
        // Reads the PlayerState counters that execute increments, so the level check and the
        // stored level stay consistent; unlisted types return 0.
        switch (type) {
            case CLICK_POWER:
                return state.clickPowerLevel;
            case AUTO_INCOME:
                return state.autoIncomeLevel;
            case FINANCE:
                return state.financeLevel;
            case TAX_OFFICE:
                return state.taxOfficeLevel;
            case TRADE_POST:
                return state.tradePostLevel;
            case IRON_MINE:
                return state.ironMineLevel;
            case COAL_MINE:
                return state.coalMineLevel;
            case OIL_WELL:
                return state.oilWellLevel;
            case SAWMILL:
                return state.sawmillLevel;
            case RUBBER_PLANTATION:
                return state.rubberPlantationLevel;
            case ALUMINUM_MINE:
                return state.aluminumMineLevel;
            case URANIUM_MINE:
                return state.uraniumMineLevel;
            case COPPER_MINE:
                return state.copperMineLevel;
            case STEEL_MILL:
                return state.steelMillLevel;
            case OIL_REFINERY:
                return state.oilRefineryLevel;
            case MUNITIONS_FACTORY:
                return state.munitionsFactoryLevel;
            case PARTS_WORKSHOP:
                return state.partsWorkshopLevel;
            case RAILROAD:
                return state.railroadLevel;
            case UNIVERSITY:
                return state.universityLevel;
            case LIGHT_INDUSTRY:
                return state.lightIndustryLevel;
            case ELECTRONICS_PLANT:
                return state.electronicsPlantLevel;
            case AUTO_PLANT:
                return state.autoPlantLevel;
            case MECH_BARRACKS:
                return state.mechBarracksLevel;
            case BARRACKS:
                return state.barracksLevel;
            case WEAPONS_FACTORY:
                return state.weaponsFactoryLevel;
            case ARTILLERY_FACTORY:
                return state.artilleryFactoryLevel;
            case TANK_FACTORY:
                return state.tankFactoryLevel;
            case AIRCRAFT_FACTORY:
                return state.aircraftFactoryLevel;
            case NAVAL_SHIPYARD:
                return state.navalShipyardLevel;
            case NUCLEAR_REACTOR:
                return state.nuclearReactorLevel;
            case SPACE_CENTER:
                return state.spaceCenterLevel;
            case FORTIFICATION:
                return state.fortificationLevel;
            case DIPLOMAT:
                return state.diplomatLevel;
            default:
                return 0;
        }
    }

    @Override
    public String describe() {
        // Shows the custom key when set, otherwise the enum; if both are null, it prints "null".
        return "UpgradeBuilding(" + (customUpgradeKey != null ? customUpgradeKey : upgradeType) + ")";
    }
}
