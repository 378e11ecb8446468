/*
 * Builds the audio panel of the editor: a track list of audio clips, a thumbnail strip with start
 * and end marks, and a voice-over recorder, all driven by the shared media player of MainActivity.
 * loadData backs up the audio clips, sizes the timeline and starts a background thread that builds
 * thumbnails for the video-track clips, while bindListeners wires the buttons, both scrubbers and
 * a screen-off receiver. A voice take runs startCountDown, then beginRecording, then
 * finishRecording, which prepares the player and adds the recorded file as a clip on the UI thread
 * once playback first runs. Position changes pass through onPositionChanged and syncPosition so
 * the player, the track list and the thumbnail mark stay in step. confirm keeps the edited clips;
 * release, when it acts, puts the backed-up clips back, and both detach the listeners.
 */
package com.cydalin.vlogit.editor.panel;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.activity.MusicActivity;
import com.cydalin.vlogit.adapter.TrackAdapter;
import com.cydalin.vlogit.album.AudioClipFragment;
import com.cydalin.vlogit.album.MusicPlayerFragment;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.media.AudioRecorder;
import com.cydalin.vlogit.media.MediaTrackInfo;
import com.cydalin.vlogit.media.ThumbnailGenerator;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.MediaController;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.ThumbnailMark;
import com.cydalin.vlogit.view.ThumbnailTimeline;
import com.cydalin.vlogit.view.TrackListView;
import com.cydalin.vlogit.view.TrackView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Panel hosted in the container given to BasePanel; it is its own click listener, and any view id
 * it does not handle is passed to BasePanel.onClick.
 */
