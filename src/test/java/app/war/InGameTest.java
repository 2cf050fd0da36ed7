package app.war;

import app.ui.CountrySelectPanel;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;
import game.country.Technology;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * In a started game: a map click that earns gold, buying a building in the
 * upgrades menu, queueing research in the tech tree, and the map-mode keys and speed buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class InGameTest {
    private static final String SCENARIO = "scenarios/1936/";

    /** Keys 1-4 switch ModeManager's map mode, Space pauses, a speed button of the menu bar sets the speed. */
    @Test
    public void modeKeysAndSpeedButtonsChangeModeAndSpeed() {
        GameHost host = GameHost.start();
        GameScreen screen = started(host);
        GameManager gm = GameManager.getInstance();

        host.key(10); // 3
        assertEquals(ModeManager.GameMode.ECONOMY, ModeManager.getInstance().mode);
        assertTrue("upgrades menu opened", screen.upgradesMenu.visible);
        host.key(11); // 4
        assertEquals(ModeManager.GameMode.MILITARY, ModeManager.getInstance().mode);
        host.key(8); // 1
        assertEquals(ModeManager.GameMode.POLITICAL, ModeManager.getInstance().mode);

        MenuScreen.MenuItem eight = ((MenuScreen) screen.menuScreen).gameMenu.items.get(4);
        tap(host, eight);
        assertEquals(8, gm.gameSpeed);
        host.key(62); // Space
        assertEquals(0, gm.gameSpeed);
        host.key(62);
        assertEquals(8, gm.gameSpeed);
    }

    /** In map mode a tap on the player's own country queues a ManualClickAction that the manager applies. */
    @Test
    public void tapOnOwnCountryEarnsGold() {
        GameHost host = GameHost.start();
        started(host);
        GameManager gm = GameManager.getInstance();
        host.key(8); // map mode
        long gold = gm.playerCountry.gold;
        ShadowLog.reset();
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        host.frames(2);
        assertTrue("click applied", logged("ManualClick(cheat=false)"));
        assertTrue("gold " + gold + " -> " + gm.playerCountry.gold, gm.playerCountry.gold > gold);
    }

    /** Buy on a row of the upgrades menu raises that building's level by one and takes its cost in gold. */
    @Test
    public void buyingABuildingRaisesItsLevelAndCostsGold() {
        GameHost host = GameHost.start();
        GameScreen screen = started(host);
        Country player = GameManager.getInstance().playerCountry;
        player.gold = 1_000_000_000L;
        host.key(10); // economy: opens the buildings list
        CGSUpgradesMenu menu = screen.upgradesMenu;
        settle(host, menu);
        CGSUpgradesMenu.Entry entry = null;
        for (CGSUpgradesMenu.Entry e : menu.entries) {
            if (e.type != null && e.buyButton.visible && e.done) { entry = e; break; }
        }
        assertNotNull("a building to buy", entry);
        int level = player.getUpgradeLevel(entry.key);
        GameManager.getInstance().gameSpeed = 0; // no income while buying
        long gold = player.gold;

        tap(host, entry.buyButton);
        host.frames(2);
        assertEquals(entry.key, level + 1, player.getUpgradeLevel(entry.key));
        assertTrue("gold " + gold + " -> " + player.gold, player.gold < gold);
    }

    /** The pause button of a built-in line (the iron mine) stops its output while the game runs; tapped again it produces again. */
    @Test
    public void pausingTheIronMineStopsItsOutput() {
        GameHost host = GameHost.start();
        GameScreen screen = started(host);
        Country player = GameManager.getInstance().playerCountry;
        player.ironMineLevel = Math.max(1, player.ironMineLevel);
        player.baseIronIncome = 1000;
        host.key(10); // economy: opens the buildings list
        CGSUpgradesMenu menu = screen.upgradesMenu;
        settle(host, menu);
        CGSUpgradesMenu.Entry mine = null;
        for (CGSUpgradesMenu.Entry e : menu.entries) if ("ironmine".equals(e.key)) mine = e;
        assertNotNull("iron mine row", mine);
        assertNotNull("pause button", mine.pauseButton);
        int listX = menu.posX + menu.width / 2;
        for (int i = 0; i < 10 && !mine.pauseButton.visible; i++) host.drag(listX, menu.posY + menu.height - 60, listX, menu.posY + menu.height - 260, 5);
        assertTrue("pause button on screen", mine.pauseButton.visible);
        GameManager.getInstance().gameSpeed = 8;

        tap(host, mine.pauseButton);
        host.frames(2);
        assertTrue(player.isProductionPaused("ironmine"));
        long iron = player.iron;
        int day = GameManager.getInstance().gameDays;
        host.run(1.5f);
        assertTrue("days pass", GameManager.getInstance().gameDays > day);
        assertEquals("no iron while paused", iron, player.iron);

        tap(host, mine.pauseButton);
        host.frames(2);
        host.run(1.5f);
        assertTrue("iron again: " + iron + " -> " + player.iron, player.iron > iron);
    }

    /** In the tech tree, selecting an open technology and pressing Research queues it for the player. */
    @Test
    public void researchButtonQueuesTheSelectedTechnology() {
        GameHost host = GameHost.start();
        GameScreen screen = started(host);
        Country player = GameManager.getInstance().playerCountry;
        host.key(10);
        CGSUpgradesMenu menu = screen.upgradesMenu;
        settle(host, menu);
        tap(host, menu.treeButton);
        assertEquals(CGSUpgradesMenu.Tab.TECH_TREE, menu.currentTab);
        settle(host, menu);

        Technology tech = null;
        for (Technology t : CGSUpgradesMenu.technologies()) {
            if (CGSUpgradesMenu.canResearch(t, player)) { tech = t; break; }
        }
        assertNotNull("an open technology", tech);
        // the tree shows one epoch at a time: the technology's epoch is chosen on its tile
        com.badlogic.gdx.math.Rectangle epoch = menu.epochTabs[tech.epoch];
        host.tap((int) (epoch.x + epoch.width / 2), (int) (epoch.y + epoch.height / 2));
        assertEquals(tech.epoch, menu.selectedEpoch);
        // drag the tree until the node sits in the middle of the tree pane, then tap it
        int paneX = (menu.posX + menu.posX + menu.width - menu.treeWidth()) / 2;
        int paneY = menu.posY + menu.height / 2;
        for (int i = 0; i < 10; i++) {
            CGSUpgradesMenu.NodePoint p = menu.nodePosition(tech, menu.treeCenterX(), menu.treeCenterY(), menu.zoom);
            int dx = Math.max(-200, Math.min(200, paneX - (int) p.x));
            int dy = Math.max(-150, Math.min(150, paneY - (int) p.y));
            if (Math.abs(dx) < 10 && Math.abs(dy) < 10) break;
            host.drag(paneX - dx / 2, paneY - dy / 2, paneX - dx / 2 + dx, paneY - dy / 2 + dy, 5);
        }
        CGSUpgradesMenu.NodePoint p = menu.nodePosition(tech, menu.treeCenterX(), menu.treeCenterY(), menu.zoom);
        host.tap((int) p.x, (int) p.y);
        assertEquals(tech, menu.selectedTech);
        assertFalse(player.researchQueue != null && player.researchQueue.contains(tech.id));

        tap(host, menu.researchButton);
        host.frames(2);
        assertTrue(String.valueOf(player.researchQueue), player.researchQueue.contains(tech.id) || player.hasTech(tech.id));
        // the research panel shows the technology at the head of the queue
        if (!player.researchQueue.isEmpty()) {
            Technology head = Technology.getById(player.researchQueue.get(0));
            assertEquals(game.country.LanguageManager.getString(head.nameKey), screen.checkBox.nameLabel.label);
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Frames until the menu has slid into place and takes taps. */
    private static void settle(GameHost host, CGSUpgradesMenu menu) {
        long end = System.nanoTime() + 5_000_000_000L;
        host.frames(2);
        while (!menu.open && System.nanoTime() < end) host.run(0.05f);
        assertTrue("menu open", menu.open);
    }

    static void tap(GameHost host, LabeledButton button) {
        host.tap(button.posX + button.width / 2, button.posY + button.height / 2);
    }

    /** A game started as the player does it: the scenario loaded, the country in the middle chosen, Play. */
    public static GameScreen started(GameHost host) {
        return started(host, null);
    }

    /** The screen point of the country nearest the middle, where the setup panel leaves the map free. */
    private static int[] nearCenter(GameScreen screen, String country) {
        int id = screen.mapData.findCountryId(country);
        int[] best = null;
        for (int y = 0; y < GameHost.HEIGHT; y += 8) {
            for (int x = 0; x < GameHost.WIDTH; x += 8) {
                com.badlogic.gdx.math.Vector3 p = screen.drawPaintLayer(x, y);
                if (screen.mapData.countryIndexAt((int) p.x, (int) (screen.bounds.height - p.y)) != id) continue;
                if (best == null || Math.hypot(x - GameHost.WIDTH / 2, y - GameHost.HEIGHT / 2)
                        < Math.hypot(best[0] - GameHost.WIDTH / 2, best[1] - GameHost.HEIGHT / 2)) best = new int[] {x, y};
            }
        }
        assertNotNull(country + " on screen", best);
        return best;
    }

    /** The same with the given country chosen on the map (null: the one in the middle). */
    static GameScreen started(GameHost host, String country) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        ModeManager.getInstance().setMode(ModeManager.GameMode.POLITICAL);
        game.showScreen(new LoadingScreen(game, SCENARIO, null));
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
        GameScreen screen = (GameScreen) host.screen();
        CountrySelectPanel setup = screen.mapView;
        int[] at = country == null ? new int[] {GameHost.WIDTH / 2, GameHost.HEIGHT / 2} : nearCenter(screen, country);
        host.tap(at[0], at[1]);
        tap(host, setup.playButton);
        host.frames(2);
        assertNotNull(GameManager.getInstance().playerCountry);
        if (country != null) assertEquals(country, GameManager.getInstance().playerCountry.getName());
        assertFalse("playing", screen.autoSelectCountry);
        if (GameManager.getInstance().gameSpeed == 0) GameManager.getInstance().gameSpeed = 1;
        return screen;
    }
}
