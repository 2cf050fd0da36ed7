package app.war;

/**
 * Receives the choice made in the peace conference panel ({@link app.ui.PeaceConferencePanel}):
 * the chosen peace terms, and whether the player is asked to confirm them before they are signed.
 */
public interface ReportScreen {
    void dispatch(int terms, boolean confirm);
}
