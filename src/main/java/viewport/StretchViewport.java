package viewport;

import app.util.StretchScaler;
import geom.Point2;

/** Stretches so the world always fills the full screen, distorting the image. */
public final class StretchViewport extends Viewport {

    public StretchScaler stretchScaler;

    @Override
public final void update(int sw, int sh, boolean centerCamera) {
        Point2 scale = stretchScaler.scale(worldWidth, worldHeight, sw, sh);
        float scaledWidth = Math.round(scale.x);
        float scaledHeight = Math.round(scale.y);
        // Centers the scaled rect; integer division puts any odd leftover pixel on the far side.
        screenX = (sw - (int) scaledWidth) / 2;
        screenY = (sh - (int) scaledHeight) / 2;
        screenWidth = (int) scaledWidth;
        screenHeight = (int) scaledHeight;
        // Always re-centers, whatever centerCamera was passed.
        applyViewport(true);
    }
}
