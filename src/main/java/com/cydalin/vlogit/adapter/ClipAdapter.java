/*
 * Shows MediaClip items as 16:9 cards that are sized from the shorter screen side minus 40 dp.
 * Each card shows the clip's frame at start plus import start, loaded through Glide with memory
 * and disk caching off. Removal and insertion update the list and re-notify the cells that follow,
 * so each click listener gets a fresh captured position when it is rebound. Only plain clicks are
 * forwarded to the listener.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.util.DeviceUtils;

import java.util.List;

public class ClipAdapter extends BaseListAdapter<MediaClip> {

    private int clipWidth;

    private int clipHeight;

    private ItemListener listener;

    public ClipAdapter(Context context, List<MediaClip> items) {

        super(context, items);

        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);

        // Using the shorter side keeps the card size the same in either orientation. For example,
        // 1080x1920 with 40 dp equal to 120 px gives a width of 960 and a height of 960 * 9 / 16 =
        // 540.
        screenWidth = screenWidth > screenHeight ? screenHeight : screenWidth;

        clipWidth = screenWidth - DeviceUtils.dpToPx(context, 40);
        clipHeight = clipWidth * 9 / 16;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Positions outside the list are ignored. The range-changed call rebinds every later cell so
     * that its click listener gets its new position.
     */
    public synchronized void removeItem(int position) {

        if (position < 0 || position >= items.size()) {
            return;
        }

        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size() - position);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MediaClip item = items.get(position);

        ClipViewHolder clipViewHolder = (ClipViewHolder) holder;

        if (listener != null) {
            clipViewHolder.setClickListeners(listener, position);
        }

        // The frame is offset by both the clip's start and its import start within the source
        // file.
        long frameTime = item.getStart() + item.getImportStart();

        // Clearing any earlier request on this recycled view keeps a slower old load from landing
        // on the new item.
        GlideApp.getGlideRequests(context.getApplicationContext()).clear(clipViewHolder.getImage());

        GlideRequestBuilder<Drawable> builder = GlideApp.getGlideRequests(context.getApplicationContext()).load(item.getPath());
        builder.applyOverrideSize(640, 360);
        builder.applyFrameTime(frameTime);
        builder.centerInsideBuilder();
        // Caching is off in memory and on disk, so each bind decodes the frame again.
        builder.applySkipMemoryCache(true);
        builder.applyDiskCacheStrategy(DiskCacheStrategy.NONE);

        builder.into(clipViewHolder.getImage());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_clip_item, parent, false);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.width = clipWidth;
        lp.height = clipHeight;
        view.setLayoutParams(lp);

        return new ClipViewHolder(view);
    }

    /**
     * Later cells are rebound so their captured positions shift by one.
     */
    public void insertItem(int position, MediaClip item) {

        items.add(position, item);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * When startPos is past the last index, the clips are appended with no change notification;
     * this includes every startPos on an empty list, where lastPos is -1. Otherwise they are
     * inserted and the range from startPos to the end is marked changed.
     */
    public void insertItems(int startPos, List<MediaClip> clips) {

        int lastPos = items.size() - 1;

        if (startPos > lastPos) {
            items.addAll(clips);
        } else {
            items.addAll(startPos, clips);
            notifyItemRangeChanged(startPos, items.size() - startPos);
        }
    }

    /**
     * Narrows the return type to MediaClip, but, unlike the base method, throws for a position
     * past the end.
     */
    @Override
    public MediaClip getItem(int position) {

        return items.get(position);
    }

    /**
     * Drops the listener before the base class sets the context and item list to null.
     */
    @Override
    public void clear() {

        this.listener = null;
        super.clear();

    }

    private static class ClipViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;

        private RelativeLayout card;

        public ClipViewHolder(View itemView) {

            super(itemView);

            card = (RelativeLayout) itemView.findViewById(R.id.card_clip);
            image = (ImageView) itemView.findViewById(R.id.clip_image);
        }

        public void setClickListeners(final ItemListener listener, final int position) {

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

        }

        public ImageView getImage() {
            return image;
        }
    }
}
