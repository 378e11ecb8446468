/*
 * Shows toasts from a string resource through the application context. A null context is ignored,
 * and the short form uses the long duration.
 */
package com.cydalin.common.view;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int resId, int duration) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        Toast.makeText(app, resId, duration).show();
    }
}
