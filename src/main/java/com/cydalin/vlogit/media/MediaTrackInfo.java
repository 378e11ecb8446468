/*
 * Probes a media file and records which kinds of content it holds. When mediaType is exactly 1, it
 * decodes only the image bounds. Otherwise, if the video (2) or audio (4) bit is set, a
 * MediaExtractor finds the tracks of each requested kind, keeps the first index of each and stores
 * that track's MediaFormat. The getters then answer per type code: hasTrack from the stored index,
 * getFormat and getDurationUs from the stored format, and getTrackIndices from the arrays.
 */
package com.cydalin.vlogit.media;

import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * 根据path 获取source 类型，IMAGE-1, VIDEO-2, AUDIO-4
 *
 */
public final class MediaTrackInfo {

    /**
     * Filled by parseTracks only for requested kinds. It stays null when that kind was not
     * requested or the source could not be opened.
     */
    private int[] videoTrackIndices;
    private int[] audioTrackIndices;

    /**
     * Stays -1 when no track of this kind was found or parsed; hasTrack tests for a value of 0 or
     * more.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;

    /**
     * Starts as the requested mediaType. probeImage replaces it with 1 or 0, and parseTracks ORs
     * in the bit of each kind it finds.
     */
    private int mediaTypeMask;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;

    public MediaTrackInfo(final String path, int mediaType) {
        this.mediaTypeMask = mediaType;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        // Only the exact value 1 probes an image. A combined value such as 3 goes to the track
        // branch, where only the video bit is acted on, and 6 parses both video and audio.
        if (mediaType == 1) {
            probeImage(path);
        } else if ((mediaType & (2 | 4)) != 0) {
            parseTracks(path, mediaType);
        }
    }

    private static long readDurationUs(MediaFormat format) {
        // A missing format or a missing KEY_DURATION yields 0 rather than an exception.
        if (format != null && format.containsKey(MediaFormat.KEY_DURATION)) {
            return format.getLong(MediaFormat.KEY_DURATION);
        } else {
            return 0;
        }
    }

    private boolean parseTracks(String path, int mediaType) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // setDataSource throws on unreadable or unsupported sources. In that case the
            // extractor is released before returning false, and the track fields keep their
            // defaults.
            extractor.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            String message = "invalid source. path=" + path;
            extractor.release();
            return false;
        }

        if ((mediaType & 2) != 0) {
            videoTrackIndices = MediaUtils.findTrackIndices(extractor, 2);
            if (videoTrackIndices.length > 1) {
                String message = "multiple video tracks found in " + path;
            }

            if (videoTrackIndices.length == 0) {
                videoTrackIndex = -1;
            } else {
                mediaTypeMask |= 2;
                // When there are several tracks of a kind, only the first one found is used.
                videoTrackIndex = videoTrackIndices[0];
                configureVideoTrack(extractor, videoTrackIndex);
            }
        }

        if ((mediaType & 4) != 0) {
            audioTrackIndices = MediaUtils.findTrackIndices(extractor, 4);
            if (audioTrackIndices.length > 1) {
                String message = "multiple audio tracks found in " + path;
            }

            if (audioTrackIndices.length == 0) {
                audioTrackIndex = -1;
            } else {
                mediaTypeMask |= 4;
                audioTrackIndex = audioTrackIndices[0];
                configureAudioTrack(extractor, audioTrackIndex);
            }
        }
        extractor.release();
        return true;
    }

    private void configureVideoTrack(MediaExtractor extractor, int trackIndex) {
        extractor.selectTrack(trackIndex);
        videoFormat = extractor.getTrackFormat(trackIndex);
        String message = "video format=" + videoFormat;
        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Some containers omit the frame rate, so an estimate from MediaUtils.estimateFrameRate is
        // stored in the format. This way, readers of getFormat(2) always find KEY_FRAME_RATE.
        if (!videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, MediaUtils.estimateFrameRate(extractor));
        }
    }

    public int[] getTrackIndices(int mediaType) {
        if (mediaType == 2) {
            return videoTrackIndices;
        } else if (mediaType == 4) {
            return audioTrackIndices;
        }
        // Any other type code yields an empty array, while 2 and 4 can yield null if that kind was
        // never parsed.
        return new int[0];
    }

    public boolean hasTrack(int mediaType) {
        if (mediaType == 2) {
            return videoTrackIndex >= 0;
        } else if (mediaType == 4) {
            return audioTrackIndex >= 0;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        builder.append('{');
        if (videoFormat != null) {
            builder.append("video");
            builder.append("{");
            builder.append(videoFormat.toString());
            builder.append('}');
        }
        builder.append('\t');
        if (audioFormat != null) {
            builder.append("audio");
            builder.append("{");
            builder.append(audioFormat.toString());
            builder.append('}');
        }
        builder.append('}');
        return builder.toString();
    }

    public MediaFormat getFormat(int mediaType) {
        if (mediaType == 2) {
            return videoFormat;
        } else if (mediaType == 4) {
            return audioFormat;
        }
        // Throws for codes other than 2 and 4. For those two codes it returns null when the track
        // is absent.
        throw new UnsupportedOperationException("wrong media type");
    }

    private boolean probeImage(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the dimensions are read and no pixels are allocated. A
        // file that is not a decodable image leaves outWidth or outHeight non-positive and fails
        // the check.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            mediaTypeMask = 1;
            return true;
        } else {
            mediaTypeMask = 0;
            return false;
        }
    }

    private void configureAudioTrack(MediaExtractor extractor, int trackIndex) {
        extractor.selectTrack(trackIndex);
        audioFormat = extractor.getTrackFormat(trackIndex);
        String message = "audio format=" + audioFormat;
    }

    public static boolean matchesMimeType(int target, String mimeType) {
        // Maps the type codes 1, 2, 4 and 8 to MIME prefixes. For example, matchesMimeType(4,
        // "audio/mp4a-latm") is true, while matchesMimeType(2, "audio/mp4a-latm") is false.
        return ((target == 1 && mimeType.startsWith("image/"))
                || (target == 2 && mimeType.startsWith("video/"))
                || (target == 4 && mimeType.startsWith("audio/"))
                || (target == 8 && mimeType.startsWith("text/")));
    }

    public int getChannelCount() {
        // Returns 0 when no audio track was configured.
        return (audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0);
    }

    public long getDurationUs(int mediaType) {
        if (mediaType == 2) {
            return readDurationUs(videoFormat);
        } else if (mediaType == 4) {
            return readDurationUs(audioFormat);
        }
        throw new UnsupportedOperationException("wrong media type" + mediaType);
    }
}
