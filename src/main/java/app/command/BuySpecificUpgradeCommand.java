/*
 * Buys one named upgrade for a country through Country.buySpecificUpgrade and returns success or
 * error JSON, passing the country to GameApi.setPlayerCountry only on success.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class BuySpecificUpgradeCommand implements GameApi.Command {
    public final GameApi helper;
    public final String  countryName;
    public final String  upgradeName;

    public BuySpecificUpgradeCommand(GameApi helper, String countryName, String upgradeName) {
        this.helper = helper; this.countryName = countryName; this.upgradeName = upgradeName;
    }

    @Override
    public String execute() {
        Country c = GameManager.getInstance().countries.get(countryName);
        if (c == null) return GameApi.errorJson("Country not found: " + countryName);
        long cost = c.buySpecificUpgrade(upgradeName);
        // A negative return marks failure without saying which cause; zero or more is the price
        // paid, so a free upgrade still counts as bought.
        if (cost >= 0) {
            GameApi.setPlayerCountry(helper, c);
            return GameApi.successJson("Bought " + upgradeName + " for " + cost + " gold. Remaining gold: " + c.getGold());
        }
        return GameApi.errorJson("Cannot buy " + upgradeName
            + ": not enough gold, prerequisites not met, or unknown upgrade name. Gold: " + c.getGold());
    }
}
