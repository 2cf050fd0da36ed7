/*
 * Toggles the pause state of one player clicker timer chosen by clickerType (0 gold, 1 diplomatic,
 * 2 military), then sets the title of the matching entry in buttons to "hidden". Pausing freezes
 * the time left into that type's paused-remaining field. Resuming rebuilds the active end time as
 * now plus that stored value, so time spent paused is not consumed.
 */
package ru.nortarex.david.cgs.menus;

import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;

public final class ClickerPauseAction implements Runnable {
    public final int clickerType;
    /**
     * Indexed by clickerType, so the array must hold an entry at that index or run throws.
     */
    public final LabeledButton[] buttons;

    public ClickerPauseAction(int clickerType, LabeledButton[] buttons) {
        this.clickerType = clickerType;
        this.buttons = buttons;
    }

    @Override
    public void run() {
        GameManager gm = GameManager.getInstance();
        if (gm == null) return;
        Country ls = gm.playerCountry;
        if (ls == null) return;

        long now = System.currentTimeMillis();

        // Pausing only applies while the clicker is still running; a paused clicker can always resume
        long activeEnd = (clickerType == 1) ? ls.diploClickerActiveEnd : (clickerType == 2) ? ls.milClickerActiveEnd : ls.autoclickerActiveEnd;
        boolean paused = (clickerType == 1) ? ls.isDiploClickerPaused : (clickerType == 2) ? ls.isMilClickerPaused : ls.isAutoclickerPaused;

        // A running timer that has already ended is not toggled, but the title below is still set.
        if (activeEnd > now || paused) {
            if (clickerType == 0) {
                // Example: pausing at now = 10000 with an end of 25000 stores 15000; resuming
                // later at 40000 sets the end to 55000.
                ls.isAutoclickerPaused = !ls.isAutoclickerPaused;
                if (ls.isAutoclickerPaused) ls.autoclickerPausedRemainingMs = ls.autoclickerActiveEnd - now;
                else ls.autoclickerActiveEnd = now + ls.autoclickerPausedRemainingMs;
            } else if (clickerType == 1) {
                ls.isDiploClickerPaused = !ls.isDiploClickerPaused;
                if (ls.isDiploClickerPaused) ls.diploClickerPausedRemainingMs = ls.diploClickerActiveEnd - now;
                else ls.diploClickerActiveEnd = now + ls.diploClickerPausedRemainingMs;
            } else if (clickerType == 2) {
                ls.isMilClickerPaused = !ls.isMilClickerPaused;
                if (ls.isMilClickerPaused) ls.milClickerPausedRemainingMs = ls.milClickerActiveEnd - now;
                else { ls.milClickerActiveEnd = now + ls.milClickerPausedRemainingMs; ls.milClickerExpiredNotified = false; }
            }
        }

        // When this entry is an ExpandingClickerPanel, any title other than "expanded" makes it
        // slide back out on its next draws.
        buttons[clickerType].title = "hidden";
    }
}
