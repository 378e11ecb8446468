/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * e.e_2 = ScrollBoundaryUtil. The touch event, in the view's own coordinates, picks the child
 * under the finger: a pull must not steal a scroll from the list the finger is on.
 */
package com.scwang.smartrefresh.layout.e;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class e_2 {

    /**
     * Pulling up may load more: the content, and the child under the finger, cannot scroll
     * further down while they can scroll up (they are longer than the screen).
     */
    public static boolean a(View targetView, MotionEvent touch) {
        if (targetView.canScrollVertically(1)) {
            return false;
        }
        View child = childUnder(targetView, touch);
        if (child != null) {
            MotionEvent event = toChild(targetView, child, touch);
            try {
                return a(child, event);
            } finally {
                event.recycle();
            }
        }
        return targetView.canScrollVertically(-1);
    }

    /**
     * Pulling down may refresh: neither the content nor the child under the finger can scroll
     * further up.
     */
    public static boolean b(View targetView, MotionEvent touch) {
        if (targetView.canScrollVertically(-1)) {
            return false;
        }
        View child = childUnder(targetView, touch);
        if (child != null) {
            MotionEvent event = toChild(targetView, child, touch);
            try {
                return b(child, event);
            } finally {
                event.recycle();
            }
        }
        return true;
    }

    /**
     * The content, or the child under the finger, can still scroll down.
     */
    public static boolean c(View targetView, MotionEvent touch) {
        if (targetView.canScrollVertically(1)) {
            return true;
        }
        View child = childUnder(targetView, touch);
        if (child != null) {
            MotionEvent event = toChild(targetView, child, touch);
            try {
                return c(child, event);
            } finally {
                event.recycle();
            }
        }
        return false;
    }

    private static View childUnder(View parent, MotionEvent touch) {
        if (!(parent instanceof ViewGroup) || touch == null) {
            return null;
        }
        ViewGroup group = (ViewGroup) parent;
        float x = touch.getX() + group.getScrollX();
        float y = touch.getY() + group.getScrollY();
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE
                    && x >= child.getLeft() + child.getTranslationX() && x < child.getRight() + child.getTranslationX()
                    && y >= child.getTop() + child.getTranslationY() && y < child.getBottom() + child.getTranslationY()) {
                return child;
            }
        }
        return null;
    }

    private static MotionEvent toChild(View parent, View child, MotionEvent touch) {
        MotionEvent event = MotionEvent.obtain(touch);
        event.offsetLocation(parent.getScrollX() - child.getLeft() - child.getTranslationX(),
                parent.getScrollY() - child.getTop() - child.getTranslationY());
        return event;
    }
}
