package app.war;

import app.ui.TradePanel;
import app.util.MathUtil;
import game.country.Country;
import game.country.GameManager;
import game.country.ResourceEconomy;

import host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The trade button of the economy row opens the market; the percentages chosen there are
 * bought and sold by the auto-trade once a second, at the market's prices.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeTest {

    /** The tests freeze the simulation with ModeManager's pause; statics outlive the class. */
    @After
    public void unpause() {
        ModeManager.getInstance().paused = false;
    }

    /** Sell 50% of iron and buy with 25% of the gold in coal: one round a second, at the rules of ResourceEconomy. */
    @Test
    public void percentagesChosenInTheTradePanelAreTradedEachSecond() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        TradePanel trade = open(host, screen);
        ResourceEconomy market = ResourceEconomy.getInstance();
        // no simulation ticks (income, market refill, price drift) while the panel trades
        ModeManager.getInstance().paused = true;
        player.gold = 1_000_000L;
        player.addResourceAmount("iron", 200 - player.getResourceAmount("iron"));
        market.amounts.put("coal", 50L);
        long coal = player.getResourceAmount("coal");

        tapToggle(host, trade); // auto-trade off while choosing
        assertFalse(trade.autoTrade);
        tapPercent(host, trade, 0, false, 1); // iron: sell 50
        tapPercent(host, trade, 1, true, 0);  // coal: buy 25
        assertEquals(50, ((TradePanel.TradeEntry) trade.entries.get(0)).sellPercent);
        assertEquals(25, ((TradePanel.TradeEntry) trade.entries.get(1)).buyPercent);
        host.run(1.2f);
        assertEquals("nothing traded while off", 200, player.getResourceAmount("iron"));

        int ironPrice = market.getPrice("iron");
        int coalPrice = market.getPrice("coal");
        tapToggle(host, trade); // on: the first round a second later
        assertTrue(trade.autoTrade);
        long end = System.nanoTime() + 5_000_000_000L;
        while (player.getResourceAmount("iron") == 200 && System.nanoTime() < end) host.frame();
        // iron: 100 of 200 sold at 80% of the price; coal: the budget buys all 50 the market has
        assertEquals(100, player.getResourceAmount("iron"));
        assertEquals(coal + 50, player.getResourceAmount("coal"));
        assertEquals(0, market.getAmount("coal"));
        assertEquals(1_000_000L + 100L * (int) (ironPrice * 0.8f) - 50L * coalPrice, player.gold);

        // the next second sells half of what is left; the empty market sells no coal
        end = System.nanoTime() + 5_000_000_000L;
        while (player.getResourceAmount("iron") == 100 && System.nanoTime() < end) host.frame();
        assertEquals(50, player.getResourceAmount("iron"));
        assertEquals(coal + 50, player.getResourceAmount("coal"));
    }

    /** A paused game (Space: speed 0) trades nothing; resumed, the next round sells. */
    @Test
    public void pausedGameFreezesAutoTrade() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        TradePanel trade = open(host, screen);
        ModeManager.getInstance().paused = true; // no simulation ticks
        player.addResourceAmount("iron", 200 - player.getResourceAmount("iron"));
        host.key(62); // Space: pause
        assertEquals(0, GameManager.getInstance().gameSpeed);
        tapPercent(host, trade, 0, false, 2); // iron: sell 100
        host.run(1.5f);
        assertEquals(200, player.getResourceAmount("iron"));

        host.key(62); // resume
        host.run(1.2f);
        assertEquals(0, player.getResourceAmount("iron"));
    }

    /** The economy row's Trade button, tapped as the player does after key 3 (economy) opened the buildings. */
    static TradePanel open(GameHost host, GameScreen screen) {
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        host.key(10); // 3: economy
        host.run(0.5f);
        InGameTest.tap(host, menu.tradeButton);
        TradePanel trade = screen.buttonRow;
        assertTrue("trade panel shown", trade.visible);
        assertFalse(screen.upgradesMenu.visible);
        long end = System.nanoTime() + 5_000_000_000L;
        host.frames(2);
        while (trade.moving && System.nanoTime() < end) host.frame();
        return trade;
    }

    /** The 25/50/100 button (0, 1, 2) of a row's buy or sell line, where TradePanel.touchUp2 looks for it. */
    static void tapPercent(GameHost host, TradePanel trade, int row, boolean buy, int button) {
        int listY = trade.getListTop();
        int entryY = MathUtil.layout(110, 10, row, listY + 10) - (int) trade.scrollOffset;
        int btnW = Ui.scale(28);
        int x = trade.posX + 10 + Ui.scale(12) + Ui.scale(76) + Ui.scale(110) + Ui.scale(45);
        x = button == 0 ? x : button == 1 ? x + btnW + Ui.scale(2) : MathUtil.layout(2, btnW, 2, x);
        int y = entryY + (buy ? Ui.scale(60) : Ui.scale(80)) - Ui.scale(1);
        host.tap(x + btnW / 2, y + Ui.scale(16) / 2);
    }

    /** The auto-trade switch in the bar under the header. */
    static void tapToggle(GameHost host, TradePanel trade) {
        int autoY = Ui.scale(2) + Ui.scale(44) + trade.posY;
        int x = trade.posX + trade.width - 10 - Ui.scale(36) - Ui.scale(8);
        int y = MathUtil.alignVertical(26, Ui.scale(18), 2, autoY);
        host.tap(x + Ui.scale(18), y + Ui.scale(9));
    }
}
