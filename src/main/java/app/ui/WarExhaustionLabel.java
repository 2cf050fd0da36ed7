/*
 * A progress bar whose tooltip reports the player country's war exhaustion as a whole percentage.
 * It falls back to the bar's stored tooltip when there is no game manager or no player country.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import app.widget.ProgressBar;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

public final class WarExhaustionLabel extends ProgressBar {

    public WarExhaustionLabel(int posX, int posY, int width, int height, Color borderColor, Color backgroundColor, Color fillColor) {
        super(posX, posY, width, height, borderColor, backgroundColor, fillColor);
    }

    @Override
    public final String getTooltip() {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country player = manager.playerCountry;
            if (player != null) {
                // The value is scaled by 100 and truncated toward zero; for example, 0.456 becomes
                // 45.
                int percent = (int)(player.getWarExhaustion() * 100f);
                return LanguageManager.formatString("ingame_tt_war_exhaustion", percent);
            }
        }
        return this.tooltip;
    }
}
