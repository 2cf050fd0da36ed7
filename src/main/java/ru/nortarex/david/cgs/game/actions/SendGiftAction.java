/*
 * Transfers a percentage of the sender's gold or of one named resource to a target country, then
 * rewards the sender with relations and influence scaled by the amount sent. Any missing country,
 * a non-positive percent or a zero amount ends the action with no change and no log.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class SendGiftAction extends InputAction {
    public String targetCountryName;
    public String resourceKey;
    public int percent;

    public SendGiftAction() {}

    @Override
    public String describe() {
        return "SendGift(target=" + targetCountryName + " res=" + resourceKey + " pct=" + percent + "%)";
    }

    @Override
    public void execute(GameManager gm) {
        Country sender = resolveSourceCountry(gm);
        if (sender == null) return;
        Country target = gm.countries.get(targetCountryName);
        if (target == null) return;
        
        int p = percent;
        if (p <= 0) return;
        // Percent is limited to 1..100 here, since values at or below 0 already returned.
        p = Math.min(100, p);
        
        long transferredAmount = 0;
        if ("gold".equals(resourceKey)) {
            // The cast truncates: 10% of 1,234 gold is 123.4, which becomes 123.
            long amount = (long)(sender.getGold() * (p / 100.0));
            if (amount <= 0) return;
            // Gold moves only if spendGold reports success; otherwise nothing changes.
            if (sender.spendGold(amount)) {
                target.addGold(amount);
                transferredAmount = amount;
            } else return;
        } else {
            long amount = (long)(sender.getResourceAmount(resourceKey) * (p / 100.0));
            if (amount <= 0) return;
            // Resources are deducted without a success check, unlike gold.
            sender.deductResourceAmount(resourceKey, amount);
            target.addResourceAmount(resourceKey, amount);
            transferredAmount = amount;
        }
        
        // Modest relation boost for receiving a gift
        int relBoost = Math.min(Math.max(1, (int)(transferredAmount / 500)), 10);
        target.modifyAiRelation(sender.getName(), relBoost);
        // Relations change in both directions by the same boost.
        sender.modifyAiRelation(target.getName(), relBoost);
        
        // Small AI influence boost
        int infBoost = Math.min(Math.max(1, (int)(transferredAmount / 1000)), 5);
        target.addInfluence(sender.getName(), infBoost);

        ScenarioHost.log.log("InputAction", describe());
    }

    public SendGiftAction(int playerId, String targetCountryName, String resourceKey, int percent) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.resourceKey = resourceKey;
        this.percent = percent;
    }
}
