/*
 * Checks and declares a war from the attacker color on the target color. It pays with a casus
 * belli if the source country has one and with diplomacy points otherwise, and it refunds the
 * payment when WarManager refuses the war. The outcome is left in success and a localized
 * resultMessage for the caller to read after execute. The checks run in a fixed order and return
 * early, so payment is taken only after every rule passes.
 */
package ru.nortarex.david.cgs.game.actions;

import app.war.CellInfo;
import app.war.WarManager;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import app.audio.Statistics;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class DeclareWarAction extends InputAction {
    public int playerColorKey;
    public int targetColorKey;

    /** Result of the last execute() */
    public transient boolean success;
    /**
     * These fields are transient, so Java serialization of the action skips them.
     */
    public transient String  resultMessage;

    public DeclareWarAction() {}

    public DeclareWarAction(int playerId, int playerColorKey, int targetColorKey) {
        this.playerId         = playerId;
        this.playerColorKey   = playerColorKey;
        this.targetColorKey   = targetColorKey;
    }

    @Override
    public String describe() {
        return "DeclareWar(attacker=" + Integer.toHexString(playerColorKey) +
               " defender=" + Integer.toHexString(targetColorKey) + ")";
    }   

    @Override
    public void execute(GameManager gameState) {
        WarManager w = gameState.world;
        // Early returns skip the log line at the end; only calls that reach declareWar are logged.
        if (w == null) {
            success       = false;
            resultMessage = LanguageManager.getString("action_no_warmgr");
            return;
        }
        if (playerColorKey == targetColorKey) {
            success       = false;
            resultMessage = LanguageManager.getString("action_war_self");
            return;
        }
        if (w.isActiveAt(playerColorKey, targetColorKey)) {
            success       = false;
            resultMessage = LanguageManager.getString("action_already_war");
            return;
        }

        // getNation resolves the target color, and its key is what the alliance check compares.
        CellInfo targetInfo = w.getNation(targetColorKey);
        if (targetInfo == null) {
            success       = false;
            resultMessage = LanguageManager.getString("action_unknown_target");
            return;
        }

        // Block declaring war on alliance members
        Country srcCountry = resolveSourceCountry(gameState);
        // A missing source country reuses the unknown-target message.
        if (srcCountry == null) {
            success       = false;
            resultMessage = LanguageManager.getString("action_unknown_target");
            return;
        }
        if (srcCountry.isInSameAlliance(targetInfo.key, gameState.countries)) {
            success       = false;
            resultMessage = LanguageManager.getString("dip_allied");
            return;
        }

        // When w.busy is set, every declaration is blocked with the map_peace_conf string.
        if (w.busy) {
            success       = false;
            resultMessage = LanguageManager.getString("map_peace_conf");
            return;
        }
        // When isRecentlyConnected returns true, the declaration is rejected with the
        // no-shared-border message.
        if (w.isRecentlyConnected(playerColorKey, targetColorKey)) {
            success       = false;
            resultMessage = LanguageManager.getString("action_no_shared_border");
            return;
        }

        boolean usedCb = false;
        // The cost is the multiplier × 100, rounded: 1.25 gives 125 points and 0.333 gives 33.
        long cost = Math.round(srcCountry.getDiplomacyCostMultiplier() * 100);

        if (srcCountry.hasCasusBelli()) {
            // Casus Belli freebie: bypass diplomacy cost
            srcCountry.consumeCasusBelli();
            // A casus belli makes the war free and skips the points check entirely.
            usedCb = true;
        } else {
            // Normal path: need diplomacy points
            if (srcCountry.getDiplomacyPoints() < cost) {
                // Points are deducted only when the balance covers the full cost; a shortfall
                // leaves the balance untouched.
                success       = false;
                resultMessage = LanguageManager.getString("action_no_cb_or_diplo");
                return;
            }
            srcCountry.addDiplomacyPoints(-cost);
        }

        // A null return from declareWar means the war was not created.
        WarManager.War newWar = w.declareWar(playerColorKey, targetColorKey, null);
        if (newWar != null) {
            success       = true;
            resultMessage = LanguageManager.getString("action_war_declared") + newWar.to.getName() + "!";
            Country activeSrcCountry = resolveSourceCountry(gameState);
            // The source is resolved again after the war, and enemiesMade is incremented and saved
            // only for the human player's country.
            if (activeSrcCountry == gameState.playerCountry) {
                Statistics stats = Statistics.load();
                stats.enemiesMade++;
                stats.save();
            }
        } else {
            // War failed — refund what was consumed
            if (usedCb) {
                // Refund CB justification progress by adding it back
                srcCountry.addJustificationProgress( 100);
            } else {
                // Exactly the deducted cost is refunded, so the balance ends where it started.
                srcCountry.addDiplomacyPoints(cost);
            }
            success       = false;
            // A refused war reports the no-shared-border message, the same one used for the
            // isRecentlyConnected rejection.
            resultMessage = LanguageManager.getString("action_no_shared_border");
        }
        ScenarioHost.log.log("InputAction", describe() + " → " + resultMessage);
    }
}
