/*
 * Adds diplomacy points to the source country for one click. The amount is based on the player
 * state's per-click value and the global epoch speed, and the cheat flag multiplies the base by
 * 100.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.PlayerState;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class ClickDiplomacyAction extends InputAction {
    public boolean debugCheatMode;

    public ClickDiplomacyAction() {}

    public ClickDiplomacyAction(int playerId, boolean debugCheatMode) {
        this.playerId       = playerId;
        this.debugCheatMode = debugCheatMode;
    }

    @Override
    public String describe() {
        return "ClickDiplomacy(cheat=" + debugCheatMode + ")";
    }

    @Override
    public void execute(GameManager gameState) {
        Country country = resolveSourceCountry(gameState);
        PlayerState ps = resolvePlayerState(gameState);
        if (country == null || ps == null) return;
        long raw = debugCheatMode
                ? ps.diplomacyPerClick * 100L
                : ps.diplomacyPerClick;
        // Speeds above 1 are doubled, so 1.5 acts as 3.0, while speeds of 1 or below are used as
        // they are. For example, 5 per click at speed 1.5 gives 15, and 3 at 0.5 gives 1.5, which
        // is truncated to 1. A result of 0 is raised to 1, so every click yields at least one
        // point.
        float spd = EpochState.getInstance().getSpeedMultiplier();
        if (spd > 1.0f) spd *= 2.0f;
        long pts = Math.max(1L, (long)(raw * spd));
        country.addDiplomacyPoints(pts);
        ScenarioHost.log.log("InputAction", describe());
    }
}
