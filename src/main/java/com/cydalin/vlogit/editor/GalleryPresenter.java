/*
 * Drives a second clip gallery whose adapter is created later by setClips, and replaced on each
 * call. The constructor installs a GalleryLayoutManager with 0.05f item spacing and registers this
 * object for its selection callbacks. Those callbacks are forwarded, together with the adapter's
 * clip, to an optional ItemSelectListener. A tap scrolls the tapped item into place and a long
 * press is ignored. Most methods use the adapter directly, so setClips must run before them.
 */
package com.cydalin.vlogit.editor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydalin.vlogit.adapter.ClipAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.ui.GalleryLayoutManager;
import com.cydalin.vlogit.ui.ItemSpacingDecoration;

import java.util.List;

public class GalleryPresenter implements ItemListener, GalleryLayoutManager.OnItemSelectedListener {

    private Context context;

    private RecyclerView recyclerView;

    private ClipAdapter adapter;

    /**
     * Last view the layout manager reported as selected. It is only stored here and cleared on
     * release.
     */
    private View selectedView;

    private ItemSelectListener listener;

    public GalleryPresenter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        GalleryLayoutManager manager = new GalleryLayoutManager(0);
        manager.attachToRecyclerView(this.recyclerView, 0);
        manager.addItemDecoration(new ItemSpacingDecoration(0.05f));
        manager.setOnItemSelectedListener(this);
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public MediaClip getClip(int position) {
        // Bounds-checked lookup: returns null for negative positions and for positions at or past
        // the count.
        if (position < getClipCount() && position > -1) {
            return adapter.getItem(position);
        }
        return null;
    }

    public boolean isCentered(){
        GalleryLayoutManager layoutManager = (GalleryLayoutManager) recyclerView.getLayoutManager();
        return layoutManager.isCentered();
    }

    public void refresh(){
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Creates a new adapter over the given list on each call, registers for its item events and
     * scrolls smoothly to selectedIndex.
     */
    public void setClips(List<MediaClip> clips, int selectedIndex) {
        adapter = new ClipAdapter(context, clips);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.smoothScrollToPosition(selectedIndex);
    }

    public int getClipCount() {
      return adapter.getItemCount();
    }

    public void insertClip(int position, MediaClip clip, boolean smooth) {
        adapter.insertItem(position, clip);
        // A non-smooth insertion redraws every row instead of scrolling to the new item.
        if (smooth) {
            recyclerView.smoothScrollToPosition(position);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void addClipsAt(int selectedIndex, boolean insertBefore, List<MediaClip> clips) {
        // Inserts at selectedIndex when insertBefore is true, otherwise at selectedIndex + 1. For
        // example, index 2 with insertBefore false puts the first new clip at 3.
        if (insertBefore) {
            adapter.insertItems(selectedIndex, clips);
        } else {
            adapter.insertItems(selectedIndex + 1, clips);
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * True disables scrolling and false enables it.
     */
    public void setScrollLocked(boolean locked) {
        GalleryLayoutManager layoutManager = (GalleryLayoutManager) recyclerView.getLayoutManager();
        if (locked) {
            layoutManager.setScrollEnabled(false);
        } else {
            layoutManager.setScrollEnabled(true);
        }
    }

    public void removeClip(int index) {
        adapter.removeItem(index);
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, View item, int position) {
        // Fires on each selection change. With no listener set, the event is only recorded.
        selectedView = item;
        if (listener != null) {
            listener.onItemSelected(item,position,adapter.getItem(position));
        }
    }

    /**
     * Expects setClips to have run, since it clears the adapter before dropping it.
     */
    public void release() {
        selectedView = null;
        listener = null;
        context = null;
        GalleryLayoutManager layoutManager = (GalleryLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setOnItemSelectedListener(null);
        adapter.clear();
        adapter = null;
        recyclerView = null;
    }

    /**
     * Receives the selected view, its position and the clip the adapter holds there.
     */
    public interface ItemSelectListener {
        void onItemSelected(View view, int position, MediaClip clip);
    }
}
