package com.cydalin.vlogit.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;

/**
 * The playback bar under the editor preview: a play/pause button, the current time, a 0..1000
 * seek bar over the play range and the range length. Times are in microseconds, relative to the
 * start of what the player plays (the whole timeline, or one clip in clip mode).
 * Dragging the bar is reported to the MediaView's listener: onControllerShown when the drag
 * starts, onControllerProgress while it moves, onControllerHidden when it ends.
 */
public class MediaController extends RelativeLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private static final int MAX_PROGRESS = 1000;

    private MediaView mediaView;
    private ImageView playImage;
    private TextView currentText;
    private TextView durationText;
    private SeekBar seekBar;
    private boolean interceptTouch;
    private long rangeStart;
    private long rangeEnd;

    public MediaController(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        int color = ContextCompat.getColor(context, R.color.mainProgressColor);
        int margin = DeviceUtils.dpToPx(context, 8);

        playImage = new ImageView(context);
        playImage.setId(View.generateViewId());
        playImage.setImageResource(R.drawable.play);
        playImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams playParams = new LayoutParams(DeviceUtils.dpToPx(context, 40), LayoutParams.MATCH_PARENT);
        playParams.addRule(ALIGN_PARENT_START);
        playParams.addRule(CENTER_VERTICAL);
        addView(playImage, playParams);

        currentText = createTimeText(context, color);
        LayoutParams currentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        currentParams.addRule(END_OF, playImage.getId());
        currentParams.addRule(CENTER_VERTICAL);
        addView(currentText, currentParams);

        durationText = createTimeText(context, color);
        LayoutParams durationParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        durationParams.addRule(ALIGN_PARENT_END);
        durationParams.addRule(CENTER_VERTICAL);
        durationParams.setMarginEnd(margin);
        addView(durationText, durationParams);

        seekBar = new SeekBar(context);
        seekBar.setMax(MAX_PROGRESS);
        LayoutParams seekParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        seekParams.addRule(END_OF, currentText.getId());
        seekParams.addRule(START_OF, durationText.getId());
        seekParams.addRule(CENTER_VERTICAL);
        addView(seekBar, seekParams);

        playImage.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        setProgressTime(0, 0);
    }

    private TextView createTimeText(Context context, int color) {
        TextView text = new TextView(context);
        text.setId(View.generateViewId());
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public TextView getCurrentTextView() {
        return currentText;
    }

    public TextView getDurationTextView() {
        return durationText;
    }

    /**
     * Shows the pause image while playing and the play image otherwise.
     */
    public void setPlayImageResource(boolean playing) {
        playImage.setImageResource(playing ? R.drawable.pause : R.drawable.play);
    }

    /**
     * Shows the position and the length, and makes 0..total the range the bar seeks over.
     */
    public void setProgressTime(long position, long total) {
        rangeStart = 0;
        rangeEnd = total;
        currentText.setText(FormatUtils.formatDurationFromMicros(position));
        durationText.setText(FormatUtils.formatDurationFromMicros(total));
    }

    /**
     * Sets the span the bar seeks over, e.g. a trimmed clip's length at its speed, and shows its
     * length.
     */
    public void setPlayRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
        durationText.setText(FormatUtils.formatDurationFromMicros(end - start));
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public int getMax() {
        return seekBar.getMax();
    }

    /**
     * While set, the bar takes every touch itself and its button and seek bar get none.
     */
    public void setInterceptTouchEvent(boolean intercept) {
        this.interceptTouch = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interceptTouch || super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        PlaybackController player = mediaView.getMediaPlayer();
        if (player.isRunning()) {
            mediaView.pausePlayback();
        } else {
            // PlaybackController.pausePlayback queues the frame loops, i.e. plays.
            player.pausePlayback();
            setPlayImageResource(true);
        }
    }

    /**
     * The timeline time the bar position stands for. In clip mode the player counts from the
     * clip's offset, so that is added back for the seek.
     */
    private long getSeekTime(PlaybackController player, int progress) {
        long time = rangeStart + (rangeEnd - rangeStart) * progress / seekBar.getMax();
        if (player.getMode() == PlaybackController.MODE_MULTIPLE) {
            time += player.getTimeOffset();
        }
        return time;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        PlaybackController player = mediaView.getMediaPlayer();
        currentText.setText(FormatUtils.formatDurationFromMicros(
                rangeStart + (rangeEnd - rangeStart) * progress / seekBar.getMax()));
        player.seekToTime(getSeekTime(player, progress));
        MediaView.MediaViewListener listener = mediaView.getMediaViewListener();
        if (listener != null) {
            listener.onControllerProgress(this, (float) progress / seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mediaView.pausePlayback();
        MediaView.MediaViewListener listener = mediaView.getMediaViewListener();
        if (listener != null) {
            listener.onControllerShown(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The drag seeks roughly; the final position is sought exactly.
        PlaybackController player = mediaView.getMediaPlayer();
        player.seekAndRefresh(getSeekTime(player, seekBar.getProgress()), true);
        MediaView.MediaViewListener listener = mediaView.getMediaViewListener();
        if (listener != null) {
            listener.onControllerHidden(this);
        }
    }
}
