/*
 * Lets the user mark cut points on the current video clip's timeline and, on confirm, cuts the
 * clip into consecutive parts at those points. loadData looks the clip up in NLEClipManager by
 * clipData's label and caches its start, end and import bounds. The SplitTimeBar collects marks
 * and seeks the player as they move, and confirm hands the marks to splitClip. The first part is
 * made by trimming the existing clip in place. Each later part comes from
 * activity.insertTrimmedCopy, made from the copy returned just before it, and all of them use the
 * bounds cached by loadData, so loadData must run first.
 */
package com.cydalin.vlogit.clipedit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.SplitTimeBar;

import java.util.Collections;
import java.util.List;

/**
 * Panel that places split marks on the current clip and, when confirmed, cuts the clip at those marks
 * into consecutive parts.
 */
public class SplitPanel extends BaseClipPanel implements View.OnClickListener {

    private TextView resetButton;
    private TextView splitButton;
    private SplitTimeBar splitTimeBar;

    private NLEClip currentClip;//当前片段
    private long startTime;//开始时间
    private long endTime;//结束时间
    /**
     * Import bounds of the clip as loaded. splitClip adds importStartTime to each split time to
     * get import positions for the new parts, and the last part keeps importEndTime.
     */
    private long importStartTime;
    private long importEndTime;

    public SplitPanel(ClipEditActivity activity, MediaClip clip, int layoutId, ViewGroup container) {
        super(activity, clip, layoutId, container);
    }

    @Override
    public void release() {
        // Preview images held by the time bar are dropped before the base class releases the
        // panel.
        splitTimeBar.clearPreviewImages();

        super.release();
    }

    @Override
    public void confirm() {
        // With no marks, one is added first if the bar allows it. If the list is still empty,
        // splitClip returns without change.
        if (splitTimeBar.getSplitTimeList().size() == 0) {
            if (splitTimeBar.canAddSplit()) {
                splitTimeBar.addSplitMark();
            }
        }

        // After splitting, playback pauses and the view returns to currentClip's position, which
        // now holds the first part.
        splitClip();
        activity.getMediaView().pausePlayback();
        activity.getMediaView().getMediaPlayer().seekAndRefresh(currentClip.getPosition(), true);
    }

    @Override
    protected void loadData() {
        activity.setVideoVisible(true);

        currentClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipData.getLabel());
        // No clip matches the label, so the panel cannot work and fails at once.
        if (currentClip == null) {
            throw new RuntimeException("get current clip content is null");
        }

        // Cached here, before any split, so splitClip works from the bounds the clip had when the
        // panel opened.
        startTime = currentClip.getStartTime();
        importStartTime = currentClip.getImportStartTime();
        endTime = currentClip.getEndTime();
        importEndTime = currentClip.getImportEndTime();

        splitTimeBar.setTextRatio(currentClip.getSpeed());

        splitTimeBar.setTimelineRange(clipData.getPath(),  currentClip.getStartTime(), currentClip.getEndTime(),
                currentClip.getImportStartTime(), clipData.getSourceType());

        // 定位到中间位置
        long newPosition = currentClip.getPosition() + currentClip.getDuration() / 2;
        // For position 2000 and duration 8000 the player seeks to 6000.
        activity.getMediaView().getMediaPlayer().seekAndRefresh(newPosition, true);
    }

    @Override
    protected void bindListeners() {
        splitButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        splitTimeBar.setOnSplitListener(new SplitTimeBar.OnSplitListener() {
            @Override
            public void onTimeChanged(long time) {
                // Bar times are offsets within the clip, so adding the clip position gives the
                // timeline position to show.
                long newPosition = currentClip.getPosition() + time;
                activity.getMediaView().getMediaPlayer().seekAndRefresh(newPosition, true);
                activity.getMediaView().getController().setPlayImageResource(false);
            }
        });
    }

    @Override
    protected void findViews() {
        resetButton = (TextView) findView(R.id.clip_edit_reset);
        splitButton = (TextView) findView(R.id.clip_edit_split);
        splitTimeBar = (SplitTimeBar) findView(R.id.split_time_bar);
    }

    /**
     * 按拆分时间点拆分当前片段
     */
    public void splitClip() {
        List<Long> splitTimeList = splitTimeBar.getSplitTimeList();
        // Without marks there is nothing to cut, and the clip is left untouched.
        if (splitTimeList.size() == 0) {
            return;
        }

        // 按时间位置升序排序
        Collections.sort(splitTimeList);
        // Putting the clip's start before the sorted marks and its end after them turns N marks
        // into N + 1 parts. Start 0, end 10000 and marks 6000 and 3000 give 0, 3000, 6000, 10000.
        splitTimeList.add(0, startTime);
        splitTimeList.add(endTime);

        long partStart;
        long partEnd;
        NLEClip origClip = this.currentClip;
        // 按时间位置升序设置拆分的时间点，然后更新数据
        for (int i = 0; i < splitTimeList.size() - 1; i++) {
            partStart = splitTimeList.get(i);
            partEnd = splitTimeList.get(i + 1);

            // Part 0 reuses the existing clip. Its import range is cut to start at importStartTime
            // and run for partEnd, its range is trimmed, and clipData is synced to both, so in the
            // example it becomes 0 to 3000.
            if (i == 0) {
                currentClip.importTrim(importStartTime, importStartTime + (partEnd));
                currentClip.trim(partStart, partEnd);

                clipData.setImportRange(currentClip.getImportStartTime(), currentClip.getImportEndTime());
                clipData.setRange(currentClip.getStartTime(), currentClip.getEndTime());
            } else if (i == splitTimeList.size() - 2) {
                origClip = activity.insertTrimmedCopy(origClip, 0,
                        partEnd - partStart,
                        partStart + importStartTime, importEndTime, i);
            } else {
                // A middle part takes the import range of its own span shifted by importStartTime,
                // for example 3000 to 6000 plus importStartTime. origClip is replaced by each
                // returned copy, so the next insertion is made from it.
                origClip = activity.insertTrimmedCopy(origClip, 0,
                        partEnd - partStart,
                        partStart + importStartTime, partEnd + importStartTime, i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clip_edit_reset:
                // Reset clears the marks through clearSplits and returns the player to the clip's
                // position.
                splitTimeBar.clearSplits();
                activity.getMediaView().getMediaPlayer().seekAndRefresh(currentClip.getPosition(), true);
                break;
            case R.id.clip_edit_split:
                // A mark is only added where the bar allows one. Otherwise a toast shows the
                // invalid-position string for 2000.
                if (splitTimeBar.canAddSplit()) {
                    splitTimeBar.addSplitMark();
                    // 拆分后重置播放位置
                    activity.getMediaView().getMediaPlayer().seekAndRefresh(currentClip.getPosition(), true);
                } else {
                    FloatingToast.makeTextFromResource(activity, R.string.position_invalid, 2000).show();
                }
                break;
        }
    }

    @Override
    public void revert() {
        // Cancelling only clears the marks and rewinds. The clip is changed only by splitClip,
        // which confirm calls.
        splitTimeBar.clearSplits();
        activity.getMediaView().pausePlayback();
        activity.getMediaView().getMediaPlayer().seekAndRefresh(currentClip.getPosition(), true);
    }
}
