/*
 * Switches the player's country to the named one through the game manager's selectCountry, after
 * confirming the name exists in its country map.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class SetPlayerCountryCommand implements GameApi.Command {
    private final String countryName;

    public SetPlayerCountryCommand(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public String execute() {
        GameManager gm = GameManager.getInstance();
        Country country = (Country) gm.countries.get(countryName);
        // Checking first means an unknown name never reaches selectCountry.
        if (country == null) {
            return GameApi.errorJson("Country not found: " + countryName);
        }
        gm.selectCountry(countryName);
        return GameApi.successJson("Player country set to " + countryName);
    }
}
