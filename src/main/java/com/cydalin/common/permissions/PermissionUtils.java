/*
 * Runtime-permission helpers. isGranted asks ContextCompat whether one permission is held, and
 * filterDenied runs that check over an array, keeping the denied names in their input order.
 */
package com.cydalin.common.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] filterDenied(Context context, String[] permissions) {
        final ArrayList<String> temp = new ArrayList<>();
        for (final String permission : permissions) {
            if (!isGranted(context, permission)) temp.add(permission);
        }

        // Copied into an exactly sized array, so when all are granted the result is a zero-length
        // array, not null.
        String[] deniedPermissions = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            deniedPermissions[i] = temp.get(i);
        }
        return deniedPermissions;
    }
}
