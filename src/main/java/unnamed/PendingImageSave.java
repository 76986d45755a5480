/*
 * Pairs a save's result callback with the bytes to write once permission allows.
 */
package unnamed;

public final class PendingImageSave {
    public final ResultCallback callback;
    public final Object bytes;

    public PendingImageSave(ResultCallback callback, Object bytes) {
        this.callback = callback;
        this.bytes = bytes;
    }
}
