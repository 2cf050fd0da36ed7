package viewport;

import app.core.AppContext;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

/**
 * Scaling/letterboxing policy for the world camera.
 */
public abstract class Viewport {

    public Camera camera;
    public float worldWidth, worldHeight;
    public int screenX, screenY, screenWidth, screenHeight;

    public final Vector3 worldScreenSize = new Vector3();

    /** Resize: (screenW, screenH). centerCamera=true re-centers, false only sizes. */
    public abstract void update(int screenW, int screenH, boolean centerCamera);

    /** Re-applies screen rect + world size to the camera without re-running the scale algorithm. */
    public final void apply() { applyViewport(false); }

    // Sets the GL viewport (converted when the back buffer size differs from the window size),
    // then copies the world size to the camera.
    public final void applyViewport(boolean centerCamera) {
        // Work on copies so the stored screen rect stays in window units while only the GL call
        // gets converted values.
        int sx = screenX, sy = screenY, sw = screenWidth, sh = screenHeight;
        // Conversion runs only when the window and back buffer sizes differ; when they match, the
        // rect passes through unchanged.
        if (AppContext.graphics.getWidth() != AppContext.graphics.getBackBufferWidth()
            || AppContext.graphics.getHeight() != AppContext.graphics.getBackBufferHeight()) {
            sx = AppContext.scaleX(sx); sy = AppContext.scaleY(sy);
            sw = AppContext.scaleX(sw); sh = AppContext.scaleY(sh);
        }
        AppContext.gl.glViewport(sx, sy, sw, sh);
        Camera cam = camera;
        cam.viewportWidth = worldWidth;
        cam.viewportHeight = worldHeight;
        // Offsets the camera by half the world size, e.g. an 800x480 world moves it by (400, 240).
        if (centerCamera) cam.position.set(worldWidth / 2f, worldHeight / 2f, 0f);
        camera.update();
    }
}
