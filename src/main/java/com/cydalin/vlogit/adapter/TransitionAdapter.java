/*
 * Shows a horizontal strip of MediaClip entries that uses two layouts. Clips whose source type is
 * 5 are slots, and all others are thumbnails. Thumbnails are loaded through Glide as the frame at
 * the clip's import start. Each slot shows one of three icons, chosen by whether its path is empty
 * and by its visible flag, and reports taps to OnTransitionSelectedListener with the position. The
 * visible flag also drives the slot's selected state and background color.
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

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;

import java.util.List;

public class TransitionAdapter extends BaseListAdapter<MediaClip> {

    private OnTransitionSelectedListener listener;

    public TransitionAdapter(Context context, List<MediaClip> data) {
        super(context, data);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaClip mediaClip = items.get(position);
        // Source type 5 selects the slot layout (type 1); every other source type gets the
        // thumbnail layout (type 0).
        if(mediaClip.getSourceType() == 5){
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaClip mediaClip = items.get(position);
        if (holder instanceof TransitionImageViewHolder) {
            TransitionImageViewHolder imageViewHolder = (TransitionImageViewHolder) holder;
            GlideRequestBuilder<Drawable> requestBuilder = GlideApp.with(context.getApplicationContext()).load(mediaClip.getPath());
            // The thumbnail is the frame at the clip's import start rather than the first frame of
            // the file.
            requestBuilder.applyFrameTime(mediaClip.getImportStart());
            requestBuilder.centerCropBuilder();
            requestBuilder.applyOverrideSize(320, 180);
            requestBuilder.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            requestBuilder.into(imageViewHolder.getImageView());
        } else {
            TransitionAddViewHolder addViewHolder = (TransitionAddViewHolder) holder;
            // A null or empty path shows the add icon, in its pressed form when the clip is
            // visible. A filled path always shows the other icon, whatever the visible flag says.
            if(mediaClip.getPath() == null || "".equals(mediaClip.getPath())){
                if (mediaClip.isVisible()) {
                    addViewHolder.setImageRes(R.drawable.transition_add_click);
                } else {
                    addViewHolder.setImageRes(R.drawable.transition_add_normal);
                }
            }else{
                addViewHolder.setImageRes(R.drawable.transtion_exit_normal);
            }
            // The position is captured for this bind; the listener itself is read only when the
            // slot is tapped.
            addViewHolder.setClickPosition(position);
            addViewHolder.setSelectedState(mediaClip.isVisible());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_transition_image_item, parent, false);
            return new TransitionImageViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_transition_add_item, parent, false);
        return new TransitionAddViewHolder(view);
    }

    public interface OnTransitionSelectedListener {
        void onTransitionSelected(int position);
    }

    /**
     * Can be set after rows are bound, because click handlers read this field at tap time.
     */
    public void setListener(OnTransitionSelectedListener listener) {
        this.listener = listener;
    }

    private class TransitionImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        public TransitionImageViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.recycler_image);
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    private class TransitionAddViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private FrameLayout layout;

        public TransitionAddViewHolder(View view) {
            super(view);
             layout = (FrameLayout) view.findViewById(R.id.recycler_layout);
            imageView = (ImageView) view.findViewById(R.id.recycler_image);
        }

        public void setImageRes(int resId) {
            imageView.setImageResource(resId);
        }

        /**
         * Replaces any earlier handler, so a recycled slot reports only the position from its
         * latest bind.
         */
        public void setClickPosition(final int position) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onTransitionSelected(position);
                    }

                }
            });
        }

        /**
         * Sets the selected state on both the layout and the image so that selector drawables on
         * either one follow it, then picks the matching background color.
         */
        public void setSelectedState(boolean selected) {
            layout.setSelected(selected);
            imageView.setSelected(selected);
            if (selected) {
                layout.setBackgroundColor(ContextCompat.getColor(context, R.color.layoutCancelBgNormal));
            } else {
                layout.setBackgroundColor(ContextCompat.getColor(context, R.color.seekBarNormalColor));
            }
        }
    }

}
