/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * a.k = ScrollBoundaryDecider, which tells whether the content is at the edge where a pull may
 * start.
 */
package com.scwang.smartrefresh.layout.a;

import android.view.View;

public interface k {

    /**
     * True when the content is at its bottom, so pulling up may load more.
     */
    boolean a(View content);

    /**
     * True when the content is at its top, so pulling down may refresh.
     */
    boolean b(View content);
}
