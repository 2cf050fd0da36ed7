package app.war;

/**
 * Callback slot of the in-game settings panel ({@link app.ui.SettingsScreen#settingsCallback}).
 * Like {@link SettingsListener} it is held but never called, so the type declares no methods.
 */
public interface SettingsCallback {
}
