/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * a.j = RefreshLayout, the layout as its parts and listeners see it.
 */
package com.scwang.smartrefresh.layout.a;

public interface j {

    /**
     * Lets the layout take part in nested scrolling, or not.
     */
    j a(boolean enabled);

    /**
     * Whether pulling up to load more is on.
     */
    boolean a();
}
