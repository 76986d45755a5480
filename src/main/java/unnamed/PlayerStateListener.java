/*
 * Both kinds of change trigger the same full update, and the new value is dropped rather than
 * passed on.
 */
package unnamed;

/**
 * Keeps the media session's playback state in step with the owning player.
 */
public final class PlayerStateListener implements PlaybackListener {
    public final NativePlaybackBridge bridge;

    public PlayerStateListener(NativePlaybackBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        bridge.updatePlaybackState();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        bridge.updatePlaybackState();
    }
}
