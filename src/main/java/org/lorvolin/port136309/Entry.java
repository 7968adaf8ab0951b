package org.lorvolin.port136309;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

/**
 * Launch hook that runs the update check; runtime failures are logged and ignored.
 */
public final class Entry {
    public static void show(Activity activity) {
        try {
            // Only RuntimeException is caught here; any Error thrown still reaches the caller.
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-136309", "Update check unavailable", error);
        }
    }
}
