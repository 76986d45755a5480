package unnamed;

/**
 * Stand-in for ExoPlayer's DecoderException.
 */
public class DecodingException extends Exception {
    /**
     * Only the message-and-cause constructor exists here.
     */
    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
