/*
 * Shows the chosen MediaClip items as cropped thumbnails, each framed by a box drawn in a shared
 * static color. The holder extends the drag package's ItemHolder and gets the clip through setData
 * on every bind. Glide loads the frame at the clip's import start at 256x256 with no disk caching,
 * and the placeholder depends on the track type. Clicks and long clicks are forwarded with the
 * position captured at bind time.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.drag.ItemHolder;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.view.VirtualBoxView;

import java.util.List;

public class SelectedMediaAdapter extends BaseListAdapter<MediaClip> {

    /**
     * This static is written by every constructor and read when each holder is created, so all
     * instances share the most recently set value. An adapter must be built before its holders.
     */
    public static int selectedColor;

    private ItemListener listener;

    public SelectedMediaAdapter(Context context, List<MediaClip> items) {

        super(context, items);

        selectedColor = ContextCompat.getColor(context, R.color.mainColorRed);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_album_selected_item, parent, false);

        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SelectedViewHolder viewHolder = (SelectedViewHolder) holder;
        MediaClip item = items.get(position);
        // Hands the clip to the ItemHolder base on every bind, before listeners and the image are
        // set.
        viewHolder.setData(item);

        if (listener != null) {
            viewHolder.setClickListeners(listener, position);
        }

        // The two branches differ only in their placeholder: video for track type 1, photo
        // otherwise.
        if (item.getTrackType() == 1) {

            GlideRequestBuilder<Drawable> builder = GlideApp.getGlideRequests(context.getApplicationContext()).load(item.getPath());
            builder.centerCropBuilder();
            builder.applyOverrideSize(256, 256);
            // The requested frame is the clip's import start rather than frame 0.
            builder.applyFrameTime(item.getImportStart());
            builder.applyPlaceholderRes(R.drawable.video_bg);
            builder.applyDiskCacheStrategy(DiskCacheStrategy.NONE);
            builder.into(viewHolder.getImage());


        } else {

            GlideRequestBuilder<Drawable> builder = GlideApp.getGlideRequests(context.getApplicationContext()).load(item.getPath());
            builder.centerCropBuilder();
            builder.applyOverrideSize(256, 256);
            builder.applyFrameTime(item.getImportStart());
            builder.applyPlaceholderRes(R.drawable.photo_bg);
            builder.applyDiskCacheStrategy(DiskCacheStrategy.NONE);
            builder.into(viewHolder.getImage());
        }
    }

    @Override
    public void clear() {

        // The base class sets context and items to null first, then the listener is dropped.
        super.clear();
        this.listener = null;
    }

    public static class SelectedViewHolder extends ItemHolder {

        private ImageView image;
        private FrameLayout card;

        public SelectedViewHolder(View itemView) {

            super(itemView);

            card = (FrameLayout) itemView.findViewById(R.id.card_selected);
            image = (ImageView) itemView.findViewById(R.id.selected_image);
            VirtualBoxView boxView = (VirtualBoxView) itemView.findViewById(R.id.box_layer);
            // The box color is applied once at creation, so a later change to selectedColor
            // reaches only holders created after it.
            boxView.setBoxColor(selectedColor);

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

            // Returning true consumes the long press, so no click is delivered after it.
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (listener != null) {
                        listener.onItemLongClick(v, position);
                    }

                    return true;
                }
            });

        }

        public ImageView getImage() {
            return image;
        }
    }
}
