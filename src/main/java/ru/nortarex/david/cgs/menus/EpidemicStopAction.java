/*
 * When the player country has an epidemic, closes every game screen panel and reopens
 * GameScreen.defaultSkin. The panel is reset to visible, not closing, fading, collapsed or
 * dragging, with fadeTime 1, and a transition sound plays. Without an epidemic it does nothing.
 */
package ru.nortarex.david.cgs.menus;

import app.audio.SoundManager;
import app.ui.EventPanel;
import app.war.GameScreen;
import game.country.Country;
import game.country.GameManager;

public final class EpidemicStopAction implements Runnable {
    @Override
    public void run() {
        GameManager gm = GameManager.getInstance();
        if (gm == null) return;
        Country p = gm.playerCountry;
        if (p == null || !p.hasEpidemic) return;
        GameScreen ss = GameScreen.instance;
        if (ss != null) ss.hideAllPanels();
        EventPanel panel = GameScreen.defaultSkin;
        if (panel != null) {
            panel.visible = true;
            panel.closing = false;
            panel.fading = false;
            panel.collapsed = false;
            panel.dragging = false;
            panel.fadeTime = 1.0f;
            SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
        }
    }
}
