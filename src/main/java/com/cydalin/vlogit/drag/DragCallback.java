/*
 * Supplies the policy half of drag-to-reorder: edge-zone sizes and scroll speed caps (all divided
 * by getScale), conversion of a pointer position near a RecyclerView edge into a per-frame scroll
 * step, the adapter swap itself, and visibility toggling of the dragged item. DragController calls
 * these methods, and subclasses supply the three abstract event hooks. bindItem must run before
 * setItemVisible, because setItemVisible writes through the itemData captured there. Items that do
 * not implement DragCheckable are treated as freely swappable.
 */
package com.cydalin.vlogit.drag;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydalin.vlogit.adapter.BaseListAdapter;

public abstract class DragCallback {

    /**
     * Speeds are pixels per scroll step, and the edges are the widths of the zones that trigger
     * auto-scroll. All four are in unscaled pixels; the getters divide them by getScale.
     */
    protected int maxHorizontalSpeed = 15;
    protected int maxVerticalSpeed = 10;
    protected float horizontalEdge = 100.0f;
    protected float verticalEdge = 200.0f;
    /**
     * Data of the item currently being dragged, captured by bindItem and later shown or hidden
     * alongside its view.
     */
    protected DragItemData itemData;

    /**
     * With scale 2 the 100-pixel edge becomes 50, so the zone matches what the user sees on a
     * scaled-up list.
     */
    public float getHorizontalEdge() {
        return horizontalEdge / getScale();
    }

    public float getVerticalEdge() {
        return this.verticalEdge / this.getScale();
    }

    public int getVerticalMaxSpeed() {
        return (int)(this.maxVerticalSpeed / this.getScale());
    }

    /**
     * The int cast truncates, so 15 with scale 2 gives 7.
     */
    public int getHorizontalMaxSpeed() {
        return (int)(this.maxHorizontalSpeed / this.getScale());
    }

    public abstract void onDragMoved(float rawX, float rawY);

    public boolean canStartDrag(View view, int position) {
        return true;
    }

    /**
     * The default keeps the item under the pointer as the target.
     */
    public int getTargetPosition(RecyclerView recyclerView, int toPosition, int currentPosition, int fromPosition) {
        return currentPosition;
    }

    /**
     * Fraction of the hovered item's width that the pointer must pass before DragController swaps.
     */
    public float getSwapThreshold() {
        return 0.5F;
    }

    public abstract void onItemSwapped(int fromPosition, int toPosition);

    public float getScale() {
        return 1.0F;
    }

    public abstract void onDragStarted();

    /**
     * Worked example with edge 200, scale 1, speed 10 and height 1000: y=50 gives
     * (200-50)/200=0.75, so -7; y=900 gives (900-1000+200)/200=0.5, so 5; y=-100 gives 1.5,
     * clamped to 1, so -10. The sign gives the direction and the size grows toward the edge.
     */
    public int getVerticalScrollBy(View currentView, int x, int y) {
        int scrollDirection = this.getScrollDirection(y, currentView.getHeight());
        return scrollDirection < 0 ? -this.clampScroll((this.getVerticalEdge() - y) / this.getVerticalEdge(), this.getVerticalMaxSpeed()) : (scrollDirection > 0 ? this.clampScroll(((float)y - (float)currentView.getHeight() + this.getVerticalEdge()) / this.getVerticalEdge(), this.getVerticalMaxSpeed()) : 0);
    }

    /**
     * Throws IllegalArgumentException when the holder's data does not implement DragItemData. The
     * drag then never starts, because startDrag calls this before anything else.
     */
    public void bindItem(ItemHolder holder) {
        Object object = holder.getData();

        if(object instanceof DragItemData) {
            this.itemData = (DragItemData)object;
        } else {
            throw new IllegalArgumentException("数据源必须实现ItemData接口");
        }
    }

    public void setItemVisible(View view, boolean visible) {
        if(visible) {
            itemData.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        } else {
            itemData.setVisibility(View.INVISIBLE);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns -1 inside the top zone, 1 inside the bottom zone and 0 otherwise. When the view is
     * shorter than two edges, the top test wins.
     */
    protected int getScrollDirection(int y, int height) {
        return y < this.getVerticalEdge() ? -1 : (y > height -this.getVerticalEdge() ? 1 : 0);
    }

    /**
     * The draggability test applies to the item under the pointer, so an item whose canDrag is
     * false cannot be displaced. On success the adapter is updated before onItemSwapped, so the
     * hook sees the new order.
     */
    public boolean swapItems(RecyclerView recyclerView, int toPosition, int currentPosition, int fromPosition) {
        BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
        if(!isDraggable(adapter.getItem(currentPosition))) {
            return false;
        }
        adapter.moveItem(toPosition, currentPosition);
        onItemSwapped(toPosition, currentPosition);
        return true;
    }

    private DragCheckable asDragCheckable(Object item) {
        if(item instanceof DragCheckable) {
            return (DragCheckable) item;
        } else {
            return null;
        }
    }

    private boolean isDraggable(Object item) {
        DragCheckable dragCheckable = asDragCheckable(item);
        return dragCheckable == null || dragCheckable.canDrag();
    }

    /**
     * Runs at drag end and re-shows both the bound data and whatever view holder now sits at the
     * final position. The holder can be absent if that position is scrolled off screen.
     */
    public void restoreItemView(RecyclerView activeRecyclerView, int fromPosition, int toPosition) {
        if(itemData != null) {
            itemData.setVisibility(View.VISIBLE);
        }

        if(activeRecyclerView != null && activeRecyclerView.findViewHolderForAdapterPosition(toPosition) != null) {
            activeRecyclerView.findViewHolderForAdapterPosition(toPosition).itemView.setVisibility(View.VISIBLE);
        }
    }

    public int getHorizontalScrollBy(View currentView, int x, int y) {
        int scrollDirection = this.getHorizontalScrollDirection(x, currentView.getWidth());
        return scrollDirection < 0 ? -this.clampScroll((getHorizontalEdge() - x) / getHorizontalEdge(), this.getHorizontalMaxSpeed()) : (scrollDirection > 0 ? this.clampScroll(((float)x - (float)currentView.getWidth() + getHorizontalEdge()) / getHorizontalEdge(), this.getHorizontalMaxSpeed()) : 0);
    }

    protected int getHorizontalScrollDirection(int x, int width) {
        return x < this.getHorizontalEdge() ? -1 : (x > width - this.getHorizontalEdge() ? 1 : 0);
    }

    /**
     * Clears any scale or alpha left on the recycled shadow view, so the snapshot starts at full
     * size and opacity.
     */
    public void resetView(View view) {
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);
    }

    /**
     * Only the upper bound is clamped. The two scroll methods always pass a positive offset,
     * because their direction checks make the numerator positive.
     */
    protected int clampScroll(float offset, int maxSpeed) {
        if (offset > 1f) offset = 1f;
        return (int)(maxSpeed * offset);
    }

}
