package unnamed;

import android.content.Context;

public final class PendingResultHolder {
    public final Context context;
    public Object callback;

    public PendingResultHolder(Context context, Object callback) {
        this.context = context;
        this.callback = callback;
    }
}
