package game.country;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.InputAction;

/**
 * The local player's actions waiting for the next game step. The UI and the clickers add to it
 * from the render thread; GameManager (offline) or the host's tick (multiplayer) takes everything
 * queued so far at once, in the order it was added.
 */
public final class ActionQueue {

    /** Queued actions, oldest first. GameManager gives the queue its list when it creates it. */
    public ArrayList<InputAction> actions;

    public synchronized void add(InputAction action) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(action);
    }

    /**
     * Takes every queued action and leaves the queue empty. The returned list belongs to the
     * caller; actions added afterwards go to a new list.
     */
    public synchronized ArrayList<InputAction> drain() {
        ArrayList<InputAction> taken = actions != null ? actions : new ArrayList<InputAction>();
        actions = new ArrayList<>();
        return taken;
    }
}
