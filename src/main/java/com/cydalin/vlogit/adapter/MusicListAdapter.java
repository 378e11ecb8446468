/*
 * Shows a list of AudioClip items in a RecyclerView hosted by a Fragment, picking each row's
 * layout from the clip's channel count: a find-music entry, a loading spinner or a music row. For
 * music rows, onBindViewHolder fills in the title, artist, times and play icon. It shows download
 * progress for remote paths and the selected look for local ones. It loads the cover through Glide
 * from the clip's cover path, or else from a bitmap read from the audio file or its folder. Row
 * clicks go to an ItemListener and the use button to a MusicActionListener; both are set after
 * construction, and rows bound before a listener is set get no handler for it.
 */
package com.cydalin.vlogit.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.LayerProgressView;

import java.io.File;
import java.util.List;

/**
 * @className: com.cydalin.vlogit.adapter
 * @describe: 音乐列表的adapter
 */
public class MusicListAdapter extends BaseListAdapter<AudioClip> {

    /**
     * Shared by music rows and the find-music row, and only bound when it is non-null.
     */
    private ItemListener clickListener;
    private MusicActionListener musicListener;
    /**
     * Glide requests are made with this fragment, so their loads follow the fragment's lifecycle.
     */
    private Fragment fragment;

    /**
     * The base class receives fragment.getContext() as it is at construction.
     */
    public MusicListAdapter(Fragment fragment, List<AudioClip> items) {
        super(fragment.getContext(), items);
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // The clip's channel count is returned as the view type; onCreateViewHolder maps 1 to the
        // find-music row, 3 to the loading row and any other count to a music row.
        return items.get(position).getChannelCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_find_music, parent, false);
            return new FindMusicHolder(itemView);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_loading, parent, false);
            return new LoadingHolder(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_music_item, parent, false);
        return new MusicHolder(itemView);
    }

    public void setMusicListener(MusicActionListener listener) {
        this.musicListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioClip data = items.get(position);
        // A null entry leaves the recycled row showing whatever it last displayed.
        if (data == null) return;
        if (holder instanceof MusicHolder) {
            final MusicHolder musicHolder = (MusicHolder) holder;
            musicHolder.bindPath(data.getPath());

            // Stored so that getBoundPosition can report which item the row last showed.
            musicHolder.setPosition(position);

            if (clickListener != null) {
                musicHolder.bindClickListeners(clickListener, position);
            }
            if (musicListener != null) {
                musicHolder.bindUseListener(musicListener, position);
            }

            // A path starting with http puts the row in download state and draws it unselected;
            // local paths hide the progress and take their selected look from isMuted().
            if (data.getPath().startsWith("http")) {
                musicHolder.setSelected(false);
                // getIndex() supplies the progress value: a negative value shows the download
                // flag, while zero or more shows a percentage.
                musicHolder.setDownloadProgress(true, data.getIndex());
            } else {
                musicHolder.setDownloadProgress(false, data.getIndex());
                musicHolder.setSelected(data.isMuted());
            }

            musicHolder.setName(data.getTrackTitle());
            musicHolder.setTimes(data.getTrimStart(), data.getDuration());
            // The pause icon shows when isSelected() is true, and the play icon otherwise.
            musicHolder.setPlaying(data.isSelected());
            musicHolder.setArtist(data.getArtistName());

            String coverPath = data.getCoverPath();
            ImageView cover = musicHolder.getCover();
            // With no cover path, any Glide load still pending for this recycled ImageView is
            // cleared first, so it cannot later replace the bitmap set below.
            if (TextUtils.isEmpty(coverPath)) {
                GlideApp.with(fragment).clear(cover);
                String path = data.getPath();
                Bitmap bitmap = null;
                // Only paths starting with the file separator are tried for an embedded cover;
                // other paths go straight to the folder lookup.
                if (!TextUtils.isEmpty(path) && path.charAt(0) == File.separatorChar) {
                    // 本地文件:获取内嵌的封面图片
                    bitmap = MediaUtils.extractEmbeddedCover(path);
                }
                if (bitmap == null) {
                    bitmap = BitmapUtils.loadFolderCover(path);
                    if (bitmap == null) {
                        // With neither an embedded cover nor a folder cover, the default art is
                        // shown; the return ends binding, which is already the last step for this
                        // row.
                        cover.setImageResource(R.drawable.music_bg);
                        return;
                    }
                }
                cover.setImageBitmap(bitmap);
            } else {
                // A cover path is loaded through Glide, center-cropped at 256 by 256, with the
                // decoded resource cached on disk and the default art shown meanwhile.
                GlideRequestBuilder<Drawable> request = GlideApp.with(fragment).load(data.getCoverPath());
                request.centerCropBuilder();
                request.applyOverrideSize(256, 256);
                request.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE);
                request.applyPlaceholderRes(R.drawable.music_bg);
                request.into(cover);
            }
        } else if (holder instanceof FindMusicHolder) {
            FindMusicHolder findMusicHolder = ((FindMusicHolder) holder);
            if (clickListener != null) {
                findMusicHolder.bindClickListeners(clickListener, position);
            }
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setClickListener(ItemListener listener) {
        this.clickListener = listener;
    }

    /**
     * Row for a single track; the adapter calls its setters one after another on every bind, and
     * each setter updates one part of the row.
     */
    public static class MusicHolder extends RecyclerView.ViewHolder {
        private TextView totalTimeView;
        private TextView currentTimeView;
        private TextView useButton;
        private TextView nameView;
        private TextView artistView;
        private TextView splitView;
        private ImageView coverView;
        private RelativeLayout itemLayout;
        private ImageView stateIcon;
        private LayerProgressView layerProgressView;
        private TextView downloadProgressView;
        private View downloadFlagView;
        /**
         * Adapter position recorded at the last bind.
         */
        private int position;

        public MusicHolder(View itemView) {
            super(itemView);
            totalTimeView = itemView.findViewById(R.id.music_total_time);
            currentTimeView = itemView.findViewById(R.id.music_current_time);
            useButton = itemView.findViewById(R.id.music_use);
            nameView = itemView.findViewById(R.id.music_name);
            artistView = itemView.findViewById(R.id.music_artist);
            splitView = itemView.findViewById(R.id.music_split);
            coverView = itemView.findViewById(R.id.music_cover);
            itemLayout = itemView.findViewById(R.id.music_item_layout);
            stateIcon = itemView.findViewById(R.id.music_state);
            downloadProgressView = itemView.findViewById(R.id.download_progress);
            downloadFlagView = itemView.findViewById(R.id.download_flag);
            layerProgressView = itemView.findViewById(R.id.music_layer);
        }

        public int getBoundPosition() {
            return position;
        }

        public void bindPath(String path) {
        }

        public void setName(String name) {
            nameView.setText(name);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setPlaying(boolean playing) {
            if (playing) {
                stateIcon.setImageResource(R.drawable.music_pause);
            } else {
                stateIcon.setImageResource(R.drawable.music_play);
            }
        }

        public void bindClickListeners(final ItemListener listener, final int position) {
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(v, position);
                    }
                    // Returning true consumes the long press so that no click follows it.
                    return true;
                }
            });
        }

        public ImageView getCover() {
            return coverView;
        }

        /**
         * In download state, a negative progress shows the flag with the layer at 0; otherwise the
         * layer and percent label follow the value, so 45 sets the layer to 45 and the label to
         * formatPercent(0.45). Outside download state, the layer is reset to 0 and hidden, and
         * both indicators are hidden.
         */
        public void setDownloadProgress(boolean isDownload, int progress) {
            if (isDownload) {
                layerProgressView.setVisibility(View.VISIBLE);
                if (progress < 0) {
                    layerProgressView.setProgress(0);
                    downloadFlagView.setVisibility(View.VISIBLE);
                    downloadProgressView.setVisibility(View.INVISIBLE);
                } else {
                    layerProgressView.setProgress(progress);
                    downloadFlagView.setVisibility(View.INVISIBLE);
                    downloadProgressView.setVisibility(View.VISIBLE);
                    downloadProgressView.setText(FormatUtils.formatPercent(progress / 100f));
                }

            } else {
                layerProgressView.setProgress(0);
                layerProgressView.setVisibility(View.GONE);
                downloadFlagView.setVisibility(View.INVISIBLE);
                downloadProgressView.setVisibility(View.INVISIBLE);
            }
        }

        public void bindUseListener(final MusicActionListener listener, final int position) {
            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no null check because the adapter binds this only when its music
                    // listener is set.
                    listener.onUseClick(v, position);
                }
            });
        }

        public void setArtist(String artist) {
            // Only the exact empty string hides the artist; any other value, null included, leaves
            // the view visible.
            if ("".equals(artist)) {
                artistView.setVisibility(View.GONE);
            } else {
                artistView.setVisibility(View.VISIBLE);
            }
            artistView.setText(artist);
        }

        /**
         * The start time goes to the current-time view, which setSelected hides when the row is
         * not selected.
         */
        public void setTimes(long start, long end) {
            currentTimeView.setText(FormatUtils.formatDuration(start));
            totalTimeView.setText(FormatUtils.formatDuration(end));
        }

        /**
         * Selection shows or removes the state icon, separator, current time and use button
         * together, and switches the row background between two color resources.
         */
        public void setSelected(boolean selected) {
            int visibility = selected ? View.VISIBLE : View.GONE;
            stateIcon.setVisibility(visibility);
            splitView.setVisibility(visibility);
            currentTimeView.setVisibility(visibility);
            useButton.setVisibility(visibility);
            int color = selected ? R.color.filterBgColor : R.color.mainColorWhite;
            // The resource id is resolved to a color value first, since setBackgroundColor takes
            // the color itself.
            int realColor = itemView.getContext().getResources().getColor(color);
            itemLayout.setBackgroundColor(realColor);
        }
    }

    /**
     * Row that only forwards clicks and long clicks on its whole item view.
     */
    public static class FindMusicHolder
            extends RecyclerView.ViewHolder {
        private View rootView;

        public FindMusicHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }

        public void bindClickListeners(final ItemListener listener, final int position) {
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
            this.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(v, position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Row for view type 3; its animation starts when the holder is created, not on each bind.
     */
    public static class LoadingHolder extends RecyclerView.ViewHolder {
        public LoadingHolder(View itemView) {
            super(itemView);
            ImageView progressImage = itemView.findViewById(R.id.fragment_progress);
            Drawable drawable = progressImage.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    /**
     * Receives taps on a music row's use button, with the position captured when the row was
     * bound.
     */
    public interface MusicActionListener {
        void onUseClick(View view, int position);
    }

}
