/*
 * Manages picture-in-picture overlay clips through two views kept in step: a RecyclerView list
 * driven by ClipAdapter2, and an on-video selection and transform handled by HighlightController.
 * Each selection path updates both the adapter's selected index and the transformer's selected
 * clip. loadData prepares and backs up the clip list, starts the controller and opens the album at
 * once when there are no clips. addPipClip places a newly chosen file at the current play time.
 * release, confirm and removeClip are synchronized on the panel, and release does its restore in a
 * player-prepare callback.
 */
package com.cydalin.vlogit.editor.panel;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.adapter.ClipAdapter2;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.HighlightController;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.FloatingToast;

import java.util.ArrayList;

/**
 * Picture-in-picture panel. It edits the clips of track 4 and restores them from the backup taken
 * in loadData unless the panel is confirmed.
 */
public class PipPanel extends BasePanel implements View.OnClickListener {
    private static final String TAG = PipPanel.class.getSimpleName();

    private ImageView addButton;

    private RecyclerView pipRecycler;
    /**
     * The same list object is passed to the controller, the adapter and setClips, so adding or
     * removing through it changes what all of them work on.
     */
    private ArrayList<NLEClip> pipClips;
    private ClipAdapter2 pipAdapter;

    /**
     * Created in findViews and set to null by releaseController, so later callbacks check it for
     * null before use.
     */
    private HighlightController pipController;

    public PipPanel(MainActivity context, MediaClip clip, RelativeLayout container) {
        super(context, clip, container, R.layout.fragment_pip);
    }

    /**
     * 打开相册
     */
    private void openAlbum() {
        // Returns without doing anything when the activity is gone.
        FragmentActivity c = activity;
        if (c == null) return;
        Intent i = new Intent(c, AlbumActivity.class);
        i.putExtra("albumFlag", 3);
        c.startActivityForResult(i, 6);
    }

    /**
     * Removes the adapter listeners first so no list event reaches a released controller. The null
     * check means a second call does not release the controller again.
     */
    private void releaseController() {
        pipAdapter.setItemClickListener(null);
        pipAdapter.setClipActionListener(null);

        if (pipController != null) {
            pipController.release();
            pipController = null;
        }
    }

    /**
     * Clears the selection on both sides, the transformer's clip and the list index, so they stay
     * consistent.
     */
    private void clearSelection() {
        if (pipController != null) {
            pipController.getTransformer().setSelectedClip(null);
        }
        pipAdapter.setSelectedIndex(-1);
    }

    @Override
    protected void findViews() {
        super.findViews();

        addButton = (ImageView) container.findViewById(R.id.add);
        pipRecycler = (RecyclerView) container.findViewById(R.id.pip);

        // Built here because it needs the activity's media view, and it must exist before loadData
        // calls start on it.
        pipController = new HighlightController(activity, activity.getMediaView());
    }

