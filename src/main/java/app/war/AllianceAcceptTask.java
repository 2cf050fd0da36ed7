/*
 * Runs the acceptance of an alliance request. It clears the current selection and looks up the
 * requesting country by name. Only when both that country and the player's country exist, it marks
 * both as allies, records the player's country name on each, and logs the event.
 */
package app.war;

import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;

public final class AllianceAcceptTask implements Runnable {
    public final String countryName;

    public AllianceAcceptTask(String str) {
        this.countryName = str;
    }

    @Override
    public final void run() {
        GameManager.getInstance().selection = null;
        Country reqCountry = (Country) GameManager.getInstance().countries.get(this.countryName);
        Country humanCountry = GameManager.getInstance().playerCountry;
        if (!(reqCountry == null || humanCountry == null)) {
            reqCountry.setAlly(true);
            reqCountry.setAllyOfCountryName(humanCountry.getName());
            humanCountry.setAlly(true);
            humanCountry.setAllyOfCountryName(humanCountry.getName());
            ScenarioHost.log.log("Diplomacy", this.countryName + " joined the player's alliance explicitly.");
        }
    }
}
