/*
 * Runs the refusal of an alliance request. It clears the current selection and, if the requesting
 * country is found by name, sets its alliance cooldown target 1095 game days past today (day 200
 * gives 1295), then logs the refusal.
 */
package app.war;

import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;

public final class AllianceDeclineTask implements Runnable {
    public final String countryName;

    public AllianceDeclineTask(String str) {
        this.countryName = str;
    }

    @Override
    public final void run() {
        GameManager.getInstance().selection = null;
        Country reqCountry = (Country) GameManager.getInstance().countries.get(this.countryName);
        if (reqCountry != null) {
            reqCountry.allianceCooldownTargetTick = GameManager.getInstance().gameDays + 1095;
            ScenarioHost.log.log("Diplomacy", "Player declined alliance request from " + this.countryName);
        }
    }
}
