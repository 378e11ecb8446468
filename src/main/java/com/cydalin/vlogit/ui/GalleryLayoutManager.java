package com.cydalin.vlogit.ui;

import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A carousel: items are laid out in a row (or column) and the item nearest the middle is snapped
 * to the centre of the RecyclerView. The first and last items can reach the centre but not pass
 * it. The centred item is reported through OnItemSelectedListener once scrolling settles, or as
 * soon as it changes while notify-on-scroll is on. Children stay in adapter order, the first
 * child holding the lowest position.
 */
public class GalleryLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    private final int orientation;
    private OrientationHelper orientationHelper;
    private RecyclerView recyclerView;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final SelectionScrollListener scrollListener = new SelectionScrollListener();

    /**
     * The item that is centred, or is to be centred by the next layout.
     */
    private int selectedPosition = 0;
    private int pendingPosition = RecyclerView.NO_POSITION;
    /**
     * The last position passed to the listeners, so each change is reported once.
     */
    private int reportedPosition = RecyclerView.NO_POSITION;

    /**
     * The centre line at the last layout, so a kept anchor stays as far off the centre when the
     * size changes.
     */
    private int layoutCenter;

    private boolean scrollEnabled = true;
    private boolean notifyOnScroll = false;

    private OnItemSelectedListener onItemSelectedListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    /**
     * @param orientation 0 (horizontal) or 1 (vertical), as in LinearLayoutManager.
     */
    public GalleryLayoutManager(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Installs this manager, a LinearSnapHelper (which takes the view's OnFlingListener) and the
     * selection scroll listener on the view. The first layout centres the selected position.
     */
    public void attachToRecyclerView(RecyclerView recyclerView, int selectedPosition) {
        this.recyclerView = recyclerView;
        this.selectedPosition = Math.max(0, selectedPosition);
        this.pendingPosition = this.selectedPosition;
        recyclerView.setLayoutManager(this);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Adds the decoration to the RecyclerView this manager is attached to.
     */
    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /**
     * The listener hears the same selections as OnItemSelectedListener, the scroll state changes,
     * and, while scrolling, the item before the centre with its offset past it.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    /**
     * While disabled, the list cannot be dragged or flung, and nothing is snapped.
     */
    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    /**
     * When on, a new centred item is reported while the list is still moving; when off, only once
     * it has stopped.
     */
    public void setNotifyOnScroll(boolean notify) {
        this.notifyOnScroll = notify;
    }

    /**
     * True when an item sits exactly at the centre.
     */
    public boolean isCentered() {
        View center = findCenterView();
        return center != null && getChildCenter(center) == getCenter();
    }

    public boolean isIdle() {
        return recyclerView == null || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && orientation == OrientationHelper.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && orientation == OrientationHelper.VERTICAL;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // The items of a new adapter are new, so the centred one is reported again.
        reportedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // Another item may now stand at the reported position (e.g. the next one after the first
        // is removed), so the centred one is reported again.
        reportedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (state.isPreLayout()) {
            return;
        }
        OrientationHelper helper = getOrientationHelper();

        // The anchor is a pending position to centre, else the child now nearest the centre kept
        // as far off the centre as it is, else the selected position centred.
        int anchorPosition;
        int anchorOffset = 0;
        if (pendingPosition != RecyclerView.NO_POSITION) {
            anchorPosition = pendingPosition;
        } else if (getChildCount() > 0) {
            View center = findCenterView();
            anchorPosition = getPosition(center);
            anchorOffset = getChildCenter(center) - layoutCenter;
        } else {
            anchorPosition = selectedPosition;
        }
        anchorPosition = Math.min(Math.max(anchorPosition, 0), itemCount - 1);

        detachAndScrapAttachedViews(recycler);
        View anchor = recycler.getViewForPosition(anchorPosition);
        addView(anchor);
        measureChildWithMargins(anchor, 0, 0);
        int size = helper.getDecoratedMeasurement(anchor);
        layoutChild(anchor, getCenter() + anchorOffset - size / 2);
        fill(recycler, state, 0, 0);

        int correction = getBoundsCorrection(state);
        if (correction != 0) {
            helper.offsetChildren(correction);
            recycleOutside(recycler);
            fill(recycler, state, 0, 0);
        }
        pendingPosition = RecyclerView.NO_POSITION;
        layoutCenter = getCenter();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (recyclerView != null && getChildCount() > 0) {
            // Posted, so the listener runs outside layout and may change the adapter.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (isIdle()) {
                        selectCenterItem();
                    }
                }
            });
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (orientation != OrientationHelper.HORIZONTAL) {
            return 0;
        }
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (orientation != OrientationHelper.VERTICAL) {
            return 0;
        }
        return scrollBy(dy, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Brings the middle of the view to the middle of the box.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        int direction = targetPosition < getPosition(getChildAt(0)) ? -1 : 1;
        if (orientation == OrientationHelper.HORIZONTAL) {
            return new PointF(direction, 0);
        }
        return new PointF(0, direction);
    }

    /**
     * Moves the content by delta (positive towards the end), stopping where the first or last item
     * is centred. Returns the distance moved.
     */
    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        OrientationHelper helper = getOrientationHelper();
        fill(recycler, state, delta < 0 ? -delta : 0, delta > 0 ? delta : 0);

        int center = getCenter();
        if (delta > 0) {
            View last = getChildAt(getChildCount() - 1);
            if (getPosition(last) == state.getItemCount() - 1) {
                delta = Math.min(delta, Math.max(0, getChildCenter(last) - center));
            }
        } else {
            View first = getChildAt(0);
            if (getPosition(first) == 0) {
                delta = Math.max(delta, Math.min(0, getChildCenter(first) - center));
            }
        }
        helper.offsetChildren(-delta);
        recycleOutside(recycler);
        fill(recycler, state, 0, 0);
        return delta;
    }

    /**
     * Adds children after the last and before the first until the area from -extraStart to the
     * end plus extraEnd is covered or the items run out.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state, int extraStart, int extraEnd) {
        if (getChildCount() == 0) {
            return;
        }
        OrientationHelper helper = getOrientationHelper();
        int itemCount = state.getItemCount();

        View last = getChildAt(getChildCount() - 1);
        int position = getPosition(last) + 1;
        int edge = helper.getDecoratedEnd(last);
        while (position < itemCount && edge < helper.getEnd() + extraEnd) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            layoutChild(child, edge);
            edge += helper.getDecoratedMeasurement(child);
            position++;
        }

        View first = getChildAt(0);
        position = getPosition(first) - 1;
        edge = helper.getDecoratedStart(first);
        while (position >= 0 && edge > -extraStart) {
            View child = recycler.getViewForPosition(position);
            addView(child, 0);
            measureChildWithMargins(child, 0, 0);
            int size = helper.getDecoratedMeasurement(child);
            layoutChild(child, edge - size);
            edge -= size;
            position--;
        }
    }

    private void recycleOutside(RecyclerView.Recycler recycler) {
        OrientationHelper helper = getOrientationHelper();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (helper.getDecoratedEnd(child) < 0 || helper.getDecoratedStart(child) > helper.getEnd()) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    /**
     * The shift that brings the first item back to the centre when it sits past it, or the last
     * item when it sits before it; otherwise 0.
     */
    private int getBoundsCorrection(RecyclerView.State state) {
        int center = getCenter();
        View first = getChildAt(0);
        if (getPosition(first) == 0 && getChildCenter(first) > center) {
            return center - getChildCenter(first);
        }
        View last = getChildAt(getChildCount() - 1);
        if (getPosition(last) == state.getItemCount() - 1 && getChildCenter(last) < center) {
            return center - getChildCenter(last);
        }
        return 0;
    }

    /**
     * Lays the measured child out from start along the scroll axis, centred across it.
     */
    private void layoutChild(View child, int start) {
        OrientationHelper helper = getOrientationHelper();
        int size = helper.getDecoratedMeasurement(child);
        int other = helper.getDecoratedMeasurementInOther(child);
        if (orientation == OrientationHelper.HORIZONTAL) {
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - other) / 2;
            layoutDecoratedWithMargins(child, start, top, start + size, top + other);
        } else {
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - other) / 2;
            layoutDecoratedWithMargins(child, left, start, left + other, start + size);
        }
    }

    /**
     * The same centre line LinearSnapHelper snaps to.
     */
    private int getCenter() {
        OrientationHelper helper = getOrientationHelper();
        if (getClipToPadding()) {
            return helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        }
        return helper.getEnd() / 2;
    }

    private int getChildCenter(View child) {
        OrientationHelper helper = getOrientationHelper();
        return helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2;
    }

    private View findCenterView() {
        int center = getCenter();
        View closest = null;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(getChildCenter(child) - center);
            if (distance < minDistance) {
                minDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    private OrientationHelper getOrientationHelper() {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createOrientationHelper(this, orientation);
        }
        return orientationHelper;
    }

    private void selectCenterItem() {
        View center = findCenterView();
        if (center == null) {
            return;
        }
        int position = getPosition(center);
        selectedPosition = position;
        if (position == reportedPosition) {
            return;
        }
        reportedPosition = position;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(recyclerView, center, position);
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }

    private class SelectionScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The snap helper may start its settling scroll while the idle state is still being
            // delivered, so the view's current state is read instead of newState.
            int state = recyclerView.getScrollState();
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrollStateChanged(state);
            }
            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                selectCenterItem();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            View center = findCenterView();
            if (center == null) {
                return;
            }
            if (onPageChangeListener != null) {
                int position = getPosition(center);
                int offset = getCenter() - getChildCenter(center);
                int size = getOrientationHelper().getDecoratedMeasurement(center);
                if (offset < 0 && position > 0) {
                    position--;
                    offset += size;
                }
                onPageChangeListener.onPageScrolled(position, size == 0 ? 0f : (float) offset / size, offset);
            }
            if (notifyOnScroll && getPosition(center) != reportedPosition) {
                selectCenterItem();
            }
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }
}
