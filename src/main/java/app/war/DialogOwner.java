package app.war;

import ru.nortarex.david.cgs.game.InputAction;

/**
 * What the ultimatum dialog sends its confirmed ultimatum through: the game screen's action queue.
 */
public interface DialogOwner {
    void performAction(InputAction action);
}
