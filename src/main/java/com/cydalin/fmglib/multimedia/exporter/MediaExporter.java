/*
 * Drives an export through a MuxerWrapper that holds one video and one audio encoder, and reports
 * state changes to an ExportListener. Encoder code calls updateProgress and onTrackFinished. These
 * methods and the control methods post integer codes to a Handler, which calls the listener on the
 * creating thread's looper, or on the main looper if that thread has none. start() needs a path
 * from setOutputPath and resets the per-run flags before preparing the muxer. The muxer and
 * encoders are created once and reused by later runs.
 */
package com.cydalin.fmglib.multimedia.exporter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.multimedia.encoder.AudioEncoder;
import com.cydalin.fmglib.multimedia.encoder.MuxerWrapper;
import com.cydalin.fmglib.multimedia.encoder.VideoEncoder;
import com.cydalin.fmglib.render.RenderManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MediaExporter {
    private MuxerWrapper encoder;

    private String outputPath;
    private VideoEncoder videoTrack;
    private AudioEncoder audioTrack;

    /**
     * Default export size, applied to the video encoder on each start().
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;

    private boolean paused;
    private boolean stopped;
    private boolean videoDone, audioDone;

    /**
     * The handler reads this when it handles code 2, so the listener sees the newest value rather
     * than the one current when the message was posted.
     */
    private int lastProgress;

    private ExportHandler handler;
    private ExportListener listener;

    public interface ExportListener {
        void onProgress(MediaExporter exporter, int progress);

        void onPaused(MediaExporter exporter);

        void onResumed(MediaExporter exporter);

        void onStopped(MediaExporter exporter);

        void onCompleted(MediaExporter exporter);
    }

    public MediaExporter() {
        // Callbacks go to the caller's looper when it has one, or else to the main looper. With
        // neither, no messages are posted.
        Looper loop = Looper.myLooper();
        if (loop != null) {
            handler = new ExportHandler(this, loop);
        } else {
            loop = Looper.getMainLooper();
            if (loop != null) {
                handler = new ExportHandler(this, loop);
            } else {
                handler = null;
            }
        }
    }

    /**
     * Stops the encoders without draining, which releases their codecs and the muxer, and posts
     * onStopped at most once per run; start() clears the flag again.
     */
    public void stop() {
        if (handler != null && !stopped) {
            stopped = true;
            if (encoder != null) {
                // Clears any status listener installed by resume().
                encoder.setListener(null);
            }
            handler.sendEmptyMessage(4);
        }
    }

    public void pause() {
        if (encoder != null) {
            // Clears paused, calls startEncoders on the muxer and posts code 1, which reaches
            // onPaused.
            paused = false;
            encoder.startEncoders();
            if (handler != null) {
                Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            }
        }
    }

    public void resume() {
        if (encoder != null && !paused) {
            paused = true;
            // The listener posts code 5, which reaches onResumed, only when a callback reports
            // both encoders ready.
            encoder.setListener(new MuxerWrapper.StatusListener() {
                @Override
                public void onEncoderStatus(boolean videoReady, boolean audioReady) {
                    if (videoReady&&audioReady)handler.sendEmptyMessage(5);
                }
            });
        }
    }

    public void start() throws IOException {
        if (TextUtils.isEmpty(outputPath))
            throw new RuntimeException("outputFile is empty!!!");
        RenderManager.getInstance().setMediaExporter(this);
        // The muxer and both encoders are built on the first start only, so addEncoder runs once
        // per encoder. Later starts only update the path and the video size.
        if (encoder == null)
            encoder = new MuxerWrapper(this);
        encoder.setOutputPath(outputPath);
        if (videoTrack == null) {
            videoTrack = new VideoEncoder(encoder);
            encoder.addEncoder(videoTrack);
        }
        videoTrack.setSize(videoWidth, videoHeight);
        if (audioTrack == null) {
            audioTrack = new AudioEncoder(encoder);
            encoder.addEncoder(audioTrack);
        }
        // State is reset before prepare so callbacks from the new run see clean flags.
        // lastProgress of -1 makes the first computed value, even 0, get posted.
        paused = false;
        stopped = false;
        lastProgress = -1;
        videoDone = audioDone = false;
        encoder.prepare();
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public VideoEncoder getVideoTrack() {
        return videoTrack;
    }

    public AudioEncoder getAudioTrack() {
        return audioTrack;
    }

    /**
     * Turns a position and an upper limit into a percentage of the render duration, rounding half
     * up. A value above the duration or below zero counts as the full duration, and the result is
     * capped at max. For duration 10000, now 2500 and max 5000 it gives 25. With now 7000 it is
     * capped at 50. A message is posted only when the percentage changes.
     */
    public void updateProgress(long now, long max) {
        MediaSource render = RenderManager.getInstance().getCallback();
        if (render != null && handler != null) {
            long duration = render.getDuration();
            float curProgress = now > duration || now < 0 ? duration : now;
            float maxProgress = max > duration || max < 0 ? duration : max;
            float fProgress = curProgress / duration;
            float maxFProgress = maxProgress / duration;
            int progress = fProgress > maxFProgress ? (int) (maxFProgress * 100.0f + 0.5f): (int)(fProgress*100+0.5f);
            if (lastProgress != progress) {
                lastProgress = progress;
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Completion is posted only after both the video and the audio side have reported finishing.
     * start() clears both flags.
     */
    public void onTrackFinished(boolean isVideo) {
        if (isVideo)
            videoDone = true;
        else
            audioDone = true;
        if (videoDone && audioDone && handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    private final class ExportHandler extends Handler {
        private WeakReference<MediaExporter> exporterRef;

        public ExportHandler(MediaExporter exporter, Looper loop) {
            super(loop);
            exporterRef = new WeakReference<MediaExporter>(exporter);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the weakly held exporter has been collected, the message is dropped.
            MediaExporter exporter = exporterRef != null ? exporterRef.get() : null;
            if (exporter == null)
                return;
            // 1: paused, 2: progress, 3: completed, 4: stopped, 5: resumed
            switch (msg.what) {
                case 1:
                    if (exporter.listener != null)
                        exporter.listener.onPaused(exporter);
                    break;
                case 2:
                    if (exporter.listener != null)
                        exporter.listener.onProgress(exporter, exporter.lastProgress);
                    break;
                case 5:
                    // Codes 5, 4 and 3 clear paused on the handler thread before calling the
                    // listener.
                    paused = false;
                    if (exporter.listener != null)
                        exporter.listener.onResumed(exporter);
                    break;
                case 4:
                    paused = false;
                    if (exporter.listener != null)
                        exporter.listener.onStopped(exporter);
                    break;
                case 3:
                    paused = false;
                    if (exporter.listener != null)
                        exporter.listener.onCompleted(exporter);
                    break;
            }
        }
    }
}
