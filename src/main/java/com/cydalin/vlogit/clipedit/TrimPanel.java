/*
 * Trims a video-track clip with a TrimTimelineBar. loadData finds the clip by label, records its
 * start and end times, and sets up the bar with every time offset by the import start. Each change
 * reported with type 2 trims the NLEClip and the MediaClip together and replays the new range
 * through the media controller. revert reapplies the times recorded when the panel opened, and
 * confirm pauses and parks the player at the clip position.
 */
package com.cydalin.vlogit.clipedit;

import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.MediaController;
import com.cydalin.vlogit.view.TrimTimelineBar;

public class TrimPanel extends BaseClipPanel implements TrimTimelineBar.OnTimeLineChangeListener {

    /**
     * 控件区.
     */
    private TrimTimelineBar timelineBar;

    /**
     * 业务数据区.
     */
    private NLEClip clip;
    private long trimStart;
    private long trimEnd;

    public TrimPanel(ClipEditActivity activity, MediaClip clip, int layoutId, ViewGroup container) {
        super(activity, clip, layoutId, container);
    }

    @Override
    protected void loadData() {
        activity.setVideoVisible(true);
        clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipData.getLabel());
        if (clip == null) {
            throw new RuntimeException("get current clip content is null");
        }
        activity.getMediaView().getMediaPlayer().seekAndRefresh(clip.getPosition(), true);
        // Source type 0 bounds the bar by the import end; any other type uses the fixed bound
        // 10000000L.
        boolean useImportEnd = clipData.getSourceType() == 0;
        trimStart = clip.getStartTime();
        trimEnd = clip.getEndTime();
        timelineBar.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
        // Clip times are relative to the import start, so each is shifted onto the source.
        // Example: importStart 2,000,000 and trimStart 500,000 give 2,500,000.
        timelineBar.setTimeRange(clipData.getPath(), clipData.getImportStart(),
                useImportEnd ? clipData.getImportEnd() : 10000000L,
                trimStart + clipData.getImportStart(),
                trimEnd + clipData.getImportStart(),
                trimStart + clipData.getImportStart(),
                clipData.getSourceType());
    }

    @Override
    protected void bindListeners() {
        timelineBar.setOnTimeLineChangeListener(this);
    }

    @Override
    protected void findViews() {
        timelineBar = (TrimTimelineBar) findView(R.id.timeline_bar);
    }

    @Override
    public void revert() {
        // NLEClip and MediaClip both get the times recorded in loadData so the two stay in step.
        clip.trim(trimStart, trimEnd);
        clipData.setRange(trimStart, trimEnd);
        activity.getGalleryPresenter().refresh();
    }

    @Override
    public void release() {
        timelineBar.clearThumbnails();
        // The listener is detached before the references are cleared so a late timeline change
        // cannot reach a null clip.
        timelineBar.setOnTimeLineChangeListener(null);
        clip = null;
        super.release();
    }

    @Override
    public void confirm() {
        activity.getMediaView().pausePlayback();
        // Parks the player at the clip position on confirm.
        activity.getMediaView().getMediaPlayer().seekToTime(clip.getPosition());
    }

    @Override
    public void onTimeLineChanged(long start, long end, int type, boolean finish) {
        // Changes with any other type are ignored, so the clip is trimmed only on type 2.
        if (type == 2) {
            clip.trim(start, end);
            clipData.setRange(start, end);
            //1.获得媒体控制器.
            MediaController ctrl = activity.getMediaView().getController();
            //2.设置播放区间.
            long period = end - start;
            // Play range length is scaled by the clip speed. Example: start 1,000,000 and end
            // 5,000,000 at speed 2 give period 4,000,000 and a range of 0 to 2,000,000.
            ctrl.setPlayRange(0, (long) (period / clip.getSpeed()));
            //3.更新播放器.
            activity.getMediaView().playClip(clip, 1, period - 80000);
        }
    }
}
