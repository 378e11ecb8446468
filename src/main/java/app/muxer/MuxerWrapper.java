/*
 * Puts a BaseMuxer behind one background write queue, so producers on other threads can hand in
 * samples while the muxer is started and fed from a single worker thread. The worker's readiness
 * check waits until all expected tracks are registered or ended, then starts the muxer and opens
 * startLatch. writeSampleData blocks on that latch. When a video track is set and two or more
 * tracks are expected, it also holds other tracks back until the first video sample has been
 * queued. Muxer events arrive through an internal listener and are passed on to every registered
 * listener, and any error also stops the queue.
 */
package app.muxer;

import android.annotation.TargetApi;
import android.os.Build;

import com.cydalin.common.tasks.QueueWorker;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MuxerWrapper<MediaFormat, ContainerFormat, BufferInfo> {
    private final BaseMuxer<MediaFormat, ContainerFormat, BufferInfo> muxer;
    /**
     * Created by setVideoTrack and counted down once, when the first video sample is queued;
     * samples for other tracks wait on it.
     */
    private volatile CountDownLatch videoLatch;
    private final CountDownLatch startLatch;
    private final QueueWorker<BaseMuxer.SampleData<BufferInfo>> writeQueue;
    /**
     * True once a video sample has been queued. It starts true when fewer than two tracks are
     * expected, so no gating applies.
     */
    private volatile boolean videoSampleQueued;
    private int videoTrack = -1;
    /**
     * Counted down once per added or ended track. The worker waits on it in 100 ms slices until
     * the muxer can start.
     */
    private final CountDownLatch tracksLatch;
    private final List<BaseMuxer.Listener> listeners = new CopyOnWriteArrayList<BaseMuxer.Listener>();

    private final BaseMuxer.Listener internalListener = new BaseMuxer.Listener() {
        @Override
        public void onStarted(BaseMuxer muxer) {
            notifyStarted();
        }

        @Override
        public void onFirstSampleWritten(BaseMuxer muxer) {
            notifyFirstSampleWritten();
        }

        @Override
        public void onError(BaseMuxer muxer, Exception error) {
            // The queue is stopped on every error, including the null error that marks a normal
            // stop. The waiting loops here poll isRunning() and give up once it is false.
            writeQueue.stop();
            notifyError(error);
        }
    };

    /**
     * The worker is started last, once the listener and latches exist, because its isReady reads
     * them.
     */
    public MuxerWrapper(BaseMuxer muxer, int maxQueueSize) {
        this.muxer = muxer;
        this.muxer.setListener(internalListener);
        this.startLatch = new CountDownLatch(1);
        this.videoSampleQueued = muxer.getTrackCount() < 2;
        this.tracksLatch = new CountDownLatch(muxer.getTrackCount());
        writeQueue = new QueueWorker<BaseMuxer.SampleData<BufferInfo>>("DefaultMuxer",
                new LinkedBlockingQueue<BaseMuxer.SampleData<BufferInfo>>(maxQueueSize)) {
            @Override
            protected boolean process(BaseMuxer.SampleData<BufferInfo> sample) {
                String tag = "work queue size: " + writeQueue.pendingCount();
                // Each dequeued sample is written here, on the worker thread rather than the
                // producer's.
                MuxerWrapper.this.muxer.writeSample(sample.track, sample.buffer, sample.info);
                return true;
            }

            @Override
            protected boolean isReady() {
                // Blocks the worker until the muxer's track set is complete, waking every 100 ms
                // to check whether the queue was stopped. It then starts the muxer, which does
                // nothing if already started, and releases producers waiting on startLatch.
                if (!super.isReady()) {
                    return false;
                }
                while (!muxer.canStart()) {
                    try {
                        tracksLatch.await(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException _e) {
                        // ignore
                    }
                    if (!isRunning()) {
                        return false;
                    }
                }
                MuxerWrapper.this.muxer.start();
                startLatch.countDown();
                return isRunning();
            }
        };
        writeQueue.start();
    }

    private void notifyFirstSampleWritten() {
        if (listeners != null) {
            for (BaseMuxer.Listener listener : listeners) {
                listener.onFirstSampleWritten(muxer);
            }
        }
    }

    private void notifyStarted() {
        if (listeners != null) {
            for (BaseMuxer.Listener listener : listeners) {
                listener.onStarted(muxer);
            }
        }
    }

    /**
     * Only while the track set is incomplete, this declares one expected track that will never be
     * added. It counts that track toward the start condition and the tracks latch.
     */
    public void endTrack() {
        if (!muxer.allTracksAdded()) {
            muxer.onTrackEnded();
            tracksLatch.countDown();
        }
    }

    /**
     * The listener hears of the muxer's start, its first sample, and its stop (onError with a null
     * error) or failure.
     */
    public void addListener(BaseMuxer.Listener listener) {
        listeners.add(listener);
    }

    public void stop() {
        writeQueue.stop();
        if (muxer.isStarted()) {
            muxer.stop();
        }
    }

    /**
     * Throws if the muxer has already started. Each successful add counts down the tracks latch.
     */
    public int addTrack(final MediaFormat format) {
        final int track = muxer.registerTrack(format);
        String tag = "add track: " + track + ", format: " + format;
        tracksLatch.countDown();
        return track;
    }

    /**
     * Negative hints are ignored here, so AndroidMuxer's clamping to 0 is never reached through
     * this path.
     */
    public void setOrientationHint(int hint) {
        if (hint < 0) {
            return;
        }
        muxer.setOrientationHint(hint);
    }

    /**
     * Runs on the write queue's worker thread rather than the caller's, and is ignored if the
     * muxer has not started.
     */
    public void markTrackFinished(final int track) {
        writeQueue.post(new Runnable() {
            @Override
            public void run() {
                if (!muxer.isStarted()) {
                    return;
                }
                muxer.onTrackFinished(track);
            }
        });
    }

    /**
     * The latch is created only on the first call; later calls only change which track index
     * counts as video.
     */
    public void setVideoTrack(int track) {
        if (videoLatch == null) {
            videoLatch = new CountDownLatch(1);
        }
        videoTrack = track;
    }

    /**
     * Blocks the producer until the muxer starts, and returns without queueing if the queue stops
     * first. Example: with two tracks and video track 0, an audio sample on track 1 that arrives
     * first waits in 50 ms slices on videoLatch until a track 0 sample is queued. After that,
     * every sample goes straight to the queue.
     */
    public void writeSampleData(int track, ByteBuffer buffer, BufferInfo info, long timeStampUs) {
        String tag = track + ", videoTrack: " + videoTrack + " writeSampleData queue size: " + writeQueue.pendingCount();
        while (!muxer.isStarted()) {
            if (!writeQueue.isRunning()) {
                return;
            }
            try {
                startLatch.await(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException _e) {
                // ignore
            }
        }
        // No gating applies when no video track is set, fewer than two tracks are expected, or a
        // video sample is already queued.
        if (videoTrack < 0 || muxer.getTrackCount() < 2 || videoSampleQueued) {
            writeQueue.enqueue(new BaseMuxer.SampleData<BufferInfo>(track, buffer, info, timeStampUs));
            return;
        }
        if (videoTrack == track) {
            writeQueue.enqueue(new BaseMuxer.SampleData<BufferInfo>(track, buffer, info, timeStampUs));
            videoSampleQueued = true;
            videoLatch.countDown();
        } else {
            while (!videoSampleQueued) {
                if (!writeQueue.isRunning()) {
                    return;
                }
                try {
                    videoLatch.await(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            writeQueue.enqueue(new BaseMuxer.SampleData<BufferInfo>(track, buffer, info, timeStampUs));
        }
    }

    public String getName() {
        return muxer.getName();
    }

    private void notifyError(Exception error) {
        if (listeners != null) {
            for (BaseMuxer.Listener listener : listeners) {
                listener.onError(muxer, error);
            }
        }
    }
}
