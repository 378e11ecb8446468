/*
 * Binds the editor's main clip strip. attach() puts a MainClipAdapter and a GalleryLayoutManager
 * on a RecyclerView and wires a DragController; its callback turns each long-press drag into a
 * reorder, a removal or a hand-off to the ClipEditListener, chosen by which activity button the
 * drag ends over. The clips list is shared by reference with the adapter and has to stay in step
 * with the video track in NLEClipManager, because reorders swap NLE clips and seeks look clips up
 * by index or label. selectedIndex tracks the current clip and is updated by swaps and by
 * findClipIndexAt. attach must run before setListener or startDrag, and release drops the
 * activity, adapter, view and list references.
 */
package com.cydalin.vlogit.editor;

import android.content.Context;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.adapter.MainClipAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.drag.DragCallback;
import com.cydalin.vlogit.drag.DragController;
import com.cydalin.vlogit.drag.ItemHolder;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.GalleryLayoutManager;
import com.cydalin.vlogit.ui.ItemSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.view.FloatingToast;

import java.util.ArrayList;
import java.util.List;

public class ClipListPresenter implements ItemListener {

    private MainActivity activity;

    /**
     * The same list object is handed to the adapter in attach, so every direct add or remove here
     * must be followed by a notify call on the adapter.
     */
    private List<MediaClip> clips;

    private RecyclerView recyclerView;

    private MainClipAdapter adapter;

    private DragController dragHelper;

    /**
     * Index into clips of the current clip. It starts at 0 and is never clamped, which is why
     * getSelectedClip checks it against the size.
     */
    private int selectedIndex = 0;

    private MainClipAdapter.ClipEditListener listener;

    public ClipListPresenter(MainActivity activity, List<MediaClip> clips) {
        this.activity = activity;
        this.clips = clips;
    }

    /**
     * The controller is built on recyclerView, so this must run after that field is set; attach
     * calls it last.
     */
    private void initDragHelper() {
        dragHelper = new DragController(recyclerView);
        dragHelper.setCallback(new DragCallback() {

            // Set once a swap happens during the current drag, so the drop re-seeks and redraws
            // only when the order actually changed.
            private boolean moved = false;

            // Result of the last hit test against the activity's clip buttons. 0 takes the plain
            // reorder path, 1 removes the dragged clip on drop, and 2 hands it to onClipLongClick.
            // It is reset to 0 after each drop.
            private int dragAction = 0;

            @Override
            public void onItemSwapped(int oldIndex, int newIndex) {
                selectedIndex = newIndex;
                moved = true;
                NLEClip oldClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clips.get(oldIndex).getLabel());
                NLEClip newClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clips.get(newIndex).getLabel());
                NLEClipManager.getInstance().swapClip(oldClip, newClip);
            }

            @Override
            public void onDragStarted() {
                // Shows the clip edit buttons so the drag can be dropped on them, and clears the
                // moved flag for this drag.
                activity.setClipEditVisible(true);
                moved = false;
            }

            @Override
            public void onDragMoved(float x, float y) {
                // Re-evaluated on every move, so only the button under the finger at the last move
                // decides what the drop does.
                dragAction = activity.hitTestClipButtons(x, y);
            }


            @Override
            public void restoreItemView(RecyclerView view, int baseIndex, int toIndex) {
                activity.setClipEditVisible(false);
                // This hit test's result is discarded; the branch below uses the dragAction saved
                // during the drag.
                activity.hitTestClipButtons(0, 0);
                if (dragAction == 0) {
                    // Plain drop: stop the drag without the flag set, then let the base callback
                    // restore the item view.
                    dragHelper.stopDragAnimated(false);
                    super.restoreItemView(view, baseIndex, toIndex);
                    // Only after at least one swap: seek the player and the timeline to the new
                    // start of the selected clip, then redraw the whole list.
                    if (moved) {
                        MediaClip selected = getSelectedClip();
                        NLEClip nleClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, selected.getLabel());
                        if (nleClip != null && activity.getMediaPlayer() != null) {
                            long time = nleClip.getPosition();
                            activity.getMediaPlayer().seekAndRefresh(time, true);
                            activity.seekToTime(time);
                        }
                        refreshAdapter();
                        moved = false;
                    }
                } else if (dragAction == 1) {
                    dragHelper.stopDragAnimated(true);
                    int clipCount = clips.size();
                    // Removal refuses to delete the only remaining clip and shows a toast instead,
                    // so a drag never empties the list.
                    if (clipCount == 1) {
                        FloatingToast.makeTextFromResource(activity, R.string.main_delete_least_clip, 2000).show();
                    } else {
                        // Before removing, schedule a forced seek to the first video clip.
                        scheduleSeek(0,true);
                        // Removes the clip at the drop index, notifies the adapter, passes the
                        // removed clip to onClipClick, then rebinds the rows after it so their
                        // positions update. For example, removing index 2 of 5 leaves 4 clips and
                        // rebinds 4 - 2 = 2 rows, positions 2 and 3.
                        MediaClip remove = clips.remove(toIndex);
                        adapter.notifyItemRemoved(toIndex);
                        listener.onClipClick(remove, toIndex);
                        adapter.notifyItemRangeChanged(toIndex, clips.size() - toIndex);
                    }
                } else if (dragAction == 2) {
                    dragHelper.stopDragAnimated(true);
                    // Passes the clip at the drop index to onClipLongClick without changing the
                    // list.
                    MediaClip selected = clips.get(toIndex);
                    listener.onClipLongClick(selected, toIndex);
                }
                // Every drop outcome reaches this point: playback resumes and the action is reset
                // for the next drag.
                activity.startPlayback();
                dragAction = 0;
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // A tap only schedules a seek to that clip's index; selectedIndex and the highlight are
        // left as they are.
        scheduleSeek(position, false);
    }

