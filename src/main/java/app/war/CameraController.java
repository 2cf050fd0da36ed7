package app.war;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;

/**
 * Flies the map camera to a point. Start a flight with {@link #flyTo} or by setting
 * {@link #flying}, {@link #flyProgress} = 0 and the target, as the game screen does; each
 * {@link #update} then moves the camera along an ease-in-out curve until it arrives.
 */
public final class CameraController {
    public boolean flying = false;
    /** 0 at the start of a flight, 1 on arrival. */
    public float flyProgress = 0f;
    public float targetX, targetY;
    /** Zoom to reach on arrival; 0 or less keeps the zoom. */
    public float targetZoom = -1f;
    /** Seconds a flight takes. */
    public float duration = 0.8f;
    /** Where the current flight started. */
    public float startX, startY, startZoom;

    public void flyTo(float x, float y, float zoom) {
        targetX = x;
        targetY = y;
        targetZoom = zoom;
        flyProgress = 0f;
        flying = true;
    }

    /** Advances the flight; returns true while it moved the camera. */
    public boolean update(OrthographicCamera camera, float delta) {
        if (!flying || camera == null) return false;
        if (flyProgress <= 0f) {
            startX = camera.position.x;
            startY = camera.position.y;
            startZoom = camera.zoom;
        }
        flyProgress = duration > 0f ? Math.min(1f, flyProgress + delta / duration) : 1f;
        float t = Interpolation.smooth.apply(flyProgress);
        camera.position.x = MathUtils.lerp(startX, targetX, t);
        camera.position.y = MathUtils.lerp(startY, targetY, t);
        if (targetZoom > 0f) {
            camera.zoom = MathUtils.lerp(startZoom, targetZoom, t);
        }
        camera.update();
        if (flyProgress >= 1f) {
            flying = false;
            targetZoom = -1f;
        }
        return true;
    }

    /** Stops a flight where the camera is. */
    public void cancel() {
        flying = false;
        targetZoom = -1f;
    }
}
