/*
 * Walks the game's first run under Robolectric by taps alone, each test starting a fresh GameHost.
 * The helpers chain: toMainMenu calls toAgeScreen, which calls toLanguageScreen, and each asserts
 * the screen it reached before handing it on. Taps aim at the centre of bounds read from the
 * screens' public fields, and results are checked in the "CGS_Settings" preferences, in the
 * GameSettings and LanguageManager singletons, or in the game's fields.
 */
package ru.nortarex.david.cgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import app.war.AgeScreen;
import app.war.CrashScreen;
import app.war.GameContext;
import app.war.HelpScreen;
import app.war.LanguageSelectScreen;
import app.war.MainMenuScreen;
import app.war.SettingsScreen;
import app.widget.Widget;

import game.country.GameSettings;
import game.country.LanguageManager;

import host.GameHost;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.platform.NoOpAdService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The first-run language choice, the age gate, the main menu's buttons and the
 * crash screen, each driven by taps on the bounds the screens lay their buttons out at.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * Set by toLanguageScreen, so prefs() and game() work only after a test has gone through one
     * of the walk helpers.
     */
    private GameHost host;

    /**
     * Clearing the singletons makes them load again from the empty preferences, so each test sees
     * a first run.
     */
    @Before
    public void freshSingletons() {
        // The sandbox keeps static state between tests of a class, while preferences start empty.
        GameSettings.instance = null;
        LanguageManager.instance = null;
    }

    /**
     * Integer division rounds down: x 100 and width 51 give a tap at 125.
     */
    private static void tapCenter(GameHost host, int x, int y, int w, int h) {
        host.tap(x + w / 2, y + h / 2);
    }

    private static void tapWidget(GameHost host, Widget w) {
        tapCenter(host, w.posX, w.posY, w.width, w.height);
    }

    private SharedPreferences prefs() {
        return host.activity.getSharedPreferences("CGS_Settings", Context.MODE_PRIVATE);
    }

    /**
     * The application listener of the activity is the game, which is where reportError,
     * crashShowing and adService live.
     */
    private GameContext game() {
        return (GameContext) host.activity.getApplicationListener();
    }

    /** Splash tapped away; the first-run language screen is shown. */
    private LanguageSelectScreen toLanguageScreen() {
        host = GameHost.start();
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof LanguageSelectScreen);
        return (LanguageSelectScreen) host.screen();
    }

    /** Picks German and applies it. */
    private AgeScreen toAgeScreen() {
        LanguageSelectScreen lang = toLanguageScreen();
        // Flag 8 is the one the flag test checks as "DE" in GameSettings and "de" in
        // LanguageManager.
        tapCenter(host, lang.buttonX[8], lang.buttonY[8], lang.buttonWidth, lang.buttonHeight);
        tapWidget(host, lang.applyButton);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof AgeScreen);
        return (AgeScreen) host.screen();
    }

    /** Age 2 (three ">" and one "<"), confirmed; then the gratitude popup is closed with Back. */
    private MainMenuScreen toMainMenu() {
        AgeScreen age = toAgeScreen();
        // The age screen's stage holds the minus button at 0, the plus button at 1 and the confirm
        // button at 2.
        Widget minus = age.stage.children.get(0);
        Widget plus = age.stage.children.get(1);
        tapWidget(host, plus);
        tapWidget(host, plus);
        tapWidget(host, plus);
        tapWidget(host, minus);
        assertEquals(2, age.age);
        tapWidget(host, age.stage.children.get(2));
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        return (MainMenuScreen) host.screen();
    }

    private static void closeGratitude(GameHost host, MainMenuScreen menu) {
        // Back is sent only while the popup is open, so a menu without it gets no stray key.
        if (menu.gratitudeOpen) host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(menu.gratitudeOpen);
    }

    private static void tapMenuButton(GameHost host, MainMenuScreen menu, int index) {
        Widget b = menu.menuPanel.children.get(index);
        // Button bounds are stored before scrolling, so the scroll offset is taken off: posY 400,
        // height 80 and offset 30 give a tap at y 410.
        host.tap(b.posX + b.width / 2, b.posY + b.height / 2 - (int) menu.scrollOffset);
    }

    @Test
    public void flagAndApplySaveLanguageReloadBundleAndShowAgeGate() {
        LanguageSelectScreen lang = toLanguageScreen();
        assertNotNull("Chinese font (msyh.ttc)", lang.chineseFont);
        assertNotNull("Japanese font (msgothic.ttc)", lang.japaneseFont);
        tapCenter(host, lang.buttonX[8], lang.buttonY[8], lang.buttonWidth, lang.buttonHeight);
        // Choosing a flag already switches the settings and the bundle, but languageSet stays
        // false until Apply is tapped.
        assertEquals(8, lang.selectedIndex);
        assertEquals("DE", GameSettings.getInstance().language);
        assertEquals("de", LanguageManager.getInstance().lang);
        assertFalse(prefs().getBoolean("languageSet", false));

        tapWidget(host, lang.applyButton);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof AgeScreen);
        assertEquals("DE", prefs().getString("language", null));
        assertTrue(prefs().getBoolean("languageSet", false));
    }

    @Test
    public void ageButtonsAndConfirmSaveAgeAndOpenMainMenu() {
        toMainMenu();
        assertEquals(2, prefs().getInt("playerAge", -1));
        assertTrue(prefs().getBoolean("ageSet", false));
        assertEquals(2, GameSettings.getInstance().playerAge);
    }

    /** The game's ad service, recording the age it is told. */
    static final class AgeRecordingAds extends NoOpAdService {
        int age = -1;

        @Override
        public void initializeAdsPrivacy(int age) {
            this.age = age;
        }
    }

    /** Confirming the age gate tells the game's ad service the age, before the main menu opens. */
    @Test
    public void confirmedAgeIsPassedToTheAdService() throws Exception {
        AgeScreen age = toAgeScreen();
        AgeRecordingAds ads = new AgeRecordingAds();
        // The recording service replaces the game's ad service before confirming, so the confirm's
        // call reaches it; getField finds the field only because it is public.
        Field adService = GameContext.class.getField("adService");
        adService.setAccessible(true);
        adService.set(game(), ads);
        Widget plus = age.stage.children.get(1);
        tapWidget(host, plus);
        tapWidget(host, plus);
        tapWidget(host, age.stage.children.get(2));
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        assertEquals(age.age, ads.age);
        assertEquals(GameSettings.getInstance().playerAge, ads.age);
    }

    @Test
    public void playOpensSubmenuSettingsAndHelpOpenTheirScreens() {
        MainMenuScreen menu = toMainMenu();
        GameContext game = game();
        closeGratitude(host, menu);

        tapMenuButton(host, menu, 0);
        assertTrue(menu.inSubmenu);
        // The sub-menu's last button (after the footer gap) goes back.
        tapMenuButton(host, menu, menu.menuPanel.children.size() - 1);
        assertFalse(menu.inSubmenu);

        tapMenuButton(host, menu, 1);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof SettingsScreen);

        // Back returns to the very same menu instance, and the gratitude popup is checked again
        // before Help is tapped.
        tapWidget(host, ((SettingsScreen) host.screen()).backButton);
        host.frames(2);
        assertSame(menu, host.screen());
        closeGratitude(host, menu);
        tapMenuButton(host, menu, 2);
        host.frames(2);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof HelpScreen);
    }

    @Test
    public void reportedErrorShowsCrashScreenWhoseOkResumesToMenu() {
        MainMenuScreen menu = toMainMenu();
        GameContext game = game();
        // The crash screen appears only after frames have run, hence the three frames.
        game.reportError(new IllegalStateException("test failure"));
        host.frames(3);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof CrashScreen);
        CrashScreen crash = (CrashScreen) host.screen();
        // A width above zero shows the OK button has been laid out, so the tap below lands on it.
        assertTrue(crash.okBtnWidth > 0);
        tapCenter(host, crash.okBtnX, crash.okBtnY, crash.okBtnWidth, crash.okBtnHeight);
        host.frames(2);
        assertSame(menu, host.screen());
        // The OK button also clears crashShowing as it goes back to the menu.
        assertFalse(game.crashShowing);
    }

    /** A finger dragged up over the stack trace scrolls it on towards its end, as on any list. */
    @Test
    public void traceDraggedUpScrollsTowardsItsEnd() {
        toMainMenu();
        game().reportError(new IllegalStateException("test failure"));
        host.frames(3);
        CrashScreen crash = (CrashScreen) host.screen();
        assertTrue("trace overflows its box", crash.maxScroll > 0);
        int x = crash.panelX + crash.panelWidth / 2;
        // The drag starts 40 px above the OK button and moves 100 px up in 5 steps; an upward drag
        // must raise scrollOffset, which can only happen when maxScroll is above zero.
        host.drag(x, crash.okBtnY - 40, x, crash.okBtnY - 140, 5);
        assertTrue("scrolled: " + crash.scrollOffset, crash.scrollOffset > 0);
    }
}
