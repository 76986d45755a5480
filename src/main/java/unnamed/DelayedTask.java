/*
 * Posted as the timeout of one source replacement. It acts only if that replacement is still
 * current and unanswered, so a late run after success, an error or a newer replacement does
 * nothing.
 */
package unnamed;

/**
 * Kind 6 is the source timeout: a replacement still pending through its listener fails with
 * "source_timeout".
 */
public final class DelayedTask implements Runnable {
    public final NativePlaybackBridge bridge;
    public final PlaybackEngineImpl player;
    public final SourceEventListener listener;
    public final int kind;

    public DelayedTask(NativePlaybackBridge bridge, PlaybackEngineImpl player, SourceEventListener listener, int kind) {
        this.bridge = bridge;
        this.player = player;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 6 || bridge.sourceListener != listener || bridge.pendingResult == null) return;
        bridge.pendingResult.error("source_timeout", "Source did not become ready in time", null);
        bridge.pendingResult = null;
        // finish detaches the listener and clears the bridge's source state.
        listener.finish();
    }
}
