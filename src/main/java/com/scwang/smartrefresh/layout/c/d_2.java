/*
 * Wraps a View in field a and forwards each h call to it when the view itself implements h.
 * Otherwise the void calls do nothing, a(j, boolean) returns 0 and a() returns false.
 */
package com.scwang.smartrefresh.layout.c;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.a.h;
import com.scwang.smartrefresh.layout.a.j;

@SuppressLint("RestrictedApi")
@SuppressWarnings("unused")
public class d_2 implements h {

    View a;
    private com.scwang.smartrefresh.layout.b.c_2 b;

    d_2(View wrapperView) {
        a = wrapperView;
    }

    @Override
    public void b(float percent, int offset, int height, int maxDragHeight) {
        if (a instanceof h) {
            ((h)a).b(percent,offset,height,maxDragHeight);
        }
    }

    @Override
    public void a(float percent, int offset, int height, int maxDragHeight) {
        if (a instanceof h) {
            ((h)a).a(percent,offset,height,maxDragHeight);
        }
    }

    @Override
    public void b(j refreshLayout, int height, int maxDragHeight) {
        if (a instanceof h) {
            ((h)a).b(refreshLayout,height,maxDragHeight);
        }
    }

    @Override
    public int a(j layout, boolean success) {
        if (a instanceof h) {
            return ((h)a).a(layout,success);
        }
        return 0;
    }

    @Override
    public void a(j layout, int height, int extendHeight) {
        if (a instanceof h) {
            ((h)a).a(layout,height,extendHeight);
        }
    }

    @Override
    public void a(float percentX, int offsetX, int offsetMax) {
        if (a instanceof h) {
            ((h)a).a(percentX,offsetX,offsetMax);
        }
    }

    @Override
    public void a(j layout,
                  com.scwang.smartrefresh.layout.b.b_2 oldState,
                  com.scwang.smartrefresh.layout.b.b_2 newState) {
        if (a instanceof h) {
            ((h)a).a(layout,oldState,newState);
        }
    }

    /**
     * A view that implements h always answers for itself, and nothing is cached. Otherwise the
     * first resolved value is cached in b and reused even if the layout params change later.
     */
    @Override
    public com.scwang.smartrefresh.layout.b.c_2 getSpinnerStyle() {
        if (a instanceof h) {
            return ((h)a).getSpinnerStyle();
        }
        if (b != null) {
            return b;
        }
        // Params may be null, for example before the view is attached; then neither check applies
        // and Translate is chosen.
        ViewGroup.LayoutParams lp = a.getLayoutParams();
        if (lp instanceof SmartRefreshLayout.o) {
            b = ((SmartRefreshLayout.o) lp).b;
            if (b != null) {
                return b;
            }
        }
        // Example: a height of MATCH_PARENT or 0 gives Scale, and WRAP_CONTENT gives Translate.
        if (lp != null) {
            if (lp.height == 0 || lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                return b = com.scwang.smartrefresh.layout.b.c_2.Scale;
            }
        }
        return b = com.scwang.smartrefresh.layout.b.c_2.Translate;
    }

    @Override
    public View getView() {
        return a;
    }

    @Override
    @Deprecated
    public void setPrimaryColors(int... colors) {
        if (a instanceof h) {
            ((h)a).setPrimaryColors(colors);
        }
    }

    @Override
    public boolean a() {
        return a instanceof h && ((h) a).a();
    }
}
