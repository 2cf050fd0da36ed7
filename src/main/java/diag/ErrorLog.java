package diag;

import util.LogUtil;

/**
 * The logging helpers of {@link LogUtil} under the name some callers use.
 */
public class ErrorLog extends LogUtil {
}
