package align;

import app.util.LayoutUtil;

/**
 * The static helpers of {@link LayoutUtil} under the name some callers use.
 */
public class AlignMath extends LayoutUtil {
}
