package app.layout;

import app.util.LayoutUtil;

/**
 * Label placement on the editor and menu buttons, and the few text helpers those screens use.
 *
 * <p>A button label is centred on its button and moved by the press offset, so it sinks with the
 * button face: {@code size / div + position + pressOffset} (div is 2). {@code centered},
 * {@code centerOffset}, {@code textOffset} and {@code center} are that one formula under the names
 * their callers use. Unlike {@link LayoutUtil#center}, which returns the start of a centred span,
 * these return the centre point the label is drawn around.
 */
public final class ButtonLayout {
    /** Difficulty values by saved index: the save stores the difficulty less one. */
    public static final int[] difficultyValues = {1, 2, 3, 4};

    private ButtonLayout() {
    }

    /**
     * Centre of a span {@code size} long at {@code position}, moved by {@code pressOffset}: a
     * button 200 wide at x 100, pressed by 2, gives 202.
     */
    public static int centered(int size, int div, int position, int pressOffset) {
        return size / div + position + pressOffset;
    }

    public static int centerOffset(int size, int div, int position, int pressOffset) {
        return centered(size, div, position, pressOffset);
    }

    public static int textOffset(int size, int div, int position, int pressOffset) {
        return centered(size, div, position, pressOffset);
    }

    public static int center(int size, int div, int position, int pressOffset) {
        return centered(size, div, position, pressOffset);
    }

    /**
     * Start of a row of equal cards whose middle card ({@code size} wide) is centred on
     * {@code middle}: one card pitch ({@code step}) left of the middle card's start.
     */
    public static int centeredStart(int size, int div, int middle, int step) {
        return middle - size / div - step;
    }

    /** A new builder holding {@code text}. */
    public static StringBuilder builderOf(String text) {
        return LayoutUtil.builder(text);
    }

    public static StringBuilder textBuilder(String text) {
        return LayoutUtil.builder(text);
    }

    /**
     * A new builder holding {@code text} and a blank line, for a note to be appended below it.
     */
    public static StringBuilder wrapText(String text) {
        return new StringBuilder(text).append("\n\n");
    }
}
