/*
 * Runs one action of the ultimatum dialog, chosen by mode: 0 to 3 toggle annexation, puppet mode,
 * leaving the alliance and the gold demand, and any other value sends the ultimatum. The toggles
 * keep the demands consistent: annexation excludes puppet mode and gold, and gold also drops the
 * territory list. Each toggle that changes a flag calls refreshButtons.
 */
package app.ui;

import game.country.Country;
import game.country.GameManager;

import java.util.HashSet;

import ru.nortarex.david.cgs.game.actions.UltimatumAction;

public final class UltimatumToggleTask implements Runnable {
    public final int mode;
    public final UltimatumDialog owner;

    public UltimatumToggleTask(UltimatumDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean a = this.owner.annexed;
                this.owner.annexed = !a;
                // Only switching annexation on clears the other demands; switching it off leaves
                // them as they are.
                if (!a) {
                    this.owner.puppetMode = false;
                    this.owner.goldDemand = false;
                }
                this.owner.refreshButtons();
                break;
            }
            case 1: {
                boolean p = this.owner.puppetMode;
                this.owner.puppetMode = !p;
                // Puppet mode clears annexation but leaves the gold demand alone.
                if (!p) {
                    this.owner.annexed = false;
                }
                this.owner.refreshButtons();
                break;
            }
            case 2: {
                this.owner.leaveAlliance = !this.owner.leaveAlliance;
                this.owner.refreshButtons();
                break;
            }
            case 3: {
                GameManager gm = GameManager.getInstance();
                Country tc = gm.countries.get(this.owner.targetProvince.key);
                // Gold may only be demanded once the cooldown since the last gold ultimatum has passed
                int uDays = 730;
                // Example: on day 1000 with the last gold ultimatum on day 400, 730 - 600 = 130 >
                // 0, so the toggle is ignored; with day 200, 730 - 800 < 0, so it is allowed. An
                // unknown country is always allowed.
                if (tc == null || uDays - (gm.gameDays - tc.lastGoldUltimatumDay) <= 0) {
                    boolean g = this.owner.goldDemand;
                    this.owner.goldDemand = !g;
                    if (!g) {
                        this.owner.annexed = false;
                        this.owner.demandedTerritories.clear();
                    }
                    this.owner.refreshButtons();
                }
                break;
            }
            default: {
                // Sending needs a target and at least one demand; otherwise the dialog stays open.
                if (this.owner.targetProvince == null || !(this.owner.annexed || this.owner.puppetMode || this.owner.leaveAlliance || this.owner.goldDemand)) {
                    return;
                }
                Country player = GameManager.getInstance().playerCountry;
                // A player with fewer than 75 diplomacy points cannot send, and the dialog stays
                // open.
                if (player == null || player.diplomacyPoints < 75L) {
                    return;
                }
                boolean accepted = this.owner.getAcceptanceScore() >= 0;
                // Acceptance is fixed now from the current score, and the territories are copied
                // into a new set, or passed as null when none are chosen.
                UltimatumAction action = new UltimatumAction(0, this.owner.targetProvince.key, this.owner.annexed, this.owner.puppetMode, this.owner.leaveAlliance, this.owner.goldDemand, this.owner.armyPercent, accepted, this.owner.demandedTerritories.isEmpty() ? null : new HashSet<>(this.owner.demandedTerritories));
                // The action goes through the screen when one is set; otherwise it runs directly
                // on the game manager. Either way the dialog then closes.
                if (this.owner.screen != null) {
                    this.owner.screen.performAction(action);
                } else {
                    action.execute(GameManager.getInstance());
                }
                this.owner.setOpen(false);
                break;
            }
        }
    }
}
