package host;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.SharedLibraryLoader;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.nortarex.david.cgs.AndroidLauncher;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game under Robolectric the way Android runs it: starts {@link AndroidLauncher}, then does
 * the work of the GL thread (surface created and changed, one onDrawFrame per frame) on the headless
 * GPU of {@link HeadlessGL}, and feeds touches and keys through the backend's input as the view would.
 */
public final class GameHost {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    private static boolean nativesLoaded;

    public final ActivityController<AndroidLauncher> controller;
    public final AndroidLauncher activity;
    public final AndroidGraphics graphics;
    private final GL10 gl = HeadlessGL.gl10();
    private long downTime;

    /** Length of the game's music clips (src/main/assets/music), which Robolectric's media player plays out. */
    private static final int MUSIC_CLIP_MILLIS = 4000;

    private GameHost() {
        loadNatives();
        // Robolectric's MediaPlayer plays a data source only with media info; the game's tracks get their length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MUSIC_CLIP_MILLIS, 0));
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        activity = controller.get();
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.onSurfaceCreated(gl, null);
        graphics.setGL20((GL20) gl);
        Gdx.gl = Gdx.gl20 = (GL20) gl;
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
    }

    /** The desktop natives of libGDX and FreeType stand in for the Android ones (same JNI entry points). */
    private static synchronized void loadNatives() {
        if (nativesLoaded) return;
        GdxNativesLoader.disableNativesLoading = true;
        SharedLibraryLoader loader = new SharedLibraryLoader();
        loader.load("gdx");
        loader.load("gdx-freetype");
        nativesLoaded = true;
    }

    public static GameHost start() {
        GameHost host = new GameHost();
        host.frame();
        return host;
    }

    /** One frame: the backend's onDrawFrame (input events, posted runnables, render), then the main looper. */
    public void frame() {
        graphics.onDrawFrame(gl);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /**
     * Frames for at least the given seconds of the game's clock (it reads real time). Android's clock
     * (SystemClock: the looper's delayed messages, the media player's playback) moves on as much.
     */
    public void run(float seconds) {
        long start = System.nanoTime();
        long end = start + (long) (seconds * 1e9);
        long moved = 0;
        while (System.nanoTime() < end) {
            frame();
            long due = (System.nanoTime() - start) / 1_000_000;
            SystemClock.sleep(due - moved);
            moved = due;
        }
        frame();
    }

    public Screen screen() {
        return ((Game) activity.getApplicationListener()).getScreen();
    }

    /** A finger down and up at a point of the screen (y down, as Android reports it), a frame after each. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    public void drag(int fromX, int fromY, int toX, int toY, int steps) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        frame();
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps);
            frame();
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        frame();
    }

    /** A finger held still at a point for at least the given seconds of the game's clock, then lifted. */
    public void hold(int x, int y, float seconds) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(seconds);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        ((AndroidInput) activity.getInput()).onTouch(graphics.getView(), event);
        event.recycle();
    }

    /** A mouse wheel turned by the given notches over a point (positive: away from the user, which zooms the map in), then a frame. */
    public void wheel(int x, int y, float notches) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        ((AndroidInput) activity.getInput()).onGenericMotion(graphics.getView(), event);
        event.recycle();
        frame();
    }

    /** A key pressed and released, as the view hands it to the backend. */
    public void key(int keyCode) {
        AndroidInput input = (AndroidInput) activity.getInput();
        input.onKey(graphics.getView(), keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
        input.onKey(graphics.getView(), keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frame();
    }
}
