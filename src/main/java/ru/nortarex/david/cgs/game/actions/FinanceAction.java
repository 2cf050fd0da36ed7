/*
 * Moves gold from the acting country to a named target. When the payment goes through, it raises
 * relations both ways by relationGain and grants the payer influence in the target. An unknown
 * source or target stops the action before any change and before logging. A refused spendGold
 * leaves both countries untouched, but the action is still logged.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;

import game.country.Country;
import game.country.GameManager;

import ru.nortarex.david.cgs.game.InputAction;

public class FinanceAction extends InputAction {
    public String targetCountryName;
    public long goldAmount;
    public int relationGain;

    public FinanceAction() {}

    public FinanceAction(int playerId, String targetCountryName, long goldAmount, int relationGain) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.goldAmount = goldAmount;
        this.relationGain = relationGain;
    }

    @Override
    public String describe() {
        return new StringBuilder()
                .append("Finance(target=").append(targetCountryName)
                .append(" gold=").append(goldAmount)
                .append(" rel=+").append(relationGain)
                .append(")")
                .toString();
    }

    @Override
    public void execute(GameManager gm) {
        Country playerCountry = resolveSourceCountry(gm);
        if (playerCountry == null) return;

        Country targetCountry = gm.countries.get(targetCountryName);
        if (targetCountry == null) return;

        if (playerCountry.spendGold(goldAmount)) {
            targetCountry.addGold(goldAmount);
            targetCountry.modifyAiRelation(playerCountry.getName(), relationGain);
            playerCountry.modifyAiRelation(targetCountry.getName(), relationGain);
            
            // Influence boost, smaller for stronger targets
            int strength = targetCountry.calculateTotalStrength();
            // Influence drops by one for every 50 points of strength, using integer division, and
            // never goes below 1. Strength 0 gives 4, strength 120 gives 4 - 2 = 2, and strength
            // 200 or more gives 1.
            int amount = Math.max(1, 4 - strength / 50);
            targetCountry.addInfluence(playerCountry.getName(), amount);
        }

        ScenarioHost.log.log("InputAction", describe());
    }
}
