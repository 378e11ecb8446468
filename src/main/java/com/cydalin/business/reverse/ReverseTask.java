/*
 * Reverses a media track window by window on its own thread: subclasses supply decoding, rendering
 * and waiting, and this base class drives them in order. After prepareContext and initWindow size
 * a window of frameCount frames ending at endTrimUs, each pass prefetches frame pts into
 * frameWindow, calls seekAndDecode and renderFrame, reports progress, then calls advanceWindow
 * until reachedEnd holds. The running flag, cleared by stop, is checked between steps, so a stop
 * ends the run as a SampleException. Listener callbacks are posted to the main looper, and
 * errorReported lets only the first of notifyError or notifyComplete post its callback.
 */
package com.cydalin.business.reverse;

import android.media.MediaExtractor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import app.media.decoder.MediaDecoder;
import app.media.decoder.TrackInfo;
import app.media.error.DecoderException;
import app.media.error.MediaException;
import app.media.error.SampleException;
import app.media.error.TrackException;
import app.muxer.MuxerWrapper;
import app.opengl.GlException;
import com.cydalin.common.log.LogManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Frame is the per-frame record kept in frameWindow and returned by decodeFrameAt; info supplies
 * frame rate, duration and first and last frame times, and must be non-null by the time initWindow
 * runs.
 */
public abstract class ReverseTask<Frame extends FrameInfo, Info extends TrackInfo> {

    // 30 MB
    private static final long REQUIRE_STORAGE = 31457280L;

    protected final String name;

    protected final MuxerWrapper muxer;

    /**
     * Set once from getFrameCount in initWindow and used as the target window size in every
     * prefetch.
     */
    protected int frameCount; // frame count to reverse
    protected MediaDecoder frameSource;
    /**
     * Truncated 1e6 / frameRate: 30 fps gives 33333 us, 29.97 fps gives 33366 us.
     */
    protected long frameIntervalUs; // interval time in us
    protected long beginTrimUs; // begin trim in us
    protected long endTrimUs; // end trim in us
    protected int muxerTrack;

    protected FrameWindow<Frame> frameWindow;

    /**
     * Baseline subtracted from the current frame's reversePts in updateProgress; this class never
     * assigns it beyond the -1 default.
     */
    protected long startTimeUs = -1; // start time in us

    /**
     * Volatile because start and stop write it on the caller's thread while checkRunning reads it
     * on ReverseThread.
     */
    private volatile boolean running = false;
    /**
     * Set by whichever of notifyError or notifyComplete posts first, after which neither posts
     * again; it is never cleared.
     */
    private boolean errorReported = false;

    protected Info info;

    /**
     * Bound to the main looper, so every listener callback runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ReverseListener listener;
    private ReverseThread thread;

    /**
     * beginUs must be non-negative and a positive endUs must lie after it; a non-positive endUs is
     * not checked against beginUs.
     */
    public ReverseTask(String name, long beginUs, long endUs, MuxerWrapper muxer) {
        if (beginUs < 0) {
            throw new IllegalArgumentException("invalid beginTrimUs: " + beginUs);
        } else if (endUs > 0 && endUs <= beginUs) {
            throw new IllegalArgumentException("invalid endTrimUs: " + endUs);
        }
        this.beginTrimUs = beginUs;
        this.endTrimUs = endUs;
        this.name = name;
        this.muxer = muxer;
    }

    private void expandWindow() {
        // beginTrimUs is the limit handed to expandTo.
        frameWindow.expandTo(beginTrimUs);
        LogManager.debug("Reverse", "expand window " + frameWindow);
    }

    private long getWindowStart() {
        // Yields the later of beginTrimUs and the track's first frame time, e.g. 500000 and 33333
        // give 500000.
        return beginTrimUs > info.beginFrameTimeUs ? beginTrimUs : info.beginFrameTimeUs;
    }

    private final void initWindow() {
        frameIntervalUs = (long) (1E6 / info.frameRate);
        frameCount = getFrameCount();
        // A negative endTrimUs means up to the last frame, and later values are clamped to it.
        if (endTrimUs < 0 || endTrimUs > info.endFrameTimeUs) {
            endTrimUs = info.endFrameTimeUs;
        }

        // The window spans 25 intervals beyond frameCount: frameCount 30 at 33333 us gives 55 ×
        // 33333 = 1833315 us, so an end of 10000000 us starts it at 8166685.
        final int expand = 25;
        long windowDuration = (frameCount + expand) * frameIntervalUs;
        long windowStart = endTrimUs - windowDuration;
        // Near the trim start the window is clipped to beginTrimUs and may hold fewer than
        // frameCount frames.
        if (windowStart < beginTrimUs) {
            windowStart = beginTrimUs;
        }
        frameWindow = new FrameWindow<>(frameCount, windowStart, endTrimUs, windowDuration);
    }

    /**
     * Check prefetched frame window is filled.
     *
     * @return True if fill, else false
     */
    private boolean isWindowFilled() {
        return frameWindow.isFilled(getWindowStart());
    }

