package startup;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A start-up task on the application context, selected by {@code kind}. Kind 0 is what
 * {@code app.war.UiCallbackTask} posts on the main looper a few seconds after start: it moves the
 * work off the main thread, onto a single short-lived background thread, as kind 1. Kind 1 writes
 * the app's baseline profile for ART ({@link ProfileInstaller#writeProfile(Context)}).
 */
public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // No core thread: the one worker ends as soon as the task is done.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>());
                executor.execute(new ContextTask(context, 1));
                break;
            }
            default:
                ProfileInstaller.writeProfile(context);
                break;
        }
    }
}
