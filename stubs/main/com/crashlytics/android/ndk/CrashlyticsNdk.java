/*
 * Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk of Fabric Crashlytics NDK (not served by
 * any registry). Native crash reporting is not rebuilt: the kit starts and reports nothing.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics-ndk";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
