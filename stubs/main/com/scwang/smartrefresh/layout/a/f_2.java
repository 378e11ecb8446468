/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * a.f_2 = RefreshFooter, the view pulled up below the content.
 */
package com.scwang.smartrefresh.layout.a;

public interface f_2 extends h {

    /**
     * Tells the footer whether there is no more data to load; true when it shows that.
     */
    boolean a(boolean noMoreData);
}
