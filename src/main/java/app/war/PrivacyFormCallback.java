/*
 * No-op Runnable, passed to the privacy options form as its callback.
 */
package app.war;

public final class PrivacyFormCallback implements Runnable {
    @Override public final void run() { }
}
