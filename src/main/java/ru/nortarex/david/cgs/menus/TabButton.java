/*
 * Draws one menu tab button, choosing its colours each frame from whether its tab is current and
 * whether the intro tutorial has locked it. TabNavigationGuard, its click action, applies the same
 * lock test, so a greyed tab is also one that refuses to open.
 */
package ru.nortarex.david.cgs.menus;

import game.country.GameManager;
import game.country.TutorialManager;
import game.country.TutorialStep;
import ui.MapEditorScreen;
import app.ui.MenuTab;
import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class TabButton extends LabeledButton {
    public final MenuTab tab;
    public final MenuScreen menu;

    public TabButton(MenuScreen menu, int x, int y, int w, int h, String label, Color fill, Color text, TabNavigationGuard action, MenuTab tab) {
        super(x, y, w, h, label, fill, text, action);
        this.menu = menu;
        this.tab = tab;
    }

    @Override
    public final void draw(SpriteBatch batch, int px, int py) {
        MenuTab t = this.tab;
        // The upgrades button also counts as active while the trade tab is shown.
        boolean active = this.menu.currentTab == t || (t == MapEditorScreen.eUPGRADES && this.menu.currentTab == MapEditorScreen.eTRADE);
        MenuTab eDIPLOMACY = MapEditorScreen.eDIPLOMACY;
        MenuTab t2 = this.tab;
        // Lock applies only to diplomacy and military, only in a hostOnly game, and only until
        // "INTRO" is among the completed tutorials.
        if ((t2 == eDIPLOMACY || t2 == MapEditorScreen.eMILITARY) && GameManager.getInstance() != null && GameManager.getInstance().hostOnly && !TutorialManager.getInstance().completedTutorials.contains("INTRO")) {
            TutorialStep step = TutorialManager.getInstance().currentStep();
            // A CLICK_UI step targeting this tab unlocks it: with target "nav_military" the
            // military tab gets normal colours while diplomacy stays grey.
            if (step == null || step.type != TutorialStep.StepType.CLICK_UI || !(t2 == MapEditorScreen.eDIPLOMACY ? "nav_diplomacy" : "nav_military").equals(step.target)) {
                // Locked tab is drawn greyed out
                this.fillColor = new Color(0.4f, 0.38f, 0.35f, 1.0f);
                this.textColor = new Color(0.6f, 0.58f, 0.55f, 1.0f);
                super.draw(batch, px, py);
                return;
            }
        }
        // Colours are reassigned on every draw, so the grey from a locked frame does not stick
        // once the tab unlocks.
        this.fillColor = active ? MenuScreen.activeFillColor : MenuScreen.inactiveFillColor;
        this.textColor = active ? MenuScreen.activeTextColor : MenuScreen.inactiveTextColor;
        super.draw(batch, px, py);
    }
}
