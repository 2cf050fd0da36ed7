/*
 * Fires a satellite laser at a map coordinate. The sender's country pays one satellite, then the
 * shared LaserEffects instance plays the strike using the owner and target color keys. A country
 * with no satellites stops before any effect. If no source country resolves, no satellite is
 * charged and the effect still fires.
 */
package ru.nortarex.david.cgs.game.actions;

import app.feedback.LaserEffects;

import app.core.ScenarioHost;

import game.country.Country;
import game.country.GameManager;

import ru.nortarex.david.cgs.game.InputAction;

public class LaunchLaserAction extends InputAction {
    public int targetX, targetY;
    public int ownerColorKey, targetColorKey;

    public LaunchLaserAction() {}

    public LaunchLaserAction(int playerId, int targetX, int targetY, int ownerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.targetX = targetX;
        this.targetY = targetY;
        this.ownerColorKey = ownerColorKey;
        this.targetColorKey = targetColorKey;
    }

    @Override
    public String describe() {
        return new StringBuilder()
                .append("LaunchLaser(player=").append(Integer.toHexString(ownerColorKey))
                .append(" to ").append(targetX).append(",").append(targetY)
                .append(")")
                .toString();
    }

    @Override
    public void execute(GameManager gm) {
        Country playerCountry = resolveSourceCountry(gm);
        if (playerCountry != null) {
            // Zero or a negative count both refuse the launch.
            if (playerCountry.satellites > 0) {
                playerCountry.satellites--;
            } else {
                // No satellites available
                ScenarioHost.log.error("LaunchLaserAction", "No satellites available for country: " + playerCountry.getName());
                return;
            }
        }

        // Trigger laser visual effect
        if (LaserEffects.instance == null) {
            // The shared instance is created on first use, so a launch works even if nothing else
            // has set it up yet.
            LaserEffects.instance = new LaserEffects();
        }
        LaserEffects.instance.fire(targetX, targetY, ownerColorKey, targetColorKey);
        
        ScenarioHost.log.log("InputAction", describe());
    }
}
