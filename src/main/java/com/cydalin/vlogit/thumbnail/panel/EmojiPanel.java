/*
 * Adds emoji clips to the thumbnail's element track and lets the user transform them over the
 * media view. findViews creates a HighlightController and attaches an EmojiFragment grid;
 * loadState snapshots the track's clips and starts the controller on them; bindListeners turns a
 * grid tap into a new emoji clip. onShow releases the controller and restores the track to the
 * snapshot, and onHide releases it and deletes clips that are not visible. emojiClip holds the
 * emoji last added or tapped without moving, and selectedView the grid cell shown as selected.
 */
package com.cydalin.vlogit.thumbnail.panel;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.album.EmojiFragment;
import com.cydalin.vlogit.editor.HighlightController;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.editor.panel.EmojiViewHolder;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEEmojiClip;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.ClipUtils;

import java.util.ArrayList;

/**
 * Panel providing emoji editing.
 */
public class EmojiPanel extends ThumbnailPanel {
    private EmojiFragment fragment;
    private ArrayList<NLEClip> clips;
    private HighlightController helper;
    private View selectedView;
    private NLEEmojiClip emojiClip;

    public EmojiPanel(ThumbnailActivity activity, int layout, ViewGroup root) {
        super(activity, layout, root);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void onHide() {
        if (null != helper) {
            helper.release();
            helper = null;
        }
        removeHiddenClips(NLEType.TRACK_TYPE_ELEMENT);
    }

    @Override
    protected void loadState() {
        clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_ELEMENT);
        loadClips(clips);
        // The listener acts only on the end of a transform and on a move end; resize, move and
        // rotate updates are ignored.
        helper.start(new HighlightController.TransformListener() {
            public void onTransformEnd() {
                // Ending a transform clears the selection, redraws the frame, forgets the current
                // emoji and unmarks the grid cell.
                helper.getTransformer().setSelectedClip(null);
                activity.getMediaView().getMediaPlayer().requestUpdate();
                emojiClip = null;
                if (null != selectedView) {
                    setItemSelected(selectedView, false);
                    selectedView = null;
                }
            }

            public void onResize(float scale, float timeSeconds) {

            }

            public void onMove(float posX, float posY) {
            }

            public void onRotate(float rotation, float timeSeconds) {

            }

            public void onMoveEnd(float posX, float posY, boolean moved) {
                // A clip that was moved is not kept as the current emoji.
                if (moved)
                    return;
                emojiClip = (NLEEmojiClip) helper.getTransformer().getSelectedClip();
            }
        }, clips);
        // Registers the controller's transformer as the highlight's transform listener.
        helper.getHighlight().setOnTransformListener(helper.getTransformer());
    }

    @Override
    protected void bindListeners() {
        fragment.setClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only one grid cell is marked selected at a time, so the previous one is cleared
                // first.
                if (null != selectedView) {
                    setItemSelected(selectedView, false);
                }
                setItemSelected(view, true);
                selectedView = view;
                // The tapped cell's icon string becomes the new emoji's text.
                EmojiViewHolder holder = new EmojiViewHolder(view);
                addEmoji(holder.getIcon());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    @Override
    protected void findViews() {
        helper = new HighlightController(activity, activity.getMediaView());
        fragment = new EmojiFragment();
        fragment.setRowCount(5);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.emoji_fragment, fragment);
        transaction.commit();
        // Runs the commit at once so the fragment exists before bindListeners sets its click
        // listener.
        manager.executePendingTransactions();
    }

    /**
     * Wraps the cell in a new EmojiViewHolder only to flip its selected state.
     */
    private static void setItemSelected(View view, boolean selected) {
        EmojiViewHolder holder = new EmojiViewHolder(view);
        holder.setSelected(selected);
    }

    @Override
    public void onShow() {
        if (null != helper) {
            helper.release();
            helper = null;
        }
        syncClips(NLEType.TRACK_TYPE_ELEMENT);
    }

    /**
     * Creates an element clip with an empty path, sets its position to 0, calls trim with 0 and
     * the current playback position, sets the emoji as its text and places it at a random spot.
     */
    public void addEmoji(String emoji_icon) {
        emojiClip = (NLEEmojiClip) NLEClipManager.getInstance().addClip("",
                NLEType.CLIP_TYPE_ELEMENT_EMOJI);
        emojiClip.setPosition(0);
        emojiClip.trim(0, activity.getPlaybackPosition());
        emojiClip.setText(emoji_icon);
        ClipUtils.randomizePosition(emojiClip);

        // The new clip is selected and highlighted at once, then the frame is redrawn so it
        // appears.
        helper.getTransformer().setSelectedClip(emojiClip);
        helper.getHighlight().setHighlightVisible(true);
        activity.getMediaView().getMediaPlayer().requestUpdate();
        // Also appended to the list passed to helper.start in loadState.
        clips.add(emojiClip);
    }
}
