package app.war;

import app.ui.CountryStatisticsPanel;
import app.ui.DiplomacyPanel;
import game.country.Country;
import game.country.GameManager;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * After some days the player opens the statistics from the diplomacy panel of their own
 * country, picks the population tab, and the chart's hover tooltip shows the values the country
 * recorded day by day.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsChartTest {

    @Test
    public void populationTabChartsTheCountrysRecordedHistory() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        gm.gameSpeed = 1;
        host.run(3.5f);
        gm.gameSpeed = 0; // no new day while the chart is read
        host.frames(2);
        assertTrue("days recorded: " + player.populationHistory.size, player.populationHistory.size >= 3);

        CountryStatisticsPanel stats = openStatistics(host, screen);
        InGameTest.tap(host, stats.populationTab);
        assertEquals(1, stats.selectedTab);

        int[] plot = plot(stats);
        assertTrue(player.populationHistory.size <= 30); // all of it in the 30-day range
        String name = player.getLocalizedName() + ":";
        assertEquals(value(player.populationHistory.peek()), tooltip(host, plot[1] - 1, plot[2], name));
        assertEquals(value(player.populationHistory.get(0)), tooltip(host, plot[0] + 1, plot[2], name));
    }

    /** The 30-day tab keeps the newest 30 days of the history, "All time" all of it. */
    @Test
    public void rangeTabsLimitTheChartedDays() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        gm.gameSpeed = 0;
        player.populationHistory.clear();
        for (int day = 0; day < 40; day++) player.populationHistory.add(500_000L + day * 1000L);
        CountryStatisticsPanel stats = openStatistics(host, screen);
        InGameTest.tap(host, stats.populationTab);
        assertEquals(0, stats.selectedRange);
        int[] plot = plot(stats);
        String name = player.getLocalizedName() + ":";
        assertEquals(value(player.populationHistory.get(10)), tooltip(host, plot[0] + 1, plot[2], name));
        InGameTest.tap(host, stats.allTimeTab);
        assertEquals(2, stats.selectedRange);
        assertEquals(value(player.populationHistory.get(0)), tooltip(host, plot[0] + 1, plot[2], name));
    }

    /** Diplomacy (key 2), a tap on the player's own country, the statistics button: the panel slides in. */
    private static CountryStatisticsPanel openStatistics(GameHost host, GameScreen screen) {
        host.key(9); // 2: diplomacy
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2); // the player's own country
        host.frames(2);
        DiplomacyPanel diplomacy = screen.dialogPanel;
        assertTrue(diplomacy.visible);
        assertEquals(GameManager.getInstance().playerCountry.getName(), diplomacy.selectedCountry.key);
        assertTrue("statistics button shown", diplomacy.scrollDownWidget.visible);
        InGameTest.tap(host, diplomacy.scrollDownWidget);
        CountryStatisticsPanel stats = screen.statisticsPanel;
        host.run(0.4f);
        assertTrue("statistics open", stats.visible && stats.open);
        assertEquals(0, stats.selectedTab);
        return stats;
    }

    /** Left, right and middle height of the chart's plot, in screen pixels. */
    private static int[] plot(CountryStatisticsPanel stats) {
        // the plot lies between the category tabs (its header takes 96 dp) and the range tabs
        int top = stats.populationTab.posY + stats.populationTab.height + Ui.scale(96);
        int bottom = stats.thirtyDaysTab.posY - Ui.scale(16);
        int y = (top + bottom) / 2;
        int left = stats.posX + Ui.scale(16) + Ui.scale(60);
        int right = stats.posX + stats.panelWidth - Ui.scale(16) - Ui.scale(12);
        return new int[] {left, right, y};
    }

    private static String value(long v) {
        return Ui.formatNumber(v).replaceAll("\\s", "");
    }

    /** Hovers the point and returns the number the tooltip gives after the country's name. */
    private static String tooltip(GameHost host, int x, int y, String name) {
        List<String> drawn = new ArrayList<>();
        BitmapFont font = Ui.font;
        Ui.font = new BitmapFont(font.getData(), font.getRegions(), font.usesIntegerPositions()) {
            @Override
            public void draw(Batch batch, GlyphLayout layout, float px, float py) {
                StringBuilder text = new StringBuilder();
                for (GlyphLayout.GlyphRun run : layout.runs) {
                    for (BitmapFont.Glyph glyph : run.glyphs) text.append((char) glyph.id);
                }
                drawn.add(text.toString().replaceAll("\\s", ""));
            }
        };
        try {
            host.tap(x, y);
            host.frames(1);
        } finally {
            Ui.font = font;
        }
        String key = name.replaceAll("\\s", "");
        for (String s : drawn) {
            if (s.startsWith(key)) return s.substring(key.length());
        }
        assertFalse("no tooltip in " + drawn, true);
        return null;
    }
}
