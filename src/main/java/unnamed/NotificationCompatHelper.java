/*
 * Promotes the service to the foreground under notification id 8101, declaring the media playback
 * type that API 29 and up accept.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 29 call: a foreground service of the media playback type.
 */
public final class NotificationCompatHelper {
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(8101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
