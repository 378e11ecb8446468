/*
 * Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served by any registry): the
 * entry point that starts the kits it is given, once per process. The kits here report nothing,
 * so starting one only logs it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * Starts the kits on the first call; later calls return the running instance unchanged.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.d(TAG, "Initializing " + kit.getIdentifier() + " [Version: " + kit.getVersion() + "]");
            }
        }
        return singleton;
    }
}
