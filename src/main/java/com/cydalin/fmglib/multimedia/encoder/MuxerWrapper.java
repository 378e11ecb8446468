/*
 * Combines the video and audio encoders' tracks into one MPEG-4 file through MediaMuxer and relays
 * their progress to a MediaExporter. Callers add at most one encoder of each kind, set the output
 * path, call prepare to create the muxer and prepare the encoders, then call startEncoders. Each
 * encoder thread calls addTrack and onTrackReady on its first output format. The muxer starts once
 * the count of ready tracks equals the count of added encoders, and until then writeSampleData
 * drops samples. The object's own monitor guards muxer state and is what encoders wait on, and a
 * separate lock guards the timestamps.
 */
package com.cydalin.fmglib.multimedia.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.exporter.MediaExporter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 音视频混合模块，合成视频
 */
@TargetApi(18)
public class MuxerWrapper {
    public interface StatusListener {
        /**
         * Each flag is true once that encoder has finished or when it was never added.
         */
        public abstract void onEncoderStatus(final boolean video_done, final boolean audio_done);
    }

    /**
     * Held weakly; once it is collected, progress and finish reports are skipped and getRecorder
     * returns null.
     */
    private WeakReference<MediaExporter> recorderRef;
    private MediaMuxer muxer;       // 多路复用器
    private String outputPath;      // 输出文件
    /**
     * encoderCount is the number of added encoders, and startedCount is onTrackReady calls minus
     * onTrackStopped calls.
     */
    private int encoderCount, startedCount; // 编码数
    private boolean started;           // 是否已启动存取
    private BaseEncoder videoEncoder, audioEncoder;    // 视频编码器，音频编码器
    /**
     * Latest time reported by each track; both go out together in progress updates.
     */
    private long videoPtsUs, audioPtsUs;
    private StatusListener listener;
    /**
     * Guards only the two timestamps and the recorder callbacks, apart from the monitor used for
     * muxer state.
     */
    private Object lock = new Object();

    public MuxerWrapper(final MediaExporter recorder) {
        if (recorder != null) {
            recorderRef = new WeakReference<MediaExporter>(recorder);
        }
    }

    boolean onTrackReady() {//new MediaCodec is added a MediaFormat then return this method.
        synchronized (this) {
            startedCount++;
            // With two encoders, the first call leaves startedCount at 1 and returns false. The
            // second reaches 2, starts muxer and wakes the waiting encoders. With no encoders
            // added, the muxer never starts.
            if ((encoderCount > 0) && (startedCount == encoderCount)) {
                muxer.start();
                started = true;
                notifyAll();
            }
            return started;
        }
    }

    public void startEncoders() {
        if (videoEncoder != null) {
            videoEncoder.start();
        }
        if (audioEncoder != null) {
            audioEncoder.start();
        }
    }

    /**
     * Returns true only for the call that takes the count to zero or below, and that call stops
     * and releases the muxer.
     */
    boolean onTrackStopped() {
        synchronized (this) {
            startedCount--;
            if ((encoderCount > 0) && (startedCount <= 0)) {
                try {
                    muxer.stop();
                } catch (IllegalStateException e) {
                    FmgLog.error("FMGEncoder", "stop : " + e.toString());
                } finally {
                    // release runs even if stop throws.
                    muxer.release();
                }
                started = false;
                return true;
            }
            return false;
        }
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void updateVideoPts(long time, boolean finished) {
        final MediaExporter recorder;
        synchronized (lock) {
            	// The recorder callback below runs on the calling encoder thread while lock is
            	// held.
            	videoPtsUs = time;

            if (recorderRef != null) {
                recorder = recorderRef.get();
            } else {
                recorder = null;
            }

            if (recorder != null) {
                if (finished) {
                    // true marks the video track for onTrackFinished.
                    recorder.onTrackFinished(true);
                }else {
                    recorder.updateProgress(audioPtsUs, videoPtsUs);
                }
            }
        }
    }

    /**
     * Must follow setOutputPath and addEncoder, because encoders added later are never prepared.
     * The MediaMuxer constructor throws IOException for a path it cannot open, while encoder
     * prepare failures only leave that encoder without a codec.
     */
    public void prepare() throws IOException {
        listener = null;
        videoPtsUs = 0;
        audioPtsUs = 0;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (videoEncoder != null) {
            videoEncoder.prepare();
        }
        if (audioEncoder != null) {
            audioEncoder.prepare();
        }
    }

    public MediaExporter getRecorder() {
        return recorderRef != null?recorderRef.get():null;
    }

    public void updateAudioPts(long time, boolean finished) {
        final MediaExporter recorder;
        synchronized (lock) {
                audioPtsUs = time;
                

            if (recorderRef != null) {
                recorder = recorderRef.get();
            } else {
                recorder = null;
            }

            if (recorder != null) {
                if (finished) {
                    // false marks the audio track for onTrackFinished.
                    recorder.onTrackFinished(false);
                }else {
                    recorder.updateProgress(audioPtsUs, videoPtsUs);
                }
            }
        }
    }

    public boolean isStarted() {
        synchronized (this) {
            return started;
        }
    }

    /**
     * Each kind can be added once, and any other encoder type is rejected. encoderCount is
     * recomputed here, so all encoders must be added before any track becomes ready.
     */
    public void addEncoder(BaseEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            if (videoEncoder != null) {
                throw new IllegalArgumentException("video encoder already added.");
            }
            videoEncoder = encoder;
        } else if (encoder instanceof AudioEncoder) {
            if (audioEncoder != null) {
                throw new IllegalArgumentException("video encoder already added.");
            }
            audioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    /**
     * Besides storing listener, this asks each encoder to stop at once without a final drain. Each
     * callback reports its own track done and the other encoder's current finished state, so
     * whichever finishes last reports both true. An encoder whose thread is not ready ignores the
     * stop and never calls back.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
        if (videoEncoder != null) {
            videoEncoder.stop(new BaseEncoder.EncoderListener() {
                @Override
                public void onFinished(boolean success) {
                    if (MuxerWrapper.this.listener != null) {
                        MuxerWrapper.this.listener.onEncoderStatus(true, audioEncoder == null ? true : audioEncoder.isFinished());
                    }
                }
            });
        }
        if (audioEncoder != null) {
            audioEncoder.stop(new BaseEncoder.EncoderListener() {
                @Override
                public void onFinished(boolean success) {
                    if (MuxerWrapper.this.listener != null) {
                        MuxerWrapper.this.listener.onEncoderStatus(videoEncoder == null ? true : videoEncoder.isFinished(), true);
                    }
                }
            });
        }
    }

    /**
     * All tracks must be added before start; once the muxer has started this throws, and drain
     * catches that.
     */
    int addTrack(final MediaFormat format) {
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("muxer already started");
            }
            return muxer.addTrack(format);
        }
    }

    void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final android.media.MediaCodec.BufferInfo bufferInfo) {
        synchronized (this) {
            // Samples that arrive before every track is ready are dropped, not queued.
            if (started) {
                try {
                    muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
                } catch (IllegalStateException e) {
                    FmgLog.error("FMGEncoder", "writeSampleData : " + e.toString());
                }
            }
        }
    }
}
