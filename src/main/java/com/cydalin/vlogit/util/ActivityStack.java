/*
 * Keeps a static, lazily created list of live activities so exit paths can finish them in bulk.
 * Activities join through trackActivity, which also sends a screen view to the application's
 * analytics tracker, and leave through untrackActivity. finishAllExcept and finishAll walk a copy
 * of the list from newest to oldest, so entries can be removed from the shared list during the
 * loop. finishAll ends by discarding the list, so the next trackActivity starts a fresh one.
 */
package com.cydalin.vlogit.util;

import android.app.Activity;

import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.activity.ProjectActivity;

import java.util.ArrayList;

/**
 * Keep track of activities.
 */
public final class ActivityStack {

    /**
     * Null until the first trackActivity and again after clear; every method except clear checks
     * for null first.
     */
    private static ArrayList<Activity> activities;

    public static void trackActivity(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<Activity>();
        }

        // [Tracker]
        com.google.android.gms.analytics.Tracker tracker =
                WSApplication.getInstance().getTracker();
        // The screen name is the fully qualified class name with a prefix, e.g.
        // "Activity-com.cydalin.vlogit.activity.MainActivity".
        tracker.setScreenName("Activity-" + activity.getClass().getName());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        activities.add(activity);
    }

    public static void untrackActivity(Activity activity) {
        if (activities == null) {
            return;
        }
        activities.remove(activity);
    }

    /**
     * Finish all activities but "activity".
     *
     * @param activity The activity to keep
     */
    public static void finishAllExcept(Activity activity) {
        if (activities == null) {
            return;
        }
        // Looping over a copy lets the loop remove entries from activities without a
        // ConcurrentModificationException.
        ArrayList<Activity> workList = new ArrayList<Activity>(activities);
        for (int i = workList.size() - 1; i >= 0; i--) {
            Activity a = workList.get(i);
            if (a == null) {
                continue;
            } else if (a instanceof MainActivity) {
                // Don't save when exiting
                if (activity != a) {
                    // Auto-save is switched off before finishing, so closing the main screen this
                    // way skips its save; the kept activity is left alone.
                    MainActivity main = (MainActivity) a;
                    main.setAutoSave(false);
                    main.finish();
                    activities.remove(a);
                }
            } else if (a instanceof ProjectActivity) {
                // Project screens are neither finished nor removed, so they stay tracked.
                continue;
            } else {
                activities.remove(a);
                a.finish();
            }
        }
        workList.clear();
    }

    /**
     * Finish all activities.
     *
     */
    public static void finishAll() {
        if (activities == null) {
            return;
        }
        ArrayList<Activity> workList = new ArrayList<Activity>(activities);
        for (int i = workList.size() - 1; i >= 0; i--) {
            Activity a = workList.get(i);
            if (a != null) {
                activities.remove(a);
                a.finish();
            }
        }
        workList.clear();
        clear();
    }

    /**
     * Empties and discards the list; finishAll calls it last, once every tracked activity has been
     * finished.
     */
    public static void clear() {
        activities.clear();
        activities = null;
    }

}
