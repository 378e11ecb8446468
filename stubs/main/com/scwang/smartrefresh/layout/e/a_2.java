/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * e.a_2 = CoordinatorLayoutListener, told by e/d_2 whether an AppBarLayout in the content lets a
 * pull start.
 */
package com.scwang.smartrefresh.layout.e;

public interface a_2 {

    void a(boolean enableRefresh, boolean enableLoadMore);
}
