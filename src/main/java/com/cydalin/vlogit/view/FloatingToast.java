/*
 * Shows a short text message in a window that takes no focus or touches, pinned to the top of an
 * activity and removed after a delay. makeText, makeTextFromResource or showText build an
 * instance. A non-null activity registers it in the static pendingToasts list. show() adds a
 * TextView to the WindowManager and posts hideRunnable to remove it after duration milliseconds.
 * The static isShowing flag is shared by all instances, so show() refuses to add a second window
 * while one is up; cancelAll removes every registered toast and resets that flag.
 */
package com.cydalin.vlogit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Toast-like message shown in a window at the top of the activity.
 */
public class FloatingToast {

    private Activity activity;
    private String text;
    private int duration;
    private int animationStyle;

    private Handler handler;
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Every toast built with a non-null activity is added here in initLayoutParams; entries leave
     * only through cancelAll, which clears and nulls the list.
     */
    private static List<FloatingToast> pendingToasts;
    /**
     * Shared by every instance; while it is true, show() on any other toast discards that toast.
     */
    private static boolean isShowing = false;

    private FloatingToast(Activity activity) {
        this.text = "";
        this.duration = 0;
        this.animationStyle = R.style.ToastAnimation;
        this.activity = activity;
        // With a null activity no WindowManager or layout params are created and the toast is not
        // registered, so show() returns at once.
        if (this.activity != null) {
            this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            this.initLayoutParams();
        }
    }

    /**
     * Removes each registered toast's window synchronously and cancels its pending hide, then
     * drops the list so the next constructed toast starts a new one.
     */
    public static void cancelAll() {
        if (pendingToasts != null) {
            for (FloatingToast toast : pendingToasts) {
                toast.dismissImmediately();
            }
            pendingToasts.clear();
            pendingToasts = null;
            isShowing = false;
        }
    }

    private View createTextView() {
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setMinLines(2);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(false);
        view.setClickable(false);
        view.setFocusableInTouchMode(false);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.mainColorGray));
        view.setLayoutDirection(
                activity.getResources().getConfiguration().getLayoutDirection());
        return view;
    }

    private void initLayoutParams() {
        if (pendingToasts == null) {
            pendingToasts = new ArrayList<FloatingToast>();
        }
        pendingToasts.add(this);
        this.layoutParams = new WindowManager.LayoutParams();
        // The window neither takes focus nor receives touches, so input keeps going to the
        // activity underneath.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        this.layoutParams.alpha = 1.0f;
        this.layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.gravity = Gravity.TOP;
        this.layoutParams.format = PixelFormat.TRANSLUCENT;
        this.layoutParams.packageName = this.activity.getPackageName();
        // animationStyle is set in the constructor before this call, so R.style.ToastAnimation
        // supplies the window's enter and exit animations.
        this.layoutParams.windowAnimations = this.animationStyle;
        this.layoutParams.y = DeviceUtils.dpToPx(activity, 0);
    }

    public void dismissImmediately() {
        // Only a view that is currently attached is removed; removeViewImmediate detaches it
        // before returning, unlike removeView in dismiss().
        if (this.view != null && this.view.getParent() != null) {
            this.windowManager.removeViewImmediate(view);
            isShowing = false;
            if (this.handler != null) {
                this.handler.removeCallbacks(hideRunnable);
            }
        }
        // Clearing the activity makes any later show() on this instance return without showing.
        this.activity = null;
    }

    public void show() {
        // A toast shown while another is visible is not queued: its activity is cleared and it is
        // dropped, as is one whose activity is finishing.
        if (isShowing || this.activity == null || this.activity.isFinishing()) {
            this.activity = null;
            return;
        }
        isShowing = true;

        if (this.view == null) {
            this.view = createTextView();
        }
        this.windowManager.addView(view, this.layoutParams);

        if (this.handler == null) {
            // new Handler() binds to the calling thread's Looper, so show() must run on a thread
            // that has one, normally the main thread.
            this.handler = new Handler();
        }
        // duration is the delay in milliseconds before hideRunnable removes the window.
        this.handler.postDelayed(hideRunnable, this.duration);
    }

    public void dismiss() {
        if (this.view != null && this.view.getParent() != null) {
            this.windowManager.removeView(this.view);
            isShowing = false;
            if (this.handler != null) {
                this.handler.removeCallbacks(hideRunnable);
            }
        }
        activity = null;
    }

    public static FloatingToast makeText(Activity activityContext, String text, int duration) {
        FloatingToast toast = new FloatingToast(activityContext);
        toast.setDuration(duration);
        toast.setText(text);
        return toast;
    }

    public static FloatingToast makeTextFromResource(Activity activityContext, int resourceId, int duration) {
        FloatingToast toast = null;
        if (activityContext != null) {
            toast = new FloatingToast(activityContext);
            toast.setDuration(duration);
            toast.setText(activityContext.getString(resourceId));
        }
        return toast;
    }

    public static void showText(Activity activityContext, int resourceId) {
        // Uses a fixed 3000 ms duration; a null activity yields no toast and nothing is shown.
        FloatingToast toast = makeTextFromResource(activityContext, resourceId, 3000);
        if (toast != null) {
            toast.show();
        }
    }

    public FloatingToast setText(String text) {
        this.text = text;
        return this;
    }

    public FloatingToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
            // isShowing is also cleared by dismiss() and dismissImmediately() when they remove a
            // visible window, and by cancelAll.
            isShowing = false;
        }
    };

}
