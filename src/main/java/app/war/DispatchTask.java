/*
 * Groups three unrelated actions behind one Runnable. The integer kind picks the branch and
 * decides how target and payload are cast. Kind 0 refills regions for a WarManager, kind 1 passes
 * a string to a TutorialManager callback, and any other value removes a listener from its registry
 * under the registration's lock.
 */
package app.war;

import app.core.ScenarioHost;
import common.ListenerHandle;
import game.country.TutorialManager;
import java.util.ArrayList;
import listeners.Listener;
import listeners.ListenerRegistration;
import registry.ListenerRegistry;

/** Runs one of several small tasks, selected by {@code kind}. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                WarManager self = (WarManager) target;
                // A cancelled war still clears battleRunning here, because the finally block below
                // is never reached on this early return.
                if (self.cancelled) {
                    self.battleRunning = false;
                    return;
                }
                try {
                    // Each int[] pair is refilled in both directions, first [0] against [1] and
                    // then [1] against [0]. Only the first two entries of each array are read.
                    for (int[] targetColors : (ArrayList<int[]>) payload) {
                        WarManager.refillRegions(self, targetColors[0], targetColors[1]);
                        WarManager.refillRegions(self, targetColors[1], targetColors[0]);
                    }
                } catch (Exception e) {
                    ScenarioHost.log.error("WarManager",
                            "Async encirclement failed: " + e.getMessage());
                } finally {
                    // Clearing the flag in finally resets it whether the loop completes or throws.
                    self.battleRunning = false;
                }
                break;
            }
            case 1: {
                TutorialManager self = (TutorialManager) target;
                if (self.callback != null) {
                    self.callback.accept((String) payload);
                }
                break;
            }
            default: {
                // Every kind other than 0 or 1 lands here, so target must then be a
                // ListenerRegistration or the cast throws ClassCastException.
                ListenerRegistration self = (ListenerRegistration) target;
                // Remove the listener while holding the registration's lock
                synchronized (self.lock) {
                    ListenerHandle prev = self.handle;
                    ((ListenerRegistry) prev.registry).listeners.remove
                            ((Listener) prev.listener);
                }
                break;
            }
        }
    }
}
