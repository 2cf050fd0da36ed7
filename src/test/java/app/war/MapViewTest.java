package app.war;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.math.Vector3;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * On the map of a started game: a drag pans the camera, a pinch or the mouse wheel zooms it
 * within the screen's limits, a tap on another country in diplomacy mode shows it in the diplomacy panel.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /** A one-finger drag over the map moves the camera against the finger. */
    @Test
    public void dragPansTheCamera() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(8); // map mode
        pinch(host, 100, 600); // zoom in, so that the map is wider than the view
        settle(host, screen);
        float x = screen.camera2.position.x;
        float y = screen.camera2.position.y;

        int cx = GameHost.WIDTH / 2, cy = GameHost.HEIGHT / 2;
        host.drag(cx - 100, cy, cx + 100, cy + 60, 10);
        assertTrue("x " + x + " -> " + screen.camera2.position.x, screen.camera2.position.x < x - 1);
        assertTrue("y " + y + " -> " + screen.camera2.position.y, screen.camera2.position.y > y + 1);
    }

    /** Spreading two fingers zooms in, down to minZoom at most; pinching them back stops at maxZoom. */
    @Test
    public void pinchZoomsWithinTheLimits() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(8);
        float widest = screen.camera2.zoom;
        assertEquals(screen.maxZoom, widest, 1e-4f);

        pinch(host, 200, 260);
        assertTrue("zoom target " + screen.brushScale, screen.brushScale < widest && screen.brushScale > screen.minZoom);
        host.run(0.5f);
        assertTrue("camera zoom " + screen.camera2.zoom, screen.camera2.zoom < widest);

        pinch(host, 4, 640);
        assertEquals(screen.minZoom, screen.brushScale, 1e-6f);

        pinch(host, 640, 4);
        assertEquals(screen.maxZoom, screen.brushScale, 1e-6f);
        host.run(1.5f);
        assertEquals(screen.maxZoom, screen.camera2.zoom, 1e-3f);
    }

    /** The mouse wheel zooms in notch by notch, never past minZoom, and back out to maxZoom. */
    @Test
    public void wheelZoomsWithinTheLimits() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(8);
        float widest = screen.brushScale;
        wheel(host, 1);
        float one = screen.brushScale;
        assertTrue("zoom target " + one, one < widest);
        for (int i = 0; i < 60; i++) wheel(host, 1);
        assertEquals(screen.minZoom, screen.brushScale, 1e-6f);
        for (int i = 0; i < 60; i++) wheel(host, -1);
        assertEquals(screen.maxZoom, screen.brushScale, 1e-6f);
    }

    /** One notch of a mouse wheel over the middle of the screen (1 away from the user: zoom in), as Android reports it. */
    private static void wheel(GameHost host, int notch) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = GameHost.WIDTH / 2;
        coords[0].y = GameHost.HEIGHT / 2;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, notch);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0,
                android.view.InputDevice.SOURCE_MOUSE, 0);
        ((AndroidInput) host.activity.getInput()).onGenericMotion(host.graphics.getView(), event);
        event.recycle();
        host.frame();
    }

    /** In diplomacy mode a tap on another country shows that country in the diplomacy panel. */
    @Test
    public void tapOnAnotherCountryShowsItInTheDiplomacyPanel() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        host.key(9); // 2: diplomacy
        assertTrue(screen.dialogPanel.visible);
        int[] point = foreignPoint(screen);
        assertNotNull("a foreign country on screen", point);
        CountryTemplate target = screen.mapData.getCell(countryAt(screen, point[0], point[1]));

        host.tap(point[0], point[1]);
        assertNotNull(screen.dialogPanel.selectedCountry);
        assertEquals(target.key, screen.dialogPanel.selectedCountry.key);
        assertEquals(target.id, ModeManager.getInstance().selectedCountry);
        assertEquals(target.getDisplayName().toUpperCase(), screen.dialogPanel.titleLabel.label);
    }

    /** Frames until the camera's flight to the player's country, started by Play, has ended. */
    private static void settle(GameHost host, GameScreen screen) {
        long end = System.nanoTime() + 5_000_000_000L;
        do host.run(0.3f); while (screen.cameraController.flying && System.nanoTime() < end);
    }

    /** A screen point over the map, off every menu, where a country other than the player's lies. */
    private static int[] foreignPoint(GameScreen screen) {
        for (int y = GameHost.HEIGHT / 4; y < GameHost.HEIGHT * 3 / 4; y += 20) {
            for (int x = GameHost.WIDTH / 5; x < GameHost.WIDTH * 4 / 5; x += 20) {
                if (screen.hitTester.isOverMenu(x, y)) continue;
                int id = countryAt(screen, x, y);
                if (id >= 0 && id != screen.playerCountryId && screen.mapData.getCell(id) != null) {
                    // the neighbours of the point too, so that the tap lands well inside
                    if (countryAt(screen, x + 4, y + 4) == id && countryAt(screen, x - 4, y - 4) == id) return new int[] {x, y};
                }
            }
        }
        return null;
    }

    private static int countryAt(GameScreen screen, int x, int y) {
        Vector3 world = screen.drawPaintLayer(x, y);
        return screen.mapData.countryIndexAt((int) world.x, (int) (screen.bounds.height - world.y));
    }

    /** Two fingers down around the middle of the screen at one distance, moved apart (or together) to another, lifted. */
    private static void pinch(GameHost host, int from, int to) {
        int cx = GameHost.WIDTH / 2, cy = GameHost.HEIGHT / 2;
        long down = SystemClock.uptimeMillis();
        touch(host, down, MotionEvent.ACTION_DOWN, cx - from / 2, cy, -1, 0);
        touch(host, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - from / 2, cy, cx + from / 2, cy);
        for (int i = 1; i <= 6; i++) {
            int d = from + (to - from) * i / 6;
            touch(host, down, MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy);
        }
        touch(host, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - to / 2, cy, cx + to / 2, cy);
        touch(host, down, MotionEvent.ACTION_UP, cx - to / 2, cy, -1, 0);
    }

    /** One touch event of one or two pointers (x2 < 0: one), handed to the backend as the view does, then a frame. */
    private static void touch(GameHost host, long down, int action, int x1, int y1, int x2, int y2) {
        int count = x2 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = i == 0 ? y1 : y2;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        ((AndroidInput) host.activity.getInput()).onTouch(host.graphics.getView(), event);
        event.recycle();
        host.frame();
    }
}
