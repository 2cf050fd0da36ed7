/*
 * Claims a nation, found by its colour key in the world, for the acting player. In client mode it
 * refuses a colour already held by a human, and otherwise registers both the player and the
 * colour. Outside client mode it simply selects the country. Both successful paths end by logging
 * describe.
 */
package ru.nortarex.david.cgs.game.actions;

import app.war.WarManager;
import app.war.CountryTemplate;

import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class SelectCountryAction extends InputAction {
    public int colorKey;

    public SelectCountryAction() {}

    @Override
    public String describe() {
        // Hex formatting: colorKey 0xFF0000 prints as "ff0000", and a negative int prints as its
        // eight-digit two's-complement form.
        return "SelectCountry(colorKey=" + Integer.toHexString(colorKey) + ")";
    }

    @Override
    public void execute(GameManager gm) {
        WarManager world = gm.world;
        if (world == null) return;
        CountryTemplate ct = world.getNation(colorKey);
        if (ct == null) return;
        
        if (gm.clientMode) {
            // A rejected claim returns before the final log, so only the rejection message is
            // written.
            if (world.humanColors.contains(colorKey)) {
                ScenarioHost.log.log("InputAction", "SelectCountryAction rejected: " + ct.key + " is already taken!");
                return;
            }
            // Registering the player and then the colour means the next claim of the same key is
            // rejected by the check above.
            gm.registerHumanPlayer(ct.key);
            world.registerHumanColor(colorKey);
            ScenarioHost.log.log("InputAction", "Registered MP player: " + ct.key + " (playerId=" + playerId + ", colorKey=#" + Integer.toHexString(colorKey) + ")");
        } else {
            gm.selectCountry(ct.key);
        }
        ScenarioHost.log.log("InputAction", describe());
    }

    public SelectCountryAction(int playerId, int colorKey) {
        this.playerId = playerId;
        this.colorKey = colorKey;
    }
}
