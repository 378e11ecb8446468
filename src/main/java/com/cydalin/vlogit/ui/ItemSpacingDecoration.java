package com.cydalin.vlogit.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal gap between the items of a row, given as a fraction of the list width and split
 * evenly between the two sides of each item. For example, 0.05 on a 1080 px list gives 27 px on
 * each side, so neighbours sit 54 px apart.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final float ratio;

    /**
     * Uses the ratio the gallery strips pass, 0.05.
     */
    public ItemSpacingDecoration() {
        this(0.05f);
    }

    public ItemSpacingDecoration(float ratio) {
        this.ratio = ratio;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The layout manager's width is already set while the list is still being measured.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int width = layoutManager != null ? layoutManager.getWidth() : parent.getWidth();
        int gap = Math.round(width * ratio);
        outRect.set(gap / 2, 0, gap - gap / 2, 0);
    }
}
