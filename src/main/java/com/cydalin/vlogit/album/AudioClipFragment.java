/*
 * Edits one audio clip from the timeline: a trim bar sets its start and end, a seek bar its volume
 * and two switches its fades, and each change is written straight into the NLEClip. setClip must
 * run after onCreateView, because it fills the views, snapshots the clip for Cancel and looks up
 * the player fragment that the callbacks from bindListeners drive. The trim bar's first usable
 * layout starts a WaveformExtractor on its own thread. The extractor's progress callbacks draw the
 * shared sample arrays into a bitmap, which is handed to the trim bar on the UI thread. Done,
 * Cancel and Delete all end in dismiss, which removes the player fragment together with this one
 * and seeks the main player back to the stored position.
 */
package com.cydalin.vlogit.album;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.ClipSnapshot;
import com.cydalin.vlogit.editor.panel.AudioTrackFragment;
import com.cydalin.vlogit.editor.panel.BasePanel;
import com.cydalin.vlogit.media.ProgressCallback;
import com.cydalin.vlogit.media.WaveformExtractor;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.util.GeometryUtils;
import com.cydalin.vlogit.view.TrackListView;
import com.cydalin.vlogit.view.TrimTimeBar;

import java.util.Locale;

public class AudioClipFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = AudioClipFragment.class.getSimpleName();
    /**
     * Gates stack-trace printing in the waveform listener and the running-player check in
     * deleteMusic.
     */
    static boolean DEBUG = false;
    /**
     * The first dismiss clears this, so later dismiss calls return at once; isActive reports it.
     */
    private boolean active = true;
    /**
     * Timeline position that the main media player seeks back to when the editor closes; it is set
     * from outside through setPosition.
     */
    private long position;
    private NLEClip clip;
    private MusicPlayerFragment playerFragment;
    /**
     * startTime and endTime begin as the clip's own range in setClip, then follow the trim handles
     * as they move.
     */
    private long startTime;
    private long endTime;
    TrimTimeBar trimBar;
    private SwitchCompat fadeInSwitch;
    private SwitchCompat fadeOutSwitch;
    /**
     * The clip's state as captured when setClip ran; Cancel applies it back to undo every edit
     * made in this editor.
     */
    private ClipSnapshot clipHistory;
    /**
     * Shared by the layout listener, the extraction thread and onDestroy; once it is non-null,
     * later layouts start no new waveform load.
     */
    WaveformExtractor audioDecoder; // decoder instance for audio
    private SeekBar volumeBar;
    private TextView percentText;

    /**
     * Static, so it reaches the fragment only through its explicit field. It fires on every layout
     * of the trim bar, but it starts extraction only while the fragment has no decoder.
     */
    private static class WaveformLayoutListener implements View.OnLayoutChangeListener {

        final AudioClipFragment fragment;
        final String clipPath;
        final int clickColor;
        final int whiteColor;

        WaveformLayoutListener(AudioClipFragment fragment, String clipPath, int clickColor,
                               int whiteColor) {

            this.fragment = fragment;
            this.clipPath = clipPath;
            this.clickColor = clickColor;
            this.whiteColor = whiteColor;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                oldLeft, int oldTop, int oldRight, int oldBottom) {

            int padding = fragment.trimBar.getPaddingLeft()
                    + fragment.trimBar.getPaddingRight();
            // The waveform width is the bar's width inside its horizontal padding, so each sample
            // column maps to one bitmap pixel: a bar laid out 600 wide with 20 padding on each
            // side gives w = 560.
            int w = right - left - padding;
            int h = bottom - top;

            // An existing decoder means extraction has already started. A constructor failure
            // leaves the field null, so the next layout tries again.
            if (null != fragment.audioDecoder) {
                return;
            }

            try {
                fragment.audioDecoder = new WaveformExtractor(clipPath);

            } catch (Exception e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
                return;
            }

            // select the track for decoding.
            int[] tracks = fragment.audioDecoder.getTrackIndices();
            // getTrackIndices must return at least one entry, because an empty array throws
            // ArrayIndexOutOfBoundsException here.
            fragment.audioDecoder.selectTrack(tracks[0]);

            // The decoder's whole duration is the end bound of the extraction.
            long outUs = fragment.audioDecoder.getDuration();

            // allocate bitmap for display waveform.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (null == bitmap) {
                return ;
            }

            // Two arrays of w samples each. The extraction thread fills them and each redraw reads
            // them, which is how the drawing sees partial progress.
            final short[][] samples = { new short[w], new short[w] };
            // Tracks whose getDuration is below 5000000 are drawn once, when extraction completes,
            // instead of step by step.
            boolean shortAudio = fragment.audioDecoder.getDuration() < 5000000L;

            // extract the waveform on a background thread.
            WaveformThread waveformThread = new WaveformThread(this, samples, outUs, w);

            // reverse the bitmap if layout direction is RTL.
            boolean reverse = (fragment.trimBar.getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL);

            // The listener is set before the thread starts, so a short track that is done at once
            // still gets drawn.
            fragment.audioDecoder.setListener(new WaveformCallback(this, shortAudio, samples,
                    bitmap, reverse));
            waveformThread.start();
        }

        /**
         * Runs the blocking extraction off the UI thread and writes into the sample arrays it
         * shares with the callback.
         */
        static class WaveformThread extends Thread {

            final WaveformLayoutListener layoutListener;
            final short[][] samples;
            final long durationMs;
            final int width;

            WaveformThread(WaveformLayoutListener layoutListener, short[][] samples,
                           long durationMs, int width) {

                this.layoutListener = layoutListener;
                this.samples = samples;
                this.durationMs = durationMs;
                this.width = width;
            }

            @Override
            public void run() {
                // Reads the decoder through the fragment field, so it uses whatever decoder that
                // field holds when run begins, and extracts from zero to the given duration into
                // width columns.
                layoutListener.fragment.audioDecoder.extractWaveform(samples, 0L,
                        durationMs, width);
            }
        }

        /**
         * Redraws the whole bitmap from the shared arrays on each accepted callback, then passes
         * it through setBarBackground so the view is updated on the UI thread.
         */
        static class WaveformCallback implements ProgressCallback {

            final WaveformLayoutListener layoutListener;
            final boolean shortAudio;
            final short[][] samples;
            final Bitmap bitmap;
            final boolean reverse;

            /**
             * The last of the 30 progress steps that caused a redraw. Because it starts at 0,
             * nothing is drawn before progress reaches one thirtieth.
             */
            int lastStep;

            WaveformCallback(WaveformLayoutListener layoutListener, boolean shortAudio,
                             short[][] samples, Bitmap bitmap, boolean reverse) {

                this.layoutListener = layoutListener;
                this.shortAudio = shortAudio;
                this.samples = samples;
                this.bitmap = bitmap;
                this.reverse = reverse;
                this.lastStep = 0;
            }

            @Override
            public void onProgress(float progress) {
                String message = "waveform progress=" + progress;

                if (shortAudio) {
                    // no incremental drawing for short audio tracks.
                    return;
                }

                // Progress is cut into 30 steps, and only a change of step redraws. For example,
                // after step 2, a progress of 0.10 gives step 3 and draws, 0.12 is still step 3
                // and is skipped, and 0.14 gives step 4 and draws again.
                int step = (int) (progress * 30);
                if (step == lastStep) {
                    return;
                }

                lastStep = step;

                WaveformExtractor.drawWaveform(samples, bitmap, layoutListener.clickColor,
                        layoutListener.whiteColor, reverse);

                layoutListener.fragment.setBarBackground(layoutListener.fragment.trimBar, bitmap);
            }

            @Override
            public void onStart() {
                // Called when extraction has finished, so the arrays are complete. For short audio
                // this is the only draw, since onProgress returns early and onEnd is empty.
                WaveformExtractor.drawWaveform(samples, bitmap, layoutListener.clickColor,
                        layoutListener.whiteColor, reverse);
                layoutListener.fragment.setBarBackground(layoutListener.fragment.trimBar,
                        bitmap);
            }

            @Override
            public void onEnd() {

            }
        };
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Closes the editor along with the music player fragment. The player must be registered under
     * MusicPlayerFragment.TAG, because it is cast and used without a null check.
     */
    private void dismiss() {
        if (!active) {
            return;
        }

        MainActivity activity = (MainActivity) getActivity();
        Animation closeToast = AnimationUtils.loadAnimation(activity, R.anim.toast_anim_exit);
        Animation closeEdit = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_exit);

        FragmentManager manager = activity.getFragmentManager();
        Fragment player = manager.findFragmentByTag(MusicPlayerFragment.TAG);
        ((MusicPlayerFragment)player).pausePlayback();

        // The exit animations start on both views before one commit removes both fragments
        // together.
        player.getView().startAnimation(closeToast);
        getView().startAnimation(closeEdit);
        manager.beginTransaction().remove(player).remove(this).commit();

        activity.getMediaView().getMediaPlayer().seekTo(position, true);
        active = false;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Loads the clip into the editor, so it needs trimBar, volumeBar, percentText and both
     * switches from onCreateView. The snapshot is taken before any listener can touch the clip, so
     * Cancel restores exactly the values the clip had at this point.
     */
    public void setClip(NLEClip clip) {
        this.clip = clip;

        clipHistory = new ClipSnapshot();
        clipHistory.capture(clip);

        startTime = this.clip.getStartTime();
        endTime = this.clip.getEndTime();

        // The bar spans the whole source file, and its handles sit at the clip's current start and
        // end within it.
        trimBar.setDuration(this.clip.getSourceDuration());
        trimBar.setTimeRange(startTime, endTime);

        loadWaveform(clip.getPath());

        // clamp the volume between min and max.
        int volume = GeometryUtils.clamp(this.clip.getVolume(), 0, volumeBar.getMax());

        // sync the ui with clip properties.
        volumeBar.setProgress(volume);
        // Shows the clamped volume padded to three characters, so 80 prints as " 80%" and 100 as
        // "100%".
        percentText.setText(
                String.format(Locale.getDefault(), "%3d%%", volume));

        // The switch states are set before their listeners are attached, so this initial sync does
        // not write back into the clip.
        fadeInSwitch.setChecked(this.clip.isFadeIn());
        fadeOutSwitch.setChecked(this.clip.isFadeOut());

        fadeInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AudioClipFragment.this.clip.setFadeIn(isChecked);
            }
        });

        fadeOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AudioClipFragment.this.clip.setFadeOut(isChecked);
            }
        });


        // Stored for the trim bar callbacks in bindListeners, which call it without a null check.
        playerFragment = (MusicPlayerFragment) getActivity().getFragmentManager()
                .findFragmentByTag(MusicPlayerFragment.TAG);
    }

    /**
     * Decoding waits for the trim bar's layout, because the bitmap and sample arrays are sized
     * from the bar's laid-out width and height.
     */
    private void loadWaveform(String clipPath) {
        Resources res = getResources();

        final int clickColor = res.getColor(R.color.layoutCancelBgClick);
        final int whiteColor = res.getColor(R.color.mainColorWhite);

        trimBar.addOnLayoutChangeListener(new WaveformLayoutListener(this, clipPath, clickColor,
                whiteColor));
    }

    /**
     * Can be called from the extraction callbacks; runOnUiThread makes the view update happen on
     * the main thread. A detached fragment has no activity, so in that case the update is dropped.
     */
    final void setBarBackground(final TrimTimeBar trimBar, final Bitmap bitmap) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trimBar.setBarBackgroundBitmap(bitmap);
            }
        });
    }

    /**
     * Its callbacks use clip and playerFragment, which setClip assigns, so setClip must have run
     * before the user can touch either bar.
     */
    public void bindListeners() {
        trimBar.setOnTrimTimeBarChangeListener(new TrimTimeBar.OnTrimTimeBarChangeListener() {
                    // Records whether playback was running when a handle was grabbed, so releasing
                    // the handle resumes only playback that the press paused.
                    private boolean wasPlaying;

                    @Override
                    public void onRangeChanged(TrimTimeBar v, int handleMask, long startMs,
                                               long stopMs) {
                        // bit 1: start handle moved
                        if (0 != (handleMask & 1)) {
                            // Both bits can be set in one call. Each moved edge is stored here and
                            // also sent to the player as its preview range.
                            startTime = startMs;
                            playerFragment.setClipStart(startMs);
                        }
                        // bit 2: stop handle moved
                        if (0 != (handleMask & 2)) {
                            endTime = stopMs;
                            playerFragment.setClipEnd(stopMs);
                        }
                    }

                    @Override
                    public void onHandlePressed(TrimTimeBar v, int handle) {
                        wasPlaying = playerFragment.isPlaying();
                        playerFragment.pausePlayback();
                    }

                    @Override
                    public void onHandleReleased(TrimTimeBar v, int handle) {
                        if (wasPlaying) {
                            playerFragment.startPlayback();
                        }
                    }

        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar fraction is shown scaled to 200: progress 50 of a max of 100 gives
                // 0.5 and prints "100%".
                float percent = progress / (float) seekBar.getMax();
                percentText.setText(
                        String.format(Locale.getDefault(), "%3d%%",
                                Math.round(percent * 200)));

                // The clip stores the raw progress, not the shown percentage; onStopTrackingTouch
                // writes the final value once more.
                AudioClipFragment.this.clip.setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                AudioClipFragment.this.clip.setVolume(progress);
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.delete_music:
                deleteMusic();
                break;
            case R.id.cancel:
                // Cancel copies the snapshot back into the clip before closing; the null check
                // covers a cancel made before setClip ran.
                if (clipHistory != null) {
                    clipHistory.apply(clip);
                }
                dismiss();
                break;
            case R.id.done:
                // Done keeps the edits and redraws the clip's timeline row. The child index is the
                // clip's level minus the first visible position: level 5 with first visible 3
                // redraws child 2.
                dismiss();
                BasePanel editor = getEditor();
                if (editor != null) {
                    TrackListView tlv = (TrackListView) editor.findViewById(R.id.timeline);
                    tlv.invalidateChildAt(clip.getLevel() - tlv.getFirstVisiblePosition());
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only caches the views and routes the three buttons to onClick; setClip fills in the data
        // later.
        View view = inflater.inflate(R.layout.fragment_audio_clip, container, false);

        trimBar = (TrimTimeBar) view.findViewById(R.id.trim);
        volumeBar = (SeekBar) view.findViewById(R.id.volume);
        percentText = (TextView) view.findViewById(R.id.percent);
        fadeInSwitch = (SwitchCompat) view.findViewById(R.id.fade_in);
        fadeOutSwitch = (SwitchCompat) view.findViewById(R.id.fade_out);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.audio);

        view.findViewById(R.id.delete_music).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.done).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // The extraction thread may still be using the decoder, so it is cancelled before it is
        // released.
        if (audioDecoder != null) {
            audioDecoder.cancel();
            audioDecoder.release();
        }

        // The listeners are cleared so that the bars stop calling into this fragment once it is
        // destroyed.
        trimBar.setOnTrimTimeBarChangeListener(null);
        volumeBar.setOnSeekBarChangeListener(null);

        super.onDestroy();
    }

    /**
     * Returns the stage's current editor cast to AudioTrackFragment, or null when the fragment has
     * no activity.
     */
    private AudioTrackFragment getEditor() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return null;
        }
        return (AudioTrackFragment) activity.getStageController().getCurrentEditor();
    }

    /**
     * Removes the clip through the current audio track editor and then closes. With DEBUG on, it
     * first throws if the main player is running.
     */
    public void deleteMusic() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (DEBUG) {
            PlaybackController player = activity.getMediaPlayer();
            if (player != null && player.isRunning()) {
                throw new IllegalStateException("player should be in paused state");
            }
        }

        getEditor().removeClip(clip);
        dismiss();
    }
}
