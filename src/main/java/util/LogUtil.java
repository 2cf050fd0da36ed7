package util;

import com.badlogic.gdx.Application;

/**
 * Logging helpers: each finishes a message held in a StringBuilder and writes it through the
 * application's log under a tag. Not final: {@code gfx.LogHelper} and {@code diag.ErrorLog} are
 * the same helpers under the names their callers use.
 */
public class LogUtil {
    protected LogUtil() {
    }

    /** Appends {@code suffix} to {@code message} and logs it at info level. */
    public static void log(StringBuilder message, String suffix, Application app, String tag) {
        app.log(tag, message.append(suffix).toString());
    }

    /**
     * Logs {@code message} followed by the exception's message at error level, e.g. "Failed to
     * parse terrain.json: " and the parser's complaint. The stack trace goes with it.
     */
    public static void logException(Exception e, StringBuilder message, Application app, String tag) {
        app.error(tag, message.append(e.getMessage()).toString(), e);
    }

    public static void logError(Exception e, StringBuilder message, Application app, String tag) {
        logException(e, message, app, tag);
    }

    public static void report(Exception e, StringBuilder message, Application app, String tag) {
        logException(e, message, app, tag);
    }
}
