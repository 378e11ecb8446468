/*
 * Edits the playback speed of the selected video clip with a seek bar and applies each change to
 * the clip and the player at once. loadData snapshots the speed of every video-track clip before
 * any edit, and then loadSelectedClip places the bar for the current clip. The seek bar listener
 * and loadSelectedClip use inverse forms of one mapping, speed = (progress + 200) / 1000. release
 * writes the snapshot back unless confirm has already cleared it, and confirm logs each clip's
 * final speed.
 */
package com.cydalin.vlogit.editor.panel;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedPanel extends BasePanel implements View.OnClickListener {

    /**
     * Range 0..3800 as set in loadData, which maps to speeds 0.2X..4.0X.
     */
    private SeekBar speedSeekBar;
    private TextView speedValueView;
    /**
     * The video-track clip matching the selected media clip's label, or null when none matches;
     * the listener ignores bar moves while it is null.
     */
    private NLEClip clip;
    private float speed;
    private View speedLayout;
    private View errorView;
    private List<Float> originalSpeeds; // 进入编辑面板时的速度备份

    public SpeedPanel(MainActivity activity, MediaClip project, RelativeLayout container) {
        super(activity, project, container, R.layout.layout_main_speed);
    }

    @Override
    protected void loadData() {
        super.loadData();
        setTitle(R.string.speed);
        activity.startPlayback();

        originalSpeeds = new ArrayList<>();
        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        for (NLEClip clip : clips) {
            originalSpeeds.add(clip.getSpeed());
        }
        // 4.0X expressed in thousandths; taking away the 200 offset gives a bar max of 3800, so
        // progress 0 is 0.2X and progress 3800 is 4.0X.
        int maxSpeed = (int) (4f * 1000);
        speedSeekBar.setMax(maxSpeed - 200);
        loadSelectedClip();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (clip == null) {
                    return;
                }

                // Inverse of the mapping in loadSelectedClip: progress 800 gives 1000, which is
                // 1.0X; progress 1300 gives 1.5X.
                int speedValue = progress + 200;
                float speed = speedValue / 1000f;
                speedValueView.setText(String.format(Locale.getDefault(), "%.1fX", speed));
                // The speed goes onto the clip before the player is touched, so the clip length
                // read just below already reflects the new speed.
                clip.setSpeed(speed);
                MainActivity activity = SpeedPanel.this.activity;
                if (activity == null) {
                    return;
                }
                PlaybackController controller = activity.getMediaPlayer();
                if (controller != null) {
                    // Changing speed changes the clip's duration, so the player's clip length and
                    // total duration are refreshed before the play range is reset.
                    controller.setClipLength(clip.getDuration());
                    long endTime = controller.getTotalDuration();

                    // A running player is paused and sent back to the clip's start, so playback
                    // does not continue on timing that is now stale.
                    if (controller.isRunning()) {
                        activity.getMediaView().pausePlayback();
                        controller.seekToTime(clip.getPosition());
                    }
                    activity.getMediaView().getController().setPlayRange(0L, endTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void findViews() {
        super.findViews();
        speedValueView = (TextView) findViewById(R.id.speed_value);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedLayout = findViewById(R.id.speed_layout);
        errorView = findViewById(R.id.speed_error);
    }

    @Override
    public void loadSelectedClip() {
        project = activity.getSelectedClip();
        clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, project.getLabel());
        // Only true video clips get the speed controls; any other clip type shows the error view,
        // but its speed is still loaded into the bar.
        if (clip != null) {
            if (clip.getType() == NLEType.CLIP_TYPE_VIDEO) {
                speedLayout.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.INVISIBLE);
            } else {
                speedLayout.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);
            }
            speed = clip.getSpeed();
            speedValueView.setText(String.format(Locale.getDefault(), "%.1fX", speed));

            // Example: speed 1.5 gives round(1500 - 200) = 1300; rounding absorbs float error such
            // as 1.4999.
            int speedValue = Math.round(speed * 1000 - 200);
            speedSeekBar.setProgress(speedValue);
        }
    }

    @Override
    public void release() {
        NLEClipManager clipManager = NLEClipManager.getInstance();
        // The backup is matched to the track list by index, and it is written back only when it is
        // non-empty and the same length. So if clips were added or removed, or confirm already
        // cleared it, speeds stay as they are.
        ArrayList<NLEClip> clips = clipManager.getClips(NLEType.TRACK_TYPE_VIDEO);
        // 从备份中恢复速度
        if (originalSpeeds.size() > 0 && originalSpeeds.size() == clips.size()) {
            for (int i = 0; i < clips.size(); i++) {
                clips.get(i).setSpeed(originalSpeeds.get(i));
            }
        }
        originalSpeeds.clear();
        super.release();
    }

    @Override
    protected void confirm() {

        List<NLEClip> videoClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        for (int i = 0; i < videoClips.size(); i++) {
            // One event per video clip, not only the edited one. Pattern #0.# with FLOOR gives
            // 1.57 as "1.5X" and 2.0 as "2X".
            float clipSpeed = videoClips.get(i).getSpeed();
            DecimalFormat decimalFormat = new DecimalFormat("#0.#");
            decimalFormat.setRoundingMode(RoundingMode.FLOOR);//设置四舍五入规则,这里是舍去规则(FLOOR)
            FlurryAnalytics.logEvent("Speed", decimalFormat.format(clipSpeed) + "X");
        }

        // Emptying the backup makes a later release() skip its restore, so confirmed speeds are
        // kept.
        originalSpeeds.clear();
        super.confirm();
    }

    @Override
    public void onClick(View v) {
        v.getId();
        super.onClick(v);
    }
}
