/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * c.c_2 = RefreshHeaderWrapper, a plain view laid out as the header (see the project's c/d_2).
 */
package com.scwang.smartrefresh.layout.c;

import android.view.View;

import com.scwang.smartrefresh.layout.a.g;

public class c_2 extends d_2 implements g {

    public c_2(View wrapperView) {
        super(wrapperView);
    }
}
