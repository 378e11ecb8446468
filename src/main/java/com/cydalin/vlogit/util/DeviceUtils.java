package com.cydalin.vlogit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import com.cydalin.common.app.AppVersionUtils;

import java.io.File;

/**
 * Screen metrics, app version and device facts, plus intents that leave the app.
 */
public class DeviceUtils {

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.625 gives 26.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Version code of this app, or -1 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        return AppVersionUtils.getVersionCode(context, context.getPackageName());
    }

    /**
     * Version name of this app, or null when it cannot be read.
     */
    public static String getVersionName(Context context) {
        return AppVersionUtils.getVersionName(context);
    }

    /**
     * True when the device runs a 64-bit ARM ABI.
     */
    public static boolean isArm64() {
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
            if (abi.startsWith("arm64")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True on Meizu's Flyme system, whose build display id names it.
     */
    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    /**
     * Opens the URL (e.g. a market:// link) in the app that handles it. Nothing happens when no
     * app does.
     */
    public static void openUrlInApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the video file to the mail apps as an attachment.
     */
    public static void shareVideoToMail(Activity activity, String path) {
        Uri uri;
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, "com.cydalin.vlogit.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
