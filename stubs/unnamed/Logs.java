package unnamed;

import android.util.Log;

/**
 * Stand-in for ExoPlayer's Log.
 */
public final class Logs {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
