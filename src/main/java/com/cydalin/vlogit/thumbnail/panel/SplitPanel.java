/*
 * Lets the user choose the video time used as the thumbnail frame by dragging a SplitTimeBar over
 * the first video clip. loadState fills the bar from that clip's import range and records the
 * activity's thumbnail position; each change on the bar seeks the player and updates currentTime.
 * onShow seeks back to the recorded start when the time has moved, and onHide requests a redraw in
 * the same case.
 */
package com.cydalin.vlogit.thumbnail.panel;

import android.view.ViewGroup;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.view.SplitTimeBar;

/**
 * Panel for picking the time of the thumbnail frame.
 */
public class SplitPanel extends ThumbnailPanel {

    private SplitTimeBar splitBar;
    private MediaView mediaView;
    /**
     * Thumbnail time read in loadState; currentTime is the time last picked on the bar, equal to
     * startTime until the bar moves.
     */
    private long startTime;
    private long currentTime;

    public SplitPanel(ThumbnailActivity activity, int layout, ViewGroup root) {
        super(activity, layout, root);
    }

    @Override
    public void onShow() {
        if (startTime != currentTime) {
            mediaView.getMediaPlayer().seekToTime(startTime);
        }
    }

    @Override
    public void onHide() {
        if (startTime != currentTime) {
            mediaView.getMediaPlayer().requestUpdate();
        }
    }

    @Override
    public void release() {
        super.release();
        mediaView = null;
    }

    @Override
    protected void loadState() {
        // The first clip on the video track supplies the frames; without it setup stops with an
        // exception.
        NLEClip clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, 0);
        if (clip == null)
            throw new RuntimeException("get current clip content is null");

        mediaView = activity.getMediaView();
        // The indicator starts at the player's current audio time, not at startTime.
        splitBar.setInitIndicatorTime(mediaView.getMediaPlayer().getAudioTime());
        splitBar.setTimelineRange(clip.getPath(), clip.getImportStartTime(), clip.getImportEndTime(),
                0, 0);

        //get the thumbnail start time
        startTime = activity.getThumbnailPosition();
        currentTime = startTime;
    }

    @Override
    protected void bindListeners() {
        splitBar.setOnSplitListener(new SplitTimeBar.OnSplitListener() {
            @Override
            public void onTimeChanged(long timeStamp) {
                currentTime = timeStamp;
                mediaView.getMediaPlayer().seekToTime(timeStamp);
            }
        });
    }

    @Override
    protected void findViews() {
        splitBar = (SplitTimeBar) findView(R.id.split_time_bar);
    }
}
