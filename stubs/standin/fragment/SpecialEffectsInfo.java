// Stand-in for androidx.fragment.app.DefaultSpecialEffectsController.SpecialEffectsInfo (fragment 1.6.2), which is package-private there and so cannot be named from app.war: the members UiCallbackTask kind 13 calls.
package standin.fragment;

import androidx.core.os.CancellationSignal;
import androidx.fragment.app.SpecialEffectsController;

/** A special effect (animation or transition) of one fragment operation, ended by completeSpecialEffect. */
public class SpecialEffectsInfo {
    private final SpecialEffectsController.Operation operation;
    private final CancellationSignal signal;

    public SpecialEffectsInfo(SpecialEffectsController.Operation operation, CancellationSignal signal) {
        this.operation = operation;
        this.signal = signal;
    }

    /** The fragment operation this effect belongs to. */
    public final SpecialEffectsController.Operation getOperation() {
        return operation;
    }

    /** Tells the operation that this effect is over, as the real one does. */
    public final void completeSpecialEffect() {
        operation.completeSpecialEffect(signal);
    }
}
