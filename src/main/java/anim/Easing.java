package anim;

import com.badlogic.gdx.math.Interpolation;

/** The named easing curves of the statistics recap: libGDX interpolations. */
public final class Easing {
    /** A title fading in: slow at both ends. */
    public static final Interpolation fadeIn = Interpolation.fade;
    /** A number counting up: fast at first, settling on the final value. */
    public static final Interpolation countUp = Interpolation.pow2Out;

    private Easing() {
    }
}
