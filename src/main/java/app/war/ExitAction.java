package app.war;

import app.core.ScenarioHost;

/**
 * Leaves the game: the main menu's Exit button (kind 0) and the back key on the top level of the
 * menu. The application is asked to exit, so libGDX pauses and disposes the game and the activity
 * finishes; nothing is halted by force.
 */
public final class ExitAction implements Runnable {
    public final int kind;

    public ExitAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ScenarioHost.log.log("MainMenuScreen", "Exit requested (" + kind + ")");
        ScenarioHost.log.exit();
    }
}
