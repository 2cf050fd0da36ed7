/*
 * Performs one manual click for the player's country, adding gold from its click power unless the
 * game is paused or host-only.
 */
package app.command;

import game.country.EpochState;
import game.country.GameManager;

public final class ManualClickCommand implements GameApi.Command {

    @Override
    public String execute() {
        GameManager gm = GameManager.getInstance();
        if (!gm.paused && !gm.hostOnly) {
            float baseGain = gm.playerCountry.getClickGoldPower();
            EpochState epochState = EpochState.getInstance();
            // Epoch 2 scales click gains by its speed multiplier
            float speedMult = (epochState.active && epochState.activeEpoch == 2) ? epochState.speedMultiplier : 1f;
            // The float product is truncated toward zero, so a power of 3.7 with a speed
            // multiplier of 2 gives 7 gold, not 7.4.
            long gain = (long)(speedMult * baseGain);
            gm.playerCountry.addGold(gain);
        }
        // A success reply is returned even when the click was skipped, and it then shows the
        // unchanged gold.
        return GameApi.successJson("Manual click performed. Gold: " + gm.playerCountry.getGold());
    }
}
