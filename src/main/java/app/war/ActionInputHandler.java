/*
 * Turns mouse and touch input on the help screen into changes to that screen's public state: hover
 * flags on menu widgets, the credits scroll position, the floating silhouettes' wave game and a
 * tap counter on the contribution button. touchDown tries its targets in a fixed order (menu,
 * silhouettes, contribution button, scroll bar) and stops at the first hit, so an earlier target
 * hides any later one under the same point. A scroll-bar drag spans three calls: touchDown starts
 * it, touchDragged moves the content, and touchUp ends it. The field screen.selectedIndex holds
 * the last drag Y between these calls, with -1 meaning no drag.
 */
package app.war;

import app.audio.SoundManager;
import com.badlogic.gdx.InputAdapter;
import app.util.LayoutUtil;
import app.ui.UiWidget;
import app.util.MathUtil;
import app.widget.Widget;
import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActionInputHandler extends InputAdapter {
    /**
     * Screen whose fields every handler reads and writes directly; it is set once and never
     * replaced.
     */
    public final HelpScreen screen;

    public ActionInputHandler(HelpScreen host) {
        this.screen = host;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // Only direct children of the root widget are tested; without a root or child list no
        // hover state changes.
        UiWidget menu = this.screen.root;
        if (menu != null && menu.children != null) {
            Iterator it = menu.children.iterator();
            while (it.hasNext()) {
                Widget widget = (Widget) it.next();
                // Hidden widgets keep whatever selected flag they last had.
                if (widget != null && widget.visible) {
                    // Hit test over a half-open rectangle: a widget at posX 100 with width 50 is
                    // hovered for x 100 to 149, not at 150.
                    widget.selected = screenX >= widget.posX && screenX < widget.posX + widget.width
                            && screenY >= widget.posY && screenY < widget.posY + widget.height;
                }
            }
            // Hovering never consumes the event, so other processors still see mouse movement.
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        HelpScreen screen = this.screen;
        // Any scroll counts as activity and resets the idle timer, even when there is nothing to
        // scroll.
        screen.idleTimer = 0.0f;
        if (screen.maxScroll > 0) {
            // Each unit of wheel movement shifts the target by 120 px; amountY 2 adds 240 before
            // clamping.
            screen.scrollTarget += amountY * 120.0f;
            // Keeps the target between 0 and maxScroll, so wheeling past either end stops at the
            // edge.
            screen.scrollTarget = MathUtil.clamp(screen.scrollTarget, 0.0f, screen.maxScroll);
            // Zeroing the velocity stops leftover drag momentum from pushing against the new wheel
            // target.
            screen.scrollVelocity = 0.0f;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        HelpScreen screen = this.screen;
        screen.idleTimer = 0.0f;
        UiWidget menu = screen.root;
        // The menu gets first chance at the press; if it handles it, nothing underneath reacts.
        if (menu != null && menu.touchDown2(screenX, screenY)) {
            return true;
        }
        for (HelpScreen.Silhouette s : (ArrayList<HelpScreen.Silhouette>) screen.floaters) {
            if (!s.dead) {
                float dx = screenX - s.x;
                float dy = screenY - s.y;
                // A silhouette is hit when the press lies strictly within dp(55) of its center.
                if ((float) Math.sqrt(dx * dx + dy * dy) < ScreenMetrics.dp(55)) {
                    s.dead = true;
                    // The first hit outside a wave starts one: banner for 3 seconds, progress and
                    // spawn counters reset, 5 lives, and a reset request for the screen to act on;
                    // the silhouette is only marked dead here, not removed.
                    if (!screen.inWave) {
                        screen.inWave = true;
                        screen.bannerShown = true;
                        screen.bannerTimer = 3.0f;
                        screen.waveProgress = 0;
                        screen.spawnCount = 0;
                        screen.livesLeft = 5;
                        SoundManager.getInstance().play(SoundManager.SoundType.SABOTAGE);
                        screen.spawnBurst(s.x, s.y, 25, s.tint);
                        screen.spawnBurst(s.x, s.y, 10, HelpScreen.HIGHLIGHT_COLOR);
                        screen.resetRequested = true;
                    } else {
                        // Inside a wave each hit counts toward progress and the silhouette is
                        // removed at once before checkWave looks at the new totals.
                        screen.waveProgress++;
                        SoundManager.getInstance().play(SoundManager.SoundType.SABOTAGE);
                        screen.spawnBurst(s.x, s.y, 25, s.tint);
                        screen.spawnBurst(s.x, s.y, 10, HelpScreen.HIGHLIGHT_COLOR);
                        // Removing during the for-each is followed right away by a return, so the
                        // loop never advances its iterator over the changed list.
                        screen.floaters.remove(s);
                        screen.checkWave();
                    }
                    return true;
                }
            }
        }
        // Contribution button area: dp(200) wide, centered in the panel, running from dp(54) below
        // the panel top down to creditsTop.
        int contribBtnW = ScreenMetrics.dp(200);
        int contribBtnX = LayoutUtil.centerOffset(screen.panelWidth, contribBtnW, 2, screen.panelX);
        int contribBtnY = screen.panelY + ScreenMetrics.dp(54);
        if (screenX >= contribBtnX && screenX <= contribBtnX + contribBtnW && screenY >= contribBtnY && screenY < screen.creditsTop) {
            // A tap with both timers expired opens a 5-second window with a count of 1; taps
            // inside the window add one each.
            if (screen.ratingGainTimer <= 0.0f && screen.socialTimer <= 0.0f) {
                screen.ratingGain = 1;
                screen.ratingGainTimer = 5.0f;
                SoundManager.getInstance().play(SoundManager.SoundType.ESPIONAGE_TICK);
                screen.spawnBurst(screenX, screenY, 12, Color.GOLD);
            } else if (screen.ratingGainTimer > 0.0f) {
                screen.ratingGain++;
                SoundManager.getInstance().play(SoundManager.SoundType.COINS);
                screen.spawnBurst(screenX, screenY, 6, Color.GOLD);
            }
            return true;
        }
        int barLeft = screen.listX;
        // The drag strip covers the list plus dp(24) to its right, over the list's full height
        // from creditsTop.
        int barRight = barLeft + screen.listWidth + ScreenMetrics.dp(24);
        if (screen.maxScroll > 0 && screenX >= barLeft && screenX <= barRight && screenY >= screen.creditsTop && screenY <= screen.creditsTop + screen.listHeight) {
            screen.dragging = true;
            // selectedIndex stores the press Y, which touchDragged measures the next move from.
            screen.selectedIndex = screenY;
            screen.scrollVelocity = 0.0f;
            // Starting the target at the current position keeps the content from jumping when the
            // drag begins.
            screen.scrollTarget = screen.scrollPos;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        HelpScreen screen = this.screen;
        screen.idleTimer = 0.0f;
        if (screen.dragging && screen.selectedIndex != -1) {
            // Previous Y minus current Y: moving from 300 to 280 gives +20 and scrolls the content
            // 20 px further down the list.
            float stepDelta = screen.selectedIndex - screenY;
            screen.scrollTarget += stepDelta;
            screen.scrollTarget = MathUtil.clamp(screen.scrollTarget, 0.0f, screen.maxScroll);
            screen.scrollVelocity = stepDelta;
            // Setting scrollPos as well as the target makes the content follow the finger without
            // easing.
            screen.scrollPos = screen.scrollTarget;
            // Stores this Y so the next drag event measures only its own movement.
            screen.selectedIndex = screenY;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        HelpScreen screen = this.screen;
        if (screen.dragging) {
            screen.dragging = false;
            // -1 marks that no drag is active, which touchDragged checks before scrolling.
            screen.selectedIndex = -1;
            return true;
        } else {
            UiWidget menu = screen.root;
            // Releases that end no drag go to the menu, which pairs with touchDown2 on a press.
            return menu != null ? menu.touchUp2(screenX, screenY) : false;
        }
    }
}
