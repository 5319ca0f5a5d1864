// Stand-in for androidx.media3 (not served here): states and the listener NativePlayerActivity uses.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    /** Called on the main looper. */
    interface Listener {
        default void onPlaybackStateChanged(int state) { }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }

        default void onPlayerError(PlaybackException error) { }

        default void onRenderedFirstFrame() { }

        default void onTracksChanged(Tracks tracks) { }

        default void onVideoSizeChanged(VideoSize videoSize) { }
    }
}
