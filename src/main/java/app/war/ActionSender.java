package app.war;

import ru.nortarex.david.cgs.game.InputAction;

/**
 * Where the diplomacy panels send the actions the player takes. The game screen queues them
 * (GameScreen.performAction), so in multiplayer they reach the host; without a sender the panels
 * execute an action on the local game directly.
 */
public interface ActionSender {
    void send(InputAction action);
}
