package app.war;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.ui.UiWidget;
import app.widget.Widget;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import game.country.GameSettings;

import java.util.ArrayList;

/**
 * Input of the {@link MainMenuScreen}.
 *
 * An open popup takes every event, the gratitude popup before the social-link popup (the order in
 * which the screen draws them). Their buttons are pressed only after the 0.4 s entrance animation
 * and act on release over the button that was pressed.
 *
 * Otherwise a press on a corner icon opens the achievements (left) or the statistics (right), a
 * press on a social icon opens its popup, and a press inside the menu panel goes to the buttons.
 * The buttons are laid out in content space and drawn shifted up by scrollOffset, so the pointer y
 * is moved down by scrollOffset before the hit test. A drag of more than scale(8) turns the press
 * into a scroll; the last drag speed is left in scrollVelocity for the screen's inertia.
 *
 * Back (or Escape) closes a popup, then the Play sub-menu, and on the top level leaves the game.
 */
public final class InputHandler2 extends InputAdapter {
    public final MainMenuScreen screen;
    /** A press inside the panel that can still become a button click. */
    public boolean tapPending = false;
    /** scrollOffset when the current press started; a drag scrolls relative to it. */
    public float scrollStart = 0f;

    public InputHandler2(MainMenuScreen screen) {
        this.screen = screen;
    }

    /** Edges included, as in the other popup hit tests of the menu. */
    public static boolean inside(int x, int y, int left, int top, int width, int height) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /** The gratitude popup's button under the point: 0 confirm, -1 none. */
    public final int gratitudeButtonAt(int x, int y) {
        MainMenuScreen m = screen;
        return inside(x, y, m.confirmButtonX, m.confirmButtonY, m.confirmButtonWidth, m.confirmButtonHeight) ? 0 : -1;
    }

    /**
     * The social popup's button under the point, numbered as the screen draws them: 1 is the cancel
     * button in the first slot, 0 the follow button in the second slot, -1 none.
     */
    public final int socialButtonAt(int x, int y) {
        MainMenuScreen m = screen;
        if (inside(x, y, m.firstButtonX, m.firstButtonY, m.socialButtonWidth, m.socialButtonHeight)) return 1;
        if (inside(x, y, m.secondButtonX, m.secondButtonY, m.socialButtonWidth, m.socialButtonHeight)) return 0;
        return -1;
    }

    /** The clipped area of the panel in which the buttons are visible. */
    public final boolean insidePanel(int x, int y) {
        MainMenuScreen m = screen;
        return inside(x, y, m.menuX, m.menuY + m.menuPadding, m.menuWidth, m.menuHeight - m.menuPadding * 2);
    }

    public final boolean socialShowing() {
        return screen.socialOpen && screen.selectedSocial != null;
    }

