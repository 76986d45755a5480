/*
 * The ready answer, the timeout task and the first-frame event share fields on the bridge. A
 * listener stays attached after it answers ready, and it leaves only at its first frame, on an
 * error or at the timeout.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows one source replacement: answers the held result when the source is ready (or fails),
 * then records and sends its first frame. It removes itself and the timeout when done, and acts
 * only while it is the bridge's current source listener.
 */
public final class SourceEventListener implements PlaybackListener {
    public final NativePlaybackBridge bridge;
    public final PlaybackEngineImpl player;
    public final long revision;

    public SourceEventListener(NativePlaybackBridge bridge, PlaybackEngineImpl player, long revision) {
        this.bridge = bridge;
        this.player = player;
        this.revision = revision;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Only state 3 answers, and only once, because pendingResult is cleared right after.
        if (state != 3 || bridge.sourceListener != this || bridge.pendingResult == null) return;
        bridge.mainHandler.removeCallbacks(bridge.sourceTimeoutTask);
        Map<String, Object> output = new HashMap<>();
        output.put("sourceRevision", revision);
        // Any negative duration is sent as 0.
        output.put("durationMs", Math.max(0, player.getDuration()));
        bridge.pendingResult.success(output);
        bridge.pendingResult = null;
    }

    @Override
    public void onRenderedFirstFrame() {
        // The revision check keeps a frame from a superseded source from being recorded.
        if (bridge.sourceListener == this && bridge.sourceRevision == revision) {
            bridge.firstFrameRevisions.put(bridge.playerId, revision);
            bridge.sendEvent(bridge.playerId, "firstFrame");
        }
        // Runs even when the checks fail, so a stale listener detaches at its first frame.
        finish();
    }

    @Override
    public void onPlayerError(Exception error) {
        if (bridge.sourceListener == this && bridge.pendingResult != null) {
            bridge.pendingResult.error("source_error", error.getMessage(), null);
            bridge.pendingResult = null;
        }
        finish();
    }

    public void finish() {
        player.removeListener(this);
        // Only the current listener clears the shared state, so a stale one cannot undo a newer
        // replacement's timeout or listener.
        if (bridge.sourceListener == this) {
            bridge.mainHandler.removeCallbacks(bridge.sourceTimeoutTask);
            bridge.sourceListener = null;
            bridge.sourcePlayer = null;
        }
    }
}
