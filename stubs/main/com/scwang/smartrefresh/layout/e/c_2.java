/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * e.c_2 = DensityUtil.
 */
package com.scwang.smartrefresh.layout.e;

import android.content.res.Resources;

public class c_2 {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int b(float dp) {
        return (int) (0.5f + dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
