/*
 * Runs one track through an Android MediaExtractor and MediaCodec. The order of calls is: the
 * constructor opens the file, selectTrack lets a subclass fill trackInfo, prepare starts the codec
 * and caches its buffer arrays, then decodeFrame or seek decode, and release frees everything.
 * decodeFrame and seekAndDecode both alternate feedInput, which copies extractor samples into
 * codec input buffers, with drainOutput, which hands each decoded buffer to onOutputBuffer and
 * from there to the FrameListener. The end and queued flags carry state between these steps, and
 * the static helpers probe track timing from the extractor.
 */
package app.media.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.media.error.DecoderException;
import app.media.error.TimestampException;
import app.media.error.TrackException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MediaDecoder<Info extends TrackInfo> {
    /**
     * Held in an AtomicReference so setListener may run while decoding; each delivery reads the
     * listener once.
     */
    private final AtomicReference<FrameListener> listener;
    /**
     * Set once an end-of-stream input buffer is queued; after that, feedInput stops reading
     * samples.
     */
    private boolean inputEnded = false;
    /**
     * Set when the codec emits its end-of-stream buffer; together with inputEnded it stops the
     * feed loop.
     */
    private boolean outputEnded = false;
    /**
     * True once any input buffer has been queued; seekAndDecode flushes the codec only then.
     */
    private boolean inputQueued = false;
    /**
     * Reused for every dequeue; seekAndDecode reads its presentation time after each drain.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Stays -1 until selectTrack runs; feedInput and drainOutput select this track on the
     * extractor on every call.
     */
    protected int trackIndex = -1;
    protected final MediaExtractor extractor = new MediaExtractor();

    protected MediaCodec codec;
    protected Info trackInfo;

    /**
     * Indexed by the buffer indices that the dequeue calls return; the output array is replaced
     * when the codec reports a buffer change.
     */
    private ByteBuffer[] inputBuffers, outputBuffers;

    /**
     * In this code, onFrameData receives a copy of each normal decoded buffer, and onFrameReady is
     * called only for the end-of-stream buffer.
     */
    public interface FrameListener {
        void onFrameReady(MediaDecoder decoder, MediaCodec.BufferInfo bufferInfo);
        void onFrameData(MediaDecoder decoder, MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer);
    }

    /**
     * Opening the source here means an unreadable path fails at construction with an IOException.
     */
    public MediaDecoder(String inputFile) throws IOException {
        extractor.setDataSource(inputFile);
        listener = new AtomicReference<>(null);
    }

    public Info getTrackInfo() {
        return this.trackInfo;
    }

    /**
     * Both subclasses call this before they release the buffer, so the copy is taken while the
     * data is still valid.
     */
    protected void onOutputBuffer(MediaCodec.BufferInfo info, ByteBuffer[] buffers, int index) {
        deliverOutput(info, buffers, index);
    }

    protected void onPrepare() {
        // empty on default
    }

    /**
     * Positions decoding at startTimeUs by seeking to the previous sync sample and decoding
     * forward; prepare must have run first.
     */
    public void seek(long startTimeUs) throws DecoderException {
        seekAndDecode(startTimeUs, true /*forceSeek*/);
    }

    public void setListener(FrameListener l) {
        listener.set(l);
    }

    private void deliverOutput(MediaCodec.BufferInfo info, ByteBuffer[] buffers, int index) {
        final FrameListener l = listener.get();
        if (l == null) {
            return;
        }

        final ByteBuffer byteBuffer = buffers[index];
        // A decoder that renders to a surface may hand out no readable buffer: the frame then
        // arrives without data.
        if (byteBuffer == null) {
            l.onFrameData(this, info, ByteBuffer.allocateDirect(0));
            return;
        }
        // Narrows the view to the region the codec reported, e.g. offset 0 and size 4096 leaves
        // 4096 readable bytes.
        byteBuffer.position(info.offset);
        byteBuffer.limit(info.offset + info.size);

        // A separate direct copy is made because the codec buffer goes back to the codec as soon
        // as onOutputBuffer finishes.
        ByteBuffer copy = ByteBuffer.allocateDirect(byteBuffer.remaining());
        copy.put(byteBuffer);
        copy.flip();
        l.onFrameData(this, info, copy);
    }

    /**
     * Clears the end flags, except input end while output is still pending, then alternates feed
     * and drain until one frame is delivered or output ends. A frame flagged end-of-stream goes to
     * onOutputFrame, so the result is false.
     */
    public boolean decodeFrame() throws DecoderException {
        // For example, inputEnded true with outputEnded false keeps input ended, so the loop only
        // drains; when both are true, both become false and feeding resumes from the extractor's
        // current position.
        inputEnded = inputEnded && !outputEnded;
        outputEnded = false;

        boolean gotFrame = false;
        // feedInput returns false only when both ends are set, so after input ends the loop keeps
        // draining until the codec reports end of stream.
        while (feedInput()) {
            gotFrame = drainOutput();
            if (gotFrame || outputEnded) {
                break;
            }
        }
        return gotFrame;
    }

    /**
     * startCodec reads trackInfo.format, so selectTrack must come first, and fetchBuffers needs
     * the codec to be started.
     */
    public void prepare() throws IOException {
        onPrepare();
        startCodec();
        fetchBuffers();
    }

    protected void fetchBuffers() {
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
    }

    public boolean advanceExtractor() {
        return extractor.advance();
    }

    public void seekExtractor(long timeUs, int mode) {
        // The track is selected before seeking so the seek applies to it even after readTrackInfo
        // deselected it.
        extractor.selectTrack(trackIndex);
        extractor.seekTo(timeUs, mode);
    }

    public long getCurrentTime() {
        return extractor.getSampleTime();
    }

    public void selectTrack() throws TrackException {
        trackIndex = findMediaTrack();
    }

    protected abstract int findMediaTrack() throws TrackException;

    protected abstract void startCodec() throws IOException;

    private void releaseExtractor() {
        if (extractor != null) {
            extractor.release();
        }
    }

    /**
     * A second call finds codec null and only clears the arrays.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignore) {
                // Codec is already stoped.
            }
            codec.release();
            codec = null;
        }
        inputBuffers = null;
        outputBuffers = null;
    }

    public void release() {
        releaseExtractor();
        releaseCodec();
    }

    /**
     * Handles the end-of-stream buffer: the listener gets only its BufferInfo, and the buffer is
     * returned without rendering.
     */
    protected void onOutputFrame(MediaCodec.BufferInfo bufferInfo, int index) {
        notifyListener(bufferInfo);
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Reports whether the decode loop may continue; it can return true without queuing anything
     * when no input buffer frees up within the timeout.
     */
    private boolean feedInput() throws DecoderException {
        if (inputEnded && outputEnded) {
            return false;
        }
        if (inputEnded) {
            return true;
        }

        extractor.selectTrack(trackIndex);
        try {
            // Waits up to 10,000 microseconds (10 ms); a negative index means no input buffer was
            // free, so nothing is queued this round.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer dstBuf = inputBuffers[index];
                // A negative size means the extractor has no more samples, so an empty buffer
                // carrying the end-of-stream flag is queued instead.
                int sampleSize = extractor.readSampleData(dstBuf, 0);
                if (sampleSize < 0) {
                    codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                } else {
                    long presentationTimeUs = extractor.getSampleTime();
                    // The extractor's sample flags are passed on with the data, and advance must
                    // follow so the next call reads the next sample.
                    codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, extractor.getSampleFlags());
                    extractor.advance();
                }
                inputQueued = true;
            }
        } catch (IllegalStateException e) {
            throw new DecoderException("forward err: " + e);
        }
        return true;
    }

    /**
     * Returns true only when a normal decoded buffer was delivered; timeouts, buffer changes,
     * format changes and the end-of-stream buffer all return false.
     */
    private boolean drainOutput() throws DecoderException {
        if (outputEnded) {
            return false;
        }

        extractor.selectTrack(trackIndex);
        try {
            // Zeroing first means a timeout leaves presentationTimeUs at 0, which seekAndDecode
            // reads as the target not yet reached.
            bufferInfo.set(0, 0, 0, 0);
            int index = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }

            // Indices returned later refer to the new array, so the cached one must be replaced
            // before any buffer is read.
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Subsequent data will conform to new format.
                return false;
            }

            // Any other negative code is treated as an error instead of being retried.
            if (index < 0) {
                throw new DecoderException("unexpected result from decoder.dequeueOutputBuffer: " + index);
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                onOutputBuffer(bufferInfo, outputBuffers, index);
                return true;
            }
            outputEnded = true;
            onOutputFrame(bufferInfo, index);
        } catch (IllegalStateException e) {
            throw new DecoderException("drain Decoder err: " + e);
        }
        return false;
    }

    /**
     * With force, progress is measured by decoded output time; otherwise it is measured by the
     * extractor's next sample time.
     */
    private void seekAndDecode(long startTimeUs, boolean force) throws DecoderException {
        extractor.selectTrack(trackIndex);
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        if (codec == null) {
            throw new DecoderException("Decoder has not been initialized");
        }

        // The flush drops queued input and pending output, so decoding restarts cleanly from the
        // new extractor position.
        if (inputQueued) {
            try {
                codec.flush();
            } catch (IllegalStateException e) {
                throw new DecoderException("media flush err: " + e.getMessage());
            }
        }

        inputEnded = false;
        outputEnded = false;
        long presentationTimeUs = extractor.getSampleTime();
        // Example: a seek to 5,000,000 with the previous sync sample at 4,000,000 decodes frames
        // until a decoded time reaches 5,000,000, and each of those frames is still passed to
        // onOutputBuffer. A sample time of -1, or one already at the target, skips the loop.
        while ((presentationTimeUs >= 0L) && (presentationTimeUs < startTimeUs) && feedInput()) {
             drainOutput();
            if (inputEnded || outputEnded) {
                break;
            }

            if (force) {
                presentationTimeUs = bufferInfo.presentationTimeUs;
            } else {
                presentationTimeUs = extractor.getSampleTime();
            }
        }
    }

    private void notifyListener(MediaCodec.BufferInfo bufferInfo) {
        final FrameListener l = listener.get();
        if (l == null) {
            return;
        }
        l.onFrameReady(this, bufferInfo);
    }

    /**
     * Returns -1 when the format is null, lacks the key, or reading the key throws, so -1 stands
     * for an unknown value.
     */
    static long getFormatLong(MediaFormat format, String name) {
        long value = -1;
        if (format != null && format.containsKey(name)) {
            try {
                value = format.getLong(name);
            } catch (Exception none) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Follows the same rule as getFormatLong: -1 for a missing or unreadable key.
     */
    static int getFormatInt(MediaFormat format, String name) {
        int value = -1;
        if (format != null && format.containsKey(name)) {
            try {
                value = format.getInteger(name);
            } catch (Exception none) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * 估算帧率
     */
    static float estimateFrameRate(MediaExtractor ext, boolean isVideo, long durationUs) {
        // Reads the selected tracks from time 0 and skips non-positive times; counting starts at
        // the third valid sample, whose time becomes the base. The rate is 1e6 * (frames - 1) /
        // (last - base). Example at 33,333 us spacing: base 99,999, last 1,499,985 and 43 frames
        // give 42e6 / 1,399,986 ≈ 30.0. Returns -1 with no tracks, -4 with a single sample and -3
        // when times never rise.
        if (ext == null || ext.getTrackCount() < 1) {
            return -1;
        }

        ext.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long firstSampleTime = ext.getSampleTime();
        boolean hasNext = ext.advance();
        if (!hasNext) {
            return -4;
        }

        long diffTime = 0;
        long lastSampleTime = 0;
        int sampleIndex = 0;
        long minSampleTime = 0; // first valid SampleTime, but not minimal SampleTime
        long framesNumber = 0;
        // The scan stops after 45 valid samples or 601 reads, whichever comes first, which limits
        // the cost on long files.
        for (int i=0; i<=600 && hasNext && (sampleIndex < 45); ++i) {
            long sampleTime = ext.getSampleTime();
            if (sampleTime <= 0) {
                hasNext = ext.advance();
                continue;
            }
            sampleIndex++;
            // A time that drops below the previous one while within 80 ms of the duration ends the
            // scan without advancing and without becoming the last time.
            if ((sampleTime < lastSampleTime) && (((sampleTime + 80*1000) >= durationUs) || (sampleTime <= 0))) {
                hasNext = false;
            } else {
                hasNext = ext.advance();
                lastSampleTime = sampleTime;
            }
            if ((sampleIndex >= 3)) {
                framesNumber++;
                if ((minSampleTime <=0) && (sampleTime > 0)) {
                    minSampleTime = sampleTime;
                }
            }
        }

        if (lastSampleTime > firstSampleTime) {
            diffTime = lastSampleTime - minSampleTime;
        } else {
            return -3;
        }

        return (float)(1000000.0 * ((double)(framesNumber-1)) / ((double)(diffTime)));
    }

    /**
     * 找到第一帧的时间戳
     */
    static long findStartTime(MediaExtractor extractor) {
        // Returns the smallest non-negative time among the first 8 valid samples from the start,
        // because storage order need not match presentation order; returns -1 with no tracks or no
        // valid sample.
        long time = -1;
        if (extractor == null || extractor.getTrackCount() < 1) {
            return time;
        }

        int validStartTimeCount = 0;
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        do {
            long sampleTime = extractor.getSampleTime();
            if (sampleTime >= 0) {
                if ((time < 0) || (sampleTime < time)) {
                    time = sampleTime;
                }
                validStartTimeCount += 1;
            }
        } while (((validStartTimeCount < 8) || ((time < 0) && (validStartTimeCount < 32))) && extractor.advance());

        return time;
    }

    /**
     * 找到最后一帧的时间戳
     */
    static long findEndTime(MediaExtractor extractor, long fileTotalTimeInUs)  throws TimestampException {
        // Seeks to the container duration; if no sample is found there, it steps back 250,000 us
        // per try, clamped at 0, for at most 120 tries. Example: a duration of 10,000,000 with
        // nothing at that point tries 9,750,000, then 9,500,000, and so on.
        long time = -1;
        if (extractor == null || extractor.getTrackCount() < 1) {
            return time;
        }

        int seekCounts = 0;
        long seekTime = fileTotalTimeInUs;
        long sampleTime = 0;
        while (true) {
            extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            sampleTime = extractor.getSampleTime();
            if ((sampleTime < 0) && (seekTime != 0)) {
                seekTime -= 250000;
                if (seekTime < 0) {
                    seekTime = 0;
                }
                seekCounts += 1;
            } else {
                break;
            }
            if (seekCounts >= 120) {
                break;
            }
        }

        // Reached when the backward search ends without a valid sample.
        if (sampleTime < 0) {
            throw new TimestampException("Cannot found valid timestamp of EndFrame");
        }

        // Keeps the largest time instead of the last one, because later samples in storage order
        // may carry earlier times.
        while (true) {
            boolean hasNext = extractor.advance();
            if (hasNext) {
                long nextSampleTime = extractor.getSampleTime();
                if (nextSampleTime >= 0) {
                    if (nextSampleTime > sampleTime) {
                        sampleTime = nextSampleTime;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return sampleTime;
    }

    /**
     * Returns the first track whose MIME starts with the prefix, e.g. "audio/" matches
     * "audio/mp4a-latm", or -1 when none does.
     */
    public static final int findTrackIndex(MediaExtractor extractor, String mimePrefix) {
        for (int i=0, count=extractor.getTrackCount(); i<count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }
}
