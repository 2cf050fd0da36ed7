package app.war;

/**
 * Runs when the player confirms in the screen's confirm dialog (app.ui.ConfirmDialog); for peace
 * terms this signs them ({@link PeaceProposalTask}).
 */
public interface PeaceConfirmListener extends Runnable {
}
