package app.ui;

/**
 * The bottom tabs of the in-game menu bar: which of the game's main views is open. The menu bar
 * ({@code ru.nortarex.david.cgs.menus.MenuScreen}) keeps the current one and highlights its tab
 * button; callers compare the constants with {@code ==}.
 */
public enum MenuTab {
    eMAP("nav_map"),
    eDIPLOMACY("nav_diplomacy"),
    eUPGRADES("nav_upgrades"),
    eMILITARY("nav_military"),
    eTRADE("nav_trade"),
    eMENU("nav_menu");

    /** Tutorial target id of the tab button, as the tutorial steps name it. */
    public final String targetId;

    MenuTab(String targetId) {
        this.targetId = targetId;
    }
}
