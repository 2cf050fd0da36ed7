package viewport;

import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.math.Vector2;

/** Fits the source size to the screen, then extends the world on short edges so it fills the screen without distortion. */
public final class FitViewport extends Viewport {

    public float sourceWidth;
    public float sourceHeight;
    public Scaling fitScaler;

    // Scale is defined by the source size. Where the fitted image is smaller than
    // the screen on one edge, grow the world on that edge until it fills.
    @Override
public final void update(int sw, int sh, boolean centerCamera) {
        Vector2 scale = fitScaler.apply(sourceWidth, sourceHeight, sw, sh);
        int sx = Math.round(scale.x), sy = Math.round(scale.y);
        worldWidth = sourceWidth;
        worldHeight = sourceHeight;
        if (sx < sw) {
            // Convert the missing pixels to world units at the current world-per-pixel ratio. E.g.
            // 800x480 fitted as 800x480 on a 1000x480 screen: grow = 200 * (480 / 480) = 200,
            // world width 1000, sx 1000.
            float grow = (sw - sx) * (worldHeight / sy);
            worldWidth += grow;
            sx += Math.round(grow * (sy / worldHeight));
        }
        if (sy < sh) {
            float grow = (sh - sy) * (worldWidth / sx);
            worldHeight += grow;
            sy += Math.round(grow * (sx / worldWidth));
        }
        // Centers the scaled rect; offsets are zero once an edge has grown to fill.
        screenX = (sw - sx) / 2;
        screenY = (sh - sy) / 2;
        screenWidth = sx;
        screenHeight = sy;
        applyViewport(centerCamera);
    }
}
