package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;

/**
 * The in-game menu bar as the game screen builds it: the {@link MenuScreen} HUD with the open
 * actions of its tabs (map, upgrades, diplomacy, military, trade, pause menu, tech tree).
 */
public class MenuBar extends MenuScreen {
    /** The bar colour (the top of its gradient). */
    public static final Color STYLE = MenuScreen.barTop;

    public MenuBar(Runnable onMapTab, Runnable onUpgradesTab, Runnable onDiplomacyTab, Runnable onMilitaryTab,
            Runnable onTradeTab, Runnable onPauseTab, Runnable onTechTab) {
        super(onMapTab, onUpgradesTab, onDiplomacyTab, onMilitaryTab, onTradeTab, onPauseTab, onTechTab);
    }
}
