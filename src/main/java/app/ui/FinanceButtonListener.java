/*
 * Handles the finance button of the diplomacy panel: it reports the click to the tutorial, then
 * pays gold to gain influence with the selected country. It refuses with a message and a denied
 * sound when the countries are at war or the player has less gold than getFinanceCost. Otherwise
 * it builds a FinanceAction with the cost and the computed gain and sends or executes it like the
 * panel's other actions.
 */
package app.ui;

import app.audio.SoundManager;
import game.country.TutorialStep;
import game.country.EpochState;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.TutorialManager;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.actions.FinanceAction;

public final class FinanceButtonListener implements Runnable {

  public final DiplomacyPanel diplomacy;

  public FinanceButtonListener(DiplomacyPanel diplomacy) {
    this.diplomacy = diplomacy;
  }

  @Override
  public final void run() {
    // The tutorial hears about the click before any check, so it counts even when nothing is
    // financed or no country is selected.
    TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "dip_finance");
    if (diplomacy.viewedCountry == null || diplomacy.selectedCountry == null)
      return;

    GameManager gmF = GameManager.getInstance();
    if (gmF.world.isAtWar(diplomacy.playerCountryId, diplomacy.selectedCountry.id)) {
      diplomacy.showMessage(LanguageManager.getString("dip_war_status"), Color.RED);
      SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
      return;
    }

    long cost = diplomacy.getFinanceCost();
    if (gmF.playerCountry.getGold() < cost) {
      diplomacy.showMessage(LanguageManager.getString("dip_msg_no_gold"), Color.RED);
      SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
      return;
    }
    // Financing yields less influence for stronger targets:
    // Strength 15 -> net gain 7
    // Strength 75 -> net gain 3
    // Strength 240 -> net gain 1
    int strength = diplomacy.viewedCountry.calculateTotalStrength();
    // Integer division rounds strength down in steps of 15, e.g. 44 / 15 = 2 gives 6; from 105
    // upward the gain stays at the floor of 1.
    float netGain = Math.max(1, 8 - (strength / 15));
    // The gain is scaled and then truncated, e.g. 7 at a multiplier of 1.5 gives 10.
    int infGain = (int) (netGain * EpochState.getInstance().getSpeedMultiplier());
    FinanceAction fac = new FinanceAction(0, diplomacy.selectedCountry.key, cost, infGain);
    if (diplomacy.actionSender != null)
      diplomacy.actionSender.send(fac);
    else
      fac.execute(gmF);
    SoundManager.getInstance().play(SoundManager.SoundType.COINS);
    diplomacy.showMessage(LanguageManager.formatString("dip_msg_financed", infGain), Color.GREEN);
    diplomacy.refreshButtons();
  }
}
