/*
 * Carries new alliance terms, a subsidy percent and a mandatory-war flag, and applies them to the
 * source country when it leads its own alliance.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class AllianceRulesAction extends InputAction {
    public int subsidiesPercent;
    public boolean mandatoryWar;

    public AllianceRulesAction() {}

    public AllianceRulesAction(int playerId, int subsidiesPercent, boolean mandatoryWar) {
        this.playerId = playerId;
        this.subsidiesPercent = subsidiesPercent;
        this.mandatoryWar = mandatoryWar;
    }

    @Override
    public String describe() {
        return "AllianceRules(subsidies=" + subsidiesPercent + ", mandatoryWar=" + mandatoryWar + ")";
    }

    @Override
    public void execute(GameManager gameManager) {
        Country country =  resolveSourceCountry(gameManager);
        if ( country == null) return;

        String leaderName = country.getAllianceLeaderName();
        // Only a leader may change the rules, meaning a country whose alliance leader name equals
        // its own name. Any other country, or one with no leader name, is ignored silently and
        // nothing is logged.
        if (leaderName != null && leaderName.equals( country.getName())) {
            country.setAllianceSubsidiesPercent(subsidiesPercent);
            country.setAllianceMandatoryWar(mandatoryWar);
            ScenarioHost.log.log("AllianceRulesAction", country.getName() + " updated alliance rules: Subsidies = " + subsidiesPercent + ", MandatoryWar = " + mandatoryWar);
        }
    }
}
