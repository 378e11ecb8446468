/*
 * Reads this app's version code and version name from PackageManager, returning -1 or null when
 * the package info cannot be found.
 */
package com.cydalin.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionUtils {

    public static int getVersionCode(Context ctx, String packageName) {
        // Only the app's own package is looked up, compared case-insensitively. Any other name
        // gives -1 without a lookup.
        if (!ctx.getPackageName().equalsIgnoreCase(packageName))
            return -1;

        int versionCode = -1;
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi != null) {
                versionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context ctx) {
        // Stays null if the lookup throws NameNotFoundException.
        String versionName = null;
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            if (pi != null) {
                versionName = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
