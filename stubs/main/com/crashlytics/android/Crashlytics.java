/*
 * Stand-in for com.crashlytics.android.Crashlytics of Fabric Crashlytics (not served by any
 * registry). The crash reporting service is not rebuilt: the kit starts and reports nothing, and the
 * app's own uncaught-exception handler stays in place.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
