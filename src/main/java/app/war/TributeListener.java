package app.war;

/**
 * Runs when an ultimatum to the selected country is allowed (not at war, not cooling down, and the
 * cost can be paid or is waived); the game screen opens the ultimatum dialog.
 */
public interface TributeListener extends Runnable {
}