    @Override
    public synchronized void release() {
        releaseController();

        final MainActivity c = activity;
        final PlaybackController controller = c != null ? c.getMediaPlayer() : null;
        if (controller != null) {//回退
            controller.prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean prepared, boolean result) {
                    // Locks the panel so the restore cannot interleave with confirm or removeClip,
                    // which hold the same lock.
                    synchronized (PipPanel.this) {
                        if (!prepared || !result) {
                            return;
                        }

                        RenderManager.getInstance().awaitSignal();
                        restoreClips(NLEType.TRACK_TYPE_PIP, false);
                        final boolean isPlaying = controller.isRunning();
                        if (!isPlaying) {
                            controller.requestUpdate();
                        }
                        c.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isPlaying) {
                                    c.getMediaView().getController().setPlayImageResource(false);
                                }
                                PipPanel.super.release();
                            }
                        });
                    }
                }
            });
        } else {
            super.release();
        }
    }

    @Override
    public synchronized void confirm() {
        restoreClips(NLEType.TRACK_TYPE_PIP, true);
        releaseController();
        super.confirm();
    }

    /**
     * Removing the last clip closes the panel through confirm; otherwise only the list selection
     * is cleared.
     */
    public void refreshList() {
        if (pipClips.isEmpty()) {
            confirm();
        } else {
            pipAdapter.setSelectedIndex(-1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                openAlbum();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    public void addPipClip(String path) {
        // Tries the file as an image first and as a video second. A file that decodes as neither
        // shows a toast and adds nothing.
        int clipType;
        if (MediaUtils.canDecode(path, false)) {//图片
            clipType = NLEType.CLIP_TYPE_PIP_IMAGE;
        } else if (MediaUtils.canDecode(path, true)) {//视频
            clipType = NLEType.CLIP_TYPE_PIP_VIDEO;
        } else {
            String msg = "failed to add a pip clip. path=" + path;
            FloatingToast.makeTextFromResource(activity,
                    R.string.music_is_damaged, 3000).show();
            return;
        }

        NLEClip clip = NLEClipManager.getInstance().addClip(path, clipType);

        String msg = "add pip clip. path=" + path + ", clipType=" + clipType;

        PlaybackController controller = activity.getMediaPlayer();
        long duration = controller.getTotalDuration();
        long currentTime = controller.getAudioTime();
        // The time values appear to be in microseconds, since the default photo length 5 * 1000000
        // is marked as 5 s.
        long durationLimit = (clipType == NLEType.CLIP_TYPE_PIP_IMAGE)
                ? PreferenceStore.getInt("photo_duration", 5 * 1000000)
                : clip.getEndTime();//如果是图片就使用5s
        // Keeps at least 100000 before the end of the timeline. For example, with duration
        // 10000000 and current time 9950000, the position becomes 9900000. An image then gets
        // trimmed to min(5000000, 100000), which is 100000.
        if (currentTime + 100000L > duration) {
            currentTime = duration - 100000L;//修正时间
        }
        clip.setPosition(currentTime);//设置新添加片段的时间
        clip.trim(0, Math.min(durationLimit, duration - currentTime));//重新修复位置

        msg = "duration=" + duration + ", clipPosition=" + clip.getPosition()
                + ", clipDuration=" + clip.getDuration();

        // Fits the clip to the highlight area and gives it a level one above the highest existing
        // level.
        ClipUtils.fitClipToScreen(
                clip, pipController.getHighlight().getWidth(), pipController.getHighlight().getHeight());
        clip.setLevel(ClipUtils.maxLevel(pipClips) + 1);

        pipClips.add(clip);
        pipController.getTransformer().setClips(pipClips);
        pipController.getTransformer().setSelectedClip(clip);
        pipController.getHighlight().setHighlightVisible(true);

        // The new clip becomes selected in both the transformer and the list.
        pipAdapter.setSelectedIndex(pipController.getTransformer().indexOfSelected());
        pipAdapter.notifyDataSetChanged();

        int totalCount = pipClips.size();
        if (totalCount > 1) {
            pipRecycler.scrollToPosition(totalCount - 1);
        }

        controller.requestUpdate();

        // The smaller of the audio and video times is sent to the activity handler as message 201
        // after 200 ms.
        long time = Math.min(controller.getAudioTime(), controller.getVideoTime());
        msg = "currentTime=" + controller.getAudioTime()
                + ", currentVideoTime=" + controller.getVideoTime();

        activity.getHandler().sendMessageDelayed(
                activity.getHandler().obtainMessage(201, Long.valueOf(time)), 200);
    }

    @Override
    protected void loadData() {
        super.loadData();

        setTitle(R.string.pip);

        pipClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_PIP);
        ClipUtils.trimToTimeline(pipClips);
        ClipUtils.normalizeLevels(pipClips);

        backupClips(pipClips);//保存一个备份

        //初始化pipController
        pipController.start(new HighlightController.TransformListener() {
            @Override
            public void onMove(float x, float y) {

            }

            @Override
            public void onResize(float scale, float ratio) {

            }

            @Override
            public void onRotate(float scale, float ratio) {

            }

            @Override
            public void onMoveEnd(float endX, float endY, boolean hasMove) {
                // Copies the transformer's selection to the list and seeks to the selected clip.
                NLEClip clip = pipController.getTransformer().getSelectedClip();
                pipAdapter.setSelectedIndex(pipController.getTransformer().indexOfSelected());
                if (clip != null) {
                    seekToClip(clip, true);
                }
            }

            @Override
            public void onTransformEnd() {
                NLEClip clip = pipController.getTransformer().getSelectedClip();
                removeClip(clip);
                refreshList();
            }
        }, pipClips);

        pipAdapter = new ClipAdapter2(activity, pipClips);
        pipAdapter.setDefaultDuration(activity.getMediaPlayer().getTotalDuration());
        pipRecycler.setAdapter(pipAdapter);
        pipAdapter.notifyDataSetChanged();

        if (pipClips.isEmpty()) {
            openAlbum();
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        addButton.setOnClickListener(this);

        pipAdapter.setItemClickListener(new ItemListener() {//高亮目标
            @Override
            public void onItemClick(View view, int position) {
                // Selects the tapped clip in the list and in the transformer, seeks to it and
                // shows the highlight.
                NLEClip selected = pipClips.get(position);
                pipAdapter.setSelectedIndex(position);
                seekToClip(selected, true);
                pipController.getTransformer().setSelectedClip(selected);
                pipController.getHighlight().setHighlightVisible(true);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        pipAdapter.setClipActionListener(new ClipAdapter2.ClipActionListener() {
            @Override
            public void onClipSelected(int index) {
                // An index past the end of the list is ignored.
                if (index >= pipClips.size()) {
                    String tag = TAG;
                    String msg = "index out of bounds. invalid index " + index + ", size is " + pipClips.size();
                    return;
                }
                NLEClip clip = pipClips.get(index);
                HighlightController controller = pipController;
                if (controller == null) return;
                controller.getTransformer().setSelectedClip(clip);
                controller.showHighlight();
            }

            @Override
            public void onClipDragEnd(int fromIndex) {

            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Each time the panel becomes visible, it starts with nothing selected.
        if (isVisible) {
            clearSelection();
        }
    }

    @Override
    public void onPositionChanged(long time, int seekType) {
        HighlightController controller = pipController;
        if (controller == null) return;
        NLEClip clip = controller.getTransformer().getSelectedClip();
        // Clears the selection only when the time leaves the selected clip's range [position,
        // position + duration] and seekType is 1 or 2.
        if (clip != null && (time > clip.getPosition() + clip.getDuration() || time < clip.getPosition())) {//超过范围
            if (seekType == 1 || seekType == 2) {
                clearSelection();
            }
        }
    }

    /**
     * 删除
     */
    private synchronized void removeClip(NLEClip clip) {
        activity.getMediaPlayer().stopPlayback();
        clip.setVisible(false);
        activity.startPlayback();

        pipClips.remove(clip);
        pipController.getTransformer().setSelectedClip(null);

        pipAdapter.setSelectedIndex(-1);
        pipAdapter.notifyDataSetChanged();
    }
}
