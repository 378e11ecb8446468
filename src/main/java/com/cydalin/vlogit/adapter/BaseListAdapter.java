/*
 * Holds the context and item list shared by the list adapters, and rejects null for either at
 * construction. clear() sets both to null, after which methods that read items without a guard
 * throw.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;

    protected List<T> items;

    public BaseListAdapter(Context context, List<T> items) {

        this.context = context;
        this.items = items;

        if (this.context == null || this.items == null) {
            throw new RuntimeException("context or data list is null!");
        }
    }

    /**
     * The item is inserted at toPosition in the list after removal; for example, [A,B,C] moved
     * from 0 to 2 gives [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        T t = items.remove(fromPosition);
        items.add(toPosition, t);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Returns null only for a position at or past the end; a negative position still throws from
     * List.get.
     */
    public Object getItem(int position) {

        if (position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    public void clear() {

        this.context = null;
        this.items = null;

    }
}
