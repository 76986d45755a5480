package unnamed;

/**
 * Stand-in for ExoPlayer's player interface; callers reach the engine through PlaybackEngineImpl.
 */
public interface PlaybackEngine {
}