    /**
     * Check frame source is reach end, it distinguish easily to reach end of MediaExtractor
     */
    private boolean reachedEnd() throws MediaException {
        return frameWindow.reachedEnd(getWindowStart());
    }

    /**
     * Pre-fetch information of video frames to achieve backward
     */
    private void prefetchFrameInfo() throws MediaException {
        // Each pass starts from an empty window before decoding.
        frameWindow.reset();
        // expand the window while frames are missing
        boolean prefetched = tryPrefetchFrameInfo();
        // Expansion repeats only while the window is short of frameCount and the previous attempt
        // reported the window filled; a false result ends the loop.
        while (frameWindow.size() < frameCount && prefetched) {
            expandWindow();
            prefetched = tryPrefetchFrameInfo();
        }

        checkRunning("tryPrefetchFrameInfo done");

        // If expansion could not reach frameCount, fillTo is given the window start before sorting
        // and trimming.
        if (frameWindow.size() < frameCount) {
            frameWindow.fillTo(getWindowStart());
        }

        frameWindow.sort(true);
        checkRunning("sortPrefetchFrames done");

        frameWindow.trim(frameCount);
        frameWindow.finish();
    }

    /**
     * Advance window from current. It depends on current frame.
     */
    private void advanceWindow() {
        frameWindow.advance(beginTrimUs);
    }

