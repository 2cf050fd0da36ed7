// Stand-in for np.dcc.protect.EntryPoint, the licence-protection library's loader, whose native code cannot be had: it binds nothing.
package np.dcc.protect;

/**
 * The real stub(int) loads the protector's native library and registers the natives of the calling
 * class. This one does nothing, so those natives (SecurityUtils) stay unbound and every call to them
 * throws UnsatisfiedLinkError.
 */
public final class EntryPoint {
    public static void stub(int index) {
    }
}
