package unnamed;

/**
 * Stand-in for ExoPlayer's Extractor interface.
 */
public interface ContainerExtractor {
    /**
     * Declares no IOException, unlike ExoPlayer.
     */
    boolean sniff(MediaInput input);

    void init(ExtractorSink output);

    int read(MediaInput input, ExtractorParams seekPosition);

    void seek(long timeUs, long position);

    void release();
}
