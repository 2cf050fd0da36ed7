/*
 * A tooltip showing the player's growth modifier as a percentage, followed by a description. It
 * falls back to the stored tooltip when there is no game or no country.
 */
package ru.nortarex.david.cgs.menus;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import app.widget.LabelWidget;

import com.badlogic.gdx.graphics.Color;

public final class GrowthModifierTooltip extends LabelWidget {
    @Override
    public final String getTooltip() {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country country = manager.playerCountry;
            if (country != null) {
                // The modifier is scaled and truncated: 1.25 shows as 125% and 0.999 as 99%.
                return LanguageManager.getString("growth_modifier") + ": " + ((int) (country.getGrowthModifier() * 100.0f)) + "%\n\n" + LanguageManager.getString("growth_modifier_desc");
            }
        }
        return this.tooltip;
    }

    public GrowthModifierTooltip(int x, int y, int width, int height, String text, Color color) {
        super(x, y, width, height, text, color);
    }
}
