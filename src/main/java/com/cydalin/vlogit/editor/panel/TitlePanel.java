/*
 * Runs the panel for editing text titles (caption clips) over the video preview. loadData sorts
 * the existing caption clips, takes a snapshot of each one, fills the list adapter and starts the
 * HighlightController stage on the same list. The panel then switches between list mode, where
 * titles are browsed and selected, and edit mode, where one title is changed through the style,
 * colour, font and animation sub-panels or through text input in TitleInputActivity. currentClip
 * is shared by the sub-panels, the adapter selection and the stage transformer, so every selection
 * change updates all three. confirm keeps the edits and drops invisible clips, while release
 * restores the snapshots; both wait on a player prepare callback through seekLock before releasing
 * the stage.
 */
package com.cydalin.vlogit.editor.panel;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.activity.TitleInputActivity;
import com.cydalin.vlogit.adapter.ClipAdapter2;
import com.cydalin.vlogit.captionstyle.CaptionColorPanel;
import com.cydalin.vlogit.captionstyle.CaptionFontPanel;
import com.cydalin.vlogit.captionstyle.CaptionStylePanel;
import com.cydalin.vlogit.captionstyle.TitleAnimationPanel;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextClipSnapshot;
import com.cydalin.vlogit.editor.HighlightController;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.BidiUtils;
import com.cydalin.vlogit.util.ClipUtils;

import java.util.ArrayList;

