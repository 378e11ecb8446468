/*
 * Stand-in for shizhefei ViewPagerIndicator 1.1.x (com.shizhefei, not served by any registry):
 * ScrollIndicatorView, a horizontally scrolling row of tabs (an Indicator). Tabs share the width
 * when they fit, the selected tab is marked selected and scrolled into view, and the scroll bar is
 * drawn under it, sliding with the pager.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

import java.util.ArrayList;
import java.util.List;

public class ScrollIndicatorView extends HorizontalScrollView implements Indicator {
    private final LinearLayout tabLayout;
    private final List<View> tabViews = new ArrayList<>();
    private IndicatorAdapter adapter;
    private OnItemSelectedListener selectedListener;
    private OnIndicatorItemClickListener itemClickListener;
    private ScrollBar scrollBar;
    private int currentItem;
    private int scrollPosition;
    private float scrollOffset;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateTabs();
        }
    };

    public ScrollIndicatorView(Context context) {
        this(context, null);
    }

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        updateTabs();
    }

    /**
     * Asks the adapter for every tab view again, handing back the old view of each position.
     */
    private void updateTabs() {
        List<View> old = new ArrayList<>(tabViews);
        tabViews.clear();
        tabLayout.removeAllViews();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int position = 0; position < count; position++) {
            View convertView = position < old.size() ? old.get(position) : null;
            View tab = adapter.getView(position, convertView, tabLayout);
            final int clicked = position;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(v, clicked);
                }
            });
            ViewGroup.LayoutParams source = tab.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    source != null && source.width > 0 ? source.width : LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            tabLayout.addView(tab, params);
            tabViews.add(tab);
        }
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        scrollPosition = currentItem;
        scrollOffset = 0;
        markSelected();
    }

    private void onTabClick(View tab, int position) {
        if (itemClickListener != null && itemClickListener.onItemClick(tab, position)) {
            return;
        }
        int preSelect = currentItem;
        setCurrentItem(position, true);
        if (selectedListener != null) {
            selectedListener.onItemSelected(tab, position, preSelect);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean anim) {
        int count = tabViews.size();
        if (count == 0) {
            currentItem = Math.max(item, 0);
            return;
        }
        currentItem = Math.min(Math.max(item, 0), count - 1);
        scrollPosition = currentItem;
        scrollOffset = 0;
        markSelected();
        final View tab = tabViews.get(currentItem);
        final boolean smooth = anim;
        post(new Runnable() {
            @Override
            public void run() {
                int target = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
                if (smooth) {
                    smoothScrollTo(target, 0);
                } else {
                    scrollTo(target, 0);
                }
            }
        });
    }

    private void markSelected() {
        for (int position = 0; position < tabViews.size(); position++) {
            tabViews.get(position).setSelected(position == currentItem);
        }
        invalidate();
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    @Override
    public void setOnIndicatorItemClickListener(OnIndicatorItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        invalidate();
    }

    public void setScrollBar(ScrollBar scrollBar) {
        this.scrollBar = scrollBar;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (scrollBar == null || scrollPosition < 0 || scrollPosition >= tabViews.size()) {
            return;
        }
        View tab = tabViews.get(scrollPosition);
        float left = tab.getLeft();
        float width = tab.getWidth();
        if (scrollOffset > 0 && scrollPosition + 1 < tabViews.size()) {
            View next = tabViews.get(scrollPosition + 1);
            left += (next.getLeft() - tab.getLeft()) * scrollOffset;
            width += (next.getWidth() - tab.getWidth()) * scrollOffset;
        }
        int barWidth = scrollBar.getWidth((int) width);
        int barHeight = scrollBar.getHeight(tab.getHeight());
        int barLeft = (int) (tabLayout.getLeft() + left + (width - barWidth) / 2);
        // The bar is always drawn on the bottom edge in this stub, unlike ViewPagerIndicator,
        // where the ScrollBar gives a gravity (such as top or centre) that decides where the bar
        // goes.
        int bottom = getHeight() - getPaddingBottom();
        scrollBar.draw(canvas, barLeft, bottom - barHeight, barLeft + barWidth, bottom);
    }
}
