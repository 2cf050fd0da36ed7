// Stand-in for libGDX's com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightObserver, which gdx-backend-android 1.11.0 lacks (later versions have it): the one member app/display calls.
package com.badlogic.gdx.backends.android.keyboardheight;

/** Notified by the keyboard-height providers in app/display when the keyboard or the insets change. */
public interface KeyboardHeightObserver {

	/** @param opened whether the keyboard is shown (best effort)
	 * @param height the keyboard height in pixels
	 * @param leftInset the left inset to consider
	 * @param rightInset the right inset to consider
	 * @param orientation Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE */
	void onKeyboardHeightChanged (boolean opened, int height, int leftInset, int rightInset, int orientation);
}
