/*
 * Each call returns a fresh, unset picture-in-picture params builder.
 */
package unnamed;

import android.app.PictureInPictureParams;

/**
 * API 26 call.
 */
public final class PipParamsFactory {
    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
