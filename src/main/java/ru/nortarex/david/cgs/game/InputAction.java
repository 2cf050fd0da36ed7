/*
 * Base type for a player command applied to the game. Subclasses hold their parameters as public
 * fields, describe returns a log string, and execute changes the given GameManager. The resolve
 * helpers choose whose country and player state an action works on from sourceCountryName, falling
 * back to the GameManager's own playerCountry and playerState.
 */
package ru.nortarex.david.cgs.game;

import game.country.Country;
import game.country.GameManager;
import game.country.PlayerState;

public abstract class InputAction {
    // ── Player attribution ──
    public int    playerId;
        public String sourceCountryName;

    /** Resolve the source country from the action */
        public Country resolveSourceCountry(GameManager gameManager) {
            // A null or empty name, or a name missing from countries, gives
            // gameManager.playerCountry, so the result is null only when that field is.
            if (sourceCountryName == null || sourceCountryName.isEmpty()) {
                return gameManager.playerCountry;
            }
            Country country = gameManager.countries.get(sourceCountryName);
            return (country != null) ? country : gameManager.playerCountry;
        }

        public PlayerState resolvePlayerState(GameManager gameManager) {
            if (sourceCountryName == null || sourceCountryName.isEmpty()) {
                return gameManager.playerState;
            }
            // AI states are looked up in aiPlayerLevels by the same country name, and a miss falls
            // back to playerState, in the same way as resolveSourceCountry.
            PlayerState state = gameManager.aiPlayerLevels.get(sourceCountryName);
            return (state != null) ? state : gameManager.playerState;
        }

    public int    tickNumber;

    // ── Color key of the source; -1 when unset ──
    public int    sourceColorKey = -1;

    public abstract String describe();
    public abstract void execute(GameManager gameManager);
}