    @Override
    public final boolean mouseMoved(int x, int y) {
        MainMenuScreen m = screen;
        if (m.gratitudeOpen) {
            m.gratitudeHovered = gratitudeButtonAt(x, y);
            return true;
        }
        if (socialShowing()) {
            m.socialHoveredButton = socialButtonAt(x, y);
            return true;
        }
        m.achievementsHighlighted = inside(x, y, m.leftPanelX, m.leftPanelY, m.leftPanelSize, m.leftPanelSize);
        m.upgradesHighlighted = inside(x, y, m.rightPanelX, m.rightPanelY, m.rightPanelSize, m.rightPanelSize);
        for (MainMenuScreen.SocialLink link : m.socialLinks) {
            link.hovered = inside(x, y, link.buttonX, link.buttonY, link.iconSize, link.iconSize);
        }
        UiWidget panel = m.menuPanel;
        if (panel != null && panel.children != null) {
            boolean inPanel = insidePanel(x, y);
            int contentY = y + (int) m.scrollOffset;
            for (Widget child : (ArrayList<Widget>) panel.children) {
                if (child != null && child.visible) {
                    child.selected = inPanel && x >= child.posX && x < child.posX + child.width
                            && contentY >= child.posY && contentY < child.posY + child.height;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        MainMenuScreen m = screen;
        if (m.gratitudeOpen || socialShowing()) {
            return true;
        }
        if (m.maxScroll > 0f) {
            // One wheel unit moves 30 pixels; a wheel step drops any fling.
            m.scrollOffset = Math.max(0f, Math.min(m.maxScroll, m.scrollOffset + amountY * 30f));
            m.scrollVelocity = 0f;
            return true;
        }
        return false;
    }

    @Override
    public final boolean touchDown(int x, int y, int pointer, int button) {
        MainMenuScreen m = screen;
        if (m.gratitudeOpen) {
            if (m.gratitudeTimer >= 0.4f) {
                m.gratitudePressed = gratitudeButtonAt(x, y);
            }
            return true;
        }
        if (socialShowing()) {
            if (m.socialTimer >= 0.4f) {
                m.socialPressedButton = socialButtonAt(x, y);
            }
            return true;
        }
        if (inside(x, y, m.leftPanelX, m.leftPanelY, m.leftPanelSize, m.leftPanelSize)) {
            openAchievements();
            return true;
        }
        if (inside(x, y, m.rightPanelX, m.rightPanelY, m.rightPanelSize, m.rightPanelSize)) {
            openStatistics();
            return true;
        }
        for (MainMenuScreen.SocialLink link : m.socialLinks) {
            if (inside(x, y, link.buttonX, link.buttonY, link.iconSize, link.iconSize)) {
                openSocial(link);
                return true;
            }
        }
        if (!insidePanel(x, y)) {
            return false;
        }
        // A possible tap: touchDragged turns it into a scroll once the finger travels far enough.
        tapPending = true;
        m.scrollTouchY = y;
        scrollStart = m.scrollOffset;
        m.scrollVelocity = 0f;
        UiWidget panel = m.menuPanel;
        if (panel != null && panel.visible) {
            panel.touchDown2(x, y + (int) m.scrollOffset);
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int x, int y, int pointer) {
        mouseMoved(x, y);
        MainMenuScreen m = screen;
        if (m.gratitudeOpen || socialShowing()) {
            return true;
        }
        if (!tapPending && !m.scrollLocked) {
            return false;
        }
        if (!(m.maxScroll > 0f)) {
            return true;
        }
        // Positive while the finger moves up, which scrolls further down the list.
        float delta = m.scrollTouchY - y;
        if (tapPending && Math.abs(delta) > ScreenMetrics.scale(8)) {
            tapPending = false;
            UiWidget panel = m.menuPanel;
            if (panel != null) {
                // Released far outside, so the pressed button lets go without acting.
                panel.touchUp2(-999, -999);
            }
            m.scrollLocked = true;
        }
        if (m.scrollLocked) {
            float previous = m.scrollOffset;
            m.scrollOffset = Math.max(0f, Math.min(m.maxScroll, scrollStart + delta));
            float dt = ScenarioHost.graphics.getDeltaTime();
            m.scrollVelocity = dt > 0f ? (m.scrollOffset - previous) / dt : 0f;
        }
        return true;
    }

    @Override
    public final boolean touchUp(int x, int y, int pointer, int button) {
        MainMenuScreen m = screen;
        if (m.gratitudeOpen) {
            if (m.gratitudeTimer >= 0.4f) {
                if (m.gratitudePressed == 0 && gratitudeButtonAt(x, y) == 0) {
                    confirmGratitude();
                }
                m.gratitudePressed = -1;
            }
            return true;
        }
        if (socialShowing()) {
            if (m.socialTimer >= 0.4f) {
                int pressed = m.socialPressedButton;
                // Acts only when released on the button that was pressed; both buttons close the
                // popup, the follow button opens the link first.
                if (pressed != -1 && socialButtonAt(x, y) == pressed) {
                    SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                    if (pressed == 0) {
                        openUrl(m.selectedSocial.url);
                    }
                    closeSocial();
                }
                m.socialPressedButton = -1;
            }
            return true;
        }
        UiWidget panel = m.menuPanel;
        if (m.scrollLocked) {
            // The end of a scroll: the velocity stays for the inertia in render.
            m.scrollLocked = false;
            tapPending = false;
            if (panel != null) {
                panel.touchUp2(-999, -999);
            }
            return true;
        }
        if (tapPending) {
            tapPending = false;
            // Same content-space y as the press; the button acts only if released on it.
            return panel != null && panel.touchUp2(x, y + (int) m.scrollOffset);
        }
        return false;
    }

    @Override
    public final boolean keyDown(int keycode) {
        if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE) {
            return false;
        }
        MainMenuScreen m = screen;
        if (m.gratitudeOpen) {
            // Closed for now only; it opens again on the next show until it is confirmed.
            m.gratitudeOpen = false;
            m.gratitudePressed = -1;
            m.gratitudeHovered = -1;
        } else if (socialShowing()) {
            closeSocial();
        } else if (m.inSubmenu) {
            m.inSubmenu = false;
            m.buildMenu();
        } else {
            new ExitAction(0).run();
        }
        return true;
    }

    /** The confirm button of the gratitude popup: closes it for good (pref "1939"). */
    public final void confirmGratitude() {
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        screen.gratitudeOpen = false;
        screen.gratitudeHovered = -1;
        GameSettings settings = GameSettings.getInstance();
        settings.legacyFlag = true;
        settings.save();
    }

    public final void openSocial(MainMenuScreen.SocialLink link) {
        MainMenuScreen m = screen;
        // Press and hover start cleared, so nothing left over acts on the new popup.
        m.selectedSocial = link;
        m.socialOpen = true;
        m.socialTimer = 0f;
        m.socialPressedButton = -1;
        m.socialHoveredButton = -1;
        link.hovered = false;
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    public final void closeSocial() {
        MainMenuScreen m = screen;
        m.socialOpen = false;
        m.selectedSocial = null;
        m.socialPressedButton = -1;
        m.socialHoveredButton = -1;
    }

    /** Opens the link in the browser; with no app for it nothing happens. */
    public static void openUrl(String url) {
        try {
            if (!ScenarioHost.log.getNet().openURI(url)) {
                ScenarioHost.log.log("MainMenuScreen", "No application to open " + url);
            }
        } catch (Exception e) {
            ScenarioHost.log.error("MainMenuScreen", "Failed to open URL: ".concat(url), e);
        }
    }

    /** Left corner icon. The carousel shows the menu's backgrounds, from the one showing now. */
    public final void openAchievements() {
        MainMenuScreen m = screen;
        GameContext game = m.game;
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        AchievementScreen achievements = new AchievementScreen();
        achievements.m_game = game;
        achievements.batch = game.batch;
        achievements.vs = m.slotColors;
        achievements.currentIndex = m.currentSlot;
        achievements.nextIndex = (m.currentSlot + 1) % m.slotColors.length;
        game.setScreen(achievements);
    }

    /** Right corner icon: the lifetime statistics (its Back returns through game.proceed()). */
    public final void openStatistics() {
        GameContext game = screen.game;
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        game.setScreen(new StatsScreen(game));
    }
}
