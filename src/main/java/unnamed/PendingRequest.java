package unnamed;

import android.content.Context;

public final class PendingRequest {
    public final Context context;
    public Object payload;
    public boolean handled;

    public PendingRequest(Context context, Object payload) {
        this.context = context;
        this.payload = payload;
    }
}
