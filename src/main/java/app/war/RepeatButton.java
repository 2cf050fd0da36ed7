/*
 * Steps the autosave setting repeatedly while the button's inherited `disabled` flag stays set.
 * The first constructor makes a "<" button (mode 0) that steps by -1, and the second makes a ">"
 * button (mode 1) that steps by +1. Each frame, animate runs the base animation and then advances
 * two timers. After more than 0.4 s it steps once per 0.05 s, calling adjustAutosave and then
 * refreshLabels on the owning screen.
 */
package app.war;

import app.widget.LabeledButton;
import com.badlogic.gdx.graphics.Color;

/**
 * A LabeledButton that keeps stepping the autosave setting while held. Used
 * by the autosave `<` / `>` buttons.
 */
public final class RepeatButton extends LabeledButton {
    public final SettingsScreen screen;
    public final int mode;
    /**
     * Seconds the flag has been set without a break; it resets to zero on any frame where it is
     * clear.
     */
    public float holdTime = 0f;
    /**
     * Time gathered since the 0.4 s delay ran out; it drives the 0.05 s step rhythm.
     */
    public float stepTime = 0f;

    public RepeatButton(SettingsScreen parent, int x, int y, int w, int h, Color bg, Color fg, SettingsAction a) {
        super(x, y, w, h, "<", bg, fg, a);
        mode = 0;
        screen = parent;
    }

    /**
     * The byte argument only selects this overload, which labels the button ">" and sets mode 1.
     */
    public RepeatButton(SettingsScreen parent, int x, int y, int w, int h, Color bg, Color fg, SettingsAction a, byte b) {
        super(x, y, w, h, ">", bg, fg, a);
        mode = 1;
        screen = parent;
    }

    @Override
    public final void animate(float delta) {
        switch (mode) {
        case 0:
            super.animate(delta);
            if (disabled) {
                holdTime += delta;
                if (holdTime > 0.4f) { // Wait 0.4s before repeating
                    stepTime += delta;
                    if (stepTime > 0.05f) { // Repeat 20 times per sec
                        // Subtracting keeps the leftover instead of dropping it: with stepTime
                        // 0.07 one step fires and 0.02 carries over. At most one step fires per
                        // frame, so a long frame's surplus is spent over the following frames.
                        stepTime -= 0.05f;
                        screen.settings.adjustAutosave(-1);
                        screen.refreshLabels();
                    }
                }
            } else {
                holdTime = 0f;
                stepTime = 0f;
            }
            break;
        // Any mode other than 0 lands here and steps autosave upward.
        default:
            super.animate(delta);
            if (disabled) {
                holdTime += delta;
                if (holdTime > 0.4f) { // Wait 0.4s before repeating
                    stepTime += delta;
                    if (stepTime > 0.05f) { // Repeat 20 times per sec
                        stepTime -= 0.05f;
                        screen.settings.adjustAutosave(1);
                        screen.refreshLabels();
                    }
                }
            } else {
                holdTime = 0f;
                stepTime = 0f;
            }
            break;
        }
    }
}
