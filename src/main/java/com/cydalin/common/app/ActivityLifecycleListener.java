/*
 * Callbacks for app-wide activity events: the first activity is created, the last one is
 * destroyed, and the app enters the foreground or background.
 */
package com.cydalin.common.app;

import android.app.Activity;

public interface ActivityLifecycleListener {

    /**
     * Activity中第一个Activity被创建时回调
     */
    void onFirstActivityCreated(Activity activity);

    /**
     * Activity全部销毁时回调
     * @param activity 回调时的当前最后一个Activity
     */
    void onAllActivitiesDestroyed(Activity activity);

    void onEnterForeground(Activity activity);

    void onEnterBackground(Activity activity);
}
