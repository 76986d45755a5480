/*
 * Hosts the Flutter engine for the app, attaches a playback plugin and an app method channel to
 * it, and switches launcher aliases. configureFlutterEngine stores the engine in the static
 * EngineCache.registry. The lifecycle and picture-in-picture callbacks then look the
 * PlaybackPlugin up from that registry each time and update flags on its NativePlaybackBridge, so
 * they do nothing extra until the engine is configured. Activity results and permission results
 * are matched to one-shot pending holders kept in public fields. Each holder is cleared on use,
 * and its follow-up work runs on a new thread through BackgroundTask.
 */
package com.dorrivan.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import kotlin.ranges.IntProgression;

import unnamed.EngineCache;
import unnamed.ComponentEnabler;
import unnamed.FlutterActivityBase;
import unnamed.NativePlaybackBridge;
import unnamed.PendingRequest;
import unnamed.PendingResultHolder;
import unnamed.PendingImageSave;
import unnamed.PlatformChannel;
import unnamed.PluginBase;
import unnamed.PluginBindingMap;
import unnamed.EngineHandle;
import unnamed.ResultCallback;
import unnamed.BackgroundTask;
import unnamed.PlaybackPlugin;

public final class MainActivity extends FlutterActivityBase {
    public static final int DESKTOP_ICON_COUNT = 0;

    /**
     * Consulted only when a permission result arrives with request code 7814; its payload is taken
     * and cleared, so one request is answered once.
     */
    public PendingRequest pendingPermissionRequest;
    /**
     * Consulted only for activity results with request code 14742; its callback is cleared before
     * it is answered.
     */
    public PendingResultHolder pendingResultHolder;

    @Override
    public final void configureFlutterEngine(EngineHandle engine) {
        // Stored statically so onStart, onResume, onPause, onStop and
        // onPictureInPictureModeChanged can reach the plugin bindings; before this runs they find
        // no registry and skip their bridge updates.
        EngineCache.registry = engine;
        engine.bindings.add(new PlaybackPlugin());
        // Method calls on the "shortdrama/app" channel are routed to AppChannelHandler, which
        // receives this activity.
        new PlatformChannel(engine.messenger, "shortdrama/app").setMethodCallHandler(new AppChannelHandler(this));
    }

    public final ComponentName desktopIconComponent(final int index) {
        // Builds a component name relative to this package; for example, index 3 gives
        // "<package>.DesktopIcon3". selectDesktopIcon calls it for each alias.
        return new ComponentName(this, getPackageName() + ".DesktopIcon" + index);
    }

    // Enables the launcher alias with the given index and disables the others.
    public final void selectDesktopIcon(final int selectedIndex) {
        // On API 33 and later, the states of all aliases the progression yields (indices 0 through
        // 5) go into one list and are applied by a single setComponentEnabledSettings call; a
        // selectedIndex outside that range leaves every alias disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageManager packageManager = getPackageManager();
            List<PackageManager.ComponentEnabledSetting> settings = new ArrayList<PackageManager.ComponentEnabledSetting>();
            for (int index : new IntProgression(0, 5, 1)) {
                ComponentEnabler.ensureAvailable();
                settings.add(ComponentEnabler.create(desktopIconComponent(index), index == selectedIndex
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                ));
            }
            packageManager.setComponentEnabledSettings(settings);
            return;
        }

