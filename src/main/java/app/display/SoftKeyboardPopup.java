/*
 * PopupWindow that serves as an InsetsHandler by showing itself over the activity's content view.
 * Its static fields hold the last keyboard state that KeyboardLayoutListener computed and compares
 * against. start() records the orientation and shows the popup only if it is not already showing
 * and the content view has a window token. close() drops the observer and dismisses the popup.
 */
package app.display;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightObserver;

public final class SoftKeyboardPopup extends PopupWindow implements InsetsHandler {
    public AndroidApplication activity;
    public View contentView;
    public LinearLayout contentLayout;
    public KeyboardHeightObserver listener;
    public static boolean keyboardVisible;
    public static int keyboardHeight;
    public static int visibleLeft;
    public static int visibleRightInset;
    public static int portraitKeyboardHeight;
    public static int landscapeKeyboardHeight;
    public static int orientation;

    @Override
    public final void setListener(KeyboardHeightObserver listener) {
        this.listener = listener;
    }

    @Override
    public final void close() {
        this.listener = null;
        this.dismiss();
    }

    @Override
    public final void start() {
        this.contentView = this.activity.findViewById(android.R.id.content);
        orientation = this.activity.getResources().getConfiguration().orientation;
        // With no window token yet the popup cannot be shown, so this call only records the
        // orientation and start() has to be called again to show it.
        if (!this.isShowing() && this.contentView.getWindowToken() != null) {
            this.setBackgroundDrawable(new ColorDrawable(0));
            this.showAtLocation(this.contentView, 0, 0, 0);
        }
    }

    public SoftKeyboardPopup(final Context context) {
        super(context);
    }
}
