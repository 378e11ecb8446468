/*
 * Shows a list of MediaClip items in a RecyclerView, choosing between two row layouts per item by
 * its isVisible() flag: a plain card that reports clicks and long clicks to an ItemListener, and
 * an edit row whose add buttons, edit button and swap handle report to a ClipEditListener.
 * onBindViewHolder picks the branch from the holder's class, wires whichever listener has been
 * set, stores the clip in the holder and then starts a Glide load of a video frame into that row's
 * thumbnail. Listeners are set through setters after construction and dropped by clear(), and a
 * row only gets handlers for listeners that were set before it was bound.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.drag.ItemHolder;
import com.cydalin.vlogit.editor.ItemListener;

import java.util.List;

public class MainClipAdapter extends BaseListAdapter<MediaClip> {

    /**
     * Receives clicks and long clicks from plain rows; while it is null, plain rows are bound
     * without click handlers.
     */
    private ItemListener clickListener;
    /**
     * Receives add, edit and swap actions from edit-mode rows; while it is null, edit rows are
     * bound without those handlers.
     */
    private ClipEditListener editListener;

    public MainClipAdapter(Context context, List<MediaClip> items) {
        super(context, items);
    }

    /**
     * The returned type is what onCreateViewHolder switches on, so a clip whose isVisible()
     * changes only switches layout once its row is bound again.
     */
    @Override
    public int getItemViewType(int position) {
        // 1 = clip in edit mode, 0 = plain clip
        return items.get(position).isVisible() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the plain card layout; any other value falls through to the edit layout.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_main_clip_item, parent, false);
            return new ClipHolder(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_main_clip_edit_item, parent, false);
        return new ClipEditHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaClip data = items.get(position);
        // Stays null if the holder is neither known type, in which case no image load is started.
        ImageView thumbnail = null;
        if (holder instanceof ClipHolder) {
            ClipHolder clipHolder = (ClipHolder) holder;
            if (clickListener != null) {
                // The position is captured now, so callbacks report this index until the row is
                // bound again.
                clipHolder.bindClickListeners(clickListener, position);
            }
            clipHolder.setData(data);
            thumbnail = clipHolder.getThumbnail();
        } else if (holder instanceof ClipEditHolder) {
            ClipEditHolder editHolder = (ClipEditHolder) holder;
            if (editListener != null) {
                editHolder.bindEditListeners(editListener, position);
                editHolder.bindSwapListener(editListener, position, holder);
            }
            editHolder.setData(data);
            thumbnail = editHolder.getThumbnail();
        }
        if (thumbnail != null) {
            // The frame is taken at the clip's start plus its import offset; for example, start
            // 2000 with import start 500 asks for the frame at 2500.
            long time = data.getStart() + data.getImportStart();
            GlideRequestBuilder<Drawable> requestBuilder = GlideApp
                    .with(context.getApplicationContext())
                    .load(data.getPath());
            // A placeholder shows while loading, and the frame is requested at 320 by 180,
            // center-cropped, and kept out of Glide's disk cache.
            requestBuilder.applyPlaceholderRes(R.drawable.clips_default);
            requestBuilder.applyOverrideSize(320, 180);
            requestBuilder.applyFrameTime(time);
            requestBuilder.centerCropBuilder();
            requestBuilder.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            requestBuilder.into(thumbnail);
        }
    }

    public void setEditListener(ClipEditListener listener) {
        this.editListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void setClickListener(ItemListener listener) {
        this.clickListener = listener;
    }

    /**
     * Row for a clip outside edit mode; its clicks are taken on the card layout rather than on the
     * whole item view.
     */
    public static class ClipHolder extends ItemHolder {

        private RelativeLayout cardLayout;
        private ImageView thumbnailView;

        public ClipHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.card_main_clip);
            thumbnailView = itemView.findViewById(R.id.main_clip_image);
        }

        public void bindClickListeners(final ItemListener listener, final int position) {
            cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
            cardLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(v, position);
                    }
                    // Returning false leaves the long press unconsumed, so the platform also
                    // delivers a click when the finger lifts.
                    return false;
                }
            });
        }

        public ImageView getThumbnail() {
            return thumbnailView;
        }
    }

    /**
     * Row for a clip in edit mode, with add buttons on both sides, an edit button and a drag
     * handle.
     */
    public static class ClipEditHolder extends ItemHolder {

        private ImageView thumbnailView;
        private ImageView leftAddButton;
        private ImageView rightAddButton;
        private ImageView editButton;
        private View swapHandle;

        public ClipEditHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.main_clip_image);
            editButton = itemView.findViewById(R.id.main_clip_edit);
            leftAddButton = itemView.findViewById(R.id.left_edit_add);
            rightAddButton = itemView.findViewById(R.id.right_edit_add);
            swapHandle = itemView.findViewById(R.id.clip_swap);
        }

        /**
         * There is no null check here because the adapter only calls this when its edit listener
         * is set; the boolean passed to onAddClick is true for the left add button and false for
         * the right one.
         */
        public void bindEditListeners(final ClipEditListener listener, final int position) {
            leftAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClick(v, position, true);
                }
            });
            rightAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClick(v, position, false);
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditClick(position);
                }
            });
        }

        public ImageView getThumbnail() {
            return thumbnailView;
        }

        public void bindSwapListener(final ClipEditListener listener, final int position
                , final RecyclerView.ViewHolder holder) {
            swapHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for ACTION_DOWN claims the gesture for the handle; later
                    // events of the same gesture reach this method and return false, so onClipSwap
                    // fires once per press.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The clip is read from the holder at touch time, while the position is
                        // the one captured when the row was bound.
                        MediaClip clip = (MediaClip) getData();
                        listener.onClipSwap(clip, v, position, holder);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Besides the base clearing, drops both listeners so the adapter no longer refers to them;
     * they must be set again before rows can be bound with callbacks.
     */
    @Override
    public void clear() {
        super.clear();
        this.editListener = null;
        clickListener = null;
    }

    /**
     * Receives actions from edit-mode rows; each position is the adapter index captured when the
     * row was bound.
     */
    public interface ClipEditListener {
        void onClipClick(MediaClip data, int position);

        void onClipLongClick(MediaClip data, int position);

        void onEditClick(int position);

        void onClipSwap(MediaClip data, View view, int position, RecyclerView.ViewHolder holder);

        void onAddClick(View view, int position, boolean left);
    }
}