        // Older versions change one component per call. The chosen alias is enabled before the
        // others are disabled, so no step of the sequence leaves every alias off, and
        // DONT_KILL_APP keeps the process alive.
        getPackageManager().setComponentEnabledSetting(
                desktopIconComponent(selectedIndex),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
        List<Integer> otherIcons = new ArrayList<Integer>();
        for (int index : new IntProgression(0, 5, 1)) {
            if (index != selectedIndex) {
                otherIcons.add(index);
            }
        }
        for (Integer index : otherIcons) {
            getPackageManager().setComponentEnabledSetting(
                    desktopIconComponent(index),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        PendingResultHolder holder = pendingResultHolder;
        // Only request code 14742 with a holder present is handled here; anything else goes to the
        // superclass. If the holder's callback is already null, the result is dropped and super is
        // not called.
        if (holder != null && requestCode == 14742) {
            ResultCallback callback = holder.callback;
            if (callback != null) {
                // Cleared before any answer is sent, so a repeated result for the same request
                // cannot reach the callback twice.
                holder.callback = null;
                Uri uri = data != null ? data.getData() : null;
                // A cancelled result or a missing URI is answered with success(null) rather than
                // an error. A real URI is handed to BackgroundTask mode 1 off the main thread.
                if (resultCode == RESULT_OK && uri != null) {
                    new Thread(new BackgroundTask(holder, uri, callback, 1)).start();
                } else {
                    callback.success(null);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest pending = pendingPermissionRequest;
        // No pending request, or any other request code, falls through to the superclass.
        if (pending == null || requestCode != 7814) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            PendingImageSave req = pending.payload;
            // Taken and cleared first, so a second delivery for the same code finds null and does
            // nothing.
            pending.payload = null;
            if (req != null) {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied, as does any result other than
                // PERMISSION_GRANTED: both report "permission_denied" to the callback.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    byte[] bytes = (byte[]) req.bytes;
                    // Marked handled before the save starts; the bytes go to BackgroundTask mode 2
                    // on a new thread.
                    pending.handled = true;
                    new Thread(new BackgroundTask(bytes, pending, req.callback, 2)).start();
                } else {
                    req.callback.error("permission_denied", "\u8bf7\u5141\u8bb8\u4fdd\u5b58\u56fe\u7247\u5230\u76f8\u518c", null);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        PluginBase base = null;
        EngineHandle registry = EngineCache.registry;
        if (registry != null) {
            PluginBindingMap bindings = registry.bindings;
            base = bindings != null ? bindings.plugins.get(PlaybackPlugin.class) : null;
        }
        // The lookup gives null unless the bindings map holds a PlaybackPlugin under its class, so
        // this hook and the others skip silently before the engine is configured.
        PlaybackPlugin playbackPlugin = base instanceof PlaybackPlugin ? (PlaybackPlugin) base : null;
        if (playbackPlugin != null) {
            NativePlaybackBridge bridge = playbackPlugin.bridge;
            if (bridge != null) {
                // enabled stays true between onResume and onPause; a pending pipEntered flag is
                // settled here with onLeavePip(true).
                bridge.enabled = true;
                if (bridge.pipEntered) {
                    bridge.onLeavePip(true);
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        
        PluginBase base = null;
        EngineHandle registry = EngineCache.registry;
        if (registry != null) {
            PluginBindingMap bindings = registry.bindings;
            base = bindings != null ? bindings.plugins.get(PlaybackPlugin.class) : null;
        }
        PlaybackPlugin playbackPlugin = base instanceof PlaybackPlugin ? (PlaybackPlugin) base : null;
        if (playbackPlugin != null) {
            NativePlaybackBridge bridge = playbackPlugin.bridge;
            if (bridge != null) {
                // pipReady is false while the activity is started and becomes true in onStop,
                // which tells the picture-in-picture handler whether the activity is stopped.
                bridge.pipReady = false;
            }
        }
    }

    @Override
    public final void onPause() {
        PluginBase base = null;
        EngineHandle registry = EngineCache.registry;
        if (registry != null) {
            PluginBindingMap bindings = registry.bindings;
            base = bindings != null ? bindings.plugins.get(PlaybackPlugin.class) : null;
        }
        PlaybackPlugin playbackPlugin = base instanceof PlaybackPlugin ? (PlaybackPlugin) base : null;
        if (playbackPlugin != null) {
            NativePlaybackBridge bridge = playbackPlugin.bridge;
            if (bridge != null) {
                // Cleared before super.onPause(), so the bridge is already disabled while the
                // superclass pauses.
                bridge.enabled = false;
            }
        }
        super.onPause();
    }

    @Override
    public final void onStop() {
        PluginBase base = null;
        EngineHandle registry = EngineCache.registry;
        if (registry != null) {
            PluginBindingMap bindings = registry.bindings;
            base = bindings != null ? bindings.plugins.get(PlaybackPlugin.class) : null;
        }
        PlaybackPlugin playbackPlugin = base instanceof PlaybackPlugin ? (PlaybackPlugin) base : null;
        if (playbackPlugin != null) {
            NativePlaybackBridge bridge = playbackPlugin.bridge;
            if (bridge != null) {
                // A stopped activity settles a pending pipEntered flag with onLeavePip(false), the
                // counterpart of onResume's onLeavePip(true).
                bridge.pipReady = true;
                if (bridge.pipEntered) {
                    bridge.onLeavePip(false);
                }
            }
        }
        super.onStop();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PluginBase base = null;
        EngineHandle registry = EngineCache.registry;
        if (registry != null) {
            PluginBindingMap bindings = registry.bindings;
            base = bindings != null ? bindings.plugins.get(PlaybackPlugin.class) : null;
        }
        PlaybackPlugin playbackPlugin = base instanceof PlaybackPlugin ? (PlaybackPlugin) base : null;
        if (playbackPlugin != null) {
            NativePlaybackBridge bridge = playbackPlugin.bridge;
            if (bridge != null) {
                bridge.inPictureInPicture = isInPictureInPictureMode;
                // Entering PiP clears pipEntered and adds the overlay. Leaving only removes the
                // overlay and sets pipEntered when a player exists (playerId 0 or above); with a
                // negative playerId there is no flag, no overlay change and no pipChanged event.
                if (isInPictureInPictureMode) {
                    bridge.pipEntered = false;
                    bridge.addOverlay();
                } else if (bridge.playerId >= 0L) {
                    bridge.removeOverlay();
                    bridge.pipEntered = true;
                }
                if (bridge.playerId >= 0L) {
                    bridge.sendEvent(bridge.playerId, "pipChanged", "active", isInPictureInPictureMode);
                }
                // pipEntered is settled at once when the activity state already decides it.
                // Enabled and not finishing gives onLeavePip(true); stopped (pipReady) or
                // finishing gives onLeavePip(false). Otherwise the flag stays set for the next
                // onResume or onStop. For example, leaving PiP while paused but not yet stopped
                // leaves the flag for later.
                if (bridge.pipEntered) {
                    Activity bridgeActivity = bridge.activity;
                    if (bridge.enabled && !(bridgeActivity != null && bridgeActivity.isFinishing())) {
                        bridge.onLeavePip(true);
                    } else if (bridge.pipReady || (bridgeActivity != null && bridgeActivity.isFinishing())) {
                        bridge.onLeavePip(false);
                    }
                }
            }
        }
    }
}
