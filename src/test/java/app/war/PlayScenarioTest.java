package app.war;

import app.audio.Statistics;
import app.ui.CountrySelectPanel;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Pick the built-in scenario, load it into a playable map, choose a country
 * and start, then let the simulation run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScenarioTest {
    private static final String SCENARIO = "scenarios/1936/";

    /** New Game lists the scenarios found in the assets; tapping Play on the card opens its loading screen. */
    @Test
    public void newGameListsTheBuiltInScenarioAndPlayLoadsIt() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.openPanel(); // what the main menu's New Game button calls
        host.frames(3);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof ScenarioSelectScreen);
        ScenarioSelectScreen select = (ScenarioSelectScreen) host.screen();
        assertEquals(1, select.scenarios.size());
        assertEquals(SCENARIO, ((ScenarioData) select.scenarios.get(0)).folder);

        host.tap(select.playButtonX + select.cardWidth / 2, select.playButtonY + select.cardHeight / 2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof LoadingScreen);
        assertEquals(SCENARIO, ((LoadingScreen) host.screen()).basePath);
        waitWhileLoading(host); // let the loader thread finish before the test ends
    }

    /** The loading screen builds the map on its loader thread, then steps on to the game screen with the countries registered. */
    @Test
    public void loadingScreenTurnsTheScenarioIntoAPlayableMap() {
        GameHost host = GameHost.start();
        GameScreen screen = load(host);
        assertTrue("setup panel shown", screen.mapView.visible);
        assertTrue(GameManager.getInstance().getCountries().keySet().toString(),
                GameManager.getInstance().getCountries().keySet().containsAll(
                        Arrays.asList("Poland", "France", "Germany", "Italy", "Spain")));
    }

    /** The setup panel's switches read as label and state; a tap on a country selects it in the setup panel; Play makes it the player's country and starts the game. */
    @Test
    public void choosingACountryAndPressingPlayStartsTheGame() {
        GameHost host = GameHost.start();
        GameScreen screen = load(host);
        int started = Statistics.getInstance().gamesStarted;
        CountrySelectPanel setup = screen.mapView;
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        assertNotNull("a country under the tap", setup.selectedCountry);
        // the switches read as a label and its state
        assertEquals("Epidemics: " + (setup.epidemicsEnabled ? "On" : "Off"), setup.epidemicsButton.label);
        assertEquals("Observer: " + (setup.observerEnabled ? "On" : "Off"), setup.observerButton.label);
        assertEquals("Disable AI: " + (setup.aiDisabled ? "On" : "Off"), setup.aiButton.label);

        pressPlay(host, setup);
        assertSame(screen, host.screen());
        assertFalse("setup panel closed", setup.visible);
        Country player = GameManager.getInstance().playerCountry;
        assertNotNull(player);
        assertSame(GameManager.getInstance().getCountries().get(setup.selectedCountry.key), player);
        assertEquals(started + 1, Statistics.getInstance().gamesStarted);
    }

    /** Once started, frames advance the days and the countries earn gold. */
    @Test
    public void daysPassAndCountriesEarnGold() {
        GameHost host = GameHost.start();
        GameScreen screen = load(host);
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        pressPlay(host, screen.mapView);
        GameManager gm = GameManager.getInstance();
        int days = gm.gameDays;
        long gold = gm.playerCountry.gold;

        host.run(2f);
        assertTrue("days " + days + " -> " + gm.gameDays, gm.gameDays > days);
        assertTrue("gold " + gold + " -> " + gm.playerCountry.gold, gm.playerCountry.gold > gold);
    }

    /** The way the scenario screen's Play starts a game: a fresh GameManager, then the loading screen. */
    private static GameScreen load(GameHost host) {
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        game.showScreen(new LoadingScreen(game, SCENARIO, null));
        waitWhileLoading(host);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
        return (GameScreen) host.screen();
    }

    private static void waitWhileLoading(GameHost host) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
    }

    private static void pressPlay(GameHost host, CountrySelectPanel setup) {
        LabeledButton play = setup.playButton;
        host.tap(play.posX + play.width / 2, play.posY + play.height / 2);
        host.frames(2);
    }
}
