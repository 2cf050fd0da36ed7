/*
 * Maps the full world size onto the screen rectangle returned by the stretch scaler, centres it by
 * splitting the leftover screen space evenly, and always re-centres the camera whatever
 * centerCamera says.
 */
package viewport;

import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.math.Vector2;

/** Stretches so the world always fills the full screen, distorting the image. */
public final class StretchViewport extends Viewport {

    public Scaling stretchScaler;

    @Override
public final void update(int sw, int sh, boolean centerCamera) {
        Vector2 scale = stretchScaler.apply(worldWidth, worldHeight, sw, sh);
        float scaledWidth = Math.round(scale.x);
        float scaledHeight = Math.round(scale.y);
        screenX = (sw - (int) scaledWidth) / 2;
        screenY = (sh - (int) scaledHeight) / 2;
        screenWidth = (int) scaledWidth;
        screenHeight = (int) scaledHeight;
        applyViewport(true);
    }
}
