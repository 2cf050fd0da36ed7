package app.war;

/**
 * Runs when the player asks the diplomacy panel for a proxy war and has enough influence in the
 * viewed country; the game screen then lets the player pick the target.
 */
public interface CloseListener extends Runnable {
}
