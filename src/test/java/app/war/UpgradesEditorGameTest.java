package app.war;

import game.country.Country;
import game.country.GameManager;
import game.country.GameSettings;
import game.country.LanguageManager;

import host.GameHost;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An upgrade's base cost (common or one country's) or a country's starting level, changed
 * in the upgrades editor of a clone of scenarios/1936 and saved, is what a game started on that
 * scenario uses.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradesEditorGameTest {
    private static final int ENTER = 66;
    private static final int DEL = 67;

    @Before
    public void freshSingletons() {
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    /** What an upgrade costs at level 0 for its base cost, by the game's rule for a country with this discount. */
    private static long levelZeroCost(int baseCost, float discount) {
        return Math.max(baseCost, (long) (Math.pow(1.0, 0) * ((0.3 * 0 + 1.0) * baseCost) * discount * 1.15 * 1.3 * 1.3 * 1.2));
    }

    /** Loads the scenario of the editor's entry as New Game does and waits for the game screen. */
    static void play(GameHost host, ScenarioData entry) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        String folder = entry.folder.endsWith("/") ? entry.folder : entry.folder + "/";
        game.showScreen(new LoadingScreen(game, folder, null));
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
    }

    static UpgradesEditorScreen openEditor(GameHost host, EditorSelectScreen list) {
        host.tap(list.upgradesButtonX + list.upgradesButtonWidth / 2, list.upgradesButtonY + list.upgradesButtonHeight / 2);
        host.frames(2);
        return (UpgradesEditorScreen) host.screen();
    }

    /** Opens an upgrade row and taps its button at index (the row's buttons fill columns of at least 190 dp). */
    static void tapRowButton(GameHost host, UpgradesEditorScreen editor, int row, int index) {
        int top = editor.rowYOffset(row, editor.leftPanelY) - (int) editor.scrollOffset;
        if (editor.selectedUpgradeRow != row) host.tap(editor.leftPanelX + editor.leftPanelW / 4, top + editor.rowHeight / 2);
        assertEquals(row, editor.selectedUpgradeRow);
        int gap = Ui.dp(6), h = Ui.dp(36);
        int cols = Math.max(1, Math.min(4, (editor.leftPanelW - 2 * gap) / Ui.dp(190)));
        int w = (editor.leftPanelW - 2 * gap - (cols - 1) * gap) / cols;
        int x = editor.leftPanelX + gap + (index % cols) * (w + gap);
        int y = top + editor.rowHeight + gap + (index / cols) * (h + gap);
        host.tap(x + w / 2, y + h / 2);
    }

    /** Base cost of an upgrade typed over and saved: a game on the scenario prices the upgrade from it. */
    @Test
    public void changedUpgradeCostIsWhatTheUpgradeCostsInAGame() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = openEditor(host, list);
        String id = "clickpower";
        int oldCost = editor.findUpgrade(id).baseCost;
        tapRowButton(host, editor, editor.upgradeNames.indexOf(id), 0); // Base cost
        for (int i = 0; i < String.valueOf(oldCost).length(); i++) host.key(DEL);
        for (int key : new int[] {9, 7, 7, 7, 7}) host.key(key); // "20000"
        host.key(ENTER);
        host.frames(2);
        assertEquals(20000, editor.findUpgrade(id).baseCost);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);

        double growth = editor.findUpgrade(id).growthRate;

        play(host, list.selectedEntry);
        assertEquals(20000, GameManager.getInstance().techTree.upgrades.get(id).baseCost);
        // Start as the country in the middle, then buy the upgrade in the economy menu.
        GameScreen screen = (GameScreen) host.screen();
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        InGameTest.tap(host, screen.mapView.playButton);
        host.frames(2);
        Country player = GameManager.getInstance().playerCountry;
        player.gold = 1_000_000_000L;
        GameManager.getInstance().gameSpeed = 0; // no income while buying
        host.key(10); // economy: opens the upgrades menu
        CGSUpgradesMenu menu = screen.upgradesMenu;
        long end = System.nanoTime() + 5_000_000_000L;
        while (!menu.open && System.nanoTime() < end) host.run(0.05f);
        CGSUpgradesMenu.Entry entry = null;
        for (CGSUpgradesMenu.Entry e : menu.entries) if (id.equals(e.key) && e.buyButton.visible) entry = e;
        assertNotNull("a Buy button for " + id, entry);
        int level = player.getUpgradeLevel(id);
        long gold = player.gold;
        InGameTest.tap(host, entry.buyButton);
        host.frames(2);
        assertEquals(level + 1, player.getUpgradeLevel(id));
        // The price of the next level by the game's rule, from the base cost set in the editor.
        int l = level - 1;
        long price = Math.max(20000, (long) (Math.pow((growth - 1.0) * 0.85 + 1.0, l) * ((0.3 * l + 1.0) * 20000)
                * player.getUpgradeCostDiscount() * 1.15 * 1.3 * 1.3 * 1.2));
        assertEquals(price, gold - player.gold);
    }

    /** A country chosen in the editor, its starting level of an upgrade typed and saved: that country starts the game with it. */
    @Test
    public void startingUpgradeOfACountryIsItsLevelInAGame() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = openEditor(host, list);
        host.tap(editor.selectCountryX + editor.selectCountryW / 2, editor.selectCountryY + editor.selectCountryH / 2);
        assertTrue(editor.countryDialogOpen);
        host.tap(editor.countryListX + editor.countryListW / 2, editor.countryListY + Ui.dp(40) + Ui.dp(20));
        String tag = editor.countryEntries.get(1).id;
        assertEquals(tag, editor.targetCountry);

        String id = "clickpower";
        tapRowButton(host, editor, editor.upgradeNames.indexOf(id), 7); // Starting level, shown for a chosen country
        host.key(DEL);
        host.key(11); // "4"
        host.key(ENTER);
        host.frames(2);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);

        play(host, list.selectedEntry);
        Country country = null;
        for (Country c : GameManager.getInstance().getCountries().values()) if (tag.equalsIgnoreCase(c.getTag())) country = c;
        assertEquals(4, country.getUpgradeLevel(id));
        for (Country c : GameManager.getInstance().getCountries().values()) {
            if (c != country) assertNotEquals(4, c.getUpgradeLevel(id));
        }
    }

    /** A country chosen, then an upgrade's base cost typed: saved as that country's own cost, the other countries keep the common one. */
    @Test
    public void costChangedForOneCountryOnlyPricesItsUpgrade() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = openEditor(host, list);
        host.tap(editor.selectCountryX + editor.selectCountryW / 2, editor.selectCountryY + editor.selectCountryH / 2);
        host.tap(editor.countryListX + editor.countryListW / 2, editor.countryListY + Ui.dp(40) + Ui.dp(20));
        String tag = editor.targetCountry;
        assertEquals(editor.countryEntries.get(1).id, tag);

        String id = "clickpower";
        int common = editor.upgradesConfig.upgrades.get(id).baseCost;
        tapRowButton(host, editor, editor.upgradeNames.indexOf(id), 0); // Base cost
        for (int i = 0; i < String.valueOf(common).length(); i++) host.key(DEL);
        for (int key : new int[] {9, 7, 7, 7, 7}) host.key(key); // "20000"
        host.key(ENTER);
        host.frames(2);
        assertEquals(common, editor.upgradesConfig.upgrades.get(id).baseCost);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);

        play(host, list.selectedEntry);
        for (Country c : GameManager.getInstance().getCountries().values()) {
            int base = tag.equalsIgnoreCase(c.getTag()) ? 20000 : common;
            assertEquals(c.getName(), levelZeroCost(base, c.getUpgradeCostDiscount()), c.getUpgradeCostForLevel(id, 0));
        }
    }

    /** A cost change saved (Save returns to the list), the editor opened again, Revert and OK: the old config is back, and the game prices the upgrade from it. */
    @Test
    public void revertRestoresTheConfigTheGameUses() {
        GameHost host = GameHost.start();
        EditorSelectScreen list = EditorsTest.cloneScenario(host);
        UpgradesEditorScreen editor = openEditor(host, list);
        String id = "clickpower";
        int oldCost = editor.findUpgrade(id).baseCost;
        tapRowButton(host, editor, editor.upgradeNames.indexOf(id), 0); // Base cost
        host.key(DEL);
        host.key(ENTER);
        host.frames(2);
        host.tap(editor.saveX + editor.saveW / 2, editor.saveY + editor.saveH / 2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof EditorSelectScreen);

        editor = openEditor(host, list);
        assertEquals(oldCost / 10, editor.findUpgrade(id).baseCost);
        host.tap(editor.revertX + editor.revertW / 2, editor.revertY + editor.revertH / 2);
        host.run(0.4f);
        assertTrue("asked to revert", editor.confirmDialogs.active);
        host.tap(editor.confirmDialogs.okX + editor.confirmDialogs.okW / 2, editor.confirmDialogs.okY + editor.confirmDialogs.okH / 2);
        host.frames(2);
        assertEquals(oldCost, editor.findUpgrade(id).baseCost);

        play(host, list.selectedEntry);
        Country country = GameManager.getInstance().getCountries().values().iterator().next();
        assertEquals(oldCost, GameManager.getInstance().techTree.upgrades.get(id).baseCost);
        assertEquals(levelZeroCost(oldCost, country.getUpgradeCostDiscount()), country.getUpgradeCostForLevel(id, 0));
    }
}
