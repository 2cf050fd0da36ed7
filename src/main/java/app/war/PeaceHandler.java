package app.war;

/**
 * The game screen's handler of the peace conference's choice (see {@link ReportScreen}). It keeps
 * the screen, which the signing task ({@link PeaceProposalTask}) sends the peace action through and
 * whose peace panel it closes.
 */
public abstract class PeaceHandler implements ReportScreen {
    public final GameScreen screen;

    protected PeaceHandler(GameScreen screen) {
        this.screen = screen;
    }
}
