/*
 * Lets an alliance leader expel a member. It resolves the sender's country and the named target,
 * then requires that the sender is its own alliance leader and that the target shares the
 * alliance. If so, it clears the target's ally status and that of any countries whose leader is
 * the target. Each failure path logs its reason and returns without changes. On success, the
 * target's relation toward the kicker drops by 60.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;

import game.country.Country;
import game.country.GameManager;

import ru.nortarex.david.cgs.game.InputAction;

/**
 * Removes the target country from the alliance (only allowed for the alliance leader).
 */
public class KickAllyAction extends InputAction {

    public String targetCountryName;

    public KickAllyAction() {}

    public KickAllyAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    @Override
    public String describe() {
        return "KickAlly(target=" + targetCountryName + ")";
    }

    @Override
    public void execute(GameManager gm) {
        Country playerCountry = resolveSourceCountry(gm);
        if (playerCountry == null) {
            ScenarioHost.log.log("KickAllyAction", "FAILED: resolveSourceCountry returned null");
            return;
        }

        Country targetCountry = gm.countries.get(targetCountryName);
        if (targetCountry == null) {
            ScenarioHost.log.log("KickAllyAction", "FAILED: target '" + targetCountryName + "' not found in worldCountries");
            return;
        }

        String leaderName = playerCountry.getAllianceLeaderName();

        ScenarioHost.log.log("KickAllyAction", "execute: player=" + playerCountry.getName()
                + " leader=" + leaderName
                + " target=" + targetCountryName
                + " targetIsAlly=" + targetCountry.isAlly()
                + " targetLeader=" + targetCountry.getAllianceLeaderName());

        // A null leader name means the sender is in no alliance. A member who is not the leader is
        // refused the same way.
        if (leaderName == null || !leaderName.equals(playerCountry.getName())) {
            ScenarioHost.log.log("KickAllyAction", "FAILED: player is not leader (leaderName=" + leaderName
                    + " playerName=" + playerCountry.getName() + ")");
            return;
        }

        if (targetCountry.isInSameAlliance(playerCountry.getName(), gm.countries)) {
            // Clear the target's and its members' alliance status
            targetCountry.setAlly(false);
            targetCountry.setAllyOfCountryName(null);

            // Countries whose alliance leader is the target lose their ally status too, so they
            // leave together with it.
            for (Country c : gm.countries.values()) {
                if (c != targetCountry && c.isAlly() && targetCountry.getName().equals(c.getAllianceLeaderName())) {
                    c.setAlly(false);
                    c.setAllyOfCountryName(null);
                }
            }

            // Drop relations sharply
            int penalty = -60;
            // Only the target's relation toward the kicker is lowered; the kicker's relation
            // toward the target is not modified here.
            targetCountry.modifyAiRelation(playerCountry.getName(), penalty);
            
            ScenarioHost.log.log("KickAllyAction", "SUCCESS: " + targetCountry.getName() + " was kicked from alliance by " + playerCountry.getName());
        } else {
            ScenarioHost.log.log("KickAllyAction", "FAILED: target not in same alliance (isAlly=" + targetCountry.isAlly()
                    + " targetLeader=" + targetCountry.getAllianceLeaderName() + ")");
        }
    }
}
