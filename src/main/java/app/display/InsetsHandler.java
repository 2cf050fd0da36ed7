/*
 * Lifecycle shared by inset watchers: set a listener, start watching, then close.
 */
package app.display;

import com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightObserver;

public interface InsetsHandler {
    void setListener(KeyboardHeightObserver listener);

    void close();

    void start();
}
