/*
 * Implements every b_2 callback with an empty body, so a listener can extend it and override only
 * the calls it needs. No method keeps state or returns a value, so the calls may arrive in any
 * order without effect.
 */
package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.j;

public class f_2 implements b_2 {

    @Override
    public void a(g header, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void a(g header, int height, int maxDragHeight) {

    }

    @Override
    public void b(g header, int headerHeight, int maxDragHeight) {

    }

    @Override
    public void b(g header, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void a(g header, boolean success) {

    }

    @Override
    public void a(com.scwang.smartrefresh.layout.a.f_2 footer, float percent, int offset, int bottomHeight, int maxDragHeight) {

    }

    @Override
    public void a(com.scwang.smartrefresh.layout.a.f_2 footer, int bottomHeight, int maxDragHeight) {

    }

    @Override
    public void b(com.scwang.smartrefresh.layout.a.f_2 footer, int bottomHeight, int maxDragHeight) {

    }

    @Override
    public void b(com.scwang.smartrefresh.layout.a.f_2 footer, float percent, int offset, int bottomHeight, int maxDragHeight) {

    }

    @Override
    public void a(com.scwang.smartrefresh.layout.a.f_2 footer, boolean success) {

    }

    /**
     * a(j) and b(j) are not declared in b_2 itself. They come from its parent interfaces d_2 or
     * e_2, and the class must implement them to be concrete.
     */
    @Override
    public void a(j refreshLayout) {

    }

    @Override
    public void b(j refreshLayout) {

    }
}
