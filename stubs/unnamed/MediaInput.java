package unnamed;

/**
 * Stand-in for ExoPlayer's ExtractorInput: reads return -1 at the end of input.
 */
public interface MediaInput {
    int read(byte[] target, int offset, int length);
}
