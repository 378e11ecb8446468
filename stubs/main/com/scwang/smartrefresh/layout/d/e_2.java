/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * d.e_2 = OnStateChangedListener. Listening is optional, so implementers that need no state
 * changes (such as the project's d/f_2) need nothing for it.
 */
package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.b.b_2;

public interface e_2 {

    default void a(j refreshLayout, b_2 oldState, b_2 newState) {
    }
}
