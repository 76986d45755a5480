package unnamed;

/**
 * Stand-in for ExoPlayer's Util.intToStringMaxRadix: bundle field keys.
 */
public final class MediaUtils {
    public static String fieldKey(int value) {
        return Integer.toString(value, Character.MAX_RADIX);
    }
}
