/*
 * Decodes the audio track of a media file into 16-bit PCM and folds the samples of a time range
 * into per-column minimum and maximum arrays, then draws such arrays onto a bitmap as vertical
 * lines. The constructor opens a MediaExtractor and starts a decoder configured from the audio
 * track's format. selectTrack must then pick the audio track, because the extractor reads only
 * from selected tracks, before extractWaveform pumps samples from the extractor through the codec.
 * release frees both under the same lock that extraction holds for its whole run. cancel only sets
 * a volatile flag that the running loop polls. drawWaveform is static and needs no instance.
 */
package com.cydalin.vlogit.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.LinkedList;

/**
 * 用于从指定路径的文件中提取指定范围的波形。
 */
public class WaveformExtractor {
    public static class NoOp {

    }

    /**
     * Supplies the audio format, duration, track indices and channel count. It is built from the
     * same path the extractor reads.
     */
    private MediaTrackInfo trackInfo;

    /**
     * Set to null by release, like codec below, so an instance cannot be used after it is
     * released.
     */
    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * Volatile so that a cancel from another thread is seen by the extraction loop without taking
     * the lock, which that loop holds until it ends.
     */
    private volatile boolean cancelled = false;

    /**
     * Shared by extractWaveform and release, so release blocks until a running extraction leaves
     * its loop; calling cancel first lets that happen at the next pass.
     */
    private final Object lock = new Object();
    private ProgressCallback listener;

    public WaveformExtractor(String path) {
        new NoOp();
        // track type 4 selects the audio track
        trackInfo = new MediaTrackInfo(path, 4);
        if (!trackInfo.hasTrack(4))
            throw new IllegalArgumentException("no audio track found. path=" + path);

        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException ignore) {

        }

