package app.display;

import com.badlogic.gdx.backends.android.w_2;

/**
 * Lifecycle is setListener, then start, then close. Implementations drop the listener in close().
 */
public interface InsetsHandler {
    void setListener(w_2 listener);

    void close();

    void start();
}
