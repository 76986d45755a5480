/*
 * Each transport control maps to one bridge command with no argument, except seek, which passes
 * the target position. The bridge, not this class, decides what each command does.
 */
package unnamed;

import android.media.session.MediaSession;

/**
 * Turns the media session's transport controls into command events.
 */
public final class MediaSessionCallback extends MediaSession.Callback {
    public final NativePlaybackBridge bridge;

    public MediaSessionCallback(NativePlaybackBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPlay() {
        bridge.sendCommand("play", null);
    }

    @Override
    public void onPause() {
        bridge.sendCommand("pause", null);
    }

    @Override
    public void onSkipToNext() {
        bridge.sendCommand("next", null);
    }

    @Override
    public void onSkipToPrevious() {
        bridge.sendCommand("previous", null);
    }

    @Override
    public void onStop() {
        bridge.sendCommand("stop", null);
    }

    @Override
    public void onSeekTo(long position) {
        // position is the target in milliseconds as the media session gives it, boxed as a Long.
        bridge.sendCommand("seek", position);
    }
}
