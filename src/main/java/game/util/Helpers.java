package game.util;

import app.util.MathUtil;

/** {@link MathUtil} under the name Country and GameScreen use. */
public class Helpers extends MathUtil {
}
