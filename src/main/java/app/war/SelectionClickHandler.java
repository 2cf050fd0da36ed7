/*
 * Watches presses while the tutorial is active and always returns false, so other input processors
 * still get every event. During the first 2 seconds of aiState.elapsed, presses only set
 * editor.animating. A press inside the highlight rectangle resets the tutorial and sets the game
 * running at speed 1. On an ANY_CLICK step, touchDown arms a press and the matching touchUp moves
 * to the next step.
 */
package app.war;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector3;
import game.country.TutorialStep;
import game.country.GameManager;
import game.country.TutorialManager;

public final class SelectionClickHandler extends InputAdapter {

    public final GameScreen editor;
    /**
     * Set by touchDown and cleared by every touchUp, so only a release that follows its own press
     * can advance a step.
     */
    public boolean pressArmed = false;

    public SelectionClickHandler(GameScreen editor) {
        this.editor = editor;
    }

    public boolean touchDown(int screenX, int screenY, int pointer, int button) {


        
        TutorialManager tutMgr = TutorialManager.getInstance();
        this.pressArmed = false;

        if (!tutMgr.isActive()) {
            return false;
        }

        // A press in the first 2 seconds is armed, but touchUp discards it if the time is still
        // under 2 seconds, so an early tap cannot skip a step.
        if (this.editor.aiState != null && this.editor.aiState.elapsed < 2.0f) {
            this.pressArmed = true;
            this.editor.animating = true;
            return false;
        }

        // A press on the highlighted rectangle resets the tutorial and, if a GameManager exists,
        // sets speed 1, unpauses and clears hostOnly.
        if (this.editor.aiState != null && this.editor.aiState.highlightRect != null &&
                this.editor.aiState.highlightRect.contains(screenX, screenY)) {
            tutMgr.reset();
            if (GameManager.getInstance() != null) {
                GameManager.getInstance().gameSpeed = 1;
                GameManager.getInstance().paused = false;
                GameManager.getInstance().hostOnly = false;
            }
            this.editor.animating = true;
            return false;
        }

        TutorialStep currentStep = tutMgr.currentStep();
        if (currentStep != null && currentStep.type == TutorialStep.StepType.ANY_CLICK) {
            this.pressArmed = true;
        }
        return false;
    }

    public boolean touchUp(int screenX, int screenY, int pointer, int button) {


        TutorialManager tutMgr = TutorialManager.getInstance();
        if (tutMgr.isActive() && this.pressArmed) {
            this.pressArmed = false;

            if (this.editor.aiState != null && this.editor.aiState.elapsed < 2.0f) {
                this.editor.animating = true;
                return false;
            }

            TutorialStep currentStep = tutMgr.currentStep();
            if (currentStep != null && currentStep.type == TutorialStep.StepType.ANY_CLICK) {
                tutMgr.nextStep();
                if (this.editor.aiState != null) {
                    // Resets the overlay's fade and timer so the next step starts hidden and again
                    // has a 2-second window in which taps are ignored.
                    this.editor.aiState.alpha = 0.0f;
                    this.editor.aiState.elapsed = 0.0f;
                    this.editor.aiState.initialized = false;
                }
                // anchorPoint is set to the current camera position when the step changes.
                Vector3 pos = this.editor.camera2.position;
                this.editor.anchorPoint.x = pos.x;
                this.editor.anchorPoint.y = pos.y;
                this.editor.animating = true;
                return false;
            }
        }

        this.pressArmed = false;
        return false;
    }
}
