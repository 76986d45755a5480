/*
 * A save parked while the storage permission is asked: its context, its save and a handled flag.
 */
package unnamed;

import android.content.Context;

public final class PendingRequest {
    public final Context context;
    public PendingImageSave payload;
    public boolean handled;

    public PendingRequest(Context context, PendingImageSave payload) {
        this.context = context;
        this.payload = payload;
    }
}
