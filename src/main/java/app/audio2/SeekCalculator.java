/*
 * Turns a position and a duration into a long time value; also Disposable.
 */
package app.audio2;

import app.util.Disposable;

public interface SeekCalculator extends Disposable {
    long computeTime(float position, float duration);
}
