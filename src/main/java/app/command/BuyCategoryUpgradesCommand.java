/*
 * Buys upgrades for one country from a named group, repeating passes over the group until a pass
 * buys nothing or the spending budget runs out, then reports the totals as a JSON string. The
 * country comes from the GameManager singleton's countries map, and each purchase goes through
 * GameApi.buyUpgradeWithPrerequisites. After the loop, GameApi.setPlayerCountry is handed the
 * helper and the country whether or not anything was bought.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class BuyCategoryUpgradesCommand implements GameApi.Command {
    public final GameApi helper;
    public final String  countryName;
    public final String  category;
    /**
     * Spending cap in gold; zero or a negative value means no cap.
     */
    public final long    maxSpend;

    public BuyCategoryUpgradesCommand(GameApi helper, String countryName, String category, long maxSpend) {
        this.helper = helper; this.countryName = countryName;
        this.category = category; this.maxSpend = maxSpend;
    }

    @Override
    public String execute() {
        Country c = GameManager.getInstance().countries.get(countryName);
        if (c == null) return GameApi.errorJson("Country not found: " + countryName);

        String[] upgradeList = null;
        // Matching ignores case, so "Military" and "MILITARY" pick the same list; some names, such
        // as railroad, sit in more than one list.
        switch (category.toLowerCase()) {
            case "economy":
                upgradeList = new String[]{ "clickPower", "autoIncome", "finance", "taxOffice", "tradePost" };
                break;
            case "resources":
                upgradeList = new String[]{ "ironMine", "coalMine", "oilWell", "sawmill", "rubberPlantation", "aluminumMine", "uraniumMine" };
                break;
            case "processing":
                upgradeList = new String[]{ "steelMill", "oilRefinery", "munitionsFactory", "partsWorkshop", "railroad", "university" };
                break;
            case "military":
                upgradeList = new String[]{ "barracks", "weaponsFactory", "artilleryFactory", "tankFactory", "aircraftFactory", "navalShipyard", "nuclearReactor", "fortification" };
                break;
            case "infrastructure":
                upgradeList = new String[]{ "railroad", "university", "tradePost", "taxOffice", "diplomat" };
                break;
            case "all":
                upgradeList = new String[]{ "autoIncome", "ironMine", "coalMine", "sawmill", "oilWell",
                    "rubberPlantation", "aluminumMine", "steelMill", "oilRefinery", "munitionsFactory",
                    "partsWorkshop", "barracks", "weaponsFactory", "artilleryFactory", "tankFactory",
                    "aircraftFactory", "navalShipyard", "tradePost", "taxOffice", "railroad", "clickPower",
                    "diplomat", "finance", "fortification", "university", "uraniumMine", "nuclearReactor" };
                break;
            default:
                return GameApi.errorJson("Unknown category: " + category + ". Valid: military, economy, resources, processing, infrastructure, all");
        }

        long goldBefore = c.getGold();
        // Example: maxSpend 500 starts the budget at 500, while maxSpend 0 or -1 turns into
        // Long.MAX_VALUE.
        long remaining = maxSpend <= 0 ? Long.MAX_VALUE : maxSpend;
        int boughtCount = 0;
        long totalSpent = 0;
        StringBuilder boughtNames = new StringBuilder();

        boolean anyBought = true;
        // Held in a one-element array so the purchase call can change the budget in place; the
        // loop checks the array, not the local remaining.
        long[] remainingHolder = {remaining};
        // A name can be bought again on later passes, so boughtCount counts purchases rather than
        // distinct names, and boughtNames may repeat a name.
        while (anyBought && remainingHolder[0] > 0) {
            anyBought = false;
            for (String name : upgradeList) {
                if (remainingHolder[0] <= 0) break;
                long before = c.getGold();
                if (GameApi.buyUpgradeWithPrerequisites(c, name, remainingHolder)) {
                    // The amount spent is read from the gold change across the call rather than
                    // from a returned price.
                    long spent = before - c.getGold();
                    totalSpent += spent;
                    boughtCount++;
                    if (boughtNames.length() > 0) boughtNames.append(", ");
                    boughtNames.append(name);
                    anyBought = true;
                }
            }
        }

        GameApi.setPlayerCountry(helper, c);
        // Only the message and the name list go through escapeJson; the numbers are written raw.
        return boughtCount > 0
            ? "{\"success\":true,\"message\":\"" + GameApi.escapeJson("Bought " + boughtCount + " upgrades in category '" + category + "'") + "\""
              + ",\"totalSpent\":" + totalSpent
              + ",\"upgradesBought\":" + boughtCount
              + ",\"goldBefore\":" + goldBefore
              + ",\"goldAfter\":" + c.getGold()
              + ",\"upgrades\":\"" + GameApi.escapeJson(boughtNames.toString()) + "\"}"
            : GameApi.errorJson("Could not buy any " + category + " upgrades. Gold: " + c.getGold() + ". Check prerequisites and available gold.");
    }
}
