/*
 * Runnable for the diplomacy ultimatum action: always reports the click to the tutorial, then runs
 * any confirmListener only when a country is selected and the player id isn't -1.
 */
package app.ui;

import game.country.TutorialStep;
import game.country.TutorialManager;

public final class UltimatumAction2 implements Runnable {
    public final DiplomacyPanel screen;
    public UltimatumAction2(DiplomacyPanel screen){this.screen=screen;}
    @Override public final void run(){
        TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "dip_ultimatum");
        if(screen.selectedCountry==null||screen.playerCountryId==-1)return;
        if(screen.confirmListener!=null){screen.confirmListener.run();}
    }
}
