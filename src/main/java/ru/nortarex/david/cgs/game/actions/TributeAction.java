/*
 * Sets the gold and resource tribute percentages a puppet pays. It acts only when the target is a
 * puppet whose master's name equals the acting country's name, and it logs the request either way.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class TributeAction extends InputAction {
    public String targetCountryName;
    public int goldTributePercent;
    public int resourceTributePercent;

    public TributeAction() {}

    @Override
    public String describe() {
        return "Tribute(" + targetCountryName + " gold=" + goldTributePercent + "% res=" + resourceTributePercent + "%)";
    }

    @Override
    public void execute(GameManager gm) {
        Country master = resolveSourceCountry(gm);
        if (master == null) return;
        Country puppet = gm.countries.get(targetCountryName);
        if (puppet == null) return;
        // Percentages are passed through unchecked, and a country that is not the master changes
        // nothing.
        if (puppet.isPuppet() && master.getName().equals(puppet.getPuppetMasterName())) {
            puppet.setGoldTributePercent(goldTributePercent);
            puppet.setResourceTributePercent(resourceTributePercent);
        }
        // The log runs even when the ownership check failed.
        ScenarioHost.log.log("InputAction", describe());
    }

    public TributeAction(int playerId, String targetCountryName, int goldTributePercent, int resourceTributePercent) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.goldTributePercent = goldTributePercent;
        this.resourceTributePercent = resourceTributePercent;
    }
}
