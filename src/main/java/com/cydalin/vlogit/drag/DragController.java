/*
 * Runs a drag-to-reorder gesture over one RecyclerView. startDrag snapshots the held item into a
 * floating shadow, and every touch event must then be fed to onTouchEvent, which moves the shadow,
 * swaps adapter items when the pointer crosses a neighbour's threshold, and auto-scrolls near
 * edges. The gesture ends on up, cancel or outside. Hiding and re-showing the original item is
 * deferred 100 ms through Handler messages. Policy comes from a DragCallback, by default a no-op
 * one; release drops all references and pending messages.
 */
package com.cydalin.vlogit.drag;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.OrientationHelper;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.view.VirtualBoxView;

public class DragController implements Handler.Callback{

    /**
     * True from a successful startDrag until endDrag. It gates touch handling and auto-scroll.
     */
    private boolean dragging;
    private DragCallback callback = new EmptyDragCallback();
    private Handler handler;

    /**
     * toPosition is the adapter position the dragged item currently occupies, and it is updated
     * after each swap.
     */
    private int fromPosition = -1, toPosition = -1;
    private int itemWidth;

    /**
     * Whether the last touch seen while idle was ACTION_UP. This lets startDrag, if it arrives
     * after the finger lifted, finish immediately.
     */
    private boolean released;
    private DragShadowHelper shadowHelper;
    private View dragView;
    /**
     * When true, only the image inside the item is hidden and a box layer is drawn in its place.
     */
    private boolean showBox = false;

    private RecyclerView recyclerView;
    private RecyclerView activeRecyclerView;

    private float lastRawX, lastRawY;

    public DragController(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        shadowHelper = new DragShadowHelper();
        handler = new Handler(this);
    }

