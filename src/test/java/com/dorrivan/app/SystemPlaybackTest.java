/*
 * Tests how the native playback bridge reaches system surfaces: the media session, the foreground
 * notification of NativePlaybackService, and picture-in-picture. Robolectric's MediaSession talks
 * to no session service, so LinkedSession and LinkedControls pass published state to the
 * controller and route the transport controls back to the session's callback. This lets tests read
 * what the bridge published and press buttons as the system would. Before each test, start builds
 * the activity, listens for events, creates a player and waits for it to load. startService drives
 * the service with action intents through one reused controller, and RefusingPip is applied to a
 * single test so the activity refuses picture-in-picture.
 */
package com.dorrivan.app;

import static com.dorrivan.app.AppStart.bridge;
import static com.dorrivan.app.AppStart.call;
import static com.dorrivan.app.AppStart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import com.dorrivan.app.AppStart.Events;
import io.flutter.plugins.videoplayer.NativePlaybackService;
import unnamed.EngineCache;
import unnamed.PlaybackEngineImpl;
import unnamed.VideoDimensions;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemPlaybackTest.LinkedSession.class, SystemPlaybackTest.LinkedControls.class})
public final class SystemPlaybackTest {
    static final String NATIVE = "shortdrama/playback_native";

    /**
     * Robolectric's media session reaches no session service. As the service would, this hands
     * what the session is given to its controller, and the controller's transport controls to the
     * session's callback.
     */
    @Implements(MediaSession.class)
    public static final class LinkedSession {
        /**
         * Static so LinkedControls can reach it; it holds the callback of the last session given
         * one. The handler argument is ignored, so callbacks run at once on the calling thread.
         */
        static MediaSession.Callback callback;
        @RealObject
        MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
            callback = sessionCallback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Passes the state to the session's own controller, which is where the tests read it
            // back.
            shadowOf(session.getController()).setMetadata(metadata);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            shadowOf(session.getController()).setPlaybackState(state);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static final class LinkedControls {
        @Implementation
        protected void play() {
            // Each control calls the stored callback directly, so a control pressed before any
            // session has set its callback would find it null.
            LinkedSession.callback.onPlay();
        }

        @Implementation
        protected void pause() {
            LinkedSession.callback.onPause();
        }

        @Implementation
        protected void skipToNext() {
            LinkedSession.callback.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            LinkedSession.callback.onSkipToPrevious();
        }
    }

    @Implements(Activity.class)
    public static final class RefusingPip extends ShadowActivity {
        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            // Always refuses, so enterPip must report false even when the feature is present.
            return false;
        }
    }

    final Application application = RuntimeEnvironment.getApplication();
    final Events events = new Events();
    ActivityController<MainActivity> activity;
    ServiceController<NativePlaybackService> service;
    String media;
    long id;
    PlaybackEngineImpl player;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        EngineCache.registry.messenger.listen(NATIVE + "/events", events);
        media = AppStart.mediaFile();
        id = (Long) call("shortdrama/player", "create", map("url", media)).value;
        player = bridge().playerRegistry.holders.find(id).player;
        // Waits up to 500 rounds of 10 ms, 5 seconds in all, for the playback state to reach 3.
        // Each round idles the main looper so posted work can run.
        for (int wait = 0; wait < 500 && player.getPlaybackState() != 3; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        // Only destroys the service when a test has started one.
        if (service != null) service.destroy();
    }

