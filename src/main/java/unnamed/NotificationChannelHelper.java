/*
 * The builder and the channel share CHANNEL_ID, so notifications built here post into the channel
 * created here, at low importance.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * API 26 calls for the playback notification's one channel.
 */
public final class NotificationChannelHelper {
    public static final String CHANNEL_ID = "shortdrama_playback";

    public static void init() {
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void startForegroundService(Context context, Intent service) {
        // The started service has to call startForeground shortly after it starts.
        context.startForegroundService(service);
    }
}
