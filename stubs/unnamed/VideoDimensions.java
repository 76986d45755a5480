package unnamed;

/**
 * Stand-in for ExoPlayer's VideoSize.
 */
public final class VideoDimensions {
    public final int width;
    public final int height;
    public final float pixelRatio;

    /**
     * ExoPlayer's VideoSize also carries unappliedRotationDegrees, absent here.
     */
    public VideoDimensions(int width, int height, float pixelRatio) {
        this.width = width;
        this.height = height;
        this.pixelRatio = pixelRatio;
    }
}
