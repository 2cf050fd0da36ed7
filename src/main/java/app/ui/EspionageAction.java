/*
 * Starts or stops espionage against the country a DiplomacyPanel is viewing. Starting costs more
 * diplomacy points for stronger countries and plays a denied sound when the player can't afford
 * it.
 */
package app.ui;

import game.country.TutorialStep;
import game.country.Country;
import game.country.GameManager;
import game.country.TutorialManager;
import app.audio.SoundManager;

public final class EspionageAction implements Runnable {
    public final DiplomacyPanel diplomacyPanel;
    public EspionageAction(DiplomacyPanel panel) { this.diplomacyPanel = panel; }
    @Override
    public final void run() {
        // The click is reported before the selection check, so the tutorial sees it even when
        // nothing else happens.
        TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "dip_espionage");
        DiplomacyPanel panel = diplomacyPanel;
        if (panel.selectedCountry == null || panel.viewedCountry == null) return;
        GameManager gm = GameManager.getInstance();
        boolean wasActive = panel.espionageActive;
        Country localPlayer = gm.playerCountry;
        // The cost grows with strength: 2350 gives 2350 / 100 + 5 = 28, and a negative strength
        // clamps to 0, which gives the minimum of 5.
        int totalStrength = Math.max(0, panel.viewedCountry.calculateTotalStrength()), cost = totalStrength / 100 + 5;
        // Turning espionage off is never blocked; turning it on needs the points unless
        // gm.hostOnly is set.
        if (wasActive || localPlayer.getDiplomacyPoints() >= cost || gm.hostOnly) {
            // When starting, the chosen country's key is recorded and intelProgress is zeroed
            // after the panel state is reset.
            if (!wasActive) { panel.resetDiplomacyState(); panel.espionageActive = true; panel.lastCountryId = panel.selectedCountry.key; panel.intelProgress = 0; }
            else panel.resetDiplomacyState();
            if (panel.actionListener != null) panel.actionListener.run();
            panel.refreshButtons(); panel.layoutPanel();
        } else SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
    }
}
