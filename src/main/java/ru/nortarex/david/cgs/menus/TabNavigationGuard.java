/*
 * Wraps a tab's open action so that, during the intro tutorial in a hostOnly game, the diplomacy
 * and military tabs refuse to open unless the current tutorial step is a CLICK_UI step aimed at
 * that tab. A refused press shows a localized locked toast and plays the denied sound; every other
 * press runs the wrapped action.
 */
package ru.nortarex.david.cgs.menus;

import app.audio.SoundManager;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.TutorialManager;
import game.country.TutorialStep;
import ui.MapEditorScreen;
import app.ui.MenuTab;

public final class TabNavigationGuard implements java.lang.Runnable {
    public final MenuTab tab;
    public final java.lang.Runnable action;
    public final MenuScreen menu;

    public TabNavigationGuard(MenuScreen menu, MenuTab tab, java.lang.Runnable action) {
        this.menu = menu;
        this.tab = tab;
        this.action = action;
    }

    @Override
    public final void run() {
        MenuTab t = this.tab;
        // While the intro tutorial runs, diplomacy and military tabs only open when the current step asks for them
        if ((t == MapEditorScreen.eDIPLOMACY || t == MapEditorScreen.eMILITARY) && GameManager.getInstance() != null && GameManager.getInstance().hostOnly && !TutorialManager.getInstance().completedTutorials.contains("INTRO")) {
            TutorialStep step = TutorialManager.getInstance().currentStep();
            // No current step, a step of another type, or a target for the other tab all count as
            // refusal.
            if (!(step != null && step.type == TutorialStep.StepType.CLICK_UI && (t == MapEditorScreen.eDIPLOMACY ? "nav_diplomacy" : "nav_military").equals(step.target))) {
                this.menu.showToast(LanguageManager.getString("tut_locked_tab"));
                SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                return;
            }
        }
        // Runs for every other tab, and for these two once "INTRO" is completed or the game is not
        // hostOnly.
        this.action.run();
    }
}
