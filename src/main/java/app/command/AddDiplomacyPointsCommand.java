/*
 * Adds a given number of diplomacy points to a country looked up by name in the shared game
 * manager's country map, and answers with a JSON success or error message.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class AddDiplomacyPointsCommand implements GameApi.Command {
    private final String countryName;
    private final long points;

    public AddDiplomacyPointsCommand(String countryName, long points) {
        this.countryName = countryName;
        this.points = points;
    }

    @Override
    public String execute() {
        Country country = (Country) GameManager.getInstance().countries.get(countryName);
        if (country == null) {
            return GameApi.errorJson("Country not found: " + countryName);
        }
        country.addDiplomacyPoints(points);
        // The total is read after the add, so it already includes these points.
        return GameApi.successJson("Added " + points + " diplomacy points to " + countryName + ". Total: " + country.getDiplomacyPoints());
    }
}
