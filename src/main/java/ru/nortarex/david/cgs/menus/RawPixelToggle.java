/*
 * Selects the land growth map mode, and treats a second press within 300 ms while already in that
 * mode as a switch of the raw pixel view. Each press stores its time for the next check, runs the
 * menu's optional beforeMapModeChange hook, shows a toast and refreshes the current tab.
 */
package ru.nortarex.david.cgs.menus;

import app.war.ModeManager;
import game.country.LanguageManager;

public final class RawPixelToggle implements java.lang.Runnable {
    public final MenuScreen menu;
    /**
     * Starts at 0, so the first press is never a double click.
     */
    public long lastClickTime = 0;

    public RawPixelToggle(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        ModeManager modes = ModeManager.getInstance();
        boolean wasLandGrowth = modes.mode == ModeManager.GameMode.LAND_GROWTH;
        // Read before setMode so the flag can be restored or flipped from its earlier value
        // whatever the mode switch does.
        boolean origRawPixel = modes.rawPixelEnabled;
        // A second click within 300 ms while already in growth mode toggles raw pixel view
        boolean doubleClick = now - this.lastClickTime < 300;
        if (this.menu.beforeMapModeChange != null) {
            this.menu.beforeMapModeChange.run();
        }
        modes.setMode(ModeManager.GameMode.LAND_GROWTH);
        // E.g. presses at 1000 and 1200 ms in growth mode give 200 < 300 and flip the view; the
        // same presses from another mode only switch mode.
        if (doubleClick && wasLandGrowth) {
            modes.rawPixelEnabled = !origRawPixel;
            this.menu.showToast(LanguageManager.getString(modes.rawPixelEnabled ? "toast_raw_pixel_on" : "toast_raw_pixel_off"));
        } else {
            modes.rawPixelEnabled = origRawPixel;
            this.menu.showToast(LanguageManager.getString("toast_growth_rate_map"));
        }
        this.lastClickTime = now;
        this.menu.refresh(this.menu.currentTab);
    }
}
