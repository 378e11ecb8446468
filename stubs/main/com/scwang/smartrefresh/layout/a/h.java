/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * a.h = RefreshInternal, the part that header and footer share. The layout calls it as the spinner
 * moves and the state changes.
 */
package com.scwang.smartrefresh.layout.a;

import android.view.View;

import com.scwang.smartrefresh.layout.d.e_2;

public interface h extends e_2 {

    View getView();

    com.scwang.smartrefresh.layout.b.c_2 getSpinnerStyle();

    @Deprecated
    void setPrimaryColors(int... colors);

    /**
     * Once the layout knows the height: the kernel, the height and the largest drag height.
     * Optional, so a plain wrapper needs nothing for it.
     */
    default void a(i kernel, int height, int maxDragHeight) {
    }

    /**
     * While a finger drags the spinner: the fraction of the height pulled, the offset in pixels.
     */
    void a(float percent, int offset, int height, int maxDragHeight);

    /**
     * While the spinner moves on its own after the finger left.
     */
    void b(float percent, int offset, int height, int maxDragHeight);

    /**
     * Released far enough: refreshing (or loading) is about to start.
     */
    void a(j layout, int height, int maxDragHeight);

    /**
     * Refreshing (or loading) has started.
     */
    void b(j layout, int height, int maxDragHeight);

    /**
     * Refreshing (or loading) is over; the answer is how long (ms) to keep showing before the
     * spinner goes back.
     */
    int a(j layout, boolean success);

    /**
     * Sideways drag while pulling, for a view that supports it (see a()).
     */
    void a(float percentX, int offsetX, int offsetMax);

    /**
     * Whether the view wants the sideways drag.
     */
    boolean a();
}