/****************************************************************
包名[com.cydalin.vlogit.editor.panel].
描述：文字编辑面板。
*****************************************************************/
public class TitlePanel extends BasePanel implements View.OnClickListener,
        CaptionStylePanel.StyleClickListener,
        ClipAdapter2.ClipActionListener,
        TitleAnimationPanel.OnAnimationItemClickListener,
        CaptionFontPanel.OnFontItemClickListener {

    private static final String TAG = TitlePanel.class.getSimpleName();

    /**
     * Tab titles indexed by tab id 0 to 3, built in loadData. It has no entry for the keyboard id
     * 4, so that id never changes the title.
     */
    private String[] tabNames;

    /**
     * The caption being edited or last selected, handed to every sub-panel, the transformer and
     * text input.
     */
    private NLECaptionClip currentClip;

    /**
     * Caption clips sorted by ClipUtils.sortClips; the same list object is given to the adapter
     * and to stage.start, so adding or removing entries here changes what both show.
     */
    private ArrayList<NLEClip> clips;

    /**
     * Snapshots taken in loadData, aligned by index with the sorted clips, so syncClips can match
     * snapshot i to clip i.
     */
    private ArrayList<TextClipSnapshot> clipData;

    private ClipAdapter2 clipAdapter;

    /**
     * True while browsing the title list, false while one title is being edited.
     */
    private boolean listMode;

    /**
     * Last tab shown other than the keyboard (0 to 3), used for the edit-mode title and to choose
     * the seek target in confirmText.
     */
    private int selectedTab = 0;

    /**
     * Monitor for the handshake between confirm or release and the player's prepare callback;
     * seekPending tells the waiting thread whether the callback has finished.
     */
    private Object seekLock = new Object();
    private boolean seekPending = false;
    private HighlightController stage;

    private RecyclerView listView;
    private ImageView styleButton;
    private ImageView colourButton;
    private ImageView fontButton;
    private ImageView animationButton;
    private ImageView keyboardButton;
    private ImageView addButton;
    private RelativeLayout listLayout;
    private FrameLayout contentLayout;
    private CaptionStylePanel stylePanel;
    private TitleAnimationPanel animationPanel;
    private CaptionFontPanel fontPanel;
    private CaptionColorPanel colourPanel;


    public TitlePanel(MainActivity activity, MediaClip data, RelativeLayout layout) {
        super(activity, data, layout, R.layout.layout_main_title);
    }

    /***************************************
     * 关键代码。添加默认标题。
     **************************************/
    private void addNewTitle() {
        // Switching to edit mode first hides the list and disables the playback controller before
        // the new clip exists.
        setListMode(false);
        activity.getMediaView().pausePlayback();
        PlaybackController player = activity.getMediaPlayer();
        // The new caption comes from the clip manager and is cast, so the manager must return an
        // NLECaptionClip for the caption type.
        currentClip = (NLECaptionClip) NLEClipManager.getInstance().addClip("", NLEType.CLIP_TYPE_CAPTION);
        // The title starts at the current audio time of the player.
        currentClip.setPosition(player.getAudioTime());
        String title = activity.getString(R.string.default_title);
        setClipText(currentClip, title);
        player.requestUpdate();
        // The clip is appended to the list shared with the adapter, so its row index is
        // clips.size() - 1, which is selected below.
        clips.add(currentClip);
        stage.getTransformer().setSelectedClip(currentClip);
        stage.getHighlight().setHighlightVisible(true);
        applyClipToPanels();
        clipAdapter.setSelectedIndex(clips.size() - 1);
        // Capped at the total duration, so an audio time of 12000 with a total of 10000 sends
        // 10000, posted to the activity handler 200 ms later.
        long position = Math.min(player.getAudioTime(), player.getTotalDuration());
        activity.getHandler().sendMessageDelayed(activity.getHandler().obtainMessage(201, position), 200);
    }

    /**
     * 按快照还原Clip，删除多余的Clip
     */
    private void syncClips() {
        // Snapshots are matched to clips by index: clip i is made visible and reset from snapshot
        // i. Clips beyond the snapshot count, such as titles added since loadData, are removed from
        // the manager.
        ArrayList<NLEClip> nleClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_CAPTION);
        ClipUtils.sortClips(nleClips);
        for (int i = 0; i < nleClips.size(); i++) {
            if (i < clipData.size()) {
                nleClips.get(i).setVisible(true);
                clipData.get(i).apply(nleClips.get(i));
            } else {
                NLEClipManager.getInstance().removeClip(nleClips.get(i));
            }
        }
        // Goes backwards so that each removal does not shift the indexes still to be checked; with
        // 5 clips and 3 snapshots, index 4 and then index 3 are removed.
        for (int i = clips.size() - 1; i >= 0; i--) {
            if (i >= clipData.size()) {
                clips.remove(i);
            }
        }
    }

    /**
     * 释放轨道
     */
    private void releaseStage() {
        // Detaching the item listener first keeps list clicks from touching the stage while it is
        // being released.
        clipAdapter.setItemClickListener(null);
        if (stage != null) {
            stage.release();
        }
    }

    /**
     * 清理无效Clip
     */
    private void removeUnusedClips() {
        ArrayList<NLEClip> nleClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_CAPTION);
        for (NLEClip clip : nleClips) {
            // Only clips marked invisible are removed; syncClips is the path that makes clips
            // visible again.
            if (!clip.isVisible()) {
                NLEClipManager.getInstance().removeClip(clip);
            }
        }
    }


    // 清理选择轨道
    private void clearSelection() {
        // Clears both the transformer selection and the list row so the two stay in step.
        stage.getTransformer().setSelectedClip(null);
        clipAdapter.setSelectedIndex(-1);
    }

    // 切换面板Clip
    private void applyClipToPanels() {
        // Each sub-panel is created only when its tab is first opened, so any of them may still be
        // null here.
        if (fontPanel != null) {
            fontPanel.setCaptionClip(currentClip);
        }
        if (stylePanel != null) {
            stylePanel.setCaptionClip(currentClip);
        }
        if (colourPanel != null) {
            colourPanel.setCaptionClip(currentClip);
        }
        if (animationPanel != null) {
            animationPanel.setCaptionClip(currentClip);
        }
    }


    @Override
    protected void confirm() {
        // With no activity the panel is neither closed nor switched.
        if (activity == null) {
            return;
        }
        activity.getMediaPlayer().setRunning(false);
        activity.getMediaView().getController().setPlayImageResource(false);
        // In list mode this closes the panel and keeps the edits; in edit mode it only returns to
        // the list.
        if (listMode) {
            seekPending = true;
            activity.setControllerEnabled(true);
            // The callback does its work only when the player reports both updated and running: it
            // waits for the render signal, removes invisible clips, clears seekPending and wakes
            // the waiting thread.
            activity.getMediaPlayer().prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean updated, boolean running) {
                    if (updated && running) {
                        RenderManager.getInstance().awaitSignal();
                        removeUnusedClips();
                        seekPending = false;
                        synchronized (seekLock) {
                            seekLock.notify();
                        }
                    }
                }
            });
            synchronized (seekLock) {
                // wait returns on notify or after 100 ms, and the flag is cleared either way, so
                // this loop waits once at most. If the callback already cleared the flag, it does
                // not wait at all.
                while (seekPending) {
                    try {
                        seekLock.wait(100);
                        seekPending = false;
                    } catch (InterruptedException e) {
                        seekPending = false;
                    }
                }
            }
            releaseStage();
            if (activity != null) {
                activity.startPlayback();
            }
            super.confirm();
        } else {
            // Clears the selection before setListMode so the list comes back with no row
            // highlighted.
            clipAdapter.setSelectedIndex(-1);
            stage.getTransformer().setSelectedClip(null);
            setListMode(true);
            activity.startPlayback();
        }
    }


    @Override
    public void onClick(View view) {
        // Lets the base class handle its own views before the ids below are checked.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.title_add:
                addNewTitle();
                showTab(0);
                break;
            case R.id.title_colour:
            case R.id.title_font:
                // The tag set in findViews is the tab id. For colour or font, a clip with a
                // non-empty effect id or style seeks to its middle; a clip at 4000 lasting 2000
                // seeks to 5000.
                showTab((Integer) view.getTag());
                if (currentClip != null && (
                        !"".equals(currentClip.getEffectId())
                                || !"".equals(currentClip.getStyle()))) {
                    PlaybackController mediaPlayer = activity != null ? activity.getMediaPlayer() : null;
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(currentClip.getPosition() + (currentClip.getDuration() / 2), true);
                        mediaPlayer.requestUpdate();
                    }
                }
                break;
            case R.id.title_animation:
            case R.id.title_style:
                showTab((Integer) view.getTag());
                break;
            case R.id.title_keyboard:
                showTab((Integer) view.getTag());
                break;
            default:
                break;
        }
    }

    //选中状态
    private void highlightTab(int id) {
        // Tab ids follow the button tags set in findViews: 0 style, 1 colour, 2 font, 3
        // animation, 4 keyboard. The keyboard opens text input and keeps the previous tab
        // highlighted.
        if (id == 4) {
            // 键盘tab不选中
            return;
        }
        styleButton.setSelected(id == 0);
        colourButton.setSelected(id == 1);
        fontButton.setSelected(id == 2);
        animationButton.setSelected(id == 3);
    }


    private void showTab(int id) {
        if (activity == null) {
            return;
        }
        // Playback is paused whenever any tab is shown, including the keyboard.
        activity.getMediaView().pausePlayback();
        if (id != 4) {
            selectedTab = id;
        }
        switch (id) {
            case 0:
                if (stylePanel == null) {
                    // The style panel gets the clip only when it is created; later changes reach
                    // it through applyClipToPanels. The other tabs set the clip each time they are
                    // shown.
                    stylePanel = new CaptionStylePanel(activity);
                    stylePanel.setOnTitleStyleItemClickListener(this);
                    stylePanel.setCaptionClip(currentClip);
                }
                // Only one sub-panel is attached to the content frame at a time.
                contentLayout.removeAllViews();
                contentLayout.addView(stylePanel);
                break;
            case 1:
                if (colourPanel == null) {
                    colourPanel = new CaptionColorPanel(activity);
                }
                colourPanel.setCaptionClip(currentClip);
                contentLayout.removeAllViews();
                contentLayout.addView(colourPanel);
                break;
            case 2:
                if (fontPanel == null) {
                    fontPanel = new CaptionFontPanel(activity);
                    fontPanel.setOnTitleFontItemClickListener(this);
                }
                fontPanel.setCaptionClip(currentClip);
                contentLayout.removeAllViews();
                contentLayout.addView(fontPanel);
                break;
            case 3:
                if (animationPanel == null) {
                    animationPanel = new TitleAnimationPanel(activity);
                    animationPanel.setOnTitleAnimationItemClickListener(this);
                }
                animationPanel.setCaptionClip(currentClip);
                contentLayout.removeAllViews();
                contentLayout.addView(animationPanel);
                break;
            case 4:
                // Opens text input with the current text and alignment under request code 7.
                // Nothing happens when no clip is selected.
                if (currentClip != null) {
                    String text = getClipText(currentClip);
                    int align = currentClip.getTextAlign();
                    Intent titleInputIntent = new Intent(activity, TitleInputActivity.class);
                    titleInputIntent.putExtra("intentText", text);
                    titleInputIntent.putExtra("intentAlign", align);
                    activity.startActivityForResult(titleInputIntent, 7);
                }
                break;
            default:
                break;
        }
        // For id 4 this check skips the title, and highlightTab returns at once, so the previous
        // tab stays shown and highlighted.
        if (tabNames.length > id) {
            setTitle(tabNames[id]);
        }
        highlightTab(id);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Clips are sorted before the snapshots are taken, so the snapshot order matches the order
        // used again in syncClips.
        clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_CAPTION);
        ClipUtils.sortClips(clips);
        clipData = new ArrayList<>();
        for (NLEClip clip : clips) {
            TextClipSnapshot snapshot = new TextClipSnapshot();
            snapshot.capture((NLECaptionClip) clip);
            clipData.add(snapshot);
        }
        // clipAdapter is assigned here, and bindListeners uses it, so this has to run first.
        clipAdapter = new ClipAdapter2(activity, clips);
        clipAdapter.setClipActionListener(this);
        clipAdapter.setDefaultDuration(activity.getMediaPlayer().getTotalDuration());
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.stage_padding);
        listView.setLayoutManager(layoutManager);
        listView.setPadding(offset, 0, offset, 0);
        listView.setAdapter(clipAdapter);
        // The stage draws the highlight and handles touch for the same clips list that the adapter
        // shows.
        stage.start(new HighlightController.TransformListener() {
            @Override
            public void onTransformEnd() {
                // If no titles are left, the panel closes through confirm with listMode forced to
                // true.
                if (clips.size() == 0) {
                    listMode = true;
                    confirm();
                } else {
                    setListMode(true);
                    clipAdapter.notifyDataSetChanged();
                    clipAdapter.setSelectedIndex(-1);
                }
                if (activity != null) {
                    activity.startPlayback();
                }
            }

            @Override
            public void onResize(float x, float y) {

            }

            @Override
            public void onMove(float x, float y) {

            }

            @Override
            public void onMoveEnd(float x, float y, boolean moved) {
                // Only a tap is handled here; a drag that moved the clip is ignored.
                if (moved) {
                    return;
                }
                ClipTransformController transformer = stage.getTransformer();
                // A tap that misses every clip leaves the current selection as it is.
                if (transformer == null || transformer.findClipAt(x, y) == null) {
                    return;
                }
                NLECaptionClip preSelected = currentClip;
                currentClip = (NLECaptionClip) transformer.getSelectedClip();
                if (currentClip != null) {
                    seekToClip(currentClip, true);
                }
                if (listMode) {
                    // In list mode, the first tap on a clip selects its row; a second tap on the
                    // already-selected clip opens it for editing on the style tab.
                    if (clipAdapter.getSelectedIndex() < 0 || currentClip != preSelected) {
                        clipAdapter.setSelectedIndex(stage.getTransformer().indexOfSelected());
                    } else {
                        showTab(0);
                        setListMode(false);
                    }
                } else {
                    // In edit mode, tapping the clip being edited opens keyboard input for its
                    // text.
                    if (currentClip != null && currentClip == transformer.findClipAt(x, y)) {
                        showTab(4);
                    }
                }
            }

            @Override
            public void onRotate(float x, float y) {

            }
        }, clips);
        // tabNames is built before addNewTitle below runs, because setListMode calls showList,
        // which reads its length.
        Resources resources = activity.getResources();
        tabNames = new String[]{
                resources.getString(R.string.style),
                resources.getString(R.string.colour),
                resources.getString(R.string.font),
                resources.getString(R.string.animation),
        };
        // With no titles, the panel opens straight into editing a new default title with the
        // playback controller disabled.
        if (clips.size() == 0) {
            addNewTitle();
            activity.setControllerEnabled(false);
            showTab(0);
        } else {
            activity.setControllerEnabled(true);
            clipAdapter.setSelectedIndex(-1);
            setListMode(true);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        styleButton.setOnClickListener(this);
        colourButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        animationButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        // clipAdapter comes from loadData, so a click here always reads from the sorted clips
        // list.
        clipAdapter.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicking the row that is already selected while the highlight is visible switches
                // to editing on the style tab.
                currentClip = (NLECaptionClip) clips.get(position);
                seekToClip(currentClip, true);
                if (currentClip != null) {
                    applyClipToPanels();
                }
                // This check reads the adapter's selection before setSelectedIndex below replaces
                // it, so it compares against the previous row.
                if (stage.isHighlightVisible() && position == clipAdapter.getSelectedIndex()) {
                    showTab(0);
                    setListMode(false);
                }
                clipAdapter.setSelectedIndex(position);
                stage.getTransformer().setSelectedClip(currentClip);
                stage.getHighlight().setHighlightVisible(true);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    @Override
    protected void findViews() {
        super.findViews();
        setTitle(R.string.text);
        addButton = (ImageView) findViewById(R.id.title_add);
        listLayout = (RelativeLayout) findViewById(R.id.title_list_layout);
        listView = (RecyclerView) findViewById(R.id.title_list);
        styleButton = (ImageView) findViewById(R.id.title_style);
        // These tags are the tab ids that onClick reads back through getTag.
        styleButton.setTag(0);
        colourButton = (ImageView) findViewById(R.id.title_colour);
        colourButton.setTag(1);
        fontButton = (ImageView) findViewById(R.id.title_font);
        fontButton.setTag(2);
        animationButton = (ImageView) findViewById(R.id.title_animation);
        animationButton.setTag(3);
        keyboardButton = (ImageView) findViewById(R.id.title_keyboard);
        keyboardButton.setTag(4);
        contentLayout = (FrameLayout) findViewById(R.id.title_content_layout);
        // The stage is created here and used by loadData, setListMode and every selection method.
        stage = new HighlightController(activity, activity.getMediaView());
    }

    @Override
    public void release() {
        // Set before the activity check, so with no activity or player the wait loop below runs
        // once and ends after its 100 ms timeout.
        seekPending = true;
        if (activity != null && activity.getMediaPlayer() != null) {
            activity.setControllerEnabled(true);
            activity.getMediaPlayer().setRunning(false);
            activity.getMediaView().getController().setPlayImageResource(false);
            // Same handshake as in confirm, except syncClips restores every clip to the snapshots
            // taken in loadData instead of keeping the edits.
            activity.getMediaPlayer().prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean updated, boolean running) {
                    if (updated && running) {
                        RenderManager.getInstance().awaitSignal();
                        syncClips();
                        seekPending = false;
                        synchronized (seekLock) {
                            seekLock.notify();
                        }
                    }
                }
            });
        }
        synchronized (seekLock) {
            while (seekPending) {
                try {
                    seekLock.wait(100);
                    seekPending = false;
                } catch (InterruptedException e) {
                    seekPending = false;
                }
            }
        }
        releaseStage();
        if (activity != null) {
            activity.startPlayback();
        }
        super.release();
    }

    // 是否创建状态
    public void setListMode(boolean value) {
        // List mode shows the list, enables the playback controller and turns on transformer
        // auto-select; edit mode turns all three off.
        listMode = value;
        showList(listMode);
        if (activity != null && activity.getMediaView() != null) {
            activity.setControllerEnabled(listMode);
        }
        stage.getTransformer().setAutoSelect(listMode);
    }

    @Override
    public void onVisibilityChanged(boolean value) {
        // When the panel becomes visible again in list mode, any old selection is dropped.
        if (listMode && value) {
            clearSelection();
        }
    }

    @Override
    public void onPositionChanged(long position, int seekType) {
        // A position counts as outside only when it is strictly before the clip start or strictly
        // after its end.
        if (currentClip != null && (
                position > currentClip.getPosition() + currentClip.getDuration() ||
                position < currentClip.getPosition())) {
            if (!listMode) {
                // In edit mode the player is pulled back into the clip. With a start of 3000, a
                // maxDuration of 100 and a total of 10000, it seeks to min(3100, 9900) = 3100.
                activity.getMediaPlayer().seekTo
                        (Math.min(currentClip.getPosition() + maxDuration,
                                activity.getMediaPlayer().getTotalDuration() - maxDuration), true);
                activity.getMediaPlayer().requestUpdate();
            } else if (seekType == 1 ||
                    seekType == 2) {
                // 播放位置超出当前Clip，取消选中
                clearSelection();
            }
        }
    }

    @Override
    public void onFontItemClick(NLECaptionClip clip) {
        // Captured in a local variable so the callback below uses the same player without reading
        // activity again.
        PlaybackController activePlayback = activity != null ? activity.getMediaPlayer() : null;
        if (activePlayback == null) {
            return;
        }
        stage.getTransformer().setSelectedClip(clip);
        // The row index comes from the adapter's list, and that row is redrawn after the font
        // change.
        int position = clipAdapter.getClips().indexOf(clip);
        clipAdapter.notifyItemChanged(position);

        // Seeks to the clip start. When the player reports updated and running, the callback waits
        // for the render signal, then clears the queues and pauses, which leaves the new font
        // visible on a still frame.
        activePlayback.seekAndRefresh(clip.getPosition(), true);
        activePlayback.prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean updated, boolean running) {
                if (updated && running) {
                    RenderManager.getInstance().awaitSignal();
                    activePlayback.clearQueues();
                    activePlayback.pausePlayback();
                }
            }
        });
        // Sets the controller icon with true, the same call the other paused-preview paths make.
        activity.getMediaView().getController().setPlayImageResource(true);
    }

    /***************************************
     * 关键代码。获取clip的文本显示。
     ***************************************/
    public String getClipText(NLECaptionClip clip) {
        // A null clip still goes through BidiUtils.reorderBidiText with an empty string.
        String result = "";
        if (clip != null) {
            result = clip.getText();
        }
        // Text is passed through BidiUtils.reorderBidiText on read here and on write in
        // setClipText.
        result = BidiUtils.reorderBidiText(activity, result);
        return result;
    }

    public void setClipText(NLECaptionClip clip, String text) {
        text = BidiUtils.reorderBidiText(activity, text);
        clip.setText(text);
    }

    public void confirmText(String text, int align) {
        // Text that is blank after trimming deletes the current title; if none are left, the panel
        // closes through confirm in list mode.
        if (text.trim().equals("")) {
            clips.remove(currentClip);
            NLEClipManager.getInstance().removeClip(currentClip);
            if (clips.size() == 0) {
                listMode = true;
                confirm();
            } else {
                stage.getTransformer().setSelectedClip(null);
                setListMode(true);
                clipAdapter.notifyDataSetChanged();
                clipAdapter.setSelectedIndex(-1);
                activity.startPlayback();
            }
        } else {
            setClipText(currentClip, text);
            currentClip.setTextAlign(align);
            ClipUtils.updateCaption(currentClip);
            stage.getTransformer().setSelectedClip(currentClip);
            // After the style or animation tab, playback pauses at the clip start plus
            // maxDuration. After colour or font, it seeks to the middle offset by maxDuration; a
            // start of 2000, a duration of 4000 and a maxDuration of 100 give 4100.
            if (selectedTab == 0 || selectedTab == 3) {
                activity.getMediaPlayer().seekTo
                        (currentClip.getPosition() + maxDuration, true);
                activity.getMediaPlayer().pausePlayback();
                activity.getMediaView().getController().setPlayImageResource(true);
            } else {
                activity.getMediaView().pausePlayback();
                activity.getMediaPlayer().seekTo(currentClip.getPosition() + maxDuration + (currentClip.getDuration() / 2), true);
                activity.getMediaPlayer().requestUpdate();
            }
            // Refreshes every row, since the text and the caption layout have changed.
            clipAdapter.notifyDataSetChanged();
        }
    }


    private void showList(boolean visible) {
        if (visible) {
            listLayout.setVisibility(View.VISIBLE);
            setTitle(R.string.text);
        } else {
            // INVISIBLE keeps the list's layout space while it is hidden. The title falls back to
            // the last tab other than the keyboard.
            listLayout.setVisibility(View.INVISIBLE);
            if (tabNames.length > selectedTab) {
                setTitle(tabNames[selectedTab]);
            }
        }
    }

    @Override
    public void onStyleChosen(NLECaptionClip clip) {
        // Same still-frame refresh as onFontItemClick, but the selection and the list row are left
        // unchanged.
        activity.getMediaPlayer().seekAndRefresh(clip.getPosition(), true);
        activity.getMediaPlayer().prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean updated, boolean running) {
                if (updated && running) {
                    RenderManager.getInstance().awaitSignal();
                    activity.getMediaPlayer().clearQueues();
                    activity.getMediaPlayer().pausePlayback();
                }
            }
        });
        activity.getMediaView().getController().setPlayImageResource(true);
    }

    @Override
    public void dispose() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        // After this, stage is null, so only methods that null-check it, such as onClipSelected,
        // are still usable.
        stage = null;
        super.dispose();
    }

    @Override
    public void onClipSelected(int position) {
        // A position past the end of the list is ignored and leaves the selection unchanged.
        if (position >= clips.size()) {
            String errmsg = "index out of bounds. invalid index " + position + ", size is " + clips.size();
            return;
        }
        NLEClip nleClip = clips.get(position);
        // A local copy is used because dispose sets the field to null.
        HighlightController stage = this.stage;
        if (stage != null) {
            stage.getTransformer().setSelectedClip(nleClip);
            // Selects the row's clip on the stage and shows its highlight; the adapter is not
            // updated here.
            stage.showHighlight();
        }
    }

    @Override
    public void onClipDragEnd(int i) {

    }

    @Override
    public void onAnimationItemClick(NLECaptionClip clip) {
        // Only the stage selection follows the clip whose animation was picked.
        stage.getTransformer().setSelectedClip(clip);
    }

}
