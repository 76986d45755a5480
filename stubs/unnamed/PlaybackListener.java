package unnamed;

/**
 * Stand-in for ExoPlayer's Player.Listener.
 */
public interface PlaybackListener {
    default void onPlaybackStateChanged(int state) {
    }

    default void onIsPlayingChanged(boolean isPlaying) {
    }

    default void onRenderedFirstFrame() {
    }

    /**
     * ExoPlayer passes a PlaybackException here.
     */
    default void onPlayerError(Exception error) {
    }
}
