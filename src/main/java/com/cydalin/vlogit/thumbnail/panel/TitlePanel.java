/*
 * Manages caption clips drawn as titles on the thumbnail: adding them, selecting one, and
 * switching between a colour panel and a font panel that edit the selected caption. loadState
 * snapshots the caption track, starts a HighlightController with this panel as its transform
 * listener, and selects the last caption or adds a default one when the track is empty.
 * captionClip is the caption being edited, and applyClip keeps the colour and font panels pointed
 * at it. Text is typed in TitleInputActivity, launched with request code 33, and comes back
 * through onTextConfirmed. onShow restores the track to the snapshot and onHide removes captions
 * that are not visible.
 */
package com.cydalin.vlogit.thumbnail.panel;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.activity.TitleInputActivity;
import com.cydalin.vlogit.captionstyle.CaptionColorPanel;
import com.cydalin.vlogit.captionstyle.CaptionFontPanel;
import com.cydalin.vlogit.editor.HighlightController;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.BidiUtils;
import com.cydalin.vlogit.util.ClipUtils;

import java.util.ArrayList;

/**
 * Panel providing title style editing.
 */
public class TitlePanel extends ThumbnailPanel implements HighlightController.TransformListener, View.OnClickListener,
        CaptionFontPanel.OnFontItemClickListener {
    private NLECaptionClip captionClip;
    private CaptionColorPanel colorPanel;
    private HighlightController helper;
    private CaptionFontPanel fontPanel;
    private FrameLayout contentLayout;
    private ImageView styleButton;
    private ImageView fontButton;
    private ImageView keyboardButton;
    private ImageView addButton;

    /**
     * Passes the clip to whichever style panels have been built; a panel built later gets the
     * current caption when first shown.
     */
    private void applyClip(NLECaptionClip clip) {
        if (fontPanel != null)
            fontPanel.setCaptionClip(clip);
        if (colorPanel != null)
            colorPanel.setCaptionClip(clip);
    }

    /**
     * Caption track list from loadState, also handed to helper.start; titles added or deleted here
     * are added to or removed from it.
     */
    private ArrayList<NLEClip> clips;

    public TitlePanel(ThumbnailActivity activity, int layout, ViewGroup root) {
        super(activity, layout, root);
    }

    /**
     * Creates a caption with the default title text, places it at a random spot, and makes it the
     * current, selected clip.
     */
    private void addTitle() {
        captionClip = (NLECaptionClip) NLEClipManager.getInstance().addClip("",
                NLEType.CLIP_TYPE_CAPTION);
        String newTitle = activity.getString(R.string.default_title);
        setTitleText(captionClip, newTitle);
        // At playback position 0 no trim is applied.
        if (activity.getPlaybackPosition() != 0) {
            captionClip.trim(0, activity.getPlaybackPosition());
        }

        ClipUtils.randomizePosition(captionClip);
        activity.getMediaView().getMediaPlayer().requestUpdate();
        clips.add(captionClip);
        applyClip(captionClip);
        helper.getTransformer().setSelectedClip(captionClip);
    }

    private void selectLastTitle() {
        if (clips.size() == 0) { // do not crash when no text exist
            // With no captions left the panel removes hidden clips through onHide and closes the
            // edit panel.
            onHide();
            activity.hideEditPanel();
            return;
        } else {
            // Otherwise the list's last caption becomes current, selected and highlighted.
            captionClip = (NLECaptionClip) clips.get(clips.size() - 1);
            helper.getTransformer().setSelectedClip(captionClip);
            helper.getHighlight().setHighlightVisible(true);
            applyClip(captionClip);
        }
    }

    /**
     * Marks the font button selected, titles the screen, builds the font panel once and swaps it
     * into the content area with the current caption.
     */
    private void showFontPanel() {
        styleButton.setSelected(false);
        fontButton.setSelected(true);
        activity.showTitle(activity.getString(R.string.font));
        if (fontPanel == null) {
            fontPanel = new CaptionFontPanel(activity);
            fontPanel.setOnTitleFontItemClickListener(this);
        }

        fontPanel.setCaptionClip(captionClip);
        contentLayout.removeAllViews();
        contentLayout.addView(fontPanel);
    }

    /**
     * Same pattern for colour: the panel is built once, reused, and given the current caption
     * before being shown.
     */
    private void showColorPanel() {
        styleButton.setSelected(true);
        fontButton.setSelected(false);
        activity.showTitle(activity.getString(R.string.colour));
        if (colorPanel == null) {
            colorPanel = new CaptionColorPanel(activity);
        }

        contentLayout.removeAllViews();
        colorPanel.setCaptionClip(captionClip);
        contentLayout.addView(colorPanel);
    }

    @Override
    public void onTransformEnd() {
        // When a transform ends the selection moves to the last caption, which need not be the one
        // transformed.
        selectLastTitle();
    }

    @Override
    public void onMove(float posX, float posY) {

    }

    @Override
    public void onShow() {
        syncClips(NLEType.TRACK_TYPE_CAPTION);
    }

    @Override
    public void onHide() {
        removeHiddenClips(NLEType.TRACK_TYPE_CAPTION);
    }

    @Override
    public void onResize(float scale, float timeSeconds) {

    }

    @Override
    public void onRotate(float rotation, float timeSeconds) {

    }

    @Override
    protected void loadState() {
        clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_CAPTION);
        loadClips(clips);
        helper.start(this, clips);
        // An empty track gets a default title so there is always a caption to edit.
        if (clips.size() == 0) {
            addTitle();
        } else {
            helper.getTransformer().setSelectedClip(clips.get(clips.size() - 1));
            captionClip = (NLECaptionClip) helper.getTransformer().getSelectedClip();
        }
        if (!helper.getHighlight().isHighlightVisible())
            helper.getHighlight().setHighlightVisible(true);
        // The colour panel is the first view shown.
        showColorPanel();
    }

    @Override
    protected void bindListeners() {
        styleButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    protected void findViews() {
        contentLayout = (FrameLayout) findView(R.id.thumbnail_content_layout);
        styleButton = (ImageView) findView(R.id.title_style);
        fontButton = (ImageView) findView(R.id.title_font);
        keyboardButton = (ImageView) findView(R.id.title_keyboard);
        addButton = (ImageView) findView(R.id.title_add);
        // Created here so loadState can start it, since setup runs findViews first.
        helper = new HighlightController(activity, activity.getMediaView());
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.title_add:
                addTitle();
                break;
            case R.id.title_font:
                showFontPanel();
                break;
            case R.id.title_keyboard:
                intent = new Intent(activity, TitleInputActivity.class);
                // The keyboard button opens the text editor with the current caption's alignment
                // and text; the result comes back under request code 33.
                intent.putExtra("intentAlign", captionClip.getTextAlign());
                intent.putExtra("intentText", getTitleText(captionClip));
                activity.startActivityForResult(intent, 33);
                break;
            case R.id.title_style:
                showColorPanel();
                break;
        }
    }

    @Override
    public void onMoveEnd(float posX, float posY, boolean moved) {
        // A drag leaves the current caption unchanged.
        if (moved)
            return;
        // tapping the already selected title opens the text input
        if (captionClip == helper.getTransformer().findClipAt(posX, posY)) {
            Intent intent = new Intent(activity, TitleInputActivity.class);
            intent.putExtra("intentAlign", captionClip.getTextAlign());
            intent.putExtra("intentText", getTitleText(captionClip));
            activity.startActivityForResult(intent, 33);
        } else {
            // Tapping a caption other than the current one makes the transformer's selection
            // current.
            captionClip = (NLECaptionClip) helper.getTransformer().getSelectedClip();
        }
        // After either branch the style panels follow the current caption.
        applyClip(captionClip);
    }

    /**
     * Text passes through BidiUtils on read, as setTitleText does on write.
     */
    public String getTitleText(NLECaptionClip title) {
        String text = title.getText();
        text = BidiUtils.reorderBidiText(activity, text);
        return text;
    }

    @Override
    public void release() {
        super.release();
        // super.release() has already cleared activity; the controller and the content views are
        // released after it.
        if (helper != null) {
            helper.release();
            helper = null;
        }
        if (contentLayout != null)
            contentLayout.removeAllViews();
    }

    public void setTitleText(NLECaptionClip title, String text) {
        text = BidiUtils.reorderBidiText(activity, text);
        title.setText(text);
    }

    public void onTextConfirmed(String text, int align) {
        // Confirming empty text deletes the current caption from both the local list and the clip
        // manager, then selects the last remaining one, which closes the panel when none are left.
        if ("".equals(text)) {
            clips.remove(captionClip);
            NLEClipManager.getInstance().removeClip(captionClip);
            selectLastTitle();
            return;
        }
        // Otherwise the text and alignment are stored, the caption is reselected and the frame
        // redrawn.
        setTitleText(captionClip, text);
        captionClip.setTextAlign(align);
        helper.getTransformer().setSelectedClip(captionClip);
        activity.getMediaView().getMediaPlayer().requestUpdate();
    }

    @Override
    public void onFontItemClick(NLECaptionClip title) {
        // Reselects on the transformer the caption the font panel reports.
        helper.getTransformer().setSelectedClip(title);
    }
}
