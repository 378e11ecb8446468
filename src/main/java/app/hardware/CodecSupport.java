/*
 * Both methods return whether the device's Android SDK level is at least JELLY_BEAN_MR2, so they
 * always agree; videoCodecIsSupport makes the same check twice, the first time through
 * isJellyBeanMr2OrLater.
 */
package app.hardware;

import android.os.Build;

public class CodecSupport {
    @SuppressWarnings("unused")
    public static boolean isJellyBeanMr2OrLater(int[] ignore) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unused")
    public static boolean videoCodecIsSupport(int[] deckInfo) {
        if (!isJellyBeanMr2OrLater(deckInfo))
            return false;

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
