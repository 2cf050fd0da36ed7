// Stand-in for the device's EGLContext class, whose native EGL implementation this machine lacks:
// getEGL() hands out the headless EGL of host.HeadlessGL. On a device the system's class is used.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = host.HeadlessGL.egl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
