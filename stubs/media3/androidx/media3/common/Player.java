/*
 * Stand-in for androidx.media3.common.Player: the playback states and the listener that the
 * stand-in ExoPlayer reports them to.
 */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
