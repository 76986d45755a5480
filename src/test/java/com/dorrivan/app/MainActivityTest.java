/*
 * Checks the app channel against a real MainActivity under Robolectric, built fresh before each
 * test. The tests cover desktop-icon aliases, the picker's request and result paths, and saving
 * with and without the storage permission below Q. Where an older path is tested, SDK_INT is
 * changed through reflection and set back to 35 in finally, since the static field would otherwise
 * carry over into later tests.
 */
package com.dorrivan.app;

import static com.dorrivan.app.AppStart.await;
import static com.dorrivan.app.AppStart.call;
import static com.dorrivan.app.AppStart.map;
import static com.dorrivan.app.AppStart.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.dorrivan.app.AppStart.Answer;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    static final String APP = "shortdrama/app";
    static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void assertOnlyIconEnabled(int selected) {
        // There are six aliases, 0 to 5; a selected value of -1 expects every one to be disabled.
        for (int index = 0; index < 6; index++) {
            assertEquals("DesktopIcon" + index, index == selected
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    activity.getPackageManager().getComponentEnabledSetting(activity.desktopIconComponent(index)));
        }
    }

    @Test
    public void setDesktopIconEnablesThatAliasAlone() throws Exception {
        // A count of 1 shows the call was answered exactly once.
        assertEquals(1, call(APP, "setDesktopIcon", map("index", 3)).count);
        assertOnlyIconEnabled(3);
        // The launcher intent now resolves to alias 3, so the package launches through it.
        assertEquals(".DesktopIcon3", activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getShortClassName());
        // Index 9 has no alias, and afterwards none is enabled, not even 3.
        call(APP, "setDesktopIcon", map("index", 9));
        assertOnlyIconEnabled(-1);
    }

    @Test
    public void setDesktopIconBeforeAndroid13CallsOncePerAlias() throws Exception {
        // 32 selects the path below Android 13, and its result must match the newer path's.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            call(APP, "setDesktopIcon", map("index", 5));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertOnlyIconEnabled(5);
    }

    @Test
    public void pickImageAnswersThePickedBytes() throws Exception {
        Answer answer = send(APP, "pickImage", null);
        // The picker must be started for a result so that the activity's callback can answer the
        // parked holder.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(14742, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri picked = Uri.parse("content://com.dorrivan.test/picked");
        // Registers the bytes the content resolver returns for the picked uri.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {7, 8, 9}));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // await is needed because the bytes are read on a worker thread and answered through the
        // main looper.
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) await(answer).value);
    }

    @Test
    public void pickImageResultBranches() throws Exception {
        Answer answer = send(APP, "pickImage", null);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals("another request code is not the picker's", 0, answer.count);
        // A cancel with the picker's code answers null, and the OK result after it must not answer
        // a second time.
        activity.onActivityResult(14742, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(14742, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals(1, answer.count);
        assertNull(answer.value);

        Answer noUri = send(APP, "pickImage", null);
        // An OK result without data also answers null, at once.
        activity.onActivityResult(14742, Activity.RESULT_OK, new Intent());
        assertEquals(1, noUri.count);
        assertNull(noUri.value);

        Answer unreadable = send(APP, "pickImage", null);
        activity.onActivityResult(14742, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///missing/picture.png")));
        // A missing file makes openInputStream throw, and BackgroundTask turns that into
        // read_failed on the main looper.
        assertEquals("read_failed", await(unreadable).errorCode);
    }

    static byte[] read(InputStream input) throws Exception {
        // try-with-resources closes the stream once it has been read.
        try (InputStream stream = input) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void saveImageStoresInPicturesAndAnswersTheUri() throws Exception {
        // From Q on (SDK 35 here) no permission is needed. The item lands under the media images
        // collection and reads back the same bytes.
        Answer answer = call(APP, "saveImage", map("bytes", new byte[] {1, 2, 3}));
        String uri = (String) answer.value;
        assertTrue(uri, uri.startsWith("content://media/external/images/media/"));
        assertArrayEquals(new byte[] {1, 2, 3}, read(activity.getContentResolver().openInputStream(Uri.parse(uri))));
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);
    }

    // Delivers the permission result as the system does, through the permission request's activity result.
    void answerPermission(int... results) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Zero results also sends empty names, which is how an interrupted request arrives.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", results.length == 0 ? new String[0] : WRITE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void saveImageBeforeAndroidQAsksForStorageFirst() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Denied case: the request uses the save's request code and asks only for the write
            // permission.
            Answer denied = send(APP, "saveImage", map("bytes", new byte[] {1}));
            assertEquals(7814, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertArrayEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            answerPermission(PackageManager.PERMISSION_DENIED);
            // A second, granting result after the denial must not answer again, so count stays 1.
            activity.onRequestPermissionsResult(7814, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(1, denied.count);
            assertEquals("permission_denied", denied.errorCode);

            Answer interrupted = send(APP, "saveImage", map("bytes", new byte[] {1}));
            // An empty result, as after an interrupted request, counts as denied.
            answerPermission();
            assertEquals("permission_denied", interrupted.errorCode);

            Answer granted = send(APP, "saveImage", map("bytes", new byte[] {4, 5}));
            // Granting starts the save on a worker, so the uri is awaited.
            answerPermission(PackageManager.PERMISSION_GRANTED);
            assertArrayEquals(new byte[] {4, 5}, read(activity.getContentResolver()
                    .openInputStream(Uri.parse((String) await(granted).value))));

            // With the grant already held, no request is made and call answers the uri.
            shadowOf(activity.getApplication()).grantPermissions(WRITE);
            Answer alreadyGranted = call(APP, "saveImage", map("bytes", new byte[] {6}));
            assertTrue(((String) alreadyGranted.value).startsWith("content://media/"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