    /**
     * Pre-fetch information of video frames to achieve backward
     *
     * @return Result of {@link #isWindowFilled()} after prefetching
     */
    private boolean tryPrefetchFrameInfo() throws SampleException {
        // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before windowStart, so samples
        // between that sync and windowStart are decoded and added too.
        frameSource.seekExtractor(frameWindow.windowStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // before|== s ... await frames ... e ==|after
        long pts = frameSource.getCurrentTime();
        // Records where decoding actually begins, which can be earlier than windowStart.
        frameWindow.setSyncPts(pts);

        // Stops once a sample passes the window end, the extractor reports a negative time, or
        // advanceExtractor returns false.
        while (pts >= 0 && pts <= frameWindow.end) {
            // Checked per sample so a stop aborts a long prefetch without decoding the whole
            // window.
            checkRunning("tryPrefetchFrameInfo loop util" + pts);
            Frame frameInfo = decodeFrameAt(pts);
            frameWindow.add(frameInfo);
            // step to next sample using MediaExtractor
            if (frameSource.advanceExtractor()) {
                pts = frameSource.getCurrentTime();
            } else {
                break; // EOF
            }
        }
        return isWindowFilled();
    }

    /**
     * Update playback progress
     */
    private void updateProgress() throws MediaException {
        // Multiplies by 100 in long arithmetic before the double division; reversePts 2500000,
        // startTimeUs 0 and a 10000000 us trim range give 25.
        double percent = (double) ((frameWindow.current.reversePts - startTimeUs) * 100L)
                / (double) (endTrimUs - beginTrimUs);
        int progress = (int) percent;
        // A value outside 0..100 throws, which ends the run through notifyError.
        if (progress < 0 || progress > 100) {
            throw new MediaException("Invalid progress: " + progress);
        }
        notifyProgress(progress);
    }

    /**
     * Decode the specified frame. Render to surface or OpenGL
     *
     * @param pts pts
     * @return frame with extra information
     */
    protected abstract Frame decodeFrameAt(long pts);

    /**
     * Render the prefetched frames
     */
    protected abstract void renderFrame() throws MediaException;

    /**
     * Get the frame count for reverse
     *
     * @return Count to reverse
     */
    protected abstract int getFrameCount();

    /**
     * Wait for the decoded frames to be rendered
     */
    protected abstract void awaitFrames() throws SampleException, ExecutionException;

    /**
     * Get thread name
     *
     * @return Thread name
     */
    protected abstract String getThreadName();

    /**
     * Prepare the reverse context
     */
    protected abstract void prepareContext() throws TrackException, IOException;

    /**
     * Get name of this task
     *
     * @return Task name
     */
    public String getName() {
        return name;
    }

    /**
     * Get description of this task
     *
     * @return Task description
     */
    public String getDescription() {
        return muxer.getName();
    }

    /**
     * Initialize reverse context
     */
    protected void initContext() throws TrackException, IOException {
        // prepareContext runs first because initWindow reads info.
        prepareContext();
        initWindow();
    }

    /**
     * Is reverse task running
     *
     * @return Whether it is running now
     */
    protected boolean isRunning() {
        return running;
    }

    /**
     * Seek and decode the prefetched frames.
     */
    protected abstract void seekAndDecode() throws SampleException, DecoderException, GlException;

    /**
     * Release resources in reverse running thread. Ensure to be call!
     */
    protected abstract void release();

    /**
     * Prepare decoder, output surface, etc
     */
    protected abstract void prepare() throws SampleException, GlException, IOException;

    /**
     * Posts onFinish only if no error was posted before; setting errorReported here also blocks
     * any later onError.
     */
    protected void notifyComplete() {
        if (listener != null && !errorReported) {
            errorReported = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(ReverseTask.this);
                }
            });
        }
    }

    /**
     * Start the reverse thread
     */
    public synchronized void start() {
        // running is cleared only by stop, so calling start again after a finished run still
        // throws until stop is called.
        if (running) {
            throw new IllegalStateException("Reverse has already been started");
        }
        thread = new ReverseThread();
        // Set before thread.start so the new thread's first checkRunning sees true.
        running = true;
        thread.start();
    }

    public synchronized void stop() {
        if (running) {
            // Clearing running makes the next checkRunning throw; the interrupt also wakes the
            // thread if it is blocked in an interruptible wait.
            running = false;
            thread.stopThread();
        }
    }

    /**
     * Checks there is enough space to reverse smoothly.
     */
    protected void checkStorage() throws MediaException {
        // check enough storage
        long blockSize;
        int availableBlocks;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        } catch (Exception e) {
            throw new MediaException("Unknown storage exception: " + e);
        }
        // blockSize is long, so free bytes are computed without int overflow; 4096 × 5000 =
        // 20480000 is below 31457280 and fails.
        if (blockSize * availableBlocks < REQUIRE_STORAGE) {
            throw new NotEnoughStorageException("Not enough storage: " + REQUIRE_STORAGE);
        }
    }

    /**
     * Rejects track info initWindow cannot use: frameRate divides 1e6 there, and the frame time
     * bounds feed endTrimUs and getWindowStart.
     */
    protected void checkParams() throws IOException {
        if (info.frameRate <= 0) {
            throw new IOException("Invalid frame rate: " + info.frameRate);
        }

        if (info.durationUs <= 1000) {
            throw new IOException("Invalid duration: " + info.durationUs);
        }

        if (info.endFrameTimeUs < 0) {
            throw new IOException("Invalid endFrameTimeUs: " + info.endFrameTimeUs);
        }

        if (info.beginFrameTimeUs < 0) {
            throw new IOException("Invalid beginFrameTimeUs: " + info.beginFrameTimeUs);
        }
    }

    public void setListener(ReverseListener listener) {
        this.listener = listener;
    }

    protected void notifyProgress(int progress) {
        // Without a listener progress is dropped; unlike errors it may be posted any number of
        // times.
        if (listener == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(ReverseTask.this, progress);
            }
        });
    }

    protected void notifyError(Exception e) {
        // Only the first error is reported, and only if onFinish has not been posted; later errors
        // are dropped.
        if (listener != null && !errorReported) {
            errorReported = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ReverseTask.this, e);
                }
            });
        }
    }

    /**
     * Every stop point in the run goes through here, so a stop ends the run as a SampleException
     * carrying msg, reported via onError.
     */
    protected void checkRunning(String msg) throws SampleException {
        if (!isRunning()) {
            throw new SampleException(msg);
        }
    }

    /**
     * All three are invoked on the main looper; a task posts at most one of onFinish and onError.
     */
    public interface ReverseListener {

        void onFinish(ReverseTask task);

        void onProgress(ReverseTask task, int progress);

        void onError(ReverseTask task, Exception e);
    }

    class ReverseThread extends Thread {

        ReverseThread() {
            // getThreadName is the subclass's, called when start builds the thread.
            super(getThreadName());
        }

        void stopThread() {
            // Interrupts only; stop has already cleared running, which is what checkRunning reads.
            interrupt();
        }

        @Override
        public void run() {
            LogManager.info("Reverse", getThreadName() + " begin");
            try {
                // Setup runs context and window first, then prepare; each step is followed by a
                // running check so a stop during setup skips the loop.
                initContext();
                checkRunning("initReverseContext done");

                prepare();
                checkRunning("prepare done");

                while (true) {
                    checkRunning("will prefetchFrameInfo");
                    prefetchFrameInfo(); // get all frame info

                    checkRunning("prefetchFrameInfo done");
                    seekAndDecode();

                    checkRunning("seekAndDecoder done");
                    renderFrame();

                    checkRunning("renderToInputSurface done");
                    updateProgress();

                    checkRunning("updateProgress done");
                    // On the last window 100 is reported and awaitFrames waits for rendering to
                    // finish before leaving the loop.
                    if (reachedEnd()) {
                        notifyProgress(100);
                        // Ensure all frames have been displayed
                        awaitFrames();
                        break;
                    }
                    advanceWindow();
                }
            } catch (SampleException e) {
                e.printStackTrace();
                notifyError(e);
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(e);
            } catch (TrackException e) {
                e.printStackTrace();
                notifyError(e);
            } catch (MediaException e) {
                e.printStackTrace();
                notifyError(e);
            } catch (GlException e) {
                e.printStackTrace();
                notifyError(e);
            } catch (Exception e) {
                e.printStackTrace();
                notifyError(e);
            } finally {
                // release runs on every exit path; if it throws, notifyComplete is skipped and the
                // exception is only printed.
                try {
                    release();
                    notifyComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogManager.info("Reverse", getThreadName() + " end");
        }
    }
}
