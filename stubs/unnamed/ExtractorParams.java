package unnamed;

/**
 * Stand-in for ExoPlayer's PositionHolder.
 */
public final class ExtractorParams {
    public long position;
}
