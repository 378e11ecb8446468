/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * c.a_2 = the content wrapper (RefreshContentWrapper): the content view and the scroll boundary
 * decider (c/e_2) that tells whether a pull may start from the last touch-down on it.
 */
package com.scwang.smartrefresh.layout.c;

import android.view.MotionEvent;
import android.view.View;

public class a_2 {
    private final View view;
    private final e_2 boundary = new e_2();

    public a_2(View view) {
        this.view = view;
        // Pulling up may load more also when the content is shorter than the layout.
        boundary.a(true);
    }

    public View getView() {
        return view;
    }

    /**
     * Keeps a copy of a touch-down given in the layout's coordinates, moved into the content's.
     */
    public void onActionDown(MotionEvent event) {
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-view.getLeft() - view.getTranslationX(), -view.getTop() - view.getTranslationY());
        if (boundary.a != null) {
            boundary.a.recycle();
        }
        boundary.a(local);
    }

    public boolean canRefresh() {
        return boundary.b(view);
    }

    public boolean canLoadMore() {
        return boundary.a(view);
    }
}
