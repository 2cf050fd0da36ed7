/*
 * Starts or stops intelligence gathering on the country a DiplomacyPanel is viewing. It opens the
 * intel view on start, costs less than espionage, and plays a denied sound when the player lacks
 * the diplomacy points.
 */
package app.ui;

import game.country.TutorialStep;
import game.country.Country;
import game.country.GameManager;
import game.country.TutorialManager;
import app.audio.SoundManager;

public final class IntelAction implements Runnable {
    public final DiplomacyPanel diplomacyPanel;
    public IntelAction(DiplomacyPanel panel) { this.diplomacyPanel = panel; }
    @Override
    public final void run() {
        // The click is reported before the selection check, so the tutorial sees it even when
        // nothing else happens.
        TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "dip_intel");
        DiplomacyPanel panel = diplomacyPanel;
        if (panel.selectedCountry == null || panel.viewedCountry == null) return;
        GameManager gm = GameManager.getInstance();
        boolean wasActive = panel.intelActive; Country localPlayer = gm.playerCountry;
        int totalStrength = Math.max(0, panel.viewedCountry.calculateTotalStrength());
        // The cost is 80% of the espionage cost, truncated: strength 2350 gives 28 × 0.8 = 22.4,
        // so 22, and strength 0 gives 5 × 0.8 = 4.
        long cost = (long)((totalStrength / 100 + 5) * 0.8f);
        // Unlike EspionageAction there is no hostOnly bypass; only stopping an active gather or
        // having enough points proceeds.
        if (wasActive || localPlayer.getDiplomacyPoints() >= cost) {
            Runnable listener = panel.actionListener;
            if (!wasActive) {
                // Starting also sets showIntelPanel, records the chosen country's key and zeroes
                // intelProgress after the reset.
                panel.resetDiplomacyState(); panel.showIntelPanel = true; panel.intelActive = true; panel.lastCountryId = panel.selectedCountry.key; panel.intelProgress = 0;
                if (listener != null) listener.run();
            } else { panel.resetDiplomacyState(); if (listener != null) listener.run(); }
            // In both branches the buttons and layout are rebuilt after the listener runs, so they
            // show the new state.
            panel.refreshButtons(); panel.layoutPanel();
        } else SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
    }
}