    /**
     * Requires attach to have run, since it casts the view's layout manager to
     * GalleryLayoutManager to detach its listeners before dropping references.
     */
    public void release() {
        activity = null;
        listener = null;
        recyclerView.setOnFlingListener(null);
        GalleryLayoutManager layoutManager = (GalleryLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setOnItemSelectedListener(null);
        layoutManager.setOnPageChangeListener(null);
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        recyclerView = null;
        clips = null;
    }

    public MediaClip getSelectedClip() {
        // Returns null after release, or when selectedIndex has run past the end, for example
        // after removals shrink the list.
        if (clips != null && selectedIndex < clips.size()) {
            return clips.get(selectedIndex);
        }
        return null;
    }

    public List<MediaClip> getClips() {
        return clips;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the adapter on the shared clips list, installs the gallery layout manager with
     * spacing, registers this presenter for item clicks and then creates the drag controller.
     */
    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        adapter = new MainClipAdapter(activity, clips);
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(0);
        layoutManager.attachToRecyclerView(recyclerView, 0);
        layoutManager.addItemDecoration(new ItemSpacingDecoration());
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);
        initDragHelper();
    }

    /**
     * Clears the visible flag on every clip, then redraws all rows.
     */
    public void deselectAll() {
        MediaClip clip;
        for (int i = 0; i < clips.size(); i++) {
            clip = clips.get(i);
            clip.setVisible(false);
        }
        adapter.notifyDataSetChanged();
    }

