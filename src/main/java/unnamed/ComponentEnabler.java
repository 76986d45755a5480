/*
 * Builds a component-enabled setting for one name and state, always with DONT_KILL_APP so that
 * applying it leaves the running app alive.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * API 33 calls, kept apart from their callers.
 */
public final class ComponentEnabler {
    public static void ensureAvailable() {
    }

    public static PackageManager.ComponentEnabledSetting create(ComponentName name, int state) {
        return new PackageManager.ComponentEnabledSetting(name, state, PackageManager.DONT_KILL_APP);
    }
}
