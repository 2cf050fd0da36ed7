package core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * The drawing of a nuclear strike: {@code time} is how long it has run, {@code params} its look
 * and {@code renderer} the ShapeRenderer it draws with.
 */
public final class StrikeEffect {
    public float time;
    public Params params;
    public ShapeRenderer renderer;

    /** The look of a strike: how long it lasts, how far the blast ring grows, and its colours. */
    public static final class Params {
        public float duration = 2.5f;
        public float maxRadius = 48f;
        public final Color flashColor = new Color(1f, 0.95f, 0.8f, 1f);
        public final Color ringColor = new Color(1f, 0.45f, 0.1f, 1f);
    }
}
