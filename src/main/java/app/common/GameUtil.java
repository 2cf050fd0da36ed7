package app.common;

import app.util.MathUtil;

/** {@link MathUtil} under the name GameManager uses. */
public class GameUtil extends MathUtil {
}
