/*
 * Toggles the research panel. When the menu has an upgradesCallback that callback handles it
 * instead. Otherwise it toggles the game screen's checkBox widget, closing the other panels before
 * showing it.
 */
package ru.nortarex.david.cgs.menus;

import app.war.GameScreen;
import app.ui.UiWidget;

public final class ToggleResearchPanel implements java.lang.Runnable {
    public final MenuScreen menu;

    public ToggleResearchPanel(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        // When the callback is set, the checkBox widget is never touched.
        if (this.menu.upgradesCallback != null) {
            this.menu.upgradesCallback.run();
        } else {
            GameScreen screen = GameScreen.instance;
            if (screen != null && screen.checkBox != null) {
                UiWidget w = screen.checkBox;
                if (w.visible) {
                    w.setVisible(false);
                } else {
                    // Other panels are hidden first so the one shown stands alone; hiding it
                    // leaves them closed.
                    screen.hideAllPanels();
                    w.setVisible(true);
                }
            }
        }
    }
}
