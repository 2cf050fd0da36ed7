/*
 * Sets or clears the puppet flag on a country found by name and reports the requested status in a
 * JSON reply.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class SetPuppetCommand implements GameApi.Command {
    private final String countryName;
    private final boolean puppet;

    public SetPuppetCommand(String countryName, boolean puppet) {
        this.countryName = countryName;
        this.puppet = puppet;
    }

    @Override
    public String execute() {
        Country country = (Country) GameManager.getInstance().countries.get(countryName);
        if (country == null) {
            return GameApi.errorJson("Country not found: " + countryName);
        }
        // The second argument is passed as null, and the reply echoes the requested flag rather
        // than reading it back from the country.
        country.setPuppet(puppet, null);
        return GameApi.successJson(countryName + " puppet status set to " + puppet);
    }
}
