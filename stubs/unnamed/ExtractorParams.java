package unnamed;

/**
 * Stand-in for ExoPlayer's PositionHolder, which a raw stream never fills.
 */
public final class ExtractorParams {
}
