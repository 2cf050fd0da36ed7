package app.util;

/**
 * The static helpers of {@link LayoutUtil} under the name some callers use.
 */
public class AlignUtil extends LayoutUtil {
}
