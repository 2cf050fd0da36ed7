/*
 * Starts one of three timed click boosters on the source country (type 0 eco, 1 diplo, 2 mil) by
 * writing wall-clock end times into the country's fields. Each type has its own active duration
 * and the same two-minute cooldown length. Any other type changes nothing but is still logged.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class BuyAutoclickerAction extends InputAction {
    public int  type;
    public long activatedAtMs;  // wall-clock timestamp
    // Per-mode cooldown
    public static final long COOLDOWN_MS = 2 * 60 * 1000L;
    // Effect active times
    public static final long ECO_DURATION_MS  = 60_000L;
    public static final long DIPLO_DURATION_MS = 45_000L;
    public static final long MIL_DURATION_MS   = 45_000L;

    public BuyAutoclickerAction() {}

    public BuyAutoclickerAction(int playerId, int type) {
        this.playerId = playerId;
        this.type     = type;
        // activatedAtMs records when the action was built; execute reads the clock again for its
        // own now.
        this.activatedAtMs = System.currentTimeMillis();
    }

    @Override
    public String describe() {
        String[] names = {"eco", "diplo", "mil"};
        return "BuyAutoclicker(type=" + (type >= 0 && type < 3 ? names[type] : type) + ")";
    }

    @Override
    public void execute(GameManager gameManager) {
        Country country = resolveSourceCountry(gameManager);
        if (country == null) return;

        long now = System.currentTimeMillis();
        switch (type) {
            case 0:
                // The purchase is rejected only while the cooldown is still running and the active
                // window has already ended. For example, after a purchase at 0 the booster is
                // active until 60 000 and cooling down until 120 000. A repeat at 30 000 is
                // accepted and restarts both times, one at 70 000 is rejected, and one at 130 000
                // is accepted.
                if (country.autoclickerCooldownEnd > now && country.autoclickerActiveEnd < now) return;
                country.autoclickerActiveEnd   = now + ECO_DURATION_MS;
                country.autoclickerCooldownEnd = now + COOLDOWN_MS;
                // The pause flag and remaining time are cleared so that no earlier pause carries
                // into the new window.
                country.isAutoclickerPaused      = false;
                country.autoclickerPausedRemainingMs = 0L;
                break;
            case 1:
                if (country.diploClickerCooldownEnd > now && country.diploClickerActiveEnd < now) return;
                country.diploClickerActiveEnd   = now + DIPLO_DURATION_MS;
                country.diploClickerCooldownEnd = now + COOLDOWN_MS;
                country.isDiploClickerPaused      = false;
                country.diploClickerPausedRemainingMs = 0L;
                break;
            case 2:
                if (country.milClickerCooldownEnd > now && country.milClickerActiveEnd < now) return;
                country.milClickerActiveEnd   = now + MIL_DURATION_MS;
                country.milClickerCooldownEnd = now + COOLDOWN_MS;
                country.isMilClickerPaused      = false;
                country.milClickerPausedRemainingMs = 0L;
                // Only the mil booster also resets its expiry-notified flag.
                country.milClickerExpiredNotified = false;
                break;
        }
        ScenarioHost.log.log("InputAction", describe());
    }
}
