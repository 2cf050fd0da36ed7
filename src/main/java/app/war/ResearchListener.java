package app.war;

/**
 * Runs when the player presses the research panel's open button ({@link app.ui.ButtonClickAction}),
 * after the panel has hidden itself; the game screen shows the upgrades menu on its tech-tree tab.
 */
public interface ResearchListener extends Runnable {
}
