/*
 * Buys whatever upgrade Country.tryBuyUpgrade picks for the named country and answers with success
 * or error JSON; only a successful purchase passes the country to GameApi.setPlayerCountry.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class BuyNextUpgradeCommand implements GameApi.Command {
    public final GameApi helper;
    public final String  countryName;

    public BuyNextUpgradeCommand(GameApi helper, String countryName) {
        this.helper = helper; this.countryName = countryName;
    }

    @Override
    public String execute() {
        Country c = GameManager.getInstance().countries.get(countryName);
        if (c == null) return GameApi.errorJson("Country not found: " + countryName);
        // The choice of upgrade is left entirely to tryBuyUpgrade, and a false result is reported
        // as lack of gold.
        if (c.tryBuyUpgrade()) {
            GameApi.setPlayerCountry(helper, c);
            return GameApi.successJson("Upgrade purchased for " + countryName + ". Remaining gold: " + c.getGold());
        }
        return GameApi.errorJson("Cannot afford any upgrade. Gold: " + c.getGold());
    }
}
