/*
 * Shows a list of NLEClip objects as rows that hold either an image thumbnail or caption text,
 * each with a RangeBar set to the clip's time span. Types 6 and 10 use the caption layout, and
 * every other type uses the image layout. Dragging a range bar writes the new position and length
 * back into the clip and seeks the MainActivity media player, while touch action 0 moves the
 * selection highlight to that row. Selection is shared through selectedIndex and selectedView,
 * which binding, range bar touches and setSelectedIndex all update. defaultDuration is 0 until
 * setDefaultDuration is called, and binding uses it as the range bar's first argument and as the
 * fallback maximum.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.MediaStoreSignature;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.album.StickerFragment;
import com.cydalin.vlogit.album.StickerFragment2;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.nle.ITextClip;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.util.BidiUtils;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.view.RangeBar;

import java.io.File;
import java.util.ArrayList;

public class ClipAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * -1 means no row is selected; each bind compares its position against this value.
     */
    private int           selectedIndex = -1;
    /**
     * Thumbnail view of the selected row, kept so a new selection can clear the old highlight
     * directly instead of rebinding every row.
     */
    private View          selectedView;
    private ArrayList<NLEClip> clips;
    private Context       context;
    private long          defaultDuration;
    private ItemListener  itemClickListener;
    private ClipActionListener clipActionListener;

    public ClipAdapter2(Context context, ArrayList<NLEClip> clips) {
        this.context = context;
        // The list is kept by reference, so getClips returns this same list and range bar edits
        // change these same clip objects.
        this.clips = clips;
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    @Override
    public int getItemViewType(int position) {
        NLEClip clip = clips.get(position);
        switch (clip.getType()) {
        case 6:
            return 6;
        case 10:
            return 10;
        default:
            return super.getItemViewType(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 6 ||
            viewType == 10) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_clip_caption, parent, false);
            return new CaptionClipViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_clip, parent, false);
        return new ImageClipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final NLEClip clip = clips.get(position);
        final int type = clip.getType();
        final RangeBar rangeBar;

        final View itemView;
        // itemView is the thumbnail view, not the row root, so the selected state and the click
        // listener go on the thumbnail.
        if (holder instanceof ImageClipViewHolder) {
            ImageClipViewHolder imageHolder = (ImageClipViewHolder) holder;
            itemView = imageHolder.getThumbnailImage();
            rangeBar = imageHolder.getRangeBar();

            bindThumbnail(imageHolder.getThumbnailImage(), clip);
        } else  if (holder instanceof CaptionClipViewHolder) {
            CaptionClipViewHolder captionHolder = (CaptionClipViewHolder) holder;
            itemView = captionHolder.getThumbnailText();
            rangeBar = captionHolder.getRangeBar();

            ITextClip textClip = (ITextClip) clip;
            String text = textClip.getText();
            // Type 6 text is capped at three lines with a trailing ellipsis and passed through
            // BidiUtils.reorderBidiText, while type 10 text is set as is at 22dp.
            if (type == 6) {
                captionHolder.getThumbnailText().setMaxLines(3);
                captionHolder.getThumbnailText().setEllipsize(TextUtils.TruncateAt.END);
                captionHolder.getThumbnailText().setText(BidiUtils.reorderBidiText(context, text));
            } else if (type == 10) {
                captionHolder.getThumbnailText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
                captionHolder.getThumbnailText().setText(text);
            }
        } else {
            rangeBar = null;
            itemView = null;
        }

        // Refreshing selectedView here keeps it pointing at the view now bound to the selected
        // position after notifyDataSetChanged.
        if (position == selectedIndex) {
            selectedView = itemView;
        }
        itemView.setSelected(position == selectedIndex);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });

        // Type 6 uses clip.getMaxDuration only when the caption has a non-empty style and that
        // value is positive, otherwise defaultDuration; types 5 and 8 use the import span, e.g.
        // import start 1000 and end 6000 give 5000. Any type without a case returns here, so it
        // gets no range or listener in this call.
        long maxDuration;
        switch (type) {
        case 6:
            String style = ((NLECaptionClip) clip).getStyle();
            if (TextUtils.isEmpty(style)) {
                maxDuration = defaultDuration;
            } else {
                maxDuration = clip.getMaxDuration();

                if (maxDuration <= 0) {
                    maxDuration = defaultDuration;
                }
            }
            break;
        case 3:
        case 7:
        case 10:
        case 11:
            maxDuration = defaultDuration;
            break;
        case 5:
        case 8:
            maxDuration = clip.getImportEndTime() - clip.getImportStartTime();
            break;
        default:
            String info = "Unhandled type=" + type;
            return;
        }
        // The bar covers the clip from its position to position plus duration, e.g. position 2000
        // and duration 3000 give 2000 to 5000.
        long begin = clip.getPosition();
        long end = begin + clip.getDuration();
        rangeBar.setRange(defaultDuration, maxDuration, begin, end);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChanged(long lhs, long rhs, int action, int direction) {
                // Action 0 reports the selection, pauses MainActivity's media view, and moves the
                // highlight from the previous selectedView to this row.
                if (action == 0) {
                    if (clipActionListener != null) {
                        clipActionListener.onClipSelected(position);
                    }
                    if (context != null && context instanceof MainActivity) {
                        ((MainActivity) context).getMediaView().pausePlayback();
                    }
                    if (selectedView != null && selectedView != itemView) {
                        selectedView.setSelected(false);
                    }
                    selectedView = itemView;
                    itemView.setSelected(true);
                } else {
                    // Any other action makes the left handle the clip position, clamped at 0, and
                    // trims the clip to length rhs - lhs starting from 0.
                    clip.setPosition(Math.max(0, lhs));
                    clip.trim(0, rhs - lhs);

                    // True when direction is not 4 in a left-to-right bar; an RTL layout flips the
                    // result, so direction 4 in an RTL bar also gives true. True seeks near lhs,
                    // false near rhs.
                    boolean isDrawToEnd = (direction != 4) ^
                                          (rangeBar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
                    long seekTime = isDrawToEnd ? lhs : rhs;
                    if (context != null && context instanceof MainActivity) {
                        MainActivity activity = (MainActivity) context;
                        // On action 2 the seek goes to lhs plus 80000 or to rhs minus 240000,
                        // clamped at 0, e.g. rhs 100000 gives 0.
                        long offset = isDrawToEnd ?
                            80000L :
                            -240000L;
                        // Action 2 stops playback, seeks with the offset and true, then calls
                        // onClipDragEnd; other non-zero actions seek exactly to the handle with
                        // false.
                        if (action == 2) {
                            activity.getMediaPlayer().stopPlayback();
                            activity.getMediaPlayer().seekTo(Math.max(0, seekTime + offset), true);
                            if (clipActionListener != null) {
                                clipActionListener.onClipDragEnd(position);
                            }

                        } else {
                            activity.getMediaPlayer().seekTo(seekTime, false);
                        }
                    }
                }
            }
        });
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setItemClickListener(ItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setClipActionListener(ClipActionListener clipActionListener) {
        this.clipActionListener = clipActionListener;
    }

    /**
     * Setting -1 while a view is highlighted only clears that view, and selectedView stays set;
     * any other value, or -1 with no highlighted view, rebinds all rows so onBindViewHolder
     * reapplies the selection.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (selectedView != null && -1 == selectedIndex) {
            selectedView.setSelected(false);
        } else {
            notifyDataSetChanged();
        }
    }

    public void setDefaultDuration(long defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public ArrayList<NLEClip> getClips() {
        return clips;
    }

    private static class ImageClipViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImage;
        private RangeBar rangeBar;

        public ImageClipViewHolder(View itemView) {
            super(itemView);
            thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnail);
            rangeBar = (RangeBar) itemView.findViewById(R.id.range);
        }

        public RangeBar getRangeBar() {
            return rangeBar;
        }

        public ImageView getThumbnailImage() {
            return thumbnailImage;
        }
    }

    /**
     * In the caption layout R.id.thumbnail is a TextView, so this holder casts it to TextView.
     */
    private static class CaptionClipViewHolder extends RecyclerView.ViewHolder {
        private TextView thumbnailText;
        private RangeBar rangeBar;

        public CaptionClipViewHolder(View itemView) {
            super(itemView);
            thumbnailText = (TextView) itemView.findViewById(R.id.thumbnail);
            rangeBar = (RangeBar) itemView.findViewById(R.id.range);
        }

        public RangeBar getRangeBar() {
            return rangeBar;
        }

        public TextView getThumbnailText() {
            return thumbnailText;
        }
    }

    /**
     * onClipSelected fires on range bar action 0 and onClipDragEnd on action 2, both with the
     * position captured at bind time.
     */
    public interface ClipActionListener {
        void onClipSelected(int index);
        void onClipDragEnd(int indexOfClip);
    }

    private static void loadThumbnail(ImageView view, String path, boolean fromVideo) {
        // An empty or null path shows the placeholder drawable without starting a Glide request.
        if (TextUtils.isEmpty(path)) {
            view.setImageResource(R.drawable.thumbnail_bg);
        } else {
            GlideRequestBuilder<Bitmap> builder = GlideApp.getGlideRequests(view.getContext()).asBitmap().load(path);
            builder.applyPlaceholderRes(R.drawable.thumbnail_bg);
            if (fromVideo) {
                // For video sources Glide decodes the frame at time 0.
                builder.applyFrameTime(0L);
            }
            builder.centerInsideBuilder();
            // The signature combines the file's last-modified time with its EXIF rotation, so a
            // rewritten or rotated file gets a new cache key; java.io.File.lastModified returns 0
            // for a missing file.
            builder.applySignature(new MediaStoreSignature("", new File(path).lastModified(), BitmapUtils.readExifRotation(path)));
            builder.into(view);
        }
    }

    /**
     * Type 8 loads a video frame and types 7 and 11 load an image. Type 5 first tries
     * StickerFragment2.indexOfSticker, where 0 means no resource, then a local sticker path, then
     * the placeholder. Other types leave the ImageView untouched.
     */
    private static void bindThumbnail(ImageView imageView, NLEClip clip) {
        int assetIcon;
        String localPath;
        int type = clip.getType();
        String path = clip.getPath();
        switch (type) {
        case 8:
            loadThumbnail(imageView, path, true);
            break;
        case 7:
        case 11:
            loadThumbnail(imageView, path, false);
            break;
        case 5:
            assetIcon = StickerFragment2.indexOfSticker(path);
            if (0 != assetIcon) {
                imageView.setImageResource(assetIcon);
            } else {
                localPath = StickerFragment.getLocalStickerPath(path);
                if (null != localPath) {
                    loadThumbnail(imageView, localPath, false);
                } else {
                    loadThumbnail(imageView, null, true);
                }
            }
            break;
        default:
            break;
        }
    }
}
