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

    public CGSUpgradesMenu.UpgradeType upgradeType;

    public UpgradeBuildingAction() {
    }

    public UpgradeBuildingAction(int playerId, CGSUpgradesMenu.UpgradeType upgradeType) {
        this.playerId = playerId;
        this.upgradeType = upgradeType;
    }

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
            if (requiredTech != null && !source.hasTech(requiredTech)) {
                return; // Building is locked until the required technology is researched
            }

            String baseKey = customUpgradeKey.replace("_", "").toLowerCase();
            int currentLevel = source.getUpgradeLevel(baseKey);
            if (currentLevel >= Integer.MAX_VALUE)
                return;

            ResourceCost cost = source.getResourceCostForUpgrade(baseKey);
            if (cost == null)
                return;

            float originalAmount = cost.gold;
            cost.gold = (long) (PlayerState.getCostMultiplier() * originalAmount);

            if (source.executeUpgradePurchase(cost)) {
                // Increment custom upgrade level
                if (source.customUpgradeLevels == null)
                    source.customUpgradeLevels = new HashMap<>();
                source.customUpgradeLevels.put(baseKey, currentLevel + 1);

                // Reward systems
                EpochState.getInstance().addPoints(0, 12F);
                AiTimers.getInstance().reset();
                RewardGenerator rg = RewardGenerator.getInstance();
                if (rg.rewardType == 0 && rg.mode == 1)
                    rg.fixedGold++;

                if (resolveSourceCountry(gm) == gm.playerCountry) {
                    Statistics stats = Statistics.load();
                    stats.upgradesPurchased++;
                    stats.save();
                }
            }
            return;
        }

        // ── Route B: Standard enum-based upgrade ─────────────────────────
        if (upgradeType == null)
            return;

        // ── Tech-gate check ───────────────────────────────────────────────
        String requiredTech = Technology.getGatingTech(upgradeType.name());
        if (requiredTech != null && !source.hasTech(requiredTech)) {
            return; // Building is locked until the required technology is researched
        }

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
        ResourceCost cost = source.getResourceCostForUpgrade(upgradeKey);
        if (cost == null)
            return;

        float originalAmount = cost.gold;
        cost.gold = (long) (PlayerState.getCostMultiplier() * originalAmount);

        // Executing the purchase through Country
        // executeUpgradePurchase handles the payment
        if (source.executeUpgradePurchase(cost)) {
            // Increment the level on both PlayerState and the source Country
            switch (upgradeType) {
                case CLICK_POWER:
                    state.clickPower++;
                    source.incrementClickPowerLevel();
                    break;
                case AUTO_INCOME:
                    state.autoIncome++;
                    source.incrementAutoIncomeLevel();
                    source.setBaseGoldIncome(source.getGoldIncome() + 3);
                    break;
                case FINANCE:
                    state.finance++;
                    source.incrementFinanceLevel();
                    break;
                case TAX_OFFICE:
                    state.taxOffice++;
                    source.incrementTaxOfficeLevel();
                    break;
                case TRADE_POST:
                    state.tradePost++;
                    source.incrementTradePostLevel();
                    break;
                case IRON_MINE:
                    state.ironMine++;
                    source.incrementIronMineLevel();
                    source.setBaseIronIncome(source.getIronIncome() + 1);
                    break;
                case COAL_MINE:
                    state.coalMine++;
                    source.incrementCoalMineLevel();
                    source.setBaseCoalIncome(source.getCoalIncome() + 1);
                    break;
                case OIL_WELL:
                    state.oilWell++;
                    source.incrementOilWellLevel();
                    source.setBaseOilIncome(source.getOilIncome() + 1);
                    break;
                case SAWMILL:
                    state.sawmill++;
                    source.incrementSawmillLevel();
                    source.setBaseTimberIncome(source.getTimberIncome() + 1);
                    break;
                case RUBBER_PLANTATION:
                    state.rubberPlantation++;
                    source.incrementRubberPlantationLevel();
                    source.setBaseRubberIncome(source.getRubberIncome() + 1);
                    break;
                case ALUMINUM_MINE:
                    state.aluminumMine++;
                    source.incrementAluminumMineLevel();
                    source.setBaseAluminumIncome(source.getAluminumIncome() + 1);
                    break;
                case URANIUM_MINE:
                    state.uraniumMine++;
                    source.incrementUraniumMineLevel();
                    source.setBaseUraniumIncome(source.getUraniumIncome() + 1);
                    break;
                case COPPER_MINE:
                    state.copperMine++;
                    source.incrementCopperMineLevel();
                    source.setBaseCopperIncome(source.getCopperIncome() + 1);
                    break;
                case STEEL_MILL:
                    state.steelMill++;
                    source.incrementSteelMillLevel();
                    break;
                case OIL_REFINERY:
                    state.oilRefinery++;
                    source.incrementOilRefineryLevel();
                    break;
                case MUNITIONS_FACTORY:
                    state.munitionsFactory++;
                    source.incrementMunitionsFactoryLevel();
                    break;
                case PARTS_WORKSHOP:
                    state.partsWorkshop++;
                    source.incrementPartsWorkshopLevel();
                    break;
                case RAILROAD:
                    state.railroad++;
                    source.incrementRailroadLevel();
                    break;
                case UNIVERSITY:
                    state.university++;
                    source.incrementUniversityLevel();
                    break;
                case LIGHT_INDUSTRY:
                    state.lightIndustry++;
                    source.incrementLightIndustryLevel();
                    break;
                case ELECTRONICS_PLANT:
                    state.electronicsPlant++;
                    source.incrementElectronicsPlantLevel();
                    break;
                case AUTO_PLANT:
                    state.autoPlant++;
                    source.incrementAutoPlantLevel();
                    break;
                case MECH_BARRACKS:
                    state.mechBarracks++;
                    source.incrementMechBarracksLevel();
                    break;
                case BARRACKS:
                    state.barracks++;
                    source.incrementBarracksLevel();
                    source.setBaseManpowerIncome(source.getBaseManpowerIncome() + 8);
                    break;
                case WEAPONS_FACTORY:
                    state.weaponsFactory++;
                    source.incrementWeaponsFactoryLevel();
                    source.setBaseManpowerIncome(source.getBaseManpowerIncome() + 4);
                    break;
                case ARTILLERY_FACTORY:
                    state.artilleryFactory++;
                    source.incrementArtilleryFactoryLevel();
                    break;
                case TANK_FACTORY:
                    state.tankFactory++;
                    source.incrementTankFactoryLevel();
                    break;
                case AIRCRAFT_FACTORY:
                    state.aircraftFactory++;
                    source.incrementAircraftFactoryLevel();
                    break;
                case NAVAL_SHIPYARD:
                    state.navalShipyard++;
                    source.incrementNavalShipyardLevel();
                    break;
                case NUCLEAR_REACTOR:
                    state.nuclearReactor++;
                    source.incrementNuclearReactorLevel();
                    break;
                case SPACE_CENTER:
                    state.spaceCenter++;
                    source.incrementSpaceCenterLevel();
                    break;
                case FORTIFICATION:
                    state.fortification++;
                    source.incrementFortificationLevel();
                    break;
                case DIPLOMAT:
                    state.diplomat++;
                    source.incrementDiplomatLevel();
                    break;
                default:
                    break;
            }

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
        switch (type) {
            case CLICK_POWER:
                return state.clickPower;
            case AUTO_INCOME:
                return state.autoIncome;
            case FINANCE:
                return state.finance;
            case TAX_OFFICE:
                return state.taxOffice;
            case TRADE_POST:
                return state.tradePost;
            case IRON_MINE:
                return state.ironMine;
            case COAL_MINE:
                return state.coalMine;
            case OIL_WELL:
                return state.oilWell;
            case SAWMILL:
                return state.sawmill;
            case RUBBER_PLANTATION:
                return state.rubberPlantation;
            case ALUMINUM_MINE:
                return state.aluminumMine;
            case URANIUM_MINE:
                return state.uraniumMine;
            case COPPER_MINE:
                return state.copperMine;
            case STEEL_MILL:
                return state.steelMill;
            case OIL_REFINERY:
                return state.oilRefinery;
            case MUNITIONS_FACTORY:
                return state.munitionsFactory;
            case PARTS_WORKSHOP:
                return state.partsWorkshop;
            case RAILROAD:
                return state.railroad;
            case UNIVERSITY:
                return state.university;
            case LIGHT_INDUSTRY:
                return state.lightIndustry;
            case ELECTRONICS_PLANT:
                return state.electronicsPlant;
            case AUTO_PLANT:
                return state.autoPlant;
            case MECH_BARRACKS:
                return state.mechBarracks;
            case BARRACKS:
                return state.barracks;
            case WEAPONS_FACTORY:
                return state.weaponsFactory;
            case ARTILLERY_FACTORY:
                return state.artilleryFactory;
            case TANK_FACTORY:
                return state.tankFactory;
            case AIRCRAFT_FACTORY:
                return state.aircraftFactory;
            case NAVAL_SHIPYARD:
                return state.navalShipyard;
            case NUCLEAR_REACTOR:
                return state.nuclearReactor;
            case SPACE_CENTER:
                return state.spaceCenter;
            case FORTIFICATION:
                return state.fortification;
            case DIPLOMAT:
                return state.diplomat;
            default:
                return 0;
        }
    }

    @Override
    public String describe() {
        return "UpgradeBuilding(" + (customUpgradeKey != null ? customUpgradeKey : upgradeType) + ")";
    }
}
