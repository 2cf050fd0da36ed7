package panels;

import app.ui.MenuTab;

/**
 * The tab constants of {@link MenuTab} under the name some callers use; it adds nothing.
 */
public final class NavTab {
    public static final MenuTab eMAP = MenuTab.eMAP;
    public static final MenuTab eDIPLOMACY = MenuTab.eDIPLOMACY;
    public static final MenuTab eUPGRADES = MenuTab.eUPGRADES;
    public static final MenuTab eMILITARY = MenuTab.eMILITARY;
    public static final MenuTab eTRADE = MenuTab.eTRADE;
    public static final MenuTab eMENU = MenuTab.eMENU;

    private NavTab() {
    }
}