    public void scheduleSeek(final int index, final boolean force) {
        // Does nothing when the video track has no clip at this index.
        NLEClip select = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, index);
        if (select == null) {
            return;
        }
        // Once the prepare listener reports both flags true, it posts message 202 to the activity
        // handler after 100 ms, with the index in arg1 and the force flag boxed in obj.
        activity.getMediaPlayer().prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean recording, boolean playing) {
                if (recording && playing) {
                    Message msg = activity.getHandler().obtainMessage();
                    msg.what = 202;
                    msg.arg1 = index;
                    msg.obj = force;
                    activity.getHandler().sendMessageDelayed(msg, 100);
                }
            }
        });
    }

    /**
     * Inserts into the shared list, notifies the insertion and rebinds from index to the end. For
     * example, inserting at 1 into 3 clips makes 4 and rebinds positions 1 to 3. The non-smooth
     * mode forces a full redraw instead of scrolling.
     */
    public void insertClip(int index, MediaClip clip, boolean smooth) {
        clips.add(index, clip);
        adapter.notifyItemInserted(index);
        adapter.notifyItemRangeChanged(index, clips.size() - index);
        if (smooth) {
            recyclerView.smoothScrollToPosition(index);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * according current timeline time to find clip index
     *
     * @param time time of timeline
     * @return clip index
     */
    public int findClipIndexAt(long time) {
        // This local list shadows the field: the search walks the video track's NLE clips, not the
        // adapter's list.
        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        for (int i = 0; i < clips.size(); i++) {
            long position = clips.get(i).getPosition();
            long duration = clips.get(i).getDuration() + position;
            // The range is half-open, [position, position + duration). A clip at 0 lasting 5000
            // matches times 0 to 4999, and 5000 falls to the next clip.
            if (position <= time && duration > time) {
                // Scrolls only when the selection changes, so repeated calls during playback don't
                // restart the scroll.
                if (selectedIndex != i) {
                    selectedIndex = i;
                    recyclerView.smoothScrollToPosition(selectedIndex);
                }
                break;
            }
        }
        // When no clip covers the time, the previous selectedIndex is returned unchanged.
        return selectedIndex;
    }

    public void setListener(MainClipAdapter.ClipEditListener listener){
        this.listener = listener;
        // The field is assigned before this check, so it is set even when the call throws because
        // attach has not created the adapter.
        if (adapter != null){
            adapter.setEditListener(listener);
        }else {
            throw new RuntimeException("please call init method before this method ");
        }
    }

    public void startDrag(ItemHolder holder) {
        dragHelper.startDrag(holder);
    }

    /**
     * Maps an adapter position to an attached child by offsetting from the first child's layout
     * position, then confirms the match. It returns null when nothing is attached or the position
     * is off screen. For example, with the first child at position 3, asking for 5 checks child
     * index 2.
     */
    public RecyclerView.ViewHolder getViewHolder(int position) {
        int childCount = recyclerView.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View firstChild = recyclerView.getChildAt(0);
        int firstPosition = ((RecyclerView.LayoutParams) firstChild.getLayoutParams()).getViewLayoutPosition();

        int childIndex = position - firstPosition;
        if (childIndex >= 0 && childIndex < childCount) {
            View child = recyclerView.getChildAt(childIndex);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (params.getViewLayoutPosition() == position) {
                return recyclerView.getChildViewHolder(child);
            }
        }
        return null;
    }

    public boolean handleTouch(MotionEvent event) {
        if (dragHelper != null) {
            return dragHelper.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Vibrates for 30 ms and pauses playback, then starts a drag only when the pressed row's
     * holder is an ItemHolder.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        float div = (float) DeviceUtils.getScreenWidth(activity) / view.getWidth() * adapter.getItemCount();
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
        activity.getMediaView().pausePlayback();
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof ItemHolder) {
            startDrag((ItemHolder) viewHolder);
        }
    }

    /**
     * Clears highlights, then inserts newClips relative to selectedIndex. With before set they go
     * at selectedIndex; otherwise they go right after it, or are appended when the selection is
     * the last clip or the list is empty. For example, with 4 clips and selection 1 they go in at
     * 2; with selection 3 they are appended.
     */
    public void addClips(boolean before, List<MediaClip> newClips) {
        for (MediaClip clip : clips) {
            clip.setVisible(false);
        }
        if (before) {
            clips.addAll(selectedIndex, newClips);
        } else {
            if (selectedIndex != clips.size() - 1 && clips.size() != 0) {
                clips.addAll(selectedIndex + 1, newClips);
            } else {
                clips.addAll(newClips);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void selectClip(int index, boolean sameSelect) {
        // Acts only when the video track has a clip at this index.
        NLEClip nleClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, index);
        if (nleClip != null) {
            activity.getMediaView().getController().setPlayImageResource(false);
            activity.getMediaPlayer().seekAndRefresh(nleClip.getPosition(), true);
            activity.getMediaPlayer().setRunning(false);
            for (MediaClip clip : clips) {
                clip.setVisible(false);
            }
            // When sameSelect is true, every clip stays unhighlighted after the reset above.
            if (!sameSelect) {

                clips.get(index).setVisible(true);
            }
            adapter.notifyDataSetChanged();
            activity.seekToTime(nleClip.getPosition());
            recyclerView.smoothScrollToPosition(index);
        }
    }
}
