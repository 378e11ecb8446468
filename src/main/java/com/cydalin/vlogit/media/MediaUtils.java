/*
 * Static helpers around the Android media APIs: reading metadata, cover art, duration, rotation
 * and single frames through MediaMetadataRetriever, finding and creating MediaCodec instances by
 * MIME type, listing extractor tracks by type, estimating frame rate from sample timestamps, and a
 * quick header test for image files. getDuration and getRotation build on getMetadataString,
 * getFirstFrame builds on extractFrame, and createCodec builds on findCodecName, which builds on
 * findCodecInfo. Each method that uses a retriever creates it and releases it within the one call.
 * No state is shared between methods, and no call order is needed.
 */
package com.cydalin.vlogit.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.cydalin.fmglib.multimedia.decoder.VideoDecoder;
import com.cydalin.vlogit.util.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaUtils {
    /**
     * fetch embedded metadata string by key.
     *
     * @param path       video path.
     * @param metadataId {@link MediaMetadataRetriever#METADATA_KEY_TITLE} or
     *                   {@link MediaMetadataRetriever#METADATA_KEY_ALBUM} ...
     * @return metadata value, or null if the source can not be opened.
     */
    public static String getMetadataString(String path, int metadataId) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any exception from opening the source ends in null, not only IO errors, and the
        // retriever is released before returning.
        try {
            retriever.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            try { retriever.release(); } catch (IOException ignored) { }
            return null;
        }

        // extractMetadata returns null when the key is absent, so a null result means either a
        // source that could not be opened or a missing key.
        String result = retriever.extractMetadata(metadataId);
        try { retriever.release(); } catch (IOException ignored) { }
        return result;
    }


    /**
     * extract the cover image embedded in a media file.
     *
     * @param path
     */
    public static Bitmap extractEmbeddedCover(String path) {
        // Opening the source and reading the picture share one try, so a failure in either leaves
        // bytes null. The finally block releases the retriever on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] bytes = null;

        try {
            retriever.setDataSource(path);
            bytes = retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try { retriever.release(); } catch (IOException ignored) { }
        }

        // Null when the file has no embedded picture or could not be opened.
        if (bytes == null) {
            return null;
        }


        // The decode is sampled toward a 256x256 request, so a large embedded image is not decoded
        // at full size.
        return BitmapUtils.decodeSampledBytes(bytes, Bitmap.Config.ARGB_8888, 256, 256);
    }


    public static long getDuration(String path) {
        String durationStr = getMetadataString(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever reports duration as a millisecond string. -1 marks a missing value, which
        // keeps it apart from a real zero duration.
        return (durationStr == null || durationStr.isEmpty()) ? -1 : Long.parseLong(durationStr);
    }

    public static int getRotation(String path) {
        int rotation = 0;

        String rotationStr = getMetadataString(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // An unreadable source and an absent key both yield 0. A non-numeric value also falls
        // through to the initial 0 below.
        if (rotationStr == null) {
            return 0;
        }

        try {
            rotation = Integer.parseInt(rotationStr);
        } catch (NumberFormatException ignored) {

        }

        return rotation;
    }

    /**
     * get first frame of video.
     *
     * @param path
     */
    public static Bitmap getFirstFrame(String path) {
        // Delegates with timestamp 0, so the same null-on-failure and downscaling rules apply.
        return extractFrame(path, 0);
    }

    /**
     * find {@link MediaCodecInfo} of given type.
     *
     * @param mime
     * @param isEncoder
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static MediaCodecInfo findCodecInfo(String mime, boolean isEncoder) {
        // Walks the platform codec list in index order. Returns the first codec whose direction
        // matches isEncoder and which lists the MIME type, compared ignoring case, or null if none
        // does.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder() == isEncoder) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mime)) {
                        return codecInfo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * find name of given type of {@link android.media.MediaCodec}
     *
     * @param mime
     * @param isEncoder
     */
    public static String findCodecName(String mime, boolean isEncoder) {
        // A null here is what makes createCodec throw.
        MediaCodecInfo codecInfo = findCodecInfo(mime, isEncoder);
        if (codecInfo != null) {
            return codecInfo.getName();
        }

        return null;
    }

    /**
     * extract a frame from video(file) at given timestamp.
     *
     * @param videoPath
     * @param timestampUs time offset in microseconds.
     * @return bitmap of video frame. null if failed.
     */
    @TargetApi(Build.VERSION_CODES.O_MR1)
    public static Bitmap extractFrame(String videoPath, long timestampUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        // An invalid path raises IllegalArgumentException, which is logged. Any other
        // RuntimeException is dropped silently. Both release the retriever and return null.
        try {
            retriever.setDataSource(videoPath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            try { retriever.release(); } catch (IOException ignored) { }
            return null;
        } catch (RuntimeException e) {
            try { retriever.release(); } catch (IOException ignored) { }
            return null;
        }

        // Width and height are read only to choose between a full-size and a scaled frame. Either
        // may be null, and a null takes the unscaled branch.
        String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        try {
            // getScaledFrameAtTime needs API 27 (O_MR1), so older devices always use plain
            // getFrameAtTime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && widthStr != null && heightStr != null) {
                int width = Integer.valueOf(widthStr);
                int height = Integer.valueOf(heightStr);

                // Frames below 1920*1080 = 2,073,600 pixels are taken at full size. For example,
                // 1280x720 = 921,600 pixels goes here.
                if (width * height < 1920 * 1080) {
                    bitmap = retriever.getFrameAtTime(timestampUs);
                } else {
                    // Larger frames target 1920x1080 in landscape or 1080x1920 otherwise. A square
                    // source counts as portrait, because width > height is false for it.
                    int destWidth = width > height ? 1920 : 1080;
                    int destHeight = width > height ? 1080 : 1920;

                    int sampleSize = BitmapUtils.calculateSampleSize(width, height, destWidth, destHeight);

                    // The target box is divided by the sample size, not the source size. For
                    // example, a sample size of 2 requests 960x540 for a landscape source.
                    int outWidth = destWidth / sampleSize;
                    int outHeight = destHeight / sampleSize;

                    // OPTION_CLOSEST_SYNC returns the sync frame nearest timestampUs, not the
                    // exact frame at that time.
                    bitmap = retriever.getScaledFrameAtTime(timestampUs,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC, outWidth, outHeight);
                }
            } else {
                bitmap = retriever.getFrameAtTime(timestampUs);
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError, bitmap stays null, so the method returns null after releasing
            // the retriever.
            System.gc();
        }

        try { retriever.release(); } catch (IOException ignored) { }
        return bitmap;
    }

    /**
     * create a {@link MediaCodec} by given mime type.
     *
     * @param mime
     * @param encoder
     * @throws RuntimeException if no codec of given mime type can be created.
     */
    public static MediaCodec createCodec(String mime, boolean encoder) {
        MediaCodec codec = null;

        // Creation fails both when no codec supports the MIME type and when createByCodecName
        // throws IOException. Both cases end in the RuntimeException below, so callers never
        // receive null.
        String codecName = findCodecName(mime, encoder);
        if (codecName != null) {
            try {
                codec = MediaCodec.createByCodecName(codecName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (codec == null) {
            throw new RuntimeException("mime=" + mime);
        }

        return codec;
    }

    public static String describeBufferInfo(MediaCodec.BufferInfo info) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // Produces text such as {pts=33366, size=4096, offset=0, flags=1} for logging.
        builder.append("pts=").append(info.presentationTimeUs)
                .append(", size=").append(info.size)
                .append(", offset=").append(info.offset)
                .append(", flags=").append(info.flags);
        builder.append("}");
        return builder.toString();
    }

    /**
     * parse an ArrayList to an int array.
     *
     * @param list
     */
    private static int[] toIntArray(ArrayList<Integer> list) {
        // Null maps to null. findTrackIndices always passes a list, so its result is never null.
        if (list == null) {
            return null;
        }

        int length = list.size();
        int[] array = new int[length];

        for (int i = 0; i < length; ++i) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * find track indices of given type.
     *
     * @param extractor
     * @param type      track type.
     * @return an array of indices. can be empty if no track of given type can be found.
     */
    public static int[] findTrackIndices(MediaExtractor extractor, int type) {
        ArrayList<Integer> indices = new ArrayList<>();

        // Every track is checked in index order, so the indices come out ascending.
        // MediaTrackInfo.matchesMimeType decides whether a track's MIME belongs to the requested
        // type.
        for (int i = 0, count = extractor.getTrackCount(); i < count; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            if (MediaTrackInfo.matchesMimeType(type, mime)) {
                indices.add(i);
            }
        }

        // No match gives a zero-length array, which callers test with length == 0.
        return toIntArray(indices);
    }


    /**
     * estimate video frame rate from sample timestamps (in microseconds).
     *
     * @param extractor a {@link MediaExtractor} with video track selected.
     */
    public static float estimateFrameRate(MediaExtractor extractor) {
        // The current position is saved so the extractor can be moved back after reading ahead.
        final long seekTimeUS = extractor.getSampleTime();

        final int maxSamples = 60;
        long[] samples = new long[maxSamples];
        int index = 0;
        // advance() runs before the index check. As a result, the sample at the starting position
        // is never recorded, and the extractor moves one sample further when the array fills.
        // Timestamps of 0 or less are left out.
        while (extractor.advance() && index < maxSamples) {
            long time = extractor.getSampleTime();
            if (time > 0) {
                samples[index++] = time;
            }
        }

        // Sorting makes every consecutive difference non-negative, even when sample times are not
        // stored in increasing order.
        Arrays.sort(samples, 0, index);
        double diff = 0;
        for (int i = 1; i < index; ++i) {
            diff += (double) (samples[i] - samples[i - 1]);
        }

        // 25 fps is returned when fewer than two timestamps were collected.
        float fps = 25;
        if (index > 1) {
            double avgInterval = diff / (index - 1);
            // Converts the average interval in microseconds to frames per second. For example,
            // samples 40,000 us apart give 1,000,000 / 40,000 = 25.
            fps = (float) (1000000 / avgInterval);
        }

        // Seeks back to the saved time, but to the closest sync sample, so the final position can
        // differ from the caller's if that was not a sync sample.
        extractor.seekTo(seekTimeUS, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        return fps;
    }

    /**
     * check if a resource can be decoded as image or video/audio.
     *
     * @param path         video/audio path or image path.
     * @param checkDecoder {@code true} if need full check. especially for video
     *                     which usually can not be decoded just by reading header.
     */
    public static boolean canDecode(String path, boolean checkDecoder) {
        // Null or empty paths fail before any file access.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // With checkDecoder set, VideoDecoder.checkCanDecode decides. Without it, only the image
        // header test runs, so audio and video files return false on that path.
        if (checkDecoder) {
            VideoDecoder decodeWrapper = new VideoDecoder(path);
            return decodeWrapper.checkCanDecode();
        } else {
            return isImageFile(path);
        }
    }

    private static boolean isImageFile(String filePath) {
        // Only absolute paths, those beginning with '/', are considered.
        if (filePath == null || !filePath.startsWith("/")) {
            return false;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        boolean ret = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Reads up to the first 8 bytes, which is the length of the longest prefix compared
            // below.
            byte[] buf = new byte[8];
            fis.read(buf);

            // jpeg
            byte[] jpeg_prefix = {(byte) 0xFF, (byte) 0xD8}; // SOI marker
            byte[] jpeg_prefix2 = {(byte) 0xD8, (byte) 0xFF}; // SOI marker, byte-swapped

            // bmp
            byte[] bmp_prefix1 = {(byte) 0x42, (byte) 0x4D};
            byte[] bmp_prefix2 = {(byte) 0x4D, (byte) 0x42};

            // png
            byte[] png_prefix = {(byte) 0x50, (byte) 0x89, (byte) 0x47, (byte) 0x4E, (byte) 0x0A, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A};
            byte[] png_prefix2 = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};

            // A match on any one prefix is enough. Which format matched is not reported.
            if (startsWithBytes(buf, jpeg_prefix) || startsWithBytes(buf, jpeg_prefix2)
                    || startsWithBytes(buf, bmp_prefix1) || startsWithBytes(buf, bmp_prefix2)
                    || startsWithBytes(buf, png_prefix) || startsWithBytes(buf, png_prefix2)) {
                ret = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path. A read failure leaves ret false.
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Compares src against the start of target. A src longer than target fails.
     */
    private static boolean startsWithBytes(byte[] target, byte[] src) {
        if (src == null || target == null) {
            return false;
        }

        if (src.length > target.length) {
            return false;
        }

        // ret starts false and becomes true only after a matching byte, so an empty src returns
        // false instead of matching everything.
        boolean ret = false;
        for (int i = 0; i < src.length; i++) {
            if (src[i] != target[i]) {
                return false;
            } else {
                ret = true;
            }
        }
        return ret;
    }
}