    /**
     * START_DRAG hides the original, and STOP_DRAG shows it again and restores the bound data's
     * visibility. Both branches go through the callback, so the data and the view stay in step.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case START_DRAG:
                if(showBox) {
                    ((VirtualBoxView) dragView.findViewById(R.id.box_layer)).setVisibility(View.VISIBLE);
                    View imageView = dragView.findViewById(R.id.selected_image);
                    callback.setItemVisible(imageView, false);
                    break;
                } else {
                    callback.setItemVisible(dragView, false);
                }
                break;
            case STOP_DRAG:
                if(showBox) {
                    ((VirtualBoxView) dragView.findViewById(R.id.box_layer)).setVisibility(View.GONE);
                    View imageView = dragView.findViewById(R.id.selected_image);
                    callback.setItemVisible(imageView, true);
                } else {
                    callback.setItemVisible(dragView, true);
                }
                break;

        }
        return true;
    }

    private static final int START_DRAG = 0x111;
    private static final int STOP_DRAG = 0x112;

    public void setCallback(DragCallback callback) {
        this.callback = callback;
    }

    /**
     * Coordinates are recorded even while idle, because startDrag positions the shadow from them.
     * Idle events return false so they reach other handlers.
     */
    public boolean onTouchEvent(MotionEvent event) {
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        if (!dragging) {
            released = event.getAction() == MotionEvent.ACTION_UP;
            return false;
        }

        shadowHelper.updatePosition((int) lastRawX, (int) lastRawY);
        updateTarget(lastRawX, lastRawY);
        scrollNow();

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            callback.onDragMoved(lastRawX, lastRawY);
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            // The show-again message is delayed like START_DRAG, so it cannot run before a pending
            // hide.
            handler.sendEmptyMessageDelayed(STOP_DRAG, 100);
            endDrag();
        }
        return true;
    }

    /**
     * Cancels any queued frame and runs one scroll pass immediately. If that pass scrolls,
     * autoScroll re-posts itself each animation frame, so a finger resting near an edge keeps
     * scrolling without new events.
     */
    private void scrollNow() {
        if (activeRecyclerView != null) {
            activeRecyclerView.removeCallbacks(autoScroll);
            autoScroll.run();
            activeRecyclerView.invalidate();
        }
    }

    public void setShowBox(boolean showBox) {
        this.showBox = showBox;
    }

    /**
     * The shadow window is not removed here; it stays until stopDragAnimated is called.
     */
    private void endDrag() {
        if (dragging) {
            callback.restoreItemView(activeRecyclerView, fromPosition, toPosition);
            if (activeRecyclerView != null) {
                activeRecyclerView.removeCallbacks(autoScroll);
                activeRecyclerView.invalidate();
            }
        }
        dragging = false;
    }

    private void reset() {
        fromPosition = -1;
        activeRecyclerView = null;
    }

    /**
     * The order matters here: bindItem must precede canStartDrag and setItemVisible, and the
     * shadow uses the raw coordinates from the last onTouchEvent. A holder whose data lacks
     * DragItemData makes bindItem throw before any state changes.
     */
    public void startDrag(ItemHolder holder) {
        if (dragging) return;

        this.dragView = holder.itemView;
        final int position = holder.getAdapterPosition();

        callback.bindItem(holder);

        if (!callback.canStartDrag(dragView, position))
            return;

        shadowHelper.startDrag(dragView, lastRawX, lastRawY, callback.getScale());
        dragging = true;
        callback.resetView(shadowHelper.getShadowView());

        handler.sendEmptyMessageDelayed(START_DRAG, 100);

        reset();
        toPosition = position;
        callback.onDragStarted();

        //width包括margin
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)dragView.getLayoutParams();
        // Margins are included because moveItem uses this width to place the item's start relative
        // to a target's decorated end.
        itemWidth = dragView.getWidth() + lp.leftMargin + lp.rightMargin;
        int itemHeight = dragView.getHeight() + lp.topMargin + lp.bottomMargin;

        if (released) {
            handler.sendEmptyMessageDelayed(STOP_DRAG, 100);
            endDrag();
        }
    }

    public void stopDragAnimated(boolean animated) {
        shadowHelper.stopDrag(animated);
    }

    /**
     * Returns false when no child lies under the pointer. After a successful swap, toPosition
     * follows the item, so the next comparison uses its new slot.
     */
    private boolean updateTarget(float rawX, float rawY) {
        float[] xy = toRecyclerCoords(recyclerView, rawX, rawY);
        float x = xy[0], y = xy[1];

        View currentView = recyclerView.findChildViewUnder(x, y);
        int currentPosition = getPosition(currentView);
        if (currentPosition == -1) {
            return false;
        }

        activeRecyclerView = recyclerView;

        if (this.shouldSwap(currentView, this.toPosition, currentPosition, x)) {
            callback.getTargetPosition(recyclerView, toPosition, currentPosition, fromPosition);
            if (this.callback.swapItems(recyclerView, toPosition, currentPosition, fromPosition)) {
                this.moveItem(recyclerView, currentView, currentPosition);
                this.toPosition = currentPosition;
            }
        }

        return true;
    }

    /**
     * LinearLayoutManager implements ViewDropHandler, and this step scrolls so the moved item
     * keeps its on-screen place. Example: target decorated start 300, end 400, itemWidth 100. A
     * forward move places the item's start at 400-100=300, aligning the ends, while a backward
     * move places it at the target start.
     */
    private void moveItem(RecyclerView recyclerView, View target, int currentPosition) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof android.support.v7.widget.helper.ItemTouchHelper.ViewDropHandler) {
            OrientationHelper helper = OrientationHelper.createHorizontalHelper(manager);
            int s = helper.getDecoratedStart(target);
            int e = helper.getDecoratedEnd(target);
            ((LinearLayoutManager)manager).scrollToPositionWithOffset(currentPosition, toPosition <= currentPosition ? e - itemWidth : s);
        }

        //如果移动到了第一个或是从第一个移走，都需要刷新一遍recyclerView
        if(toPosition == 0 || currentPosition == 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Example: list at screen (0,200), raw point (150,500) and scale 2 give (75,150). Only x is
     * then clamped into the padded content area, so an x past the sides still hits an edge child;
     * y is left free so the vertical edge zones can fire.
     */
    private float[] toRecyclerCoords(RecyclerView recyclerView, float rawX, float rawY) {
        float[] point = new float[2];
        int[] location = new int[2];
        recyclerView.getLocationOnScreen(location);
        point[0] = rawX - location[0];
        point[1] = rawY - location[1];

        //去除缩放以后的位移值，调整成原始控件的coord系
        point[0] = point[0] / callback.getScale();
        point[1] = point[1] / callback.getScale();

        int leftOffset = recyclerView.getPaddingLeft();
        int rightOffset = recyclerView.getWidth() - recyclerView.getPaddingRight();
        point[0] = Math.min(Math.max(point[0], leftOffset), rightOffset);

        return point;
    }

    /**
     * The second list is scrolled only when it differs from the primary one. The target is
     * re-evaluated after each scroll, because content has moved under a stationary finger.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            float[] primary = toRecyclerCoords(recyclerView, lastRawX, lastRawY);
            float[] active = toRecyclerCoords(activeRecyclerView, lastRawX, lastRawY);
            boolean scrolledPrimary = autoScrollBy(recyclerView, (int) primary[0], (int) primary[1]);
            boolean scrolledActive = activeRecyclerView != recyclerView
                    && autoScrollBy(activeRecyclerView, (int) active[0], (int) active[1]);
            if (dragging && (scrolledPrimary || scrolledActive)) {
                updateTarget(lastRawX, lastRawY);

                activeRecyclerView.removeCallbacks(autoScroll);
                ViewCompat.postOnAnimation(activeRecyclerView, autoScroll);
            }
        }
    };

    /**
     * Only axes the layout manager can scroll are asked for a step. The return value tells
     * autoScroll whether to keep running.
     */
    private boolean autoScrollBy(RecyclerView recyclerView, int x, int y) {
        if (!this.dragging) {
            return false;
        }

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        int dx = 0, dy = 0;

        if(manager.canScrollHorizontally()) {
            dx = callback.getHorizontalScrollBy(recyclerView, x, y);
        }

        if(manager.canScrollVertically()) {
            dy = callback.getVerticalScrollBy(recyclerView, x, y);
        }

        if(dx != 0 || dy != 0) {
            recyclerView.scrollBy(dx, dy);
        }

        return dx != 0 || dy != 0;
    }

    /**
     * The parameters named fromPosition and toPosition receive the dragged item's slot and the
     * hovered slot. Example: hovered left 200, width 100 and threshold 0.5 give 250; moving
     * backward (5 onto 3) swaps once x<250, and moving forward swaps once x>250. Only x is
     * checked.
     */
    private boolean shouldSwap(View current, int fromPosition, int toPosition, float x) {
        if (current == null || fromPosition == -1 || toPosition == -1 || fromPosition == toPosition)
            return false;

        float threshold = current.getLeft() + callback.getSwapThreshold() * current.getWidth();
        int virtualThreshold = (int) threshold;

        return fromPosition > toPosition ? x < virtualThreshold : x > virtualThreshold;
    }


    /**
     * Returns -1 for no view or for layout params that are not RecyclerView params; the failed
     * cast is caught.
     */
    private int getPosition(View view) {
        if (view == null) {
            return -1;
        } else {
            try {
                return ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * After this the controller cannot be used again, since callback and recyclerView are null.
     */
    public void release() {
        callback = null;
        recyclerView = null;
        shadowHelper = null;
        activeRecyclerView = null;
        dragView = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Default callback whose hooks do nothing, in place until setCallback replaces it.
     */
    static class EmptyDragCallback extends DragCallback {
        @Override
        public void onDragMoved(float rawX, float rawY) {

        }

        @Override
        public void onItemSwapped(int from, int to) {

        }

        @Override
        public void onDragStarted() {

        }
    }

}
