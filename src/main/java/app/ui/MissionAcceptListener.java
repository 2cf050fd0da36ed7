/*
 * Confirmation handler that MissionEventDialog creates with the chosen card index. On confirm, it
 * writes the matching mission setup into the shared RewardGenerator for the player's country. It
 * then hides the dialog and plays a click.
 */
package app.ui;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;
import game.country.RewardGenerator;
import app.audio.SoundManager;

public final class MissionAcceptListener implements ConfirmDialog.ConfirmListener {
    public final MissionEventDialog dialog;

    public final int index;

    public MissionAcceptListener(MissionEventDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    /**
     * Cancelling changes nothing, so the mission dialog stays open for another choice.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        int finalIndex = index;
        ScenarioHost.log.log("MissionEventDialog", "acceptMission: index=" + finalIndex);
        // Maps index 0, 1 and 2 to difficulty 0, 1 and 2. Any other index falls back to 0.
        int difficulty = finalIndex == 1 ? 1 : 0;
        if (finalIndex == 2) difficulty = 2;
        RewardGenerator generator = RewardGenerator.getInstance();
        Country mainCountry = GameManager.getInstance().playerCountry;
        if (mainCountry != null) {
            generator.pending = false;
            generator.rewardType = difficulty;
            generator.fixedIncome = 5 * 365;
            if (difficulty == 0) {
                int mission = generator.lastRoll;
                generator.mode = mission;
                generator.fixedGold = 0;
                generator.fixedTerritory = 0;
                if (mission == 0) {
                    mainCountry.getGoldIncome();
                }
            } else {
                generator.getRewardValue(mainCountry);
            }
            // difficulty is at most 2, so values must hold at least three entries.
            generator.bonus = generator.values[difficulty];
        }
        // Runs even when there is no player country, so the dialog closes either way.
        dialog.visible = false;
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
    }
}
