/*
 * Binds a list of MediaClip items into a grid of square cells, choosing one of two layouts by each
 * item's source type. Type 4 becomes a group cell with a name and cover image, and every other
 * type becomes a media cell with a duration label, a progress layer and a flag icon. Cell size is
 * fixed when the holder is created: a quarter of the screen width minus a 2 dp gap. Thumbnails go
 * through loadThumbnail, which uses the media path for remote ("http") items and the file path for
 * local ones. Clicks and long clicks are forwarded to the ItemListener with the position captured
 * at bind time.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.LayerProgressView;

import java.io.File;
import java.util.List;

public class AlbumMediaAdapter extends BaseListAdapter<MediaClip> {

    /**
     * Localized label compared with a group's source name; a match shows a fixed cloud-service
     * icon instead of a loaded thumbnail.
     */
    private String loginLabel;

    private ItemListener listener;

    /**
     * Read once in the constructor, so each cell keeps the size measured then.
     */
    private int screenWidth;

    /**
     * Pixel gap subtracted from each cell's width, so four cells plus their gaps fit within the
     * screen width.
     */
    private int itemGap;

    /**
     * The base constructor throws RuntimeException when the context is null, as getContext()
     * returns for a fragment that is not attached.
     */
    public AlbumMediaAdapter(Fragment fragment, List<MediaClip> items) {
        this(fragment.getContext(), items);
    }

    public AlbumMediaAdapter(Context context, List<MediaClip> items) {

        super(context, items);

        this.loginLabel = context.getString(R.string.setting_login_name);
        this.screenWidth = DeviceUtils.getScreenWidth(context);
        this.itemGap = DeviceUtils.dpToPx(context, 2);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The null guard keeps the count at 0 after the base clear() has set items to null, or
        // after setItems(null).
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The source type doubles as the view type, so onCreateViewHolder receives it and can pick
        // the layout.
        return items.get(position).getSourceType();
    }

    /**
     * Replaces the list without the base constructor's null check and redraws every cell.
     */
    public void setItems(List<MediaClip> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        RecyclerView.ViewHolder holder;
        // view type 4 is a group (album) entry
        if (viewType != 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_album_media_item, parent, false);
            holder = new MediaViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_album_group_item, parent, false);
            holder = new GroupViewHolder(view);
        }

        // Width and height are overwritten at once to make a square cell; for example, a screen
        // width of 1080 and a gap of 6 px give 1080 / 4 - 6 = 264 px on each side.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.width = (screenWidth / 4) - itemGap;
        lp.height = lp.width;
        view.setLayoutParams(lp);

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MediaClip item = items.get(position);

        // Uses the same type-4 test as onCreateViewHolder, so the cast matches the holder created
        // for this position.
        if (item.getSourceType() != 4) {

            MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;

            if (listener != null) {
                mediaViewHolder.setClickListeners(listener, position);
            }
            // For a remote item the index field drives the overlay: -1 shows the flag with zero
            // progress, and any other value hides the flag and is used as the progress. The
            // duration label is hidden.
            if (item.getPath().startsWith("http")) {
                mediaViewHolder.setLayerVisible(true);
                if (item.getIndex() == -1) {
                    mediaViewHolder.setFlagVisible(true);
                    mediaViewHolder.setProgress(0);
                } else {
                    mediaViewHolder.setFlagVisible(false);
                    mediaViewHolder.setProgress(item.getIndex());
                }
                mediaViewHolder.setDuration(0, false);
            } else {
                // A local item clears the overlay left by a recycled remote cell. Only source type
                // 0 shows its duration.
                mediaViewHolder.setProgress(0);
                mediaViewHolder.setLayerVisible(false);
                mediaViewHolder.setFlagVisible(false);
                if(item.getSourceType() == 0){
                    mediaViewHolder.setDuration(item.getDuration(), true);
                }else{
                    mediaViewHolder.setDuration(0, false);
                }
            }

            // An empty path shows the selector drawable on a gray background instead of a
            // thumbnail. loadThumbnail resets the scale type to CENTER_CROP for other items.
            if ("".equals(item.getPath())) {
                mediaViewHolder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mediaViewHolder.getImage().setImageResource(R.drawable.tap_back_selector);
                mediaViewHolder.getImage().setBackgroundColor(ContextCompat.getColor(context, R.color.mainColorGray));
            } else {
                // A remote item's thumbnail comes from its media path rather than its "http" path.
                if (item.getPath().startsWith("http")) {
                    loadThumbnail(item, mediaViewHolder.getImage(), item.getMediaPath());
                } else {
                    loadThumbnail(item, mediaViewHolder.getImage(), item.getPath());
                }
            }

        } else {

            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            if (listener != null) {
                groupViewHolder.setClickListeners(listener, position);
            }

            if (!"".equals(item.getPath())) {
                groupViewHolder.setName(item.getSourceName());

                // A group named with the login label gets an icon chosen by caption; a caption
                // other than the three listed leaves the image as it was.
                if (item.getSourceName().equals(loginLabel)) {
                    groupViewHolder.getImage().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if ("facebook".equals(item.getCaption())) {
                        groupViewHolder.getImage().setImageResource(R.drawable.cloud_facebook);
                    } else if ("instagram".equals(item.getCaption())) {
                        groupViewHolder.getImage().setImageResource(R.drawable.cloud_instagram);
                    } else if ("google".equals(item.getCaption())) {
                        groupViewHolder.getImage().setImageResource(R.drawable.cloud_google);
                    }
                } else {
                    loadThumbnail(item, groupViewHolder.getImage(), item.getMediaPath());
                }
            } else {
                // A group with an empty path is drawn with the same gray selector placeholder as
                // an empty media cell, and its name is blanked.
                groupViewHolder.setName("");
                groupViewHolder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                groupViewHolder.getImage().setBackgroundColor(ContextCompat.getColor(context, R.color.mainColorGray));
                groupViewHolder.getImage().setImageResource(R.drawable.tap_back_selector);
            }
        }
    }

    /**
     * Builds a Glide bitmap request that is center-cropped to 256x256 and fully disk-cached. Local
     * paths also get a signature, and the placeholder depends on the track type.
     */
    private void loadThumbnail(MediaClip item, ImageView image, String thumbUrl) {

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        GlideRequestBuilder<Bitmap> builder = GlideApp.getGlideRequests(context)
                .asBitmap()
                .load(thumbUrl);

        builder.centerCropBuilder();
        builder.applyOverrideSize(256, 256);
        builder.applyDiskCacheStrategy(DiskCacheStrategy.ALL);
        // Frame time 0 asks for the first frame when the source is a video.
        builder.applyFrameTime(0);

        if (thumbUrl != null && !thumbUrl.startsWith("http")) {

            File file = new File(thumbUrl);
            // The signature is keyed on the file's last-modified time, so editing the file
            // invalidates the cached thumbnail. File.lastModified() returns 0 for a missing file.
            builder.applySignature(new MediaStoreSignature("", file.lastModified(), 0));

            if (thumbUrl.endsWith(".gif")) {
                builder.applyDiskCacheStrategy(DiskCacheStrategy.ALL);
            }
        }
        // Track type 1 gets the video placeholder; every other track type gets the photo
        // placeholder.
        if (item.getTrackType() == 1) {
            builder.applyPlaceholderRes(R.drawable.video_bg);
            builder.into(image);
        } else {
            builder.applyPlaceholderRes(R.drawable.photo_bg);
            builder.into(image);
        }
    }

    /**
     * Holder for the group layout; the adapter creates it only for view type 4.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView name;

        private FrameLayout card;

        private ImageView image;

        public GroupViewHolder(View view) {

            super(view);

            name = (TextView) view.findViewById(R.id.media_name);
            image = (ImageView) view.findViewById(R.id.media_image);
            card = (FrameLayout) view.findViewById(R.id.card_media);
        }

        /**
         * Listeners are set on the card and replaced on each bind, so they carry the latest bound
         * position. Returning true from the long click consumes the event, so no plain click
         * follows it.
         */
        public void setClickListeners(final ItemListener listener, final int position) {

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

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

        public void setName(String text) {
            name.setText(text);
        }

        public ImageView getImage() {
            return image;
        }
    }

    /**
     * Holder for every view type other than 4.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout card;

        private TextView duration;

        private ImageView flagImage;

        private ImageView image;

        private LayerProgressView layer;

        public MediaViewHolder(View itemView) {

            super(itemView);

            duration = (TextView) itemView.findViewById(R.id.media_duration);
            image = (ImageView) itemView.findViewById(R.id.media_image);
            flagImage = (ImageView) itemView.findViewById(R.id.image_flag);
            card = (FrameLayout) itemView.findViewById(R.id.card_media);
            layer = (LayerProgressView) itemView.findViewById(R.id.media_layer);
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

        /**
         * The layer and the flag use GONE, while the duration label uses INVISIBLE, which keeps
         * its space in the layout.
         */
        public void setLayerVisible(boolean visible) {
            if (visible) {
                layer.setVisibility(View.VISIBLE);
            } else {
                layer.setVisibility(View.GONE);
            }
        }

        public void setFlagVisible(boolean visible) {
            if (visible) {
                flagImage.setVisibility(View.VISIBLE);
            } else {
                flagImage.setVisibility(View.GONE);
            }
        }

        public ImageView getImage() {
            return image;
        }

        /**
         * The duration is in microseconds and is formatted by FormatUtils. The text is written
         * even when the label is hidden, so a hidden label shows the formatting of 0.
         */
        public void setDuration(long durationUS, boolean visible) {
            if (visible) {
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.INVISIBLE);
            }
            duration.setText(FormatUtils.formatDurationFromMicros(durationUS));
        }

        public void setProgress(int progress) {
            layer.setProgress(progress);
        }
    }
}
