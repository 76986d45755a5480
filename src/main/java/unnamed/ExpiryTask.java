/*
 * Each task is scheduled against one player and one expiry time. A later source or a new expiry
 * changes the bridge's fields, so a stale task returns without sending anything.
 */
package unnamed;

/**
 * While the bridge still owns the player with this expiry, kind 0 sends "sourceExpiring" and kind
 * 1 "sourceExpired".
 */
public final class ExpiryTask implements Runnable {
    public final NativePlaybackBridge bridge;
    public final long playerId;
    public final long expiresAtMs;
    public final int kind;

    public ExpiryTask(NativePlaybackBridge bridge, long playerId, long expiresAtMs, int kind) {
        this.bridge = bridge;
        this.playerId = playerId;
        this.expiresAtMs = expiresAtMs;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (bridge.playerId != playerId || bridge.expiresAtMs != expiresAtMs) return;
        // Any kind other than 0 sends sourceExpired, and the event carries the expiry time under
        // expiresAtMs.
        bridge.sendEvent(playerId, kind == 0 ? "sourceExpiring" : "sourceExpired", "expiresAtMs", expiresAtMs);
    }
}
