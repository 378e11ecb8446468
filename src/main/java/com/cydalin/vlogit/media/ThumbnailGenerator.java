/*
 * Synchronously writes thumbnail files for one video or image into the Thumbnail storage
 * directory. For video, generate first runs prepareDecoder, which opens a MediaExtractor on the
 * first track findTrackIndices returns for type 2, sizes the thumbnails, reads the rotation and
 * configures a MediaCodec decoder to render onto an OffscreenSurface. It then runs
 * extractVideoFrames, which steps from startTimeUs by intervalUs; at each step it seeks, decodes
 * one frame, reads it back through the surface, rotates it and saves a JPEG. Finally
 * releaseResources runs. For an image, generate decodes a sampled, EXIF-rotated bitmap and saves
 * it as PNG, with file names coming from getThumbnailPath; cancel can stop the video loop from
 * another thread.
 */
package com.cydalin.vlogit.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.Size;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * synchronously generate thumbnail for a media file.
 */
public class ThumbnailGenerator {
    private static final String TAG = "g";

    private final long intervalUs; // time interval of thumbnails
    private boolean isVideo;
    private String sourcePath;
    private long startTimeUs;
    private long endTimeUs;
    /**
     * Target length of the shorter thumbnail side. 0 keeps the source size.
     */
    private int maxSize = 128;
    private int thumbWidth;
    private int thumbHeight;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private OffscreenSurface outputSurface;
    /**
     * Degrees to rotate each read frame, taken from the track format or from the retriever
     * metadata.
     */
    private int rotation;
    /**
     * Volatile so that a cancel() from another thread is seen by the loop in extractVideoFrames.
     */
    private volatile boolean cancelled;

    /**
     * constructor for video thumbnails.
     *
     * @param sourcePath  video path.
     * @param startTimeUS if thumbnails of entire video need to be extracted,set this to 0.
     * @param endTimeUS   if thumbnails of entire video need to be extracted,set this to video duration.
     * @param intervalUs  time interval to extract thumbnail, such as 1000 * 1000 for one frame per second.
     */
    public ThumbnailGenerator(String sourcePath, long startTimeUS, long endTimeUS, long intervalUs) {
        if (intervalUs <= 0) {
            throw new IllegalArgumentException("interval must be positive");
        }
        // Equal start and end times are allowed and give a single timestamp.
        if (startTimeUS < 0 || startTimeUS > endTimeUS) {
            throw new IllegalArgumentException("startTime=" + startTimeUS + ", endTime=" + endTimeUS);
        }

        this.sourcePath = sourcePath;
        this.startTimeUs = startTimeUS;
        this.endTimeUs = endTimeUS;
        this.intervalUs = intervalUs;

        isVideo = true;
    }

    /**
     * constructor for image thumbnail.
     *
     * @param imagePath
     */
    public ThumbnailGenerator(String imagePath) {
        // Passes 0, 0 and a one-second interval so the video checks pass. isVideo is then switched
        // off, and the range is not used for images.
        this(imagePath, 0, 0, 1 * 1000 * 1000);
        isVideo = false;
    }

    /**
     * set size of the shorter side of thumbnail bitmap.
     *
     * @param maxSide pass 0 to fetch video frames of source size.
     */
    public void setMaxSize(int maxSide) {
        // Negative values clamp to 0, which selects source-size mode.
        maxSize = Math.max(0, maxSide);
    }

