package unnamed;

public final class PendingImageSave {
    public final Object callback;
    public final Object bytes;

    public PendingImageSave(Object callback, Object bytes) {
        this.callback = callback;
        this.bytes = bytes;
    }
}
