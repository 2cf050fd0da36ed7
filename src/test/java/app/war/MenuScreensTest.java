/*
 * Drives the app through GameHost with taps, keys and frames, from the splash to the main menu and
 * on to help, lifetime statistics and their recap, achievements and Continue's save list, and into
 * started games whose play feeds statistics, achievements and autosaves. Before each test,
 * freshSingletons drops the cached singletons and seeds the settings preferences. toMainMenu then
 * starts the host, taps past the splash and closes the gratitude overlay. Most helpers read the
 * host field it sets, so it runs first in every test. Saving, listing and screen changes take
 * several frames, so many steps poll with host.run in bounded loops instead of asserting at once.
 */
package app.war;

import android.content.Context;
import android.view.KeyEvent;

import app.audio.CountryHistory;
import app.audio.Statistics;
import app.ui.CountrySelectPanel;
import app.ui.PauseMenuScreen;
import app.ui.SaveLoadScreen;
import app.ui.ShowResearchScreen;
import app.ui.UiWidget;
import app.widget.LabeledButton;
import app.widget.Widget;

import com.badlogic.gdx.Gdx;

import game.country.GameManager;
import game.country.GameSettings;
import game.country.LanguageManager;
import game.country.SaveManager;
import game.country.SaveState;

import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The screens the main menu opens besides play and settings: help, lifetime
 * statistics with its recap pages, achievements, and Continue's list of saves.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Assigned only by toMainMenu; tapWidget, tapMenuButton, closeGratitude, homeFromGame and
     * makeSave all read it, so toMainMenu must run first in each test.
     */
    GameHost host;

    @Before
    public void freshSingletons() {
        // Robolectric keeps statics between tests, while preferences and files start empty.
        GameSettings.instance = null;
        // With these nulled, each test builds its singletons from the preferences seeded here
        // rather than reusing objects from an earlier test; a null Ui.menuStack also makes find
        // return null until a menu is shown.
        LanguageManager.instance = null;
        Statistics.instance = null;
        CountryHistory.instance = null;
        Ui.menuStack = null;
        // A returning player: language and age already chosen, so the splash leads to the main menu.
        RuntimeEnvironment.getApplication().getSharedPreferences("CGS_Settings", Context.MODE_PRIVATE).edit()
                .putString("language", "EN").putBoolean("languageSet", true)
                .putInt("playerAge", 20).putBoolean("ageSet", true).commit();
    }

    /**
     * The tap on the screen centre leaves the splash; two frames let the screen switch finish. The
     * assertion message prints whatever screen was reached, so a failure shows where the flow
     * stopped.
     */
    MainMenuScreen toMainMenu() {
        host = GameHost.start();
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        MainMenuScreen menu = (MainMenuScreen) host.screen();
        closeGratitude(menu);
        return menu;
    }

    /**
     * Back is sent only when the overlay is open; the assertion then checks that it is closed in
     * either case.
     */
    void closeGratitude(MainMenuScreen menu) {
        if (menu.gratitudeOpen) host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(menu.gratitudeOpen);
    }

    /**
     * Taps the centre of the widget's rectangle; for example posX 100 and width 200 give x = 100 +
     * 100 = 200.
     */
    void tapWidget(Widget w) {
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }

    /**
     * Matches the panel child whose LabeledButton action is a MenuAction of the given kind; the
     * tests use 5 for Help, 3 for Play's sub-menu and 9 for Continue.
     */
    void tapMenuButton(MainMenuScreen menu, int kind) {
        for (Widget b : menu.menuPanel.children) {
            if (b instanceof LabeledButton && ((LabeledButton) b).action instanceof MenuAction
                    && ((MenuAction) ((LabeledButton) b).action).kind == kind) {
                // scrollOffset is subtracted from the centre's y; for example posY 500, height 80
                // and scrollOffset 120 give 500 + 40 − 120 = 420.
                host.tap(b.posX + b.width / 2, b.posY + b.height / 2 - (int) menu.scrollOffset);
                return;
            }
        }
        // Thrown when no child matches, which fails the test rather than tapping nothing.
        throw new AssertionError("no menu button " + kind);
    }

    /**
     * Help is menu kind 5. After 0.3 s of frames its credit lines must not be empty. The first
     * child of its root leads back to the same MainMenuScreen instance.
     */
    @Test
    public void helpOpensFromMainMenuAndBackReturns() {
        MainMenuScreen menu = toMainMenu();
        tapMenuButton(menu, 5);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof HelpScreen);
        HelpScreen help = (HelpScreen) host.screen();
        host.run(0.3f);
        assertFalse(help.creditLines.isEmpty());
        tapWidget(help.root.children.get(0));
        host.frames(2);
        assertSame(menu, host.screen());
    }

    @Test
    public void statisticsShowStoredCountersAndRecapPagesReturnToThem() {
        // values[5] is the win share of finished wars: 3 won out of 3 + 1 = 4 won or lost gives
        // 75%. values[2] is left out because this test stores no favourite country.
        RuntimeEnvironment.getApplication().getSharedPreferences("CGS_Statistics", Context.MODE_PRIVATE).edit()
                .putInt("gamesStarted", 7).putInt("warsWon", 3).putInt("warsLost", 1)
                .putInt("provincesConquered", 42).commit();
        MainMenuScreen menu = toMainMenu();
        // The statistics screen opens from a tap on the centre of the menu's right panel.
        host.tap(menu.rightPanelX + menu.rightPanelSize / 2, menu.rightPanelY + menu.rightPanelSize / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof StatsScreen);
        StatsScreen stats = (StatsScreen) host.screen();
        assertEquals("7", stats.values[1]);
        assertEquals("3", stats.values[3]);
        assertEquals("1", stats.values[4]);
        assertEquals("75%", stats.values[5]);
        assertEquals("42", stats.values[6]);

        tapWidget(stats.menu.children.get(0)); // Recap
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof StatsRecapScreen);
        StatsRecapScreen recap = (StatsRecapScreen) host.screen();
        // The recap starts on page 0 and has pages 0 to 4; each tap away from its buttons moves
        // one page on.
        assertEquals(0, recap.page);
        assertEquals(7, recap.stats.gamesStarted);
        for (int page = 1; page <= 4; page++) {
            host.tap(5, 5); // a tap away from the buttons turns the page
            assertEquals(page, recap.page);
        }
        host.tap(5, 5); // past the last page: back to the statistics
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof StatsScreen);
        // The cast is taken again from host.screen(), so the check reads whatever statistics
        // screen is shown after the recap.
        stats = (StatsScreen) host.screen();
        assertEquals("7", stats.values[1]);

        tapWidget(stats.menu.children.get(1)); // Back
        host.frames(2);
        assertSame(menu, host.screen());
    }

    @Test
    public void achievementsListStoredProgressAndBackReturns() {
        // Only the tech achievement gets a stored unlocked flag; the gold one gets progress alone,
        // so it must stay locked, and the unlocked count must come to exactly 1.
        RuntimeEnvironment.getApplication().getSharedPreferences(CountryHistory.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("ach_tech_genius_progress", 20L).putBoolean("ach_tech_genius_unlocked", true)
                .putLong("ach_gold_hoarder_progress", 500L).commit();
        MainMenuScreen menu = toMainMenu();
        // Achievements open from a tap on the centre of the left panel.
        host.tap(menu.leftPanelX + menu.leftPanelSize / 2, menu.leftPanelY + menu.leftPanelSize / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof AchievementScreen);
        AchievementScreen ach = (AchievementScreen) host.screen();
        assertEquals(7, ach.achievements.size());
        CountryHistory.Achievement tech = null, gold = null;
        for (Object o : ach.achievements) {
            CountryHistory.Achievement a = (CountryHistory.Achievement) o;
            if (a.id.equals("ach_tech_genius")) tech = a;
            if (a.id.equals("ach_gold_hoarder")) gold = a;
        }
        assertNotNull(tech);
        assertTrue(tech.unlocked);
        assertEquals(500L, gold.progress);
        assertFalse(gold.unlocked);
        assertEquals(1, CountryHistory.getInstance().getUnlockedCount());

        tapWidget(ach.menu.children.get(0)); // Back
        host.frames(2);
        assertSame(menu, host.screen());
    }

    @Test
    public void continueListsTheSavesAndBackReturns() {
        MainMenuScreen menu = toMainMenu();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        // With empty files and preferences there is no save yet, so Continue (kind 9) inside
        // Play's sub-menu must leave the main menu showing.
        assertFalse(menu.hasSave);
        tapMenuButton(menu, 3); // Play: sub-menu
        assertTrue(menu.inSubmenu);
        tapMenuButton(menu, 9); // Continue without a save does nothing
        assertSame(menu, host.screen());

        // makeSave returns in the game with its save list closed. The pause menu may or may not be
        // open then, so Back is pressed only when none is found.
        String name = makeSave(game);

        // back to the menu from the pause menu
        PauseMenuScreen pause = find(PauseMenuScreen.class);
        if (pause == null) {
            host.key(KeyEvent.KEYCODE_BACK);
            pause = find(PauseMenuScreen.class);
        }
        assertNotNull(pause);
        // Every pause child with the home icon is tapped; the loop does not stop after the first
        // match.
        for (Widget c : pause.children) {
            if (c instanceof LabeledButton && ((LabeledButton) c).iconIndex == app.assets.GameImages.menuHome) tapWidget(c);
        }
        // Polls up to 100 × 0.05 s = 5 s of frames for the main menu.
        for (int i = 0; i < 100 && !(host.screen() instanceof MainMenuScreen); i++) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        menu = (MainMenuScreen) host.screen();
        closeGratitude(menu);
        assertTrue(menu.hasSave);
        tapMenuButton(menu, 3);
        tapMenuButton(menu, 9);
        host.frames(2);
        assertSame(game.continueScreen, host.screen());
        SaveLoadScreen list = game.continueScreen.stage;
        SaveState listed = null;
        // The save list fills over frames, so it is polled up to 100 times for a slot of kind 1
        // holding the save made above.
        for (int n = 0; n < 100 && listed == null; n++) {
            host.run(0.05f);
            for (Object o : list.slots) {
                SaveLoadScreen.SaveSlot s = (SaveLoadScreen.SaveSlot) o;
                if (s.kind == 1 && s.save != null && name.equals(s.save.saveName)) listed = s.save;
            }
        }
        assertNotNull(listed);
        // Continue's list must not show a new-save button: either the field is null or it is not
        // among the list's children.
        assertTrue(list.newSaveButton == null || !list.children.contains(list.newSaveButton));

        for (Widget c : list.children) {
            // The first button whose action is a TaskRunnable is tapped; it must lead back to the
            // main menu.
            if (c instanceof LabeledButton && ((LabeledButton) c).action instanceof TaskRunnable) {
                tapWidget(c);
                break;
            }
        }
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
    }

    /** Once the game has autosaved, Continue lists that save; picking it and Play loads it, the same session. */
    @Test
    public void continueLoadsTheAutosave() {
        toMainMenu();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameScreen play = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        String player = gm.playerCountry.getName();
        String session = gm.sessionId;
        // With a one-minute interval and the timer at 59.5, half a second of play reaches the
        // autosave point.
        GameSettings.getInstance().autosaveIntervalMinutes = 1;
        gm.autosaveTimer = 59.5f; // the minute nearly played
        // Polls up to 200 × 0.05 s = 10 s until no save is in progress and the autosave's data
        // file exists.
        for (int i = 0; i < 200 && (SaveManager.isSaveInProgress() || !Gdx.files.local("saves/autosave_0/data.json").exists()); i++) host.run(0.05f);
        assertTrue(Gdx.files.local("saves/autosave_0/data.json").exists());

        host.key(KeyEvent.KEYCODE_BACK);
        PauseMenuScreen pause = find(PauseMenuScreen.class);
        assertNotNull(pause);
        for (Widget c : pause.children) {
            if (c instanceof LabeledButton && ((LabeledButton) c).iconIndex == app.assets.GameImages.menuHome) tapWidget(c);
        }
        for (int i = 0; i < 100 && !(host.screen() instanceof MainMenuScreen); i++) host.run(0.05f);
        MainMenuScreen menu = (MainMenuScreen) host.screen();
        closeGratitude(menu);
        tapMenuButton(menu, 3);
        tapMenuButton(menu, 9); // Continue
        host.frames(2);
        assertSame(game.continueScreen, host.screen());
        SaveLoadScreen list = game.continueScreen.stage;
        int row = -1;
        for (int n = 0; n < 100 && row < 0; n++) {
            host.run(0.05f);
            for (int i = 0; i < list.slots.size(); i++) {
                SaveLoadScreen.SaveSlot s = (SaveLoadScreen.SaveSlot) list.slots.get(i);
                if (s.kind == 1 && s.save != null && "autosave_0".equals(s.save.saveName)) row = i;
            }
        }
        assertTrue("autosave not listed", row >= 0);
        // Taps five pixels below the found row's top to select it; selectedSave must then be the
        // autosave.
        host.tap(list.listX + list.listWidth / 2, list.slotY(row) + 5);
        assertEquals("autosave_0", list.selectedSave.saveName);
        tapWidget(list.playButton);
        // Waits up to 10 s for a GameScreen other than the first one, which shows that the loaded
        // game replaced it.
        for (int i = 0; i < 200 && !(host.screen() instanceof GameScreen && host.screen() != play); i++) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen && host.screen() != play);
        gm = GameManager.getInstance();
        assertEquals(player, gm.playerCountry.getName());
        // The same player country and sessionId show that loading continued the saved session
        // rather than starting a new one.
        assertEquals(session, gm.sessionId);
    }

    /** From a started game back to the main menu as the player goes: Back, the pause menu's Home. */
    private MainMenuScreen homeFromGame() {
        host.key(KeyEvent.KEYCODE_BACK);
        PauseMenuScreen pause = find(PauseMenuScreen.class);
        assertNotNull(pause);
        for (Widget c : pause.children) {
            if (c instanceof LabeledButton && ((LabeledButton) c).iconIndex == app.assets.GameImages.menuHome) tapWidget(c);
        }
        // Up to 5 s of frames for the return to the main menu; the assertion reports the screen
        // reached if it never comes.
        for (int i = 0; i < 100 && !(host.screen() instanceof MainMenuScreen); i++) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        MainMenuScreen menu = (MainMenuScreen) host.screen();
        closeGratitude(menu);
        return menu;
    }

    /**
     * A short game is counted in the lifetime statistics (kept in CGS_Statistics); the
     * statistics screen and the recap's slides show those numbers, and the recap's Next and Back
     * buttons page through the slides.
     */
    @Test
    public void aShortGameIsCountedAndTheRecapPagesThroughIt() {
        toMainMenu();
        InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        // The population at the start is a lower bound for the maxPopulation the statistics must
        // record.
        long population = gm.playerCountry.getTotalPopulation();
        host.run(1f);
        MainMenuScreen menu = homeFromGame();

        android.content.SharedPreferences kept = RuntimeEnvironment.getApplication()
                .getSharedPreferences("CGS_Statistics", Context.MODE_PRIVATE);
        // Leaving the game counts it: gamesStarted becomes 1, and the key "played_" plus the most
        // played country becomes 1.
        assertEquals(1, kept.getInt("gamesStarted", 0));
        Statistics stats = Statistics.getInstance();
        String favourite = stats.getMostPlayed();
        assertFalse(favourite.equals("Unknown"));
        assertEquals(1, kept.getInt("played_" + favourite, 0));
        // The one second of host.run above must appear in playTimeSeconds.
        assertTrue(stats.playTimeSeconds >= 1f);
        assertTrue(stats.maxPopulation >= population && population > 0);

        host.tap(menu.rightPanelX + menu.rightPanelSize / 2, menu.rightPanelY + menu.rightPanelSize / 2);
        host.frames(2);
        StatsScreen screen = (StatsScreen) host.screen();
        assertEquals("1", screen.values[1]);
        // values[2] shows the favourite's name as looked up for the last scenario path.
        assertEquals(LanguageManager.lookupCountryName(favourite, stats.lastScenarioPath), screen.values[2]);

        tapWidget(screen.menu.children.get(0)); // Recap
        host.frames(2);
        StatsRecapScreen recap = (StatsRecapScreen) host.screen();
        assertSame(stats, recap.stats);
        // Centres of the recap's Next and Back buttons; both share buttonWidth and buttonHeight.
        int nextX = recap.nextButtonX + recap.buttonWidth / 2, nextY = recap.nextButtonY + recap.buttonHeight / 2;
        int backX = recap.backButtonX + recap.buttonWidth / 2, backY = recap.backButtonY + recap.buttonHeight / 2;
        // Two Next taps reach page 2 and two Back taps return to 0. Four more reach the last page,
        // 4, and a fifth Next leaves for the statistics.
        host.tap(nextX, nextY);
        host.tap(nextX, nextY);
        assertEquals(2, recap.page);
        host.tap(backX, backY);
        assertEquals(1, recap.page);
        host.tap(backX, backY);
        assertEquals(0, recap.page);
        for (int page = 1; page <= 4; page++) host.tap(nextX, nextY);
        assertEquals(4, recap.page);
        host.tap(nextX, nextY); // Next on the last slide: back to the statistics
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof StatsScreen);
    }

    /**
     * While a game runs the game checks each achievement's condition against the baseline
     * taken at the start; one reached is marked unlocked and kept in CGS_Achievements, and the
     * achievements screen lists it as unlocked.
     */
    @Test
    public void anAchievementReachedInPlayIsUnlockedKeptAndListed() {
        toMainMenu();
        InGameTest.started(host);
        CountryHistory history = CountryHistory.getInstance();
        // Tracking is already on once the game has started; half a second of unchanged play must
        // not unlock the gold achievement.
        assertTrue(history.tracking);
        CountryHistory.Achievement gold = history.findAchievement("ach_gold_hoarder");
        assertFalse(gold.unlocked);
        host.run(0.3f);
        assertFalse(gold.unlocked);

        // Adding exactly the target to the treasury meets the condition measured against the start
        // baseline. Progress then reads as the target, and the unlocked flag is written to
        // CountryHistory.PREFS.
        GameManager.getInstance().playerCountry.gold += gold.target; // a treasury 100 000 richer than at the start
        host.run(0.3f);
        assertTrue(gold.unlocked);
        assertEquals(gold.target, gold.progress);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(CountryHistory.PREFS, Context.MODE_PRIVATE)
                .getBoolean("ach_gold_hoarder_unlocked", false));

        MainMenuScreen menu = homeFromGame();
        CountryHistory.instance = null; // as the next start of the app: read back from the preferences
        host.tap(menu.leftPanelX + menu.leftPanelSize / 2, menu.leftPanelY + menu.leftPanelSize / 2);
        host.frames(2);
        AchievementScreen ach = (AchievementScreen) host.screen();
        boolean listed = false;
        for (Object o : ach.achievements) {
            CountryHistory.Achievement a = (CountryHistory.Achievement) o;
            if (a.id.equals("ach_gold_hoarder")) listed = a.unlocked;
        }
        assertTrue(listed);
        // Only a lower bound is checked, since the count may include any other achievement reached
        // in the same game.
        assertTrue(CountryHistory.getInstance().getUnlockedCount() >= 1);
    }

    /** As a player makes one: a scenario started, pause, Save/Load, new save, Enter. */
    private String makeSave(GameContext game) {
        // After the scenario card's Play, CountrySelectPanel is polled for up to 200 × 0.05 s = 10
        // s.
        game.openPanel(); // the sub-menu's New Game
        host.frames(3);
        ScenarioSelectScreen select = (ScenarioSelectScreen) host.screen();
        host.tap(select.playButtonX + select.cardWidth / 2, select.playButtonY + select.cardHeight / 2);
        for (int i = 0; i < 200 && find(CountrySelectPanel.class) == null; i++) host.run(0.05f);
        CountrySelectPanel countries = find(CountrySelectPanel.class);
        assertNotNull(countries);
        // A fixed screen point is tapped before the panel's Play button, which must lead to a
        // GameScreen.
        host.tap(640, 300);
        host.frames(2);
        tapWidget(countries.playButton);
        host.frames(3);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.key(KeyEvent.KEYCODE_BACK);
        PauseMenuScreen pause = find(PauseMenuScreen.class);
        assertNotNull(pause);
        for (Widget c : pause.children) {
            // In the pause menu, the button whose action is a ShowResearchScreen leads to the
            // SaveLoadScreen found below.
            if (c instanceof LabeledButton && ((LabeledButton) c).action instanceof ShowResearchScreen) {
                tapWidget(c);
                break;
            }
        }
        SaveLoadScreen saves = find(SaveLoadScreen.class);
        assertNotNull(saves);
        // New save, then Enter, starts the save. The loop waits up to 5 s until it has finished
        // and the saves directory has an entry.
        tapWidget(saves.newSaveButton);
        host.key(KeyEvent.KEYCODE_ENTER);
        host.frames(3);
        for (int i = 0; i < 100 && (SaveManager.isSaveInProgress() || Gdx.files.local("saves").list().length == 0); i++) host.run(0.05f);
        assertEquals(1, Gdx.files.local("saves").list().length);
        host.key(KeyEvent.KEYCODE_BACK); // close the save list
        host.frames(2);
        // Exactly one entry exists, and its name is returned as the save name that the Continue
        // list is searched for.
        return Gdx.files.local("saves").list()[0].name();
    }

    /**
     * Scans Ui.menuStack.menus in order and returns the first visible instance of the type, or
     * null when there is no stack or no such menu. The cast to UiWidget expects every menu on the
     * stack to be one.
     */
    private static <T> T find(Class<T> type) {
        if (Ui.menuStack == null) return null;
        for (Object o : Ui.menuStack.menus) {
            if (type.isInstance(o) && ((UiWidget) o).visible) return type.cast(o);
        }
        return null;
    }
}
