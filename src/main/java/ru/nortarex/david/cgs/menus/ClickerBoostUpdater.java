/*
 * Handles a press on one of the player country's clicker boost buttons, with clickerType choosing
 * the diplomacy, military or auto clicker. While that clicker's boost is running or paused, the
 * press flips the button's title between "expanded" and "hidden". Otherwise it hides the button
 * and opens the menu's auto clicker dialog on that clicker, with its timer and press flags reset
 * and a transition sound.
 */
package ru.nortarex.david.cgs.menus;

import app.audio.SoundManager;
import app.colorpicker.AutoClickerDialog;
import game.country.Country;
import game.country.GameManager;
import app.core.AppContext;
import app.widget.LabeledButton;
import app.widget.Widget;

public final class ClickerBoostUpdater implements java.lang.Runnable {
    public final MenuScreen menu;
    public final LabeledButton[] buttons;
    /**
     * Serves both as the index into buttons and as the dialog's selected index, so buttons needs
     * more than clickerType entries.
     */
    public final int clickerType;

    public ClickerBoostUpdater(MenuScreen menu, int clickerType, LabeledButton[] buttons) {
        this.menu = menu;
        this.clickerType = clickerType;
        this.buttons = buttons;
    }

    @Override
    public final void run() {
        GameManager gm = GameManager.getInstance();
        Country c = gm != null ? gm.playerCountry : null;
        // Without a game or a player country there is no boost state to read, so the press does
        // nothing.
        if (c == null) return;
        long now = System.currentTimeMillis();
        long end;
        int ct = this.clickerType;
        // 1 = diplomacy clicker, 2 = military clicker, otherwise the auto clicker
        end = (ct == 1) ? c.diploClickerActiveEnd : (ct == 2) ? c.milClickerActiveEnd : c.autoclickerActiveEnd;
        boolean paused = (ct == 1) ? c.isDiploClickerPaused : (ct == 2) ? c.isMilClickerPaused : c.isAutoclickerPaused;
        // A boost is live while its end time is ahead of now: with end 5000 and now 4000 the title
        // toggles, with end 4000 and now 5000 the dialog opens.
        if (end > now || paused) {
            Widget btn = this.buttons[this.clickerType];
            if (btn != null) {
                boolean isExpanded = "expanded".equals(btn.title);
                this.buttons[this.clickerType].title = isExpanded ? "hidden" : "expanded";
            }
        } else {
            Widget btn = this.buttons[this.clickerType];
            if (btn != null) btn.title = "hidden";
            AutoClickerDialog picker = this.menu.autoClickerDialog;
            if (picker != null) {
                picker.selectedIndex = this.clickerType;
                picker.active = true;
                picker.elapsed = 0.0f;
                picker.adPressed = false;
                picker.closePressed = false;
                SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
            }
        }
    }
}