    static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        // Collects the action titles in order, which gives the button row from left to right.
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    void startService(String action) {
        // The first call creates the service, and later calls reuse it with the new intent so each
        // action reaches the same instance. The looper is then idled so work the service posts is
        // done before the assertions.
        Intent intent = new Intent(application, NativePlaybackService.class).setAction(action);
        service = service == null ? Robolectric.buildService(NativePlaybackService.class, intent).create()
                : service.withIntent(intent);
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateStateReachesTheMediaSession() throws Exception {
        call(NATIVE, "configure", map("playerId", id));
        // updateState publishes metadata and playback state through the shadow to the controller.
        call(NATIVE, "updateState", map("playerId", id, "title", "Episode 2", "durationMs", 90_000, "nextEnabled", true));
        MediaController controller = bridge().mediaSession.getController();
        assertEquals("Episode 2", controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        // With no subtitle, the artist is an empty string rather than null.
        assertEquals("", controller.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(90_000, controller.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
        // The player was created but never played, so the state is paused, and only the enabled
        // skip actions are offered.
        assertEquals(PlaybackState.STATE_PAUSED, controller.getPlaybackState().getState());
        assertTrue((controller.getPlaybackState().getActions() & PlaybackState.ACTION_SKIP_TO_NEXT) != 0);
        assertEquals(0, controller.getPlaybackState().getActions() & PlaybackState.ACTION_SKIP_TO_PREVIOUS);
    }

    @Test
    public void backgroundAudioShowsTheMediaNotificationAndItsButtonsSendCommands() throws Exception {
        call(NATIVE, "configure", map("playerId", id, "backgroundAudio", true, "title", "Episode 3",
                "subtitle", "Season 1", "nextEnabled", true));
        // Turning on backgroundAudio starts the service, and the test then runs its start command
        // itself.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(NativePlaybackService.class.getName(), started.getComponent().getClassName());
        startService(null);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Episode 3", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Season 1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Paused, with next enabled and previous not, gives only Play and Next.
        assertEquals(Arrays.asList("Play", "Next"), buttons(shown));

        call(NATIVE, "replaceSource", map("playerId", id, "url", media, "play", true));
        call(NATIVE, "updateState", map("playerId", id, "previousEnabled", true));
        // After playback starts with previous enabled, the notification with id 8101 shows all
        // three buttons, with Pause in place of Play.
        Notification playing = shadowOf((NotificationManager) application.getSystemService(
                Application.NOTIFICATION_SERVICE)).getNotification(8101);
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), buttons(playing));
        // Clears the events so far so the command list below starts empty.
        events.take("event");

        // Each action intent becomes one command event, toggle while playing gives pause, and the
        // session's seek and stop callbacks join the same list.
        startService("toggle");
        startService("next");
        startService("previous");
        LinkedSession.callback.onSeekTo(5_000);
        LinkedSession.callback.onStop();
        assertEquals(Arrays.asList("pause", "next", "previous", "seek", "stop"), events.take("command"));
        // A seek also sends its target time as positionMs.
        LinkedSession.callback.onSeekTo(7_000);
        assertEquals(Arrays.asList(7_000L), events.take("positionMs"));

        // Turning background audio off stops the service.
        call(NATIVE, "updateState", map("playerId", id, "backgroundAudio", false));
        assertEquals(NativePlaybackService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationFallbacksAndServiceWithoutSession() throws Exception {
        call(NATIVE, "configure", map("playerId", id, "backgroundAudio", true));
        startService(null);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // With no title, the notification falls back to the app name, and with next not allowed
        // only Play appears.
        assertEquals("Dorrivan", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("Play"), buttons(shown));

        // Release stops the service and clears its static session. A later toggle then finds
        // nothing to control, and the service stops itself.
        call(NATIVE, "release", map("playerId", id));
        assertEquals(NativePlaybackService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertNull(NativePlaybackService.mediaSession);
        startService("toggle");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    void allowPip() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    @Test
    public void pictureInPictureLetterboxesTheVideoAndComesBack() throws Exception {
        allowPip();
        // A 1920x1080 video with square pixels is set directly on the player, so the bridge sizes
        // the pip window and the letterbox from it.
        player.videoSize = new VideoDimensions(1920, 1080, 1f);
        // With the feature on, configure answers that pip is supported and autoPip turns on
        // auto-enter in the params; updateState can turn it off again.
        assertEquals(map("pipSupported", true), call(NATIVE, "configure", map("playerId", id, "autoPip", true)).value);
        assertTrue(bridge().pipParams.isAutoEnterEnabled());
        call(NATIVE, "updateState", map("playerId", id, "autoPip", false));
        assertFalse(bridge().pipParams.isAutoEnterEnabled());
        assertEquals(true, call(NATIVE, "enterPip", map("playerId", id)).value);
        assertTrue(activity.get().isInPictureInPictureMode());
        // Entering pip moves the overlay onto the activity's decor view.
        assertSame(activity.get().getWindow().getDecorView(), bridge().overlayLayout.getParent());
        // The test reports the mode change itself, and the bridge then sends active true.
        activity.get().onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(Arrays.asList(true), events.take("active"));

        // Reads the texture view's transform as nine values so the scale entries can be checked.
        float[] transform = new float[9];
        bridge().textureView.getTransform(null).getValues(transform);
        // A 16:9 video in the 320x470 window fills the width: (320 / (16 / 9)) / 470 of the height.
        assertEquals(1f, transform[Matrix.MSCALE_X], 0.001f);
        assertEquals(320f * 9 / 16 / 470, transform[Matrix.MSCALE_Y], 0.001f);

        // exitPip brings the activity back with FLAG_ACTIVITY_REORDER_TO_FRONT. Once the mode
        // ends, the overlay is removed and the events are a pipChanged and a command.
        assertEquals(true, call(NATIVE, "exitPip", map("playerId", id)).value);
        Intent front = shadowOf(activity.get()).getNextStartedActivity();
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        activity.get().onPictureInPictureModeChanged(false, new Configuration());
        assertNull(bridge().overlayLayout);
        assertEquals(Arrays.asList("pipChanged", "command"), events.take("event"));
    }

    @Test
    public void leavingPictureInPictureFollowsTheLifecycle() throws Exception {
        allowPip();
        call(NATIVE, "configure", map("playerId", id));
        call(NATIVE, "enterPip", map("playerId", id));
        activity.get().onPictureInPictureModeChanged(true, new Configuration());
        // Pausing while in pip turns the bridge off. Leaving pip while paused and then resuming
        // turns it back on and sends restore.
        activity.pause();
        assertFalse(bridge().enabled);
        activity.get().onPictureInPictureModeChanged(false, new Configuration());
        events.take("event");
        activity.resume();
        assertTrue(bridge().enabled);
        assertEquals(Arrays.asList("restore"), events.take("command"));

        call(NATIVE, "enterPip", map("playerId", id));
        activity.get().onPictureInPictureModeChanged(true, new Configuration());
        // Stopping while in pip sets pipReady. Leaving pip then ends with a close command and
        // playerId -1, and starting the activity again clears pipReady.
        activity.pause().stop();
        assertTrue(bridge().pipReady);
        activity.get().onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(Arrays.asList(null, null, "close"), events.take("command"));
        assertEquals(-1L, bridge().playerId);
        activity.start();
        assertFalse(bridge().pipReady);
    }

    @Test
    @Config(shadows = RefusingPip.class)
    public void enterPipFailsWithoutTheFeatureOrWhenRefused() throws Exception {
        call(NATIVE, "configure", map("playerId", id));
        // Without the feature, enterPip answers false. With it, RefusingPip makes the activity
        // refuse, which also answers false and leaves no overlay behind.
        assertEquals(false, call(NATIVE, "enterPip", map("playerId", id)).value);
        allowPip();
        assertEquals(false, call(NATIVE, "enterPip", map("playerId", id)).value);
        assertNull(bridge().overlayLayout);
    }
}
