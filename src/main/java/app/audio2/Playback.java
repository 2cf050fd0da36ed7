/*
 * Declares no members of its own; it only extends Disposable.
 */
package app.audio2;

import app.util.Disposable;

public interface Playback extends Disposable {
}
