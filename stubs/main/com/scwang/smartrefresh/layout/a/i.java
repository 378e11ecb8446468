/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * a.i = RefreshKernel, what the layout hands to its parts.
 */
package com.scwang.smartrefresh.layout.a;

public interface i {

    /**
     * The layout itself.
     */
    j a();
}
