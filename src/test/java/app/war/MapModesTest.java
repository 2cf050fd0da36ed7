package app.war;

import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In a started game: the map-mode buttons of the map tab switch ModeManager's mode, which
 * the territory renderer colours by, and the overlay buttons of the political map switch its layers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapModesTest {

    /** The player-focus button of the map tab switches the map mode, and the territories are recoloured for it. */
    @Test
    public void mapModeButtonRecoloursTheTerritories() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(8);
        host.frames(2);
        TerritoryRenderer renderer = screen.territoryRenderer;
        int[] before = renderer.regionColors.clone();
        int signature = renderer.lastRegionFlag;

        MenuScreen menu = (MenuScreen) screen.menuScreen;
        assertTrue(menu.overlayButtonJ.visible && menu.overlayPlate.visible);
        app.widget.Widget focus = menu.modeButtons.get(6);
        assertTrue(focus.visible);
        host.tap(focus.posX + focus.width / 2, focus.posY + focus.height / 2);
        assertEquals(ModeManager.GameMode.PLAYER_ONLY, ModeManager.getInstance().mode);
        assertFalse("political overlays only in the political mode", menu.overlayButtonJ.visible || menu.overlayPlate.visible);
        host.frames(2);
        assertTrue(renderer.lastRegionFlag != signature);
        assertFalse("palette recoloured", Arrays.equals(before, renderer.regionColors));
    }

    /** The cinematic button switches to the cinematic mode; the menu bar, still shown there, brings the political map back through its map tab. */
    @Test
    public void cinematicModeIsLeftThroughTheMapTab() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(8);
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        app.widget.Widget cinematic = menu.modeButtons.get(5);
        host.tap(cinematic.posX + cinematic.width / 2, cinematic.posY + cinematic.height / 2);
        assertEquals(ModeManager.GameMode.CINEMATIC, ModeManager.getInstance().mode);

        app.widget.Widget mapTab = menu.tabButtons.get(0);
        host.tap(mapTab.posX + mapTab.width / 2, mapTab.posY + mapTab.height / 2);
        assertEquals(ModeManager.GameMode.POLITICAL, ModeManager.getInstance().mode);
    }

    /** An overlay button of the political map switches its layer off in ModeManager and greys itself; a second tap turns it back on. */
    @Test
    public void overlayButtonSwitchesItsLayer() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(8);
        ModeManager modes = ModeManager.getInstance();
        modes.overlayFlagJ = false;
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        host.frames(2);
        assertTrue(menu.overlayButtonJ.visible);

        InGameTest.tap(host, menu.overlayButtonJ);
        assertTrue(modes.overlayFlagJ);
        assertTrue(menu.overlayButtonJ.grayscale);
        InGameTest.tap(host, menu.overlayButtonJ);
        assertFalse(modes.overlayFlagJ);
        assertFalse(menu.overlayButtonJ.grayscale);
    }
}
