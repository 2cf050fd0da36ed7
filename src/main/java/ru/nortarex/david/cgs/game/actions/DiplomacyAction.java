/*
 * Applies a player's diplomacy order. It resolves the acting country and the named target, then
 * spends diplomacy points if the balance covers the cost. For IMPROVE_RELATIONS it also raises
 * relations by one in both directions, while ESPIONAGE_CLICK only spends the points. After the
 * switch the action is logged and EpochState receives its points whether or not anything was
 * spent.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;

import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;

import ru.nortarex.david.cgs.game.InputAction;

public class DiplomacyAction extends InputAction {
    public enum DiplomacyType { IMPROVE_RELATIONS, ESPIONAGE_CLICK }

    public DiplomacyType type;
    public String targetCountryName;
    public long diplomacyCost;

    public DiplomacyAction() {}

    public DiplomacyAction(int playerId, DiplomacyType type, String targetCountryName, long diplomacyCost) {
        this.playerId = playerId;
        this.type = type;
        this.targetCountryName = targetCountryName;
        this.diplomacyCost = diplomacyCost;
    }

    @Override
    public String describe() {
        return "Diplomacy(" + type + " target=" + targetCountryName
                + " cost=" + diplomacyCost + ")";
    }

    @Override
    public void execute(GameManager gm) {
        Country playerCountry = resolveSourceCountry(gm);
        if (playerCountry == null) return;

        Country targetCountry = gm.countries.get(targetCountryName);
        if (targetCountry == null) return;

        // A balance exactly equal to diplomacyCost passes the check; with a smaller balance
        // neither case changes any country.
        switch (this.type) {
            case IMPROVE_RELATIONS:
                if (playerCountry.getDiplomacyPoints() >= this.diplomacyCost) {
                    playerCountry.addDiplomacyPoints(-this.diplomacyCost);
                    // Both sides are updated, so each country's relation toward the other rises by
                    // the same step of one.
                    targetCountry.modifyAiRelation(playerCountry.getName(), 1);
                    playerCountry.modifyAiRelation(targetCountry.getName(), 1);
                }
                break;
            case ESPIONAGE_CLICK:
                if (playerCountry.getDiplomacyPoints() >= this.diplomacyCost) {
                    playerCountry.addDiplomacyPoints(-this.diplomacyCost);
                }
                break;
        }

        ScenarioHost.log.log("InputAction", describe());
        EpochState.getInstance().addPoints(3, 2.0f);
    }
}
