/*
 * Holds one pipeline, whose message channel collects big-endian bytes.
 */
package unnamed;

public final class PlaybackChain {
    public final Pipeline pipeline = new Pipeline();

    public static final class Pipeline {
        public final MessageChannel messages = new MessageChannel();
    }
}
