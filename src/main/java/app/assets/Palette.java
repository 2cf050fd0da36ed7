package app.assets;

/**
 * Colours offered for new government forms in the governments editor, as RGBA8888 ints (for
 * {@code new Color(int)}): the accent first, then eleven swatches of distinct hues.
 */
public final class Palette {
    public static final int accent = 0xE0A030FF;
    public static final int swatch1 = 0xD94C4CFF;
    public static final int swatch2 = 0x4C7FD9FF;
    public static final int swatch3 = 0x4CB050FF;
    public static final int swatch4 = 0xE6C23AFF;
    public static final int swatch5 = 0x9C5CD6FF;
    public static final int swatch6 = 0xE07B39FF;
    public static final int swatch7 = 0x3FBFBFFF;
    public static final int swatch8 = 0xD95C9CFF;
    public static final int swatch9 = 0x8C6A45FF;
    public static final int swatch10 = 0x7A8C99FF;
    public static final int swatch11 = 0x2E5E3EFF;

    private Palette() {
    }
}
