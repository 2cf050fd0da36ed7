/*
 * Opens the epidemic treatment event panel when the player country has an epidemic, after hiding
 * every other game panel.
 */
package ru.nortarex.david.cgs.menus;

import app.audio.SoundManager;
import app.ui.EventPanel;
import app.war.GameScreen;
import game.country.Country;
import game.country.GameManager;

public final class EpidemicTreatmentRunnable implements Runnable {
    @Override
    public final void run() {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country country = manager.playerCountry;
            if (country != null && country.hasEpidemic) {
                GameScreen screen = GameScreen.instance;
                if (screen != null) {
                    screen.hideAllPanels();
                }
                EventPanel panel = GameScreen.defaultSkin;
                if (panel != null) {
                    // The fade, closing and collapse flags and the fade timer are all cleared so
                    // the panel shows fully open. The transition sound plays only when the panel
                    // exists.
                    panel.visible = true;
                    panel.fading = false;
                    panel.closing = false;
                    panel.collapsed = false;
                    panel.fadeTime = 0.0f;
                    SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
                }
            }
        }
    }
}