        MediaFormat format = trackInfo.getFormat(4);
        String mime = format.getString(MediaFormat.KEY_MIME);
        codec = MediaUtils.createCodec(mime, false);
        codec.configure(format, null, null, 0);
        codec.start();
    }

    public long getDuration() {
        return trackInfo.getDurationUs(4);
    }

    public int[] getTrackIndices() {
        return trackInfo.getTrackIndices(4);
    }

    public void cancel() {
        cancelled = true;
    }

    public void release() {
        synchronized (lock) {
            extractor.release();
            extractor = null;
            try {
                codec.stop();
            } catch (IllegalStateException ignore) {

            }
            codec.release();
            codec = null;
        }
    }

    /**
     * Every other track is unselected, so only the track at index feeds the decoder; an index
     * taken from getTrackIndices selects the audio track.
     */
    public void selectTrack(int index) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            if (i != index) extractor.unselectTrack(i);
            else extractor.selectTrack(i);
        }
    }

    /**
     * Fills minmax[0] and minmax[1] with the minimum and maximum sample per column over
     * [startTimeUs, endTimeUs]. Both arrays need displayWidth entries. Columns that no sample
     * reaches keep their previous values. Runs under the lock and checks cancel once per loop
     * pass. As in StickerFragment.downloadFile, onStart reports a finished run and onEnd a
     * cancelled one.
     */
    public void extractWaveform(short[][] minmax, long startTimeUs, long endTimeUs, int displayWidth) {
        int videoWidth = displayWidth;

        short[] minSamples = minmax[0];
        short[] maxSamples = minmax[1];
        // number of samples that fell into each column
        int[] searched = new int[videoWidth];

        long duration = endTimeUs - startTimeUs;
        // Microseconds per display column. For example, a 10,000,000 µs range over 500 columns
        // gives 20,000 µs per column.
        float intervalUs = duration / videoWidth;

        // Seeking to the previous sync sample can land before startTimeUs; samples from before the
        // range map to negative columns and are skipped further down.
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int channels = trackInfo.getChannelCount();
        // Queue of input sample timestamps in feed order. Each decoded buffer pops one entry and
        // peeks at the next entry as its own end time, so buffers are paired with inputs by order
        // alone.
        LinkedList<Long> timestamps = new LinkedList<>();

        int totalSampleCount = 0;

        synchronized (lock) {
            boolean isDone = false;
            boolean isEOF = false;
            while (!isDone) {
                if (cancelled) {
                    if (listener != null) {
                        listener.onEnd();
                    }
                    break;
                }

                if (!isEOF) {
                    // Both dequeues wait at most 10 ms, so the loop keeps cycling and sees a
                    // cancel between waits.
                    int inputIndex = codec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffers()[inputIndex];
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        long timestampUs = extractor.getSampleTime();
                        if (sampleSize >= 0) {
                            timestamps.add(timestampUs);

                            int flags = extractor.getSampleFlags();
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, timestampUs, flags);
                            extractor.advance();
                        }

                        isEOF = sampleSize < 0;
                        if (isEOF) {
                            // The track duration is added as a final entry, so the last decoded
                            // buffer still has an end time to interpolate towards.
                            timestamps.add(getDuration());
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }

                if (!isDone) {
                    int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                    if (outputIndex >= 0) {
                        ByteBuffer buffer = codec.getOutputBuffers()[outputIndex];
                        ((Buffer) buffer).position(bufferInfo.offset);
                        ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);

                        // The view starts at index 0 of the buffer's offset..offset+size window,
                        // and its limit is the number of 16-bit values in that window.
                        ShortBuffer sampleBuffer = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                        if (!timestamps.isEmpty()) {
                            long timestamp = timestamps.pollFirst();
                            long sampleStartTimeUs = bufferInfo.presentationTimeUs;
                            if (timestamp != sampleStartTimeUs) {
                                String message = "timestamp=" + timestamp + ", sampleStartTimeUs=" + sampleStartTimeUs;
                            }

                            long sampleEndTimeUs = timestamps.isEmpty() ? getDuration() : timestamps.get(0);
                            // Number of frames in this buffer: 16-bit values divided by the
                            // channel count.
                            int sampleSize = (sampleBuffer.limit() - sampleBuffer.position()) / channels;
                            totalSampleCount += sampleSize;
                            int start = sampleBuffer.position(), limit = sampleBuffer.limit();
                            // Stepping by the channel count reads only the first channel of each
                            // interleaved frame.
                            for (int i = start; i < limit; i += channels) {
                                short sample = sampleBuffer.get(i);
                                double deltaTimeUs = sampleEndTimeUs - sampleStartTimeUs;
                                double deltaSampleIndex = (double) (bufferInfo.size / 2);
                                // Linear interpolation of each sample's time across the buffer.
                                // For example, a buffer at 1,000,000 µs with next timestamp
                                // 1,023,220 and size 4096 bytes (2048 values) gives i=1024 the
                                // time 1,011,610 µs; with startTimeUs 0 and 20,000 µs per column
                                // that is 50.58, rounded to column 51.
                                int xIndex = Math.round((float) (sampleStartTimeUs + Math.round(deltaTimeUs / deltaSampleIndex * i) - startTimeUs) / intervalUs);
                                if (xIndex < 0 || xIndex >= displayWidth)
                                    continue;

                                // The first sample in a column sets both min and max, so values
                                // left over from earlier runs are overwritten instead of merged.
                                if (searched[xIndex] > 0) {
                                    minSamples[xIndex] = (short) Math.min(minSamples[xIndex], sample);
                                    maxSamples[xIndex] = (short) Math.max(maxSamples[xIndex], sample);
                                } else {
                                    minSamples[xIndex] = maxSamples[xIndex] = sample;
                                }
                                searched[xIndex]++;
                            }

                            if (listener != null) {
                                // Fraction of the range covered so far, taken from this buffer's
                                // end time; for example, an end of 5,000,000 µs in a 10,000,000 µs
                                // range reports 0.5.
                                float progress = (float) ((sampleEndTimeUs - startTimeUs) / (double) duration);
                                listener.onProgress(progress);
                            }
                        }

                        codec.releaseOutputBuffer(outputIndex, false);
                        // Stops after the first buffer whose start reaches endTimeUs, or when the
                        // flags equal end-of-stream. Setting isEOF as well stops any further
                        // input.
                        if (bufferInfo.presentationTimeUs >= endTimeUs || bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            isDone = true;
                            isEOF = true;
                        }
                    }
                }
            }
        }

        String message = "sampleCount=" + totalSampleCount + ", displayWidth=" + displayWidth;
        if (listener != null && !cancelled) {
            listener.onStart();
        }
    }

    /**
     * Set the listener to get the progress information.
     * Keep the progress callback as short as possible to avoid blocking the worker thread.
     */
    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * Needs a mutable, unrecycled bitmap with a positive size, and samples[0] and samples[1] with
     * at least the bitmap's width of entries. It fills the background, then draws one hairline per
     * column (stroke width 0) from the scaled minimum to the scaled maximum.
     */
    public static void drawWaveform(short[][] samples, Bitmap bitmap, int foreColor, int backColor, boolean reverse) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable())
            throw new IllegalArgumentException("invalid bitmap");

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("size must be positive. width=" + width + ", height=" + height);

        int top = 0;
        int bottom = height;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(0);

        paint.setColor(backColor);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(foreColor);
        // A sample of 1.0 reaches the bottom edge and -1.0 the top edge. For example, with height
        // 100 the centre is 50 and the range is 50, so a sample near 16384 (≈0.5) lands at y≈75.
        float centerY = (float) (top + bottom) / 2;
        float range = (float) (bottom - top) / 2;
        for (int x = 0; x < width; x++) {
            float minY = centerY + (sampleToFloat(samples[0][x]) * range);
            float maxY = centerY + (sampleToFloat(samples[1][x]) * range);

            int xIndex = x;
            // Mirrors the columns, so sample column 0 is drawn at the rightmost pixel.
            if (reverse) xIndex = width - 1 - x;
            canvas.drawLine(xIndex, minY, xIndex, maxY, paint);
        }
    }

    /**
     * Positive values are divided by 32767 and negative values by 32768, so both extremes map to
     * exactly 1.0 and -1.0.
     */
    private static float sampleToFloat(short v) {
        if (v >= 0) return ((float) v) / Short.MAX_VALUE;
        return ((float) v) / -(Short.MIN_VALUE);
    }
}
