/*
 * Global-layout callback that measures how much of the screen the popup's content layout leaves
 * uncovered and reports keyboard changes through the popup's observer. On each layout it compares
 * the display size with the window's visible frame. The gap at the bottom is taken as the keyboard
 * height, and the left edge and the gap on the right are taken as side insets. A positive height
 * is remembered per orientation in static fields of SoftKeyboardPopup. The observer is called only
 * when the new values differ from the last ones stored there.
 */
package app.display;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SoftKeyboardPopup popup;

    public KeyboardLayoutListener(SoftKeyboardPopup popup) {
        this.popup = popup;
    }

    @Override
    public final void onGlobalLayout() {
        // Before the content layout exists there is nothing to measure, so the pass is skipped.
        if (this.popup.contentLayout != null) {
            Point screenSize = new Point();
            this.popup.activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
            Rect visibleFrame = new Rect();
            this.popup.contentLayout.getWindowVisibleDisplayFrame(visibleFrame);
            int currentOrientation = this.popup.activity.getResources().getConfiguration().orientation;
            int bottomInset = screenSize.y - visibleFrame.bottom;
            int left = visibleFrame.left;
            // Math.abs keeps the right gap non-negative even if the visible frame reaches past the
            // reported display width.
            int rightInset = Math.abs(screenSize.x - visibleFrame.right);
            boolean visible = true;
            if (bottomInset > 0) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    SoftKeyboardPopup.portraitKeyboardHeight = bottomInset;
                } else {
                    SoftKeyboardPopup.landscapeKeyboardHeight = bottomInset;
                }
            }

            // Until a height has been recorded in either orientation, visible stays true. After
            // that, a gap of zero or less means hidden. For example, once a portrait height of 600
            // is stored, a gap of 0 reports visible false with height 0.
            if (bottomInset <= 0 && (SoftKeyboardPopup.landscapeKeyboardHeight != 0 || SoftKeyboardPopup.portraitKeyboardHeight != 0)) {
                visible = false;
            }

            if (visible != SoftKeyboardPopup.keyboardVisible
                    || bottomInset != SoftKeyboardPopup.keyboardHeight
                    || left != SoftKeyboardPopup.visibleLeft
                    || rightInset != SoftKeyboardPopup.visibleRightInset
                    || currentOrientation != SoftKeyboardPopup.orientation) {
                SoftKeyboardPopup.keyboardVisible = visible;
                SoftKeyboardPopup.keyboardHeight = bottomInset;
                SoftKeyboardPopup.visibleLeft = left;
                SoftKeyboardPopup.visibleRightInset = rightInset;
                SoftKeyboardPopup.orientation = currentOrientation;
                if (this.popup.listener != null) {
                    this.popup.listener.onKeyboardHeightChanged(visible, bottomInset, left, rightInset, currentOrientation);
                }
            }
        }

    }
}
