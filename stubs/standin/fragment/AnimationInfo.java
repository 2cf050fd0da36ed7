// Stand-in for androidx.fragment.app.DefaultSpecialEffectsController.AnimationInfo (fragment 1.6.2), which is package-private there and so cannot be named from app.war: UiCallbackTask kind 13 casts its payload to it.
package standin.fragment;

import androidx.core.os.CancellationSignal;
import androidx.fragment.app.SpecialEffectsController;

/** The animation effect of a fragment operation; isPop tells whether the operation pops the back stack. */
public final class AnimationInfo extends SpecialEffectsInfo {
    private final boolean isPop;

    public AnimationInfo(SpecialEffectsController.Operation operation, CancellationSignal signal, boolean isPop) {
        super(operation, signal);
        this.isPop = isPop;
    }
}
