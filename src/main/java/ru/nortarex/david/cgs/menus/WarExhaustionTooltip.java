/*
 * A tooltip giving the player country's war exhaustion as a whole percentage through a localized
 * format string. It returns the stored tooltip when there is no game or no country.
 */
package ru.nortarex.david.cgs.menus;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import app.widget.LabelWidget;

import com.badlogic.gdx.graphics.Color;

public final class WarExhaustionTooltip extends LabelWidget {
    @Override
    public final String getTooltip() {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country country = manager.playerCountry;
            if (country != null) {
                // The value is truncated, not rounded: 0.357 becomes 35.
                return LanguageManager.formatString("ingame_tt_war_exhaustion", (int) (country.warExhaustion * 100.0f));
            }
        }
        return this.tooltip;
    }

    public WarExhaustionTooltip(int x, int y, int width, int height, String text, Color color) {
        super(x, y, width, height, text, color);
    }
}
