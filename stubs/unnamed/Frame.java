package unnamed;

/**
 * Stand-in for ExoPlayer's Id3Frame: a frame with its four-character id.
 */
public abstract class Frame {
    public final String id;

    public Frame(String id) {
        this.id = id;
    }
}
