/*
 * Sets one upgrade of a named country directly to a given level, skipping cost and prerequisites,
 * by mapping a case-insensitive upgrade name to the matching Country setter. Negative levels and
 * unknown names return error JSON before anything changes. On success the country is passed to
 * GameApi.setPlayerCountry and a success message is returned.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class SetUpgradeLevelCommand implements GameApi.Command {
    public final GameApi helper;
    public final String  countryName;
    public final int     level;
    public final String  upgradeName;

    public SetUpgradeLevelCommand(GameApi helper, String countryName, int level, String upgradeName) {
        this.helper = helper; this.countryName = countryName; this.level = level; this.upgradeName = upgradeName;
    }

    @Override
    public String execute() {
        Country c = GameManager.getInstance().countries.get(countryName);
        if (c == null) return GameApi.errorJson("Country not found: " + countryName);
        // Rejected here so that the setters below never see a negative level.
        if (level < 0) return GameApi.errorJson("Level must be >= 0");

        // Names are matched in lower case, so clickPower, ClickPower and clickpower all work; the
        // error message lists the camel-case spellings.
        switch (upgradeName.toLowerCase()) {
            // These four setters get a floor of 1: a requested level 0 is stored as 1, while the
            // other upgrades accept 0.
            case "clickpower":       c.setClickPowerLevel(Math.max(1, level));       break;
            case "autoincome":       c.setAutoIncomeLevel(Math.max(1, level));       break;
            case "finance":          c.setFinanceLevel(Math.max(1, level));          break;
            case "diplomat":         c.setDiplomatLevel(Math.max(1, level));         break;
            case "ironmine":         c.setIronMineLevel(level);         break;
            case "coalmine":         c.setCoalMineLevel(level);         break;
            case "oilwell":          c.setOilWellLevel(level);          break;
            case "sawmill":          c.setSawmillLevel(level);          break;
            case "rubberplantation": c.setRubberPlantationLevel(level); break;
            case "aluminummine":     c.setAluminumMineLevel(level);     break;
            case "uraniummine":      c.setUraniumMineLevel(level);      break;
            case "steelmill":        c.setSteelMillLevel(level);        break;
            case "oilrefinery":      c.setOilRefineryLevel(level);      break;
            case "munitionsfactory": c.setMunitionsFactoryLevel(level); break;
            case "partsworkshop":    c.setPartsWorkshopLevel(level);    break;
            case "railroad":         c.setRailroadLevel(level);         break;
            case "university":       c.setUniversityLevel(level);       break;
            case "tradepost":        c.setTradePostLevel(level);        break;
            case "taxoffice":        c.setTaxOfficeLevel(level);        break;
            case "barracks":         c.setBarracksLevel(level);         break;
            case "weaponsfactory":   c.setWeaponsFactoryLevel(level);   break;
            case "artilleryfactory": c.setArtilleryFactoryLevel(level); break;
            case "tankfactory":      c.setTankFactoryLevel(level);      break;
            case "aircraftfactory":  c.setAircraftFactoryLevel(level);  break;
            case "navalshipyard":    c.setNavalShipyardLevel(level);    break;
            case "nuclearreactor":   c.setNuclearReactorLevel(level);   break;
            case "fortification":    c.setFortificationLevel(level);    break;
            // Unknown names return before setPlayerCountry, so the player country is left
            // untouched.
            default: return GameApi.errorJson(
                "Unknown upgrade: " + upgradeName + ". Valid: clickPower, autoIncome, finance, "
                    + "taxOffice, tradePost, ironMine, coalMine, oilWell, sawmill, "
                    + "rubberPlantation, aluminumMine, uraniumMine, steelMill, oilRefinery, "
                    + "munitionsFactory, partsWorkshop, railroad, university, "
                    + "barracks, weaponsFactory, artilleryFactory, tankFactory, "
                    + "aircraftFactory, navalShipyard, nuclearReactor, fortification, diplomat");
        }
        GameApi.setPlayerCountry(helper, c);
        // The message echoes the requested level, so for the floored upgrades a request of 0
        // reports 0 although 1 was stored.
        return GameApi.successJson("Set " + upgradeName + " to level " + level + " for " + countryName);
    }
}
