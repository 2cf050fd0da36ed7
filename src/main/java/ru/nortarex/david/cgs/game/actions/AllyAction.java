/*
 * Tries to put the source country and a named target in one alliance when the target's relation
 * toward the source is high enough. It merges with whichever side already belongs to an alliance,
 * and it counts a new friendship for the human player. The action is logged whether or not an
 * alliance formed.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import app.audio.Statistics;
import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class AllyAction extends InputAction {
    public String targetCountryName;

    public AllyAction() {}

    public AllyAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    @Override
    public String describe() {
        return "Ally(target=" + targetCountryName + ")";
    }

    @Override
    public void execute(GameManager gameManager) {
        Country hostCountry = resolveSourceCountry(gameManager);
        if (hostCountry == null) return;

        Country targetCountry = gameManager.countries.get(targetCountryName);
        if (targetCountry == null) return;

        // The relation is read from the target's view of the host. At 50 or more (50 passes, 49
        // fails), and when the two are not already in the same alliance, membership is rewritten.
        int allyRelation = targetCountry.getAiRelation(hostCountry.getName());
        int threshold = 50;
        if (allyRelation >= threshold && !hostCountry.isInSameAlliance(targetCountry.getName(), gameManager.countries)){
            // Case map: if both are in alliances, the host switches to the target's leader. If
            // only the target is, the host joins the target's leader. If only the host is, the
            // target joins the host's leader. If neither is, the host becomes leader of a new
            // alliance and the target joins it.
            if (targetCountry.isAlly() && hostCountry.isAlly()) {
                String count = targetCountry.getAllianceLeaderName();
                hostCountry.setAllyOfCountryName(count);
            } else if (targetCountry.isAlly()) {
                String targetAllyOf = targetCountry.getAllianceLeaderName();
                hostCountry.setAlly(true);
                hostCountry.setAllyOfCountryName(targetAllyOf);
            } else if (hostCountry.isAlly()) {
                String hostAllyOf = hostCountry.getAllianceLeaderName();
                targetCountry.setAlly(true);
                targetCountry.setAllyOfCountryName(hostAllyOf);
            } else {
                hostCountry.setAlly(true);
                hostCountry.setAllyOfCountryName(hostCountry.getName());

                targetCountry.setAlly(true);
                targetCountry.setAllyOfCountryName(hostCountry.getName());
            }

            // friendsMade is incremented and saved only when the host is the human player's
            // country.
            if (hostCountry == gameManager.playerCountry) {
                Statistics stats = Statistics.load();
                stats.friendsMade++;
                stats.save();
            }
        }
        ScenarioHost.log.log("InputAction", describe());
    }
}
