package app.ui;

/**
 * Short number formatting for resource lines.
 */
public final class TextFormat {
    private static final long[] STEPS = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L};
    private static final String[] SUFFIXES = {"T", "B", "M", "K"};

    private TextFormat() {
    }

    /**
     * Below 1000 the plain number; above, one decimal and K, M, B or T, with a trailing ".0"
     * dropped: 950 gives "950", 12345 gives "12.3K", 2000000 gives "2M", -1500 gives "-1.5K".
     * The decimal is truncated, not rounded, so 999999 gives "999.9K".
     */
    public static String formatCompact(long value) {
        // Long.MIN_VALUE has no positive counterpart, so it is shown in full.
        if (value == Long.MIN_VALUE) {
            return Long.toString(value);
        }
        long abs = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        for (int i = 0; i < STEPS.length; i++) {
            if (abs >= STEPS[i]) {
                long tenths = abs / (STEPS[i] / 10);
                long whole = tenths / 10;
                long fraction = tenths % 10;
                return sign + whole + (fraction != 0 ? "." + fraction : "") + SUFFIXES[i];
            }
        }
        return Long.toString(value);
    }
}
