/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * c.b_2 = RefreshFooterWrapper, a plain view laid out as the footer (see the project's c/d_2).
 */
package com.scwang.smartrefresh.layout.c;

import android.view.View;

import com.scwang.smartrefresh.layout.a.f_2;

public class b_2 extends d_2 implements f_2 {

    public b_2(View wrapperView) {
        super(wrapperView);
    }

    /**
     * Passed on when the wrapped view is itself a footer; otherwise nothing shows it.
     */
    @Override
    public boolean a(boolean noMoreData) {
        return a instanceof f_2 && ((f_2) a).a(noMoreData);
    }
}
