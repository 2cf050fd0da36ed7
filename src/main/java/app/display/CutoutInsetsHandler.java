package app.display;

import android.content.res.Configuration;
import android.view.View;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.backends.android.w_2;

import app.graphics.Insets;
import app.view.ColorPickerDialog;
import app.view.PixelEditorDialog;
import app.view.WindowInsetsState;

/**
 * Reports cutout inset changes to the listener. The last reported state lives in static fields, so
 * every instance shares it.
 */
public final class CutoutInsetsHandler implements InsetsHandler {
    public final b_2 activity;
    public View contentView;
    public w_2 listener;
    public static boolean hasCutout;
    public static int cutoutLeft;
    public static int cutoutRight;
    public static int cutoutTop;
    public static int orientation;

    public CutoutInsetsHandler(b_2 activity) {
        this.activity = activity;
    }

    @Override
    public final void setListener(w_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void close() {
        // contentView is only set by start(), so closing before start only clears the listener.
        View view = this.contentView;
        if (view != null) {
            int unused = PixelEditorDialog.initToken;
            PixelEditorDialog.Compat.setInsetsListener(view, null);
        }
        this.listener = null;
    }

    @Override
    public final void start() {
        this.contentView = this.activity.findViewById(android.R.id.content);
        // Recording orientation here means an unchanged first callback can match the cache and be
        // skipped.
        orientation = this.activity.getResources().getConfiguration().orientation;
        View view = this.contentView;
        ColorPickerDialog insetsListener = new ColorPickerDialog() {
            public final WindowInsetsState onApplyInsets(WindowInsetsState insets) {
                // With no listener, insets pass through and the cache is left as it was.
                if (CutoutInsetsHandler.this.listener == null) {
                    return insets;
                }
                int currentOrientation = CutoutInsetsHandler.this.activity.getResources().getConfiguration().orientation;
                WindowInsetsState.Impl impl = insets.impl;
                boolean visible = impl.isTypeVisible(8);
                int top;
                int left;
                int right;
                if (visible) {
                    Insets cutout = impl.insetsForTypes(175);
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        int unused = cutout.bottom;
                    } else {
                        int unused = cutout.bottom;
                    }

                    top = cutout.bottom;
                    left = cutout.left;
                    right = cutout.right;
                } else {
                    // When the type is not visible, all three values are reported as zero.
                    top = 0;
                    right = 0;
                    left = 0;
                }

                // Insets are always returned unchanged. The listener fires only when one of the
                // five cached values differs.
                if (visible == CutoutInsetsHandler.hasCutout
                        && top == CutoutInsetsHandler.cutoutTop
                        && left == CutoutInsetsHandler.cutoutLeft
                        && right == CutoutInsetsHandler.cutoutRight
                        && currentOrientation == CutoutInsetsHandler.orientation) {
                    return insets;
                }
                // The cache is updated before notifying, so a callback that re-triggers insets
                // with the same values is skipped.
                CutoutInsetsHandler.hasCutout = visible;
                CutoutInsetsHandler.cutoutTop = top;
                CutoutInsetsHandler.cutoutLeft = left;
                CutoutInsetsHandler.cutoutRight = right;
                CutoutInsetsHandler.orientation = currentOrientation;
                CutoutInsetsHandler.this.listener.f(top, left, right, visible);

                return insets;
            }
        };
        int unused = PixelEditorDialog.initToken;
        PixelEditorDialog.Compat.setInsetsListener(view, insetsListener);
    }
}
