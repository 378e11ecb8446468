/*
 * Holds the shared lifecycle of a muxer that expects a fixed number of tracks. Tracks are
 * registered before start, and start is allowed only once every expected track has been either
 * registered or declared ended. Samples are written only while started, and when every registered
 * track reports it has drained, the muxer stops and releases itself. Subclasses supply the
 * platform calls, and outcomes reach a single Listener; a normal stop is reported as onError with
 * a null error. The counters are atomic and the started flag volatile because registration, writes
 * and track ending can come from different threads.
 */
package app.muxer;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseMuxer<MediaFormat, ContainerFormat, BufferInfo> {

    /**
     * Counts registerTrack calls. It is compared with trackCount to decide whether muxing can
     * begin, and with drainedTracks to decide when to stop.
     */
    private final AtomicInteger addedTracks = new AtomicInteger(0);
    /**
     * Counts tracks the caller declared will never be added; canStart counts them toward the
     * expected total.
     */
    private final AtomicInteger endedTracks = new AtomicInteger(0);
    private volatile boolean started = false;
    private volatile boolean sampleWritten = false;
    private AtomicInteger drainedTracks = new AtomicInteger(0);
    protected final String name;
    private final int trackCount;
    private final SparseArray<MediaFormat> formats;
    /**
     * Holds the last presentation time written for each track index, filled in after each
     * successful write.
     */
    private final SparseArray<Long> timestamps;
    private Listener listener;

    public BaseMuxer(int countOfTracks, String name, ContainerFormat format) {
        // A positive count is required so the completion checks in canStart and allTracksAdded
        // compare against a real number of tracks.
        if (countOfTracks <= 0) {
            throw new IllegalArgumentException("countOfTracks must be positive.");
        }
        this.name = name;
        this.trackCount = countOfTracks;
        this.formats = new SparseArray<MediaFormat>(countOfTracks);
        this.timestamps = new SparseArray<Long>(countOfTracks);
    }

    protected abstract void releaseMuxer();

    protected abstract void startMuxer();

    /**
     * The finally block releases the platform muxer even when stopping it throws. started is
     * cleared only after both calls return normally.
     */
    private void stopAndRelease() {
        try {
            stopMuxer();
        } finally {
            releaseMuxer();
        }
        started = false;
    }

    protected abstract void stopMuxer();

    protected abstract int addTrack(MediaFormat format);

    public abstract void setOrientationHint(int degrees);

    protected abstract void
    writeSampleData(int track, ByteBuffer buffer, BufferInfo info);

    private void notifyFirstSampleWritten() {
        if (listener != null) {
            listener.onFirstSampleWritten(this);
        }
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    /**
     * Registration must happen before start. The index returned by the subclass is the key for the
     * stored format, and a third or later registration only prints a warning rather than failing.
     */
    public int registerTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer has already been started!");
        }
        int ret = addTrack(format);
        this.formats.put(ret, format);
        if (addedTracks.incrementAndGet() > 2) {
            System.err.println("More than 2 tracks have been added!");
        }
        return ret;
    }

    /**
     * Failures are reported through the listener instead of thrown. A write before start is
     * refused, and if the track set is incomplete or the platform write throws, the muxer is first
     * stopped and released. After a successful write the timestamp is stored for the track, and
     * the first success fires onFirstSampleWritten exactly once.
     */
    public void writeSample(int track, ByteBuffer buffer, BufferInfo info) {
        if (!isStarted()) {
            notifyError(new IllegalStateException("Muxer has not been started!"));
            return;
        }
        if (!canStart()) {
            try {
                stopAndRelease();
            } catch (Exception e) {
                System.err.println(e);
            }
            notifyError(new IllegalStateException("Not all tracked have been added!"));
            return;
        }
        try {
            writeSampleData(track, buffer, info);
        } catch (Exception e) {
            try {
                stopAndRelease();
            } catch (Exception e1) {
                System.err.println(e1);
            }
            notifyError(e);
            return;
        }
        long timestamp = getPresentationTime(info);
        this.timestamps.put(track, timestamp);
        if (!sampleWritten) {
            sampleWritten = true;
            notifyFirstSampleWritten();
        }
    }

    protected abstract long getPresentationTime(BufferInfo info);

    public boolean allTracksAdded() {
        return addedTracks.get() == trackCount;
    }

    /**
     * Drained is compared with added, not with trackCount, so ended tracks that were never added
     * need not drain. For example, with 2 expected, 1 added and 1 ended, a single onTrackFinished
     * call is enough.
     */
    public boolean allTracksDrained() {
        return addedTracks.get() == drainedTracks.get();
    }

    /**
     * Example: with trackCount 2, one added track and one ended track give 1 + 1 == 2, so start is
     * permitted.
     */
    public boolean canStart() {
        return allTracksAdded() || (addedTracks.get() + endedTracks.get() == trackCount);
    }

    public boolean isStarted() {
        return this.started;
    }

    protected void markDrained() {
        drainedTracks.incrementAndGet();
    }

    public void onTrackEnded() {
        endedTracks.incrementAndGet();
    }

    /**
     * Repeat calls return at once. An IllegalStateException from the platform start goes to the
     * listener and leaves started false, but starting with an incomplete track set throws to the
     * caller.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        if (canStart()) {
            try {
                startMuxer();
                started = true;
                notifyStarted();
            } catch (IllegalStateException e) {
                notifyError(e);
            }
        } else {
            throw new IllegalStateException("The number of tracks is " +
                    addedTracks + ", while the expected is " + trackCount);
        }
    }

    /**
     * Does nothing unless started. A clean stop is signalled as onError with a null error; a
     * failure passes the exception instead.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        try {
            stopAndRelease();
            notifyError(null);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    public final int getTrackCount() {
        return trackCount;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyError(Exception error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    /**
     * Each call counts one drained track. The call that brings the drained count up to the added
     * count stops the muxer.
     */
    public void onTrackFinished(int track) {
        markDrained();
        if (allTracksDrained()) {
            stop();
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * Holds one sample's track, buffer and info while it waits in a write queue.
     */
    static class SampleData<BufferInfo> {
        public final int track;
        public final ByteBuffer buffer;
        public final BufferInfo info;

        SampleData(int track, ByteBuffer buffer, BufferInfo info, long timeStampUs) {
            this.track = track;
            this.buffer = buffer;
            this.info = info;
        }
    }

    /**
     * Only one listener is held, the one last passed to setListener.
     */
    public interface Listener {
        void onFirstSampleWritten(BaseMuxer muxer);

        void onError(BaseMuxer muxer, Exception error);

        void onStarted(BaseMuxer muxer);
    }

}
