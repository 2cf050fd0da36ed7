/*
 * Watches the window insets of the activity's content view and reports changes to a
 * KeyboardHeightObserver. start() looks up the content view, records the current orientation and
 * installs an insets listener on that view; close() removes the listener and drops the observer.
 * On each insets pass the listener works out a visibility flag, a top value and left and right
 * edges, compares them and the orientation with the last values kept in static fields, and calls
 * the observer only when something differs. Because those last-seen values are static, every
 * instance in the process shares them.
 */
package app.display;

import android.content.res.Configuration;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightObserver;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class CutoutInsetsHandler implements InsetsHandler {
    public final AndroidApplication activity;
    public View contentView;
    public KeyboardHeightObserver listener;
    /**
     * These start as false and zero, so a first pass with nothing visible and no orientation
     * change matches them and reports nothing.
     */
    public static boolean hasCutout;
    public static int cutoutLeft;
    public static int cutoutRight;
    public static int cutoutTop;
    public static int orientation;

    public CutoutInsetsHandler(AndroidApplication activity) {
        this.activity = activity;
    }

    @Override
    public final void setListener(KeyboardHeightObserver listener) {
        this.listener = listener;
    }

    @Override
    public final void close() {
        View view = this.contentView;
        if (view != null) {
            ViewCompat.setOnApplyWindowInsetsListener(view, null);
        }
        this.listener = null;
    }

    @Override
    public final void start() {
        this.contentView = this.activity.findViewById(android.R.id.content);
        // Seeding the orientation here stops the first pass in the same orientation from counting
        // as a change on that ground alone.
        orientation = this.activity.getResources().getConfiguration().orientation;
        View view = this.contentView;
        OnApplyWindowInsetsListener insetsListener = new OnApplyWindowInsetsListener() {
            public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // With no observer set, the insets pass through and the stored state is left as it
                // was, so a later pass can still report the change.
                if (CutoutInsetsHandler.this.listener == null) {
                    return insets;
                }
                int currentOrientation = CutoutInsetsHandler.this.activity.getResources().getConfiguration().orientation;
                WindowInsetsCompat impl = insets;
                boolean visible = impl.isVisible(8);
                int top;
                int left;
                int right;
                if (visible) {
                    Insets cutout = impl.getInsets(175);
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        int unused = cutout.bottom;
                    } else {
                        int unused = cutout.bottom;
                    }

                    top = cutout.bottom;
                    left = cutout.left;
                    right = cutout.right;
                } else {
                    top = 0;
                    right = 0;
                    left = 0;
                }

                // Identical repeated passes end here, so the observer sees each distinct state
                // once.
                if (visible == CutoutInsetsHandler.hasCutout
                        && top == CutoutInsetsHandler.cutoutTop
                        && left == CutoutInsetsHandler.cutoutLeft
                        && right == CutoutInsetsHandler.cutoutRight
                        && currentOrientation == CutoutInsetsHandler.orientation) {
                    return insets;
                }
                // The state is stored before the callback runs, so it always holds what was last
                // reported.
                CutoutInsetsHandler.hasCutout = visible;
                CutoutInsetsHandler.cutoutTop = top;
                CutoutInsetsHandler.cutoutLeft = left;
                CutoutInsetsHandler.cutoutRight = right;
                CutoutInsetsHandler.orientation = currentOrientation;
                CutoutInsetsHandler.this.listener.onKeyboardHeightChanged(visible, top, left, right, currentOrientation);

                return insets;
            }
        };
        ViewCompat.setOnApplyWindowInsetsListener(view, insetsListener);
    }
}
