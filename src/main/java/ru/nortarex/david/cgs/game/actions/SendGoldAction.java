/*
 * Sends a fixed gold sum to a target country along with preset relation and influence changes. The
 * changes are applied only when the sender's spendGold succeeds. The log line is written whether
 * or not the payment went through.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class SendGoldAction extends InputAction {
    public String targetCountryName;
    public long goldCost;
    public int relationBoost;
    public int influenceBoost;

    public SendGoldAction() {}

    @Override
    public String describe() {
        return "SendGold(target=" + targetCountryName + " cost=" + goldCost + " rel=+" + relationBoost + ")";
    }

    @Override
    public void execute(GameManager gm) {
        Country sender = resolveSourceCountry(gm);
        if (sender == null) return;
        Country target = gm.countries.get(targetCountryName);
        if (target == null) return;
        // On a failed spend, no gold, relation or influence changes, but execution still reaches
        // the log.
        if (sender.spendGold(goldCost)) {
            target.addGold(goldCost);
            // Relationship manipulation
            target.modifyAiRelation(sender.getName(), relationBoost);
            // relationBoost is applied unbounded in both directions and may be negative or zero.
            sender.modifyAiRelation(target.getName(), relationBoost);
            // AI influence manipulation
            if (influenceBoost > 0) {
                target.addInfluence(sender.getName(), influenceBoost);
            }
        }
        ScenarioHost.log.log("InputAction", describe());
    }

    public SendGoldAction(int playerId, String targetCountryName, long goldCost, int relationBoost, int influenceBoost) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.goldCost = goldCost;
        this.relationBoost = relationBoost;
        this.influenceBoost = influenceBoost;
    }
}
