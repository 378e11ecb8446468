/*
 * Triggers paging for a RecyclerView as the user nears the end of its items. onScrolled compares
 * the item count with the count seen at the last load to tell a finished load from a reset, and
 * the loading flag, which callers can set through setLoading, decides when onLoadMore fires.
 */
package com.cydalin.vlogit.activity;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private int spanSize = 1;
    private int page = 0;
    private int lastTotal = 0;
    private volatile boolean loading = true;
    private int initialPage = 0;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layout) {
        layoutManager = layout;
        // spanSize becomes the grid's span count, the number of items per row, which serves as the
        // end-of-list margin.
        spanSize *= layout.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = 0;
        if (layoutManager instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }

        // A shrunken list means the data was reset, so paging restarts from initialPage; for an
        // empty list it also waits for the first load.
        if (totalItemCount < lastTotal) {
            this.page = this.initialPage;
            this.lastTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.setLoading(true);
            }
        }

        if (loading && (totalItemCount > lastTotal)) {
            loading = false;
            lastTotal = totalItemCount;
        }

        // Example: with 3 spans and 30 items, a first visible position of 28 gives 31 > 30 and
        // requests page + 1. Loading stays false afterwards, so later scrolls that still pass this
        // test request further pages until setLoading(true) is called.
        if (!loading && (firstVisibleItem + spanSize) > totalItemCount) {
            page++;
            onLoadMore(page, totalItemCount, view);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        super.onScrollStateChanged(view, newState);
    }

    public abstract void onLoadMore(int page, int totalItemCount, RecyclerView view);

}
