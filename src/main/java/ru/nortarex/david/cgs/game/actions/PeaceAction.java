/*
 * Resolves a peace offer for the first war in the war manager's list that joins the two colour
 * keys in either direction. Accepting passes the war and the chosen option to the war manager's
 * peace signing and triggers a vibration. Rejecting clears the offer, sets a 30-unit peace
 * cooldown and drops the war from the history list. If no war is found, this is logged and nothing
 * else changes.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;
import app.war.WarManager;
import game.country.GameManager;
import game.country.HapticRandom;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Действие: игрок принимает или отклоняет предложение о мире.
 */
public class PeaceAction extends InputAction {

    public int attackerColorKey;
    public int defenderColorKey;
    public boolean accept;
    /**
     * Option 0 is the value used by the four-argument and no-argument constructors.
     */
    public int peaceOption = 0;

    public PeaceAction(int playerId, int attackerColorKey, int defenderColorKey, boolean accept) {
        this(playerId, attackerColorKey, defenderColorKey, accept, 0);
    }

    public PeaceAction(int playerId, int attackerColorKey, int defenderColorKey, boolean accept, int peaceOption) {
        this.playerId = playerId;
        this.attackerColorKey = attackerColorKey;
        this.defenderColorKey = defenderColorKey;
        this.accept = accept;
        this.peaceOption = peaceOption;
    }

    public PeaceAction() {
        this.peaceOption = 0;
    }

    @Override
    public String describe() {
        String resp = accept ? "ACCEPT (opt:" + peaceOption + ")" : "REJECT";
        return "Peace(" + Integer.toHexString(attackerColorKey)
                + " vs " + Integer.toHexString(defenderColorKey) + ", " + resp + ")";
    }

    @Override
    public void execute(GameManager gm) {
        WarManager wm = gm.world;
        if (wm == null) return;
        
        WarManager.War targetWar = null;
        for (WarManager.War w : wm.wars) {
            if ((w.from.id == attackerColorKey && w.to.id == defenderColorKey) ||
                (w.from.id == defenderColorKey && w.to.id == attackerColorKey)) {
                targetWar = w;
                break;
            }
        }

        if (targetWar == null) {
            ScenarioHost.log.log("PeaceAction", "War not found for peace offer resolution: " + Integer.toHexString(attackerColorKey) + " vs " + Integer.toHexString(defenderColorKey));
            return;
        }

        if (accept) {
            wm.signPeace(targetWar, peaceOption);
            HapticRandom.getInstance().vibrate(3);
        } else {
            // The cooldown set here is the one RequestPeaceAction checks before allowing a new
            // request. The history entry removed here is the one that class adds when an offer is
            // made.
            targetWar.peaceOffered = false;
            targetWar.finished = false;
            targetWar.peaceCooldown = 30.0f;
            wm.history.remove(targetWar);
            ScenarioHost.log.log("WarManager", "PEACE REJECTED: " + targetWar.from.key + " vs " + targetWar.to.key);
        }

        ScenarioHost.log.log("InputAction", describe());
    }
}
