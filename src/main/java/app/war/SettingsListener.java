package app.war;

/**
 * Listener slot of the in-game settings panel ({@link app.ui.SettingsScreen#listener}). The panel
 * keeps the field but nothing calls through it: its buttons report with OptionAction codes and the
 * game screen wires Apply/Back with runnables, so the type declares no methods.
 */
public interface SettingsListener {
}
