/*
 * Stand-in for shizhefei ViewPagerIndicator 1.1.x (com.shizhefei, not served by any registry):
 * slidebar.ScrollBar, the mark a ScrollIndicatorView draws along its bottom under the selected
 * tab, following the pager as it scrolls.
 */
package com.shizhefei.view.indicator.slidebar;

import android.graphics.Canvas;

public interface ScrollBar {

    int getWidth(int tabWidth);

    int getHeight(int tabHeight);

    void draw(Canvas canvas, int left, int top, int right, int bottom);
}
