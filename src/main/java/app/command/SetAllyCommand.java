/*
 * Sets or clears the ally flag on a country found by name in the game manager, replying with JSON
 * success or with an error for an unknown name.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class SetAllyCommand implements GameApi.Command {
    private final String countryName;
    private final boolean ally;

    public SetAllyCommand(String countryName, boolean ally) {
        this.countryName = countryName;
        this.ally = ally;
    }

    @Override
    public String execute() {
        Country country = (Country) GameManager.getInstance().countries.get(countryName);
        if (country == null) {
            return GameApi.errorJson("Country not found: " + countryName);
        }
        country.setAlly(ally);
        return GameApi.successJson(countryName + " ally status set to " + ally);
    }
}
