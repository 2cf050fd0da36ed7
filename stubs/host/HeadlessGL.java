// Stand-in for the device's GPU (EGL and OpenGL ES 2.0), which this machine lacks: an EGL that answers
// that a GLES 2.0 configuration is there, and a GL20 that draws nothing, hands out object ids and
// reports shaders compiled, programs linked and framebuffers complete, so that libGDX's Android backend
// and the game's rendering code run on the JVM under Robolectric.
package host;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public final class HeadlessGL {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private HeadlessGL() {
    }

    /** The EGL that {@link EGLContext#getEGL()} hands out: one display, one GLES 2.0 RGBA8888 configuration. */
    public static EGL egl() {
        return (EGL) Proxy.newProxyInstance(HeadlessGL.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "eglChooseConfig":
                    EGLConfig[] configs = (EGLConfig[]) args[2];
                    if (configs != null && configs.length > 0) configs[0] = new EGLConfig() { };
                    int[] count = (int[]) args[4];
                    if (count != null) count[0] = 1;
                    return true;
                case "eglGetConfigAttrib":
                    ((int[]) args[3])[0] = configAttribute((Integer) args[2]);
                    return true;
                case "eglGetDisplay":
                    return new EGLDisplay() { };
                case "eglGetCurrentContext":
                    return new EGLContext() {
                        @Override
                        public GL getGL() {
                            return gl10();
                        }
                    };
                case "eglGetError":
                    return EGL10.EGL_SUCCESS;
                default:
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
    }

    private static int configAttribute(int attribute) {
        switch (attribute) {
            case 0x3024: case 0x3023: case 0x3022: case 0x3021: return 8; // red, green, blue, alpha size
            case 0x3025: return 16; // depth size
            default: return 0;
        }
    }

    /** A GL that is both libGDX's GL20 and Android's GL10, as AndroidGraphics' callbacks take it. */
    public static GL20 gl20() {
        return (GL20) gl10();
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(HeadlessGL.class.getClassLoader(), new Class<?>[] {GL20.class, GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glCreateShader": case "glCreateProgram": case "glGenTexture": case "glGenBuffer":
                case "glGenFramebuffer": case "glGenRenderbuffer": case "glGetUniformLocation": case "glGetAttribLocation":
                    return nextId.getAndIncrement();
                case "glGenTextures": case "glGenBuffers": case "glGenFramebuffers": case "glGenRenderbuffers":
                    IntBuffer ids = (IntBuffer) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) ids.put(ids.position() + i, nextId.getAndIncrement());
                    return null;
                case "glGetShaderiv": case "glGetProgramiv":
                    int name = (Integer) args[1];
                    ((IntBuffer) args[2]).put(((IntBuffer) args[2]).position(),
                            name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? GL20.GL_TRUE : 0);
                    return null;
                case "glGetIntegerv":
                    int what = (Integer) args[0];
                    ((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(),
                            what == GL20.GL_MAX_TEXTURE_SIZE || what == GL20.GL_MAX_RENDERBUFFER_SIZE ? 4096 : 0);
                    return null;
                case "glCheckFramebufferStatus":
                    return GL20.GL_FRAMEBUFFER_COMPLETE;
                case "glGetString":
                    int which = (Integer) args[0];
                    return which == GL20.GL_VERSION ? "OpenGL ES 2.0 headless" : which == GL20.GL_EXTENSIONS ? "" : "headless";
                case "glGetShaderInfoLog": case "glGetProgramInfoLog": case "glGetActiveAttrib": case "glGetActiveUniform":
                    return "";
                default:
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return method.getName().startsWith("glIs");
                    if (type == int.class) return 0;
                    if (type == float.class) return 0f;
                    return null;
            }
        });
    }
}
