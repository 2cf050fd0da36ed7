/*
 * Runnable asking the settings screen's platform to show the privacy options form, with a no-op
 * callback.
 */
package app.war;

public final class PrivacyFormOpener implements Runnable {
    public final SettingsScreen screen;

    public PrivacyFormOpener(SettingsScreen ss) { this.screen = ss; }
    @Override public final void run() {
        screen.game.platform.showPrivacyOptionsForm(new PrivacyFormCallback());
    }
}
