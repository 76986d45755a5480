/*
 * Keeps a pick's result callback and the context whose content resolver reads the picked uri.
 */
package unnamed;

import android.content.Context;

public final class PendingResultHolder {
    public final Context context;
    public ResultCallback callback;

    public PendingResultHolder(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
