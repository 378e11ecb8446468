/*
 * Answers a(View) and b(View) through a custom k set by a(k), or without one through static e.e_2
 * helpers given the last stored MotionEvent. The flag c only changes a(View).
 */
package com.scwang.smartrefresh.layout.c;

import android.view.MotionEvent;
import android.view.View;

import com.scwang.smartrefresh.layout.a.k;

@SuppressWarnings("WeakerAccess")
public class e_2 implements k {
    protected k b;

    void a(k customChecker) {
        this.b = customChecker;
    }

    @Override
    public boolean b(View content) {
        if (b != null) {
            return b.b(content);
        }
        return com.scwang.smartrefresh.layout.e.e_2.b(content, a);
    }

    protected boolean c; //标记，强制无法滚动
    /**
     * Stays null until a(MotionEvent) is called, so the helpers can receive null.
     */
    protected MotionEvent a;//触摸事件，辅助生成无法滚动事件
    void a(MotionEvent event) {
        a = event;
    }

    @Override
    public boolean a(View content) {
        if (b != null) {
            return b.a(content);
        } else if (c) {
            return !com.scwang.smartrefresh.layout.e.e_2.c(content, a);
        }
        return com.scwang.smartrefresh.layout.e.e_2.a(content, a);
    }

    public void a(boolean forceNonScrollable) {
        this.c = forceNonScrollable;
    }
}
