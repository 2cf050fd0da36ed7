/*
 * Contract for a player: transport controls, volume and a playing query, on top of Disposable.
 */
package app.audio2;

import app.util.Disposable;

public interface AudioPlayer extends Disposable {
    void play();

    boolean isPlaying();

    void release();

    void pause();

    void setVolume(float volume);

    void stop();
}
