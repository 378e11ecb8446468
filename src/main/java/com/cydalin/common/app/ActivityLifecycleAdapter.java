/*
 * Abstract base with empty foreground and background callbacks, so subclasses need only the other
 * two.
 */
package com.cydalin.common.app;

import android.app.Activity;

public abstract class ActivityLifecycleAdapter implements ActivityLifecycleListener {
    @Override
    public void onEnterForeground(Activity activity) {

    }

    @Override
    public void onEnterBackground(Activity activity) {

    }
}
