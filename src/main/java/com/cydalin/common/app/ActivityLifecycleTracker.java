/*
 * Turns the platform's per-activity lifecycle callbacks into four app-wide events for registered
 * listeners, through one shared singleton. Created and destroyed calls maintain the activity list,
 * from which first-created and all-destroyed are derived. Started and stopped calls move a
 * counter, whose 0-to-1 and 1-to-0 steps give foreground and background. Activities and listeners
 * are held through weak references, so the tracker does not keep them alive. register must run
 * before activities start, or the counter misses them.
 */
package com.cydalin.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cydalin.common.permissions.CollectionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityLifecycleTracker {
    private ArrayList<WeakReference<Activity>> activities = new ArrayList<>();
    private ArrayList<WeakReference<ActivityLifecycleListener>> listeners = new ArrayList<>();

    private Activity resumedActivity = null;
    private Activity topActivity = null;

    /**
     * Counts activities that are started and not yet stopped. Example: A starts (1, foreground), B
     * starts (2), A stops (1, no event), B stops (0, background).
     */
    private int startedCount = 0; // 追踪可见状态

    /**
     * INSTANCE is built when getInstance first loads this holder, and JVM class initialization
     * makes that single construction thread-safe.
     */
    private static class SingletonHolder {
        public static final ActivityLifecycleTracker INSTANCE = new ActivityLifecycleTracker();
    }

    private ActivityLifecycleTracker() {

    }

    public static ActivityLifecycleTracker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void register(Application app) {
        app.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ActivityLifecycleTracker.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount += 1;
                if (1 == startedCount) {
                    dispatchEnterForeground(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                getInstance().markResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                getInstance().clearResumedActivity(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount -= 1;
                if (startedCount == 0) {
                    dispatchEnterBackground(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                getInstance().removeActivity(activity);
            }
        });
    }

    /**
     * Null is ignored. A listener that CollectionUtils.indexOf reports as present is not added
     * twice.
     */
    public void addListener(ActivityLifecycleListener l) {
        if (l == null) {
            return;
        }
        if (CollectionUtils.indexOf(listeners, l) < 0) {
            listeners.add(new WeakReference<ActivityLifecycleListener>(l));
        }
    }

    /**
     * Compares each weak reference's target by identity. Cleared references yield null and never
     * match, and a null activity gives -1.
     */
    private int indexOf(Activity activity) {
        if (activity == null) {
            return -1;
        }
        for (int i = 0; i < activities.size(); ++i) {
            if (activities.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An activity that is already tracked is removed and appended again. first is read after that
     * removal, so first-created fires whenever the list is empty at that point, including when the
     * re-added activity was the only entry.
     */
    private void addActivity(Activity activity) {
        int index = indexOf(activity);
        if (index >= 0) {
            activities.remove(index);
        }

        boolean first = activities.isEmpty();
        activities.add(new WeakReference<Activity>(activity));
        if (first) {
            dispatchFirstCreated(activity);
        }
    }

    /**
     * Untracked activities are ignored. Clearing resumed and top stops a destroyed activity from
     * being referenced later. All-destroyed receives the activity whose removal emptied the list.
     */
    private void removeActivity(Activity activity) {
        int index = indexOf(activity);
        if (index < 0) {
            return;
        }
        activities.remove(index);
        if (activity == resumedActivity) {
            resumedActivity = null;
        }
        if (activity == topActivity) {
            topActivity = null;
        }
        if (activities.isEmpty()) {
            dispatchAllDestroyed(activity);
        }
    }

    private void markResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        resumedActivity = activity;
        topActivity = activity;
    }

    /**
     * Pausing clears only resumed, so topActivity keeps the last resumed activity until it is
     * destroyed. A pause from any other activity changes nothing.
     */
    private void clearResumedActivity(Activity activity) {
        if (activity == resumedActivity) {
            resumedActivity = null;
        }
    }

    /**
     * Each dispatch method skips listeners whose weak reference was cleared and calls the rest in
     * registration order.
     */
    private void dispatchFirstCreated(Activity activity) {
        for (WeakReference<ActivityLifecycleListener> item : listeners) {
            ActivityLifecycleListener l = item.get();
            if (l != null) {
                l.onFirstActivityCreated(activity);
            }
        }
    }

    private void dispatchAllDestroyed(Activity activity) {
        for (WeakReference<ActivityLifecycleListener> item : listeners) {
            ActivityLifecycleListener l = item.get();
            if (l != null) {
                l.onAllActivitiesDestroyed(activity);
            }
        }
    }

    private void dispatchEnterForeground(Activity activity) {
        for (WeakReference<ActivityLifecycleListener> item : listeners) {
            ActivityLifecycleListener l = item.get();
            if (l != null) {
                l.onEnterForeground(activity);
            }
        }
    }

    private void dispatchEnterBackground(Activity activity) {
        for (WeakReference<ActivityLifecycleListener> item : listeners) {
            ActivityLifecycleListener l = item.get();
            if (l != null) {
                l.onEnterBackground(activity);
            }
        }
    }
}
