/*
 * Declares five callbacks for a g header and five matching ones for an f_2 footer, on top of d_2
 * and e_2. Each side has two percent/offset overloads, two size overloads and one success
 * callback. The class f_2 in this package implements them all with empty bodies.
 */
package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.g;

/**
 * 刷新事件监听器
 */

public interface b_2 extends d_2, e_2 {

    void a(g header, float percent, int offset, int height, int maxDragHeight);
    void a(g header, int height, int maxDragHeight);
    void b(g header, int headerHeight, int maxDragHeight);
    void b(g header, float percent, int offset, int height, int maxDragHeight);
    void a(g header, boolean success);

    void a(com.scwang.smartrefresh.layout.a.f_2 footer, float percent, int offset, int bottomHeight, int maxDragHeight);
    void a(com.scwang.smartrefresh.layout.a.f_2 footer, int bottomHeight, int maxDragHeight);
    void b(com.scwang.smartrefresh.layout.a.f_2 footer, int headerHeight, int maxDragHeight);
    void b(com.scwang.smartrefresh.layout.a.f_2 footer, float percent, int offset, int bottomHeight, int maxDragHeight);
    void a(com.scwang.smartrefresh.layout.a.f_2 footer, boolean success);
}
