/*
 * Groups the API 31 picture-in-picture step around the builder it is given.
 */
package unnamed;

import android.app.PictureInPictureParams;

/**
 * API 31 marker: the caller sets auto-enter on the builder it passes.
 */
public final class PipCompat {
    public static void applyAutoEnter(PictureInPictureParams.Builder builder) {
    }
}
