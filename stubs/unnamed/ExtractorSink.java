package unnamed;

/**
 * Stand-in for ExoPlayer's ExtractorOutput with its one track output: the caller hands it in.
 */
public interface ExtractorSink {
    void endTracks();

    void setSeekMap(TimeSeekPoint seekMap);

    void sampleData(byte[] frame, long timeUs);
}
