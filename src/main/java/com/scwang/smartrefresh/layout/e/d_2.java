/*
 * When the content is a CoordinatorLayout, calls kernel.a().a(false) and then registers an offset
 * listener on each direct AppBarLayout child. Other views are ignored.
 */
package com.scwang.smartrefresh.layout.e;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;

@SuppressWarnings("WeakerAccess")
public class d_2 {

    public static void a(View content, i kernel, a_2 listener) {
        try {
            if (content instanceof CoordinatorLayout) {
                kernel.a().a(false);
                a((ViewGroup)content, kernel.a(), listener);
            }
        } catch (Throwable ignored){}
    }

    private static void a(ViewGroup coordinatorLayout, final j layout, final a_2 listener) {
        for (int i = coordinatorLayout.getChildCount() - 1; i >= 0; i--) {
            View view = coordinatorLayout.getChildAt(i);
            if (view instanceof AppBarLayout) {
                ((AppBarLayout) view).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // Example with a scroll range of 200: offset 0 reports (true, false), and
                        // offset -200 reports (false, layout.a()).
                        listener.a(verticalOffset >= 0, layout.a() && (appBarLayout.getTotalScrollRange() + verticalOffset <= 0));
                    }
                });
            }
        }
    }

}
