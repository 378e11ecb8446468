/*
 * Lets the user trim the current video clip by dragging the two handles of a TrimTimelineBar.
 * loadData finds the clip in NLEClipManager by clipData's label, remembers its start and end as
 * the range to go back to, and sets up the bar in import-time coordinates. Each finished drag
 * applies the new range straight to both the NLEClip and clipData and replays the trimmed part. So
 * confirm only pauses and leaves trim mode, while revert writes the remembered range back.
 */
package com.cydalin.vlogit.clipedit;

import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.MediaController;
import com.cydalin.vlogit.view.TrimTimelineBar;

/**
 * 裁剪视频片段
 */
public class TrimPanel2 extends BaseClipPanel implements TrimTimelineBar.OnTimeLineChangeListener {

    private TrimTimelineBar trimBar; //裁剪条

    private NLEClip clip;//当前片段
    /**
     * Range the clip had when the panel loaded, which revert restores.
     */
    private long startTime;//开始时间
    private long endTime;//结束时间

    public TrimPanel2(ClipEditActivity activity, MediaClip clip, int layoutId, ViewGroup container) {
        super(activity, clip, layoutId, container);
    }

    @Override
    public void revert() {
        activity.getMediaView().setTrim(false);
        // 裁剪剩余部分
        clip.trim(startTime, endTime);
        // clipData is kept in step with the clip, so both get the loaded range before the activity
        // reloads the current clip.
        clipData.setRange(startTime,endTime);
        activity.reloadCurrentClip();
    }

    @Override
    public void confirm() {
        activity.getMediaView().pausePlayback();
        // Trims were already applied while dragging, so confirming only pauses, seeks to the
        // clip's position and leaves trim mode.
        activity.getMediaView().getMediaPlayer().seekAndRefresh(clip.getPosition(),true);
        activity.getMediaView().setTrim(false);
    }

    @Override
    public void release() {
        trimBar.clearThumbnails();
        // The listener is detached and the clip reference dropped, so the bar no longer calls back
        // into this panel.
        trimBar.setOnTimeLineChangeListener(null);
        clip = null;
        super.release();
    }

    @Override
    protected void loadData() {
        activity.setVideoVisible(true);

        //获取当前NLEclip
        clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipData.getLabel());
        if (clip == null) {
            throw new RuntimeException("get current clip content is null");
        }

        //设置播放定位
        activity.getMediaView().getMediaPlayer().seekAndRefresh(clip.getPosition(),true);

        //设置裁剪时间
        startTime = clip.getStartTime();
        endTime = clip.getEndTime();

        trimBar.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
        trimBar.setTextRatio(clip.getSpeed());//倍速
        // The bar works in import-time coordinates. The whole import span is the outer range, and
        // the handles sit at startTime and endTime shifted by the import start.
        trimBar.setTimeRange(clipData.getPath(),clipData.getImportStart(),clipData.getImportEnd(),
                startTime + clipData.getImportStart(),endTime + clipData.getImportStart(),
                startTime + clipData.getImportStart(),clipData.getSourceType());//设置导入时间起始点和裁剪时间

        trimBar.setIndicatorView(false);
    }

    @Override
    protected void bindListeners() {
        //绑定Trim和时间条监听器
        trimBar.setOnTimeLineChangeListener(this);
    }

    @Override
    protected void findViews() {
        //获取Trim组件
        trimBar = (TrimTimelineBar) findView(R.id.timeline_bar);
    }

    @Override
    public void onTimeLineChanged(long startTime, long endTime, int actionType, boolean isStart) {
        //媒体播放和播放控制
        PlaybackController mediaPlayer = activity.getMediaView().getMediaPlayer();
        MediaController mediaController = activity.getMediaView().getController();

        // Action 0 marks the start of a drag and action 2 its end. Any other action value does
        // nothing here.
        if (actionType == 0) { //开始
            //设置裁剪开始
            activity.getMediaView().setTrim(true);

            //停止播放
            mediaPlayer.stopPlayback();

            //设置播放定位
            if (isStart) { //左侧指示器
                // While dragging, progress jumps to 0 for the left handle and 1000 for the right
                // one.
                mediaController.setProgress(0);
            } else { //右侧指示器
                mediaController.setProgress(1000);
            }
        } else if (actionType == 2) {//结束
            // The new range is applied to both the clip and clipData as soon as the drag ends, so
            // no later step is needed to commit it.
            clip.trim(startTime, endTime);
            clipData.setRange(startTime, endTime);

            //根据左右指示器，设置播放进度
            if (isStart) { //左侧指示器 开始位置
                mediaController.setProgress(0);
            } else { //右侧指示器 结束位置
                mediaController.setProgress(1000);
            }
            // Play length is the trimmed source span divided by speed. Start 1,000,000, end
            // 5,000,000 and speed 2 give a play range of 0 to 2,000,000.
            float duration = endTime - startTime;
            //设置播放范围
            mediaController.setPlayRange(0, (long) (duration / clip.getSpeed()));

            // Releasing the left handle plays from 0, while releasing the right one plays from
            // 160000 before the end, which is 1,840,000 in the example above.
            long playPosition = isStart ? 0 : (long) (duration / clip.getSpeed()) - 160000;//播放位置
            activity.getMediaView().playClip(clip, 1, playPosition);
        }
    }
}
