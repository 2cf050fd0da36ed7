/*
 * Step button that repeats its autosave adjustment while held. The first constructor makes a "<"
 * button that steps by -1; the byte overload makes a ">" button that steps by +1, and the byte's
 * value is not used.
 */
package app.ui;

import app.widget.LabeledButton;

import com.badlogic.gdx.graphics.Color;

/** Step button ("<" or ">") that keeps adjusting the autosave setting while held. */
public final class RepeatStepButton extends LabeledButton{
	public final SettingsScreen screen;
	public final int direction;
	public float holdTime = 0.0f;
	public float repeatAccum = 0.0f;
	
	public RepeatStepButton(SettingsScreen screen,int x, int y, int w, int h, Color fill, Color text, OptionAction action){
		super(x, y, w, h, "<", fill, text, action);
		this.screen = screen;
		this.direction = 0;
	}
	
	public RepeatStepButton(SettingsScreen screen,int x, int y, int w, int h, Color fill, Color text, OptionAction action, byte dummy){
		super(x, y, w, h, ">", fill, text, action);
		this.screen = screen;
		this.direction = 1;
	}
	
	/**
	 * While the inherited disabled flag is set, holdTime counts up. After 0.4 s the accumulator
	 * triggers one step each time it passes 0.05 s and keeps the remainder, so the rate holds near
	 * 20 steps a second with uneven frames. At most one step happens per frame. Clearing the flag
	 * resets both timers.
	 */
	public final void animate(float delta){
		switch(direction){
			case 0:{
				super.animate(delta);
				if (disabled){
	                holdTime += delta;
	                if (holdTime > 0.4f) {
	                    repeatAccum += delta;
	                    if (repeatAccum > 0.05f) {
	                        repeatAccum -= 0.05f;
	                        screen.settings.adjustAutosave(-1);
	                        screen.refreshLabels();
	                    }
	                }
	            }else{
	            	holdTime = 0.0f;
	                repeatAccum = 0.0f;
	            }
			}break;
			default:{
				super.animate(delta);
				if (disabled){
	                holdTime += delta;
	                if (holdTime > 0.4f) {
	                    repeatAccum += delta;
	                    if (repeatAccum > 0.05f) {
	                        repeatAccum -= 0.05f;
	                        screen.settings.adjustAutosave(1);
	                        screen.refreshLabels();
	                    }
	                }
	            } else{
	            	holdTime = 0.0f;
	                repeatAccum = 0.0f;
	            }
			}
		}
	}
} // end class RepeatStepButton;
