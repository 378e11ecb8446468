/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * d.d_2 = OnRefreshLoadMoreListener, both listeners in one.
 */
package com.scwang.smartrefresh.layout.d;

public interface d_2 extends a_2, c_2 {
}
