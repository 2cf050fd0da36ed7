/*
 * Applies sabotage to a country looked up by name and reports which kind of target was hit.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class SabotageCommand implements GameApi.Command {
    private final String countryName;

    public SabotageCommand(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public String execute() {
        Country country = (Country) GameManager.getInstance().countries.get(countryName);
        if (country == null) {
            return GameApi.errorJson("Country not found: " + countryName);
        }
        String type = country.applySabotage();
        // applySabotage returns the sabotaged type, or null when the country had nothing to hit;
        // null becomes an error reply.
        if (type != null) {
            return GameApi.successJson("Sabotaged " + type + " of " + countryName);
        }
        return GameApi.errorJson("Nothing to sabotage in " + countryName);
    }
}
