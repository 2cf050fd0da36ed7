package app.util;

/**
 * String joins used by the country name lookup and reports. Unlike
 * {@link LayoutUtil#concat(String, String, String)}, which hands back a builder for more appends,
 * {@link #concat} returns the finished string.
 */
public final class StringConcat {
    private StringConcat() {
    }

    /** {@code a + b + c}: "country_", "GER" and "_fascism" give "country_GER_fascism". */
    public static String concat(String a, String b, String c) {
        return LayoutUtil.join(a, b, c);
    }

    /** Appends a number and a suffix to {@code sb} and returns the whole text. */
    public static String appendAndBuild(StringBuilder sb, int value, String suffix) {
        return LayoutUtil.appendAndBuild(sb, value, suffix);
    }
}
