/*
 * Runs one MediaCodec encoder on its own Looper thread and moves its encoded output into a shared
 * MuxerWrapper. start launches the thread and blocks until run has built the EncoderHandler. After
 * that, callers post work through requestDrain, requestStop or stop, and the work runs in
 * handleMessage on the encoder thread. drain pulls output buffers, registers the track with the
 * muxer on the first format change and waits until every encoder has done so, then writes samples
 * and reports progress. lock guards running, ready and handler across threads, and subclasses
 * supply prepare, which creates codec, and signalEndOfStream.
 */
package com.cydalin.fmglib.multimedia.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.render.RenderManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class BaseEncoder implements Runnable {
    /**
     * Monitor for running, ready and handler, and the one start waits on until the thread is up.
     */
    protected Object lock = new Object();
    protected static final String TAG = "FMGEncoder";

    // for MediaCodec
    protected final static int BUFFER_FLAG_END_OF_STREAM = 4;
    protected final static String MIME_TYPE_AVC = "video/avc";
    protected final static String MIME_TYPE_AAC = "audio/mp4a-latm";

    /**
     * Cleared by stop and by the thread as it exits; the drain and input loops keep going only
     * while it is set.
     */
    protected boolean running;
    /**
     * Set on the encoder thread after the codec is released and read from other threads, so it is
     * volatile.
     */
    protected volatile boolean finished;
    protected boolean ready;
    /**
     * Called on the encoder thread when a stop message completes; start clears it.
     */
    protected EncoderListener stopListener;

    protected MediaCodec codec;
    protected WeakReference<MuxerWrapper> muxerRef;
    protected volatile EncoderHandler handler;
    protected MediaCodec.BufferInfo bufferInfo;
    /**
     * True from the muxer track being added until the muxer reports its last track stopped. It
     * rejects a second format change and any sample written before a track exists.
     */
    protected boolean formatReceived;
    protected int outputTrackIndex;
    /**
     * Time of the last video sample written; getPresentationTimeUs never returns less.
     */
    protected long lastPresentationTimeUs;

    public BaseEncoder(final MuxerWrapper muxer) {
        super();
        // The muxer is held weakly, so drain returns without work once it has been collected.
        if (muxer == null) throw new NullPointerException("muxer is null");
        muxerRef = new WeakReference<MuxerWrapper>(muxer);
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public interface EncoderListener {
        void onFinished(final boolean success);
    }

    public abstract void prepare();

    /**
     * Posts a non-final drain; ignored until the thread is ready.
     */
    public void requestDrain() {
        synchronized (lock) {
            if (!ready) {
                return;
            }
            handler.sendEmptyMessage(1);
        }
    }

    public long getPresentationTimeUs() {
        final long result = System.nanoTime()/1000L;
        // Microseconds from System.nanoTime, clamped from below: with now 1000 and last 1500, 1000
        // + (1500 - 1000) gives 1500.
        return result < lastPresentationTimeUs ? (result + ( lastPresentationTimeUs - result)) : result;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Stops and releases codec, ignoring state errors, then nulls it so later drain calls take the
     * null-codec path.
     */
    protected synchronized void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (final IllegalStateException e) {
            }
            try {
                codec.release();
            } catch (final IllegalStateException e) {
            }
            codec = null;
        }
        // formatReceived is cleared only when onTrackStopped reports this was the last track and
        // the muxer was stopped and released.
        if (formatReceived) {
            final MuxerWrapper muxer = muxerRef != null ? muxerRef.get() : null;
            if ((muxer != null) && (muxer.onTrackStopped())) {
                formatReceived = false;
            }
        }
        System.gc();
        System.runFinalization();
    }

    public void start() {
        synchronized (lock) {
            // A second start while the thread is alive only logs a warning.
            if (running) {
                FmgLog.warn(TAG, "encoder thread already running : " + getClass().getSimpleName());
                return;
            }
            finished = false;
            stopListener = null;
            running = true;
            // With ready false, requestDrain, requestStop and stop do nothing until run publishes
            // the new handler.
            ready = false;
            handler = null;
            new Thread(this, getClass().getSimpleName()).start();
            // wait releases lock so run can publish. An interrupt is logged and the wait repeats,
            // so start returns only once ready is true.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    FmgLog.error(TAG, "start : " + e.toString());
                }
            }
        }
    }

    public void requestStop() {
        synchronized (lock) {
            if (!ready) {
                return;
            }
            // Pending drains are dropped so the final drain-and-release message runs next.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void run() {
        // The Looper must exist before the Handler is built on this thread. ready is published
        // under lock to wake start.
        Looper.prepare();
        final EncoderHandler myHandler = new EncoderHandler(this);
        synchronized (lock) {
            handler = myHandler;
            ready = true;
            lock.notify();
        }
        Looper.loop();
        FmgLog.info(TAG, "encoder thread exiting : " + getClass().getSimpleName());

        // Clears the state so that start can launch a fresh thread, unless a newer start has
        // already taken it over.
        synchronized (lock) {
            if (handler == myHandler) {
                running = false;
                ready = false;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
            }
        }
    }

    /**
     * Unlike requestStop, this ends without a final drain. running is cleared so any drain or
     * input loop exits, then message 3 releases the codec and quits the looper. If the thread is
     * not ready it returns at once and the listener is never called.
     */
    public void stop(EncoderListener stopListener) {
        synchronized (lock) {
            if (!ready) {
                return;
            }
        }
            this.stopListener = stopListener;
            synchronized (lock) {
                running = false;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(3);
                }
            }
    }

    public void drain(final boolean endOfStream) {
        // A null codec means prepare failed, so the recorder is stopped; after stop, running is
        // false and nothing more is drained.
        if (!running || (codec == null)) {
            if (codec == null) {
                final MuxerWrapper muxer = muxerRef.get();
                if (muxer != null) {
                    muxer.getRecorder().stop();
                }
            }
            return;
        }
        final MuxerWrapper muxer = muxerRef.get();
        if (muxer == null) {
            return;
        }
        ByteBuffer[] encoderOutputBuffers = null;
        if (endOfStream) {
            // End of stream is signalled before dequeuing so the loop below can wait for the
            // flagged buffer.
            signalEndOfStream();
        }
        try {
            encoderOutputBuffers = codec.getOutputBuffers();
        } catch (IllegalStateException e) {
            return;
        }
        // The label lets an interrupt during the muxer wait leave the whole loop.
        drainLoop:
        for (; running; ) {
            int encoderStatus = MediaCodec.INFO_TRY_AGAIN_LATER;
            try {
                encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
            } catch (IllegalStateException e) {
                FmgLog.error(TAG, "drainEncoder dequeueOutputBuffer IllegalStateException");
                muxer.getRecorder().stop();
                break;
            }
            // Without end of stream, an empty queue ends this drain. With it, polling continues in
            // 10 ms waits until the flagged buffer arrives or running drops.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    FmgLog.info(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A muxer track takes one format, so a second change is fatal.
                if (formatReceived) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat format = codec.getOutputFormat();
                try {
                    // If the muxer has already started, addTrack throws, the index keeps its old
                    // value, and the flow goes on.
                    outputTrackIndex = muxer.addTrack(format);
                } catch (IllegalStateException e) {

                }
                formatReceived = true;

                try {
                    // onTrackReady returns true only for the call that completes the set and
                    // starts the muxer. Earlier encoders wait on the muxer's monitor, which
                    // onTrackReady notifies, and recheck every 100 ms.
                    if (!muxer.onTrackReady()) {
                        synchronized (muxer) {
                            while (!muxer.isStarted()) {
                                try {
                                    muxer.wait(100);
                                } catch (final InterruptedException e) {
                                    break drainLoop;
                                }
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    muxer.getRecorder().stop();
                    break;
                }
            } else if (encoderStatus < 0) {
                FmgLog.warn(TAG, "unexpected result from encoder.dequeueOutputBuffer : " + encoderStatus);
            } else {
                final ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                // Codec config data is not written as a sample; zeroing size skips the write, but
                // the buffer is still released below.
                if (encodedData == null || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!formatReceived) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Video samples get a synthesized time from getPresentationTimeUs, which
                    // VideoEncoder steps by 40000 µs, and progress then reports the renderer's
                    // offset instead. Audio samples keep the codec's own time.
                    if (this instanceof VideoEncoder) {
                        bufferInfo.presentationTimeUs = getPresentationTimeUs();
                        muxer.writeSampleData(outputTrackIndex, encodedData, bufferInfo);
                        muxer.updateVideoPts(RenderManager.getInstance().getCallback().getOffset(0), false);
                        lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    } else if (this instanceof AudioEncoder) {
                        muxer.writeSampleData(outputTrackIndex, encodedData, bufferInfo);
                        muxer.updateAudioPts(bufferInfo.presentationTimeUs, false);
                    }
                }
                try {
                    // Every dequeued buffer goes back to the codec, written or not, since the
                    // codec reuses its output buffers.
                    codec.releaseOutputBuffer(encoderStatus, false);
                } catch (IllegalStateException e) {
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    final long duration = RenderManager.getInstance().getCallback().getDuration();
                    // The final time is raised to the render callback's duration, or else pushed
                    // one 40000 µs step further: with duration 5000000 and end of stream at
                    // 4960000, it becomes 5000000. The finished flag then tells the recorder which
                    // track ended.
                    if (bufferInfo.presentationTimeUs < duration) {
                        bufferInfo.presentationTimeUs = duration;
                    } else {
                        bufferInfo.presentationTimeUs += 40000;
                    }

                    if (this instanceof VideoEncoder) {
                        muxer.updateVideoPts(bufferInfo.presentationTimeUs, true);
                    } else if (this instanceof AudioEncoder) {
                        muxer.updateAudioPts(bufferInfo.presentationTimeUs, true);
                    }
                    break;
                }
            }
        }
    }

    public abstract void signalEndOfStream();

    /**
     * Built inside run, so it binds to the encoder thread's Looper and every message runs there.
     * Message 1 drains, message 2 drains to end of stream and then releases, and message 3
     * releases without draining. Both stop messages quit the looper, which lets run finish, and
     * then set finished and call stopListener.
     */
    private class EncoderHandler extends Handler {
        private WeakReference<BaseEncoder> encoderRef;

        public EncoderHandler(final BaseEncoder encoder) {
            super();
            encoderRef = new WeakReference<BaseEncoder>(encoder);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(final Message msg) {
            // The encoder is held weakly; once it is gone, messages are ignored.
            final BaseEncoder encoder = encoderRef != null ? encoderRef.get() : null;
            if (encoder == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    encoder.drain(false);
                    break;
                case 2:
                    encoder.drain(true);
                    encoder.releaseCodec();
                    // quit ends the loop only after this message returns, so finished and the
                    // listener are still handled here.
                    Looper.myLooper().quit();
                    encoder.finished = true;
                    if (encoder.stopListener != null) {
                        encoder.stopListener.onFinished(true);
                    }
                    break;
                case 3:
                    encoder.releaseCodec();
                    Looper.myLooper().quit();
                    encoder.finished = true;
                    if (encoder.stopListener != null) {
                        encoder.stopListener.onFinished(true);
                    }
                    break;
            }
        }
    }
}
