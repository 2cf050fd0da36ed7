/*
 * Builds its hover text on each request from the player country's full resource report, and
 * returns the widget's own stored tooltip when no game or country exists.
 */
package ru.nortarex.david.cgs.menus;

import game.country.Country;
import game.country.GameManager;

import app.widget.Widget;

public final class AllResourcesTooltipTwo extends Widget {
    @Override
    public final String getTooltip() {
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country country = manager.playerCountry;
            if (country != null) {
                return country.getAllResourcesReport();
            }
        }
        return this.tooltip;
    }

    public AllResourcesTooltipTwo(int x, int y, int width, int height, boolean interactive, boolean hasTooltip) {
        super(x, y, width, height, interactive, hasTooltip);
    }
}
