package unnamed;

/**
 * Stand-in for the video player's buffer settings: how far ahead the engine buffers.
 */
public final class BufferConfig {
    public long forwardBufferUs = 5_000_000;
}
