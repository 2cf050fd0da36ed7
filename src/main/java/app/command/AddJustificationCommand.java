/*
 * Advances a named country's justification progress and reports the new progress out of 100, along
 * with whether the country now holds a casus belli.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class AddJustificationCommand implements GameApi.Command {
    private final String countryName;
    private final int progress;

    public AddJustificationCommand(String countryName, int progress) {
        this.countryName = countryName;
        this.progress = progress;
    }

    @Override
    public String execute() {
        // A name missing from the game manager's countries map ends the command with an error and
        // changes nothing.
        Country country = (Country) GameManager.getInstance().countries.get(countryName);
        if (country == null) {
            return GameApi.errorJson("Country not found: " + countryName);
        }
        country.addJustificationProgress(progress);
        return GameApi.successJson("Justification progress for " + countryName + ": " 
                + country.getJustificationProgress() + "/100. Casus belli: " 
                + country.hasCasusBelli());
    }
}