public class AudioTrackFragment extends  BasePanel
        implements View.OnClickListener {

    private View soundOptionsView;
    private TextView musicButton;
    private TextView effectsButton;
    private TextView voiceButton;
    private TrackListView timelineView;
    private View lineView;
    private TextView timelineDurationText;

    /**
     * Package-visible so the static nested runnables can move its marks; during a take the start
     * and end marks bracket the recorded range.
     */
    ThumbnailMark thumbnailMark;

    private TextView timelinePositionText;
    /**
     * Set by showEditor; a non-null, active editor makes isEditorShowing false and keeps a clip
     * click from opening a second editor.
     */
    AudioClipFragment editorFragment;
    private MusicPlayerFragment toastFragment;
    private  BroadcastReceiver screenOffReceiver;
    /**
     * Non-null only while the three-second countdown runs, which is how onScreenOff tells a
     * countdown from a live recording.
     */
    private CountDownTimer countDownTimer;
    /**
     * Volatile because the thumbnail thread writes it while detachListeners reads it on the UI
     * thread to cancel; it holds only the most recent generator.
     */
    private volatile ThumbnailGenerator thumbnailExtractor;
    /**
     * Non-null from beginRecording until finishRecording takes the result and clears it, so a
     * second finishRecording finds no take to stop.
     */
    private AudioRecorder recorder;
    /**
     * Shown in place of the timeline controls whenever setControlsVisible(false) hides them.
     */
    private View layoutRecorder;
    /**
     * The three step views map to showStep indexes 0, 1 and 2.
     */
    private View stepCountDown;
    private View stepRecord;
    private View stepShowMenu;
    private ProgressBar recordProgress;
    private TextView countDownText;
    private ImageView recordButton;
    private ImageView discardButton;
    private ImageView useButton;
    private ImageView againButton;

    /**
     * 当前时间线位置
     */
    private long currentPosition;

    /**
     * Set by AddRecordedClipRunnable, and left null when the recorded file has no usable audio;
     * discard and again hide it.
     */
    NLEClip recordedClip;
    /**
     * Player audio time when recording began; the recorded clip is placed here and the again
     * button seeks back to it.
     */
    long recordStartPosition;

    /**
     * Inflates the shared timeline layout into the container through BasePanel.
     */
    public AudioTrackFragment(MainActivity activity, MediaClip editingClip, RelativeLayout container) {
        super(activity, editingClip, container, R.layout.fragment_timeline);
    }

    /**
     * Cancelling a running countdown returns to the timeline; finishRecording then finishes any
     * take in progress, so turning the screen off never leaves the recorder running.
     */
    public void onScreenOff() {
        // The timer is nulled so that finishRecording, which runs next, sees no countdown; with no
        // recorder yet it only resets the views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;

            restoreTimeline();
        }
        finishRecording();
    }

    /**
     * Starts MusicActivity for a result under request code 4, with the picker type in the "type"
     * extra; nothing happens when the panel has no activity.
     */
    private void openPicker(int type) {
        MainActivity activity = this.activity;
        if (activity != null) {
            Intent intent = new Intent(activity, MusicActivity.class);

            intent.putExtra("type", type);
            this.activity.startActivityForResult(intent, 4);
        }
    }

    @Override
    public void onClick(View v) {
        // Music and effects open the picker, voice starts a take, and the record, discard, use and
        // again ids belong to the recorder layout.
        switch (v.getId()) {
            case R.id.music:
                openPicker(5);
                break;
            case R.id.effects:
                openPicker(6);
                break;
            // Playback is paused first so the countdown starts from a fixed position.
            case R.id.voice: {
                MainActivity activity = this.activity;
                MediaView mediaView = null;

                if (activity != null) {
                    mediaView = activity.getMediaView();
                }
                if (mediaView == null) {
                    break;
                }

                mediaView.pausePlayback();
                // Set before the countdown; finishRecording clears it again.
                mediaView.setStayAtEndOnFinishedPlaying(true);

                final String permission = Manifest.permission.RECORD_AUDIO;
                // When the permission is missing only the request is made, under request code 3,
                // so this click does not start the countdown.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            activity, new String[] { permission }, 3);
                } else {
                    startCountDown();
                }
                break;
            }
            // Stops a running take early; the recorder's stop listener also calls finishRecording
            // when it stops by itself.
            case R.id.record:
                finishRecording();
                break;
            // Discard hides the new clip and then shows the timeline as use does; use keeps the
            // clip.
            case R.id.discard:
                if (recordedClip != null) {
                    removeClip(recordedClip);
                }
                // fall through
            case R.id.use:
                restoreTimeline();
                break;
            // Records again from the same spot: the previous take is hidden, the player is rewound
            // to recordStartPosition and both marks collapse onto it before a new countdown; the
            // permission is not checked again here.
            case R.id.again:
                if (recordedClip != null) {
                    removeClip(recordedClip);
                }

                activity.getMediaView().getMediaPlayer().seekToTime(recordStartPosition);
                activity.getMediaView().setStayAtEndOnFinishedPlaying(true);
                setControlsVisible(false);
                thumbnailMark.setStartMarkTime(recordStartPosition);
                thumbnailMark.setEndMarkTime(recordStartPosition);

                startCountDown();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Pausing before showing the controls also leaves the thumbnail mark out of recording mode and
     * hides the recorder layout, through setControlsVisible(true).
     */
    private void restoreTimeline() {
        activity.getMediaView().pausePlayback();
        setControlsVisible(true);
    }

    /**
     * Used when a scrub begins; the controller stays disabled until the matching move-end callback
     * enables it again.
     */
    private void stopPlayback() {
        MediaView mediaView = activity.getMediaView();

        mediaView.pausePlayback();
        activity.setControllerEnabled(false);
    }

    /**
     * Reached from the record button, the recorder's stop listener and onScreenOff, and
     * synchronized with the player callbacks that add the clip. The menu step is shown before
     * anything else, even without an activity. Only a recorder in state 1 is stopped; on error the
     * take is dropped with no clip, otherwise the player is prepared and the clip is added later
     * by RecordingPlaybackListener. Every path that has an activity unmutes playback and clears
     * stay-at-end.
     */
    private synchronized void finishRecording() {
        showStep(2);

        final MainActivity activity = this.activity;
        if (activity == null) {
            return;
        }

        MediaView mediaView = activity.getMediaView();
        final PlaybackController mediaPlayer = mediaView.getMediaPlayer();

        // prepareRecording hid this controller, so it is shown again here.
        mediaView.getController().setVisibility(View.VISIBLE);
        thumbnailMark.setEnabled(true);

        if (recorder != null && recorder.getState() == 1) {
            recorder.stopRecording();

            if (recorder.hasError()) {
                restoreTimeline();
                recorder = null;
                mediaView.setStayAtEndOnFinishedPlaying(false);
                mediaPlayer.setAudioMuted(false);
                return;
            }

            String recordingFilePath = recorder.getOutputPath();

            // The clip is not added yet; the listener adds it once the prepared player first runs,
            // and clearing recorder keeps a later call from stopping it twice.
            mediaPlayer.prepare(new RecordingPlaybackListener(this, activity, recordingFilePath, mediaPlayer));
            recorder = null;
        }

        mediaView.setStayAtEndOnFinishedPlaying(false);
        mediaView.pausePlayback();
        mediaPlayer.setAudioMuted(false);
    }

    /**
     * Player state listener that adds the recorded file as a clip once, the first time the
     * prepared player reports it is running.
     */
    static class RecordingPlaybackListener implements PlaybackController.StateListener {
        final AudioTrackFragment fragment;

        final MainActivity activity;
        final String path;
        final PlaybackController player;

        RecordingPlaybackListener(AudioTrackFragment fragment, MainActivity activity, String path, PlaybackController player) {
            this.fragment = fragment;

            this.activity = activity;
            this.path = path;
            this.player = player;
        }

        @Override
        public void onStateChanged(boolean running, boolean firstTime) {
            // Holding the fragment lock through awaitSignal keeps finishRecording, release and
            // confirm from running in between.
            synchronized (fragment) {
                if (running && firstTime)  {
                    RenderManager.getInstance().awaitSignal();
                    activity.runOnUiThread(new AddRecordedClipRunnable(this));
                }
            }
        }

        /**
         * Adds the recorded file on the UI thread and moves the views to the end of the take.
         */
        static class AddRecordedClipRunnable implements Runnable {
            final RecordingPlaybackListener listener;
            AddRecordedClipRunnable(RecordingPlaybackListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.fragment.recordedClip = listener.fragment.addAudioClip(listener.path, listener.fragment.recordStartPosition);
                NLEClip clip = listener.fragment.recordedClip;
                if (clip != null) {
                    // The end is clamped to the project length: starting at 2,000,000 with a
                    // 5,000,000 clip in a 6,000,000 project gives 6,000,000.
                    long playbackTime = listener.fragment.recordStartPosition + clip.getDuration();
                    long totalDuration = listener.player.getTotalDuration();

                    playbackTime = Math.min(playbackTime, totalDuration);
                    listener.fragment.thumbnailMark.setEndMarkTime(playbackTime);
                    // Flags 7 seek the player and move both the track list and the thumbnail mark.
                    listener.fragment.syncPosition(7, playbackTime);
                    // false removes hidden clips but keeps the existing levels.
                    listener.fragment.reloadTracks(false);
                } else {
                    FloatingToast.makeTextFromResource(listener.activity, R.string.music_error, 3000).show();
                }
            }
        }
    }

    /**
     * Hides the timeline controls, which resets the recorder to step 0, and locks the thumbnail
     * mark for the countdown.
     */
    public void startCountDown() {
        FlurryAnalytics.logEvent("Audio-Num", "voiceover");

        setControlsVisible(false);
        thumbnailMark.setEnabled(false);

        final PlaybackController player = activity.getMediaPlayer();
        long currentTimeUs = player.getAudioTime();
        long durationUs = player.getTotalDuration();

        // Within 50000 of the end the player rewinds to 0, so the take does not start with almost
        // no time left.
        if (currentTimeUs + 50000L > durationUs) {
            player.seekToTime(0L);
        }

        recordProgress.setRotation(-90f);
        // Runs for 3000 ms with a tick every 8 ms.
        countDownTimer = new CountDownTimer(3000, 8) {
            @Override
            public void onFinish() {
                // Forces a full bar, since the last tick may arrive short of the end.
                recordProgress.setProgress(recordProgress.getMax());
                // Nulled before beginRecording, so from here on onScreenOff treats the state as
                // recording.
                countDownTimer = null;

                beginRecording();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up: 2,500 ms left shows 3 and 1 ms left shows 1.
                long sec = (millisUntilFinished + 999) / 1000;
                countDownText.setText(String.format(Locale.getDefault(), "%d", sec));

                // Elapsed fraction scaled to the bar: 1,500 ms left with a max of 100 gives 50.
                int progress = (int) ((3000 - millisUntilFinished) / 3000f * recordProgress.getMax());

                recordProgress.setProgress(progress);
            }
        };

        countDownTimer.start();
    }

    /**
     * During a countdown or a take the timeline is invisible, so this is false and release returns
     * without doing anything.
     */
    public boolean isEditorShowing() {
        return timelineView.getVisibility() == View.VISIBLE
                && (editorFragment == null || !editorFragment.isActive());
    }

    /**
     * Marks the recording start on the thumbnail strip at the current audio time and switches it
     * to recording mode.
     */
    public void prepareRecording() {
        PlaybackController mediaPlayer = activity.getMediaView().getMediaPlayer();

        // 小MediaController 需要隐藏
        activity.getMediaView().getController().setVisibility(View.INVISIBLE);

        // Playback is muted while recording and finishRecording unmutes it.
        mediaPlayer.setAudioMuted(true);
        thumbnailMark.setStartMarkTime(mediaPlayer.getAudioTime());
        thumbnailMark.setRecordingMode(true);
        setControlsVisible(false);
    }

    /**
     * Only the countdown's onFinish calls this, after prepareRecording has muted playback and set
     * the start mark.
     */
    public void beginRecording() {
        prepareRecording();

        PlaybackController mediaPlayer = activity.getMediaView().getMediaPlayer();
        long currentTime = mediaPlayer.getAudioTime();

        // The take may not run past the project end: with 10,000,000 total and the playhead at
        // 9,950,000 the limit is 50,000, which the floor below raises to 100,000.
        long maximumDuration = mediaPlayer.getTotalDuration() - currentTime;

        if (maximumDuration < 100000) {
            maximumDuration = 100000;
        }

        // Any number other than 0, 1 or 2 hides all three steps.
        showStep(1);
        recordStartPosition = mediaPlayer.getAudioTime();
        mediaPlayer.pausePlayback();
        recorder = new AudioRecorder(maximumDuration);
        // Whenever the recorder reports it has stopped, finishRecording runs to add the take.
        recorder.setStopListener(new AudioRecorder.StopListener() {
            @Override
            public void onRecordingStopped(AudioRecorder recorder) {
                finishRecording();
            }
        });
        recorder.startRecordingToDefault();
    }

    /**
     * Shows only the step view whose index matches no.
     */
    private void showStep(int no) {
        stepCountDown.setVisibility(no == 0 ? View.VISIBLE : View.GONE);
        stepRecord.setVisibility(no == 1 ? View.VISIBLE : View.GONE);
        stepShowMenu.setVisibility(no == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void loadData() {
        super.loadData();

        setTitle(R.string.audio);

        Resources resources = activity.getResources();
        float w = resources.getDimension(R.dimen.TimelineView_thumbnailWidthDefault);
        float h = resources.getDimension(R.dimen.TimelineView_thumbnailHeightDefault);
        long thumbnailDuration = resources.getInteger(R.integer.TimelineView_thumbnailDurationDefault);
        // Pixels per unit of thumbnail time, taken from the shorter thumbnail side.
        float timelineSpeed = Math.min(w, h) / thumbnailDuration;
        final PlaybackController mediaPlayer = activity.getMediaPlayer();
        long currentTimeUs = mediaPlayer.getAudioTime();
        long durationUs = mediaPlayer.getTotalDuration();

        timelineDurationText.setText(FormatUtils.formatDurationFromMicros(durationUs));
        timelineView.setCurrentTime(currentTimeUs);
        timelineView.setSpeed(timelineSpeed);
        timelineView.setDuration(durationUs);

        int thumbnailWidth = Math.round(w);
        int thumbnailHeight = Math.round(h);

        // Thumbnails are square, using the shorter side for both width and height.
        thumbnailMark.setThumbnailProperty(Math.min(thumbnailWidth, thumbnailHeight), Math.min(thumbnailWidth, thumbnailHeight), thumbnailDuration);
        thumbnailMark.setMarkColor(0x66E62117);
        thumbnailMark.setCurrentTime(currentTimeUs);
        thumbnailMark.setDuration(durationUs);

        onPositionChanged(currentTimeUs, 0);

        // Thumbnails are built off the UI thread, one generator per video clip in order.
        new Thread() {
            @Override
            public void run() {
                for (NLEClip clip : NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO)) {
                    String path = clip.getPath();

                    // Image clips get a generator from the path alone; other clips are limited to
                    // the range they play.
                    if (clip.getType() == NLEType.CLIP_TYPE_IMAGE) {
                        thumbnailExtractor = new ThumbnailGenerator(path);
                    } else {
                        // The played range is offset by the import start: an import start of
                        // 1,000,000 with start 500,000 and end 3,000,000 yields 1,500,000 to
                        // 4,000,000.
                        long playbackStartTime = clip.getImportStartTime() + clip.getStartTime();
                        long playbackEndTime = clip.getImportStartTime() + clip.getEndTime();
                        thumbnailExtractor = new ThumbnailGenerator(path, playbackStartTime, playbackEndTime, thumbnailDuration);
                    }

                    thumbnailExtractor.setMaxSize(96);

                    // up to three attempts, stopping early when cancelled
                    for (int i = 1; i <= 3; i++) {
                        if (thumbnailExtractor.generate()) {
                            break;
                        }

                        if (thumbnailExtractor.isCancelled()) {
                            break;
                        }
                    }

                    // Once cancelled, the remaining clips are skipped.
                    if (thumbnailExtractor.isCancelled()) {
                        break;
                    }
                }
            }
        }.start();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Audio clips are backed up before any edit, so restoreClips can later put them back.
        backupClips(NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_AUDIO));

        // true removes hidden clips and normalizes levels on the first load.
        reloadTracks(true);
    }

    /**
     * Both scrubbers pause playback and disable the controller at the start of a move and enable
     * it again at the end.
     */
    @Override
    protected void bindListeners() {
        super.bindListeners();

        musicButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);

        recordButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);
        useButton.setOnClickListener(this);
        againButton.setOnClickListener(this);

        timelineView.setOnTimelineMoveListener(new TrackListView.OnTimelineMoveListener() {
            @Override
            public void onMoveStart(TrackListView v) {
                stopPlayback();
            }

            @Override
            public void onMoveEnd(TrackListView v) {
                activity.setControllerEnabled(true);
            }

            @Override
            public void onMove(TrackListView v, long time, boolean byMedia) {
                // Flags 5 seek the player and move the thumbnail mark; the track list is already
                // at this time.
                syncPosition(5, time);
            }
        });

        timelineView.setOnClipClickListener(new ClipClickListener(this));

        thumbnailMark.setOnThumbnailMoveListener(new ThumbnailTimeline.OnThumbnailMoveListener() {
            @Override
            public void onMove(ThumbnailTimeline thumbnailTimeline, long time, boolean fromUser) {
                // Flags 3 seek the player and move the track list; the mark is already at this
                // time.
                syncPosition(3, time);
            }

            @Override
            public void onMoveStart(ThumbnailTimeline thumbnailTimeline) {
                stopPlayback();
            }

            @Override
            public void onMoveEnd(ThumbnailTimeline thumbnailTimeline) {
                activity.setControllerEnabled(true);
            }
        });

        // detachListeners unregisters it, so the two calls must pair.
        registerScreenOffReceiver(true);
    }

    /**
     * Every view is looked up inside the container; loadData and bindListeners use these fields,
     * so they need this to have run first.
     */
    @Override
    protected void findViews() {
        super.findViews();
        View root = container;

        soundOptionsView = root.findViewById(R.id.sound_options);
        musicButton = (TextView) root.findViewById(R.id.music);
        effectsButton = (TextView) root.findViewById(R.id.effects);
        voiceButton = (TextView) root.findViewById(R.id.voice);

        lineView = root.findViewById(R.id.line);
        timelineView = (TrackListView) root.findViewById(R.id.timeline);

        thumbnailMark = (ThumbnailMark) root.findViewById(R.id.thumbnails);

        timelinePositionText = (TextView) root.findViewById(R.id.timeline_position);
        timelineDurationText = (TextView) root.findViewById(R.id.timeline_duration);

        bindRecorderViews(root);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' layout space. The recorder layout always
     * takes the opposite state, and hiding also resets the recorder to the countdown step.
     */
    private void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        activity.getMediaView().getController().setVisibility(visibility);
        container.findViewById(R.id.header).setVisibility(visibility);
        container.findViewById(R.id.horizontal_line).setVisibility(visibility);
        timelineView.setVisibility(visibility);
        lineView.setVisibility(visibility);
        soundOptionsView.setVisibility(visibility);
        layoutRecorder.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

        if (visible) {
            thumbnailMark.setRecordingMode(false);
            thumbnailMark.setEnabled(true);
            thumbnailMark.invalidate();
        } else {
            showStep(0);
        }
    }

    private void bindRecorderViews(View root) {
        layoutRecorder = root.findViewById(R.id.layout_recorder);
        stepCountDown = root.findViewById(R.id.step_count_down);
        stepRecord = root.findViewById(R.id.step_record);
        stepShowMenu = root.findViewById(R.id.step_show_menu);
        recordProgress = (ProgressBar) root.findViewById(R.id.progressBar);
        countDownText = (TextView) root.findViewById(R.id.count_down);
        recordButton = (ImageView) root.findViewById(R.id.record);
        discardButton = (ImageView) root.findViewById(R.id.discard);
        useButton = (ImageView) root.findViewById(R.id.use);
        againButton = (ImageView) root.findViewById(R.id.again);
    }

    /**
     * Does nothing while recording or while the clip editor is active. Otherwise it detaches the
     * listeners and prepares the player; on the first running state, after the render signal, it
     * restores the backed-up audio clips on the callback thread and then finishes
     * BasePanel.release on the UI thread. Without a player it releases at once.
     */
    @Override
    public synchronized void release() {
        if (!isEditorShowing()) {
            return;
        }

        detachListeners();

        final MainActivity activity = this.activity;
        final PlaybackController player = activity != null ? activity.getMediaPlayer() : null;

        if (player != null) {
            final PlaybackController playback = player;

            player.prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean running, boolean firstTime) {
                    synchronized (AudioTrackFragment.this) {
                        if (running && firstTime) {
                            RenderManager.getInstance().awaitSignal();

                            restoreClips(NLEType.TRACK_TYPE_AUDIO, false);
                            // Read after restoring, so a paused player gets one requestUpdate and
                            // its play button is reset to the paused image.
                            final boolean originalRunning = playback.isRunning();
                            if (!originalRunning) {
                                playback.requestUpdate();
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!originalRunning) {
                                        activity.getMediaView().getController().setPlayImageResource(false);
                                    }
                                    AudioTrackFragment.super.release();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            super.release();
        }
    }

    @Override
    protected synchronized void confirm() {
        // Passing true keeps the edited audio clips; release passes false to go back to the copy
        // taken in loadData.
        restoreClips(NLEType.TRACK_TYPE_AUDIO, true);

        // Logs the number of clips in the track list.
        FlurryAnalytics.logEvent("Audio-Num", Integer.toString(timelineView.getCount()));

        detachListeners();
        super.confirm();
    }

    /**
     * Also cancels thumbnail building and unregisters the screen-off receiver that bindListeners
     * registered.
     */
    private void detachListeners() {
        timelineView.setOnTimelineMoveListener(null);
        timelineView.setOnClipClickListener(null);
        timelineView.setOnLongClickListener(null);
        thumbnailMark.setOnThumbnailMoveListener(null);

        if (thumbnailExtractor != null) {
            thumbnailExtractor.cancel();
        }
        registerScreenOffReceiver(false);
    }

    public void reloadTracks(boolean normalizeLevels) {
        refreshTrack(true, normalizeLevels);
    }

    /**
     * removeInvisible drops hidden clips from the list before it reaches the views, and
     * normalizeLevels reorders the clips' levels. The adapter groups clips by level, and TrackView
     * gets the same list through its static setter.
     */
    public void refreshTrack(boolean removeInvisible, boolean normalizeLevels) {
        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_AUDIO);

        if (removeInvisible) {
            ClipUtils.removeInvisibleClips(clips);
        }

        if (normalizeLevels) {
            ClipUtils.normalizeLevels(clips);
        }
        timelineView.setClips(clips);

        TrackAdapter adapter = new TrackAdapter(activity, ClipUtils.groupByLevel(clips));
        adapter.setSelectedId(currentPosition);
        timelineView.setAdapter(adapter);

        TrackView.setClips(clips);
        timelineView.invalidate();
    }

    /**
     * Spans the track view horizontally and vertically from the top of verticalOffsetId down to
     * the bottom of the track.
     */
    private static RelativeLayout.LayoutParams buildRuleParams(int trackId, int verticalOffsetId) {
        RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        ruleParams.addRule(RelativeLayout.ALIGN_LEFT, trackId);
        ruleParams.addRule(RelativeLayout.ALIGN_RIGHT, trackId);
        ruleParams.addRule(RelativeLayout.ALIGN_TOP, verticalOffsetId);
        ruleParams.addRule(RelativeLayout.ALIGN_BOTTOM, trackId);

        return ruleParams;
    }

    /**
     * Adds the player fragment to the media view's parent. executePendingTransactions makes
     * getView non-null straight away, and setClip runs on a separate thread.
     */
    private void showAudioToast(MainActivity activity, final NLEClip clip) {
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.toast_anim_enter);
        View anchorView = activity.getMediaView();
        RelativeLayout.LayoutParams rules = buildRuleParams(anchorView.getId(), activity.getTopBarLayout().getId());

        toastFragment = new MusicPlayerFragment();

        final FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.add(((ViewGroup) anchorView.getParent()).getId(), toastFragment, MusicPlayerFragment.TAG);
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();

        toastFragment.showTrackInfo(clip.getPath(), clip.getDuration());

        new Thread() {
            @Override
            public void run() {
                toastFragment.setClip(clip);
            }
        }.start();

        View animView = toastFragment.getView();
        animView.setLayoutParams(rules);
        animView.startAnimation(anim);
    }

    /**
     * Adds the clip editor to the panel's parent with the panel's own layout params, so it covers
     * the panel, then hands it the position and the clip.
     */
    final void showEditor(MainActivity activity, NLEClip clip) {
        ViewParent root = container.getParent();
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_enter);
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        editorFragment = new AudioClipFragment();
        transaction.add(((ViewGroup) root).getId(), editorFragment, AudioClipFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();

        View animView = editorFragment.getView();

        animView.setLayoutParams(container.getLayoutParams());
        animView.startAnimation(anim);

        editorFragment.setPosition(currentPosition);
        editorFragment.setClip(clip);
        editorFragment.bindListeners();
    }

    @Override
    public void onPositionChanged(long playbackTime, int flags) {
        // Flags 6 move the track list and the thumbnail mark but do not seek, since the player is
        // the source of this time.
        timelinePositionText.setText(FormatUtils.formatDurationFromMicros(playbackTime));
        syncPosition(6, playbackTime);

        // While a take is recording the end mark follows the playhead.
        if (stepRecord.getVisibility() == View.VISIBLE) {
            thumbnailMark.setEndMarkTime(playbackTime);
        }
        currentPosition = playbackTime;
    }

    /**
     * flags: 1 seeks the player and its controller, 2 moves the track list, 4 moves the thumbnail mark.
     */
    private void syncPosition(int flags, long playbackTime) {
        if ((flags & 1) != 0) {
            MediaView areaView = activity.getMediaView();
            PlaybackController mediaPlayer = areaView.getMediaPlayer();
            MediaController mediaController = areaView.getController();
            double totalDuration = mediaPlayer.getTotalDuration();
            int max = mediaController.getMax();
            // Maps time onto the seek bar: 3,000,000 out of 12,000,000 with a max of 1000 gives
            // 250. The player seeks only when that bar position differs.
            int seekbarPosition = (int) Math.round((double) playbackTime / totalDuration * max);
            activity.getMediaView().pausePlayback();
            if (mediaController.getProgress() != seekbarPosition) {
                mediaPlayer.seekToTime(playbackTime);
                mediaController.setProgress(seekbarPosition);
            }
        }

        if ((flags & 2) != 0) {
            timelineView.setCurrentTime(playbackTime);
        }

        if ((flags & 4) != 0) {
            thumbnailMark.setCurrentTime(playbackTime);
        }
    }

    /**
     * Returns null when the file has no track of kind 4 or that track is shorter than 100000.
     * Otherwise the clip is trimmed to its full length, placed at position and put on the lowest
     * level that no visible audio clip uses: with visible clips on levels 0 and 1 it gets level 2.
     * Hidden clips do not block a level.
     */
    public NLEClip addAudioClip(String path, long position) {
        NLEClipManager clipManager = NLEClipManager.getInstance();
        ArrayList<NLEClip> audioClips = clipManager.getClips(NLEType.TRACK_TYPE_AUDIO);
        MediaTrackInfo trackInfo = new MediaTrackInfo(path, 4);

        if (!trackInfo.hasTrack(4)) {
            return null;
        }

        long durationUs = trackInfo.getDurationUs(4);
        if (durationUs < 100000) {
            return null;
        }
        NLEClip clip = clipManager.addClip(path, NLEType.CLIP_TYPE_AUDIO);
        clip.importTrim(0, clip.getDuration());
        clip.setPosition(position);
        boolean levelTaken = false;
        // place the clip on the lowest level not taken by a visible clip
        for (int level = 0; ; level++) {
            clip.setLevel(level);

            for (NLEClip track: audioClips != null ? audioClips : Collections.<NLEClip>emptyList()) {
                if (track.isVisible() && track.getLevel() == level) {
                    levelTaken = true;
                    break;
                }
            }

            if (!levelTaken) {
                return clip;
            }
            levelTaken = false; // do not forget set false
        }
    }

    /**
     * Hides the clip instead of deleting it; false keeps hidden clips in the list given to the
     * views, while levels are still normalized.
     */
    public void removeClip(NLEClip clip) {
        clip.setVisible(false);
        refreshTrack(false, true);
    }

    private void registerScreenOffReceiver(boolean register) {
        if (register) {
            // A screen-off broadcast while the panel is bound ends any countdown or take through
            // onScreenOff.
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
                        onScreenOff();
                    }
                }
            };
            activity.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        } else {
            // The null check makes a second unregister call do nothing.
            if (screenOffReceiver != null) {
                activity.unregisterReceiver(screenOffReceiver);
                screenOffReceiver = null;
            }
        }
    }

    /**
     * Handles taps and grabs on track clips. A grab pauses playback only if it is running; a tap
     * pauses, prepares the player and opens the player fragment and the editor once playback first
     * runs.
     */
    static class ClipClickListener implements TrackListView.OnClipClickListener {
        final AudioTrackFragment fragment;
        ClipClickListener(AudioTrackFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClipGrabbed(NLEClip from) {
            MediaView mediaView = fragment.activity.getMediaView();
            if (mediaView.getMediaPlayer().isRunning()) {
                mediaView.pausePlayback();
            }
        }

        @Override
        public void onClipClicked(NLEClip clip) {
            MainActivity activity = fragment.activity;
            activity.getMediaView().pausePlayback();
            activity.getMediaView().getMediaPlayer().prepare(new PlaybackCompletionListener(this, activity, clip));
        }

        /**
         * On the first running state, after the render signal, posts ShowEditorRunnable unless a
         * clip editor is already active.
         */
        static class PlaybackCompletionListener implements PlaybackController.StateListener {
            final ClipClickListener clickListener;
            final MainActivity activity;
            final NLEClip clip;
            PlaybackCompletionListener(ClipClickListener clickListener, MainActivity activity, NLEClip clip) {
                this.clickListener = clickListener;
                this.activity = activity;
                this.clip = clip;
            }

            /**
             * Shows the player fragment first and then the editor, on the UI thread.
             */
            static class ShowEditorRunnable implements Runnable {
                final PlaybackCompletionListener listener;
                ShowEditorRunnable(PlaybackCompletionListener listener) {
                    this.listener = listener;
                }

                @Override
                public void run() {
                    listener.clickListener.fragment.showAudioToast(listener.activity, listener.clip);
                    listener.clickListener.fragment.showEditor(listener.activity, listener.clip);
                }
            }

            @Override
            public void onStateChanged(boolean running, boolean firstTime) {
                // Locks on the fragment, as RecordingPlaybackListener does, so this check of
                // editorFragment cannot interleave with the other synchronized paths.
                synchronized (clickListener.fragment) {
                    if (running && firstTime)  {
                        RenderManager.getInstance().awaitSignal();

                        AudioClipFragment fragment = clickListener.fragment.editorFragment;
                        if (fragment != null && fragment.isActive()) {
                            return;
                        }
                        activity.runOnUiThread(new ShowEditorRunnable(this));
                    }
                }
            }
        }
    }
}
