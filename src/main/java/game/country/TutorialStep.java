package game.country;

import com.badlogic.gdx.math.Rectangle;

/**
 * One step of a tutorial script built by {@link TutorialManager}: what the player has to do
 * ({@link #type}), the text shown for it, the id of the element it points at and how many
 * matching actions complete it. The step object is made fresh each time a tutorial starts, so
 * {@link #progress} always begins at zero.
 */
public final class TutorialStep {

    /**
     * What completes a step. ANY_CLICK and WAIT steps only wait for a tap anywhere; the others are
     * advanced by {@link TutorialManager#onPlayerAction} when an action of the same type on the
     * step's target is reported. The same values name the action a caller reports.
     */
    public enum StepType {
        ANY_CLICK,
        CLICK_UI,
        CLICK_MAP,
        HOLD_MAP,
        BUY_UPGRADE,
        ATTACK_ENEMY,
        WAIT
    }

    public final StepType type;
    /** Localized text of the step's tooltip. */
    public final String text;
    /** Id of the element or action the step points at; null matches any. */
    public String target;
    /**
     * Area to highlight. When null, the overlay resolves the area from {@link #target} against the
     * live layout every frame.
     */
    public Rectangle highlight;
    /** Runs when the step becomes the current one. */
    public Runnable action;
    /** Matching actions needed; zero or less means the first one completes the step. */
    public int requiredCount;
    /** Matching actions counted so far. */
    public int progress;

    public TutorialStep(StepType type, String text) {
        this.type = type;
        this.text = text;
    }
}
