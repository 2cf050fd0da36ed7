package app.war;

/**
 * Hook of {@link game.country.TutorialManager#callback}: told the id of the element a tutorial
 * step points at (a diplomacy button such as "dip_declare_war", or a building such as
 * "iron_mine"), so the game screen can scroll the panel that holds it into view.
 */
public interface TutorialAction {
    void onHighlight(String key);

    /** Same as {@link #onHighlight}. */
    default void track(String key) {
        onHighlight(key);
    }

    /** Same as {@link #onHighlight}. */
    default void accept(String key) {
        onHighlight(key);
    }
}
