/*
 * Turns pointer input on the scenario selection screen into hover and press flags, carousel
 * scrolling, and the play or back actions. Handlers change the screen's public fields directly and
 * call its static helpers isInside and scrollTo. The press position is stored in fadeTime (x) and
 * pressTime (y), and lastInputTime keeps the press time; touchUp reads these to tell a tap from a
 * drag and to get a fling speed. Only the first pointer is handled; other pointers are ignored.
 */
package app.war;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import app.util.MathUtil;
import game.country.GameManager;

public final class ScenarioInputHandler extends InputAdapter {
    public final ScenarioSelectScreen screen;

    public ScenarioInputHandler(ScenarioSelectScreen host) {
        this.screen = host;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        ScenarioHost.graphics.getWidth();
        ScenarioSelectScreen screen = this.screen;
        ScenarioHost.graphics.getHeight();
        // Recomputes all four hover flags on each move, so a flag is cleared as soon as the
        // pointer leaves its area.
        screen.leftArrowHovered = ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.leftArrowX, screen.leftArrowY, screen.arrowWidth, screen.arrowHeight);
        screen.rightArrowHovered = ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.rightArrowX, screen.rightArrowY, screen.arrowWidth, screen.arrowHeight);
        // The play button's hit area has the size of the scenario card.
        screen.playHovered = ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.playButtonX, screen.playButtonY, screen.cardWidth, screen.cardHeight);
        screen.backHovered = ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.backButtonX, screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight);
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Only the sign of the wheel amount counts, so one event moves at most one card no matter
        // how large the amount is.
        int dir = (int) Math.signum(amountY);
        if (dir == 0) {
            return true;
        }
        ScenarioSelectScreen screen = this.screen;
        // Finishes any running animation at its target first, so repeated wheel events step on
        // from the card being scrolled to.
        if (screen.scrolling) {
            screen.selectedIndex = screen.targetIndex;
            screen.scrollOffset = 0.0f;
            screen.scrolling = false;
        }
        int newIndex = MathUtil.clampInt(screen.selectedIndex + dir, 0, screen.scenarios.size() - 1);
        // With an empty list no index passes this check, so no scroll starts; it also skips the
        // sound when the index is already at an end.
        if (newIndex >= 0 && newIndex < screen.scenarios.size() && newIndex != screen.selectedIndex) {
            SoundManager.getInstance().play(SoundManager.SoundType.UI_SCENARIO_SCROLL);
            screen.fastScroll = true;
            screen.scrolling = true;
            screen.scrollTime = 0.0f;
            screen.scrollStart = screen.scrollOffset;
            screen.targetIndex = newIndex;
        }
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (pointer != 0) {
            return false;
        }
        ScenarioSelectScreen screen = this.screen;
        // The press position goes into fadeTime and pressTime, which touchUp reads to tell a tap
        // from a drag.
        screen.fadeTime = screenX;
        screen.pressTime = screenY;
        screen.lastInputTime = System.nanoTime();
        if (ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.leftArrowX, screen.leftArrowY, screen.arrowWidth, screen.arrowHeight)) {
            screen.leftArrowPressed = true;
            SoundManager.getInstance().play(SoundManager.SoundType.TAB_SWITCH);
            // Steps from the card already being scrolled to, so quick repeated taps move several
            // cards instead of repeating the same step.
            int currentTarget = screen.scrolling ? screen.targetIndex : screen.selectedIndex;
            ScenarioSelectScreen.scrollTo(screen, currentTarget - 1);
            return true;
        } else if (ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.rightArrowX, screen.rightArrowY, screen.arrowWidth, screen.arrowHeight)) {
            screen.rightArrowPressed = true;
            SoundManager.getInstance().play(SoundManager.SoundType.TAB_SWITCH);
            int currentTarget = screen.scrolling ? screen.targetIndex : screen.selectedIndex;
            ScenarioSelectScreen.scrollTo(screen, currentTarget + 1);
            return true;
        } else if (ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.playButtonX, screen.playButtonY, screen.cardWidth, screen.cardHeight)) {
            // Play and back only take effect in touchUp, after checking that the press did not
            // turn into a drag.
            screen.playPressed = true;
            return true;
        } else if (ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.backButtonX, screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight)) {
            screen.backPressed = true;
            return true;
        } else {
            // A press anywhere else starts a carousel drag: previewLoaded marks the drag and
            // pressOffset holds the last x.
            screen.previewLoaded = true;
            // Stopping any running animation lets the finger take over from the current offset.
            screen.scrolling = false;
            screen.pressOffset = screenX;
            return true;
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pointer != 0) {
            return false;
        }
        ScenarioSelectScreen screen = this.screen;
        if (screen.previewLoaded) {
            // Adds only the x moved since the last event; vertical movement does not scroll the
            // carousel.
            float delta = screenX - screen.pressOffset;
            screen.scrollOffset += delta;
            screen.pressOffset = screenX;
        }
        // Keeps hover highlights current while dragging.
        mouseMoved(screenX, screenY);
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer != 0) {
            return false;
        }
        ScenarioSelectScreen screen = this.screen;
        if (screen.leftArrowPressed) {
            screen.leftArrowPressed = false;
        }
        if (screen.rightArrowPressed) {
            screen.rightArrowPressed = false;
        }
        ScenarioData selected;
        if (screen.playPressed) {
            screen.playPressed = false;
            // Play fires only when the release is within 20 px of the press on both axes, still
            // over the button, and no scroll is running.
            if (Math.abs(screenX - screen.fadeTime) < 20.0f && Math.abs(screenY - screen.pressTime) < 20.0f && ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.playButtonX, screen.playButtonY, screen.cardWidth, screen.cardHeight) && !screen.scrolling) {
                selected = (ScenarioData) screen.scenarios.get(screen.selectedIndex);
                // inputEnabled acts as a one-shot guard: the first valid release sets it, so a
                // second release cannot start loading again.
                if (!screen.inputEnabled) {
                    screen.inputEnabled = true;
                    GameManager.reset();
                    screen.game.showScreen(new LoadingScreen(screen.game, selected.folder, null));
                }
            }
        }
        if (screen.backPressed) {
            screen.backPressed = false;
            if (Math.abs(screenX - screen.fadeTime) < 20.0f && Math.abs(screenY - screen.pressTime) < 20.0f && ScenarioSelectScreen.isInside(screen, screenX, screenY, screen.backButtonX, screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight)) {
                screen.game.goBack();
            }
        }
        if (screen.previewLoaded) {
            screen.previewLoaded = false;
            // Width of one carousel step: 45% of the screen width plus dp(18).
            int cardAdvance = (int) (ScreenMetrics.screenWidth * 0.45f) + ScreenMetrics.dp(18);
            // Seconds from the press to the release, used as the time base for the fling speed.
            float pxPerSec = (System.nanoTime() - screen.lastInputTime) / 1.0E9f;
            // Average horizontal speed over the whole press in px per second; zero elapsed time
            // gives zero instead of a division by zero.
            float velocity = pxPerSec > 0.0f ? (screenX - screen.fadeTime) / pxPerSec : 0.0f;
            // Projects where the drag would stop in cards: the drag distance plus 0.15 s of speed
            // (clamped to ±3000 px/s). Dragging left one full card with no speed gives 1, the next
            // card.
            float projOffset = (-(screen.scrollOffset / cardAdvance)) - (MathUtil.clamp(velocity, -3000.0f, 3000.0f) * 0.15f / cardAdvance);
            // Round to the nearest card, also for negative offsets
            int steps = (int) (projOffset + 16384.5) - 16384;
            int newIndex = MathUtil.clampInt(screen.selectedIndex + steps, 0, screen.scenarios.size() - 1);
            // Snaps to the clamped index, so a fling past either end stops at the first or last
            // scenario.
            ScenarioSelectScreen.scrollTo(screen, newIndex);
        }
        return false;
    }
}
