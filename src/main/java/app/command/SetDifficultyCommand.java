/*
 * Turns a difficulty name into a level regardless of case, applies it to the game manager and
 * echoes the name that belongs to that level.
 */
package app.command;

import game.country.GameManager;
import app.util.MathUtil;

public final class SetDifficultyCommand implements GameApi.Command {
    private final String difficulty;

    public SetDifficultyCommand(String difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public String execute() {
        // An IllegalArgumentException from the lookup or from setDifficulty becomes an error reply
        // listing the accepted names.
        try {
            int level = MathUtil.difficultyValueOf(difficulty.toUpperCase());
            GameManager.getInstance().setDifficulty(level);
            return GameApi.successJson("Difficulty set to " + MathUtil.difficultyName(level));
        } catch (IllegalArgumentException e) {
            return GameApi.errorJson("Unknown difficulty: " + difficulty + ". Valid: EASY, NORMAL, HARD");
        }
    }
}
