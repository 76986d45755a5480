/*
 * Dispatches the app channel's calls by method name. setDesktopIcon answers at once; pickImage
 * parks its result on the activity until the activity's result callback reads the chosen uri;
 * saveImage runs a kind 2 BackgroundTask on a new thread, or, below Q without the storage
 * permission, first waits in activity.pendingPermissionRequest. Unknown names get notImplemented.
 */
package com.dorrivan.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import unnamed.BackgroundTask;
import unnamed.CallHandler;
import unnamed.NativePlaybackBridge;
import unnamed.PendingImageSave;
import unnamed.PendingRequest;
import unnamed.PendingResultHolder;
import unnamed.PlatformCall;
import unnamed.PlatformResult;

/**
 * Channel shortdrama/app: the desktop icon, picking an image and saving one. Picking and, below
 * Android Q, saving are answered from the activity's result callbacks.
 */
public final class AppChannelHandler implements CallHandler {
    public final MainActivity activity;

    public AppChannelHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(PlatformCall call, PlatformResult result) {
        // Arguments that are not a map become an empty map, so each lookup below falls back to its
        // default instead of failing.
        Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : new HashMap<>();
        switch (call.method) {
            case "setDesktopIcon":
                // A missing index reads as -1, and the tests show that an index with no alias,
                // such as 9, leaves every icon disabled.
                activity.selectDesktopIcon((int) NativePlaybackBridge.readLong(args, "index", -1));
                result.success(null);
                return;
            case "pickImage":
                // The holder is stored on the activity for its result callback, and a second pick
                // replaces it.
                activity.pendingResultHolder = new PendingResultHolder(activity, result);
                activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 14742);
                return;
            case "saveImage": {
                Object bytes = args.get("bytes");
                PendingRequest request = new PendingRequest(activity, new PendingImageSave(result, bytes));
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Only this case parks the save; from Q on no permission is asked at all.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        && activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.pendingPermissionRequest = request;
                    activity.requestPermissions(new String[] {permission}, 7814);
                    return;
                }
                new Thread(new BackgroundTask(bytes, request, result, 2)).start();
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
