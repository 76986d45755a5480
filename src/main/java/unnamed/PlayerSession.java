/*
 * Tracks whether a session was disposed, and holds its pending result callback.
 */
package unnamed;

public final class PlayerSession {
    public boolean disposed;
    public ResultCallback callback;
}
