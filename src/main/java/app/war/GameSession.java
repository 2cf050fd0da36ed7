package app.war;

import app.core.ScenarioHost;

import com.badlogic.gdx.Preferences;

/**
 * Options of the running game that the settings window may change while it is open, kept in the
 * "CGS_Session" preferences. The session made last is the current one ({@link #getCurrent}).
 * {@code fullMilitaryEfficiency} gives the player's country full military efficiency whatever its
 * conscription (see Country.getMilitaryEfficiency).
 */
public final class GameSession {
    private static final String PREFS = "CGS_Session";

    private static GameSession current;

    public boolean fullMilitaryEfficiency;

    /** Run after each save; null for none. */
    private Runnable callback;

    /** Reads the stored options and makes this the current session. */
    public GameSession() {
        Preferences prefs = ScenarioHost.log.getPreferences(PREFS);
        this.fullMilitaryEfficiency = prefs.getBoolean("fullMilitaryEfficiency", false);
        current = this;
    }

    /** The session made last, or null when none was made. */
    public static GameSession getCurrent() {
        return current;
    }

    /** Writes the options back to storage, then runs the callback if one is set. */
    public void save() {
        Preferences prefs = ScenarioHost.log.getPreferences(PREFS);
        prefs.putBoolean("fullMilitaryEfficiency", this.fullMilitaryEfficiency);
        prefs.flush();
        if (this.callback != null) {
            this.callback.run();
        }
    }

    /** The callback run after each save; null removes it. */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
