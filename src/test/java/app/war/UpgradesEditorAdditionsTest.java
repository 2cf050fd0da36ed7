package app.war;

import game.country.Country;
import game.country.GameManager;
import game.country.GameSettings;
import game.country.LanguageManager;
import game.country.TechTree;
import game.country.Technology;

import host.GameHost;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What the upgrades editor adds on a clone of scenarios/1936: a new upgrade, a production
 * entry of an upgrade, a technology's science cost; saved, a game started on the scenario has it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradesEditorAdditionsTest {
    private static final int ENTER = 66;
    private static final int DEL = 67;

    @Before
    public void freshSingletons() {
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    /** Add upgrade with a new key, saved: the game's economy menu offers it and Buy raises its level for gold. */
    @Test
    public void addedUpgradeIsBoughtInTheGame() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = UpgradesEditorGameTest.openEditor(host, list);
        host.tap(editor.addUpgradeX + editor.addUpgradeW / 2, editor.addUpgradeY + editor.addUpgradeH / 2);
        for (int key : new int[] {34, 29, 46, 41}) host.key(key); // "farm"
        host.key(ENTER);
        host.frames(2);
        assertNotNull(editor.findUpgrade("farm"));
        assertTrue(editor.upgradeNames.contains("farm"));
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);

        UpgradesEditorGameTest.play(host, list.selectedEntry);
        GameScreen screen = (GameScreen) host.screen();
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        InGameTest.tap(host, screen.mapView.playButton);
        host.frames(2);
        Country player = GameManager.getInstance().playerCountry;
        player.gold = 1_000_000_000L;
        GameManager.getInstance().gameSpeed = 0;
        host.key(10); // economy: opens the upgrades menu
        CGSUpgradesMenu menu = screen.upgradesMenu;
        long end = System.nanoTime() + 5_000_000_000L;
        while (!menu.open && System.nanoTime() < end) host.run(0.05f);
        InGameTest.tap(host, menu.categoryButtons[2]); // Projects, the category a new upgrade gets
        host.frames(2);
        CGSUpgradesMenu.Entry entry = null;
        for (CGSUpgradesMenu.Entry e : menu.entries) if ("farm".equals(e.key)) entry = e;
        assertNotNull("the new upgrade in the menu", entry);
        // Scenario upgrades come after the built-in ones: drag the list up until its row shows.
        int x = menu.posX + menu.width / 3, bottom = menu.posY + menu.height - Ui.dp(20);
        for (int i = 0; i < 10 && !entry.buyButton.visible; i++) host.drag(x, bottom, x, bottom - Ui.dp(200), 8);
        assertTrue(entry.buyButton.visible);
        long gold = player.gold;
        InGameTest.tap(host, entry.buyButton);
        host.frames(2);
        assertEquals(1, player.getUpgradeLevel("farm"));
        assertTrue("gold " + gold + " -> " + player.gold, player.gold < gold);
    }

    /** Production of an upgrade: its resource list, Add, a resource picked, the entry saved: the game's countries produce it by their level. */
    @Test
    public void addedProductionOfAnUpgradeIsProducedInAGame() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = UpgradesEditorGameTest.openEditor(host, list);
        String id = "clickpower"; // every country starts with a level of it
        UpgradesEditorGameTest.tapRowButton(host, editor, editor.upgradeNames.indexOf(id), 5); // Production
        assertTrue(editor.resourceListOpen);
        assertEquals(1, editor.resourceMode);
        host.tap(editor.addBtnX + editor.addBtnW / 2, editor.addBtnY + editor.addBtnH / 2);
        assertTrue(editor.resourcePickerOpen);
        // The first offered resource no upgrade produces yet.
        int option = -1;
        for (int i = 0; i < editor.resourceOptions.size() && option < 0; i++) {
            boolean produced = false;
            for (TechTree.Upgrade u : editor.upgradesConfig.upgrades.values()) produced |= u.production != null && u.production.containsKey(editor.resourceOptions.get(i));
            if (!produced) option = i;
        }
        assertTrue(option >= 0 && (option + 1) * Ui.dp(36) <= editor.resourcePickerH);
        String resource = editor.resourceOptions.get(option);
        host.tap(editor.resourcePickerX + editor.resourcePickerW / 2, editor.resourcePickerY + option * Ui.dp(36) + Ui.dp(18));
        assertTrue(editor.resourceEditorOpen);
        host.tap(editor.resSaveX + editor.resSaveW / 2, editor.resSaveY + editor.resSaveH / 2);
        assertEquals(Long.valueOf(10L), editor.findUpgrade(id).production.get(resource)); // a new production entry starts at 10
        host.tap(editor.closeBtnX + editor.closeBtnW / 2, editor.closeBtnY + editor.closeBtnH / 2);
        assertFalse(editor.resourceListOpen);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);

        UpgradesEditorGameTest.play(host, list.selectedEntry);
        for (Country c : GameManager.getInstance().getCountries().values()) {
            int level = c.getUpgradeLevel(id);
            assertTrue(level > 0);
            float mul = c.getProductionSpeedBonus() * c.getPassiveIncomeMultiplier();
            assertEquals(c.getName(), (long) (level * 10L * mul), c.getResourceProduction(resource));
        }
    }

    /** Technologies tab, a technology of the first epoch tapped, its science cost typed and saved: the game's technology costs that. */
    @Test
    public void changedScienceCostIsWhatTheTechnologyCostsInAGame() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = UpgradesEditorGameTest.openEditor(host, list);
        host.tap(editor.tabTechX + editor.tabTechW / 2, editor.tabTechY + editor.tabTechH / 2);
        host.frames(2);
        assertEquals(1, editor.viewMode);

        // Later technologies are hit first where nodes overlap: tap the last one of the shown epoch.
        Technology tech = null;
        for (Technology t : editor.upgradesConfig.technologies) if (t.epoch == editor.selectedEpoch) tech = t;
        UpgradesEditorScreen.Point2 at = editor.techScreenPosition(tech,
                editor.graphWidth / 2f + editor.graphX + editor.treeOffsetX, editor.graphHeight / 2f + editor.graphY + editor.treeOffsetY, editor.treeZoom);
        host.tap((int) at.x, (int) at.y);
        assertEquals(tech, editor.selectedTech);
        // Science cost, the fourth row of the detail panel.
        host.tap(editor.detailX + editor.detailWidth * 3 / 4, editor.detailY + Ui.dp(48) + 3 * Ui.dp(40) + Ui.dp(20));
        for (int i = 0; i < 10; i++) host.key(DEL);
        for (int key : new int[] {14, 14}) host.key(key); // "77"
        host.key(ENTER);
        host.frames(2);
        assertEquals(77f, tech.baseScienceCost, 0f);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);

        UpgradesEditorGameTest.play(host, list.selectedEntry);
        Technology loaded = Technology.getById(tech.id);
        assertEquals(77f, loaded.baseScienceCost, 0f);
        assertEquals(77f, Technology.getEffectiveScienceCost(loaded, null), 0f);
    }
}