    /**
     * generate thumbnail of an image.
     */
    private Bitmap generateImageThumbnail() {
        int rotation = BitmapUtils.readExifRotation(sourcePath);
        Size size = BitmapUtils.readImageSize(sourcePath);
        Bitmap bitmap = null;
        final int srcWidth = size.getWidth();
        final int srcHeight = size.getHeight();

        if (srcWidth > 0 && srcHeight > 0) {
            computeThumbSize(srcWidth, srcHeight);
            // Any rotation other than 0 or 180 swaps the sides of the decode request to match the
            // stored orientation. For example, a 171x128 thumb with rotation 90 requests 128x171.
            final boolean rotated = rotation != 0 && rotation != 180;
            final int tmpWidth = rotated ? thumbHeight : thumbWidth;
            final int tmpHeight = rotated ? thumbWidth : thumbHeight;
            bitmap = BitmapUtils.decodeSampledFile(sourcePath, Bitmap.Config.RGB_565, tmpWidth, tmpHeight);

            if (rotation != 0) {
                try {
                    bitmap = BitmapUtils.rotateBitmap(bitmap, (float) rotation);
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
            }
        } else {
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        // Timestamp -1 gives a file name with no time suffix.
        String thumbPath = getThumbnailPath(sourcePath, -1);
        File file = new File(thumbPath);
        BitmapUtils.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG, 100);

        return bitmap;
    }

    private boolean extractVideoFrames() {
        final ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        // Rounds the span up to a whole number of intervals. Start 0, end 2,500,000 and interval
        // 1,000,000 give (2,500,000 + 999,999) / 1,000,000 = 3, so the last timestamp is 3,000,000
        // and frames are taken at 0, 1, 2 and 3 seconds.
        final long lastSampleTimeUS = startTimeUs + (endTimeUs - startTimeUs + intervalUs - 1) / intervalUs * intervalUs;

        boolean success = true;
        boolean allInputExtracted = false;
        // decoder_outputDone is never reset. Once it becomes true, it stays true for every later
        // timestamp in the loop. allInputExtracted is reset after each seek.
        boolean decoder_outputDone = false;
        for (long timeUs = startTimeUs; timeUs <= lastSampleTimeUS; timeUs += intervalUs) {
            if (cancelled) {
                success = false;
                break;
            }

            final String thumbPath = getThumbnailPath(sourcePath, timeUs);
            File file = new File(thumbPath);
            // Timestamps whose file already holds a valid image are skipped, so a rerun only fills
            // the gaps.
            if (BitmapUtils.isValidImage(thumbPath)) {
                continue;
            }

            // After seeking to the previous sync sample and flushing the decoder, the first frame
            // out is decoded from that sync point, not necessarily from timeUs itself.
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            decoder.flush();
            allInputExtracted = false;
            while (!decoder_outputDone) {
                if (!allInputExtracted) {
                    // 10 ms timeouts keep input feeding and output polling interleaved in the same
                    // loop.
                    final int inputBufferIndex = decoder.dequeueInputBuffer(10 * 1000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                        // read a sample of encoded data into the input buffer
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize >= 0) {
                            long sampleTimeUS = extractor.getSampleTime();
                            // When advance() returns false, this sample is the last one, so it
                            // carries the end-of-stream flag.
                            allInputExtracted = !extractor.advance();
                            decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTimeUS,
                                    allInputExtracted ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        } else {
                            // With no sample left, an empty buffer carrying only the end-of-stream
                            // flag is queued.
                            allInputExtracted = true;
                            decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }

                if (!decoder_outputDone) {
                    final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    final int bufferIndex = decoder.dequeueOutputBuffer(info, 10 * 1000);

                    if (bufferIndex >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoder_outputDone = true;
                        }

                        // release output buffer, rendering it to the surface if it holds data
                        final boolean doRender = (info.size != 0);
                        // Rendering true sends the frame to the offscreen Surface. Empty buffers,
                        // such as a bare end-of-stream one, are released without rendering.
                        decoder.releaseOutputBuffer(bufferIndex, doRender);

                        if (doRender) {
                            try {
                                outputSurface.awaitFrame();
                            } catch (RuntimeException e) {
                                Log.e(TAG, "awaitNewImage timeout. failed to generate thumbnail");
                                success = false;
                                decoder_outputDone = true;
                                break;
                            }
                            // Only the first rendered frame after the seek is drawn, read, rotated
                            // and saved. The break below then moves on to the next timestamp,
                            // which seeks and flushes again.
                            outputSurface.drawFrame(true);
                            Bitmap bitmap = outputSurface.readFrame();
                            if (rotation != 0) {
                                bitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
                            }

                            BitmapUtils.saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 100);
                            bitmap.recycle();

                            break;
                        }
                    } else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER
                            || bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // no output buffer
                    } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // output format changed, nothing to do
                    }
                }
            }
        }

        return success;
    }

    /**
     * release used resources.
     */
    private void releaseResources() {
        // Teardown order is surface, then decoder, then extractor. Each field is nulled, so a
        // second call does nothing.
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }

        if (decoder != null) {
            try {
                // stop() may throw IllegalStateException when the codec never started. release
                // still runs in that case.
                decoder.stop();
            } catch (IllegalStateException e) {
            }
            decoder.release();
            decoder = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * create decoder and other objects used for decoding video file.
     */
    private void prepareDecoder() {
        extractor = new MediaExtractor();
        try {
            // An unreadable source returns early and leaves decoder null.
            extractor.setDataSource(sourcePath);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid source. path=" + sourcePath);
            return;
        }

        // only fetch first video track. discard all other video tracks.
        int[] videoTrackIndices = MediaUtils.findTrackIndices(extractor, 2);
        if (videoTrackIndices.length == 0) {
            return;
        }

        int videoTrackIndex = videoTrackIndices[0];

        extractor.selectTrack(videoTrackIndex);

        MediaFormat videoFormat = extractor.getTrackFormat(videoTrackIndex);
        String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);

        int srcWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int srcHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

        computeThumbSize(srcWidth, srcHeight);

        // When the format carries rotation-degrees, it is read and then zeroed so the decoder
        // renders unrotated; the rotation is applied to the bitmap instead. Otherwise the
        // retriever metadata supplies it.
        if (videoFormat.containsKey("rotation-degrees")) {
            rotation = videoFormat.getInteger("rotation-degrees");
            videoFormat.setInteger("rotation-degrees", 0);
        } else {
            rotation = MediaUtils.getRotation(sourcePath);
        }

        // The offscreen target uses the unrotated thumb size. Rotation happens later, on the read
        // bitmap.
        outputSurface = new OffscreenSurface(thumbWidth, thumbHeight);

        // configure decoder
        decoder = MediaUtils.createCodec(videoMime, false);
        decoder.configure(videoFormat, outputSurface.getSurface(), null, 0);
        decoder.start();
    }

    private void computeThumbSize(int srcWidth, int srcHeight) {
        if (maxSize == 0) {
            thumbWidth = srcWidth;
            thumbHeight = srcHeight;
        } else {
            // Scales so the shorter side equals maxSize. For example, 1920x1080 with maxSize 128
            // gives 128/1080 ≈ 0.1185, which yields 228x128.
            final float scaleFactor = (float) maxSize / Math.min(srcWidth, srcHeight);
            thumbWidth = Math.round(scaleFactor * srcWidth);
            thumbHeight = Math.round(scaleFactor * srcHeight);

            // Each side is kept at least 1 pixel, because very thin sources can round to 0.
            if (thumbWidth <= 0) {
                thumbWidth = 1;
            }
            if (thumbHeight <= 0) {
                thumbHeight = 1;
            }
        }

    }

    /**
     * cancel running task.
     * this method can be called from any thread other than itself.
     */
    public void cancel() {
        // The flag is checked once per timestamp, so a frame already in progress still finishes
        // before the loop stops.
        cancelled = true;
    }

    /**
     * check if task is cancelled.
     *
     * @return {@code true} if task is cancelled. {@code false} otherwise.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean generate() {
        boolean isSuccess = false;
        if (isVideo) {
            try {
                // Any RuntimeException from preparing or extracting is logged and yields false;
                // this includes a failed codec lookup or a frame-wait timeout. If prepareDecoder
                // returned early, the null decoder also throws here and lands in the same catch.
                // releaseResources runs in every case.
                prepareDecoder();
                isSuccess = extractVideoFrames();
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to generate thumbnail for video. path=" + sourcePath);
            } finally {
                releaseResources();
            }
        } else {
            // Images need no decoder or GL objects, so nothing has to be released.
            Bitmap bitmap = generateImageThumbnail();
            if (null != bitmap) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * get path of thumbnails of given file and timestamp
     */
    public static String getThumbnailPath(String filePath, long timeUs) {
        // Separators become '_' so the whole source path turns into one file name.
        filePath = filePath.replace('/', '_');
        filePath = filePath.replace('\\', '_');

        String strTime = "";
        String dirPath = StorageUtils.getSubDirectory("Thumbnail").toString();
        if (timeUs >= 0) {
            // Only whole seconds go into the name. For example, '/videos/a.mp4' at 3,500,000 us
            // becomes '_videos_a.mp4#3', so timestamps within the same second share one file.
            strTime = "#" + (timeUs / (1000 * 1000));
        }
        File file = new File(dirPath, filePath + strTime);
        return file.getPath();
    }
}
