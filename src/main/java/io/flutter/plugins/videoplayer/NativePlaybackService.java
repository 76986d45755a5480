/*
 * Runs a foreground service whose media notification mirrors and controls the MediaSession held in
 * the static mediaSession field. onStartCommand stops the service when no session is set.
 * Otherwise it applies the intent's action, rebuilds the notification and puts the service in the
 * foreground with it. The actions it handles are "previous", "toggle" and "next", the same ones
 * the notification's buttons send back to this service. buildNotification reads the session
 * controller's current metadata and playback state on every call, so each start command refreshes
 * the title, the buttons and the ongoing flag.
 */
package io.flutter.plugins.videoplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import com.dorrivan.app.R;

import unnamed.NotificationCompatHelper;
import unnamed.NotificationChannelHelper;

public final class NativePlaybackService extends Service {
    /**
     * Must be non-null before buildNotification runs, since that method dereferences it without a
     * check; onStartCommand tests it first.
     */
    public static MediaSession mediaSession;
    /**
     * Refers to the live service between onCreate and onDestroy and is null otherwise.
     */
    public static NativePlaybackService instance;

    public final Notification buildNotification() {
        PendingIntent contentIntent;
        // Tapping the notification opens the app's launch activity; a package without a launch
        // intent leaves the notification with no content intent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            contentIntent = null;
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannelHelper.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        MediaMetadata metadata = mediaSession.getController().getMetadata();
        PlaybackState playbackState = mediaSession.getController().getPlaybackState();
        // Buffering counts as playing, so the notification stays ongoing and shows a pause button
        // while loading; onStartCommand's toggle case uses the same test.
        boolean isPlaying = (playbackState != null) && (playbackState.getState() == PlaybackState.STATE_PLAYING || playbackState.getState() == PlaybackState.STATE_BUFFERING);

        CharSequence title;
        // With no metadata, the app's label is used as the title and the content text is empty.
        if (metadata == null) {
            title = getApplicationInfo().loadLabel(getPackageManager());
        } else {
            title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        }

        String artist;
        if (metadata == null) {
            artist = "";
        } else {
            artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        }

        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying);
        long actions = 0;
        if (playbackState != null) {
            actions = playbackState.getActions();
        }
        // Starts at 1 for the play/pause button, which is always added; previous and next are
        // added only when the state's action bits allow them.
        int actionCount = 1;
        if ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0L) {
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_previous,
                    getString(R.string.playback_previous),
                    PendingIntent.getService(this, 1,
                            new Intent(this, NativePlaybackService.class).setAction("previous"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            ).build());
            actionCount++;
        }
        builder.addAction(new Notification.Action.Builder(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                getString(isPlaying ? R.string.playback_pause : R.string.playback_play),
                PendingIntent.getService(this, 2,
                        new Intent(this, NativePlaybackService.class).setAction("toggle"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
        ).build());
        if ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0L) {
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_next,
                    getString(R.string.playback_next),
                    PendingIntent.getService(this, 3,
                            new Intent(this, NativePlaybackService.class).setAction("next"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            ).build());
            actionCount++;
        }
        // Every added button is shown in the compact view in order: both skip actions give indices
        // {0, 1, 2}, and neither gives just {0}.
        int[] compactActions = new int[actionCount];
        for (int index = 0; index < actionCount; ++index) {
            compactActions[index] = index;
        }
        builder.setStyle(new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(compactActions));
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.init();
            // The channel is created here, before onStartCommand builds the first notification.
            manager.createNotificationChannel(NotificationChannelHelper.createChannel(
                    getString(R.string.playback_notification_channel)));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a session there is nothing to show or control, so the service stops without
        // entering the foreground.
        if (mediaSession == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        } else {
            if (intent != null && intent.getAction() != null) {
                // Unknown actions and intents without an action fall through to the foreground
                // refresh below.
                switch (intent.getAction()) {
                    case "previous":
                        mediaSession.getController().getTransportControls().skipToPrevious();
                        break;
                    case "toggle":
                        PlaybackState playbackState = mediaSession.getController().getPlaybackState();
                        // Pauses when playing or buffering and plays otherwise, matching the
                        // button icon that buildNotification chose.
                        if ((playbackState != null) && (playbackState.getState() == PlaybackState.STATE_PLAYING || playbackState.getState() == PlaybackState.STATE_BUFFERING)) {
                            mediaSession.getController().getTransportControls().pause();
                        } else {
                            mediaSession.getController().getTransportControls().play();
                        }
                        break;
                    case "next":
                        mediaSession.getController().getTransportControls().skipToNext();
                        break;
                    default:
                        break;
                }
            }
        }
        // Every command that gets past the session check rebuilds the notification from the
        // session state and re-enters the foreground with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationCompatHelper.startForegroundCompat(this, buildNotification());
        } else {
            startForeground(8101, buildNotification());
        }
        // The system does not recreate the service after killing it unless new start requests
        // arrive.
        return Service.START_NOT_STICKY;
    }
}
